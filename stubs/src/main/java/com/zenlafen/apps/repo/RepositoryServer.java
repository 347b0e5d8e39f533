/*
 * Stand-in for the module repository server (see README): on 127.0.0.1, stores what is POSTed under
 * /repo/artifact/<path> in a folder and answers GET on the same paths: a file's bytes, or for a folder
 * its entries as an ArtifactRoot in JSON.
 */
package com.zenlafen.apps.repo;

import com.zenlafen.apps.common.repo.model.Artifact;
import com.zenlafen.apps.common.repo.model.ArtifactRoot;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.common.service.LOGGER;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class RepositoryServer
{
    private static final String PREFIX = "/repo/artifact";

    private final Path m_root;
    private HttpServer m_server = null;

    public RepositoryServer(File root)
    {
        m_root = root.toPath().toAbsolutePath().normalize();
    }

    /** Usage: RepositoryServer <port> <folder> */
    public static void main(String[] args) throws IOException
    {
        int port = new RepositoryServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("repository listening on 127.0.0.1:" + port);
    }

    /** Listens on the port (0 for any free one) and returns the port taken. */
    public int start(int port) throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        m_server.createContext(PREFIX, this::handle);
        m_server.start();
        return m_server.getAddress().getPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            Path path = m_root.resolve("." + exchange.getRequestURI().getPath().substring(PREFIX.length())).normalize();
            if (!path.startsWith(m_root))
            {
                answer(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            }
            else if (exchange.getRequestMethod().equals("POST"))
            {
                Files.createDirectories(path.getParent());
                try (InputStream in = exchange.getRequestBody())
                {
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                }
                answer(exchange, 200, "text/plain", "stored".getBytes(StandardCharsets.UTF_8));
            }
            else if (Files.isRegularFile(path))
            {
                answer(exchange, 200, "application/java-archive", Files.readAllBytes(path));
            }
            else if (Files.isDirectory(path))
            {
                List<Artifact> artifacts = new ArrayList<Artifact>();
                for (File entry : path.toFile().listFiles())
                {
                    Artifact artifact = new Artifact();
                    artifact.setPath(entry.getName());
                    artifact.setType(entry.isDirectory() ? "folder" : "file");
                    artifacts.add(artifact);
                }
                ArtifactRoot root = new ArtifactRoot();
                root.setArtifacts(artifacts);
                String json = SerializerFactory.get("application/json").serialize(root);
                answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
