/*
 * Answers a request with a fixed status code and plain-text body given at construction, without
 * running any module logic. execute() adds the code, the text and a text/plain content type, then
 * publishes with the connection headers chosen for the server's machine type.
 */
package com.zenlafen.module.common.interfaces;

import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;

public class ImmediateResponseModuleExecutor extends IModuleExecutor
{
	private HttpResponseCode responseCode;
	private String responseText;
		
	public ImmediateResponseModuleExecutor(IModule module, HttpResponseCode responseCode, String responseText, IRequestContext requestContext, IApplication application, ZenlaFenContext context)
	{
		super(module, requestContext, application, context);
		this.responseCode = responseCode;
		this.responseText = responseText;
	}

	public void execute(IActionContext actionContext)
	{
		actionContext.addResponseCode(responseCode);
		actionContext.addResponseObject(responseText);
		actionContext.addResponseHeader(new HttpResponseHeader("Content-Type", "text/plain"));
		// For a machine type that getFinalHeaders does not list, null is what gets passed to
		// publish.
		actionContext.publish(getFinalHeaders());
	}
}
