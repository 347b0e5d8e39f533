/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

public interface IConnector
{
    IDatabase findDatabase(String name, String user, String password) throws Exception;

    IDatabase createDatabase(String name, String user, String password) throws Exception;
}
