/*
 * Records the lifetime of one control object and streams it out and back in. It keeps start and
 * end times, a log of state changes sampled over time, per-category running Sums of counted
 * events, and a type plus optional additional data. init sizes the Sums from metadata and must
 * come before countOtherEvent or getSums, because sums stays null until init or read. Mutators set
 * the changed flag and write clears it. write emits fields in the exact order read consumes them.
 * The state log is touched under a lock on this in doControlObjectSampling, write and reset.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.LinkedDurationEvent;
import com.zendeno.agent.util.collection.pcj.ByteArrayList;
import com.zendeno.agent.util.collection.pcj.IntArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

public class ControlObjectInfo
{
   private Descriptor descriptor;
   private long startTime;
   private long endTime;

   /**
    * Parallel to state: entry i of state is the state that was current at stateTime.get(i). For
    * example, 12345 ms is stored as 1234.
    */
   protected IntArrayList stateTime = new IntArrayList(); // measured in millis/10
   protected ByteArrayList state = new ByteArrayList();

   private Sums[] sums;

   /**
    * Starts true, so a new object counts as changed until its first write.
    */
   private transient boolean changed = true;

   /**
    * Both start at 3, so sampling records nothing until the state moves away from 3.
    * countOtherEvent and reset set 3 again, and setCloseEvent sets 2.
    */
   private int currentState = 3;
   private transient int lastSampledState = 3;

   private int id;
   private int type;

   /**
    * additionalDataLength bounds the indexed setAdditionalData. It is set only by init with
    * metadata, so it stays 0 otherwise, including after read, and every indexed set is then
    * ignored.
    */
   private Object[] additionalData;
   private transient int additionalDataLength;

   public ControlObjectInfo()
   {
   }

   public ControlObjectInfo(int id)
   {
      this.id = id;
   }

   /**
    * Creates one Sums per sum name, and at least one when the metadata lists none. For example, 3
    * sum names and 2 event additional-data entries give 3 Sums, each with a long[2]. Without
    * metadata there is a single Sums with no additional-data array.
    */
   public void init(LinkedDurationEvent closeEvent, MetaDataImpl md)
   {
      if (closeEvent != null)
      {
         this.descriptor = closeEvent.getDescriptor();
         this.startTime = closeEvent.getStartTime();
      }

      if (md != null)
      {
         this.sums = new Sums[md.getSumNames().length == 0 ? 1 : md.getSumNames().length];
         int additionalDataLength = md.getAdditionalData().size();
         for (int i = 0; i < this.sums.length; i++)
            this.sums[i] = new Sums(additionalDataLength > 0 ? new long[additionalDataLength] : null);
         this.additionalDataLength = md.getAdditionalControlObjectData().size();
      }
      else
      {
         this.sums = new Sums[1];
         this.sums[0] = new Sums((long[]) null);
      }
   }

   /**
    * The end time is the close event's start time. State 2 and changed are set even for a null
    * event, in which case endTime keeps its old value and isClosed may stay false.
    */
   public void setCloseEvent(LinkedDurationEvent closeEvent)
   {
      if (closeEvent != null)
         endTime = closeEvent.getStartTime();
      currentState = 2;
      changed = true;
   }

   public void setCurrentState(int currentState)
   {
      this.currentState = currentState;
   }

   /**
    * category indexes the sums array and must be below the length chosen in init. sumNameCount,
    * not 1, is added to the count.
    */
   public void countOtherEvent(LinkedDurationEvent event, int category, int sumNameCount)
   {
      sums[category].count(event, sumNameCount);
      changed = true;
      currentState = 3;
   }


   public boolean isChanged()
   {
      return changed;
   }

   public long getStartTime()
   {
      return startTime;
   }

   public long getEndTime()
   {
      return endTime;
   }

   public Sums getSums(int i)
   {
      return sums[i];
   }

   public int getId()
   {
      return id;
   }

   public int getCurrentState()
   {
      return currentState;
   }

   /**
    * The layout is: cutoff, id, descriptor id (0 if none), start, end, type, additional data,
    * current state, the Sums count and each Sums, then the state log as byte/int pairs.
    */
   public void write(DataOutput dos, MetaDataImpl md, Set descriptors, boolean internal) throws IOException
   {
      dos.writeInt(getObjectCutoffTime());
      dos.writeInt(id);
      dos.writeInt(descriptor == null ? 0 : descriptor.getId());
      // The descriptor is collected for separate output, unless this is an internal write and the
      // descriptor is already marked transferred.
      if (descriptors != null && descriptor != null && (!internal || !descriptor.isTransferred()))
         descriptors.add(descriptor);
      dos.writeLong(startTime);
      dos.writeLong(endTime);
      dos.writeInt(type);
      BaseProbeEvent.writeAdditionalData(dos, md == null ? null : md.getAdditionalControlObjectData(), additionalData);
      dos.writeInt(currentState);
      if (sums != null)
      {
         dos.writeInt(sums.length);
         for (int i = 0; i < sums.length; i++)
            sums[i].write(dos);
      }
      else
      {
         dos.writeInt(0);
      }
      // Holding the lock keeps sampling from appending between writing the count and writing the
      // entries. An internal write then clears the log, so the next internal write carries only
      // newer transitions.
      synchronized (this)
      {
         int count = stateTime == null ? 0 : stateTime.size();
         dos.writeInt(count);
         for (int i = 0; i < count; i++)
         {
            dos.writeByte(state.get(i));
            dos.writeInt(stateTime.get(i));
         }
         if (internal && stateTime != null)
         {
            stateTime.clear();
            state.clear();
         }
      }
      changed = false;
   }

   public int getObjectCutoffTime()
   {
      return 0;
   }

   public void setObjectCutoffTime(int cutoffTime)
   {
   }

   /**
    * Mirrors write field by field. State entries are appended to the existing lists rather than
    * replacing them, and the cutoff value goes to setObjectCutoffTime, which ignores it here.
    */
   public void read(DataInput dis, DescriptorProvider dp, AdditionalDataInfo additionalDataInfo, int version) throws IOException
   {
      setObjectCutoffTime(dis.readInt());
      id = dis.readInt();
      descriptor = dp.getDescriptor(dis.readInt());
      startTime = dis.readLong();
      endTime = dis.readLong();
      type = dis.readInt();
      additionalData = BaseProbeEvent.readAdditionalData(dis, additionalDataInfo.getControlObjectDataLength());
      currentState = dis.readInt();
      sums = new Sums[dis.readInt()];
      for (int i = 0; i < sums.length; i++)
         sums[i] = new Sums(dis);
      int count = dis.readInt();
      state.ensureCapacity(count);
      stateTime.ensureCapacity(count);
      for (int i = 0; i < count; i++)
      {
         state.add(dis.readByte());
         stateTime.add(dis.readInt());
      }
   }

   /**
    * Records only transitions. For example, after setCloseEvent sets state 2, sampling at 12345 ms
    * adds (1234, 2). Calling it again while the state is still 2 adds nothing. The first
    * comparison runs outside the lock.
    */
   public void doControlObjectSampling(long currentTimeMillis)
   {
      if (lastSampledState != currentState)
      {
         synchronized (this)
         {
            stateTime.add((int) (currentTimeMillis / 10L));
            state.add((byte) currentState);
            lastSampledState = currentState;
            changed = true;
         }
      }
   }

   protected ByteArrayList getState()
   {
      return state;
   }

   protected IntArrayList getStateTime()
   {
      return stateTime;
   }

   public void setType(int type)
   {
      this.type = type;
      changed = true;
   }

   public int getType()
   {
      return type;
   }

   public void setAdditionalData(Object[] additionalData)
   {
      this.additionalData = additionalData;
      changed = true;
   }

   /**
    * An index at or beyond additionalDataLength is silently ignored. The array is allocated
    * lazily, at full length, on the first accepted set.
    */
   public void setAdditionalData(int idx, Object data)
   {
      if (additionalDataLength > idx)
      {
         if (additionalData == null)
          this.additionalData = new Object[additionalDataLength];
         additionalData[idx] = data;
         changed = true;
      }
   }

   public Object[] getAdditionalData()
   {
      return additionalData;
   }

   public Descriptor getDescriptor()
   {
      return descriptor;
   }

   /**
    * The descriptor is looked up again by its text. The state goes back to 3, and the log lists
    * are replaced with empty ones. Sums are zeroed in place and keep their array lengths. Times,
    * id, type and additional data are left as they are.
    */
   public void reset()
   {
      if (descriptor != null)
         descriptor = AnnotationHandler.getDescriptor(descriptor.getText());
      synchronized (this)
      {
         currentState = 3;
         lastSampledState = 3;
         state = new ByteArrayList();
         stateTime = new IntArrayList();
      }
      if (sums != null)
         for (int i = 0; i < sums.length; i++)
            sums[i].reset();
      changed = true;
   }

   /**
    * Only a positive endTime counts as closed, so an end time of 0 reads as open.
    */
   public boolean isClosed()
   {
      return endTime > 0;
   }

   /**
    * Accumulators for one category: an event count, total duration, total throughput, and
    * per-index totals of numeric additional data.
    */
   public static class Sums
   {
      private long count;
      private long duration;
      private long throughput;
      private long[] additionalDataSums;

      private Sums(DataInput dis) throws IOException
      {
         count = dis.readLong();
         duration = dis.readLong();
         throughput = dis.readLong();
         int length = dis.readInt();
         if (length > 0)
         {
            additionalDataSums = new long[length];
            for (int i = 0; i < length; i++)
               additionalDataSums[i] = dis.readLong();
         }
      }

      private Sums(long[] additionalDataSums)
      {
         this.additionalDataSums = additionalDataSums;
      }

      public long getCount()
      {
         return count;
      }

      public long getDuration()
      {
         return duration;
      }

      public long getThroughput()
      {
         return throughput;
      }

      /**
       * Returns 0 when there is no array or the index is past its end.
       */
      public long getAdditionalDataSum(int idx)
      {
         if (additionalDataSums == null || idx > additionalDataSums.length - 1)
            return 0;
         return additionalDataSums[idx];
      }

      /**
       * Only Integer and Long values are added, and other types are skipped. An event whose data
       * array is longer than the sums array contributes nothing here. For example, data [5, "x",
       * 7L] with a long[3] adds 5 to slot 0 and 7 to slot 2.
       */
      private void count(LinkedDurationEvent event, int sumNameCount)
      {
         count += sumNameCount;
         duration += event.getDuration();
         throughput += event.getThroughput();
         Object[] additionalData = event.getAdditionalData();
         if (additionalData != null && additionalDataSums != null && additionalData.length <= additionalDataSums.length)
         {
            for (int i = 0; i < additionalData.length; i++)
            {
               Object obj = additionalData[i];
               if (obj instanceof Integer)
                  additionalDataSums[i] += ((Integer) obj).intValue();
               else if (obj instanceof Long)
                  additionalDataSums[i] += ((Long) obj).longValue();
            }
         }

      }

      /**
       * A null array is written as length 0, which the reading constructor turns back into null.
       */
      private void write(DataOutput dos) throws IOException
      {
         dos.writeLong(count);
         dos.writeLong(duration);
         dos.writeLong(throughput);
         if (additionalDataSums != null)
         {
            dos.writeInt(additionalDataSums.length);
            for (int i = 0; i < additionalDataSums.length; i++)
               dos.writeLong(additionalDataSums[i]);
         }
         else
         {
            dos.writeInt(0);
         }
      }

      @Override
      public String toString()
      {
         return "Sums{" +
                 "otherTypeCount=" + count +
                 ", otherTypeDuration=" + duration +
                 ", otherTypeAdditionalDataSums=" + additionalDataSums +
                 '}';
      }

      /**
       * Zeroes in place, keeping any additional-data array and its length.
       */
      public void reset()
      {
         count = 0;
         duration = 0;
         throughput = 0;
         if (additionalDataSums != null)
            for (int i = 0; i < additionalDataSums.length; i++)
               additionalDataSums[i] = 0;
      }
   }

   @Override
   public String toString()
   {
      return "ControlObjectInfo{" +
              "descriptor=" + descriptor +
              ", startTime=" + startTime +
              ", endTime=" + endTime +
              ", stateTime=" + stateTime +
              ", state=" + state +
              ", sums=" + (sums == null ? null : Arrays.asList(sums)) +
              ", changed=" + changed +
              ", currentState=" + currentState +
              ", lastSampledState=" + lastSampledState +
              ", id=" + id +
              ", type=" + type +
              ", additionalData=" + (additionalData == null ? null : Arrays.asList(additionalData)) +
              ", additionalDataLength=" + additionalDataLength +
              '}';
   }
}
