/*
 * Holds a recording's length and whether it records the call tree, and streams both as an int
 * followed by a boolean.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;

/**
 * What a recording that an action starts records, and for how long.
 */
public class JvmtiRecordParameters implements CustomSerializable
{
    /**
     * Seconds to record; JFalconRecorder.record sleeps recordingTime * 1000L ms, so 10 gives 10000
     * ms, and the long multiply keeps large values from int overflow.
     */
    private int recordingTime = 10;
    /**
     * When false, record takes no call tree events, so the snapshot's call tree and method
     * statistics are built from an empty array.
     */
    private boolean recordCallTree = true;

    /**
     * @return the seconds to record
     */
    public int getRecordingTime()
    {
        return recordingTime;
    }

    public void setRecordingTime(int recordingTime)
    {
        this.recordingTime = recordingTime;
    }

    public boolean isRecordCallTree()
    {
        return recordCallTree;
    }

    public void setRecordCallTree(boolean recordCallTree)
    {
        this.recordCallTree = recordCallTree;
    }

    public void readCustom(PointerDataInput in, int version) throws IOException
    {
        // Must read in the order writeCustom writes, or the stream is misread.
        recordingTime = in.readInt();
        recordCallTree = in.readBoolean();
    }

    public void writeCustom(PointerDataOutput out, int version) throws IOException
    {
        out.writeInt(recordingTime);
        out.writeBoolean(recordCallTree);
    }
}
