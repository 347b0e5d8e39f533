/*
 * Creates and starts a ModuleDelegator on start, stops it on stop, and sorts itself among
 * activators by its fixed start priority.
 */
package com.zenlafen.module.delegator.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.module.delegator.ModuleDelegator;

public class Activator implements IActivator
{
    private static final String CLASS_NAME = Activator.class.getName();

    private static final int START_PRIORITY = 4;

    private ModuleDelegator m_delegator = null;

    public Activator()
    {
    }

    public void start(ZenlaFenContext context)
        throws ServiceException
    {
        LOGGER.info(CLASS_NAME, "activator started");

        m_delegator = new ModuleDelegator();
        // start must run before stop, because stop uses the delegator created here.
        m_delegator.start(context);
    }

    public void stop(ZenlaFenContext context)
        throws ServiceException
    {
        LOGGER.info(CLASS_NAME, "activator stopped");
        m_delegator.stop(context);
    }

    @Override
    public int getStartPriority()
    {
        return START_PRIORITY;
    }

    /**
     * Orders by start priority only, lowest first: against priority 6 this returns -1, against 2
     * it returns 1, and against 4 it returns 0. The cast throws ClassCastException if o is not an
     * IActivator.
     */
    public int compareTo(Object o)
    {
        IActivator activator = (IActivator) o;
        int priority = 0;

        if (START_PRIORITY < activator.getStartPriority())
        {
            priority = -1;
        }
        else if (START_PRIORITY > activator.getStartPriority())
        {
            priority = 1;
        }
        return priority;
    }
}
