/*
 * Every call to execute looks the engine up again in ServletModule's static map, keyed by domain
 * and context, so what it finds depends on when initialize and deinitialize last ran for that
 * application. It then either queues the request context on that engine or answers at once with a
 * 500 and the final headers.
 */
package com.zenlafen.module.servlet;

import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.interfaces.IModuleExecutor;
import com.zenlafen.servlet.api.FFServletEngine;

/**
 * Passes each request to the engine that ServletModule created for the request's application.
 */
public class ServletModuleExecutor extends IModuleExecutor implements Runnable, Literals {
   private static final String CLASS_NAME = ServletModuleExecutor.class.getName();

   public ServletModuleExecutor(IModule module, IRequestContext requestContext, IApplication application, ZenlaFenContext context) {
      super(module, requestContext, application, context);
   }

   public void execute(IActionContext context) {
      try {
         String ctx = getApplication().getApplicationContext();
         String domain = getApplication().getDomain();
         // The lookup is not cached, so an engine dropped by deinitialize is missed from the next
         // request on.
         FFServletEngine servletEngine = ServletModule.getServletEngine(getKey(domain, ctx));
         // There is no engine if initialize never ran or failed for this application, or after
         // deinitialize.
         if (servletEngine == null) {
            context.error500("invalid servlet context");
            context.publish(getFinalHeaders(true));
         }
         else {
            // Nothing is published here; this request's response is left to the engine's queue.
            servletEngine.queue(getRequestContext());
         }
      }
      catch (Throwable t) {
         // Catching Throwable turns Errors from the engine into the same 500 and final headers
         // instead of letting them escape the executor.
         LOGGER.error(CLASS_NAME, "Request to " + context.getRequestUri() + " failed: " + t.toString());
         LOGGER.logStackTrace(t);
         context.error500("Internal server error");
         context.publish(getFinalHeaders(true));
      }
   }

   /**
    * Must match ServletModule.getKey, or no engine is ever found.
    */
   private String getKey(String domain, String context) {
      return domain+"."+context;
   }
}
