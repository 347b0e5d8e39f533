/* Stand-in for the host's bus events (see README): the base of the five events. */
package com.zenlafen.bus.common.events;

import com.zenlafen.bus.common.interfaces.IBusEvent;

public abstract class BusEvent implements IBusEvent
{
    private final int m_type;
    private final String m_key;
    private int m_eventType = 0;

    protected BusEvent(int type, String key)
    {
        m_type = type;
        m_key = key;
    }

    public int getType()
    {
        return m_type;
    }

    public String getKey()
    {
        return m_key;
    }

    public int getEventType()
    {
        return m_eventType;
    }

    /** The bus sets 2 when it hands the event to a subscriber. */
    public void setEventType(int eventType)
    {
        m_eventType = eventType;
    }
}
