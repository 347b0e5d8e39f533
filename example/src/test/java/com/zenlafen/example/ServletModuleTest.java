/*
 * Tests the servlet module through the example host: plain servlet applications, ruby applications
 * marked by WEB-INF/Gemfile, and a request whose application is unloaded before its executor runs.
 * The first three tests use HTTP. The last builds a RequestContext that writes into a byte stream
 * and runs the module's executor directly, which fixes the order of unload and run.
 */
package com.zenlafen.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlafen.core.common.interfaces.IModuleService;
import com.zenlafen.core.nio.service.Publisher;
import com.zenlafen.core.nio.service.RequestContext;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.interfaces.IModuleExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** The servlet module: one engine per application, ruby applications, requests handed to the engine. */
public class ServletModuleTest extends HostTestSupport
{
    /** The engine serves the application's folder, requests with no path mapping too, and logs to logs/<loggingContext>.log. */
    @Test
    public void servletApplicationGetsOneEngineThatAnswersItsRequests() throws Exception
    {
        newDeploy();
        // loggingContext names the request log: logs/weblog.log inside the application folder.
        File folder = app("example", "web", "{\"type\":\"application.type.servlet\",\"loggingContext\":\"weblog\"}");
        new File(folder, "sub").mkdir();
        Files.writeString(new File(folder, "sub/index.html").toPath(), "sub page");
        start(properties());

        // A folder path is answered with its index.html: "/web" gives the application's,
        // "/web/sub" the subfolder's.
        String response = get("/web", "Host: example");
        assertEquals(response, "200", status(response));
        assertEquals("index of web", body(response));
        response = get("/web/sub", "Host: example");
        assertEquals(response, "200", status(response));
        assertEquals("sub page", body(response));
        assertEquals("404", status(get("/web/none", "Host: example")));

        // One line per request, "method path status", including the 404.
        String log = Files.readString(new File(folder, "logs/weblog.log").toPath());
        assertEquals("GET /web 200" + System.lineSeparator() + "GET /web/sub 200" + System.lineSeparator() + "GET /web/none 404"
                + System.lineSeparator(), log);
    }

    /** A WEB-INF/Gemfile adds the rack log, appended to through ServletFormatter, and sets FF_ENV. */
    @Test
    public void rubyApplicationGetsRackLogAndEnvironment() throws Exception
    {
        newDeploy();
        File folder = app("example", "rb", "{\"type\":\"application.type.ruby\",\"loggingContext\":\"rack-app\"}");
        new File(folder, "WEB-INF").mkdir();
        Files.writeString(new File(folder, "WEB-INF/Gemfile").toPath(), "source 'https://rubygems.org'\n");
        new File(folder, "logs").mkdir();
        File rackLog = new File(folder, "logs/rack-app.rack.log");
        // Existing content shows the rack log is appended to, not replaced.
        Files.writeString(rackLog.toPath(), "earlier record\n");
        Properties properties = properties();
        // "staging" becomes FF_ENV only when the process environment has no non-empty FF_ENV, as
        // the final assertion expects.
        properties.setProperty("com.zenlafen.module.servlet.configuration", "{\"environment\":\"staging\"}");
        start(properties);

        String response = get("/rb", "Host: example");
        assertEquals(response, "200", status(response));
        assertEquals("index of rb", body(response));
        String rack = Files.readString(rackLog.toPath());
        assertTrue(rack, rack.startsWith("earlier record\n"));
        // Matches one ServletFormatter line: time to the millisecond, level, the request line,
        // then the platform line separator.
        assertTrue(rack, rack.matches("(?s).*\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO GET /rb 200" + System.lineSeparator() + ".*"));
        // The plain request log exists beside the rack log.
        assertTrue(new File(folder, "logs/rack-app.log").isFile());
        String env = System.getenv("FF_ENV");
        assertEquals(env != null && env.length() > 0 ? env : "staging", System.getProperty("FF_ENV"));
    }

    /** A ruby application is served when neither the configuration nor FF_ENV gives an environment. */
    @Test
    public void rubyApplicationWithoutEnvironmentIsServed() throws Exception
    {
        newDeploy();
        File folder = app("example", "rb", "{\"type\":\"application.type.ruby\",\"loggingContext\":\"rack-app\"}");
        new File(folder, "WEB-INF").mkdir();
        Files.writeString(new File(folder, "WEB-INF/Gemfile").toPath(), "source 'https://rubygems.org'\n");
        Properties properties = properties();
        // An empty configuration gives no environment.
        properties.setProperty("com.zenlafen.module.servlet.configuration", "{}");
        start(properties);

        String response = get("/rb", "Host: example");
        assertEquals(response, "200", status(response));
        assertEquals("index of rb", body(response));
    }

    /**
     * A request taken by the module before the application is unregistered, whose executor
     * runs after it, finds no engine and answers 500.
     */
    @Test
    public void unregisteredApplicationAnswers500InvalidServletContext() throws Exception
    {
        newDeploy();
        exampleApp("servlet");
        start(properties());
        IModuleService modules = (IModuleService) host.getContext().serviceContext().getService(IModuleService.class.getName());
        IModule module = null;
        for (Object object : modules.getModules())
        {
            if (((IModule) object).getModuleId().equals("zenlafen-module-servlet"))
            {
                module = (IModule) object;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RequestContext requestContext = new RequestContext("GET", "/servlet", Map.of("Host", "example"), new Publisher(out));
        // The executor is made while the application is still registered and holds this request.
        IModuleExecutor executor = module.getModuleExecutor(requestContext, module.getApplication("example", "servlet"), host.getContext());

        // After unload, a fresh HTTP request is refused with 503, but the executor made earlier
        // still runs, finds no engine and writes its answer to out.
        host.getLoaderService().unload("example", "servlet");
        assertEquals("503", status(get("/servlet", "Host: example")));
        executor.run();

        String response = out.toString(StandardCharsets.UTF_8);
        assertEquals(response, "500", status(response));
        assertEquals("invalid servlet context", body(response));
    }
}
