/* Stand-in for the host's ApplicationStoppedEvent (see README): keyed by the application's domain.context. */
package com.zenlafen.bus.common.events;

import java.util.List;

public class ApplicationStoppedEvent extends BusEvent
{
    /** The host, port, default flag and maps are not kept by this stand-in: nothing here reads them. */
    public ApplicationStoppedEvent(String host, int port, String domain, String context, boolean isDefault, List<String> maps)
    {
        super(5, domain + "." + context);
    }
}
