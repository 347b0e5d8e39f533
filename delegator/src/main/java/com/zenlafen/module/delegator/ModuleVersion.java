/*
 * Holds a list of version strings, null until setVersions stores the caller's reference.
 */
package com.zenlafen.module.delegator;

import java.util.List;

public class ModuleVersion
{
    private List<String> m_versionList = null;

    public ModuleVersion()
    {
    }

    public List<String> getVersions()
    {
        return m_versionList;
    }

    public void setVersions(List<String> versionList)
    {
        m_versionList = versionList;
    }
}
