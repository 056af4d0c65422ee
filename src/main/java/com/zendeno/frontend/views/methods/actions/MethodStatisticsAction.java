/*
 * Start/stop toggle for method statistics. It gives the ToggleAction base its icons, id, label and
 * description, and maps each toggle state to a profiler event. On each toggle it tells the host's
 * statistics controller to run or stop. The host's window goes to the base constructor first, and
 * init() runs only after the host field is set.
 */
package com.zendeno.frontend.views.methods.actions;

import com.welneria.framework.gui.ProfilerUI;
import com.zendeno.core.data.ProfilerEvent;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.shared.actions.ToggleAction;

import javax.swing.Icon;

public class MethodStatisticsAction
  extends ToggleAction
{
  /**
   * The four icons are loaded once, when the class initializes, and every instance shares them.
   */
  private static final Icon startIcon16 = IconLoader.load("method_statistics_start_16.png");
  private static final Icon startIcon24 = IconLoader.load("method_statistics_start_24.png");
  private static final Icon stopIcon16 = IconLoader.load("method_statistics_stop_16.png");
  private static final Icon stopIcon24 = IconLoader.load("method_statistics_stop_24.png");
  
  private ViewHost statsView;
  
  public MethodStatisticsAction(ViewHost paramViewHost)
  {
    super(paramViewHost.getWindow());
    this.statsView = paramViewHost;
    // Runs after statsView is assigned, so any override reached during init can already use the
    // host.
    init();
  }
  
  @Override
  protected void onToggle(boolean paramBoolean, ProfilerUI paramProfilerUI)
  {
    this.statsView.getStatsController().setRunning(paramBoolean);
  }
  
  @Override
  protected ProfilerEvent eventFor(boolean paramBoolean)
  {
    // true gives METHOD_STATS_START and false gives METHOD_STATS_STOP, the same sense as
    // setRunning(true/false) in onToggle.
    return paramBoolean ? ProfilerEvent.METHOD_STATS_START : ProfilerEvent.METHOD_STATS_STOP;
  }
  
  @Override
  protected Icon getStartIcon16()
  {
    return startIcon16;
  }
  
  @Override
  protected Icon getStartIcon24()
  {
    return startIcon24;
  }
  
  @Override
  protected Icon getStopIcon16()
  {
    return stopIcon16;
  }
  
  @Override
  protected Icon getStopIcon24()
  {
    return stopIcon24;
  }
  
  @Override
  public String getId()
  {
    return "methodStatistics";
  }
  
  @Override
  protected String getDescription()
  {
    return "method statistics";
  }
  
  @Override
  protected String getLabel()
  {
    return "Statistics";
  }
}
