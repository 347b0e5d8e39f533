/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

public interface IOnloadAction
{
    void setContext(IActionContext context);

    void execute(Object parameters) throws Exception;

    void unload() throws Exception;
}
