/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

public interface IDataStoreService
{
    IConnector getPrimaryConnector();

    IConnector getConnector(String type, int index);
}
