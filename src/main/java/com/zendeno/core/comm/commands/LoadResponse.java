/*
 * Wraps a LoadResult, the four counts of a snapshot, so it can travel as a command result. The
 * failed flag comes only from the constructor: writeExternal and readExternal carry the counts
 * alone. LoadResult either counts the four result maps directly or reads its counts back, and
 * matches compares two of them field by field.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.core.comm.Command;

import java.io.IOException;
import java.util.Map;

/**
 * The answer to loading a snapshot: its summary, failed if the summary that the file ends with
 * does not tell what was read.
 */
public class LoadResponse extends CommandResult {
    private LoadResult loadResult;

    public LoadResponse(LoadResult loadResult, boolean failed) {
        this.loadResult = loadResult;
        setFailed(failed);
    }

    public LoadResult getLoadResult() {
        return loadResult;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        loadResult.writeExternal(output, version);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        loadResult = new LoadResult();
        loadResult.readExternal(input, version);
    }

    /**
     * The summary of a snapshot: how many classes, threads, telemetry samples and probes it holds.
     */
    public static class LoadResult implements Streamable {
        private int classCount;
        private int threadCount;
        private int sampleCount;
        private int probeCount;

        public LoadResult() {
        }

        /**
         * Counts what the results of the commands hold.
         */
        public LoadResult(Map<Command, CommandResult> results) {
            // Each of the four commands must have a result of the cast type in the map;
            // results.get gives null for a missing one, and the chained call then throws
            // NullPointerException. For example, 3 classes, 2 threads, 10 samples and 1 probe give
            // the counts 3, 2, 10 and 1.
            classCount = ((ClassInfo) results.get(Command.GET_CLASSES)).getClasses().size();
            threadCount = ((ThreadDescriptions) results.get(Command.THREAD_DESCRIPTIONS)).getThreads().size();
            sampleCount = ((TelemetryData) results.get(Command.TELEMETRY_DATA)).getEntries().size();
            probeCount = ((ProbeDescriptions) results.get(Command.GET_PROBE_DESCRIPTIONS)).getProbes().size();
        }

        /**
         * All four counts must agree; a single difference, such as 3 classes against 4, makes the
         * result false.
         */
        public boolean matches(LoadResult other) {
            return classCount == other.classCount && threadCount == other.threadCount
                && sampleCount == other.sampleCount && probeCount == other.probeCount;
        }

        public void writeExternal(StreamOutput output, int version) throws IOException {
            // The counts go out in the order classes, threads, samples, probes, and readExternal
            // reads them back in that same order.
            output.writeInt(classCount);
            output.writeInt(threadCount);
            output.writeInt(sampleCount);
            output.writeInt(probeCount);
        }

        public void readExternal(StreamInput input, int version) throws IOException {
            classCount = input.readInt();
            threadCount = input.readInt();
            sampleCount = input.readInt();
            probeCount = input.readInt();
        }
    }
}
