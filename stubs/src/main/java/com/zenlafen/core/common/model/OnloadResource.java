/* Stand-in for the host's OnloadResource (see README): one onload action of an application descriptor. */
package com.zenlafen.core.common.model;

import java.util.Map;

public class OnloadResource
{
    private String m_className = null;
    private Map<String, String> m_parameters = null;

    public String getClassName()
    {
        return m_className;
    }

    public void setClassName(String className)
    {
        m_className = className;
    }

    public Map<String, String> getParameters()
    {
        return m_parameters;
    }

    public void setParameters(Map<String, String> parameters)
    {
        m_parameters = parameters;
    }
}
