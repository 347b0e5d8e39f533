/*
 * Tests the noserver module through a started ExampleHost. Each test builds a temporary deploy
 * directory with HostTestSupport, writes or copies application descriptors, starts the host, and
 * then either sends HTTP requests or calls the module directly. Onload, Later and Task are
 * helpers: the first two are named by class in descriptors, and Task is handed to the scheduler.
 * Onload's counters are static, so tests compare them with values read before a step rather than
 * with absolute numbers. The module is found in IModuleService by its id, and launch reaches its
 * private scheduler by reflection to run a task on demand.
 */
package com.zenlafen.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IModuleService;
import com.zenlafen.core.common.interfaces.IOnloadAction;
import com.zenlafen.core.common.interfaces.ISchedulable;
import com.zenlafen.module.common.interfaces.IModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The noserver module through the started example host. */
public class NoserverModuleTest extends HostTestSupport
{
    /**
     * Start of a descriptor whose type routes the application to the noserver module; callers
     * append the remaining members and the closing brace.
     */
    private static final String NOSERVER = "{\"type\":\"application.type.noserver\",";
    private static final String ECHO = "\"echo\":{\"mapping\":\"/echo\",\"className\":\"com.zenlafen.example.actions.EchoAction\"}";
    /**
     * Host property holding the module's JSON configuration. The first test shows that each field
     * is also exposed as a context property named by this key, a dot and the field name.
     */
    private static final String CONFIGURATION = "com.zenlafen.module.noserver.configuration";

    /** Counts loads and unloads; one with parameters fails to load while refuse is set. */
    public static class Onload implements IOnloadAction
    {
        /**
         * Static, so all instances and all tests in the JVM share these counts; that is why
         * assertions use deltas.
         */
        static final AtomicInteger loads = new AtomicInteger();
        static final AtomicInteger unloads = new AtomicInteger();
        static volatile boolean refuse = false;

        public void setContext(IActionContext context)
        {
        }

        public void execute(Object parameters)
        {
            // Only application f declares parameters, so setting refuse makes f's load fail while
            // q still loads.
            if (refuse && parameters != null)
            {
                throw new IllegalStateException("refused");
            }
            loads.incrementAndGet();
        }

        public void unload()
        {
            unloads.incrementAndGet();
        }
    }

    /** Not ready to publish when it returns: it publishes its answer itself a little later. */
    public static class Later implements IAction
    {
        private IActionContext m_context;

        public void setContext(IActionContext context)
        {
            m_context = context;
        }

        public void execute()
        {
            // Publishes from another thread 300 ms later. Because isReadyToPublish returns false,
            // the request must wait for this publish, and the test receives the body "later".
            new Thread(() -> {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException ignore)
                {
                }
                m_context.addResponseObject("later");
                m_context.publish(null);
            }).start();
        }

