/*
 * Starts the example host on a fresh temporary deploy directory and sends raw HTTP requests
 * through it, checking status, headers and body. The directory holds the example mvc application
 * and two applications of the store domain, which are written on the fly. Every application and
 * file must be on disk before start, because ExampleHost.start has the loader register the deploy
 * directory's applications. The superclass stops the host after each test unless the test has set
 * it to null.
 */
package com.zenlafen.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Requests through the net service, the delegator and the mvc module, as the example host joins them.
 */
public class DelegatorRoutingTest extends HostTestSupport
{
    /**
     * Raw Host header lines; the request helper appends each one followed by CRLF.
     */
    private static final String HOST = "Host: example";
    private static final String STORE = "Host: store";

    @Before
    public void startExample() throws Exception
    {
        newDeploy();
        exampleApp("mvc");
        // The /list/ mapping ends with a slash, and fail uses FailingAction; both serve the error
        // answers checked below.
        app("store", "shop", "{\"type\":\"application.type.mvc\",\"maps\":[\"shop.local\"],\"actions\":{"
                + "\"echo\":{\"mapping\":\"/echo\",\"className\":\"com.zenlafen.example.actions.EchoAction\"},"
                + "\"list\":{\"mapping\":\"/list/\",\"className\":\"com.zenlafen.example.actions.EchoAction\"},"
                + "\"fail\":{\"mapping\":\"/fail\",\"className\":\"com.zenlafen.example.FailingAction\"}}}");
        // A descriptor with only a type; app() still writes an index.html whose body reads "index
        // of plain".
        app("store", "plain", "{\"type\":\"application.type.mvc\"}");
        // Sets up a file for the Referer check, a WEB-INF file that must answer 403, and one file
        // beside the shop folder that a /../ path must not reach.
        Files.createDirectories(new File(deploy, "domain/store/shop/img").toPath());
        Files.writeString(new File(deploy, "domain/store/shop/img/logo.png").toPath(), "png of shop");
        Files.createDirectories(new File(deploy, "domain/store/shop/WEB-INF").toPath());
        Files.writeString(new File(deploy, "domain/store/shop/WEB-INF/web.xml").toPath(), "secret");
        Files.writeString(new File(deploy, "domain/store/secret.txt").toPath(), "outside");
        Properties properties = properties();
        // With this alias, a Host of alias is routed as the example domain.
        properties.setProperty("com.zenlafen.module.delegator.configuration", "{\"queueSize\":\"10\",\"domainAliases\":\"alias;example\"}");
        start(properties);
    }

    @Test
    public void requestRunsTheApplicationsActionInTheMvcModule() throws Exception
    {
        // The helper reads until the server closes the socket, so without Connection: close this
        // read would only end at the 20 second socket timeout.
        String response = get("/mvc/echo/hello?x=1", HOST);
        assertEquals("200", status(response));
        assertEquals("echo from mvc: /mvc/echo/hello?x=1", body(response));
        // the module asks for the connection to close after its response
        assertEquals("close", header(response, "Connection"));
    }

    @Test
    public void systemUrisAnswerThemselves() throws Exception
    {
        for (String uri : new String[] { "/", "/system/heartbeat", "/system/deployment" })
        {
            // No Host header is sent, so these URIs are expected to answer without any domain.
            String response = get(uri);
            assertEquals(uri, "200", status(response));
            assertEquals(uri, "OK", body(response));
        }
        assertEquals("404", status(get("/favicon.ico")));
    }

    @Test
    public void staticFilesCarryAnETagAndStayInsideTheApplication() throws Exception
    {
        String response = get("/mvc/index.html", HOST);
        assertEquals("200", status(response));
        assertTrue(body(response).contains("The example mvc application"));
        // The tag is sent back unchanged in If-None-Match, and a matching tag is expected to give
        // 304 with an empty body.
        String eTag = header(response, "ETag");
        assertNotNull(eTag);

        String notModified = get("/mvc/index.html", HOST, "If-None-Match: " + eTag);
        assertEquals("304", status(notModified));
        assertEquals("", body(notModified).trim());

        assertEquals("403", status(get("/shop/WEB-INF/web.xml", STORE)));
        // Only the body is checked, not the status: any answer that does not include the file
        // above the application passes.
        String climbing = get("/shop/../secret.txt", STORE);
        assertFalse(climbing.contains("outside"));
        // an application with no actions is routed to for its files
        assertEquals("index of plain", body(get("/plain/index.html", STORE)));
    }

    @Test
    public void aContextAloneIsRedirectedToItsIndex() throws Exception
    {
        // A context without a trailing slash is expected to redirect, and the Location URL is
        // built from the Host value.
        String redirect = get("/mvc", HOST);
        assertEquals("302", status(redirect));
        assertEquals("http://example/mvc/index.html", header(redirect, "Location"));
        assertTrue(body(get("/mvc/", HOST)).contains("The example mvc application"));
    }

    @Test
    public void actionsThatAreMissingOrThrowAnswerErrors() throws Exception
    {
        // the delegator takes /list for the mapping /list/, and the application has no action for it
        String missing = get("/shop/list", STORE);
        assertEquals("404", status(missing));
        assertTrue(body(missing).startsWith("No resources found at /shop/list"));
        // Here a path under an existing application matches no mapping and is expected to give
        // 400, while the missing action above gave 404.
        assertEquals("400", status(get("/mvc/nothing/here", HOST)));

        String failed = get("/shop/fail", STORE);
        assertEquals("500", status(failed));
        // the stack trace is logged, not sent
        assertEquals("Internal server error", body(failed));
    }

    @Test
    public void domainsContextsAliasesMapsAndReferersReachTheirApplication() throws Exception
    {
        // An unknown Host domain is expected to answer 503.
        assertEquals("503", status(get("/mvc/echo/x", "Host: nowhere")));
        // The port suffix of the Host is expected to be dropped before the alias resolves to
        // example.
        assertEquals("echo from mvc: /mvc/echo/x", body(get("/mvc/echo/x", "Host: alias:8080")));
        // the domain's default application (mvc) answers for a context the domain lacks
        assertEquals("The example mvc application", body(get("/none/index.html", HOST)).replaceAll("<[^>]+>", "").trim());
        // a Host in the application's maps reaches it, paths included
        assertEquals("echo from shop: /shop/echo/y", body(get("/echo/y", "Host: shop.local")));
        // The URI has no context; the path /shop/... of the Referer supplies it within the store
        // domain.
        assertEquals("png of shop", body(get("/img/logo.png", STORE, "Referer: http://store/shop/page.html")));
    }

    @Test
    public void eachResponseCarriesOnlyItsOwnHeaders() throws Exception
    {
        get("/mvc", HOST);
        // The earlier redirect carried a Location header, and this response on a new connection
        // must not carry it over.
        String response = get("/system/heartbeat");
        assertNull(header(response, "Location"));
        // Splitting on a header name counts its occurrences: one occurrence gives two parts, so
        // the count is the length minus one.
        assertEquals(1, response.split("Content-Length").length - 1);
        assertEquals(1, response.split("Content-Type").length - 1);
    }

    @Test
    public void stoppingTheHostEndsTheDelegatorThread() throws Exception
    {
        host.stop();
        // Setting host to null keeps the @After stopHost from stopping it a second time.
        host = null;
        // Gives the delegator thread time to leave run before the stack of every live thread is
        // scanned for ModuleDelegator.run.
        Thread.sleep(200);
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            for (StackTraceElement element : thread.getStackTrace())
            {
                assertFalse(element.getClassName().endsWith("ModuleDelegator") && element.getMethodName().equals("run"));
            }
        }
    }
}
