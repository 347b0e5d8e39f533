/*
 * An action whose execute always throws IllegalStateException, so the /fail mapping yields a 500
 * answer; it keeps no context.
 */
package com.zenlafen.example;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;

/** An action that throws, for the 500 answers. */
public class FailingAction implements IAction
{
    /**
     * The context is ignored because execute uses nothing from the request.
     */
    public void setContext(IActionContext context)
    {
    }

    public void execute() throws Exception
    {
        throw new IllegalStateException("action failed on purpose");
    }

    public boolean isReadyToPublish()
    {
        return true;
    }
}
