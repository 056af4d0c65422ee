/*
 * Fixed set of three probe states; the private constructor allows no others, so states compare by
 * identity.
 */
package com.zendeno.agent.probe;

public class ProbeState
{
    public static final ProbeState STATE_ENABLED = new ProbeState();
    public static final ProbeState STATE_DISABLED = new ProbeState();
    public static final ProbeState STATE_UNCHANGED = new ProbeState();

    private ProbeState()
    {
    }
}
