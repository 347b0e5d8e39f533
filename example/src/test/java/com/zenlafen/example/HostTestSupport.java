package com.zenlafen.example;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.After;

/**
 * Starts the example host as the README does, on a temporary deploy directory that holds the module
 * jars of the build, and talks HTTP to it.
 */
public abstract class HostTestSupport
{
    protected File deploy;
    protected ExampleHost host;
    protected int port;

    /** A deploy directory with the built module jars, and no applications yet. */
    protected File newDeploy() throws Exception
    {
        deploy = Files.createTempDirectory("deploy").toFile();
        copy(new File("target/module").toPath(), new File(deploy, "module").toPath());
        return deploy;
    }

    /** Copies an application of example/deploy into the deploy directory. */
    protected void exampleApp(String context) throws Exception
    {
        copy(new File("deploy/domain/example/" + context).toPath(), new File(deploy, "domain/example/" + context).toPath());
    }

    /** Writes an application descriptor (and an index.html) into the deploy directory. */
    protected File app(String domain, String context, String json) throws Exception
    {
        File folder = new File(deploy, "domain/" + domain + "/" + context);
        folder.mkdirs();
        Files.writeString(new File(folder, "application.json").toPath(), json);
        Files.writeString(new File(folder, "index.html").toPath(), "index of " + context);
        return folder;
    }

    /** The example's host.properties, pointed at the deploy directory and any free port. */
    protected Properties properties() throws Exception
    {
        Properties properties = new Properties();
        try (Reader reader = new FileReader("host.properties"))
        {
            properties.load(reader);
        }
        properties.setProperty("com.zenlafen.system.deploy.directory", deploy.getPath());
        properties.setProperty("com.zenlafen.system.port", "0");
        return properties;
    }

    protected ExampleHost start(Properties properties) throws Exception
    {
        host = new ExampleHost(properties);
        port = host.start();
        return host;
    }

    @After
    public void stopHost()
    {
        if (host != null)
        {
            host.stop();
        }
    }

    /** Sends one request and returns the whole response as text. */
    protected String request(String method, String uri, String... headers) throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            socket.setSoTimeout(20000);
            StringBuilder request = new StringBuilder(method + " " + uri + " HTTP/1.1\r\n");
            for (String header : headers)
            {
                request.append(header).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected String get(String uri, String... headers) throws Exception
    {
        return request("GET", uri, headers);
    }

    protected static String status(String response)
    {
        return response.substring(9, 12);
    }

    protected static String body(String response)
    {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** The value of a header of the response, null when it has none. */
    protected static String header(String response, String name)
    {
        for (String line : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n"))
        {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
            {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    protected static void copy(Path from, Path to) throws Exception
    {
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
