/*
 * Writes the method-name table and the call tree to a snapshot stream and reads them back in the
 * same order. The table goes first, as a count followed by id and name pairs. The tree follows
 * depth-first, each node before its children, with its child count written just ahead of them.
 * readExternal replaces both fields, and readNode mirrors writeNode field for field, so the two
 * must change together.
 */
package com.zendeno.core.comm.files;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.core.data.CallTree;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The call tree of a snapshot, all threads merged, with the names of its method ids (the string
 * table). The root has id 0; each node is written as id, line number, value (ns), count and its
 * children.
 */
public class CallTreeSection implements Streamable {
    private Map<Integer, String> names;
    private CallTree root;

    public CallTreeSection(Map<Integer, String> names, CallTree root) {
        this.names = names;
        this.root = root;
    }

    /**
     * Leaves names and root null until readExternal fills them.
     */
    public CallTreeSection() {
    }

    public Map<Integer, String> getNames() {
        return names;
    }

    public CallTree getRoot() {
        return root;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeInt(names.size());
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            output.writeInt(entry.getKey());
            output.writeUTF(entry.getValue());
        }
        writeNode(output, root);
    }

    private static void writeNode(StreamOutput output, CallTree node) throws IOException {
        output.writeId(node.getId());
        output.writeShort(node.getLineNumber());
        output.writeLong(node.getValue());
        output.writeInt(node.getCount());
        output.writeInt(node.getChildCount());
        for (int i = 0; i < node.getChildCount(); i++)
            writeNode(output, node.getChild(i));
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        // A TreeMap keeps the read names ordered by id, whatever map the writer used.
        names = new TreeMap<>();
        for (int i = input.readInt(); i > 0; i--)
            names.put(input.readInt(), input.readUTF());
        root = readNode(input);
    }

    private static CallTree readNode(StreamInput input) throws IOException {
        CallTree node = new CallTree(input.readId(), input.readShort());
        // Value and count arrive together and go through addValue, which adds them to the fresh
        // node's zeros.
        node.addValue(input.readLong(), input.readInt());
        for (int i = input.readInt(); i > 0; i--)
            node.addChild(readNode(input));
        return node;
    }
}
