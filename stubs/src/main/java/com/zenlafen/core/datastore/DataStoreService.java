/* Stand-in for the host's data store (see README): in-memory databases holding named collections. */
package com.zenlafen.core.datastore;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataStoreService implements IDataStoreService
{
    private final Connector m_primaryConnector = new Connector();
    private final Connector m_noserverConnector = new Connector();

    public IConnector getPrimaryConnector()
    {
        return m_primaryConnector;
    }

    /** The index-th connector of the type; there is one of type connector.type.noserver. */
    public IConnector getConnector(String type, int index)
    {
        return "connector.type.noserver".equals(type) && index == 0 ? m_noserverConnector : null;
    }

    public static class Connector implements IConnector
    {
        private final Map<String, Database> m_databases = new ConcurrentHashMap<String, Database>();

        /** Null when there is no such database; a wrong user or password throws. */
        public IDatabase findDatabase(String name, String user, String password) throws Exception
        {
            Database database = m_databases.get(name);
            if (database != null && !(database.m_user.equals(user) && database.m_password.equals(password)))
            {
                throw new Exception("access denied to database[" + name + "] for user[" + user + "]");
            }
            return database;
        }

        public IDatabase createDatabase(String name, String user, String password) throws Exception
        {
            if (m_databases.containsKey(name))
            {
                throw new Exception("database[" + name + "] exists");
            }
            Database database = new Database(user, password);
            m_databases.put(name, database);
            return database;
        }
    }

    public static class Database implements IDatabase
    {
        private final String m_user;
        private final String m_password;
        private final Map<String, Collection> m_collections = new ConcurrentHashMap<String, Collection>();

        Database(String user, String password)
        {
            m_user = user;
            m_password = password;
        }

        public ICollection createCollection(String name) throws Exception
        {
            if (m_collections.containsKey(name))
            {
                throw new Exception("collection[" + name + "] exists");
            }
            Collection collection = new Collection(name);
            m_collections.put(name, collection);
            return collection;
        }

        public ICollection findCollection(String name)
        {
            return m_collections.get(name);
        }

        public List<ICollection> scan()
        {
            return new ArrayList<ICollection>(m_collections.values());
        }
    }

    public static class Collection implements ICollection
    {
        private final String m_name;

        Collection(String name)
        {
            m_name = name;
        }

        public String getCollectionName()
        {
            return m_name;
        }
    }
}
