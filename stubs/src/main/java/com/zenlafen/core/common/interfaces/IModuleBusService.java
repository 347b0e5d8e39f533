/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ModuleBusException;

public interface IModuleBusService
{
    void subscribe(Object event, IModuleBusCallback callback) throws ModuleBusException;

    void publish(Object event) throws ModuleBusException;
}
