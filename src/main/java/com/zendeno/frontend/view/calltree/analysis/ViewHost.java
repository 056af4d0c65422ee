/*
 * Defines what a toolbar needs from its host: the current element, the profiler window, the data
 * source and the hosting view.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.HostView;
import com.zendeno.frontend.view.calltree.analysis.elements.DataSource;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;

public interface ViewHost
{
    ViewElement getModel();

    ProfilerWindow getFrontend();

    DataSource getDataSource();

    HostView getHost();
}
