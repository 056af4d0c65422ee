package com.zendeno.agent.triggers;

import com.zendeno.agent.java.JavaCommunication;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A trigger of the recording settings with its actions. Subclasses need a public no-arg
 * constructor. The actions are written by class name, each prefixed by true; false ends them.
 */
public abstract class RuntimeTrigger
{
    private List actions = new ArrayList();

    public List getActions()
    {
        return actions;
    }

    public void read(PointerDataInput in) throws IOException
    {
        while (in.readBoolean())
        {
            // The class must be reachable from this class's loader and have an accessible no-arg
            // constructor; its fields follow the name.
            String className = in.readUTF();
            try
            {
                // Loaded without initializing; initialization happens at newInstance.
                Class actionClass = Class.forName(className, false, RuntimeTrigger.class.getClassLoader());
                actions.add((TriggerAction) actionClass.newInstance());
            } catch (Exception e)
            {
                // the action's bytes cannot be skipped, so reading cannot go on
                throw (IOException) new IOException("cannot create action " + className).initCause(e);
            }
            ((TriggerAction) actions.get(actions.size() - 1)).read(in);
        }
    }

    public void write(PointerDataOutput out, int version) throws IOException
    {
        for (int i = 0; i < actions.size(); i++)
        {
            TriggerAction action = (TriggerAction) actions.get(i);
            // true before each action and false at the end is what read loops on.
            out.writeBoolean(true);
            out.writeUTF(action.getClass().getName());
            action.write(out, version);
        }
        out.writeBoolean(false);
    }

    /**
     * Executes the actions in their order; one that fails does not stop the others.
     */
    protected void fire()
    {
        // Throwable is caught so an Error in one action does not skip the rest.
        for (int i = 0; i < actions.size(); i++)
        {
            try
            {
                ((TriggerAction) actions.get(i)).execute();
            } catch (Throwable t)
            {
                JavaCommunication.reportThrowable("trigger action failed", t, false);
            }
        }
    }
}
