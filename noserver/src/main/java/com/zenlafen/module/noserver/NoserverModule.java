/*
 * Builds a module that, when constructed, warms up collation, HTTP connections and image I/O, and
 * makes Thread's inheritedAccessControlContext field reachable through reflection. It then starts
 * the one cron4j scheduler that all of its scheduled tasks use. initialize parses a JSON
 * configuration from the context, requires a non-empty passPhrase, and writes the settings back
 * into the context as string properties. schedule wraps each task so that it runs only while the
 * application that scheduled it is still the loaded one. createInstance returns this same object,
 * so the scheduler and the static field are shared wherever the module is used.
 */
package com.zenlafen.module.noserver;

import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.interfaces.ISchedulable;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.interfaces.IModuleExecutor;
import com.zenlafen.module.common.service.ModuleException;
import com.zenlafen.module.noserver.config.NoserverModuleConfiguration;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

public class NoserverModule extends IModule implements Literals {

   private static final String CLASS_NAME = NoserverModule.class.getName();
   private Scheduler scheduler;
   /**
    * Static so NoserverModuleExecutor can read it without holding a module. It is looked up only
    * while null and stays null if the lookup fails, in which case executors skip the clearing
    * step.
    */
   public static Field inheritedAccessControlContextField;

   public NoserverModule() {
      // Warm up the collator before the scheduler starts; the comparison result is not used.
      Collator strCollator = Collator.getInstance(Locale.getDefault());
      strCollator.setStrength(Collator.IDENTICAL);
      strCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
      strCollator.compare("abc", "xyz");

      // Make an early HTTP request so that HttpURLConnection is initialized before anything else uses it.
      // The system property com.zenlafen.module.noserver.warmupUrl can point it elsewhere, at this machine say.
      final String httpUrl = System.getProperty("com.zenlafen.module.noserver.warmupUrl", "http://google.com");
      try {
         LOGGER.info(CLASS_NAME, "Initializing http to work around bug http://bugs.sun.com/view_bug.do?bug_id=7008595");
         // openConnection makes no network contact; getResponseCode sends the GET and blocks until
         // a status line arrives, so the constructor waits on a slow host.
         HttpURLConnection connection = (HttpURLConnection) new URL(httpUrl).openConnection();
         int responseCode = connection.getResponseCode();
         LOGGER.info(CLASS_NAME, "Preemptive GET to " + httpUrl + " got response code " + responseCode);

         // even if we got an error response, clean up as best as we can
         try {
            // Each close and the disconnect has its own try. A failure in one, such as
            // getInputStream throwing IOException for an error status, then does not skip the
            // others.
            if (connection.getErrorStream() != null) {
               connection.getErrorStream().close();
            }
         }
         catch (Throwable ignore) { /* do nothing */ }
         try {
            if (connection.getInputStream() != null) {
               connection.getInputStream().close();
            }
         }
         catch (Throwable ignore) { /* do nothing */ }
         try {
            connection.disconnect();
         }
         catch (Throwable ignore) { /* do nothing */ }
      }
      catch (Throwable ignore) {
         // Any failure, such as an unknown host or a malformed warmupUrl value, is only logged,
         // and construction continues with the steps below.
         LOGGER.error(CLASS_NAME, "Preemptive HTTP GET to " + httpUrl +
               " to work around http://bugs.sun.com/view_bug.do?bug_id=7008595 did not succeed: " + ignore.getMessage());
      }

      // Initialize java2d by writing and reading back a small image.
      try {
         LOGGER.info(CLASS_NAME, "Initializing java2d");
         // A 10x10 RGB image is encoded to JPEG in memory and decoded back, which exercises both
         // the ImageIO writer and reader without touching disk.
         BufferedImage bImage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // If writing or reading throws, control jumps to the catch and the setUseCache call below
         // is not reached.
         ImageIO.write(bImage, "JPG", bos);
         ImageIO.read(new ByteArrayInputStream(bos.toByteArray()));
   
         // disable the ImageIO disk cache
         ImageIO.setUseCache(false);
      }
      catch (Throwable ignore) {
         LOGGER.error(CLASS_NAME, "Initialization of java2d failed: " + ignore.getMessage());
         LOGGER.logStackTrace(ignore);
      }

      // Make Thread.inheritedAccessControlContext accessible so executors can clear it after execution.
      if (inheritedAccessControlContextField == null) {
         try {
            // getDeclaredField throws NoSuchFieldException rather than returning null when Thread
            // has no such field; the catch handles that and the field stays null.
            inheritedAccessControlContextField = Thread.class.getDeclaredField("inheritedAccessControlContext");
            if (inheritedAccessControlContextField != null)
               inheritedAccessControlContextField.setAccessible(true);
         }
         catch (Throwable t) {
            LOGGER.error(CLASS_NAME, "Failed to getDeclaredField Thread.inheritedAccessControlContext: " + t.toString());
         }
      }

      // Started at construction, so schedule and deschedule work even before initialize has run.
      this.scheduler = new Scheduler();
      scheduler.start();
   }

