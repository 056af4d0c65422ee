/*
 * Holds the servlet probe settings: the resolution mode, the retained parameter names as a
 * comma-separated string, URL splitting, and whether events carry the full query. The settings are
 * read from a nanoxml element or a generic element and written back to a generic element as
 * strings. The config also declares the single requestResolver script, which takes (uri,
 * queryString), returns a String and is compiled only under RESOLUTION_SCRIPT.
 * ServletProbe.setConfiguration copies these values into the probe.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

public class ServletProbeConfig extends AgentProbeConfig {
    private static final String ATTRIBUTE_RESOLUTION = "resolution";
    private static final String ATTRIBUTE_RETAINED = "retainedParameters";
    private static final String ATTRIBUTE_URL_SPLITTING = "urlSplitting";
    private static final String ATTRIBUTE_FULL_QUERY = "fullQuery";

    /**
     * RESOLUTION_PATH gives the bare request URI, RESOLUTION_REQUEST_PARAMETERS appends the
     * retained parameters, and RESOLUTION_SCRIPT uses the requestResolver script's result.
     */
    public static final int RESOLUTION_PATH = 1;
    public static final int RESOLUTION_REQUEST_PARAMETERS = 2;
    public static final int RESOLUTION_SCRIPT = 3;

    public static final String SCRIPT_PROPERTY_REQUEST_RESOLVER = "requestResolver";

    /**
     * Defaults: path resolution, no retained parameters, splitting on, full query off.
     */
    private int resolution = RESOLUTION_PATH;
    private String retainedParameters = "";
    private boolean urlSplitting = true;
    private boolean fullQueryForEvents = false;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public boolean isFullQueryForEvents() {
        return fullQueryForEvents;
    }

    public void setFullQueryForEvents(boolean fullQueryForEvents) {
        this.fullQueryForEvents = fullQueryForEvents;
    }

    public String getRetainedParameters() {
        return retainedParameters;
    }

    public void setRetainedParameters(String retainedParameters) {
        this.retainedParameters = retainedParameters;
    }

    public Script loadRequestResolverScript() {
        return loadScript(SCRIPT_PROPERTY_REQUEST_RESOLVER);
    }

    public void read(XMLElement elt) throws IOException {
        super.read(elt);
        // resolution and retainedParameters fall back to fixed defaults, but the two booleans fall
        // back to their current field values, so a missing attribute keeps whatever was set
        // before.
        this.resolution = elt.getIntAttribute(ATTRIBUTE_RESOLUTION, RESOLUTION_PATH);
        this.retainedParameters = elt.getStringAttribute(ATTRIBUTE_RETAINED, "");
        this.urlSplitting = elt.getBooleanAttribute(ATTRIBUTE_URL_SPLITTING, urlSplitting);
        this.fullQueryForEvents = elt.getBooleanAttribute(ATTRIBUTE_FULL_QUERY, fullQueryForEvents);
    }

    public void read(Object elt) {
        // Missing attributes get fixed defaults here. A non-numeric resolution makes parseInt
        // throw NumberFormatException, and any boolean text other than "true" (any case) reads as
        // false.
        this.resolution = Integer.parseInt(getAttributeValue(elt, ATTRIBUTE_RESOLUTION, String.valueOf(RESOLUTION_PATH)));
        this.retainedParameters = getAttributeValue(elt, ATTRIBUTE_RETAINED, "");
        this.urlSplitting = Boolean.valueOf(getAttributeValue(elt, ATTRIBUTE_URL_SPLITTING, "true")).booleanValue();
        this.fullQueryForEvents = Boolean.valueOf(getAttributeValue(elt, ATTRIBUTE_FULL_QUERY, "false")).booleanValue();
    }

    public void write(Object elt) {
        // Every field is written as a string in the form read(Object) parses, so write followed by
        // read(Object) keeps all four values.
        setAttribute(elt, ATTRIBUTE_RESOLUTION, String.valueOf(resolution));
        setAttribute(elt, ATTRIBUTE_RETAINED, retainedParameters);
        setAttribute(elt, ATTRIBUTE_URL_SPLITTING, Boolean.toString(urlSplitting));
        setAttribute(elt, ATTRIBUTE_FULL_QUERY, Boolean.toString(fullQueryForEvents));
    }

    /**
     * Compares only urlSplitting, fullQueryForEvents and retainedParameters; a null
     * retainedParameters equals only another null.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServletProbeConfig that = (ServletProbeConfig) o;

        if (urlSplitting != that.urlSplitting) return false;
        if (fullQueryForEvents != that.fullQueryForEvents) return false;
        if (retainedParameters != null ? !retainedParameters.equals(that.retainedParameters) : that.retainedParameters != null)
            return false;

        return true;
    }

    /**
     * Uses only fields that equals also compares, so equal configs produce equal hashes.
     */
    public int hashCode() {
        int result;
        result = (retainedParameters != null ? retainedParameters.hashCode() : 0);
        result = 31 * result + (urlSplitting ? 1 : 0);
        return result;
    }

    public boolean isUrlSplitting() {
        return urlSplitting;
    }

    public void setUrlSplitting(boolean urlSplitting) {
        this.urlSplitting = urlSplitting;
    }

    public String[] getScriptPropertyNames() {
        return new String[]{SCRIPT_PROPERTY_REQUEST_RESOLVER};
    }

    /**
     * Parameter order and names match the probe's evaluate(new Object[]{uri, queryString}) call.
     */
    public Class[] getScriptParameters(String scriptName) {
        return new Class[] { String.class, String.class };
    }

    public String[] getScriptParameterNames(String scriptName) {
        return new String[]{"uri", "queryString"};
    }

    public Class getScriptReturnType(String scriptName) {
        return String.class;
    }

    /**
     * The resolver script is compiled only when resolution selects it; other script names are
     * decided by the superclass.
     */
    public boolean isCompileScript(String scriptName) {
        if (SCRIPT_PROPERTY_REQUEST_RESOLVER.equals(scriptName)) {
            return resolution == RESOLUTION_SCRIPT;
        } else {
            return super.isCompileScript(scriptName);
        }
    }
}
