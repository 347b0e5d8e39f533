/*
 * Stand-in for the host's applications (see README): the base of ZenlaFenApplication and
 * ServletApplication, filled from the JSON descriptor that the loader reads.
 */
package com.zenlafen.core.common.application;

import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.model.ActionResource;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class Application implements IApplication
{
    private String m_domain = null;
    private String m_context = null;
    private String m_type = null;
    private String m_forcedModuleVersion = null;
    private String m_loggingContext = null;
    private boolean m_isDefault = false;
    private boolean m_isQuiescable = false;
    private List<String> m_maps = null;
    private List<String> m_externs = null;
    private Map<String, ActionResource> m_actionMap = null;
    private ApplicationDataSource m_dataSource = null;

    private String m_applicationPath = null;
    private ApplicationClassLoader m_classLoader = null;
    private IDatabase m_database = null;
    private final Map<String, ICollection> m_collectionMap = new ConcurrentHashMap<String, ICollection>();
    private volatile long m_lastExecuted = System.currentTimeMillis();
    private volatile boolean m_isQuiesced = false;

    public String getDomain()
    {
        return m_domain;
    }

    public void setDomain(String domain)
    {
        m_domain = domain;
    }

    public String getApplicationContext()
    {
        return m_context;
    }

    public void setContext(String context)
    {
        m_context = context;
    }

    public String getApplicationType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public String getForcedModuleVersion()
    {
        return m_forcedModuleVersion;
    }

    public void setForcedModuleVersion(String forcedModuleVersion)
    {
        m_forcedModuleVersion = forcedModuleVersion;
    }

    /** The descriptor's loggingContext, else the context. */
    public String getLoggingContext()
    {
        return m_loggingContext != null ? m_loggingContext : m_context;
    }

    public void setLoggingContext(String loggingContext)
    {
        m_loggingContext = loggingContext;
    }

    public boolean getDefault()
    {
        return m_isDefault;
    }

    public boolean isDefault()
    {
        return m_isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        m_isDefault = isDefault;
    }

    public boolean isQuiescable()
    {
        return m_isQuiescable;
    }

    public void setQuiescable(boolean isQuiescable)
    {
        m_isQuiescable = isQuiescable;
    }

    public List<String> getMaps()
    {
        return m_maps;
    }

    public void setMaps(List<String> maps)
    {
        m_maps = maps;
    }

    public List<String> getExterns()
    {
        return m_externs;
    }

    public void setExterns(List<String> externs)
    {
        m_externs = externs;
    }

    public Map<String, ActionResource> getActionMap()
    {
        return m_actionMap;
    }

    public void setActions(Map<String, ActionResource> actionMap)
    {
        m_actionMap = actionMap;
    }

    public ApplicationDataSource getApplicationDataSource()
    {
        return m_dataSource;
    }

    public void setDataSource(ApplicationDataSource dataSource)
    {
        m_dataSource = dataSource;
    }

    public String getApplicationPath()
    {
        return m_applicationPath;
    }

    /** Also gives the application a class loader over the folder's classes. */
    @JsonIgnore
    public void setApplicationPath(String applicationPath) throws MalformedURLException
    {
        m_applicationPath = applicationPath;
        m_classLoader = new ApplicationClassLoader(applicationPath);
    }

    public ApplicationClassLoader getApplicationClassLoader()
    {
        return m_classLoader;
    }

    public IDatabase getDatabase()
    {
        return m_database;
    }

    @JsonIgnore
    public void setDatabase(IDatabase database)
    {
        m_database = database;
    }

    public ICollection getCollection(String name)
    {
        return m_collectionMap.get(name);
    }

    public void setCollection(String name, ICollection collection)
    {
        m_collectionMap.put(name, collection);
    }

    public long getLastExecuted()
    {
        return m_lastExecuted;
    }

    @JsonIgnore
    public void setLastExecuted(long lastExecuted)
    {
        m_lastExecuted = lastExecuted;
    }

    public boolean isQuiesced()
    {
        return m_isQuiesced;
    }

    /** Drops the class loader; unQuiesce makes a new one. */
    public void quiesce()
    {
        m_isQuiesced = true;
        m_classLoader = null;
    }

    public void unQuiesce()
    {
        try
        {
            m_classLoader = new ApplicationClassLoader(m_applicationPath);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
        m_isQuiesced = false;
    }
}
