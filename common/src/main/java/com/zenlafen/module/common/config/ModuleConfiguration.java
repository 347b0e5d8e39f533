/*
 * Holds module settings as a plain, mutable bean with no validation, parsing or defaults beyond
 * the field initialisers.
 */
package com.zenlafen.module.common.config;

import java.util.List;

public class ModuleConfiguration
{
	/**
	 * Pool, keep-alive and queue values are kept as raw strings and stay null until set; turning
	 * them into numbers is left to whoever reads them.
	 */
	private String m_poolSize = null;
	private String m_maxPoolSize = null;
	private String m_keepAlive = null;
	private String m_queueSize = null;
	/**
	 * The setter stores the caller's list reference and the getter hands that same reference back,
	 * so changes made through either side are visible to both.
	 */
	private List<String> m_loggingTargetList = null;
	/**
	 * Defaults to 0 when setQuiesceMinutes is never called.
	 */
	private int m_quiesceMinutes = 0;

	public String getPoolSize()
	{
		return m_poolSize;
	}
	
	public String getMaxPoolSize()
	{
		return m_maxPoolSize;
	}
	
	public String getKeepAlive()
	{
		return m_keepAlive;
	}
	
	public String getQueueSize()
	{
		return m_queueSize;
	}
	
	public List<String> getLoggingTargets()
	{
		return m_loggingTargetList;
	}
	
	public int getQuiesceMinutes()
	{
		return m_quiesceMinutes;
	}
	
	public void setPoolSize(String poolSize)
	{
		m_poolSize = poolSize;
	}
	
	public void setMaxPoolSize(String maxPoolSize)
	{
		m_maxPoolSize = maxPoolSize;
	}
	
	public void setKeepAlive(String keepAlive)
	{
		m_keepAlive = keepAlive;
	}
	
	public void setQueueSize(String queueSize)
	{
		m_queueSize = queueSize;
	}
	
	public void setLoggingTargets(List<String> loggingTargetList)
	{
		m_loggingTargetList = loggingTargetList;
	}
	
	public void setQuiesceMinutes(int minutes)
	{
		m_quiesceMinutes = minutes;
	}
}
