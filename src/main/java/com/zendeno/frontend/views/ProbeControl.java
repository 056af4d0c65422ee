package com.zendeno.frontend.views;

/**
 * A probe view whose recording an action starts and stops.
 */
public interface ProbeControl {
    /**
     * The record action passes the opposite of the state it last received from updateState.
     */
    void setRecordingState(boolean recording);
}
