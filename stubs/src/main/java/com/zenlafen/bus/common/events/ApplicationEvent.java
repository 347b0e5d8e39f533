/* Stand-in for the host's application events (see README): the base of ApplicationStartedEvent and ApplicationStoppedEvent. */
package com.zenlafen.bus.common.events;

import java.util.List;

public abstract class ApplicationEvent extends BusEvent
{
    private final String m_host;
    private final int m_port;
    private final boolean m_isDefault;
    private final List<String> m_maps;

    protected ApplicationEvent(int type, String host, int port, String domain, String context, boolean isDefault, List<String> maps)
    {
        super(type, domain + "." + context);
        m_host = host;
        m_port = port;
        m_isDefault = isDefault;
        m_maps = maps;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public boolean isDefault()
    {
        return m_isDefault;
    }

    public List<String> getMaps()
    {
        return m_maps;
    }
}
