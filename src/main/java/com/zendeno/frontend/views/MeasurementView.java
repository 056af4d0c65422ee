package com.zendeno.frontend.views;

import com.zendeno.frontend.data.monitors.MonitorDataModel;
import com.zendeno.model.SessionEvent;
import com.zendeno.model.monitors.DataProvider;

/**
 * A view whose data the recording controller reads through its data model, told of each update.
 */
public interface MeasurementView {
    /** null while the window has no session */
    MonitorDataModel getDataModel();

    /**
     * Nothing in this interface calls it; the result's use depends on the implementer.
     */
    DataProvider getDataProvider();

    void sessionChanged(SessionEvent event);

    /**
     * Called on each update of the data that the data model holds.
     */
    void dataChanged();
}
