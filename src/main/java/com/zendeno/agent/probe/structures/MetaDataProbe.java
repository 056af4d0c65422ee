/*
 * A Probe that only carries the given ProbeMetaData and returns it from getMetaData.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class MetaDataProbe implements Probe
{
   private ProbeMetaData md;

   public MetaDataProbe(ProbeMetaData md)
   {
      this.md = md;
   }

   public ProbeMetaData getMetaData()
   {
      return md;
   }
}
