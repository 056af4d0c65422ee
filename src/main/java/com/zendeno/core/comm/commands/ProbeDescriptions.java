/*
 * Turns each probe into a self-contained block and back. Writing puts the name, the telemetry
 * descriptors and the optional meta data first; writeData then gathers the descriptors that the
 * events and hotspot payloads refer to and writes them ahead of the event, telemetry and hotspot
 * bytes it buffered. Reading rebuilds those descriptors into a map by id, then loads a
 * SnapshotProbeContextImpl that resolves ids and texts through that map, with thread ids passed
 * through unchanged.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.SnapshotProbeContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.PointerDataInputStream;
import com.zendeno.agent.util.collection.LongToLongHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers GET_PROBE_DESCRIPTIONS: the probes with their telemetries and what they recorded, each
 * probe as its name, its telemetry descriptors as they write themselves, its meta data (a flag, then
 * as MetaDataImpl.write writes it), and its data: the
 * descriptors that the data refers to (a count, then each as Descriptor.write writes it), then
 * its events, telemetries and hotspots as ProbeContextImpl writes them and
 * SnapshotProbeContextImpl.load reads them.
 */
public class ProbeDescriptions extends CommandResult {
    /**
     * The agent's thread ids, which the snapshot's threads have too, are kept as they are.
     */
    private static final LongToLongHashMap THREAD_IDS = new LongToLongHashMap() {
        public long get(long key) {
            return key;
        }
    };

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
            MetaDataImpl metaData = probe.getContext().getMetaData();
            // The flag tells readExternal whether meta data follows, since a probe may have none.
            output.writeBoolean(metaData != null);
            if (metaData != null)
                metaData.write(output);
            writeData(output, probe.getContext());
        }
    }

    private static void writeData(StreamOutput output, ProbeContextImpl context) throws IOException {
        // The data goes to a buffer first so that the descriptor set, which writeEvents receives
        // and the payload loop below adds to, is complete before its count is written ahead of the
        // data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        Set descriptors = new HashSet();
        context.writeEvents(data, new byte[8], null, false, descriptors);
        context.writeTelemetries(data, false);
        context.saveHotspotEntries(data);
        for (Object payload : context.getHotspotPayloads()) {
            descriptors.add(((BasePayloadInfo) payload).getDescriptor());
            Collection secondary = ((BasePayloadInfo) payload).getSecondaryPayloads();
            // A payload whose secondary payloads are null counts as having none.
            for (Object secondaryPayload : secondary == null ? new ArrayList() : secondary)
                descriptors.add(((BasePayloadInfo) secondaryPayload).getDescriptor());
        }
        // A payload may give a null descriptor; dropping it keeps the count equal to the number of
        // descriptors written.
        descriptors.remove(null);
        output.writeInt(descriptors.size());
        for (Object descriptor : descriptors)
            ((Descriptor) descriptor).write(output);
        // The buffered bytes follow the descriptors with no length prefix, so context.load must
        // consume exactly these bytes, or the next probe's name is read from the wrong place.
        bytes.writeTo(output);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        probes = new ArrayList<>();
        for (int i = input.readInt(); i > 0; i--) {
            String name = input.readUTF();
            List<TelemetryDescriptor> telemetries = new ArrayList<>();
            for (int j = input.readInt(); j > 0; j--)
                telemetries.add(TelemetryDescriptor.read(input, version));
            MetaDataImpl metaData = null;
            if (input.readBoolean()) {
                metaData = new MetaDataImpl();
                metaData.read(input, name, version);
            }
            // Keyed by id so that the provider below finds the descriptors the loaded data refers
            // to; with a duplicate id the last one read wins.
            Map<Integer, Descriptor> descriptors = new HashMap<>();
            for (int j = input.readInt(); j > 0; j--) {
                Descriptor descriptor = Descriptor.read(input);
                descriptors.put(descriptor.getId(), descriptor);
            }
            // metaData is assigned twice, so the lambda below captures this effectively final copy
            // instead.
            MetaDataImpl probeMetaData = metaData;
            // the context of a probe with meta data knows it, and gives it the probe's payload type
            SnapshotProbeContextImpl context = metaData == null ? new SnapshotProbeContextImpl()
                : new SnapshotProbeContextImpl(() -> probeMetaData, metaData.getPayloadType());
            context.load(new PointerDataInputStream(input), THREAD_IDS, new DescriptorProvider() {
                public Descriptor getDescriptor(int id) {
                    return descriptors.get(id);
                }

                public Descriptor getDescriptor(String text) {
                    // A lookup by text scans every descriptor of this probe and returns one whose
                    // text equals the argument, or null when none does.
                    for (Descriptor descriptor : descriptors.values())
                        if (descriptor.getText().equals(text))
                            return descriptor;
                    return null;
                }
            }, version);
            probes.add(new Probe(name, telemetries, context));
        }
    }
}
