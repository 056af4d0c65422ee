/*
 * Column showing each method's standard deviation of execution time, computed by the stats object
 * and charted with the invocation-time series like the other time columns. The help text gives the
 * 1/N form. For example, times 2 and 4 average 3, each deviates by 1, so the result is 1.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public class StdDevColumn
  extends AbstractTimeColumn
{
  public StdDevColumn(MethodsView paramMethodsView)
  {
    super("Std. Dev.", "Standard Deviation", paramMethodsView);
    
    setHelpText("The standard deviation shows how much the execution times are spread out. It is calculated as<p><tt>sqrt(1/N * \u2211 (t<sub>i</sub> - t<sub>a</sub>)<sup>2</sup>)</tt></p><p>where <tt>N</tt> is the number of invocations, <tt>t<sub>i</sub></tt>  are the observed execution times and <tt>t<sub>a</sub></tt> is the average execution time. If all execution times are exactly the same, the standard deviation will be zero.</p>");
  }
  
  @Override
  protected long measure(MethodStats paramMethodStats, StatisticsData paramStatisticsData)
  {
    return paramMethodStats.getStdDev(paramStatisticsData);
  }
}
