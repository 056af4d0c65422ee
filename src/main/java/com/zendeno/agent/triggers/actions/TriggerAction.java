package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;

/**
 * What a trigger does when it fires. Subclasses need a no-arg constructor and read their fields
 * after the ones of their superclass.
 */
public abstract class TriggerAction
{
    protected TriggerAction()
    {
    }

    /**
     * By default nothing is read or written; RuntimeTrigger calls read right after creating the
     * action.
     */
    public void read(PointerDataInput in) throws IOException
    {
    }

    public void write(PointerDataOutput out, int version) throws IOException
    {
    }

    public abstract void execute();
}
