/* Stand-in for the host's ModuleProxyEvent (see README). */
package com.zenlafen.bus.common.events;

public class ModuleProxyEvent extends BusEvent
{
    public ModuleProxyEvent()
    {
        super(12, "module.event");
    }
}
