/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

public interface IActionContext
{
    void addResponseCode(Object responseCode);

    void addResponseHeader(Object responseHeader);

    void addResponseObject(Object object);

    void error404(String message);

    void error500(String message);

    IAction getAction() throws Exception;

    String getContext();

    String getRequestUri();

    void publish(Object[] finalHeaders);
}
