package com.zendeno.frontend.ui.base;

/**
 * A view that hosts the panels and actions of the element it shows.
 */
public interface HostView {
}
