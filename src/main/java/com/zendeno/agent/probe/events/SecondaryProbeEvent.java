package com.zendeno.agent.probe.events;

/**
 * A probe event nested in another one.
 */
public interface SecondaryProbeEvent extends ProbeEvent
{
}
