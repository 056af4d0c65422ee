package com.zendeno.agent.triggers;

import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;

/**
 * Fires when a percentage that the sampler measures passes the threshold, at most once per
 * minimum interval.
 */
public class ThresholdTrigger extends RuntimeTrigger
{
    /**
     * Fires when the value is greater than the threshold.
     */
    public static final int CONDITION_ABOVE = 0;
    /**
     * Fires when the value is less than the threshold.
     */
    public static final int CONDITION_BELOW = 1;

    private int condition;
    private long threshold;
    /**
     * Milliseconds that must pass between two firings.
     */
    private long minDumpInterval;
    /**
     * -1 means never fired, so the first pass fires whatever the interval.
     */
    private long lastFired = -1;

    public ThresholdTrigger()
    {
    }

    public ThresholdTrigger(int condition, long threshold, long minDumpInterval)
    {
        this.condition = condition;
        this.threshold = threshold;
        this.minDumpInterval = minDumpInterval;
    }

    /**
     * @param value the measured percentage; a negative value was not measured and is ignored
     */
    public void check(int value)
    {
        if (value < 0)
        {
            return;
        }
        // Comparisons are strict: with threshold 90 and CONDITION_ABOVE, 91 fires and 90 does not.
        // Any condition but CONDITION_BELOW acts as above.
        boolean passed = condition == CONDITION_BELOW ? value < threshold : value > threshold;
        long now = System.currentTimeMillis();
        // The interval counts from the last firing: with 60000, a firing at t allows the next at t
        // + 60000.
        if (passed && (lastFired == -1 || now - lastFired >= minDumpInterval))
        {
            lastFired = now;
            fire();
        }
    }

    public void read(PointerDataInput in) throws IOException
    {
        // Actions first, then own fields, as write writes them.
        super.read(in);
        condition = in.readInt();
        threshold = in.readLong();
        minDumpInterval = in.readLong();
    }

    public void write(PointerDataOutput out, int version) throws IOException
    {
        super.write(out, version);
        out.writeInt(condition);
        out.writeLong(threshold);
        out.writeLong(minDumpInterval);
    }
}
