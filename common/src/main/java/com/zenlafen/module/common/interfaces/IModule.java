/*
 * Serves as the shared base for a module that hosts applications under "domain.context" keys and
 * runs their work on one bounded thread pool. start must run first: it reads the JSON module
 * configuration, builds the pool, subscribes to bus events and starts the thread that watches long
 * requests. register prepares each application's jar class loader, logger, database and onload
 * actions, then announces it on the bus; unregister undoes this. queue sends each request to an
 * executor from the subclass, and first wakes a quiesced application. Bus events come back through
 * call, which re-announces applications or forwards module events to the callbacks recorded by
 * subscribe.
 */
package com.zenlafen.module.common.interfaces;

import com.zenlafen.bus.common.events.ApplicationStartedEvent;
import com.zenlafen.bus.common.events.ApplicationStoppedEvent;
import com.zenlafen.bus.common.events.DeployerStartedEvent;
import com.zenlafen.bus.common.events.DirectorStartedEvent;
import com.zenlafen.bus.common.events.ModuleProxyEvent;
import com.zenlafen.bus.common.interfaces.IBusEvent;
import com.zenlafen.core.common.application.ApplicationClassLoader;
import com.zenlafen.core.common.application.ApplicationDataSource;
import com.zenlafen.core.common.application.ZenlaFenApplication;
import com.zenlafen.core.common.application.ServletApplication;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IBatchAction;
import com.zenlafen.core.common.interfaces.IBatchCallback;
import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IMainBusCallback;
import com.zenlafen.core.common.interfaces.IModuleBusCallback;
import com.zenlafen.core.common.interfaces.IModuleBusService;
import com.zenlafen.core.common.interfaces.IOnloadAction;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.interfaces.ISchedulable;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.model.OnloadResource;
import com.zenlafen.core.common.service.ActionContext;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ModuleBusException;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.core.common.util.PropertiesUtil;
import com.zenlafen.core.common.util.URLUtil;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.module.common.classloader.ModuleClassLoader;
import com.zenlafen.module.common.config.ModuleConfiguration;
import com.zenlafen.module.common.executor.ModuleBatchExecutor;
import com.zenlafen.module.common.service.ModuleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Subclasses supply the module id, the executor for a request and per-application set-up and
 * tear-down; everything else is shared here. The module passes itself to each executor as batch
 * service and module bus service, and to the bus as the callback for its subscriptions.
 */
public abstract class IModule implements IBatchService, IMainBusCallback, IModuleBusService, Literals {

    /**
     * Used as the logger tag for every log call in this class.
     */
    private static final String CLASS_NAME = IModule.class.getName();

    // properties
    private int m_poolSize = 1;
    /**
     * These defaults, with the core pool size of 1 above, stay in force until start combines them
     * with the configured values.
     */
    private int m_maxPoolSize = 5;
    /**
     * Keep-alive is in seconds, because start passes it with TimeUnit.SECONDS; it applies only to
     * threads above the core count.
     */
    private int m_keepAlive = 100;
    /**
     * Fixes the capacity of the ArrayBlockingQueue that start builds, so it is read only once,
     * before the pool exists.
     */
    private int m_queueSize = 100;

    // module enqueing
    private ArrayBlockingQueue<Runnable> m_arrayBlockingQueue = null;
    /**
     * Stays null until start runs, so start must come before any queue call or batch submission.
     */
    private ThreadPoolExecutor m_threadPoolExecutor = null;
    /**
     * Keys come from getKey, so domain "acme" and context "shop" are stored as "acme.shop". The
     * concurrent map lets request threads read while register and unregister change entries.
     */
    protected Map<String, IApplication> m_applicationMap = new ConcurrentHashMap<String, IApplication>(); // key
                                                                                               // domain.context
    private List<String> m_loggingTargetList = null;
    /**
     * Keys are the bus event type as a decimal string, so type 12 is stored as "12". Each list is
     * copy-on-write, so proxyModuleEvent can iterate it while subscribe adds to it.
     */
    private Map<String, List<IModuleBusCallback>> m_moduleBusCallbackMap = new ConcurrentHashMap<String, List<IModuleBusCallback>>(); // key
                                                                                                                            // eventType

    // bus proxy
    private ZenlaFenContext m_context = null;

    // module classLoader
    private ModuleClassLoader m_classLoader = null;

    // module meta data
    private String m_version = null;

    // life-cycle
    private long m_lastActivity = -1;

    // module home
    private String m_path = null;

    // watch thread of long-running requests
    private Thread m_requestWatchThread = null;

    // configuration
    protected ModuleConfiguration m_configuration = null;

    // ============ properties =========== //

    public abstract String getModuleId();

    /**
     * Called by queue for every request that is not answered at once; the returned executor is
     * given this module as batch and bus service and then run on the pool.
     */
    public abstract IModuleExecutor getModuleExecutor(IRequestContext requestContext, IApplication application, ZenlaFenContext context);

    /**
     * Called by register after the application's logger exists and before the application is put
     * in the map; an exception here makes register undo the registration and return false.
     */
    public abstract void initialize(IApplication application, ZenlaFenContext context) throws ModuleException;

    /**
     * Called by unregister after the application has left the map; any exception it throws is
     * swallowed there.
     */
    public abstract void deinitialize(IApplication application, ZenlaFenContext context) throws ModuleException;

    /**
     * Returns the module object that serves callers; the modules here return themselves.
     */
    public abstract IModule createInstance();

