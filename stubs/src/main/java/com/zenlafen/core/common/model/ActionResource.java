/* Stand-in for the host's ActionResource (see README): one action of an application descriptor. */
package com.zenlafen.core.common.model;

public class ActionResource
{
    private String m_mapping = null;
    private String m_className = null;
    private String m_type = null;

    public String getMapping()
    {
        return m_mapping;
    }

    public void setMapping(String mapping)
    {
        m_mapping = mapping;
    }

    public String getClassName()
    {
        return m_className;
    }

    public void setClassName(String className)
    {
        m_className = className;
    }

    /** An application type whose module serves this mapping; null for the application's own module. */
    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }
}
