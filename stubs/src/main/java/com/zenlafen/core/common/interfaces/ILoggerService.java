/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import java.util.List;

public interface ILoggerService
{
    void register(String name, List<String> targets);

    void unregister(String name);
}