    /**
     * Initialize the module thread pool.
     * 
     * @param context
     * @throws ModuleException
     */
    public void start(ZenlaFenContext context) throws ModuleException {
        // Every failure in start, such as unreadable configuration JSON, is logged and rethrown as
        // a ModuleException that carries only the message.
        try {
            // Logs before any set-up, so this line appears even when start then fails.
            LOGGER.info(CLASS_NAME, "module[" + this.getModuleId() + "] version[" + this.getVersion() + "] ... started");
            // save context
            m_context = context;
            // get configuration
            ObjectMapper mapper = new ObjectMapper();
            // The whole module configuration arrives as one JSON string in the context property
            // and is bound by Jackson to ModuleConfiguration.
            m_configuration = mapper.readValue(context.getProperty("com.zenlafen.module.configuration"), ModuleConfiguration.class);
            // Each PropertiesUtil.getInt call receives the current default together with the
            // configured value, and the result replaces the field.
            m_poolSize = PropertiesUtil.getInt(m_poolSize, m_configuration.getPoolSize());
            m_maxPoolSize = PropertiesUtil.getInt(m_maxPoolSize, m_configuration.getMaxPoolSize());
            // Threads above the core size end after being idle this many seconds.
            m_keepAlive = PropertiesUtil.getInt(m_keepAlive, m_configuration.getKeepAlive());
            // With the defaults of 1 core thread, 5 at most and a queue of 100, the pool runs one
            // thread, queues the next 100 tasks, then adds threads up to 5; with 5 running and 100
            // queued, the next execute is rejected with RejectedExecutionException.
            m_queueSize = PropertiesUtil.getInt(m_queueSize, m_configuration.getQueueSize());
            // This list is handed to the logger service for each application that register sets
            // up.
            m_loggingTargetList = m_configuration.getLoggingTargets();
            // create batch queue
            m_arrayBlockingQueue = new ArrayBlockingQueue<Runnable>(m_queueSize);
            // start the pool
            m_threadPoolExecutor = new ThreadPoolExecutor(m_poolSize, m_maxPoolSize, m_keepAlive, TimeUnit.SECONDS, m_arrayBlockingQueue);
            // subscribe
            if (context.doConnectToBus()) {
                // Subscribes only when the context connects to the bus, with this module as
                // callback; call then sorts incoming events by their type.
                context.getBus().subscribe(new DeployerStartedEvent(), this);
                context.getBus().subscribe(new DirectorStartedEvent(), this);
                context.getBus().subscribe(new ModuleProxyEvent(), this);
            }
            // start background thread to look for apps in our directory that
            // have quiesced
            startQuiesceThread();
            // start background thread to watch for requests that are
            // taking a long time
            startRequestWatchThread();
        } catch (Exception e) {
            // The stack trace is logged here because the ModuleException thrown next does not
            // carry the original exception.
            LOGGER.logStackTrace(e);
            throw new ModuleException(e.getMessage());
        }
    }

    /**
     * Signal the module to terminate.
     * 
     * @param context
     * @throws ModuleException
     */
    public void stop(ZenlaFenContext context) throws ModuleException {
        // stop does not close the bus subscriptions or unregister applications.
        try {
            LOGGER.info(CLASS_NAME, "module[" + this.getModuleId() + "] version[" + this.getVersion() + "] ... stopped");
            if (m_threadPoolExecutor != null) {
                // Already queued tasks still run, and new ones are rejected. The call does not
                // wait, and registered applications are left as they are.
                m_threadPoolExecutor.shutdown();
            }
            // The watch loop treats InterruptedException as the end signal. An interrupt that
            // arrives while it is logging leaves the flag set, so its next sleep throws at once
            // and the loop still ends.
            if (m_requestWatchThread != null) {
                m_requestWatchThread.interrupt();
            }
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            // As in start, only the message of the failure survives in the ModuleException.
            throw new ModuleException(e.getMessage());
        }
    }

    /**
     * Set the path to this module.
     * 
     * @param path
     */
    public void setPath(String path) {
        // initApplicationClassLoader lists this directory for jars, so the path must be set before
        // any application is registered or woken from quiesce; new File(null) would throw
        // NullPointerException there.
        m_path = path;
    }

    /**
     * Returns the version of this module.
     * 
     * @return
     */
    public String getVersion() {
        // Used here only in the start and stop log lines.
        return m_version;
    }

    /**
     * Set the version of the module.
     * 
     * @param version
     */
    public void setVersion(String version) {
        m_version = version;
    }

    /**
     * Returns the last activity on this module.
     * 
     * @return
     */
    public long getLastActivity() {
        return m_lastActivity;
    }

    /**
     * Set the classLoader.
     * 
     * @param classLoader
     */
    public void setClassLoader(ModuleClassLoader classLoader) {
        m_classLoader = classLoader;
    }

    public IApplication getApplication(String domain, String context) {
        // Returns null when no application is registered under the combined key; for example
        // ("acme", "shop") is looked up as "acme.shop".
        return m_applicationMap.get(getKey(domain, context));
    }

    public List<IApplication> getApplications() {
        // Returns null rather than an empty list when nothing is registered, so callers must check
        // for null; otherwise they get a new list that later map changes do not affect.
        if ((m_applicationMap != null) && (m_applicationMap.size() > 0)) {
            List<IApplication> applicationList = new ArrayList<IApplication>();
            for (IApplication application : m_applicationMap.values()) {
                applicationList.add(application);
            }
            return applicationList;
        } else {
            return null;
        }
    }

    // ============ module queue =========== //

