/*
 * Holds probe events in an unbounded ArrayList and iterates them in insertion order. setCap is
 * ignored here, and newCollection returns an empty collection of the same kind.
 * LinkedProbeEventCollection overrides these so that a cap applies and carries over.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class ProbeEventCollection
{
   private ArrayList backingList = new ArrayList();

   public void add(BaseProbeEvent probeEvent)
   {
      backingList.add(probeEvent);
   }

   public ProbeDataIterator iterator()
   {
      return new ProbeDataIterator(backingList.iterator());
   }

   public int size()
   {
      return backingList.size();
   }

   public void setCap(int tdCap)
   {
      // NOP
   }

   public ProbeEventCollection newCollection()
   {
      return new ProbeEventCollection();
   }

   /**
    * Wraps a raw Iterator and casts each element to BaseProbeEvent. A subclass can pass null and
    * override both methods.
    */
   public static class ProbeDataIterator
   {
      private Iterator it;

      protected ProbeDataIterator(Iterator it)
      {
         this.it = it;
      }

      public boolean hasNext()
      {
         return it.hasNext();
      }

      public BaseProbeEvent next()
      {
         return (BaseProbeEvent) it.next();
      }
   }
}
