package com.zendeno.frontend.views.common.filter;

import javax.swing.DefaultComboBoxModel;

/**
 * The thread filter of a thread view: all threads, only the thread selected in the window's
 * thread views, or frozen, which keeps the data shown.
 */
public class ThreadFilterModel extends DefaultComboBoxModel<String> {
    private static final String ALL = "All threads";
    private static final String SELECTED = "Selected thread only";
    private static final String FROZEN = "Frozen";

    public ThreadFilterModel() {
        // The first item, "All threads", starts selected.
        super(new String[] {ALL, SELECTED, FROZEN});
    }

    public boolean isFrozen() {
        // False while nothing is selected.
        return FROZEN.equals(getSelectedItem());
    }

    /**
     * @param threadSelection the name of the thread selected in the window, null for none
     * @return 1 to show only the selected thread, 0 for all threads
     */
    public int getSelectionIndex(String threadSelection) {
        // "Selected thread only" with no thread selected falls back to 0, and "Frozen" also gives
        // 0.
        return SELECTED.equals(getSelectedItem()) && threadSelection != null ? 1 : 0;
    }
}