    /**
     * Queue an IRequestContext. This will construct a module executor.
     * 
     * @param requestContext
     */
    public void queue(IRequestContext requestContext) {
        // The application must already be registered: a missing entry leaves application null, and
        // the synchronized block below then throws NullPointerException.
        IApplication application = m_applicationMap.get(getKey(requestContext.getDomain(), requestContext.getContext()));
        // synchronize to prevent corruption of application's classLoader
        // during deploy
        synchronized(application) {
            // The lock on the application keeps this wake-up from interleaving with
            // initApplicationClassLoader on the same application, which locks the same object.
            if(application.isQuiesced()) {
                // A heartbeat to a quiesced application gets 200 with reason "QUIESCED" and does
                // not wake it, so health checks keep it asleep.
                if("/ff/heartbeat".equals(requestContext.getPathMapping())) { // short-circuit request
                    m_threadPoolExecutor.execute(new ImmediateResponseModuleExecutor(this,
                                                                                 HttpResponseCodes.getHttpResponseCode("200"),
                                                                                 "QUIESCED",
                                                                                 requestContext,
                                                                                 application,
                                                                                 m_context));
                    return;
                }
                try {
                    // unQuiesce must come first, because initApplicationClassLoader and onLoad
                    // both return at once while the application is quiesced; in the other order no
                    // jars would be added and no onload action would run.
                    application.unQuiesce();
                    initApplicationClassLoader(application);
                    onLoad(application);
                } catch(Throwable e) {
                    // Any failure while waking, including an Error, becomes a 500 reply carrying
                    // this reason instead of running the subclass executor.
                    String immediateErrorResponseReason = "Failed to un-quiesce domain ["+requestContext.getDomain()+"] context ["+requestContext.getContext()+"] : " + e.toString();
                    try {
                        // Logging has its own guard so that a logging failure cannot stop the 500
                        // reply from being queued.
                        LOGGER.error(CLASS_NAME, immediateErrorResponseReason);
                        LOGGER.logStackTrace(e);
                    }catch (Throwable ignore) {
                        // ignore this
                    }
                    // The error reply also runs on the pool, so a full pool rejects it just as it
                    // would reject a normal request.
                    m_threadPoolExecutor.execute(new ImmediateResponseModuleExecutor(this,
                                                                                     HttpResponseCodes.getHttpResponseCode("500"),
                                                                                     immediateErrorResponseReason,
                                                                                     requestContext,
                                                                                     application,
                                                                                     m_context));
                    return;
                }
            }
        }
        // Heartbeats leave the last-executed time unchanged; every other request stamps the
        // current time, outside the application lock.
        if(!"/ff/heartbeat".equals(requestContext.getPathMapping())) {
            application.setLastExecuted(System.currentTimeMillis());
        }
        // The executor gets both service links before it reaches the pool, so it can submit batch
        // work or bus calls while it runs.
        IModuleExecutor moduleExecutor = getModuleExecutor(requestContext, application, m_context);
        moduleExecutor.setBatchService(this);
        moduleExecutor.setModuleBusService(this);
        LOGGER.info(CLASS_NAME, "executing domain[" + requestContext.getDomain() + "] context[" + requestContext.getContext() + "]");
        // No catch wraps this call, so a RejectedExecutionException from a full pool and queue
        // reaches the caller of queue.
        m_threadPoolExecutor.execute(moduleExecutor);
    }

