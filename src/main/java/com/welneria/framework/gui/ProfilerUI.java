package com.welneria.framework.gui;

/**
 * The main window of the profiler, on which the views' actions act.
 */
public interface ProfilerUI {
}
