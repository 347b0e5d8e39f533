package com.zenlafen.module.common.service;

/**
 * Thrown when a module cannot start, stop, or take on an application.
 */
public class ModuleException extends Exception
{
	public ModuleException(String message)
	{
		super(message);
	}
	
	public ModuleException(Throwable cause)
	{
		super(cause);
	}
}
