/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

public interface ISchedulable extends Runnable
{
    String getScheduledId();
}
