package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.core.data.MethodStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers METHOD_STATISTICS: the times of the recorded calls of each instrumented method, with
 * the method's name, and whether the agent records them now. A live agent first starts or stops
 * the recording as the command's argument, a Switch, asks.
 */
public class MethodStatistics extends CommandResult {
    private boolean recording;
    /**
     * Insertion ordered by key; adding a key twice keeps its first position but takes the later
     * name, while methods gets a second entry.
     */
    private Map<Long, String> names = new LinkedHashMap<>();
    private List<MethodStats> methods = new ArrayList<>();

    public MethodStatistics(boolean recording) {
        this.recording = recording;
    }

    public MethodStatistics() {
    }

    /**
     * Fills names and methods together so writeExternal finds a name for every method's key.
     */
    public void add(long key, String name, long[] times) {
        names.put(key, name);
        methods.add(new MethodStats(key, times));
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The names of the methods by their keys.
     */
    public Map<Long, String> getNames() {
        return names;
    }

    public List<MethodStats> getMethods() {
        return methods;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeBoolean(recording);
        output.writeInt(methods.size());
        for (MethodStats method : methods) {
            output.writeId(method.getKey());
            output.writeUTF(names.get(method.getKey()));
            // Each method goes as id, name, the number of times and the times; readExternal
            // follows the same layout.
            output.writeInt(method.getTimes().length);
            for (long time : method.getTimes())
                output.writeLong(time);
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        recording = input.readBoolean();
        // Entries are added to the lists already there, so reading twice into one instance keeps
        // the first entries as well.
        for (int i = input.readInt(); i > 0; i--) {
            long key = input.readId();
            String name = input.readUTF();
            long[] times = new long[input.readInt()];
            for (int j = 0; j < times.length; j++)
                times[j] = input.readLong();
            add(key, name, times);
        }
    }

    /**
     * The argument of METHOD_STATISTICS that starts or stops the recording.
     */
    public static class Switch implements Streamable {
        /**
         * False from the no-arg constructor until readExternal sets it.
         */
        private boolean on;

        public Switch(boolean on) {
            this.on = on;
        }

        public Switch() {
        }

        public boolean isOn() {
            return on;
        }

        public void writeExternal(StreamOutput output, int version) throws IOException {
            output.writeBoolean(on);
        }

        public void readExternal(StreamInput input, int version) throws IOException {
            on = input.readBoolean();
        }
    }
}
