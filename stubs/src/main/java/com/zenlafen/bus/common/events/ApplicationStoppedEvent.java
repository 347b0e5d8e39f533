/* Stand-in for the host's ApplicationStoppedEvent (see README). */
package com.zenlafen.bus.common.events;

import java.util.List;

public class ApplicationStoppedEvent extends ApplicationEvent
{
    public ApplicationStoppedEvent(String host, int port, String domain, String context, boolean isDefault, List<String> maps)
    {
        super(5, host, port, domain, context, isDefault, maps);
    }
}
