/*
 * Builds heap histograms and thread dumps by calling named methods on the attached virtual machine
 * through JavaAgentManager.invoke. A handler turns the returned stream into histogram entries or
 * raw bytes. The result is then written to a DataOutput, with a count or length first. Failures of
 * the call are swallowed, so the output holds only what the handler collected before any failure,
 * possibly nothing.
 */
package com.zendeno.agent.java;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DumpCreator
{
    /**
     * Class for Object[], cached on first use. It is the single parameter type of both invoked
     * methods, which take their arguments as one Object array.
     */
    static Class objectArrayClass;

    public static void heapHisto(DataOutput dos) throws IOException
    {
        List entries = new ArrayList();
        try {
            JavaAgentManager.invoke("heapHisto", new Class[] { (objectArrayClass == null) ? (objectArrayClass = $class$("[Ljava.lang.Object;")) : objectArrayClass }, new Object[] { new Object[0] }, new HeapHistoHandler(entries));
        } catch (Throwable e) {
        }
        // Writes the count first, then each entry as two longs and a UTF string; a failed call
        // gives a count of 0 and no entries.
        dos.writeInt(entries.size());
        for (Iterator it = entries.iterator(); it.hasNext();) {
            DumpCreator$HistoEntry entry = (DumpCreator$HistoEntry)it.next();
            entry.write(dos);
        }
    }

    public static void threadDump(DataOutput out) throws IOException
    {
        DumpCreator$AccessibleByteArrayOutputStream buf = threadDump();
        // Uses size(), not the array length, because the internal array is usually larger than the
        // data written.
        out.writeInt(buf.size());
        out.write(buf.getBuffer(), 0, buf.size());
    }

    public static DumpCreator$AccessibleByteArrayOutputStream threadDump()
    {
        DumpCreator$AccessibleByteArrayOutputStream buf = new DumpCreator$AccessibleByteArrayOutputStream();
        try {
            // Passes the single argument "-l" inside the Object[] parameter; if the call fails,
            // the buffer comes back empty.
            JavaAgentManager.invoke("remoteDataDump", new Class[] { (objectArrayClass == null) ? (objectArrayClass = $class$("[Ljava.lang.Object;")) : objectArrayClass }, new Object[] { new Object[] { "-l" } }, new ThreadDumpHandler(buf));
        } catch (Throwable e) {
        }
        return buf;
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, with the
     * original exception as its cause.
     */
    static Class $class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