    // called by module/endpointService side
    public void queue(IBatchAction action, IBatchCallback callback, Object payload) {
        try {
            // Batch work shares the pool and queue with requests; a rejection is only logged, so
            // the caller is not told that the batch was dropped.
            ModuleBatchExecutor batchExecutor = new ModuleBatchExecutor(action, callback, payload);
            m_threadPoolExecutor.execute(batchExecutor);
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    // ============ module bus =========== //

    // called by servlet side
    public void subscribe(Object event, IModuleBusCallback callback) throws ModuleBusException {
        try {
            // must be connected to the bus
            if (!m_context.doConnectToBus()) {
                // Without a bus connection nothing is recorded, and the caller gets this exception
                // unchanged through the rethrow below.
                throw new ModuleBusException("not connected to bus");
            }
            // cast to usable type
            IBusEvent busEvent = (IBusEvent) event;
            // subscribe
            LOGGER.info(CLASS_NAME, "subscribe event type[" + busEvent.getType() + "] key[" + busEvent.getKey() + "]");
            // add callback to map
            List<IModuleBusCallback> callbackList = null;
            // Callbacks are grouped by event type alone; the event key is only logged.
            String key = Integer.toString(busEvent.getType());
            if (!m_moduleBusCallbackMap.containsKey(key)) {
                callbackList = new CopyOnWriteArrayList<IModuleBusCallback>();
                m_moduleBusCallbackMap.put(key, callbackList);
            } else {
                callbackList = m_moduleBusCallbackMap.get(key);
            }
            // Callbacks are compared by getKey, not by identity, so a second callback with the
            // same key is ignored even if it is another object.
            String callbackKey = callback.getKey();
            if (callbackList.size() == 0) {
                callbackList.add(callback);
            } else {
                boolean alreadySubscribed = false;
                for (IModuleBusCallback cb : callbackList) {
                    if (callbackKey.equals(cb.getKey())) {
                        alreadySubscribed = true;
                        break;
                    }
                }
                // add
                if (!alreadySubscribed) {
                    callbackList.add(callback);
                }
            }
        } catch (ModuleBusException mbe) {
            // Rethrown as is so that the "not connected to bus" message is not wrapped; other
            // failures, such as a ClassCastException when the event is not an IBusEvent, are
            // logged and wrapped.
            throw mbe;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ModuleBusException(e.getMessage());
        }
    }

    // called by servlet side
    public void publish(Object event) throws ModuleBusException {
        try {
            // must be connected to the bus
            if (!m_context.doConnectToBus()) {
                throw new ModuleBusException("not connected to bus");
            }
            // cast to usable type
            IBusEvent busEvent = (IBusEvent) event;
            // publish
            LOGGER.info(CLASS_NAME, "publish event type[" + busEvent.getType() + "] key[" + busEvent.getKey() + "]");
            // Only forwards to the main bus; this module's own callbacks see the event only if it
            // comes back through call as a module event.
            m_context.getBus().publish(busEvent);
        } catch (ModuleBusException mbe) {
            throw mbe;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ModuleBusException(e.getMessage());
        }
    }

    // ============ deployer & application =========== //

    /**
     * Register an application.
     * 
     * @param application
     */
    public boolean register(IApplication application) {
        // Returns true on success and false after any Throwable, in which case the application is
        // out of the map, its logger is gone and its directory has been deleted.
        boolean firstLoad = false;
        try {
            // Registering an application that is already present first drops the old entry and its
            // logger, so the logger can be registered again below under the same key.
            if (m_applicationMap.containsKey(getKey(application.getDomain(), application.getApplicationContext()))) {
                m_applicationMap.remove(getKey(application.getDomain(), application.getApplicationContext()));
                // remove logger
                ILoggerService loggerService = (ILoggerService) m_context.serviceContext().getService(ILoggerService.class.getName());
                loggerService.unregister(getKey(application.getDomain(), application.getApplicationContext()));
            }
            // initialize the application's classLoader
            if(!application.isQuiesced()) {
                // A quiesced application gets no jars here; queue loads them when its first
                // non-heartbeat request wakes it.
                initApplicationClassLoader(application);
            }
            // create logger
            ILoggerService loggerService = (ILoggerService) m_context.serviceContext().getService(ILoggerService.class.getName());
            // The logger key matches the map key, and the logging targets come from the module
            // configuration read in start.
            loggerService.register(getKey(application.getDomain(), application.getApplicationContext()), m_loggingTargetList);
            // initialize module for new application
            initialize(application, m_context);
            // save
            m_applicationMap.put(getKey(application.getDomain(), application.getApplicationContext()), application);
            // do onload
            if (application instanceof ServletApplication && ((ServletApplication) application).getApplicationDataSource() != null) {
                // An application that is a ServletApplication with a data source gets its database
                // and collection names here, but no onload actions.
                LOGGER.info(CLASS_NAME, "creating database");
                firstLoad = createDatabase(application);
                LOGGER.info(CLASS_NAME, "populate collection names");
                populateCollectionNames(application);
            }
            // A ZenlaFenApplication gets its database first, then its onload actions, then
            // collection names, so onload code can already use the collections named in its data
            // source.
            if (application instanceof ZenlaFenApplication) {
                LOGGER.info(CLASS_NAME, "creating database");
                firstLoad = createDatabase(application);
                LOGGER.info(CLASS_NAME, "execute onload");
                onLoad(application);
                LOGGER.info(CLASS_NAME, "populate collection names");
                populateCollectionNames(application);
            }
            // publish
            if (m_context.doConnectToBus()) {
                // Announces the host name, port, domain, context, default flag, maps and supported
                // list so that other bus members learn where the application runs.
                m_context.getBus()
                        .publish(
                                new ApplicationStartedEvent(m_context.getMachineInfo().getPrivateHostName(), m_context.getMachineInfo()
                                        .getDefaultPort(), application.getDomain(), application.getApplicationContext(), application.getDefault(),
                                        application.getMaps(), m_context.getSupported()));
            }
            LOGGER.forceInfo(CLASS_NAME, "registered application [" + application.getDomain() + "." + application.getApplicationContext()
                    + "] with module[" + this.getModuleId() + "]");
            // Also written to standard output, apart from the logger.
            System.out.println("!!!APPLICATION[" + application.getDomain() + "." + application.getApplicationContext()
                    + "] IS READY FOR REQUESTS!!!");
            return (true);
        } catch (Throwable e) {
            // Catching Throwable means failures in initialize, createDatabase or onLoad, Errors
            // included, all take this undo path.
            LOGGER.logStackTrace(e);
            LOGGER.error(CLASS_NAME, "module registration for application [" + getKey(application.getDomain(), application.getApplicationContext())
                    + "] failed ... removed error[" + e.toString() + "]");
            // The application may already be in the map, because the failure can come after the
            // put, so it is removed here.
            m_applicationMap.remove(getKey(application.getDomain(), application.getApplicationContext()));
            // remove logger
            ILoggerService loggerService = (ILoggerService) m_context.serviceContext().getService(ILoggerService.class.getName());
            try {
                loggerService.unregister(getKey(application.getDomain(), application.getApplicationContext()));
            } catch (Exception ignore) {
                // ignore this
                LOGGER.logStackTrace(ignore);
            }
            // delete this directory to reset module state
            File contextFile = new File(application.getApplicationPath());
            // Deleting the application's directory means a later registration needs the
            // application deployed again.
            FileUtil.deleteDirectory(contextFile);
            return (false);
        }
    }

    private void initApplicationClassLoader(IApplication application) {
        // Quiesced applications are skipped; the caller must unQuiesce first to have jars added.
        if(application.isQuiesced()) {
            return;
        }
        // synchronize to prevent corruption of application's classLoader during
        // deploy or restart all simultaneously
        synchronized(application) {
            // Jars are added to the application's own class loader, and only from the module
            // directory, never from the application.
            final ApplicationClassLoader classLoader = application.getApplicationClassLoader();
            final List<String> externList = application.getExterns();
            int index;
            // check for external jars
            File moduleDirectory = new File(m_path);
            // File.list returns null when the path is not a readable directory; the loop then
            // throws NullPointerException, which register and queue catch as a failure.
            String[] jarList = moduleDirectory.list();
            Map<String, File> jarMap = new HashMap<String, File>();
            for (String jarName : jarList) {
                if (!jarName.equals(".") && !jarName.equals("..")) {
                    File jarFile = new File(moduleDirectory, jarName);
                    if (!jarName.endsWith(".jar")) {
                        // Any file in the module directory that does not end in ".jar" is deleted
                        // as a side effect of loading an application.
                        LOGGER.error(CLASS_NAME, "invalid file found in module lib[" + jarFile.getAbsolutePath() + "] ... removing");
                        jarFile.delete();
                        continue;
                    }
                    // zenlafen jars are keyed by base name so any version satisfies a request.
                    // For example, "zenlafen-nio-0.1.0.jar" becomes "zenlafen-nio". Other jars
                    // must match the exact file name, version included. If two versions are
                    // present, the one listed later wins.
                    if (jarName.startsWith("zenlafen-")) {
                        jarMap.put(jarBaseNameWithoutVersion(jarName), jarFile);
                    } else {
                        jarMap.put(jarName, jarFile);
                    }
                }
            }
            // no-server applications load a fixed set of jars
            if (application.getApplicationType().equals("application.type.noserver")) {
                // No-server applications ignore their own externs list and always ask for this
                // fixed set; names starting with "zenlafen-" are reduced to base names, and all
                // others must match a file name exactly, version included.
                String[] requiredNoServerJarNames = { "zenlafen-noserver-0.1.0.jar", "zenlafen-scribe-0.1.0.jar", "ringojs-20120824.jar",
                        "rhino-1_7R5-20120824.jar", "antlr-runtime-3.4.jar", "mail-1.4.4.jar", "javapns-2.3_Beta_3.jar", "bcprov-jdk16-1.46.jar",
                        "log4j-1.2.16.jar", "zenlafen-common-0.1.0.jar", "zenlafen-nio-0.1.0.jar", "zenlafen-pay-0.1.0.jar",
                        "mysql-connector-java-5.1.6.jar", "imgscalr-lib-4.2.jar", "scribe-1.3.2.jar", "cron4j-2.2.5.jar", "jncryptor-1.2.0.jar" };
                for (String requiredNoServerJarName : requiredNoServerJarNames) {
                    if (requiredNoServerJarName.startsWith("zenlafen-")) {
                        requiredNoServerJarName = jarBaseNameWithoutVersion(requiredNoServerJarName);
                    }
                    LOGGER.info(CLASS_NAME, "Loading NoServer-required external jar [" + requiredNoServerJarName + "]");
                    // A missing required jar is only logged, and loading goes on, so the failure
                    // shows up later as a class that cannot be found.
                    if (!jarMap.containsKey(requiredNoServerJarName)) {
                        LOGGER.error(CLASS_NAME, "NoServer-required external jar [" + requiredNoServerJarName
                                + "] not found ... loading application anyways");
                    } else {
                        classLoader.add(URLUtil.getUrl(jarMap.get(requiredNoServerJarName)));
                    }
                }
            } else {
                // check for externals
                if ((externList != null) && (externList.size() > 0)) {
                    // Every other application type loads only the jars named in its externs list;
                    // a null or empty list adds nothing.
                    for (String extern : externList) {
                        // Only the part after the last "/" is used; lastIndexOf gives -1 when
                        // there is no slash, so the whole name is kept. For example,
                        // "lib/zenlafen-pay-0.1.0.jar" becomes "zenlafen-pay".
                        index = extern.lastIndexOf("/");
                        String externSubstring = extern.substring(index + 1);
                        if (externSubstring.startsWith("zenlafen-")) {
                            externSubstring = jarBaseNameWithoutVersion(externSubstring);
                        }
                        LOGGER.info(CLASS_NAME, "Loading external jar [" + externSubstring + "]");
                        // The error shows the extern as written, while the lookup used the trimmed
                        // name.
                        if (!jarMap.containsKey(externSubstring)) {
                            LOGGER.error(CLASS_NAME, "External jar [" + extern + "] not found ... loading application anyways");
                        } else {
                            classLoader.add(URLUtil.getUrl(jarMap.get(externSubstring)));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The greedy first group strips only a trailing numeric version and an optional -SNAPSHOT.
     * "zenlafen-common-0.1.0-SNAPSHOT.jar" gives "zenlafen-common", and "a-1-2.jar" gives
     * "a-1". Names that do not match, such as "foo.jar", are returned unchanged.
     */
    public static String jarBaseNameWithoutVersion(String jarName) {
        Pattern pattern = Pattern.compile("(.+)-([0-9.]+)(-SNAPSHOT)?\\.jar");
        Matcher matcher = pattern.matcher(jarName);
        String baseName = jarName; // default
        // matches needs the whole name to fit, so "zenlafen-nio.jar", with no version, stays
        // unchanged and is keyed with ".jar", and a request for "zenlafen-nio-0.1.0.jar", looked
        // up as "zenlafen-nio", would not find it.
        if(matcher.matches()) {
            // intentional, group(0) is the whole thing
            baseName = matcher.group(1);
        }
        return baseName;    
    }
    
    /**
     * Unregister an application.
     * 
     * @param application
     */
    public boolean unregister(IApplication application) {
        // Unload actions run while the application is still in the map, because onUnregister finds
        // the application there; after the removal below it would find nothing and skip them.
        onUnregister(application.getDomain(), application.getApplicationContext());
        // remove application
        if (m_applicationMap.containsKey(getKey(application.getDomain(), application.getApplicationContext()))) {
            m_applicationMap.remove(getKey(application.getDomain(), application.getApplicationContext()));
            // remove logger
            ILoggerService loggerService = (ILoggerService) m_context.serviceContext().getService(ILoggerService.class.getName());
            // A logger that fails to unregister is ignored, so unregistering still goes on.
            try {
                loggerService.unregister(getKey(application.getDomain(), application.getApplicationContext()));
            } catch (Exception e) {
            }
        }
        // delete (if applicable)
        try {
            // deinitialize runs even when the application was not in the map, and its failures are
            // swallowed.
            deinitialize(application, m_context);
        } catch (Exception e) {
        }
        // publish
        if (m_context.doConnectToBus()) {
            // The stopped event carries the same host, port, domain, context, default flag and
            // maps as the started event, but no supported list.
            m_context.getBus()
                    .publish(
                            new ApplicationStoppedEvent(m_context.getMachineInfo().getPrivateHostName(), m_context.getMachineInfo().getDefaultPort(),
                                    application.getDomain(), application.getApplicationContext(), application.getDefault(), application.getMaps()));
        }
        LOGGER.forceInfo(CLASS_NAME, "unregistered application [" + getKey(application.getDomain(), application.getApplicationContext())
                + "] with module[" + this.getModuleId() + "]");
        // Always true, whatever failed above.
        return (true);
    }

    // ============ bus callbacks =========== //

    public void call(Object object) {
        // The cast comes before the try, so an object that is not an IBusEvent throws
        // ClassCastException out to the bus.
        IBusEvent event = (IBusEvent) object;
        try {
            // Only event kind 2 is handled; the inner switch then picks the action from the event
            // type.
            switch (event.getEventType()) {
                case 2: // subscribe
                    String type = null;
                    switch (event.getType()) {
                        case 1:
                            type = "director.started";
                            // When the director or deployer starts, every application already
                            // registered is announced again so that the new member learns about
                            // it.
                            this.publishAll();
                            break;
                        case 3:
                            type = "deployer.started";
                            this.publishAll();
                            break;
                        case 12:
                            type = "module.event";
                            // Module events are passed on to the callbacks that subscribe recorded
                            // for this type.
                            this.proxyModuleEvent(event);
                            break;
                        default:
                            type = "unknown[" + event.getType() + "]";
                            break;
                    }
                    LOGGER.info(CLASS_NAME, "event[subscribe] type[" + type + "]");
                    break;
                default:
                    LOGGER.error(CLASS_NAME, "should never get here[" + event.getEventType() + "]");
                    break;
            }
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    // ============ private methods =========== //

    private String getKey(String domain, String context) {
        // Plain concatenation, so null parts appear as "null", for example "null.shop".
        return (domain + "." + context);
    }

    private void onLoad(IApplication application) throws Exception {
        // Quiesced applications skip their onload actions; queue runs them once the application
        // has been woken.
        if(application.isQuiesced()) {
            LOGGER.forceInfo(CLASS_NAME, "not executing onLoad for quiesced application at domain [" + application.getDomain() + "] context [" + application.getApplicationContext() + "]");
            return;
        }
        // call each, if present
        if (application instanceof ZenlaFenApplication) {
            Map<String, OnloadResource> onloadMap = ((ZenlaFenApplication) application).getOnloadMap();
            if ((onloadMap != null) && (onloadMap.size() > 0)) {
                ApplicationClassLoader classLoader = application.getApplicationClassLoader();
                if (classLoader != null) {
                    for (OnloadResource resource : onloadMap.values()) {
                        // Each onload class is loaded through the application's class loader, so
                        // its jars must already have been added by initApplicationClassLoader.
                        Class onloadClass = classLoader.loadClass(resource.getClassName());
                        // newInstance needs an accessible no-argument constructor, and the cast
                        // fails if the class does not implement IOnloadAction; either failure
                        // leaves onLoad, so the remaining actions do not run.
                        IOnloadAction onloadAction = (IOnloadAction) (onloadClass.newInstance());
                        // The action context holds the application, the module context and this
                        // module twice, once per service role; no request is attached.
                        onloadAction.setContext(new ActionContext(null, null, application, m_context, this, this));
                        onloadAction.execute(resource.getParameters());
                    }
                }
            }
        }
    }
    
    private void onUnregister(String domain, String context) {
        // Every failure, including a failed class load, is logged and swallowed, so unregister
        // always goes on.
        try {
            IApplication application = m_applicationMap.get(getKey(domain, context));
            if(application == null) {
                LOGGER.error(CLASS_NAME, "onUnregister cannot find application (" + domain + ", " + context + ")");
                return;
            }
            LOGGER.forceInfo(CLASS_NAME, "onUnregister called for application (" + application.getDomain() + ", " + application.getApplicationContext() + ")");
            onUnload(application);
            LOGGER.forceInfo(CLASS_NAME, "onUnregister succeeded for application (" + application.getDomain() + ", " + application.getApplicationContext() + ")");
        }catch(Throwable t) {
            LOGGER.error(CLASS_NAME, "onUnregister (" + domain + ", " + context + ") failed with " + t.toString());
        }
    }
    
    /**
     * Each unload uses a new instance of the onload class, so state set on the instance during
     * execute is not available in unload.
     */
    protected void onUnload(IApplication application) throws ClassNotFoundException, InstantiationException, IllegalAccessException  {
        if(application.isQuiesced()) {
            LOGGER.forceInfo(CLASS_NAME, "not executing onUnload for quiesced application at domain [" + application.getDomain() + "] context [" + application.getApplicationContext() + "]");
            return;
        }
        // call each, if present
        if (application instanceof ZenlaFenApplication) {
            Map<String, OnloadResource> onloadMap = ((ZenlaFenApplication) application).getOnloadMap();
            if ((onloadMap != null) && (onloadMap.size() > 0)) {
                ApplicationClassLoader classLoader = application.getApplicationClassLoader();
                if (classLoader != null) {
                    for (OnloadResource resource : onloadMap.values()) {
                        Class onloadClass = classLoader.loadClass(resource.getClassName());
                        IOnloadAction onloadAction = (IOnloadAction) (onloadClass.newInstance());
                        onloadAction.setContext(new ActionContext(null, null, application, m_context, this, this));
                        try {
                            // A failing unload is logged, and the remaining actions still run;
                            // failures to load or create the class are not caught here and end the
                            // loop.
                            onloadAction.unload();
                        } catch (Throwable t) {
                            LOGGER.error(CLASS_NAME, "onUnregister (" + application.getDomain() + " : " + application.getApplicationContext() + ") " + resource.getClassName() + ".unload() failed with " + t.toString());
                        }
                    }
                }
            }
        }
    }

    private IConnector getConnector(IApplication application) {
        IDataStoreService dss = (IDataStoreService) m_context.serviceContext().getService(IDataStoreService.class.getName());
        // The type check here ignores case, while initApplicationClassLoader compares the same
        // type string exactly.
        if (application.getApplicationType().equalsIgnoreCase("application.type.noserver")) {
            IConnector noServerConnector = dss.getConnector("connector.type.noserver", 0);
            if (noServerConnector == null) {
                String message = "Could not find connector of type connector.type.noserver";
                LOGGER.error(CLASS_NAME, message);
                LOGGER.logStackTrace(new IllegalStateException(message));
                LOGGER.error(CLASS_NAME, "Using primary connector instead");
                // If no no-server connector is registered, the failure is logged with a stack
                // trace and the primary connector is used instead.
                return dss.getPrimaryConnector();
            }
            return noServerConnector;

        } else {
            return dss.getPrimaryConnector();
        }
    }

    /**
     * Returns true only when the database had to be created, false when it already existed or the
     * application has no data source.
     */
    private boolean createDatabase(IApplication application) throws ModuleException {
        IConnector connector = getConnector(application);
        boolean firstLoad = false;
        try {
            LOGGER.info(CLASS_NAME, "get datasource");

            ApplicationDataSource dataSource = application.getApplicationDataSource();
            if (dataSource == null) {
                LOGGER.info(CLASS_NAME, "data source not found");
                return (false);
            }
            // Missing credentials throw here; the catch below wraps the exception again with the
            // same message, and register then fails.
            if (dataSource.getDatabaseName() == null || dataSource.getDatabaseUser() == null || dataSource.getDatabasePassword() == null) {
                LOGGER.error(CLASS_NAME, "database credentials missing[" + this.getKey(application.getDomain(), application.getApplicationContext())
                        + "] ... skipping");
                throw new ModuleException("database credentials missing[" + this.getKey(application.getDomain(), application.getApplicationContext())
                        + "] ... skipping");
            }
            // see if database exists
            IDatabase database = null;
            LOGGER.info(CLASS_NAME, "finding database[" + dataSource.getDatabaseName() + "]");
            try {
                // A failed lookup counts as not found, so the code goes on to create the database.
                database = connector.findDatabase(dataSource.getDatabaseName(), dataSource.getDatabaseUser(), dataSource.getDatabasePassword());
            } catch (Exception ignore) {
                LOGGER.logStackTrace(ignore);
            }
            LOGGER.info(CLASS_NAME, "finding database " + dataSource.getDatabaseName());

            if (database == null) {
                // need to create database
                firstLoad = true;
                LOGGER.info(CLASS_NAME, "creating database " + dataSource.getDatabaseName());
                // For a new database every collection listed in the data source is created and
                // stored on the application.
                database = connector.createDatabase(dataSource.getDatabaseName(), dataSource.getDatabaseUser(), dataSource.getDatabasePassword());
                // collection(s)
                List<String> collectionNames = dataSource.getDatabaseCollections();
                if ((collectionNames != null) && (collectionNames.size() > 0)) {
                    for (String collectionName : collectionNames) {
                        LOGGER.info(CLASS_NAME, "processing collection " + collectionName);
                        ICollection collection = database.createCollection(collectionName);
                        LOGGER.info(CLASS_NAME, "adding collection " + collectionName);
                        application.setCollection(collectionName, collection);
                    }
                }
            } else {
                // validate existence of collections
                LOGGER.info(CLASS_NAME, "scanning collections");
                List<String> collectionNames = dataSource.getDatabaseCollections();
                if ((collectionNames != null) && (collectionNames.size() > 0)) {
                    for (String collectionName : collectionNames) {
                        ICollection collection = null;
                        try {
                            // For an existing database each listed collection is looked up and
                            // created only if missing; a failed lookup also leads to creation.
                            collection = database.findCollection(collectionName);
                        } catch (Exception ignore) {
                            LOGGER.logStackTrace(ignore);
                        }
                        if (collection == null) {
                            collection = database.createCollection(collectionName);
                        }
                        application.setCollection(collectionName, collection);
                    }
                }
            }
            // save
            application.setDatabase(database);
            return (firstLoad);
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ModuleException(e.getMessage());
        }
    }

    /**
     * Adds collections found by scanning the database that the data source did not list; entries
     * already stored on the application are kept, and all errors are swallowed.
     */
    private void populateCollectionNames(IApplication application) {
        try {
            IDatabase database = application.getDatabase();
            if (database == null) {
                return;
            }
            List<ICollection> collectionList = database.scan();
            if ((collectionList == null) || (collectionList.size() <= 0)) {
                return;
            }
            for (ICollection collection : collectionList) {
                ICollection c = application.getCollection(collection.getCollectionName());
                LOGGER.info(CLASS_NAME, "populate collections " + collection.getCollectionName());
                if (c != null) {
                    continue;
                }
                application.setCollection(collection.getCollectionName(), collection);
            }
        } catch (Exception e) {
        }
    }

    private void publishAll() {
        try {
            // Nothing is published when no application is registered.
            if ((m_applicationMap == null) || (m_applicationMap.size() <= 0)) {
                return;
            }
            // One failure, such as a publish error, stops the remaining announcements, because the
            // catch is outside the loop.
            for (IApplication application : m_applicationMap.values()) {
                m_context.getBus()
                        .publish(
                                new ApplicationStartedEvent(m_context.getMachineInfo().getPrivateHostName(), m_context.getMachineInfo()
                                        .getDefaultPort(), application.getDomain(), application.getApplicationContext(), application.getDefault(),
                                        application.getMaps(), m_context.getSupported()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Callbacks run in subscription order on the calling thread, and an exception from one stops
     * the rest, because the catch is outside the loop.
     */
    private void proxyModuleEvent(IBusEvent event) {
        try {
            // proxy to registered callback(s)
            String key = Integer.toString(event.getType());
            if (!m_moduleBusCallbackMap.containsKey(key)) {
                return;
            }
            List<IModuleBusCallback> callbackList = m_moduleBusCallbackMap.get(key);
            for (IModuleBusCallback callback : callbackList) {
                callback.proxy(event);
            }
        } catch (Exception e) {
        }
    }

    // ============== watching long-running requests ===========================
    private final Map<IModuleExecutor, Thread> requestsBeingWatched = Collections.synchronizedMap(new IdentityHashMap<IModuleExecutor, Thread>());

    public final void addRequestWatch(IModuleExecutor moduleExecutor) {
        // Records the calling thread, so this must be called from the thread that runs the
        // executor; the identity map keeps executors separate even when equals would call them
        // equal.
        this.requestsBeingWatched.put(moduleExecutor, Thread.currentThread());
    }

    public final void removeRequestWatch(IModuleExecutor moduleExecutor) {
        // Must be called when a request ends: pool threads stay alive between tasks, so without
        // this call the watch thread keeps reporting the executor as long-running.
        this.requestsBeingWatched.remove(moduleExecutor);
    }

    private final void startRequestWatchThread() {
        // Runs until interrupted, checking every executor being watched on each pass.
        Thread requestWatchThread = new Thread(new Runnable() {
            boolean shuttingDown = false;

            public void run() {
                while (!shuttingDown) {
                    final long now = System.currentTimeMillis();
                    try {
                        // Sleeps before each scan, so a request is checked only after at least 5
                        // seconds.
                        Thread.sleep(5 * 1000l); // sleep for 5 sec each
                                                 // iteration
                        Object[] moduleExecutors = requestsBeingWatched.keySet().toArray();
                        // The keys are copied to an array first, so the map can change while the
                        // loop runs without breaking the iteration.
                        for (int i = 0; i < moduleExecutors.length; i++) {
                            IModuleExecutor moduleExecutor = (IModuleExecutor) moduleExecutors[i];
                            final Thread longRunningThread = requestsBeingWatched.get(moduleExecutor);
                            // A watch whose thread has died, or whose entry was removed after the
                            // copy, is dropped.
                            if (longRunningThread != null && longRunningThread.isAlive()) {
                                // Age counts from the executor's construction, so time spent
                                // waiting in the queue is included; for example, an executor built
                                // 42 seconds ago is reported as 42 seconds and reported again on
                                // every later pass.
                                long age = now - moduleExecutor.getConstructedAt();
                                if (age > (30 * 1000)) {
                                    LOGGER.error(CLASS_NAME, "Found long-running (" + (age / 1000) + " seconds) request ( moduleExecutor ["
                                            + moduleExecutor.toString() + "] ) in thread " + longRunningThread.toString());
                                }
                            } else {
                                // the request has finished, remove the watch!
                                requestsBeingWatched.remove(moduleExecutor);
                            }
                        }
                    } catch (InterruptedException e) {
                        // stop ends the watch
                        shuttingDown = true;
                    } catch (Throwable t) {
                        // Any other failure is logged, and the loop goes on to the next pass.
                        LOGGER.logStackTrace(t);
                    }
                }
            }
        });
        // As a daemon thread it does not keep the JVM running.
        requestWatchThread.setDaemon(true);
        requestWatchThread.start();
        // Stored so that stop can interrupt it; each call to start makes a new watch thread.
        m_requestWatchThread = requestWatchThread;
    }

    // ============== watching for apps that have quiesced ===================

    protected void startQuiesceThread() {
        // NO-OP .. meant to be overridden by global modules
    }


    // ============== job scheduling  ===================

    public String schedule(String schedulePattern, IApplication application, ISchedulable task) {
        // Scheduling is not available in this base class; any module that needs it must override
        // all three methods.
        throw new RuntimeException("Not Implemented");
    }
    
    public void validateSchedule(String schedulePattern) throws Exception {
        // Throws like schedule, so pattern checks also need an override.
        throw new RuntimeException("Not Implemented");
    }
    
    public void deschedule(String scheduleId) {
        // Throws like schedule, even for an id that was never scheduled.
        throw new RuntimeException("Not Implemented");
    }
}
