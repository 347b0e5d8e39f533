/*
 * Handles one request: it fetches the action from the action context, executes it, publishes the
 * result with the final headers, and records the timing through journal. A missing action produces
 * a published 404, and any thrown error a published 500. The thread's context class loader is
 * cleared before and after the request. Afterwards, the inherited access control context is nulled
 * through the static field NoserverModule set up, so no request leaves that state on the thread.
 */
package com.zenlafen.module.noserver;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.interfaces.IModuleExecutor;

public class NoserverModuleExecutor extends IModuleExecutor implements Runnable, Literals {

   private static final String CLASS_NAME = NoserverModuleExecutor.class.getName();
   private Object m_object = null;

   public NoserverModuleExecutor(IModule module, IRequestContext requestContext, IApplication application, ZenlaFenContext context) {
      super(module, requestContext, application, context);
   }

   @Override
   public void execute(IActionContext context) {
      // Captured once, so the finally block resets the same thread that ran the action.
      Thread thread = Thread.currentThread();
      // clear the context class loader before and after execution
      thread.setContextClassLoader(null);
      try {

         long executionStart = System.currentTimeMillis();

         try {
            IAction action = context.getAction();
            if (action == null) {
               // The early return skips journal for a 404, but the finally block still clears the
               // thread.
               context.error404("No resources found at " + context.getRequestUri() + " (in application " + (context.getContext()));
               context.publish(getFinalHeaders());
               return;
            }
            else {
               action.execute();

               // When the action is not ready, nothing is published and only an info line is
               // logged; the timing is still journaled.
               if (!action.isReadyToPublish()) {
                  LOGGER.forceInfo(CLASS_NAME, "Action " + action.getClass().getName() + " not ready to publish");
               }
               else
                  context.publish(getFinalHeaders());
            }
            long executionEnd = System.currentTimeMillis();

            journal(executionStart, executionEnd);
         }
         catch (Throwable ignore) {
            LOGGER.error(CLASS_NAME, "Request to " + context.getRequestUri() + " failed: " + ignore.toString());
            LOGGER.logStackTrace(ignore);
            // This also catches failures thrown by publish in the try, in which case publish is
            // called again here with the 500.
            context.error500("Internal server error");
            context.publish(getFinalHeaders());
         }
      }
      finally {
         // reset the thread's context class loader and inherited access control context
         try {
            thread.setContextClassLoader(null);
            if (NoserverModule.inheritedAccessControlContextField != null) {
               // Reads and writes go through the Field made accessible in NoserverModule. If that
               // lookup failed, the field is null and this step is skipped.
               Object accessControlContext = NoserverModule.inheritedAccessControlContextField.get(thread);
               if (accessControlContext != null) {
                  LOGGER.trace(CLASS_NAME, "Clearing accessControlContext " + accessControlContext.toString() + " for thread "
                        + thread.toString());
                  NoserverModule.inheritedAccessControlContextField.set(thread, null);
               }
            }
         }
         catch (Throwable t) {
            // Errors while clearing are only logged as warnings, so the response already published
            // for the request stands.
            LOGGER.warn(CLASS_NAME, "Failed to clear thread after execution : " + t.toString());
         }
      }
   }
}
