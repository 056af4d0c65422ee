/*
 * Configures the JMS probe with one script property, "jmsResolver". The script takes one Object
 * argument named message and returns a String, and JmsProbe loads it through
 * loadJmsResolverScript. read and write do nothing. equals treats all instances as equal, which
 * matches the constant hashCode.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.util.Script;

public class JmsProbeConfig extends AgentProbeConfig {
    public static final String SCRIPT_PROPERTY_JMS_RESOLVER = "jmsResolver";

    public Script loadJmsResolverScript() {
        return loadScript(SCRIPT_PROPERTY_JMS_RESOLVER);
    }

    public void read(Object input) {
        
    }

    public void write(Object output) {
        
    }
    
    public boolean equals(Object other) {
        return other instanceof JmsProbeConfig;
    }
    
    public int hashCode() {
        return 0;
    }

    public String[] getScriptPropertyNames() {
        return new String[] { SCRIPT_PROPERTY_JMS_RESOLVER };
    }

    /**
     * There is only one script property, so propertyName is not checked.
     */
    public Class[] getScriptParameters(String propertyName) {
        return new Class[] { Object.class };
    }

    public String[] getScriptParameterNames(String propertyName) {
        return new String[] { "message" };
    }

    public Class getScriptReturnType(String propertyName) {
        return String.class;
    }
}
