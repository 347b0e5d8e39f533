/* Stand-in for the host's ApplicationStartedEvent (see README). */
package com.zenlafen.bus.common.events;

import java.util.List;

public class ApplicationStartedEvent extends ApplicationEvent
{
    private final List<String> m_supported;

    public ApplicationStartedEvent(String host, int port, String domain, String context, boolean isDefault, List<String> maps, List<String> supported)
    {
        super(4, host, port, domain, context, isDefault, maps);
        m_supported = supported;
    }

    public List<String> getSupported()
    {
        return m_supported;
    }
}
