/*
 * Holds delegator settings as raw strings, each null until its setter runs, and parses the numeric
 * and boolean ones only when read, so a bad value fails at the getter rather than at the setter.
 */
package com.zenlafen.module.delegator;

public class ModuleDelegatorConfiguration
{
    private String m_queueSize = null;
    private String m_monitorInterval = null;
    private String m_doMonitor = null;
    private String m_domainAliases = null;
    private String m_doDelegateArtifacts = null;
    private String m_delegates = null;
    
    public ModuleDelegatorConfiguration()
    {
    }

    public int getQueueSize()
    {
        // Integer.parseInt throws NumberFormatException when the value is unset (null) or not a
        // plain integer: "64" gives 64, but "64 " fails.
        return Integer.parseInt(m_queueSize);
    }

    public int getMonitorInterval()
    {
        // Follows the same rule as getQueueSize, so an unset interval throws instead of using a
        // default.
        return Integer.parseInt(m_monitorInterval);
    }

    public boolean getDoMonitor()
    {
        // Only "true", in any letter case, gives true; null, "yes" or "1" give false.
        return Boolean.parseBoolean(m_doMonitor);
    }

    public String getDomainAliases()
    {
        return m_domainAliases;
    }

    public String getDoDelegateArtifacts()
    {
        return m_doDelegateArtifacts;
    }

    public String getDelegates()
    {
        return m_delegates;
    }

    public void setQueueSize(String queueSize)
    {
        m_queueSize = queueSize;
    }

    public void setDoMonitor(String doMonitor)
    {
        m_doMonitor = doMonitor;
    }

    public void setMonitorInterval(String monitorInterval)
    {
        m_monitorInterval = monitorInterval;
    }

    public void setDomainAliases(String domainAliases)
    {
        m_domainAliases = domainAliases;
    }

    public void setDoDelegateArtifacts(String doDelegateArtifacts)
    {
        m_doDelegateArtifacts = doDelegateArtifacts;
    }

    public void setDelegates(String delegates)
    {
        m_delegates = delegates;
    }
}
