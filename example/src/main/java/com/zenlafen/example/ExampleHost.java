/*
 * The example host program (see README): a plain stand-in for the host that starts the module layer.
 * It reads a properties file, registers the stand-in services, starts the delegator's Activator, lets
 * the loader register the applications of the deploy directory and serves HTTP until it is stopped.
 */
package com.zenlafen.example;

import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.ILoaderService;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.INetService;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.datastore.DataStoreService;
import com.zenlafen.core.loader.LoaderService;
import com.zenlafen.core.logger.LoggerService;
import com.zenlafen.core.nio.service.NetService;
import com.zenlafen.module.delegator.activator.Activator;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class ExampleHost
{
    private final ZenlaFenContext m_context;
    private final NetService m_netService = new NetService();
    private final LoaderService m_loaderService;
    private final Activator m_activator = new Activator();

    /** Usage: ExampleHost <properties file> */
    public static void main(String[] args) throws Exception
    {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0]))
        {
            properties.load(reader);
        }
        ExampleHost host = new ExampleHost(properties);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("example host listening on 127.0.0.1:" + host.start());
        Thread.currentThread().join();
    }

    /** The deploy directory is com.zenlafen.system.deploy.directory, relative to the working directory. */
    public ExampleHost(Properties properties)
    {
        File deployDirectory = new File(properties.getProperty("com.zenlafen.system.deploy.directory")).getAbsoluteFile();
        System.setProperty("com.zenlafen.system.deploy.directory", deployDirectory.getPath());
        m_context = new ZenlaFenContext(properties);
        m_loaderService = new LoaderService(deployDirectory);
        m_context.serviceContext().register(INetService.class.getName(), m_netService);
        m_context.serviceContext().register(ILoaderService.class.getName(), m_loaderService);
        m_context.serviceContext().register(IDataStoreService.class.getName(), new DataStoreService());
        m_context.serviceContext().register(ILoggerService.class.getName(), new LoggerService());
    }

    /** Starts the Activator, loads the applications and listens on com.zenlafen.system.port (0: any free port); returns the port. */
    public int start() throws Exception
    {
        m_activator.start(m_context);
        m_loaderService.loadAll();
        int port = m_netService.start(Integer.parseInt(m_context.getProperty("com.zenlafen.system.port")));
        m_context.setProperty("com.zenlafen.system.port", Integer.toString(port));
        return port;
    }

    public void stop()
    {
        try
        {
            m_loaderService.unloadAll();
            m_activator.stop(m_context);
            m_netService.stop();
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
        }
    }

    public ZenlaFenContext getContext()
    {
        return m_context;
    }

    public LoaderService getLoaderService()
    {
        return m_loaderService;
    }
}
