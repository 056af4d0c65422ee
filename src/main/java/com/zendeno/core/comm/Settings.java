package com.zendeno.core.comm;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;
import java.util.Properties;

/**
 * The profiled VM as the agent saw it: the process id ("pid"), Java version and vendor, VM name,
 * operating system, command and working directory, under the names of the system properties.
 */
public class Settings implements Streamable {
    private Properties properties;

    public Settings(Properties properties) {
        this.properties = properties;
    }

    /**
     * The properties stay null until readExternal runs, and getProperty throws
     * NullPointerException before that.
     */
    public Settings() {
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeInt(properties.size());
        for (String name : properties.stringPropertyNames()) {
            output.writeUTF(name);
            output.writeUTF(properties.getProperty(name));
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        properties = new Properties();
        // Reading replaces all properties: first the count, then each name followed by its value.
        for (int i = input.readInt(); i > 0; i--)
            properties.setProperty(input.readUTF(), input.readUTF());
    }
}
