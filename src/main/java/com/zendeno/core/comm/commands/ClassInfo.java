package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers GET_CLASSES: the classes loaded in the profiled VM, by name, with their component type
 * (1 servlet, 2 JSP page, 5 filter, 0 for other classes), and the names under which the probes
 * show some of them, such as a servlet's path.
 */
public class ClassInfo extends CommandResult {
    private Map<String, Integer> classes;
    private Map<String, String> displayNames;

    public ClassInfo(Map<String, Integer> classes, Map<String, String> displayNames) {
        this.classes = classes;
        this.displayNames = displayNames;
    }

    public ClassInfo() {
    }

    public Map<String, Integer> getClasses() {
        return classes;
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    /**
     * Written as two sections, each its size and then its entries, classes first; readExternal
     * reads them back in that order.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeInt(classes.size());
        for (Map.Entry<String, Integer> entry : classes.entrySet()) {
            output.writeUTF(entry.getKey());
            output.writeInt(entry.getValue());
        }
        output.writeInt(displayNames.size());
        for (Map.Entry<String, String> entry : displayNames.entrySet()) {
            output.writeUTF(entry.getKey());
            output.writeUTF(entry.getValue());
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        // Read into TreeMaps, so entries come back sorted by name whatever order they were written
        // in, and a repeated name keeps its last value.
        classes = new TreeMap<>();
        // A count of zero or less reads no entries.
        for (int i = input.readInt(); i > 0; i--)
            classes.put(input.readUTF(), input.readInt());
        displayNames = new TreeMap<>();
        for (int i = input.readInt(); i > 0; i--)
            displayNames.put(input.readUTF(), input.readUTF());
    }
}
