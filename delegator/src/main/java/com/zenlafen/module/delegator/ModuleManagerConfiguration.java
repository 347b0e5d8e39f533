/*
 * Holds module-manager settings as strings, together with a list that pairs application types with
 * module ids. The four load flags are parsed to booleans when read, and the connection and
 * credential values are returned exactly as stored. No setter checks its value or fills in a
 * default, and getters hand out the stored references.
 */
package com.zenlafen.module.delegator;

import com.zenlafen.core.common.literals.Literals;

import java.util.ArrayList;
import java.util.List;

public class ModuleManagerConfiguration implements Literals
{
    /**
     * The list starts out empty rather than null, so callers can use it before
     * setModuleApplicationMaps has run.
     */
    private List<ModuleApplicationMap> m_moduleApplicationMapList = new ArrayList<ModuleApplicationMap>();
    /**
     * The load flags are kept as the strings they were set with and are only turned into booleans
     * in their getters.
     */
    private String m_activeLoad = null;
    private String m_loadFromLocal = null;
    private String m_loadFromNet = null;
    private String m_loadFromFile = null;
    private String m_host = null;
    /**
     * The port stays a string here and getPort does not parse it.
     */
    private String m_port = null;
    private String m_repository = null;
    private String m_deployment = null;
    private String m_pack = null;
    private String m_userName = null;
    private String m_password = null;

    public ModuleManagerConfiguration()
    {
    }

    public boolean getActiveLoad()
    {
        // Boolean.parseBoolean returns true only for "true", ignoring case, so an unset flag
        // (null) reads as false; the other three load flags follow the same rule.
        return Boolean.parseBoolean(m_activeLoad);
    }

    public boolean getLoadFromLocal()
    {
        return Boolean.parseBoolean(m_loadFromLocal);
    }

    public boolean getLoadFromNet()
    {
        return Boolean.parseBoolean(m_loadFromNet);
    }

    public boolean getLoadFromFile()
    {
        return Boolean.parseBoolean(m_loadFromFile);
    }

    public List<ModuleApplicationMap> getModuleApplicationMaps()
    {
        // Returns the stored list itself, not a copy, so a caller that adds to it changes this
        // configuration.
        return m_moduleApplicationMapList;
    }

    public String getHost()
    {
        return m_host;
    }

    public String getPort()
    {
        return m_port;
    }

    public String getRepository()
    {
        return m_repository;
    }

    public String getDeployment()
    {
        return m_deployment;
    }

    public String getPackage()
    {
        return m_pack;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setActiveLoad(String activeLoad)
    {
        m_activeLoad = activeLoad;
    }

    public void setLoadFromLocal(String loadFromLocal)
    {
        m_loadFromLocal = loadFromLocal;
    }

    public void setLoadFromNet(String loadFromNet)
    {
        m_loadFromNet = loadFromNet;
    }

    public void setLoadFromFile(String loadFromFile)
    {
        m_loadFromFile = loadFromFile;
    }

    public void setModuleApplicationMaps(List<ModuleApplicationMap> moduleApplicationMapList)
    {
        // Keeps the caller's list reference, so the caller's later edits show here; null is
        // accepted and getModuleApplicationMaps then returns null.
        m_moduleApplicationMapList = moduleApplicationMapList;
    }

    public void setHost(String host)
    {
        m_host = host;
    }

    public void setPort(String port)
    {
        m_port = port;
    }

    public void setRepository(String repository)
    {
        m_repository = repository;
    }

    public void setDeployment(String deployment)
    {
        m_deployment = deployment;
    }

    public void setPackage(String pack)
    {
        m_pack = pack;
    }

    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }
    /**
     * Pairs one application-type string with one module id; both start null and are set
     * separately.
     */
    public static class ModuleApplicationMap
    {
        private String m_applicationType = null;
        private String m_moduleId = null;

        public String getApplicationType()
        {
            return m_applicationType;
        }

        public String getModuleId()
        {
            return m_moduleId;
        }

        public void setApplicationType(String applicationType)
        {
            m_applicationType = applicationType;
        }

        public void setModuleId(String moduleId)
        {
            m_moduleId = moduleId;
        }
    }
}
