/*
 * Stand-in for the host's ActionContext (see README): finds and runs the application's action for a
 * request, collects its answer and publishes one whole HTTP response.
 */
package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.IModuleBusService;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.model.ActionResource;
import com.zenlafen.core.common.model.ByteResponse;
import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeaders;
import com.zenlafen.core.nio.service.Publisher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ActionContext implements IActionContext
{
    private final IRequestContext m_requestContext;
    private final Publisher m_publisher;
    private final IApplication m_application;

    private HttpResponseCode m_responseCode = HttpResponseCodes.getHttpResponseCode("200");
    private final List<HttpResponseHeader> m_headers = new ArrayList<HttpResponseHeader>();
    private Object m_object = null;

    /** The host's context and the module's batch and bus services are not used by this stand-in. */
    public ActionContext(IRequestContext requestContext, Publisher publisher, IApplication application, ZenlaFenContext context,
            IBatchService batchService, IModuleBusService moduleBusService)
    {
        m_requestContext = requestContext;
        m_publisher = publisher;
        m_application = application;
    }

    public String getContext()
    {
        return m_application.getApplicationContext();
    }

    public String getRequestUri()
    {
        return m_requestContext == null ? null : m_requestContext.getRequestUri();
    }

    /**
     * The action whose mapping starts the request's path mapping (the longest such mapping), loaded
     * through the application's class loader; null when there is none.
     */
    public IAction getAction() throws Exception
    {
        String pathMapping = m_requestContext == null ? null : m_requestContext.getPathMapping();
        if (pathMapping == null || m_application.getActionMap() == null)
        {
            return null;
        }
        ActionResource found = null;
        for (ActionResource resource : m_application.getActionMap().values())
        {
            if (resource.getClassName() != null && pathMapping.startsWith(resource.getMapping())
                    && (found == null || resource.getMapping().length() > found.getMapping().length()))
            {
                found = resource;
            }
        }
        if (found == null)
        {
            return null;
        }
        IAction action = (IAction) m_application.getApplicationClassLoader().loadClass(found.getClassName()).getDeclaredConstructor().newInstance();
        action.setContext(this);
        return action;
    }

    public void addResponseCode(Object responseCode)
    {
        m_responseCode = (HttpResponseCode) responseCode;
    }

    public void addResponseHeader(Object responseHeader)
    {
        m_headers.add((HttpResponseHeader) responseHeader);
    }

    public void addResponseObject(Object object)
    {
        m_object = object;
    }

    public void error404(String message)
    {
        error("404", message);
    }

    public void error500(String message)
    {
        error("500", message);
    }

    private void error(String code, String message)
    {
        addResponseCode(HttpResponseCodes.getHttpResponseCode(code));
        addResponseObject(message);
        addResponseHeader(new HttpResponseHeader("Content-Type", "text/plain"));
    }

    /** Status line, headers (the final ones last), Content-Length, a blank line and the body. */
    public void publish(Object[] finalHeaders)
    {
        byte[] body = m_object == null ? new byte[0]
                : m_object instanceof byte[] ? (byte[]) m_object : m_object.toString().getBytes(StandardCharsets.UTF_8);
        HttpResponseHeaders headers = new HttpResponseHeaders();
        headers.addResponseCode(m_responseCode);
        for (HttpResponseHeader header : m_headers)
        {
            headers.addHeader(header);
        }
        if (finalHeaders != null)
        {
            for (Object header : finalHeaders)
            {
                headers.addHeader((HttpResponseHeader) header);
            }
        }
        headers.addHeader(new HttpResponseHeader("Content-Length", Integer.toString(body.length)));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(headers.toBytes());
        baos.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        baos.writeBytes(body);
        m_publisher.setResponseCode(m_responseCode.getCode());
        m_publisher.publish(new ByteResponse(baos.toByteArray()));
    }
}
