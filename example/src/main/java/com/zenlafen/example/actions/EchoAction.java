/* The example applications' action: answers with the method and URI of the request. */
package com.zenlafen.example.actions;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;

/**
 * Every request's echo text is read from m_context in execute, so setContext must be called before
 * execute.
 */
public class EchoAction implements IAction
{
    private IActionContext m_context = null;

    public void setContext(IActionContext context)
    {
        m_context = context;
    }

    public void execute()
    {
        m_context.addResponseHeader(new HttpResponseHeader("Content-Type", "text/plain"));
        // The text joins context and URI: context mvc and URI /mvc/echo/hello?x=1 give "echo from
        // mvc: /mvc/echo/hello?x=1".
        m_context.addResponseObject("echo from " + m_context.getContext() + ": " + m_context.getRequestUri());
    }

    public boolean isReadyToPublish()
    {
        return true;
    }
}
