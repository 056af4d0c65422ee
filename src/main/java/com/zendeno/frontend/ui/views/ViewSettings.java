package com.zendeno.frontend.ui.views;

/**
 * The settings of a view of a window of type W; views that change them work on a copy.
 */
public class ViewSettings<W> implements Cloneable {
    private boolean stackTracesEnabled;

    @SuppressWarnings("unchecked")
    public ViewSettings<W> copy() {
        try {
            return (ViewSettings<W>) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isStackTracesEnabled() {
        return stackTracesEnabled;
    }

    public void setStackTracesEnabled(boolean stackTracesEnabled) {
        this.stackTracesEnabled = stackTracesEnabled;
    }
}
