/*
 * Holds LinkedDurationEvents in a circular doubly linked list through a sentinel header, with the
 * newest entry right after the header. With a positive cap, each add past the cap unlinks the
 * oldest entry at the tail. The iterator walks from newest to oldest and stops after size entries
 * rather than at the header.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.LinkedDurationEvent;

import java.util.NoSuchElementException;

public class LinkedProbeEventCollection extends ProbeEventCollection
{
   private int size = 0;
   private int cap = 0;
   private LinkedDurationEvent header = new LinkedDurationEvent();

   public LinkedProbeEventCollection()
   {
      this(0);
   }

   /**
    * A cap of 0 or less means unbounded.
    */
   public LinkedProbeEventCollection(int cap)
   {
      this.cap = cap;
      header.next = header.previous = header;
   }

   public void add(BaseProbeEvent probeEvent)
   {
      LinkedDurationEvent e = (LinkedDurationEvent) probeEvent;
      e.next = header.next;
      e.previous = header;
      header.next.previous = e;
      header.next = e;
      // At the cap, the tail (oldest) entry is unlinked after the new one is inserted, so size
      // does not grow. For example, with cap 2, adding A, B, C leaves C, B. Lowering the cap later
      // trims nothing, since each add drops only one entry.
      if (cap > 0 && size >= cap)
      {
         header.previous = header.previous.previous;
         header.previous.next = header;
      }
      else
      {
         size++;
      }
   }

   public void setCap(int cap)
   {
      this.cap = cap;
   }

   public ProbeEventCollection newCollection()
   {
      return new LinkedProbeEventCollection(cap);
   }

   public ProbeDataIterator iterator()
   {
      return new LinkedProbeDataIterator();
   }

   public int size()
   {
      return size;
   }

   public int geCap()
   {
      return cap;
   }

   public class LinkedProbeDataIterator extends ProbeDataIterator
   {
      private LinkedDurationEvent next;
      private int nextIndex;

      private LinkedProbeDataIterator()
      {
         super(null);
         next = header.next;
      }

      /**
       * The iterator captures header.next when created and counts against the live size.
       */
      public boolean hasNext()
      {
         return nextIndex != size;
      }

      public BaseProbeEvent next()
      {
         if (nextIndex == size)
            throw new NoSuchElementException();
         LinkedDurationEvent res = next;
         next = next.next;
         nextIndex++;
         return res;
      }
   }
}
