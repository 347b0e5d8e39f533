/*
 * Runs the action resolved for a request and publishes final headers on each path: the action ran,
 * was missing (404) or threw (500). Elapsed time is passed to journal only when the action and
 * publishing complete without throwing.
 */
package com.zenlafen.module.mvc;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.interfaces.IModuleExecutor;

public class MvcModuleExecutor extends IModuleExecutor implements Runnable, Literals
{
    static private final String CLASS_NAME = MvcModuleExecutor.class.getName();

    private Object m_object = null;

    public MvcModuleExecutor(IModule module, IRequestContext requestContext, IApplication application, ZenlaFenContext context)
    {
        super(module, requestContext, application, context);
    }
    
    @Override
    public void execute(IActionContext context)
    {
        try
        {
            // Start time is taken before the action lookup, so the journaled span covers lookup,
            // execution and header publishing.
            long start = System.currentTimeMillis();
            IAction action = context.getAction();
            // A null action means nothing is mapped to the request URI, so a 404 is logged and
            // sent instead of running anything.
            if (action == null)
            {
                LOGGER.error(CLASS_NAME, "No resources found at " + context.getRequestUri() + " (in application " + context.getContext());
                context.error404("No resources found at " + context.getRequestUri() + " (in application " + context.getContext());
                context.publish(getFinalHeaders(true));
                // Returning here skips journal, so missing-resource requests are not timed.
                return;
            }
            // Any Throwable from the action lands in the catch below, which also skips journal.
            action.execute();
            context.publish(getFinalHeaders(true));
            long end = System.currentTimeMillis();
            this.journal(start, end);
        }
        catch (Throwable t)
        {
            // Catches Throwable, so errors as well as exceptions become a 500; the stack trace is
            // logged, not sent.
            LOGGER.error(CLASS_NAME, "Request to " + context.getRequestUri() + " failed: " + t.toString());
            LOGGER.logStackTrace(t);
            context.error500("Internal server error");
            context.publish(getFinalHeaders(true));
        }
    }
}
