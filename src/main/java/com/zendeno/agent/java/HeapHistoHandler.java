/*
 * Parses the text histogram returned by the heap-histogram call into entries appended to a list
 * the caller owns. It reads the stream as UTF-8 lines and skips everything up to the first line
 * that begins with a dash. Each later line is split on spaces into rank, instance count, byte
 * count and class name.
 */
package com.zendeno.agent.java;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;

final class HeapHistoHandler
        implements JavaAgentManager$ReturnHandler
{
    private final List entries;

    /**
     * The list is shared with the caller, which reads it after invoke returns.
     */
    HeapHistoHandler(List entries)
    {
        this.entries = entries;
    }

    public void handleReturn(Object returnValue)
            throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader((InputStream)returnValue, "UTF-8"));
        try {
            String line = br.readLine();
            // histogram rows start after the dashed separator line
            boolean entriesSection = false;
            while (line != null) {
                if (entriesSection) {
                    try {
                        // Example: "   1:   500   12000  [C" gives the tokens 1:, 500, 12000 and
                        // [C; the first is skipped and the other three fill the entry.
                        StringTokenizer st = new StringTokenizer(line.trim(), " ");
                        if (st.hasMoreTokens()) {
                            DumpCreator$HistoEntry entry = new DumpCreator$HistoEntry();
                            st.nextToken();
                            if (st.hasMoreTokens()) {
                                entry.numInstances = Long.parseLong(st.nextToken());
                                if (st.hasMoreTokens()) {
                                    entry.bytes = Long.parseLong(st.nextToken());
                                    if (st.hasMoreTokens()) {
                                        entry.className = st.nextToken();
                                    }
                                }
                            }
                            // Rows with too few tokens keep -1 or null in a field and are dropped
                            // here.
                            if (entry.isValid())
                                entries.add(entry);
                        }
                    } catch (Throwable e) {
                        // A bad number loses only that row; parsing continues with the next line.
                        JavaCommunication.reportThrowable("error creating heap histogram", e, false);
                    }
                } else if (line.startsWith("-")) {
                    entriesSection = true;
                }
                line = br.readLine();
            }
        } finally {
            br.close();
        }
    }
}
