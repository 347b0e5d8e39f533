/*
 * Follows an application of the mvc module through registration, requests, unregistration, bus
 * events, batch queueing and analytics journaling. startWithStore starts the host first and only
 * then writes the shop/store descriptor and loads it through the loader service, so registration
 * happens on demand and the test can watch it. The static SEEN list records, in order, what the
 * Onload action and the bus subscriptions report. Tests compare SEEN against an expected sequence.
 * mvc() reads module 0 of the module service.
 */
package com.zenlafen.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.bus.common.events.ApplicationStartedEvent;
import com.zenlafen.bus.common.events.ApplicationStoppedEvent;
import com.zenlafen.bus.common.events.DeployerStartedEvent;
import com.zenlafen.bus.common.events.DirectorStartedEvent;
import com.zenlafen.bus.common.events.ModuleProxyEvent;
import com.zenlafen.bus.common.interfaces.IBusEvent;
import com.zenlafen.core.analytic.engine.Engine;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IBatchCallback;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IModuleBusCallback;
import com.zenlafen.core.common.interfaces.IModuleService;
import com.zenlafen.core.common.interfaces.IOnloadAction;
import com.zenlafen.core.common.service.ModuleBusException;
import com.zenlafen.core.logger.LoggerService;
import com.zenlafen.module.common.interfaces.IModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/** The life of an application in the mvc module, through the delegator and IModule. */
public class LifecycleTest extends HostTestSupport
{
    /**
     * The closing brace is left off so that startWithStore can append more members, such as
     * externs or dataSource, before closing the object; default and the store.test map serve the
     * routing checks of unregisterUnloadsAndDropsTheApplication.
     */
    private static final String STORE = "{\"type\":\"application.type.mvc\",\"default\":true,\"maps\":[\"store.test\"],"
            + "\"actions\":{\"echo\":{\"mapping\":\"/echo\",\"className\":\"com.zenlafen.example.actions.EchoAction\"}},"
            + "\"onload\":{\"o\":{\"className\":\"com.zenlafen.example.LifecycleTest$Onload\",\"parameters\":{\"k\":\"v\"}}}";

    /** What the onload actions and the bus saw. */
    static final List<String> SEEN = new CopyOnWriteArrayList<String>();

    /**
     * Named in STORE's onload block by its binary name LifecycleTest$Onload, which is how a nested
     * class is loaded by name.
     */
    public static class Onload implements IOnloadAction
    {
        private IActionContext m_context;

        public void setContext(IActionContext context)
        {
            m_context = context;
        }

        public void execute(Object parameters)
        {
            // The descriptor's parameters {"k":"v"} appear here as {k=v}, as the expected SEEN
            // entries show.
            SEEN.add("execute " + m_context.getContext() + " " + parameters);
        }

        public void unload()
        {
            SEEN.add("unload " + m_context.getContext());
        }
    }

    /** Starts the host with shop.store (plus the given descriptor members) registered, the bus's application events recorded. */
    private IApplication startWithStore(String more) throws Exception
    {
        // SEEN is static and outlives each test, so it is cleared before every start.
        SEEN.clear();
        // registerSetsUpLoggerExternsDatabaseAndOnload makes its own deploy directory first, to
        // add jars; the other tests get a fresh one here.
        if (deploy == null)
        {
            newDeploy();
        }
        start(properties());
        // Subscribing after start but before the load below means the only started event recorded
        // comes from that load.
        host.getContext().getBus().subscribe(new ApplicationStartedEvent(null, 0, null, null, false, null, null), e -> SEEN.add("started " + ((IBusEvent) e).getKey()));
        host.getContext().getBus().subscribe(new ApplicationStoppedEvent(null, 0, null, null, false, null), e -> SEEN.add("stopped " + ((IBusEvent) e).getKey()));
        app("shop", "store", STORE + more + "}");
        // The descriptor is written after start, so loadAll never saw it; load registers it now
        // and returns the IApplication.
        return host.getLoaderService().load("shop", "store");
    }

    private IModule mvc()
    {
        IModuleService modules = (IModuleService) host.getContext().serviceContext().getService(IModuleService.class.getName());
        // Index 0 is expected to be the mvc module, the only application type these tests
        // register.
        return (IModule) modules.getModules().get(0);
    }

    private List<String> loggerTargets(String name)
    {
        return ((LoggerService) host.getContext().serviceContext().getService(ILoggerService.class.getName())).getTargets(name);
    }

