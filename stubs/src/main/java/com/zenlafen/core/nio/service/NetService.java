/*
 * Stand-in for the host's net service (see README): listens on 127.0.0.1 and hands each HTTP request to
 * its subscribers as a request context.
 */
package com.zenlafen.core.nio.service;

import com.zenlafen.core.common.interfaces.INetService;
import com.zenlafen.core.common.interfaces.INetSubscriber;
import com.zenlafen.core.common.service.LOGGER;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetService implements INetService
{
    private static final String CLASS_NAME = NetService.class.getName();

    private final List<INetSubscriber> m_subscribers = new CopyOnWriteArrayList<INetSubscriber>();
    private ServerSocket m_serverSocket = null;

    public void subscribe(INetSubscriber subscriber)
    {
        m_subscribers.add(subscriber);
    }

    /** Listens on the port (0 for any free one) and returns the port taken. */
    public int start(int port) throws IOException
    {
        m_serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptThread = new Thread(this::accept, "net-service");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return m_serverSocket.getLocalPort();
    }

    public void stop() throws IOException
    {
        m_serverSocket.close();
    }

    private void accept()
    {
        while (!m_serverSocket.isClosed())
        {
            try
            {
                Socket socket = m_serverSocket.accept();
                Thread thread = new Thread(() -> read(socket));
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                LOGGER.info(CLASS_NAME, "net service stopped[" + e.getMessage() + "]");
            }
        }
    }

    /** Reads the request line and headers (a body is skipped) and queues the request with each subscriber. */
    private void read(Socket socket)
    {
        try
        {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
            {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            String length = headers.get("Content-Length");
            if (length != null)
            {
                in.readNBytes(Integer.parseInt(length));
            }
            RequestContext requestContext = new RequestContext(requestLine[0], requestLine[1], headers, new Publisher(socket.getOutputStream()));
            for (INetSubscriber subscriber : m_subscribers)
            {
                subscriber.queue(requestContext);
            }
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {}
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read())
        {
            if (b == -1)
            {
                throw new IOException("connection closed");
            }
            if (b != '\r')
            {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
