/* Stand-in for the host's DeployerStartedEvent (see README). */
package com.zenlafen.bus.common.events;

public class DeployerStartedEvent extends BusEvent
{
    public DeployerStartedEvent()
    {
        super(3, "deployer.started");
    }
}
