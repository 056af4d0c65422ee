/*
 * Filter choices shown by ThresholdFilterPanel, each labelled through toString: waiting and
 * blocking, waiting only, or blocking only.
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.zendeno.frontend.ui.views.FilterValue;

public enum MonitorFilter implements FilterValue {
    ALL ("Waiting and blocking"),

    WAITING ("Waiting only"),

    BLOCKING ("Blocking only");

    private String description;

    MonitorFilter(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
