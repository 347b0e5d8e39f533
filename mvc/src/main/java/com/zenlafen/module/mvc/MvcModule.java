/*
 * Registers the MVC module under a fixed id. Its initialize and deinitialize hooks do nothing, and
 * each request is handed to a new MvcModuleExecutor bound to this module.
 */
package com.zenlafen.module.mvc;

import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IRequestContext;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.interfaces.IModuleExecutor;

public class MvcModule extends IModule implements Literals
{
    static private final String CLASS_NAME = MvcModule.class.getName();
    
    public MvcModule()
    {
    }
    
    @Override
    public void initialize(IApplication application, ZenlaFenContext context)
    {
    }

    @Override
    public void deinitialize(IApplication application, ZenlaFenContext context)
    {
    }
    
    @Override
    public String getModuleId()
    {
        // Constant id returned on every call, whichever instance is asked.
        return "zenlafen-module-mvc";
    }
    
    @Override
    public IModuleExecutor getModuleExecutor(IRequestContext requestContext, IApplication application, ZenlaFenContext context)
    {
        // A new executor is built on each call, carrying this module and the request's context
        // objects.
        return new MvcModuleExecutor(this, requestContext, application, context);
    }

    @Override
    public IModule createInstance()
    {
        // Returns this same object instead of a copy, so every caller shares one module instance.
        return this;
    }
}