        public boolean isReadyToPublish()
        {
            return false;
        }
    }

    /** Counts its runs; knows the id its schedule was given. */
    static class Task implements ISchedulable
    {
        /**
         * Set by the test from the value schedule returns.
         */
        String m_id;
        final AtomicInteger m_runs = new AtomicInteger();

        public String getScheduledId()
        {
            return m_id;
        }

        public void run()
        {
            m_runs.incrementAndGet();
        }
    }

    @Test
    public void registrationSetsTheConfigurationOnTheContextAndNeedsAPassPhrase() throws Exception
    {
        newDeploy();
        exampleApp("noserver");
        Properties properties = properties();
        // Only three of the five fields are given; the other two read back as "false", the
        // defaults of NoserverModuleConfiguration.
        properties.setProperty(CONFIGURATION, "{\"passPhrase\":\"secret\",\"useLegacyACLs\":true,\"verboseCaching\":true}");
        start(properties);
        assertEquals("200", status(get("/noserver/echo/x", "Host: example")));
        String[][] expected = { { "passPhrase", "secret" }, { "useLegacyACLs", "true" }, { "cachingDisabled", "false" },
                { "verboseCaching", "true" }, { "distributedCachingEnabled", "false" } };
        for (String[] pair : expected)
        {
            assertEquals(pair[0], pair[1], host.getContext().getProperty(CONFIGURATION + "." + pair[0]));
        }
        // each registration reads the configuration again: without a passPhrase, or with an empty one, it fails
        String[][] cases = { { "{\"useLegacyACLs\":true}", "503" }, { "{\"passPhrase\":\"\"}", "503" }, { "{\"passPhrase\":\"x\"}", "200" } };
        for (String[] pair : cases)
        {
            // The property is changed after start, so it affects only the registration of "other"
            // loaded next, not the running noserver application.
            host.getContext().setProperty(CONFIGURATION, pair[0]);
            app("example", "other", NOSERVER + "\"actions\":{" + ECHO + "}}");
            host.getLoaderService().load("example", "other");
            assertEquals(pair[0], pair[1], status(get("/other/echo/x", "Host: example")));
        }
    }

    @Test
    public void requestsRunTheActionThroughTheExecutor() throws Exception
    {
        newDeploy();
        // One application with four mappings: echo, Later, FailingAction, and "none", which has a
        // mapping but no className.
        app("example", "ns", NOSERVER + "\"actions\":{"
                + ECHO + ","
                + "\"later\":{\"mapping\":\"/later\",\"className\":\"" + Later.class.getName() + "\"},"
                + "\"fail\":{\"mapping\":\"/fail\",\"className\":\"" + FailingAction.class.getName() + "\"},"
                + "\"none\":{\"mapping\":\"/none\"}}}"); // routed to the module, but names no action class
        start(properties());
        String echo = get("/ns/echo/x", "Host: example");
        assertEquals("200", status(echo));
        assertEquals("echo from ns: /ns/echo/x", body(echo));
        assertEquals("later", body(get("/ns/later", "Host: example")));
        // A mapping with no action class answers 404.
        assertEquals("404", status(get("/ns/none", "Host: example")));
        String failing = get("/ns/fail", "Host: example");
        // The failing action gives 500 with a fixed body, not the exception text.
        assertEquals("500", status(failing));
        assertEquals("Internal server error", body(failing));
    }

    @Test
    public void scheduledTasksRunForTheirApplicationOnly() throws Exception
    {
        newDeploy();
        exampleApp("noserver");
        start(properties());
        IModule module = module();
        IApplication application = module.getApplication("example", "noserver");
        try
        {
            // 61 lies outside the minute range 0–59, so validation throws a message starting
            // "Invalid schedule pattern : ".
            module.validateSchedule("61 * * * *");
            fail("a bad pattern was accepted");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid schedule pattern : "));
        }
        Task task = new Task();
        // "0 0 1 1 *" fires only at midnight on the first of January, so during the test the task
        // runs only when launch forces it.
        task.m_id = module.schedule("0 0 1 1 *", application, task);
        assertNotNull(launch(module, task.m_id));
        assertEquals(1, task.m_runs.get());
        // After deschedule the scheduler no longer knows the id, and launch returns null.
        module.deschedule(task.m_id);
        assertNull(launch(module, task.m_id));

        Task stale = new Task();
        stale.m_id = module.schedule("0 0 1 1 *", application, stale);
        // The unload leaves the task scheduled. Launching it runs the module's wrapper, which
        // skips the task (runs stays 0) and drops it, so the next launch finds nothing.
        host.getLoaderService().unload("example", "noserver");
        assertNotNull(launch(module, stale.m_id));
        assertEquals(0, stale.m_runs.get());
        assertNull(launch(module, stale.m_id));
    }

    @Test
    public void idleQuiescableApplicationsQuiesceAndWakeOnRequest() throws Exception
    {
        Onload.refuse = false;
        newDeploy();
        exampleApp("noserver");
        String rest = "\"quiescable\":true,\"actions\":{\"all\":{\"mapping\":\"/\",\"className\":\"com.zenlafen.example.actions.EchoAction\"}},"
                + "\"onload\":{\"o\":{\"className\":\"" + Onload.class.getName() + "\"";
        app("example", "q", NOSERVER + rest + "}}}");
        app("example", "f", NOSERVER + rest + ",\"parameters\":{\"refusable\":\"yes\"}}}}");
        Properties properties = properties();
        // quiesceMinutes 1 means an application idle for more than one minute gets quiesced.
        properties.setProperty("com.zenlafen.module.configuration", "{\"loggingTargets\":[\"console\"],\"quiesceMinutes\":1}");
        start(properties);
        IModule module = module();
        IApplication q = module.getApplication("example", "q");
        IApplication f = module.getApplication("example", "f");
        IApplication notQuiescable = module.getApplication("example", "noserver");
        int loads = Onload.loads.get();
        int unloads = Onload.unloads.get();
        for (IApplication application : new IApplication[] { q, f, notQuiescable })
        {
            // Backdating by two minutes puts all three past the limit; only q and f declare
            // quiescable, so noserver must stay active.
            application.setLastExecuted(System.currentTimeMillis() - 2 * 60 * 1000);
        }
        // Quiescing happens on the module's own timing, so the test polls every 200 ms for up to
        // 25 s.
        long deadline = System.currentTimeMillis() + 25000;
        while (!(q.isQuiesced() && f.isQuiesced()) && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(200);
        }
        assertTrue(q.isQuiesced() && f.isQuiesced());
        assertFalse(notQuiescable.isQuiesced());
        // Quiescing drops the application's class loader and unloads its onload actions: one
        // unload each for q and f.
        assertNull(q.getApplicationClassLoader());
        assertEquals(unloads + 2, Onload.unloads.get());

        // A heartbeat answers "QUIESCED" without waking the application.
        String heartbeat = get("/q/ff/heartbeat", "Host: example");
        assertEquals("200", status(heartbeat));
        assertEquals("QUIESCED", body(heartbeat));
        assertTrue(q.isQuiesced());

        // An ordinary request un-quiesces q: a new class loader, and its onload runs once more.
        String echo = get("/q/x", "Host: example");
        assertEquals("echo from q: /q/x", body(echo));
        assertFalse(q.isQuiesced());
        assertNotNull(q.getApplicationClassLoader());
        assertEquals(loads + 1, Onload.loads.get());

        // Now f's onload, which has parameters, throws while waking. The request gets 500 with a
        // message naming the domain, the context and the exception class.
        Onload.refuse = true;
        String refused = get("/f/x", "Host: example");
        assertEquals("500", status(refused));
        assertTrue(body(refused), body(refused).startsWith("Failed to un-quiesce domain [example] context [f] : java.lang.IllegalStateException"));
    }

    /**
     * Finds the noserver module among the registered modules by id and fails the test when it is
     * absent.
     */
    private IModule module()
    {
        IModuleService modules = (IModuleService) host.getContext().serviceContext().getService(IModuleService.class.getName());
        for (Object module : modules.getModules())
        {
            if ("zenlafen-module-noserver".equals(((IModule) module).getModuleId()))
            {
                return (IModule) module;
            }
        }
        throw new AssertionError("no noserver module");
    }

    /**
     * Has the module's cron4j scheduler launch the scheduled task of this id now (the module's own
     * wrapper) and waits for it; returns null when no task has this id.
     */
    private static Object launch(IModule module, String id) throws Exception
    {
        // Reads the module's private field "scheduler" and calls getTask and launch on it by
        // reflection.
        Field field = module.getClass().getDeclaredField("scheduler");
        field.setAccessible(true);
        Object scheduler = field.get(module);
        Object task = scheduler.getClass().getMethod("getTask", String.class).invoke(scheduler, id);
        if (task == null)
        {
            return null;
        }
        // Invokes each public method named launch with the task; join waits for the run, so
        // counters can be checked right afterwards.
        for (Method method : scheduler.getClass().getMethods())
        {
            if (method.getName().equals("launch"))
            {
                Object executor = method.invoke(scheduler, task);
                executor.getClass().getMethod("join").invoke(executor);
            }
        }
        return task;
    }
}
