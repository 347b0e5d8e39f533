/* Stand-in for the host's ServiceException (see README). */
package com.zenlafen.core.common.service;

public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
        super(message);
    }
}
