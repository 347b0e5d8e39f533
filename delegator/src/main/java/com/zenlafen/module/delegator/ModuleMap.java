/*
 * Pairs a module id with a version string, both fixed when the object is built.
 */
package com.zenlafen.module.delegator;

public class ModuleMap
{
    private String m_version = null;
    private String m_moduleId = null;

    public ModuleMap(String moduleId, String version)
    {
        m_moduleId = moduleId;
        m_version = version;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getModuleId()
    {
        return m_moduleId;
    }

    /**
     * A private constructor means callers must supply both values.
     */
    private ModuleMap()
    {
    }
}
