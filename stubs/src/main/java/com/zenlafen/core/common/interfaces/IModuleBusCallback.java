/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.bus.common.interfaces.IBusEvent;

public interface IModuleBusCallback
{
    String getKey();

    void proxy(IBusEvent event);
}
