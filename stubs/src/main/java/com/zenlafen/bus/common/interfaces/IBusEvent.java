/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.bus.common.interfaces;

/** Type 1 director started, 3 deployer started, 12 module event; event type 2 marks a subscription delivery. */
public interface IBusEvent
{
    int getType();

    int getEventType();

    String getKey();
}
