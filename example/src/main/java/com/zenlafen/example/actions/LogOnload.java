/* The example mvc application's onload action: logs its parameters when the application loads, and logs its unload. */
package com.zenlafen.example.actions;

import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IOnloadAction;
import com.zenlafen.core.common.service.LOGGER;

public class LogOnload implements IOnloadAction
{
    private static final String CLASS_NAME = LogOnload.class.getName();

    private IActionContext m_context = null;

    public void setContext(IActionContext context)
    {
        m_context = context;
    }

    public void execute(Object parameters)
    {
        LOGGER.info(CLASS_NAME, "onload of [" + m_context.getContext() + "] parameters " + parameters);
    }

    public void unload()
    {
        LOGGER.info(CLASS_NAME, "unload of [" + m_context.getContext() + "]");
    }
}
