package com.zendeno.frontend.ui.views;

/**
 * A value of a view's filter chooser, which shows it by its toString().
 */
public interface FilterValue {
}
