/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import java.util.List;

public interface IModuleService
{
    List<Object> getModules();

    void queue(IRequestContext requestContext);

    boolean applicationExists(IApplication application);

    boolean register(IApplication application);
}
