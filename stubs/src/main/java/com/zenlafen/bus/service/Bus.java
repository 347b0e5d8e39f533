/* Stand-in for the host's bus (see README): in-process, callbacks keyed by the event's type. */
package com.zenlafen.bus.service;

import com.zenlafen.bus.common.events.BusEvent;
import com.zenlafen.bus.common.interfaces.IBusEvent;
import com.zenlafen.core.common.interfaces.IMainBusCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bus
{
    private final Map<Integer, List<IMainBusCallback>> m_callbacks = new ConcurrentHashMap<Integer, List<IMainBusCallback>>();

    public void subscribe(IBusEvent event, IMainBusCallback callback)
    {
        m_callbacks.computeIfAbsent(event.getType(), type -> new CopyOnWriteArrayList<IMainBusCallback>()).add(callback);
    }

    /** Hands the event to each callback of its type as a subscription delivery (event type 2). */
    public void publish(IBusEvent event)
    {
        ((BusEvent) event).setEventType(2);
        List<IMainBusCallback> callbacks = m_callbacks.get(event.getType());
        if (callbacks != null)
        {
            for (IMainBusCallback callback : callbacks)
            {
                callback.call(event);
            }
        }
    }
}
