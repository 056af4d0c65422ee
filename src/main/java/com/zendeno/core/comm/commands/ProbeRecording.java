package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers PROBE_RECORDING, which only a live agent answers: the probes' state as
 * AnnotationHandler.getProbeRecording writes it, each probe as a flag, its name, and whether it
 * records, recorded, records events and recorded events. The agent first hands the command's
 * argument, a Request, to AnnotationHandler.setProbeRecording.
 */
public class ProbeRecording extends CommandResult {
    /**
     * Probe name to its four flags, in the order read, so writeExternal gives the probes back in
     * that order; a repeated name replaces its flags but keeps its position.
     */
    private final Map<String, boolean[]> probes = new LinkedHashMap<>();

    public ProbeRecording(DataInput state) throws IOException {
        read(state);
    }

    public ProbeRecording() {
    }

    /** Whether the probe records events now. */
    public boolean isEventRecording(String probeName) {
        boolean[] flags = probes.get(probeName);
        // An unknown probe counts as not recording events; index 2 is the third flag, whether it
        // records events.
        return flags != null && flags[2];
    }

    private void read(DataInput input) throws IOException {
        // Each probe follows a true flag and a false flag ends the list, so a state without probes
        // is a single false.
        while (input.readBoolean()) {
            String name = input.readUTF();
            // Records, recorded, records events, recorded events, in that order.
            boolean[] flags = new boolean[4];
            for (int i = 0; i < flags.length; i++)
                flags[i] = input.readBoolean();
            probes.put(name, flags);
        }
    }

    /**
     * The same layout that read takes, closed by false, so the output reads back through
     * readExternal.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        for (Map.Entry<String, boolean[]> probe : probes.entrySet()) {
            output.writeBoolean(true);
            output.writeUTF(probe.getKey());
            for (boolean flag : probe.getValue())
                output.writeBoolean(flag);
        }
        output.writeBoolean(false);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        read(input);
    }

    /**
     * The argument of PROBE_RECORDING: a probe command and its data as setProbeRecording takes
     * them, 87 for a probe's name, whether it records and whether it records events.
     */
    public static class Request implements Streamable {
        private int command;
        private byte[] data;

        public Request(String probeName, boolean recording, boolean events) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Only memory is written here; an IOException is rethrown unchecked because the
            // constructor declares none.
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeUTF(probeName);
                out.writeBoolean(recording);
                out.writeBoolean(events);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            command = 87;
            data = bytes.toByteArray();
        }

        public Request() {
        }

        public int getCommand() {
            return command;
        }

        public byte[] getData() {
            return data;
        }

        public void writeExternal(StreamOutput output, int version) throws IOException {
            output.writeInt(command);
            // The data goes as its length, then its bytes; readExternal reads exactly that many.
            output.writeInt(data.length);
            output.write(data);
        }

        public void readExternal(StreamInput input, int version) throws IOException {
            command = input.readInt();
            data = new byte[input.readInt()];
            input.readFully(data);
        }
    }
}
