package com.zendeno.frontend.probeevents;

/**
 * Which probe events a view shows: those of one source (control object), or all of them.
 */
public class ProbeEventSettings {
    /**
     * Fixed at construction, so showing another source takes new settings.
     */
    private final int selectedId;

    /**
     * @param selectedId the id of the source whose events are shown, 0 for all
     */
    public ProbeEventSettings(int selectedId) {
        this.selectedId = selectedId;
    }

    public int getSelectedId() {
        return selectedId;
    }
}
