/* Stand-in for the host's request context (see README): one HTTP request, its parsed path and its publisher. */
package com.zenlafen.core.nio.service;

import com.zenlafen.core.common.interfaces.IRequestContext;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class RequestContext implements IRequestContext
{
    private final String m_method;
    private final Map<String, String> m_headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Publisher m_publisher;
    private String m_requestUri = null;
    private String m_domain = null;
    private String m_context = null;
    private String m_pathMapping = null;
    private String m_lastPathPart = null;
    private String m_path = null;

    /** The domain is the Host header without its port. */
    public RequestContext(String method, String requestUri, Map<String, String> headers, Publisher publisher)
    {
        m_method = method;
        m_headers.putAll(headers);
        m_publisher = publisher;
        String host = getHeader("Host");
        if (host != null)
        {
            m_domain = host.indexOf(':') == -1 ? host : host.substring(0, host.indexOf(':'));
        }
        setRequestUri(requestUri);
    }

    public String getRequestMethod()
    {
        return m_method;
    }

    public String getRequestUri()
    {
        return m_requestUri;
    }

    /**
     * Parses the URI (its query left out) as the delegator's resetPaths documents: "/shop/api/items/a.json"
     * gives context "shop", path mapping "/api/items", last path part "a.json" and path "/api/items/a.json";
     * "/shop/" gives last path part "index.html".
     */
    public void setRequestUri(String requestUri)
    {
        m_requestUri = requestUri;
        m_pathMapping = null;
        m_lastPathPart = null;
        String path = requestUri.indexOf('?') == -1 ? requestUri : requestUri.substring(0, requestUri.indexOf('?'));
        StringTokenizer st = new StringTokenizer(path, "/");
        int count = st.countTokens();
        if (count == 0)
        {
            return;
        }
        m_context = st.nextToken();
        if (count == 1)
        {
            if (path.endsWith("/"))
            {
                m_lastPathPart = "index.html";
                m_path = path + "index.html";
            }
            return;
        }
        StringBuilder pathMapping = new StringBuilder();
        StringBuilder pathSB = new StringBuilder();
        while (st.hasMoreTokens())
        {
            String part = st.nextToken();
            pathSB.append("/").append(part);
            if (st.hasMoreTokens() || part.indexOf('.') == -1)
            {
                pathMapping.append("/").append(part);
            }
            else
            {
                m_lastPathPart = part;
            }
        }
        m_pathMapping = pathMapping.length() == 0 ? null : pathMapping.toString();
        m_path = pathSB.toString();
    }

    public String getHeader(String name)
    {
        return m_headers.get(name);
    }

    public String getHttpProtocol()
    {
        return "http";
    }

    public String getDomain()
    {
        return m_domain;
    }

    public void setDomain(String domain)
    {
        m_domain = domain;
    }

    public String getContext()
    {
        return m_context;
    }

    public void setContext(String context)
    {
        m_context = context;
    }

    public String getPathMapping()
    {
        return m_pathMapping;
    }

    public void setPathMapping(String pathMapping)
    {
        m_pathMapping = pathMapping;
    }

    public String getLastPathPart()
    {
        return m_lastPathPart;
    }

    public void setLastPathPart(String lastPathPart)
    {
        m_lastPathPart = lastPathPart;
    }

    public String getPath()
    {
        return m_path;
    }

    public void setPath(String path)
    {
        m_path = path;
    }

    public Publisher getPublisher()
    {
        return m_publisher;
    }

    public Publisher getResponseContext()
    {
        return m_publisher;
    }
}
