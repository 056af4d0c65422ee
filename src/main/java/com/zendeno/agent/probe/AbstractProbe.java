/*
 * Base for probes that holds the meta data and the probe context shared with subclasses. The
 * constructor caches whatever getMetaData returns, and any Throwable leaves it null. setContext
 * must be called before subclasses use contextImpl.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public abstract class AbstractProbe implements Probe
{

    protected static int COLOR_GREEN = 0xff00c400;
    protected static int COLOR_BLUE = 0xff0000dc;
    protected static int COLOR_GREEN_VARIANT = 0xffc8ff64;
    protected static int COLOR_BLUE_VARIANT = 0xff64c8ff;

    protected ProbeContextImpl contextImpl;
    protected MetaDataImpl metaData;

    /**
     * getMetaData is overridable and runs here before subclass field initializers, so subclasses
     * that need their own fields assign metaData again later.
     */
    protected AbstractProbe()
    {
        try
        {
            metaData = (MetaDataImpl)this.getMetaData();
        }
        catch (Throwable t)
        {
            // ignored, the meta data stays unset
        }
    }

    /**
     * Returning null leaves metaData unset, so lookups through it need an override.
     */
    public ProbeMetaData getMetaData()
    {
        return null;
    }

    public void setConfiguration(AgentProbeConfig config, ProbeState state, boolean willRestart)
    {

    }

    public void setContext(ProbeContextImpl contextImpl)
    {
        this.contextImpl = contextImpl;
    }

}
