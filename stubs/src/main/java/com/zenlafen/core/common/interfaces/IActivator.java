/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

@SuppressWarnings("rawtypes")
public interface IActivator extends Comparable
{
    void start(ZenlaFenContext context) throws ServiceException;

    void stop(ZenlaFenContext context) throws ServiceException;

    int getStartPriority();
}
