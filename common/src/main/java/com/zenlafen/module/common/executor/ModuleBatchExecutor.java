package com.zenlafen.module.common.executor;

import com.zenlafen.core.common.interfaces.IBatchAction;
import com.zenlafen.core.common.interfaces.IBatchCallback;
import com.zenlafen.core.common.service.LOGGER;

/**
 * Runs one batch action and reports the outcome to the callback. The callback is optional.
 */
public class ModuleBatchExecutor implements Runnable
{
	private IBatchAction m_action = null;
	private IBatchCallback m_callback = null;
	private Object m_payload = null;
	
	public ModuleBatchExecutor(IBatchAction action, IBatchCallback callback, Object payload)
	{
		m_action = action;
		m_callback = callback;
		m_payload = payload;
	}
	
	public void run()
	{
		// Catching Throwable keeps errors from escaping the worker thread. The message passed to
		// setErrorMessage may be null. A callback that throws after success is not called again.
		boolean executed = false;
		try
		{
			m_action.execute(m_payload);
			executed = true;
			if (m_callback != null)
			{
				m_callback.setDidSucceed(true);
				m_callback.callback();
			}
		}
		catch (Throwable e)
		{
			LOGGER.logStackTrace(e);
			if (m_callback != null && !executed)
			{
				m_callback.setDidSucceed(false);
				m_callback.setErrorMessage(e.getMessage());
				m_callback.callback();
			}
		}
	}
}
