package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.core.data.CallStackNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers CALL_STACKS: the call stacks that the events refer to by id (the agent's CallStacks, a
 * tree of nodes, each with its parent and method), the names of their methods, and whether the
 * agent records call trees, without which the stacks stay empty.
 */
public class CallStackData extends CommandResult {
    private boolean cpuRecording;
    /**
     * Empty arrays make getNode answer null for every id before the first read.
     */
    private int[] parents = new int[0];
    private int[] methods = new int[0];
    private Map<Integer, String> names = new HashMap<>();

    public CallStackData(boolean cpuRecording, int[][] nodes, Map<Integer, String> names) {
        this.cpuRecording = cpuRecording;
        // The parents are in nodes[0] and the methods in nodes[1], paired by index.
        this.parents = nodes[0];
        this.methods = nodes[1];
        this.names = names;
    }

    public CallStackData() {
    }

    public boolean isCpuRecording() {
        return cpuRecording;
    }

    public Map<Integer, String> getNames() {
        return names;
    }

    /**
     * Takes the stacks of a newer answer, which holds all nodes of this one.
     */
    public void update(CallStackData data) {
        cpuRecording = data.cpuRecording;
        parents = data.parents;
        methods = data.methods;
        // The arrays are replaced, but the names are merged, so names of ids that the newer answer
        // lacks are kept.
        names.putAll(data.names);
    }

    /**
     * @return null for an unknown id
     */
    public CallStackNode getNode(int id) {
        // Ids start at 1, and 0 stands for no parent. For example, with parents {0,1} and methods
        // {7,9}, node 2 has method 9 and a parent with method 7, which has no parent. Each call
        // builds a new chain.
        if (id <= 0 || id > parents.length)
            return null;
        return new CallStackNode(getNode(parents[id - 1]), methods[id - 1], 0);
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeBoolean(cpuRecording);
        output.writeInt(parents.length);
        for (int i = 0; i < parents.length; i++) {
            output.writeInt(parents[i]);
            output.writeInt(methods[i]);
        }
        output.writeInt(names.size());
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            output.writeInt(entry.getKey());
            output.writeUTF(entry.getValue());
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        cpuRecording = input.readBoolean();
        // The methods array has the length of the parents array, because the pairs come
        // interleaved.
        parents = new int[input.readInt()];
        methods = new int[parents.length];
        for (int i = 0; i < parents.length; i++) {
            parents[i] = input.readInt();
            methods[i] = input.readInt();
        }
        // Names are added to the existing ones, which are not cleared.
        for (int i = input.readInt(); i > 0; i--)
            names.put(input.readInt(), input.readUTF());
    }
}
