/*
 * Pairs a call tree id with a thread manager id. It is built either by copying another Origin or
 * from a payload info's ids, and neither is changed afterwards.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class Origin
{
   private int callTreeId;
   private long threadManager;

   public Origin(Origin origin)
   {
      this.callTreeId = origin.callTreeId;
      this.threadManager = origin.threadManager;
   }

   public Origin(BasePayloadInfo payloadInfo)
   {
      // The call tree id is cast to int, so a wider value outside int range wraps.
      this.callTreeId = (int) (payloadInfo.getCallTreeId());
      this.threadManager = payloadInfo.getThreadManagerId();
   }

   public int getCallTreeId()
   {
      return callTreeId;
   }

   public long getThreadManager()
   {
      return threadManager;
   }
}
