package com.zendeno.frontend.ui.views;

/**
 * The settings of the views of a window of type W; views that change them work on a copy.
 */
public class ViewSettings<W> implements Cloneable {
    private boolean compact;
    private boolean stackTracesEnabled;

    /**
     * Whether the views leave out what they can do without, such as where their data comes from.
     */
    public boolean isCompact() {
        return compact;
    }

    @SuppressWarnings("unchecked")
    public ViewSettings<W> copy() {
        try {
            // The clone is shallow. That suffices for the boolean fields, but a reference field
            // would be shared by the copies.
            return (ViewSettings<W>) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable.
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
