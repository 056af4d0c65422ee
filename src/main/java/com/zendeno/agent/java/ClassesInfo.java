/*
 * Serializes each loaded class name with its component type and reads that back into a map from
 * name to Integer. writeCustom takes its data live from the Transformer, not from the map, so the
 * map is filled only by readCustom or the setter and is null before either.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable mapping of loaded class names to their component types.
 */
public class ClassesInfo implements CustomSerializable
{
    private Map nameToComponentTypeId;
    private boolean allClasses;

    public ClassesInfo(boolean allClasses)
    {
        this.allClasses = allClasses;
    }

    public ClassesInfo()
    {
    }

    public Map getNameToComponentTypeId()
    {
        return nameToComponentTypeId;
    }

    public void setNameToComponentTypeId(Map nameToComponentTypeId)
    {
        this.nameToComponentTypeId = nameToComponentTypeId;
    }

    public void readCustom(PointerDataInput in, int version) throws IOException
    {
        nameToComponentTypeId = new HashMap();
        allClasses = in.readBoolean();
        // Each entry is preceded by true and the list ends with false, matching writeCustom; a
        // repeated name keeps its last value.
        while (in.readBoolean())
        {
            String name = in.readUTF();
            Integer componentType = new Integer(in.readInt());
            nameToComponentTypeId.put(name, componentType);
        }
    }

    public void writeCustom(PointerDataOutput out, int version) throws IOException
    {
        out.writeBoolean(allClasses);
        // This local shadows the field, so the flag below is read as this.allClasses.
        Class[] allClasses = Transformer.getInstance().getAllLoadedClasses();
        for (int i = 0; i < allClasses.length; i++)
        {
            Class c = allClasses[i];
            int componentType = Transformer.getInstance().getComponentType(c);
            // Classes with a component type of 0 or less are written only when all classes were
            // requested.
            if (componentType > 0 || this.allClasses)
            {
                out.writeBoolean(true);
                out.writeUTF(c.getName());
                out.writeInt(componentType);
            }
        }
        out.writeBoolean(false);
    }
}
