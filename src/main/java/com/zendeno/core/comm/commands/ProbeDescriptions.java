package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers GET_PROBE_DESCRIPTIONS: the probes with their telemetries, each probe as its name and
 * its telemetry descriptors as they write themselves.
 */
public class ProbeDescriptions extends CommandResult {
    private List<Probe> probes;

    public ProbeDescriptions(List<Probe> probes) {
        this.probes = probes;
    }

    public ProbeDescriptions() {
    }

    public List<Probe> getProbes() {
        return probes;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeInt(probes.size());
        for (Probe probe : probes) {
            output.writeUTF(probe.getName());
            output.writeInt(probe.getTelemetries().size());
            for (TelemetryDescriptor telemetry : probe.getTelemetries())
                telemetry.write(output);
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        probes = new ArrayList<>();
        for (int i = input.readInt(); i > 0; i--) {
            String name = input.readUTF();
            List<TelemetryDescriptor> telemetries = new ArrayList<>();
            for (int j = input.readInt(); j > 0; j--)
                telemetries.add(TelemetryDescriptor.read(input, version));
            probes.add(new Probe(name, telemetries));
        }
    }
}
