/* Stand-in for the host's DirectorStartedEvent (see README). */
package com.zenlafen.bus.common.events;

public class DirectorStartedEvent extends BusEvent
{
    public DirectorStartedEvent()
    {
        super(1, "director.started");
    }
}
