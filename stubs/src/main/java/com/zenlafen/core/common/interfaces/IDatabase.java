/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import java.util.List;

public interface IDatabase
{
    ICollection createCollection(String name) throws Exception;

    ICollection findCollection(String name) throws Exception;

    List<ICollection> scan() throws Exception;
}
