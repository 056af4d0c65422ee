package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;

/**
 * A policy of the recording settings, numbered in the order the settings hold them; the agent
 * keeps its definition as the frontend wrote it.
 */
public class RuntimePolicy implements CustomSerializable
{
    /**
     * The index is set only by the constructor; readCustom and writeCustom carry the definition
     * alone.
     */
    private final int index;
    /**
     * Stays empty until readCustom; the version argument is not used.
     */
    private String definition = "";

    public RuntimePolicy(int index)
    {
        this.index = index;
    }

    public void readCustom(PointerDataInput in, int version) throws IOException
    {
        definition = in.readUTF();
    }

    public void writeCustom(PointerDataOutput out, int version) throws IOException
    {
        out.writeUTF(definition);
    }
}
