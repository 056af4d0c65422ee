package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A payload with its count and its data. AnnotationHandler.fillAnnotationInfo fills the data: the
 * call tree id (negative for a deferred operation), the thread manager id, the time stamp in
 * microseconds, and the times in microseconds by thread status (running, waiting, blocked, net
 * I/O, all), as the clock reads them until calculateTime takes the differences.
 */
public class BasePayloadInfo implements PayloadInfo, SecondaryPayloadInfo, Cloneable
{
    /**
     * The data holds 8 longs: call tree id, thread manager id, time stamp, then the five times
     * from index 3; the blocked time (status 2) is at 3 + 2 = 5.
     */
    private static final int CALL_TREE_ID = 0;
    private static final int THREAD_MANAGER_ID = 1;
    private static final int TIME_STAMP = 2;
    private static final int TIMES = 3;
    private static final int TIME_COUNT = 5;

    protected Descriptor descriptor;
    /**
     * A new payload counts as one call.
     */
    protected int count = 1;
    private long[] data = new long[TIMES + TIME_COUNT];

    public BasePayloadInfo()
    {
    }

    public BasePayloadInfo(String description)
    {
        this(AnnotationHandler.getDescriptor(description));
    }

    public BasePayloadInfo(Descriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public BasePayloadInfo(Descriptor descriptor, long callTreeId, int count, long threadManagerId)
    {
        this(descriptor);
        this.count = count;
        data[CALL_TREE_ID] = callTreeId;
        data[THREAD_MANAGER_ID] = threadManagerId;
    }

    public Descriptor getDescriptor()
    {
        return descriptor;
    }

    public String getDescription()
    {
        return descriptor == null ? null : descriptor.getText();
    }

    public void setDescription(String description)
    {
        descriptor = AnnotationHandler.getDescriptor(description);
    }

    /**
     * The type of the payload, the id of its probe.
     */
    public int getType()
    {
        // 0 for this class; equals, hashCode and both write formats use the type.
        return 0;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public long[] getData()
    {
        return data;
    }

    public long getCallTreeId()
    {
        return data[CALL_TREE_ID];
    }

    public void setCallTreeId(long callTreeId)
    {
        data[CALL_TREE_ID] = callTreeId;
    }

    public long getThreadManagerId()
    {
        return data[THREAD_MANAGER_ID];
    }

    public void setThreadManagerId(long threadManagerId)
    {
        data[THREAD_MANAGER_ID] = threadManagerId;
    }

    public long getTimeStampMicro()
    {
        return data[TIME_STAMP];
    }

    /**
     * @param threadStatus 0 running, 1 waiting, 2 blocked, 3 net I/O, 4 all
     */
    public long getTime(int threadStatus)
    {
        return data[TIMES + threadStatus];
    }

    public long getRunnableMicro()
    {
        return getTime(0);
    }

    public long getWaitingMicro()
    {
        return getTime(1);
    }

    public long getBlockedMicro()
    {
        return getTime(2);
    }

    public long getNetioMicro()
    {
        return getTime(3);
    }

    /**
     * Marks the payload as an operation that runs after the call that caused it.
     */
    public void setDeferred()
    {
        // Only positive ids are negated, so a second call changes nothing and an id of 0 stays 0.
        if (getCallTreeId() > 0)
        {
            setCallTreeId(-getCallTreeId());
        }
    }

    public Collection getSecondaryPayloads()
    {
        // null for none; save then writes only the end marker.
        return null;
    }

    public BasePayloadInfo calculateTime()
    {
        AnnotationHandler.calculateTime(this);
        return this;
    }

    /**
     * @param now filled with the clock's times now
     */
    public void calcDifference(BasePayloadInfo now)
    {
        // Before, the data holds the clock's times at the start; after, the time elapsed: 1200
        // then and 1500 now give 300. A second call would subtract from the difference.
        for (int i = TIMES; i < TIMES + TIME_COUNT; i++)
        {
            data[i] = now.data[i] - data[i];
        }
    }

    /**
     * Starts the times anew from the clock's times now.
     */
    public void initTime(BasePayloadInfo now)
    {
        // Copies only the times; the ids and the time stamp stay.
        System.arraycopy(now.data, TIMES, data, TIMES, TIME_COUNT);
    }

    public void addTime(BasePayloadInfo other, double factor)
    {
        for (int i = TIMES; i < TIMES + TIME_COUNT; i++)
        {
            // The cast truncates toward zero: 1000 times 0.333 adds 333.
            data[i] += (long) (other.data[i] * factor);
        }
    }

    public void substractTime(BasePayloadInfo other)
    {
        for (int i = TIMES; i < TIMES + TIME_COUNT; i++)
        {
            data[i] -= other.data[i];
        }
    }

    public void discardTime()
    {
        for (int i = TIMES; i < TIMES + TIME_COUNT; i++)
        {
            data[i] = 0;
        }
    }

    /**
     * Adds the count and the times of the other payload.
     */
    public void merge(BasePayloadInfo other)
    {
        count += other.count;
        addTime(other, 1);
    }

    public void clear()
    {
        // Unlike a new payload, a cleared one has a count of 0.
        count = 0;
        discardTime();
    }

    public Object clone()
    {
        try
        {
            BasePayloadInfo clone = (BasePayloadInfo) super.clone();
            // Without its own array the clone would share its times with the original; the
            // descriptor is shared.
            clone.data = (long[]) data.clone();
            return clone;
        } catch (CloneNotSupportedException e)
        {
            // Not reached, as the class implements Cloneable.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Puts the descriptor into the map of descriptors by text.
     */
    public void addAllDescriptors(Map descriptors)
    {
        if (descriptor != null && descriptor.getText() != null)
        {
            descriptors.put(descriptor.getText(), descriptor);
        }
    }

    public boolean isDescriptionEqual(BasePayloadInfo that)
    {
        String text = getDescription();
        return text == null ? that.getDescription() == null : text.equals(that.getDescription());
    }

    /**
     * Payloads of one class are equal with the same description and type in the same call tree
     * and thread.
     */
    public boolean equals(Object o)
    {
        // Comparing classes keeps a subclass from ever equalling a base payload, so equals stays
        // symmetric.
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        BasePayloadInfo that = (BasePayloadInfo) o;
        return isDescriptionEqual(that) && getType() == that.getType() && getCallTreeId() == that.getCallTreeId()
            && getThreadManagerId() == that.getThreadManagerId();
    }

    public int hashCode()
    {
        String text = getDescription();
        // The thread manager id is left out of the hash, so equal payloads still hash alike; the
        // call tree id is cut to its low 32 bits.
        return ((text == null ? 0 : text.hashCode()) * 29 + getType()) * 31 + (int) getCallTreeId();
    }

    /**
     * Writes the payload for a snapshot: type, descriptor id, count, data, the thread manager id as
     * a pointer of 8 bytes, and with secondaryPayloads the secondary payloads, each after true,
     * ended by false. RestoredPayloadInfo.restore reads it.
     */
    public void save(DataOutputStream out, boolean secondaryPayloads) throws IOException
    {
        saveData(out, this);
        // The byte gives the size of the pointer that follows.
        out.writeByte(8);
        out.writeLong(getThreadManagerId());
        if (secondaryPayloads)
        {
            Collection secondary = getSecondaryPayloads();
            if (secondary != null)
            {
                for (Iterator it = secondary.iterator(); it.hasNext();)
                {
                    out.writeBoolean(true);
                    saveData(out, (BasePayloadInfo) it.next());
                }
            }
            // The false ends the list even when there are none; the reader has to be told
            // secondaryPayloads the same way.
            out.writeBoolean(false);
        }
    }

    private static void saveData(DataOutput out, BasePayloadInfo payload) throws IOException
    {
        out.writeShort(payload.getType());
        // 0 stands for no descriptor.
        out.writeInt(payload.descriptor == null ? 0 : payload.descriptor.getId());
        out.writeInt(payload.count);
        // All 8 longs, the ids and the time stamp included: with the pointer, 2 + 4 + 4 + 64 + 1 +
        // 8 = 83 bytes before any secondary payloads.
        for (int i = 0; i < payload.data.length; i++)
        {
            out.writeLong(payload.data[i]);
        }
    }

    /**
     * Writes the payload for the frontend's call tree: type, descriptor id, count and the times by
     * thread status.
     */
    public void write(DataOutputStream out) throws IOException
    {
        out.writeShort(getType());
        out.writeInt(descriptor == null ? 0 : descriptor.getId());
        out.writeInt(count);
        // Only the five times: 2 + 4 + 4 + 40 = 50 bytes.
        for (int i = 0; i < TIME_COUNT; i++)
        {
            out.writeLong(getTime(i));
        }
    }
}
