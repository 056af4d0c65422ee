package com.zendeno.api.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;

/**
 * What a probe records and how its data is shown.
 */
public abstract class ProbeMetaData {
    /**
     * @param name the name of the probe as it is shown
     */
    public static ProbeMetaData create(String name) {
        // The setters return this, so a probe chains them, for example
        // create("Jobs").payload(true).events(true).
        return new MetaDataImpl(name);
    }

    protected String description;
    protected boolean payload;
    protected boolean events;
    protected boolean telemetry;
    protected boolean controlObjectView;
    /**
     * The only flag that is on by default; every other boolean starts false.
     */
    protected boolean recordOnStartup = true;
    protected boolean annotatePayloads;

    public ProbeMetaData description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Whether the probe records payloads for the call tree and the hotspots.
     */
    public ProbeMetaData payload(boolean payload) {
        this.payload = payload;
        return this;
    }

    public ProbeMetaData events(boolean events) {
        this.events = events;
        return this;
    }

    public ProbeMetaData telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    /**
     * Whether the probe's control objects are shown.
     */
    public ProbeMetaData controlObjectView(boolean controlObjectView) {
        this.controlObjectView = controlObjectView;
        return this;
    }

    /**
     * Whether a custom probe records from its start on (the default).
     */
    public ProbeMetaData recordOnStartup(boolean recordOnStartup) {
        this.recordOnStartup = recordOnStartup;
        return this;
    }

    /**
     * Whether a custom probe's payloads annotate the call tree.
     */
    public ProbeMetaData annotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
        return this;
    }

    /**
     * Null until description(...) has been called.
     */
    public String getDescription() {
        return description;
    }

    public boolean isPayload() {
        return payload;
    }

    public boolean isEvents() {
        return events;
    }

    public boolean isTelemetry() {
        return telemetry;
    }

    public boolean isControlObjectView() {
        return controlObjectView;
    }

    public boolean isRecordOnStartup() {
        return recordOnStartup;
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    /**
     * The type of the payloads that the probe records.
     */
    public abstract int getPayloadType();

    /**
     * True when the probe records operations that run after the call that caused them.
     */
    public abstract boolean isDeferredOperations();

    /**
     * True when those deferred operations run in other threads.
     */
    public abstract boolean isAsync();
}
