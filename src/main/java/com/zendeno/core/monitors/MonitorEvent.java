/*
 * Describes one contended monitor wait and writes it to, or reads it from, a binary stream. An
 * event is built with its start and waiting side. Its duration and owner are set later through
 * setDuration and setOwner. The stack ids are resolved into frames only on request, through a
 * ProfilingInfo.
 */
package com.zendeno.core.monitors;

import com.zendeno.core.data.IdLineNumberPair;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A thread that waited for a monitor: blocked on entering it while another thread owned it, or
 * waiting in Object.wait. Times are in ms; the stacks are ids of the agent's call stacks.
 */
public class MonitorEvent {
    public static final int WAITING = 0;
    public static final int BLOCKING = 1;

    private long id;
    private int type;
    private long startTime;
    private long duration;
    private String monitor;
    private String waitingThread;
    private int waitingStackId;
    /**
     * Stays -1 until setOwner is called, so -1 marks an event with no known owner.
     */
    private long owningThreadId = -1;
    private String owningThread;
    private int owningStackId;

    /**
     * Duration starts at 0 and the owner fields stay unset here; both are filled in afterwards.
     */
    public MonitorEvent(long id, int type, long startTime, String monitor, String waitingThread, int waitingStackId) {
        this.id = id;
        this.type = type;
        this.startTime = startTime;
        this.monitor = monitor;
        this.waitingThread = waitingThread;
        this.waitingStackId = waitingStackId;
    }

    /**
     * Reads the fields in exactly the order that write emits them, so the two methods must change
     * together or the stream goes out of step.
     */
    public MonitorEvent(DataInput in) throws IOException {
        id = in.readLong();
        type = in.readInt();
        startTime = in.readLong();
        duration = in.readLong();
        monitor = in.readUTF();
        waitingThread = in.readUTF();
        waitingStackId = in.readInt();
        owningThreadId = in.readLong();
        // owningThread is the only string stored behind a presence flag, so it is the only one
        // whose null survives the round trip.
        owningThread = in.readBoolean() ? in.readUTF() : null;
        owningStackId = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(id);
        out.writeInt(type);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeUTF(monitor);
        out.writeUTF(waitingThread);
        out.writeInt(waitingStackId);
        out.writeLong(owningThreadId);
        out.writeBoolean(owningThread != null);
        if (owningThread != null)
            out.writeUTF(owningThread);
        out.writeInt(owningStackId);
    }

    public void setOwner(long threadId, String thread, int stackId) {
        owningThreadId = threadId;
        owningThread = thread;
        owningStackId = stackId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    /** The monitor: its class and identity hash code. */
    public String getMonitor() {
        return monitor;
    }

    public String getWaitingThread() {
        return waitingThread;
    }

    /** @return null when no thread owned the monitor */
    public String getOwningThread() {
        return owningThread;
    }

    /**
     * Matches on type, monitor and owner id only, ignoring times and the waiting thread. For
     * example, two blocking waits on the same monitor while thread 7 owns it match even if they
     * started at different times.
     */
    public boolean isSameWait(int type, String monitor, long owningThreadId) {
        return this.type == type && this.monitor.equals(monitor) && this.owningThreadId == owningThreadId;
    }

    /**
     * Delegates to ProfilingInfo, which lists frames innermost first and gives an empty list for
     * an unknown stack id.
     */
    public List<IdLineNumberPair> getWaitingStackTrace(ProfilingInfo info) {
        return info.getStackTrace(waitingStackId);
    }

    public List<IdLineNumberPair> getOwningStackTrace(ProfilingInfo info) {
        return info.getStackTrace(owningStackId);
    }

    /**
     * Identity rests on the id alone, so events with equal ids count as one in hash sets; hashCode
     * uses the same id to stay consistent.
     */
    public boolean equals(Object o) {
        return o instanceof MonitorEvent && ((MonitorEvent) o).id == id;
    }

    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * For example, a blocking event on m lasting 12 ms in thread t and owned by u reads "Blocked
     * on m for 12 ms in t, owned by u".
     */
    public String toString() {
        return (type == BLOCKING ? "Blocked on " : "Waited on ") + monitor + " for " + duration + " ms in " + waitingThread
            + (owningThread != null ? ", owned by " + owningThread : "");
    }
}
