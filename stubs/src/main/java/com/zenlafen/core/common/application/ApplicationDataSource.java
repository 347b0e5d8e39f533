/* Stand-in for the host's ApplicationDataSource (see README): the "dataSource" of an application descriptor. */
package com.zenlafen.core.common.application;

import java.util.List;

public class ApplicationDataSource
{
    private String m_databaseName = null;
    private String m_databaseUser = null;
    private String m_databasePassword = null;
    private List<String> m_databaseCollections = null;

    public String getDatabaseName()
    {
        return m_databaseName;
    }

    public void setDatabaseName(String databaseName)
    {
        m_databaseName = databaseName;
    }

    public String getDatabaseUser()
    {
        return m_databaseUser;
    }

    public void setDatabaseUser(String databaseUser)
    {
        m_databaseUser = databaseUser;
    }

    public String getDatabasePassword()
    {
        return m_databasePassword;
    }

    public void setDatabasePassword(String databasePassword)
    {
        m_databasePassword = databasePassword;
    }

    public List<String> getDatabaseCollections()
    {
        return m_databaseCollections;
    }

    public void setDatabaseCollections(List<String> databaseCollections)
    {
        m_databaseCollections = databaseCollections;
    }
}
