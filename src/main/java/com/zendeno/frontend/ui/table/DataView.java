package com.zendeno.frontend.ui.table;

/**
 * The view of a data source, in the frame that shows it.
 */
public interface DataView<W> {
    /**
     * The frame type W is left to the implementation.
     */
    W getFrame();

    /** Shows the data of the source again. */
    void dataChanged();
}