   /**
    * Throws ModuleException if reading the property as JSON fails, or if the result is null or has
    * a null or empty passPhrase. Otherwise it stores five derived properties.
    */
   public void initialize(IApplication application, ZenlaFenContext context) throws ModuleException {

      NoserverModuleConfiguration configuration = null;
      try {
         ObjectMapper mapper = new ObjectMapper();
         configuration = mapper.readValue(context.getProperty("com.zenlafen.module.noserver.configuration"),
               NoserverModuleConfiguration.class);
      }
      catch (Throwable t) {
         LOGGER.logStackTrace(t);
         LOGGER.error(CLASS_NAME, "Failed to load com.zenlafen.module.noserver.configuration configuration.");
         throw new ModuleException(t);
      }
      // A JSON value of null yields a null configuration, and {"passPhrase":""} is rejected here
      // just like a missing passPhrase.
      if (configuration == null || configuration.getPassPhrase() == null || configuration.getPassPhrase().equals("")) {
         throw new ModuleException("com.zenlafen.module.noserver.configuration configuration does not have a value for passPhrase");
      }

      context.setProperty("com.zenlafen.module.noserver.configuration.passPhrase", configuration.getPassPhrase());
      // Boolean flags go through String.valueOf, so a false setting is stored as the text "false".
      context.setProperty("com.zenlafen.module.noserver.configuration.useLegacyACLs", String.valueOf(configuration.isUseLegacyACLs()));
      context.setProperty("com.zenlafen.module.noserver.configuration.cachingDisabled", String.valueOf(configuration.isCachingDisabled()));
      context.setProperty("com.zenlafen.module.noserver.configuration.verboseCaching", String.valueOf(configuration.isVerboseCaching()));
      context.setProperty("com.zenlafen.module.noserver.configuration.distributedCachingEnabled",
            String.valueOf(configuration.isDistributedCachingEnabled()));
   }

   public void deinitialize(IApplication application, ZenlaFenContext context) {
      // do nothing
   }

   /**
    * Returns the cron4j id of the wrapper Runnable; the wrapper can deschedule itself only if the
    * task later reports that id through getScheduledId.
    */
   public String schedule(String schedulePattern, final IApplication application, final ISchedulable task) {
      return scheduler.schedule(schedulePattern, new Runnable() {
         @Override
         public void run() {
            // The check compares by identity. If getApplication returns a different object, or
            // null, for the same domain and context, the scheduling application counts as
            // unloaded.
            IApplication currentlyLoadedApplication = getApplication(application.getDomain(), application.getApplicationContext());
            if (currentlyLoadedApplication != application) {
               LOGGER.error(CLASS_NAME,
                     "Will NOT run scheduled task " + task.toString() + " as it was scheduled by an older IApplication(" + application.getDomain()
                           + ", " + application.getApplicationContext() + ") which has been unloaded");
               // If getScheduledId is null, the stale wrapper is not removed and logs this error
               // on every matching tick.
               if (task.getScheduledId() != null)
                  scheduler.deschedule(task.getScheduledId());
            }
            else {
               // The task runs on a thread launched by cron4j, not through NoserverModuleExecutor,
               // so the per-request thread clearing does not apply to it.
               task.run();
            }
         }
      });
   }

   public void validateSchedule(String schedulePattern) throws Exception {
      try {
         // The pattern is built only to parse it. The unchecked InvalidPatternException, for
         // example for a pattern with the wrong number of fields, is rethrown as a checked
         // Exception carrying its message.
         new SchedulingPattern(schedulePattern);
      }
      catch (InvalidPatternException e) {
         throw new Exception("Invalid schedule pattern : " + e.getMessage());
      }
   }

   public void deschedule(String scheduleId) {
      if (scheduleId != null)
         scheduler.deschedule(scheduleId);
   }

   @Override
   public String getModuleId() {
      return "zenlafen-module-noserver";
   }

   @Override
   public IModuleExecutor getModuleExecutor(IRequestContext requestContext, IApplication application, ZenlaFenContext context) {
      return new NoserverModuleExecutor(this, requestContext, application, context);
   }

   @Override
   public IModule createInstance() {
      // Returns this, not a new object, so every caller shares one scheduler and one application
      // map.
      return this;
   }

   protected void startQuiesceThread() {
      // m_configuration and m_applicationMap are inherited from IModule; the thread starts only
      // when quiesceMinutes is positive.
      if (m_configuration.getQuiesceMinutes() > 0) {
         new Thread(new Runnable() {

            public void run() {
               LOGGER.forceInfo(CLASS_NAME, "Starting quiesce thread - quiesceMinutes is " + m_configuration.getQuiesceMinutes());
               // Example: 15 minutes gives 15*1000*60 = 900000 ms. The int arithmetic overflows
               // above about 35791 minutes.
               int quiesceMillis = m_configuration.getQuiesceMinutes() * 1000 * 60;

               while (true) {
                  try {
                     try {
                        // Polls every 10 seconds, so an idle app may stay loaded up to about 10 s
                        // past its limit.
                        Thread.sleep(10 * 1000);
                     }
                     catch (InterruptedException e) {
                        // do nothing
                     }
                     long now = System.currentTimeMillis();

                     for (IApplication app : m_applicationMap.values()) {
                        // The lock makes the checks, onUnload and quiesce one step with respect to
                        // other code that synchronizes on the same app object.
                        synchronized (app) {
                           if (app.isQuiesced())
                              continue;
                           if (!app.isQuiescable())
                              continue;
                           // Example: lastExecuted 1000000, now 1900001, limit 900000 gives a
                           // difference of 900001, so the app is unloaded. A difference of exactly
                           // 900000 is not.
                           if ((now - app.getLastExecuted()) > quiesceMillis) {
                              LOGGER.forceInfo(CLASS_NAME, "Quiescing domain [" + app.getDomain() + "] context [" + app.getApplicationContext() + "]");
                              // onUnload runs first, then quiesce. Once marked quiesced, the app
                              // is skipped by the isQuiesced check on later passes.
                              onUnload(app);
                              app.quiesce();
                           }
                        }
                     }
                  }
                  catch (Throwable ignore) {
                     // The catch sits inside the loop, so an error in one pass is logged and the
                     // thread keeps polling.
                     LOGGER.logStackTrace(ignore);
                  }
               }
            }
         }).start();
      }
      else {
         LOGGER.forceInfo(CLASS_NAME, "quiesceMinutes not set - not starting quiesce thread");
      }
   }
}
