/*
 * Column showing each method's average time, taken from its stats under the view's current
 * statistics settings and charted with the invocation-time series.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public class AverageTimeColumn
  extends AbstractTimeColumn
{
  public AverageTimeColumn(MethodsView paramMethodsView)
  {
    super("Avg. Time", "Average Time", paramMethodsView);
  }
  
  @Override
  protected long measure(MethodStats paramMethodStats, StatisticsData paramStatisticsData)
  {
    return paramMethodStats.getAverageTime(paramStatisticsData);
  }
}
