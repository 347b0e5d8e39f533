package com.zenlafen.module.delegator;

import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.ILoaderService;
import com.zenlafen.core.common.interfaces.ILoaderSubscriber;
import com.zenlafen.core.common.interfaces.IModuleService;
import com.zenlafen.core.common.interfaces.INetService;
import com.zenlafen.core.common.interfaces.INetSubscriber;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.model.ActionResource;
import com.zenlafen.core.common.model.ByteResponse;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.nio.common.MimeTypes;
import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeaders;
import com.zenlafen.module.common.interfaces.IModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The Class ModuleDelegator.
 */
public class ModuleDelegator implements IService, IModuleService, ILoaderSubscriber, INetSubscriber, Runnable,
		Literals {
	/**
	 * Requests come in through queue() and are routed on a single daemon thread in run(). Each
	 * request is answered directly (system URIs, errors, redirects, static files) or handed to the
	 * module chosen by its domain, context and path mapping.
	 */
	private static final String CLASS_NAME = ModuleDelegator.class.getName();
	private static final String INVALID_REQUEST = "invalid request context";

	// configuration constants
	private int m_queueSize = 100;

	// queue
	private ArrayBlockingQueue<IRequestContext> m_queue = null;

	// runtime parameters
	private Thread m_delegatorThread = null;
	private boolean m_doDelegate = true;

	// domain context pathMapping map
	private Map<String, Map<String, ModuleMap>> m_domainContextMap = new ConcurrentHashMap<String, Map<String, ModuleMap>>();

	// configuration
	private ModuleDelegatorConfiguration m_configuration = null;

	// references
	private ZenlaFenContext m_context = null;

	// module manager
	private ModuleManager m_moduleManager = null;

	// http response headers
	private HttpResponseHeaders m_headers = new HttpResponseHeaders();

	// http response object
	private Object m_object = null;

	// domain aliases
	private Map<String, String> m_domainAliasMap = null;

	// default map
	private Map<String, String> m_defaultMap = new ConcurrentHashMap<String, String>();

	// Host map
	private Map<String, String> m_hostMap = new ConcurrentHashMap<String, String>();

	// do delegate artifacts
	private boolean m_doDelegateArtifacts = false;
	// delegate set
	private Set<String> m_delegateSet = new HashSet<String>();

	/**
	 * Instantiates a new module delegator.
	 */
	public ModuleDelegator() {
		super();
	}

	/**
	 * Start.
	 * 
	 * @param context
	 *            the context
	 * @throws ServiceException
	 *             the service exception
	 */
	public void start(ZenlaFenContext context) throws ServiceException {
		// Order matters here. The queue must exist before the thread starts and before subscribing
		// to the net service, because queue() puts into m_queue. The configuration is read as JSON
		// from a context property.
		try {
			LOGGER.info(CLASS_NAME, "module delegator started");

			ObjectMapper mapper = new ObjectMapper();
			m_configuration = mapper.readValue(context.getProperty("com.zenlafen.module.delegator.configuration"),
					ModuleDelegatorConfiguration.class);

			// set the domain aliases
			m_domainAliasMap = getDomainAliases(m_configuration.getDomainAliases());
			// set the queue size
			m_queueSize = m_configuration.getQueueSize();

			// do artifact delegation
			m_doDelegateArtifacts = Boolean.parseBoolean(m_configuration.getDoDelegateArtifacts());
			// Delegates are loaded only when the flag is true. findStaticArtifact consults the set
			// only under the same flag.
			if (m_doDelegateArtifacts) {
				loadArtifactDelegates(m_configuration.getDelegates());
			}

			// create the module manager
			m_moduleManager = new ModuleManager(context);

			// create (and up) the queue
			m_queue = new ArrayBlockingQueue<IRequestContext>(m_queueSize);

			// run the delegator as a thread
			m_delegatorThread = new Thread(this);
			// Daemon, so the routing thread does not keep the JVM running.
			m_delegatorThread.setDaemon(true);
			m_delegatorThread.start();

			// subscribe to the net
			INetService netService = (INetService) context.serviceContext().getService(
					INetService.class.getName());
			netService.subscribe(this);

			// subscribe to the loader
			ILoaderService loaderService = (ILoaderService) context.serviceContext().getService(
					ILoaderService.class.getName());
			loaderService.subscribe(this);

			// register the module delegator
			context.serviceContext().register(IModuleService.class.getName(), this);

			m_context = context;

		} catch (Exception e) {
			// Any failure, including a missing or unparsable configuration, is rethrown with only
			// its message.
			throw new ServiceException(e.getMessage());
		}
		return;
	}

	/**
	 * Stop.
	 * 
	 * @param context
	 *            the context
	 * @throws ServiceException
	 *             the service exception
	 */
	public void stop(ZenlaFenContext context) throws ServiceException {
		// Clearing the flag alone does not end a thread blocked in take(). The interrupt makes
		// take() throw, and run() then stops its loop.
		LOGGER.info(CLASS_NAME, "delegator stopped");
		try {
			// initiate shutdown
			m_doDelegate = false;

			// interrupt the delegator thread
			if (m_delegatorThread != null) {
				m_delegatorThread.interrupt();
			}
		} catch (Exception e) {
			LOGGER.logStackTrace(e);
		}
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zenlafen.core.common.interfaces.IModuleService#getModules()
	 */
	public List<Object> getModules() {
		// Null until start() has created the module manager.
		if (m_moduleManager == null) {
			return null;
		}
		return m_moduleManager.getModules();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zenlafen.core.common.interfaces.IModuleService#queue(com.zenlafen
	 * .core.common.interfaces.IRequestContext)
	 */
	public void queue(IRequestContext requestContext) {
		try {
			// Blocks while the queue already holds the configured number of requests. If the wait
			// is interrupted, the request is logged and not queued.
			m_queue.put(requestContext);
		} catch (Exception e) {
			LOGGER.logStackTrace(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zenlafen.core.common.interfaces.IModuleService#applicationExists
	 * (com .zenlafen.core.common.interfaces.IApplication)
	 */
	public boolean applicationExists(IApplication application) {
		return m_domainContextMap.containsKey(getKey(application.getDomain(), application.getApplicationContext()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Checks run in a fixed order: system URIs, Host-map rewrite, default filling, alias and
		// default lookup, Referer fallback, WEB-INF block, static files, and finally module
		// routing. Every early exit writes its own response before continuing.
		while (m_doDelegate) {
			IRequestContext requestContext = null;
			try {
				// get the next request
				requestContext = m_queue.take();
				// A request taken after stop() is skipped and the loop ends.
				if (!m_doDelegate) {
					continue;
				}

				if (requestContext == null) {
					LOGGER.error(CLASS_NAME, "request context null");
					continue;
				}

				// get domain, context, pathMapping
				String pathMapping = requestContext.getPathMapping();
				String domain = requestContext.getDomain();
				String context = requestContext.getContext();
				String requestUri = requestContext.getRequestUri();
				String lastPathPart = requestContext.getLastPathPart();

				// test if the request is for favicon.ico
				if ("favicon.ico".equals(context)) {
					LOGGER.info(CLASS_NAME, "context favicon.ico detected");
					error("404", HTTP_CODE_404);
					writeResponse(requestContext);
					continue;
				}

				boolean isMappedRequest = false;

				// test if the call is for remote deployment
				if (requestUri.equals("/system/deployment")) {
					LOGGER.info(CLASS_NAME, "remote deployment detected");
					response200();
					writeResponse(requestContext);
					continue;
				}

				// test if the call is a heartbeat
				if (requestUri.equals("/system/heartbeat")) {
					LOGGER.info(CLASS_NAME, "heartbeat detected");
					response200();
					writeResponse(requestContext);
					continue;
				}

				// test if the uri is the root
				if (requestUri.equals("/")) {
					response200();
					writeResponse(requestContext);
					continue;
				}

				// reconcile if there is a header host
				if ((requestContext.getHeader("Host") != null) && (m_hostMap.containsKey(requestContext.getHeader("Host")))) {
					// m_hostMap holds Host values recorded by register(), each pointing to
					// "domain.context". The rewrite applies only when that value splits into
					// exactly two parts on ".". For example, "acme.shop" gives domain "acme" and
					// context "shop".
					String domainContext = m_hostMap.get(requestContext.getHeader("Host"));
					String[] parts = domainContext.split("\\.");
					if (parts != null && parts.length == 2) {
						// test if the context matches the map
						if (context == null || !context.equals(parts[1])) {
							// reset the context path, uri
							requestContext.setPath("/" + parts[1] + requestUri);
							// Puts the mapped context in front of the URI. For example, a Host
							// mapped to "acme.shop" with URI "/cart/view" gives "/shop/cart/view".
							// The path mapping, URI and last path part are then read again so the
							// steps below work on the rewritten path.
							requestContext.setRequestUri("/" + parts[1] + requestUri);

							// reset the path mapping
							pathMapping = requestContext.getPathMapping();
							// reset request uri
							requestUri = requestContext.getRequestUri();
							// reset the last path part
							lastPathPart = requestContext.getLastPathPart();
						}

						// reset the domain
						domain = parts[0];
						// reset the context
						context = parts[1];
						// set the domain in the request context
						requestContext.setDomain(domain);
						// set the context in the request context
						requestContext.setContext(context);

						LOGGER.info(CLASS_NAME, "reset domain[" + requestContext.getDomain() + "]");
						LOGGER.info(CLASS_NAME, "reset context[" + requestContext.getContext() + "]");
						LOGGER.info(CLASS_NAME, "reset pathMapping[" + requestContext.getPathMapping() + "]");
						LOGGER.info(CLASS_NAME, "reset requestUri[" + requestContext.getRequestUri() + "]");
						LOGGER.info(CLASS_NAME, "reset path[" + requestContext.getPath() + "]");
						LOGGER.info(CLASS_NAME, "reset lastPathPart[" + requestContext.getLastPathPart() + "]");

						// Marks the request as Host-mapped so that the index redirect leaves the
						// context out of its Location.
						isMappedRequest = true;
					}
				}

				// test if domain or context is null
				if ((domain == null) || (context == null)) {
					// test for domain and context null
					if ((domain == null) && (context == null)) {
						// set domain and context from default map
						if ((m_domainContextMap.size() == 1) && (m_defaultMap.size() == 1)) {
							// When both domain and context are missing, the default is used only
							// if exactly one application is registered and exactly one default
							// exists.
							Iterator<String> iterator = m_defaultMap.keySet().iterator();
							if (iterator.hasNext()) {
								domain = iterator.next();
								context = m_defaultMap.get(domain);
								requestContext.setDomain(domain);
								requestContext.setContext(context);
							}
						}
					}

					// test for domain not null and context null
					else if ((domain != null) && (context == null)) {
						// set context from default map
						if (m_defaultMap.containsKey(domain)) {
							context = m_defaultMap.get(domain);
							requestContext.setContext(context);
						}
					}
					// test again if domain or context is null
					if ((domain == null) || (context == null)) {
						LOGGER.error(CLASS_NAME, "invalid request, missing domain, context");
						error400(INVALID_REQUEST);
						writeResponse(requestContext);
						continue;
					}
				}

				// test if the domain context is missing
				if (!m_domainContextMap.containsKey(getKey(domain, context))) {
					// check aliases
					if (m_domainAliasMap.containsKey(domain)) {
						// A domain alias takes precedence. The default context is tried only for a
						// domain that has no alias, and the map is checked again below after
						// either substitution.
						domain = m_domainAliasMap.get(domain);
						requestContext.setDomain(domain);
					}
					// set context from default map
					else if (m_defaultMap.containsKey(domain)) {
						context = m_defaultMap.get(domain);
						requestContext.setContext(context);
					}
				}

				// test if the domain context is missing
				if (!m_domainContextMap.containsKey(getKey(domain, context))) {
					// check for a referer context
					String refererContext = getRefererContext(requestContext);
					// Last resort before a 503. The request is treated as a relative asset of the
					// page named in its Referer.
					if (refererContext == null) {
						LOGGER.error(CLASS_NAME, "invalid request, domain[" + domain + "] context[" + context + "]");
						error503(INVALID_REQUEST);
						writeResponse(requestContext);
						continue;
					}

					LOGGER.info(CLASS_NAME, "reconciling context[" + context + "] refererContext[" + refererContext
							+ "]");

					if (!m_domainContextMap.containsKey(getKey(domain, refererContext))) {
						LOGGER.error(CLASS_NAME, "invalid request, domain[" + domain + "] context[" + context + "]");
						error503(INVALID_REQUEST);
						writeResponse(requestContext);
						continue;
					}

					// reset the path
					String path = requestContext.getPath();
					if (path == null) {
						LOGGER.error(CLASS_NAME, "invalid request, bad path");
						error400(INVALID_REQUEST);
						writeResponse(requestContext);
						continue;
					}

					LOGGER.info(CLASS_NAME, "resetting context[" + context + "] refererContext[" + refererContext + "]");

					// test for a path that starts with a '/'
					if (path.startsWith("/")) {
						LOGGER.info(CLASS_NAME, "resetting path[" + path + "] refererPath[" + "/" + context + path
								+ "]");
						// Rebuilds the path under the referring page's context. For example,
						// refererContext "shop", context "img" and path "/logo.png" give
						// "/shop/img/logo.png". The referring context is then the request's context
						// for the lookups below.
						path = "/" + refererContext + "/" + context + path;
						requestContext.setPath(path);
					} else {
						LOGGER.info(CLASS_NAME, "resetting path[" + path + "] refererPath[" + "/" + context + "/"
								+ path + "]");
						path = "/" + refererContext + "/" + context + "/" + path;
						requestContext.setPath(path);
					}
					LOGGER.info(CLASS_NAME, "reset path[" + requestContext.getPath() + "] refererPath[" + "/"
							+ context + "/" + path + "]");
					context = refererContext;
					requestContext.setContext(context);

				}

				/*
				 * Paths are of the format: /<context/path or for the index.html
				 * case context is null so: /lastPathPart
				 */

				// test if access to WEB-INF is forbidden
				if (requestUri.contains("WEB-INF")) {
					// Any URI containing "WEB-INF" (case-sensitive) gets 403. This is checked
					// before static files are served.
					error("Access to [" + requestUri + "] is forbidden", HTTP_CODE_403);
					writeResponse(requestContext);
					continue;
				}

				// test if artifact is static
				File artifactFile = null;
				if ((artifactFile = findStaticArtifact(requestContext)) != null) {
					// write static artifact and continue
					writeStaticArtifact(requestContext, artifactFile);
					continue;
				}

				LOGGER.info(CLASS_NAME, "path mapping[" + pathMapping + "]");

				// test for a null path mapping
				if (pathMapping == null) {
					// test for the host header
					String host = requestContext.getHeader("Host");
					// A request with no path mapping can only be redirected when its domain and
					// context are registered and a Host header is present, since the redirect URL
					// is built from that header.
					if (!m_domainContextMap.containsKey(getKey(domain, context)) || host == null) {
						LOGGER.error(CLASS_NAME, "invalid request, missing pathMapping");
						error400(INVALID_REQUEST);
						writeResponse(requestContext);
						continue;
					}

					// get the path mapping map
					Map<String, ModuleMap> pmm = m_domainContextMap.get(getKey(domain, context));
					boolean isRubyOrServlet = false;
					if (pmm != null) {
						// Ruby and servlet applications take requests that have no path mapping
						// themselves. Every other application type is sent a redirect to
						// index.html instead.
						ModuleMap mm = pmm.get("default.path.mapping");
						if (mm != null) {
							if (mm.getModuleId().equals("zenlafen-module-ruby")
									|| mm.getModuleId().equals("zenlafen-module-servlet")) {
								isRubyOrServlet = true;
							}
						}
						LOGGER.info(CLASS_NAME, "ruby or servlet[" + isRubyOrServlet + "]");
					}

					// send the redirect if the request is not ruby or servlet
					if (!isRubyOrServlet) {
						response302(requestContext, host, context, "index.html", isMappedRequest);
						writeResponse(requestContext);
						continue;
					}
				}

				Map<String, ModuleMap> pathMappingMap = m_domainContextMap.get(getKey(domain, context));
				if (pathMappingMap == null) {
					LOGGER.error(CLASS_NAME, "invalid request, pathMapping not found[" + pathMapping + "]");
					error400(INVALID_REQUEST);
					writeResponse(requestContext);
					continue;
				}

				// initialize the module map
				ModuleMap moduleMap = null;

				// find the module map
				Iterator<String> iterator = pathMappingMap.keySet().iterator();
				// Takes the first registered mapping that is a prefix of the path mapping.
				// Candidates are visited in HashMap iteration order, and that order is not
				// defined, so when two mappings are both prefixes either one may be chosen.
				if (pathMapping != null) {
					while (iterator.hasNext()) {
						// get the mapping
						String mapping = iterator.next();
						// "/" is skipped here so that it only acts as the catch-all below, after
						// every other mapping has failed.
						if (mapping.equals("/")) {
							continue;
						}
						LOGGER.info(CLASS_NAME, "mapping[" + mapping + "] pathMapping[" + pathMapping + "]");
						// check if the request path starts with the mapping
						if (pathMapping.startsWith(mapping)) {
							moduleMap = pathMappingMap.get(mapping);
							break;
						}
						// test if the request path is missing a trailing '/'
						else {
							// Lets a path mapping without a trailing slash match a mapping that
							// has one. For example, "/api" matches "/api/" after "/" is appended.
							// This is tried only when the path mapping is shorter than the
							// mapping.
							if (!pathMapping.endsWith("/")) {
								if (pathMapping.length() < mapping.length()) {
									// append a slash to the path mapping
									String pathWithSlash = pathMapping + "/";
									// test again if the path starts with the
									// mapping
									if (pathWithSlash.startsWith(mapping)) {
										moduleMap = pathMappingMap.get(mapping);
										break;
									}
								}
							}
						}
					}
				}

				// get the '/' mapping if the module map is still null
				if (moduleMap == null) {
					moduleMap = pathMappingMap.get("/");
				}

				// test if the moduleMap is null
				if (moduleMap == null) {
					// get the default mapping
					moduleMap = pathMappingMap.get("default.path.mapping");
					if (!moduleMap.getModuleId().equals("zenlafen-module-ruby")
							&& !moduleMap.getModuleId().equals("zenlafen-module-servlet")) {
						LOGGER.error(CLASS_NAME, "invalid request, missing module map");
						error400(INVALID_REQUEST);
						writeResponse(requestContext);
						continue;
					}
				}

				// get the module
				IModule module = m_moduleManager.getModule(moduleMap.getModuleId(), moduleMap.getVersion());
				if (module == null) {
					LOGGER.error(CLASS_NAME, "invalid request, missing module");
					error400(INVALID_REQUEST);
					writeResponse(requestContext);
					continue;
				}

				LOGGER.info(CLASS_NAME, "module[" + module.getModuleId() + "] version[" + module.getVersion()
						+ "] queuing domain[" + domain + "] context[" + context + "] mapping[" + pathMapping + "]");

				// queue the request
				module.queue(requestContext);

			} catch (Exception e) {
				// Interruption ends the loop. Any other exception is logged, answered with a 500,
				// and the loop moves on to the next request.
				if (e instanceof InterruptedException) {
					m_doDelegate = false;
				} else {
					LOGGER.logStackTrace(e);
					if (requestContext != null) {
						error("500: internal server error", HTTP_CODE_500);
						writeResponse(requestContext);
					}
					continue;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zenlafen.core.common.interfaces.IModuleService#register(com.zenlafen
	 * .core.common.interfaces.IApplication)
	 */
	public boolean register(IApplication application) {
		// Rejects a missing domain, context or type, an unsupported type, or a domain and context
		// pair that is already registered. The version is the forced one if given, otherwise the
		// latest. Path mappings are loaded only when the module accepts the application.
		boolean didRegister = false;
		String moduleId = null;
		try {
			// test for valid properties
			String domain = application.getDomain();
			String context = application.getApplicationContext();
			String applicationType = application.getApplicationType();
			String version = application.getForcedModuleVersion();

			if ((domain == null) || (context == null) || (applicationType == null)) {
				LOGGER.error(CLASS_NAME, "invalid application, missing [domain] or [context] or [applicationType]");
				return didRegister;
			}

			// check if the application type is supported
			if (!m_moduleManager.isSupported(applicationType)) {
				LOGGER.error(CLASS_NAME, "invalid application type[" + applicationType + "]");
				return didRegister;
			}

			// test if the domain is already registered
			if (m_domainContextMap.containsKey(getKey(domain, context))) {
				LOGGER.error(CLASS_NAME, "application domain[" + domain + "] context[" + context
						+ "] already registered");
				return didRegister;
			}

			// get the module id
			moduleId = m_moduleManager.getModuleId(applicationType);

			LOGGER.info(CLASS_NAME, "registering application domain[" + application.getDomain() + "] context["
					+ application.getApplicationContext() + "] for module[" + moduleId + "]");

			// test for a version override
			if (version == null) {
				// get the latest version of the module
				version = m_moduleManager.getLatestVersion(moduleId);
			}

			// test again if the version is null
			if (version == null) {
				LOGGER.error(CLASS_NAME, "version not found[" + version + "] module id[" + moduleId + "]");
				return didRegister;
			}

			// get the module
			IModule module = m_moduleManager.getModule(moduleId, version);
			if (module == null) {
				LOGGER.error(CLASS_NAME, "module not found[" + moduleId + "] version[" + version + "]");
				return didRegister;
			}

			// register the application with the module
			didRegister = module.register(application);

			// test if the registration was successful
			if (didRegister) {
				// load the path mappings for the domain context
				loadPathMappings(moduleId, version, application);
			}

			// test if the application is to be set as the default
			if (application.isDefault()) {
				// set the default domain and context
				m_defaultMap.put(domain, context);
			}

			// test is there are any maps for the application context
			if (application.getMaps() != null && application.getMaps().size() > 0) {
				List<String> mapList = application.getMaps();
				for (String map : mapList) {
					// Each map name points to this application's "domain.context". A later
					// application using the same name replaces the entry.
					m_hostMap.put(map, domain + "." + context);
				}
			}

		} catch (Throwable e) {
			LOGGER.logStackTrace(e);
		}
		return didRegister;
	}

	/**
	 * Unregister.
	 * 
	 * @param application
	 *            the application
	 * @return true, if successful
	 */
	public boolean unregister(IApplication application) {
		boolean didUnregister = false;

		try {
			// test for valid application
			String domain = application.getDomain();
			String context = application.getApplicationContext();

			if ((domain == null) || (context == null)) {
				LOGGER.error(CLASS_NAME, "invalid application, missing [domain] or [context]");
				return didUnregister;
			}

			// check if the application exists
			Map<String, ModuleMap> pathMappingMap = m_domainContextMap.get(getKey(domain, context));
			if (pathMappingMap == null) {
				LOGGER.error(CLASS_NAME, "invalid application domain[" + domain + "] context[" + context + "]");
				return didUnregister;
			}

			// get the module id's
			Map<String, ModuleMap> moduleMap = new HashMap<String, ModuleMap>();
			for (ModuleMap map : pathMappingMap.values()) {
				if (!moduleMap.containsKey(map.getModuleId())) {
					moduleMap.put(map.getModuleId(), map);
				}
			}

			// call each of the modules to unregister the app
			Iterator<String> iterator = moduleMap.keySet().iterator();
			while (iterator.hasNext()) {
				String moduleId = iterator.next();
				String version = moduleMap.get(moduleId).getVersion();
				IModule module = m_moduleManager.getModule(moduleId, version);
				// test if the module was not found
				if (module == null) {
					LOGGER.error(CLASS_NAME, "invalid module[" + moduleId + "] version[" + version + "]");
					continue;
				}
				// unregister the app from the module
				module.unregister(application);
			}

			LOGGER.info(CLASS_NAME, "unregister domain[" + domain + "] context[" + context + "]");

			// lastly remove the application from the domain context map
			m_domainContextMap.remove(getKey(domain, context));

			/*
			 * Clean up the default and Host maps
			 */

			// check if the context is the default
			String defaultContext = m_defaultMap.get(domain);
			if (defaultContext != null && defaultContext.equals(context)) {
				LOGGER.info(CLASS_NAME, "unregister default domain[" + domain + "] context[" + defaultContext + "]");
				m_defaultMap.remove(domain);
			}

			// cleanup the Host map
			// check if there are any maps
			if (m_hostMap != null && m_hostMap.size() > 0) {
				// construct the key
				String key = domain + "." + context;
				// Removal goes through the iterator so that entries can be deleted while the key
				// set is being iterated.
				iterator = m_hostMap.keySet().iterator();
				while (iterator.hasNext()) {
					String name = iterator.next();
					String value = m_hostMap.get(name);
					if (key.equals(value)) {
						LOGGER.info(CLASS_NAME, "unregister map[" + name + "] domainContext[" + value + "]");
						iterator.remove();
					}
				}
			}

		} catch (Exception e) {
			LOGGER.logStackTrace(e);
			return didUnregister;
		}

		didUnregister = true;
		return didUnregister;
	}

	/**
	 * Gets the key.
	 * 
	 * @param domain
	 *            the domain
	 * @param context
	 *            the context
	 * @return the key
	 */
	private String getKey(String domain, String context) {
		// Example: "acme" and "shop" give "acme.shop". Entries in m_hostMap and in the delegate set
		// use the same form.
		return domain + "." + context;
	}

	/**
	 * Load path mappings.
	 * 
	 * @param moduleId
	 *            the module id
	 * @param version
	 *            the version
	 * @param application
	 *            the application
	 */
	private void loadPathMappings(String moduleId, String version, IApplication application) {
		// "default.path.mapping" always points to the application's primary module. An action with
		// no type, or with a type that is unsupported or has no version, also maps to the primary
		// module. registeredMap collects the other modules, which must also register the
		// application.
		Map<String, String> registeredMap = new HashMap<String, String>();
		// domain context map
		Map<String, ModuleMap> pathMappingMap = new HashMap<String, ModuleMap>();

		registeredMap.put(moduleId, version);

		Map<String, ActionResource> actionMap = application.getActionMap();
		String domain = application.getDomain();
		String context = application.getApplicationContext();

		try {
			pathMappingMap.put("default.path.mapping", new ModuleMap(moduleId, version));

			// test for simple app with no action or path mapping specified.
			// Set the mapping to the default
			if (actionMap == null || actionMap.size() <= 0) {
				// A ruby or servlet application with no actions gets only the default mapping.
				if (application.getApplicationType().equals("application.type.ruby")
						|| application.getApplicationType().equals("application.type.servlet")) {
					// set the path map to the default path mapping
					m_domainContextMap.put(getKey(domain, context), pathMappingMap);
					// get the module
					m_moduleManager.getModule(moduleId, version);
					return;
				}
				// every other type goes on with no action mappings
				actionMap = new HashMap<String, ActionResource>();
			}

			for (ActionResource resource : actionMap.values()) {
				// get the application type if it exists
				String type = resource.getType();
				// determine the moduleId and module based on the app type
				if (type == null) {
					ModuleMap moduleMap = new ModuleMap(moduleId, version);
					pathMappingMap.put(resource.getMapping(), moduleMap);
					LOGGER.info(CLASS_NAME, "loading path mapping[" + resource.getMapping() + "] module[" + moduleId
							+ "] version[" + version + "]");
				} else {
					// get the moduleId from the supported types
					String id = m_moduleManager.getModuleId(type);
					// test if supported
					if (id == null) {
						LOGGER.error(CLASS_NAME, "invalid application type " + type + " for path mapping "
								+ resource.getMapping());
						ModuleMap moduleMap = new ModuleMap(moduleId, version);
						pathMappingMap.put(resource.getMapping(), moduleMap);
						continue;
					}
					// get the latest module version
					String vs = m_moduleManager.getLatestVersion(id);
					if (vs == null) {
						LOGGER.error(CLASS_NAME, "invalid application type " + type + " for path mapping "
								+ resource.getMapping());
						ModuleMap moduleMap = new ModuleMap(moduleId, version);
						pathMappingMap.put(resource.getMapping(), moduleMap);
						continue;
					} else {
						ModuleMap map = new ModuleMap(id, vs);
						pathMappingMap.put(resource.getMapping(), map);
						// only put the moduleId that is not the default
						if (!registeredMap.containsKey(id)) {
							registeredMap.put(id, vs);
						}
					}
				}
			}

			// put the domain context pathMapping map into the domain context
			// map
			m_domainContextMap.put(getKey(domain, context), pathMappingMap);

			// call the other modules to load the context
			Iterator<String> iterator = registeredMap.keySet().iterator();
			// The mapping table is already published at this point. A secondary module that
			// refuses registration throws; the exception is logged, and the remaining modules are
			// not registered.
			while (iterator.hasNext()) {
				String id = iterator.next();
				String vs = registeredMap.get(id);
				// skip if the module is the default
				if (id.equals(moduleId)) {
					continue;
				}
				IModule module = m_moduleManager.getModule(id, vs);
				if (module == null) {
					LOGGER.error(CLASS_NAME, "module[" + id + "] version[" + vs + "] ... not found");
					continue;
				}
				boolean didRegister = module.register(application);
				if (!didRegister) {
					throw new Exception("module.register(application) returned false");
				}
			}
		} catch (Exception e) {
			LOGGER.logStackTrace(e);
		}
	}

	/**
	 * Response codes are looked up once, when the class loads.
	 */
	private static final HttpResponseCode HTTP_CODE_400 = HttpResponseCodes.getHttpResponseCode("400");
	private static final HttpResponseCode HTTP_CODE_200 = HttpResponseCodes.getHttpResponseCode("200");
	private static final HttpResponseCode HTTP_CODE_302 = HttpResponseCodes.getHttpResponseCode("302");
	private static final HttpResponseCode HTTP_CODE_403 = HttpResponseCodes.getHttpResponseCode("403");
	private static final HttpResponseCode HTTP_CODE_404 = HttpResponseCodes.getHttpResponseCode("404");
	private static final HttpResponseCode HTTP_CODE_500 = HttpResponseCodes.getHttpResponseCode("500");
	private static final HttpResponseCode HTTP_CODE_503 = HttpResponseCodes.getHttpResponseCode("503");

	/**
	 * Error400.
	 * 
	 * @param message
	 *            the message
	 */
	private void error400(String message) {
		error("400: " + message, HTTP_CODE_400);
	}

	/**
	 * Error503.
	 * 
	 * @param message
	 *            the message
	 */
	private void error503(String message) {
		error("503: " + message, HTTP_CODE_503);
	}

	/**
	 * Error.
	 * 
	 * @param message
	 *            the message
	 * @param code
	 *            the code
	 */
	private void error(String message, HttpResponseCode code) {
		try {
			// write the error
			addResponseCode(code);
			addResponseObject(message);
			addResponseHeader(new HttpResponseHeader("Content-Type", "text/plain"));
		} catch (Exception e) {
			LOGGER.logStackTrace(e);
		}
		return;
	}

	/**
	 * Response302.
	 * 
	 * @param requestContext
	 *            the request context
	 * @param host
	 *            the host
	 * @param context
	 *            the context
	 * @param artifact
	 *            the artifact
	 * @param isMappedRequest
	 *            the is mapped request
	 */
	private void response302(IRequestContext requestContext, String host, String context, String artifact,
			boolean isMappedRequest) {
		try {
			// The body is cleared so writeResponse sends the 302 with headers only.
			m_object = null;
			// construct the redirect path
			String uri = null;
			// test if the request is not mapped
			if (!isMappedRequest) {
				uri = requestContext.getHttpProtocol() + "://" + host + "/" + context + "/" + artifact;
			} else {
				uri = requestContext.getHttpProtocol() + "://" + host + "/" + artifact;
			}
			LOGGER.info(CLASS_NAME, "redirecting[" + uri + "]");
			// write the response
			addResponseCode(HTTP_CODE_302);
			addResponseHeader(new HttpResponseHeader("Location", uri));

		} catch (Exception e) {
			LOGGER.logStackTrace(e);
		}
		return;
	}

	/**
	 * Response200.
	 */
	private void response200() {
		try {
			// write the response
			addResponseCode(HTTP_CODE_200);
			addResponseHeader(new HttpResponseHeader("Content-Type", "text/plain"));
			addResponseObject("OK");

		} catch (Exception e) {
			LOGGER.logStackTrace(e);
		}
		return;
	}

	/**
	 * Adds the response code.
	 * 
	 * @param responseCode
	 *            the response code
	 */
	private void addResponseCode(Object responseCode) {
		// Response state lives in shared fields, not per request. The run loop sets and writes it
		// one request at a time on the delegator thread.
		m_headers.addResponseCode((HttpResponseCode) responseCode);
	}

	/**
	 * Adds the response header.
	 * 
	 * @param responseHeader
	 *            the response header
	 */
	public void addResponseHeader(Object responseHeader) {
		m_headers.addHeader((HttpResponseHeader) responseHeader);
	}

	/**
	 * Adds the response object.
	 * 
	 * @param object
	 *            the object
	 */
	public void addResponseObject(Object object) {
		m_object = object;
	}

	/**
	 * Gets the response code.
	 * 
	 * @return the response code
	 */
	private Object getResponseCode() {
		return m_headers.getResponseCode();
	}

	/**
	 * Gets the response object.
	 * 
	 * @return the response object
	 */
	private Object getResponseObject() {
		return m_object;
	}

	/**
	 * Write response.
	 * 
	 * @param requestContext
	 *            the request context
	 */
	private void writeResponse(IRequestContext requestContext) {
		// Output layout is header bytes, then CRLF, then either the body or a second CRLF.
		// Content-Length is the byte count from String.getBytes() in the platform charset; for
		// example, "OK" gives 2.
		try {
			byte[] content = null;
			if (m_object != null) {
				// The response object must be a String. Every caller in this class sets a String
				// or null.
				content = ((String) m_object).getBytes();
			}

			if (content != null && content.length > 0) {
				m_headers.addHeader(new HttpResponseHeader("Content-Length", Integer.toString(content.length)));
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(m_headers.toBytes(), 0, m_headers.toBytes().length);
			baos.write("\r\n".getBytes(), 0, "\r\n".getBytes().length);
			if (content != null && content.length > 0) {
				baos.write(content, 0, content.length);
			} else {
				baos.write("\r\n".getBytes(), 0, "\r\n".getBytes().length);
			}
			requestContext.getPublisher().publish(new ByteResponse(baos.toByteArray()));
		} catch (Exception e) {
			LOGGER.logStackTrace(e);
		} finally {
			// the next response starts with no headers and no body
			m_headers = new HttpResponseHeaders();
			m_object = null;
		}
		return;
	}

	/**
	 * Finds the static artifact.
	 * 
	 * @param requestContext
	 *            the request context
	 * @return the file
	 */
	private File findStaticArtifact(IRequestContext requestContext) {
		// Returns a file only for a GET whose last path part contains a dot, for a registered and
		// non-delegated application, where the resolved file stays inside the application path,
		// exists, and is not a directory. Every other case returns null.
		File artifactFile = null;
		try {
			// check for a get request
			if (!requestContext.getRequestMethod().equals("GET")) {
				return artifactFile;
			}

			// parse the path and handle *.* case or just return
			if (requestContext.getLastPathPart() == null) {
				return artifactFile;
			}

			if (requestContext.getLastPathPart().indexOf(".") == -1) {
				return artifactFile;
			}

			// look for static resource in domain context map
			// get the path mapping map
			Map<String, ModuleMap> pathMappingMap = m_domainContextMap.get(getKey(requestContext.getDomain(),
					requestContext.getContext()));
			if (pathMappingMap == null) {
				return artifactFile;
			}

			// log the domain context key
			LOGGER.info(CLASS_NAME, "key[" + getKey(requestContext.getDomain(), requestContext.getContext()) + "]");

			// check if artifacts are to be delegated
			if (m_doDelegateArtifacts) {
				// Keys in the delegate set return null, so their static requests go to the module
				// instead of being served from disk here.
				if (m_delegateSet.contains(getKey(requestContext.getDomain(), requestContext.getContext()))) {
					LOGGER.info(CLASS_NAME, "delegating domain[" + requestContext.getDomain() + "] context["
							+ requestContext.getContext() + "]");
					return artifactFile;
				}
			}

			ModuleMap moduleMap = pathMappingMap.get("default.path.mapping");
			if (moduleMap == null) {
				return artifactFile;
			}

			// get the module
			IModule module = m_moduleManager.getModule(moduleMap.getModuleId(), moduleMap.getVersion());
			if (module == null) {
				return artifactFile;
			}

			// get the application and application path
			IApplication application = module.getApplication(requestContext.getDomain(), requestContext.getContext());
			if (application == null) {
				return artifactFile;
			}

			String applicationPath = application.getApplicationPath();
			if (applicationPath == null) {
				return artifactFile;
			}

			// strip the context from the path if it's there
			String context = "/" + requestContext.getContext();
			String path = requestContext.getPath();
			if (path == null) {
				return artifactFile;
			}
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (path.startsWith(context)) {
				// Strips a leading "/<context>" so the path is resolved relative to the
				// application directory. For example, context "shop" and path "/shop/css/a.css"
				// give "/css/a.css".
				path = path.substring(context.length());
			}
			// create the file
			artifactFile = new File(applicationPath + path);
			// A path that climbs out with ".." is rejected here, before existence is checked. For
			// example, base "/apps/shop" with path "/../other/a.css" normalizes to
			// "/apps/other/a.css", which is outside the base, so null is returned.
			if (!isWithinApplicationPath(applicationPath, artifactFile)) {
				LOGGER.error(CLASS_NAME, "artifact path outside application path[" + path + "]");
				artifactFile = null;
				return artifactFile;
			}
			LOGGER.info(CLASS_NAME, "artifact file[" + artifactFile.getAbsolutePath() + "] exists["
					+ artifactFile.exists() + "]");

			// check if the file exists
			if (!artifactFile.exists()) {
				artifactFile = null;
			} else if (artifactFile.isDirectory()) {
				artifactFile = null;
			}

		} catch (Exception e) {
			artifactFile = null;
			LOGGER.logStackTrace(e);
		}
		return artifactFile;
	}

	/**
	 * Checks that the artifact file lies within the application path.
	 * 
	 * @param applicationPath
	 *            the application path
	 * @param artifactFile
	 *            the artifact file
	 * @return true, if the file is inside the application path
	 */
	private boolean isWithinApplicationPath(String applicationPath, File artifactFile) {
		// Path.startsWith compares whole name elements, not characters, so "/apps/shop2/x" is not
		// counted as inside "/apps/shop". Both sides are made absolute and normalized first, so
		// "." and ".." segments are resolved before the comparison.
		Path base = new File(applicationPath).toPath().toAbsolutePath().normalize();
		Path target = artifactFile.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * Write static artifact.
	 * 
	 * @param requestContext
	 *            the request context
	 * @param artifactFile
	 *            the artifact file
	 */
	private void writeStaticArtifact(IRequestContext requestContext, File artifactFile) {
		FileInputStream fis = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			String responseCode = null;

			String path = requestContext.getPath();
			if (path == null) {
				path = requestContext.getRequestUri();
			}

			LOGGER.info(CLASS_NAME, "static resource[" + artifactFile.getAbsolutePath() + "]");
			HttpResponseHeaders responseHeaders = new HttpResponseHeaders();
			HttpResponseHeader[] finalHeaders = getFinalHeaders();
			if (finalHeaders != null) {
				for (HttpResponseHeader header : finalHeaders) {
					responseHeaders.addHeader(header);
					LOGGER.info(CLASS_NAME, "added name[" + header.getName() + "] value[" + header.getValue() + "]");
				}
			}
			// create and add the etag
			String eTag = getETag(artifactFile);
			responseHeaders.addHeader(new HttpResponseHeader("ETag", eTag));

			boolean matchedETag = false;
			String ifNoneMatch = requestContext.getHeader("If-None-Match");
			// This is an exact string comparison, so a list of tags or a weak tag in If-None-Match
			// never matches. A missing header compares as false, so the full body is sent.
			matchedETag = eTag.equals(ifNoneMatch);
			if (matchedETag) {
				LOGGER.info(CLASS_NAME, "Got matching If-None-Match header for static artifact "
						+ artifactFile.getName() + " : Returning a 304");
				responseHeaders.addResponseCode(HttpResponseCodes.getHttpResponseCode("304"));
				responseCode = HttpResponseCodes.getHttpResponseCode("304").getCode();
			} else {
				responseCode = HTTP_CODE_200.getCode();
				responseHeaders.addResponseCode(HTTP_CODE_200);

				LOGGER.info(CLASS_NAME, "content length[" + Long.toString(artifactFile.length()) + "]");
				// add the content length
				HttpResponseHeader responseHeader = new HttpResponseHeader("Content-Length",
						Long.toString(artifactFile.length()));
				responseHeaders.addHeader(responseHeader);

				// The content type comes from the text after the last "." of the request path, not
				// from the file name. With no dot in the path, the whole path is used as the
				// extension.
				LOGGER.info(CLASS_NAME, "content type[" + path.substring(path.lastIndexOf(".") + 1) + "]");

				// add the content type
				responseHeader = new HttpResponseHeader("Content-Type",
						MimeTypes.getContentType(path.substring(path.lastIndexOf(".") + 1)));
				responseHeaders.addHeader(responseHeader);
			}

			// Status and headers come first, then the blank line. A 304 ends there with no body.
			baos.write(responseHeaders.toBytes(), 0, responseHeaders.toBytes().length);
			baos.write("\r\n".getBytes(), 0, "\r\n".getBytes().length);

			// add the content if the ETag didn't match
			if (!matchedETag) {
				fis = new FileInputStream(artifactFile);
				byte[] buf = new byte[1024];
				int len = 0;
				// The whole file is copied into memory before it is published, so the memory
				// needed grows with the artifact size.
				while ((len = fis.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
			}
			requestContext.getPublisher().setResponseCode(responseCode);
			requestContext.getPublisher().publish(new ByteResponse(baos.toByteArray()));
			return;
		} catch (Exception e) {
			LOGGER.logStackTrace(e);
			error("500: internal server error", HTTP_CODE_500);
			writeResponse(requestContext);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Gets the e tag.
	 * 
	 * @param file
	 *            the file
	 * @return the e tag
	 */
	private String getETag(File file) {
		return "\"" + file.lastModified() + "\"";
	}

	/**
	 * Gets the referer context.
	 * 
	 * @param requestContext
	 *            the request context
	 * @return the referer context
	 */
	private String getRefererContext(IRequestContext requestContext) {
		String refererHeader = requestContext.getHeader("Referer");
		if (refererHeader == null) {
			return null;
		}

		int schemeEnd = refererHeader.indexOf("://");
		String path = (schemeEnd == -1) ? refererHeader : refererHeader.substring(schemeEnd + 3);
		String[] parts = path.split("\\/");
		if (parts == null || parts.length < 2) {
			return null;
		} else {
			return parts[1];
		}
	}

	/**
	 * Gets the final headers.
	 * 
	 * @return the final headers
	 */
	private HttpResponseHeader[] getFinalHeaders() {
		HttpResponseHeader[] headers = null;
		// Connection headers depend on the machine type. Unrecognised types get no extra headers,
		// and m_context must already be set.
		if (m_context.getMachineInfo().getMachineType().equals("ec2")) {

			headers = new HttpResponseHeader[1];

			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "close");
			headers[0] = responseHeader;

		} else if (m_context.getMachineInfo().getMachineType().equals("simulate-ec2")) {

			headers = new HttpResponseHeader[1];

			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "close");
			headers[0] = responseHeader;

		} else if (m_context.getMachineInfo().getMachineType().equals("local")) {

			headers = new HttpResponseHeader[2];

			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "Keep-Alive");
			headers[0] = responseHeader;

			responseHeader = new HttpResponseHeader("Keep-Alive", "timeout=15, max=10000");
			headers[1] = responseHeader;
		}
		return headers;
	}

	/**
	 * Gets the domain aliases.
	 * 
	 * @param aliases
	 *            the aliases
	 * @return the domain aliases
	 */
	private Map<String, String> getDomainAliases(String aliases) {
		// The format is "incoming;target" pairs separated by commas, and "none" means no aliases.
		// For example, "a;b" makes requests for domain "a" resolve as domain "b". Pairs that are
		// not exactly two parts are ignored.
		Map<String, String> domainAliasMap = new HashMap<String, String>();
		if (aliases.equals("none")) {
			return domainAliasMap;
		}

		String[] pairs = aliases.split("\\,");
		if (pairs == null || pairs.length <= 0) {
			return domainAliasMap;
		}
		for (String pair : pairs) {
			String[] domainAlias = pair.split("\\;");
			if (domainAlias != null && domainAlias.length == 2) {
				domainAliasMap.put(domainAlias[0], domainAlias[1]);
				LOGGER.info(CLASS_NAME, "domain[" + domainAlias[0] + "] alias[" + domainAlias[1] + "]");
			}
		}
		return domainAliasMap;
	}

	/**
	 * Reset paths.
	 * 
	 * @param requestContext
	 *            the request context
	 * @param path
	 *            the path
	 * @return the request context
	 */
	private IRequestContext resetPaths(IRequestContext requestContext, String path) {
		// Example: "/shop/api/items/a.json" gives context "shop", path mapping "/api/items", last
		// path part "a.json" and path "/api/items/a.json". "/shop/" gives last part "index.html",
		// and "/shop/api" gives path mapping "/api".
		requestContext.setPathMapping(null);
		requestContext.setLastPathPart(null);
		requestContext.setRequestUri(path);
		LOGGER.info(CLASS_NAME, "parse path[" + path + "]");
		String[] pathParts = parsePath(path);

		if (pathParts == null) {
			return requestContext;
		}
		switch (pathParts.length) {
		case 0:
			return requestContext;
		case 1:
			// set the context
			requestContext.setContext(pathParts[0]);
			// point at index.html if the path ends with a slash
			if (path.endsWith("/")) {
				requestContext.setLastPathPart("index.html");
				requestContext.setPath(path + "index.html");
			}
			return requestContext;
		case 2:
			// set the context
			requestContext.setContext(pathParts[0]);
			// check if the path contains a period
			if (pathParts[1].indexOf(".") != -1) {
				requestContext.setLastPathPart(pathParts[1]);
				requestContext.setPath("/" + pathParts[1]);
			} else {
				requestContext.setPathMapping("/" + pathParts[1]);
			}
			requestContext.setPath("/" + pathParts[1]);
			return requestContext;
		default:
			StringBuffer pathMappingSB = new StringBuffer();
			StringBuffer pathSB = new StringBuffer();

			// the parsed path parts must be >= 3
			for (int ix = 0; ix < pathParts.length; ix++) {
				if (ix == 0) { // set the context
					requestContext.setContext(pathParts[ix]);
				} else if (ix == (pathParts.length - 1)) { // test for the last
															// part
					pathSB.append("/" + pathParts[ix]);
					if (pathParts[ix].indexOf(".") != -1) {
						requestContext.setLastPathPart(pathParts[ix]);
					} else {
						// append to the pathMapping
						pathMappingSB.append("/" + pathParts[ix]);
					}
				} else { // append to the pathMapping
					// append to the pathMapping
					pathMappingSB.append("/" + pathParts[ix]);
					pathSB.append("/" + pathParts[ix]);
				}
			}
			// set the final pathMapping
			requestContext.setPathMapping(pathMappingSB.toString());

			// set the final path
			requestContext.setPath(pathSB.toString());
			return requestContext;
		}
	}

	/**
	 * Parses the path.
	 * 
	 * @param fullPath
	 *            the full path
	 * @return the string[]
	 */
	private String[] parsePath(String fullPath) {
		String[] paths = null;

		// no slashes
		if (fullPath.indexOf("/") == -1) {
			paths = new String[1];
			paths[0] = fullPath;
			return paths;
		}

		// StringTokenizer skips empty segments, so "//a//b/" gives [a, b]. Input made only of
		// slashes gives null. Input with no slash is returned whole as a single part.
		StringTokenizer st = new StringTokenizer(fullPath.trim(), "/");
		int ix = 0;
		List<String> pathList = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			pathList.add(st.nextToken().trim());
		}

		if (pathList != null && pathList.size() > 0) {
			paths = new String[pathList.size()];
			for (String path : pathList) {
				paths[ix++] = path;
			}
		}
		return paths;
	}

	/**
	 * Load artifact delegates.
	 * 
	 * @param config
	 *            the config
	 */
	private void loadArtifactDelegates(String config) {
		// Entries are "domain.context" keys in getKey form, separated by ";"; for example,
		// "acme.shop;acme.blog".
		String[] delegates = config.split("\\;");
		if (delegates == null || delegates.length <= 0) {
			return;
		}
		for (String delegate : delegates) {
			LOGGER.info(CLASS_NAME, "loading delegate[" + delegate + "]");
			m_delegateSet.add(delegate);
		}
		return;
	}
}
