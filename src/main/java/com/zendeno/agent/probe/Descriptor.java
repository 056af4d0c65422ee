package com.zendeno.agent.probe;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The text of a payload or an event with its id. The text is sent once, then only the id.
 */
public class Descriptor implements com.zendeno.api.platform.descriptors.Descriptor
{
    private final int id;
    private final String text;
    /**
     * Volatile, as the flag is set and read by different threads.
     */
    private volatile boolean transferred;

    public Descriptor(int id, String text)
    {
        this.id = id;
        this.text = text;
    }

    public int getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }

    public boolean isTransferred()
    {
        return transferred;
    }

    public void setTransferred(boolean transferred)
    {
        this.transferred = transferred;
    }

    /**
     * An int id, then the text as modified UTF-8; writeUTF throws for text longer than 65535 bytes
     * encoded.
     */
    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(id);
        out.writeUTF(text);
    }

    /**
     * Reads what write wrote.
     */
    public static Descriptor read(DataInput in) throws IOException
    {
        return new Descriptor(in.readInt(), in.readUTF());
    }

    /**
     * For example "7:select".
     */
    public String toString()
    {
        return id + ":" + text;
    }
}
