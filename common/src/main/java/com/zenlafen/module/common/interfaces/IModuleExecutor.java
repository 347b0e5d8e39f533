/*
 * Base for request executors that run on a thread: run() builds an ActionContext from the stored
 * request, application and server context plus the batch and module-bus services, then calls the
 * subclass's execute() while the module watches the request. The getFinalHeaders overloads pick
 * the connection headers a subclass passes when it publishes its response. journal() lets
 * subclasses emit a timing record for the request when analytics collection is on.
 */
package com.zenlafen.module.common.interfaces;

import com.zenlafen.core.analytic.common.AnalyticRecord;
import com.zenlafen.core.analytic.engine.Engine;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.IModuleBusService;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ActionContext;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;

public abstract class IModuleExecutor implements Runnable, Literals
{
	private IRequestContext m_requestContext = null;
	private IApplication m_application = null;
	private ZenlaFenContext m_context = null;
	private IBatchService m_batchService = null;
	private IModuleBusService m_moduleBusService = null;
	private IModule m_module = null;
	
	/**
	 * Set when the object is created, not when run() starts, so it also counts any time the
	 * executor waits before it runs.
	 */
	private long m_constructedAt = System.currentTimeMillis();
	
	public IModuleExecutor(IModule module, IRequestContext requestContext, IApplication application, ZenlaFenContext context)
	{
		m_module = module;
		m_requestContext = requestContext;
		m_application = application;
		m_context = context;
	}
	
	public abstract void execute(IActionContext actionContext);
	
	public String toString()
	{
		return getClass().getSimpleName()+" : Domain ["+m_application.getDomain() + "] Context ["+ m_application.getApplicationContext()+"] Request URI ["+m_requestContext.getRequestUri()+"]";
	}
	
	public long getConstructedAt()
	{
		return m_constructedAt;
		
	}
	
	public IModule getModule()
	{
		return m_module;
	}

	public IApplication getApplication()
	{
		return m_application;
	}
	
	public IRequestContext getRequestContext()
	{
		return m_requestContext;
	}
	
	/**
	 * This setter and setModuleBusService must be called before run(), because run() reads both
	 * fields once when it builds the ActionContext; if either was never set, null is passed
	 * instead.
	 */
	public void setBatchService(IBatchService batchService)
	{
		m_batchService = batchService;
	}
	
	public void setModuleBusService(IModuleBusService moduleBusService)
	{
		m_moduleBusService = moduleBusService;
	}

	public void run()
	{	
		IActionContext context = new ActionContext(m_requestContext, m_requestContext.getResponseContext(), m_application, m_context, m_batchService, m_moduleBusService);
		
		// The watch is added before execute() and removed in the finally block, so the module
		// drops this executor even when execute() throws.
		m_module.addRequestWatch(this);
		try
		{
			execute(context);
		}
		finally
		{
			m_module.removeRequestWatch(this);
		}
	}

	public Object[] getFinalHeaders()
	{
		// Takes the machine type from the server context's machine info and delegates to the
		// static overload.
		String machineType = m_context.getMachineInfo().getMachineType();
		return getFinalHeaders(machineType);
	}
	
	/**
	 * "ec2" and "simulate-ec2" each yield one header, Connection: close. "local" yields two,
	 * Connection: Keep-Alive and Keep-Alive: timeout=15, max=10000. Any other type returns null,
	 * and a null machineType throws on equals.
	 */
	public static Object[] getFinalHeaders(String machineType)
	{
		Object[] objects = null;
		// on EC2 the connection is closed after the response
		if (machineType.equals("ec2"))
		{
			objects = new Object[1];
			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "close");
			objects[0] = responseHeader;
		}	
		else if (machineType.equals("simulate-ec2"))
		{
			objects = new Object[1];
			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "close");
			objects[0] = responseHeader;
		}	
		else if (machineType.equals("local"))
		{
			objects = new Object[2];
			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "Keep-Alive");
			objects[0] = responseHeader;
			responseHeader = new HttpResponseHeader("Keep-Alive", "timeout=15, max=10000");
			objects[1] = responseHeader;
		}
		return objects;
	}

	/**
	 * Ignores the machine type: true gives the single close header and false gives the two
	 * keep-alive headers.
	 */
	public Object[] getFinalHeaders(boolean doClose)
	{
		Object[] objects = null;
		if (doClose)
		{
			objects = new Object[1];
			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "close");
			objects[0] = responseHeader;
		}
		else
		{
			objects = new Object[2];
			HttpResponseHeader responseHeader = new HttpResponseHeader("Connection", "Keep-Alive");
			objects[0] = responseHeader;
			responseHeader = new HttpResponseHeader("Keep-Alive", "timeout=15, max=10000");
			objects[1] = responseHeader;
		}
		return objects;
	}

	//  A sampled request execution lifecycle record contains the following 8 fields:

	//	========================================================
	
	//	1. long      request duration (end - start)
	//	2. String    private host address
	//	3. String    ffvs host ID
	//	4. String    engine host ID
	//	5. String    domain
	//	6. String    context
	//	7. String    method e.g. [GET]
	//	8. String	 URI
	
	//	========================================================
	
	protected void journal(long startTime, long endTime)
	{
		// Every exception is swallowed, so a failure to journal never reaches the request's
		// caller.
		try
		{
			if (Engine.DO_COLLECT)
			{
				// For example, startTime 1000 and endTime 1250 give diff 250, written as the
				// string "250" in the record's first field.
				long diff =  endTime - startTime;
	
				System.out.println("start["+startTime+"] end["+endTime+"] diff["+diff+"]");

				// Writes a record of type 7 whose eight packed strings follow the field order
				// listed above; the request fields go through unknown() so none is null or empty.
				Engine
					.instance()
					.getWriter()
					.write(AnalyticRecord.getRecord((short)7, AnalyticRecord.pack(new String[] { Long.toString(diff), 
						Engine.PRIVATE_HOST, 
						Engine.FFVS_ID, 
						Engine.ENGINE_ID, 
						unknown(m_requestContext.getDomain()), 
						unknown(m_requestContext.getContext()),
						unknown(m_requestContext.getRequestMethod()),
						unknown(m_requestContext.getRequestUri()) 
				})));
			}
		}
		catch (Exception ignore)
		{}
	}
	
	/**
	 * Returns the value unchanged when it has at least one character; otherwise it returns the
	 * fixed placeholder.
	 */
	private String unknown(final String value)
	{
		if ((value != null) && (value.length() > 0))
		{
			return value;
		}
		return "unkown";
	}
}
