/*
 * Plain stand-in for the host's servlet engine (see README): it runs no servlets; it answers each
 * request with the file under its webroot (index.html for a folder) or a 404, and logs to its file
 * (and, as jruby-rack does when the system property jruby.rack.logging is "jul", to the "jruby.rack" logger).
 */
package com.zenlafen.servlet.api;

import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.model.ByteResponse;
import com.zenlafen.core.nio.common.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

public class FFServletEngine
{
    private final Path m_webroot;
    private final String m_logfile;
    private final Logger m_rackLogger;

    @SuppressWarnings("rawtypes")
    public FFServletEngine(Map args)
    {
        m_webroot = new File((String) args.get("webroot")).toPath().toAbsolutePath().normalize();
        m_logfile = (String) args.get("logfile");
        m_rackLogger = "jul".equals(System.getProperty("jruby.rack.logging")) ? Logger.getLogger("jruby.rack") : null;
    }

    /** Makes the log file, if it is missing. */
    @SuppressWarnings("rawtypes")
    public static void initLogger(Map args) throws IOException
    {
        new File((String) args.get("logfile")).createNewFile();
    }

    /** The path after /<context>, resolved under the webroot. */
    public void queue(IRequestContext requestContext) throws IOException
    {
        String uri = requestContext.getRequestUri();
        String path = uri.indexOf('?') == -1 ? uri : uri.substring(0, uri.indexOf('?'));
        String prefix = "/" + requestContext.getContext();
        path = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        Path file = m_webroot.resolve("." + (path.startsWith("/") ? path : "/" + path)).normalize();
        if (Files.isDirectory(file))
        {
            file = file.resolve("index.html");
        }
        String code = file.startsWith(m_webroot) && Files.isRegularFile(file) ? "200" : "404";
        byte[] body = code.equals("200") ? Files.readAllBytes(file) : ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
        String type = code.equals("200") ? MimeTypes.getContentType(file.toString().substring(file.toString().lastIndexOf('.') + 1)) : "text/plain";
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.writeBytes(("HTTP/1.1 " + code + (code.equals("200") ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        response.writeBytes(body);
        try (Writer log = new FileWriter(m_logfile, true))
        {
            log.write(requestContext.getRequestMethod() + " " + uri + " " + code + System.lineSeparator());
        }
        if (m_rackLogger != null)
        {
            m_rackLogger.info(requestContext.getRequestMethod() + " " + uri + " " + code);
        }
        requestContext.getPublisher().setResponseCode(code);
        requestContext.getPublisher().publish(new ByteResponse(response.toByteArray()));
    }
}
