/* Stand-in for the host's ModuleBusException (see README). */
package com.zenlafen.core.common.service;

public class ModuleBusException extends Exception
{
    public ModuleBusException(String message)
    {
        super(message);
    }
}
