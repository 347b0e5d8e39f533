/*
 * Creates and keeps one servlet engine per application, in a static map keyed by domain and
 * context. initialize first checks that key and builds an engine only the first time. It makes
 * sure the application's logs directory exists, then passes webroot, logfile and debug arguments
 * to the engine. When the application's WEB-INF holds a Gemfile, it also sets FF_ENV and adds a
 * file handler to the "jruby.rack" logger. deinitialize removes the engine and closes that
 * handler. Any exception in either step is logged, not thrown.
 */
package com.zenlafen.module.servlet;

import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.interfaces.IModuleExecutor;
import com.zenlafen.servlet.api.FFServletEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.map.ObjectMapper;

public class ServletModule extends IModule implements Literals {
   private static final String CLASS_NAME = ServletModule.class.getName();
   /**
    * Static, so every instance shares these engines; the key comes from getKey, e.g. domain "a"
    * and context "b" give "a.b".
    */
   private static Map<String, FFServletEngine> m_servletEngineMap = new HashMap<String, FFServletEngine>();
   /**
    * The rack log handler of each Ruby application, removed from the "jruby.rack" logger and closed
    * at deinitialize.
    */
   private static Map<String, FileHandler> m_rackHandlerMap = new HashMap<String, FileHandler>();

   public ServletModule() {

   }

   /**
    * Returns null before initialize has run for the key, or after deinitialize has removed it.
    */
   public static FFServletEngine getServletEngine(String key) {
      return m_servletEngineMap.get(key);
   }

   public void initialize(IApplication application, ZenlaFenContext context) {
      try {
         String ctx = application.getApplicationContext();
         String domain = application.getDomain();
         LOGGER.info(CLASS_NAME, "initialize domain["+domain+"] context["+ctx+"]");
         // A repeated initialize for the same key does nothing, so the first engine and its rack
         // log handler stay in place.
         if (!m_servletEngineMap.containsKey(getKey(domain, ctx))) {
            /*
            ** Check to see if the logs directory exists. If not, we need to create it at initialization time to insure that
            ** it exists when logging is actually used
             */
            File logFile = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "domain" + File.separator + application.getDomain() + File.separator + application.getApplicationContext() + File.separator + "logs");
            if (!logFile.exists()) {
               // mkdir creates only the final "logs" directory, not any missing parent
               // directories.
               logFile.mkdir();
            }
            // With logging context "app" this ends in ".../logs/app.log"; the rack log below sits
            // beside it as "app.rack.log".
            String log = System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "domain" + File.separator + application.getDomain() + File.separator + application.getApplicationContext() + File.separator + "logs" + File.separator + application.getLoggingContext() + ".log";
            if (isRubyApplication(domain, ctx)) {
               String rackLog = System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "domain" + File.separator + application.getDomain() + File.separator + application.getApplicationContext() + File.separator + "logs" + File.separator + application.getLoggingContext() + ".rack.log";
               ObjectMapper mapper = new ObjectMapper();
               // The configuration is JSON held in a context property; a parse failure jumps to
               // the catch below, so no engine is stored for this Ruby application.
               ServletModuleConfiguration configuration = mapper.readValue(context.getProperty("com.zenlafen.module.servlet.configuration"), ServletModuleConfiguration.class);
               String environment = configuration.getEnvironment();
               // A non-empty FF_ENV overrides the configured environment; e.g. "development" in
               // the configuration and FF_ENV=production gives "production". With neither, the
               // FF_ENV property is left as it is.
               String env = System.getenv("FF_ENV");
               if (env != null && env.length() > 0) {
                  if (!env.equals(environment)) { environment = env; }
               }
               if (environment != null) {
                  System.setProperty("FF_ENV", environment);
               }
               LOGGER.info(CLASS_NAME,"argument logfile["+log+"]");
               LOGGER.info(CLASS_NAME,"argument webroot["+application.getApplicationPath()+"]");
               LOGGER.info(CLASS_NAME,"argument debug[10]");
               LOGGER.info(CLASS_NAME,"environment["+environment+"]");
               Map args = new HashMap();
               args.put("webroot",application.getApplicationPath());
               args.put("logfile",log);
               args.put("debug","10");
               // Set before the engine is built, together with the handler added next to the
               // "jruby.rack" logger.
               System.setProperty("jruby.rack.logging", "jul");
               Logger logger = Logger.getLogger("jruby.rack");
               // The true argument opens the file in append mode, so lines from earlier runs are
               // kept.
               FileHandler fileHandler = new FileHandler(rackLog, true);
               fileHandler.setFormatter(new ServletFormatter());
               logger.addHandler(fileHandler);
               // Stored under the same key as the engine so deinitialize can detach and close
               // exactly this handler.
               m_rackHandlerMap.put(getKey(domain, ctx), fileHandler);
               logger.setLevel(Level.INFO);
               // Called before the engine is constructed in both branches.
               FFServletEngine.initLogger(args);
               FFServletEngine servletEngine = new FFServletEngine(args);
               m_servletEngineMap.put(getKey(domain, ctx), servletEngine);
            }
            else {
               Map args = new HashMap();
               args.put("webroot",application.getApplicationPath());
               args.put("logfile",log);
               args.put("debug","10");
               FFServletEngine.initLogger(args);
               FFServletEngine servletEngine = new FFServletEngine(args);
               m_servletEngineMap.put(getKey(domain, ctx), servletEngine);
            }
         }
      }
      catch (Exception e) {
         LOGGER.logStackTrace(e);
      }
   }

   public void deinitialize(IApplication application, ZenlaFenContext context) {
      try {
         String ctx = application.getApplicationContext();
         String domain = application.getDomain();
         LOGGER.info(CLASS_NAME, "deinitialize domain["+domain+"] context["+ctx+"]");
         if (m_servletEngineMap.containsKey(getKey(domain, ctx))) {
            m_servletEngineMap.remove(getKey(domain, ctx));
         }
         // The removal runs whether or not an engine was found; a non-Ruby application has no
         // handler, so this gives null.
         FileHandler fileHandler = m_rackHandlerMap.remove(getKey(domain, ctx));
         if (fileHandler != null) {
            Logger.getLogger("jruby.rack").removeHandler(fileHandler);
            fileHandler.close();
         }
         // Only a request to the JVM; collection is not guaranteed.
         System.gc();
      }
      catch (Exception e) {
         LOGGER.logStackTrace(e);
      }
   }

   public String getModuleId() {
      return "zenlafen-module-servlet";
   }

   public IModuleExecutor getModuleExecutor(IRequestContext requestContext, IApplication application, ZenlaFenContext context) {
      // Each call builds a new executor tied to this module and the given request.
      return new ServletModuleExecutor(this, requestContext, application, context);
   }

   public IModule createInstance() {
      // Returns this same object rather than a copy.
      return this;
   }

   public String getKey(String domain, String context) {
      return domain+"."+context;
   }

   private boolean isRubyApplication(String domain, String context) {
      try {
         // A WEB-INF/Gemfile under the application's deploy directory marks a Ruby application; an
         // exception counts as not Ruby.
         File gemFile = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "domain" + File.separator + domain + File.separator + context + File.separator + "WEB-INF" + File.separator + "Gemfile");
         return gemFile.exists();
      }
      catch (Exception e) {
         LOGGER.logStackTrace(e);
         return false;
      }
   }
}
