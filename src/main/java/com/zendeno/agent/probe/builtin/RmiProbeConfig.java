/*
 * Holds the RMI probe's settings (tracking, split mode, client and server recording) and moves
 * them to and from XML, either through a nanoxml element or through the base class attribute
 * helpers. RmiProbe.setConfiguration copies these values into its static flags.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class RmiProbeConfig extends AgentProbeConfig {
    private static final String ATTRIBUTE_TRACKING = "tracking";
    private static final String ATTRIBUTE_SPLIT = "split";
    private static final String ATTRIBUTE_RECORD_CLIENT = "recordClient";
    private static final String ATTRIBUTE_RECORD_SERVER = "recordServer";

    /**
     * The default SPLIT_IP matches RmiProbe's static split default.
     */
    public static final int SPLIT_NONE = 0;
    public static final int SPLIT_IP = 1;
    public static final int SPLIT_IP_AND_PORT = 2;

    private boolean tracking = false;
    private int split = SPLIT_IP;
    private boolean recordClient = true;
    private boolean recordServer = true;

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public int getSplit() {
        return split;
    }

    public void setSplit(int split) {
        this.split = split;
    }

    public boolean isRecordClient() {
        return recordClient;
    }

    public void setRecordClient(boolean recordClient) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    public void setRecordServer(boolean recordServer) {
        this.recordServer = recordServer;
    }

    /**
     * Current values serve as defaults, so an absent attribute keeps its value.
     */
    public void read(XMLElement xml) throws IOException {
        super.read(xml);
        tracking = xml.getBooleanAttribute(ATTRIBUTE_TRACKING, tracking);
        split = xml.getIntAttribute(ATTRIBUTE_SPLIT, split);
        recordClient = xml.getBooleanAttribute(ATTRIBUTE_RECORD_CLIENT, recordClient);
        recordServer = xml.getBooleanAttribute(ATTRIBUTE_RECORD_SERVER, recordServer);
    }

    /**
     * Boolean.valueOf gives false for any text but "true" in any case, and Integer.parseInt throws
     * NumberFormatException for a non-numeric split. Unlike the XMLElement overload, it does not
     * call super.read.
     */
    public void read(Object xml) {
        tracking = Boolean.valueOf(getAttributeValue(xml, ATTRIBUTE_TRACKING, String.valueOf(tracking)));
        split = Integer.parseInt(getAttributeValue(xml, ATTRIBUTE_SPLIT, String.valueOf(split)));
        recordClient = Boolean.valueOf(getAttributeValue(xml, ATTRIBUTE_RECORD_CLIENT, String.valueOf(recordClient)));
        recordServer = Boolean.valueOf(getAttributeValue(xml, ATTRIBUTE_RECORD_SERVER, String.valueOf(recordServer)));
    }

    /**
     * All four values are written as strings in the form read(Object) parses.
     */
    public void write(Object xml) {
        setAttribute(xml, ATTRIBUTE_TRACKING, String.valueOf(tracking));
        setAttribute(xml, ATTRIBUTE_SPLIT, String.valueOf(split));
        setAttribute(xml, ATTRIBUTE_RECORD_CLIENT, String.valueOf(recordClient));
        setAttribute(xml, ATTRIBUTE_RECORD_SERVER, String.valueOf(recordServer));
    }

    /**
     * Compares only the four probe fields; base class state is not compared.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RmiProbeConfig)) {
            return false;
        }

        RmiProbeConfig that = (RmiProbeConfig) o;

        if (recordClient != that.recordClient) {
            return false;
        }
        if (recordServer != that.recordServer) {
            return false;
        }
        if (split != that.split) {
            return false;
        }
        if (tracking != that.tracking) {
            return false;
        }

        return true;
    }

    /**
     * Example: tracking off, split 1 and both recording flags on give 0, then 1, then 32, then
     * 993.
     */
    public int hashCode() {
        int result;
        result = (tracking ? 1 : 0);
        result = 31 * result + split;
        result = 31 * result + (recordClient ? 1 : 0);
        result = 31 * result + (recordServer ? 1 : 0);
        return result;
    }
}
