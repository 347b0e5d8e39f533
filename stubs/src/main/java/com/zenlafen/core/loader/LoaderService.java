/*
 * Stand-in for the host's loader service (see README): reads each application from
 * <deploy>/domain/<domain>/<context>/application.json and hands it to its subscribers.
 */
package com.zenlafen.core.loader;

import com.zenlafen.core.common.application.Application;
import com.zenlafen.core.common.application.ServletApplication;
import com.zenlafen.core.common.application.ZenlaFenApplication;
import com.zenlafen.core.common.interfaces.ILoaderService;
import com.zenlafen.core.common.interfaces.ILoaderSubscriber;
import com.zenlafen.core.common.service.LOGGER;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class LoaderService implements ILoaderService
{
    private static final String CLASS_NAME = LoaderService.class.getName();

    private final File m_domainDirectory;
    private final List<ILoaderSubscriber> m_subscribers = new CopyOnWriteArrayList<ILoaderSubscriber>();
    private final Map<String, Application> m_applications = new ConcurrentHashMap<String, Application>();

    public LoaderService(File deployDirectory)
    {
        m_domainDirectory = new File(deployDirectory, "domain");
    }

    public void subscribe(ILoaderSubscriber subscriber)
    {
        m_subscribers.add(subscriber);
    }

    /** Loads every application under the domain folder. */
    public void loadAll()
    {
        File[] domains = m_domainDirectory.listFiles(File::isDirectory);
        for (File domain : domains == null ? new File[0] : domains)
        {
            File[] contexts = domain.listFiles(File::isDirectory);
            for (File context : contexts == null ? new File[0] : contexts)
            {
                load(domain.getName(), context.getName());
            }
        }
    }

    /**
     * Reads one application and registers it with each subscriber; servlet and ruby types give a
     * ServletApplication, the others a ZenlaFenApplication. Returns null when it has no descriptor.
     */
    public Application load(String domain, String context)
    {
        File folder = new File(new File(m_domainDirectory, domain), context);
        File descriptor = new File(folder, "application.json");
        if (!descriptor.isFile())
        {
            return null;
        }
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(descriptor);
            String type = node.path("type").getTextValue();
            boolean isServlet = "application.type.servlet".equals(type) || "application.type.ruby".equals(type);
            Class<? extends Application> applicationClass = isServlet ? ServletApplication.class : ZenlaFenApplication.class;
            Application application = mapper.readValue(node, applicationClass);
            application.setDomain(domain);
            application.setContext(context);
            application.setApplicationPath(folder.getAbsolutePath());
            m_applications.put(domain + "." + context, application);
            for (ILoaderSubscriber subscriber : m_subscribers)
            {
                subscriber.register(application);
            }
            return application;
        }
        catch (Exception e)
        {
            LOGGER.error(CLASS_NAME, "application[" + descriptor.getAbsolutePath() + "] not loaded: " + e);
            return null;
        }
    }

    /** Unloads every application that is loaded. */
    public void unloadAll()
    {
        for (Application application : m_applications.values())
        {
            unload(application.getDomain(), application.getApplicationContext());
        }
    }

    /** Unregisters the loaded application with each subscriber. */
    public void unload(String domain, String context)
    {
        Application application = m_applications.remove(domain + "." + context);
        if (application != null)
        {
            for (ILoaderSubscriber subscriber : m_subscribers)
            {
                subscriber.unregister(application);
            }
        }
    }
}
