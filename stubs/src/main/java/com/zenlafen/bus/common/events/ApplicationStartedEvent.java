/* Stand-in for the host's ApplicationStartedEvent (see README): keyed by the application's domain.context. */
package com.zenlafen.bus.common.events;

import java.util.List;

public class ApplicationStartedEvent extends BusEvent
{
    /** The host, port, default flag, maps and supported types are not kept by this stand-in: nothing here reads them. */
    public ApplicationStartedEvent(String host, int port, String domain, String context, boolean isDefault, List<String> maps, List<String> supported)
    {
        super(4, domain + "." + context);
    }
}
