/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.application.ApplicationClassLoader;
import com.zenlafen.core.common.application.ApplicationDataSource;
import com.zenlafen.core.common.model.ActionResource;

import java.util.List;
import java.util.Map;

public interface IApplication
{
    String getDomain();

    String getApplicationContext();

    String getApplicationType();

    String getApplicationPath();

    String getForcedModuleVersion();

    String getLoggingContext();

    boolean getDefault();

    boolean isDefault();

    List<String> getMaps();

    List<String> getExterns();

    Map<String, ActionResource> getActionMap();

    ApplicationClassLoader getApplicationClassLoader();

    ApplicationDataSource getApplicationDataSource();

    IDatabase getDatabase();

    void setDatabase(IDatabase database);

    ICollection getCollection(String name);

    void setCollection(String name, ICollection collection);

    long getLastExecuted();

    void setLastExecuted(long lastExecuted);

    boolean isQuiescable();

    boolean isQuiesced();

    void quiesce();

    void unQuiesce();
}