    @Test
    public void registerSetsUpLoggerExternsDatabaseAndOnload() throws Exception
    {
        newDeploy();
        // Empty jars in the module's version folder for the externs checks: one higher
        // zenlafen-extra version and two versions of plain.
        File moduleFolder = new File(deploy, "module/zenlafen-module-mvc/0.1.0");
        for (String jar : new String[] { "zenlafen-extra-2.0.jar", "plain-1.0.jar", "plain-2.0.jar" })
        {
            // Closing the stream at once writes a jar with no entries.
            new JarOutputStream(new FileOutputStream(new File(moduleFolder, jar))).close();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the ready banner printed during registration; the
        // finally block puts it back even if start fails.
        System.setOut(new PrintStream(printed, true));
        IApplication store;
        try
        {
            // The assertions below expect the zenlafen-extra extern, asked for as 1.0 under lib/,
            // to resolve to the 2.0 jar in the module folder, while plain-1.0.jar resolves to
            // exactly that jar and never to plain-2.0.jar.
            store = startWithStore(",\"externs\":[\"lib/zenlafen-extra-1.0.jar\",\"plain-1.0.jar\"],"
                    + "\"dataSource\":{\"databaseName\":\"db\",\"databaseUser\":\"u\",\"databasePassword\":\"p\",\"databaseCollections\":[\"a\"]}");
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("!!!APPLICATION[shop.store] IS READY FOR REQUESTS!!!"));
        // A logger target list keyed by domain.context is expected on registration, here only
        // console; it goes away on unregistration.
        assertEquals(Arrays.asList("console"), loggerTargets("shop.store"));
        StringBuilder urls = new StringBuilder();
        for (URL url : store.getApplicationClassLoader().getURLs())
        {
            // A space follows each URL, so contains matches whole file names: "/plain-1.0.jar "
            // cannot match a longer name.
            urls.append(url).append(' ');
        }
        assertTrue(urls.toString(), urls.toString().contains("/zenlafen-extra-2.0.jar ") && urls.toString().contains("/plain-1.0.jar "));
        assertFalse(urls.toString().contains("plain-2.0.jar"));
        IDataStoreService dataStore = (IDataStoreService) host.getContext().serviceContext().getService(IDataStoreService.class.getName());
        // Looking the database up again by name, user and password must give the very object the
        // application holds.
        IDatabase database = dataStore.getPrimaryConnector().findDatabase("db", "u", "p");
        assertSame(database, store.getDatabase());
        assertSame(database.findCollection("a"), store.getCollection("a"));
        // The onload action is expected to run before the started event is published.
        assertEquals(Arrays.asList("execute store {k=v}", "started shop.store"), SEEN);

        // registered again: the database is found, and only the missing collection is made
        host.getLoaderService().unload("shop", "store");
        // Registering again with collections a and b.
        app("shop", "store", STORE + ",\"dataSource\":{\"databaseName\":\"db\",\"databaseUser\":\"u\",\"databasePassword\":\"p\",\"databaseCollections\":[\"a\",\"b\"]}}");
        IApplication again = host.getLoaderService().load("shop", "store");
        // The instance returned by load must be the one the module holds under that domain and
        // context.
        assertSame(again, mvc().getApplication("shop", "store"));
        assertSame(database, again.getDatabase());
        // Collection a is the same object as before, so it was found rather than recreated.
        assertSame(store.getCollection("a"), again.getCollection("a"));
        assertNotNull(database.findCollection("b"));

        // a data source without a password: the registration fails and the application is dropped
        File bad = app("other", "bad", "{\"type\":\"application.type.mvc\",\"actions\":{\"echo\":{\"mapping\":\"/echo\",\"className\":\"com.zenlafen.example.actions.EchoAction\"}},"
                + "\"dataSource\":{\"databaseName\":\"bad\",\"databaseUser\":\"u\"}}");
        // The dataSource lacks a password; after this load the module holds no application, the
        // logger has no targets and the application folder is gone from disk.
        host.getLoaderService().load("other", "bad");
        assertNull(mvc().getApplication("other", "bad"));
        assertNull(loggerTargets("other.bad"));
        assertFalse(bad.exists());
        assertEquals("503", status(get("/bad/echo/x", "Host: other")));
    }

    @Test
    public void unregisterUnloadsAndDropsTheApplication() throws Exception
    {
        startWithStore("");
        // Requests by context path, through the store.test map, and by a path with no context in
        // domain shop, which the default application is expected to answer with a redirect.
        assertEquals("200", status(get("/store/echo/x", "Host: shop")));
        assertEquals("200", status(get("/echo/x", "Host: store.test")));
        assertEquals("302", status(get("/nothing", "Host: shop")));

        SEEN.clear();
        host.getLoaderService().unload("shop", "store");
        // The unload of the onload action is expected to come before the stopped event.
        assertEquals(Arrays.asList("unload store", "stopped shop.store"), SEEN);
        assertNull(mvc().getApplication("shop", "store"));
        assertNull(loggerTargets("shop.store"));
        // After unregistration all three routes are expected to give 503, including the one
        // through the default application.
        assertEquals("503", status(get("/store/echo/x", "Host: shop")));
        assertEquals("503", status(get("/echo/x", "Host: store.test")));
        assertEquals("503", status(get("/nothing", "Host: shop")));
    }

    @Test
    public void busEventsReachTheModuleAndItsBus() throws Exception
    {
        startWithStore("");
        SEEN.clear();
        // Each of these two events is expected to make shop.store announce itself again, which
        // gives two started entries.
        host.getContext().getBus().publish(new DirectorStartedEvent());
        host.getContext().getBus().publish(new DeployerStartedEvent());
        assertEquals(Arrays.asList("started shop.store", "started shop.store"), SEEN);

        SEEN.clear();
        IModuleBusCallback callback = new IModuleBusCallback()
        {
            public String getKey()
            {
                return "test";
            }

            public void proxy(IBusEvent event)
            {
                SEEN.add("proxied " + event.getKey());
            }
        };
        // A subscribe and then a publish on the module reach the callback with the event key
        // module.event.
        mvc().subscribe(new ModuleProxyEvent(), callback);
        mvc().publish(new ModuleProxyEvent());
        assertEquals(Arrays.asList("proxied module.event"), SEEN);

        // Set on the live context with no restart, the property is expected to make the module's
        // subscribe and publish throw ModuleBusException.
        host.getContext().setProperty("com.zenlafen.system.bus.connect", "false");
        try
        {
            mvc().subscribe(new ModuleProxyEvent(), callback);
            fail("subscribe off the bus");
        }
        catch (ModuleBusException expected)
        {
        }
        try
        {
            mvc().publish(new ModuleProxyEvent());
            fail("publish off the bus");
        }
        catch (ModuleBusException expected)
        {
        }
    }

    /** Records what a batch action's callback is told. */
    static class Callback implements IBatchCallback
    {
        /**
         * Counted down once in callback, so await returns once the module has reported. didSucceed
         * is a Boolean and stays null until it is set.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Boolean didSucceed;
        String errorMessage;

        public void setDidSucceed(boolean didSucceed)
        {
            this.didSucceed = didSucceed;
        }

        public void setErrorMessage(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

        public void callback()
        {
            done.countDown();
        }
    }

    @Test
    public void queueRunsBatchActionsOnThePool() throws Exception
    {
        startWithStore("");
        Thread test = Thread.currentThread();
        Callback succeeded = new Callback();
        // The lambda records whether it ran on the test thread; the expected false shows the batch
        // ran on a pool thread.
        mvc().queue(payload -> SEEN.add("batch " + payload + " on the test thread " + (Thread.currentThread() == test)), succeeded, "payload");
        Callback failed = new Callback();
        // A batch that throws is expected to set didSucceed to false and report the exception's
        // message as errorMessage.
        mvc().queue(payload -> { throw new Exception("bad " + payload); }, failed, "x");
        // Each latch waits up to ten seconds, and && awaits failed only if succeeded counted down
        // in time.
        assertTrue(succeeded.done.await(10, TimeUnit.SECONDS) && failed.done.await(10, TimeUnit.SECONDS));
        assertTrue(succeeded.didSucceed);
        assertNull(succeeded.errorMessage);
        assertTrue(SEEN.contains("batch payload on the test thread false"));
        assertFalse(failed.didSucceed);
        assertEquals("bad x", failed.errorMessage);
    }

    @Test
    public void finishedActionsAreJournaled() throws Exception
    {
        startWithStore("");
        File journal = new File(deploy, "analytics.log");
        // DO_COLLECT is a static flag, so the finally block turns it off again to keep other tests
        // from journaling.
        Engine.DO_COLLECT = true;
        try
        {
            assertEquals("200", status(get("/store/echo/x", "Host: shop")));
            // Polls up to 100 times at 50 ms, about five seconds, for the journal file to appear.
            for (int i = 0; i < 100 && !journal.exists(); i++)
            {
                Thread.sleep(50);
            }
        }
        finally
        {
            Engine.DO_COLLECT = false;
        }
        List<String> lines = Files.readAllLines(journal.toPath());
        assertEquals(1, lines.size());
        // Fields are split on a literal |, which the regex has to escape; the checks expect nine
        // fields, with domain, context, method and URI at indexes 5 to 8.
        String[] fields = lines.get(0).split("\\|");
        assertEquals(9, fields.length);
        assertEquals("7", fields[0]);
        assertTrue(Long.parseLong(fields[1]) >= 0);
        assertEquals(Arrays.asList("shop", "store", "GET", "/store/echo/x"), Arrays.asList(fields).subList(5, 9));
    }
}
