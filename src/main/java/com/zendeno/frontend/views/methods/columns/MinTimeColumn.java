/*
 * Column showing each method's minimum time, taken from its stats under the view's current
 * statistics settings and charted with the invocation-time series.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public class MinTimeColumn
  extends AbstractTimeColumn
{
  public MinTimeColumn(MethodsView paramMethodsView)
  {
    super("Min. Time", "Minimum Time", paramMethodsView);
  }
  
  @Override
  protected long measure(MethodStats paramMethodStats, StatisticsData paramStatisticsData)
  {
    return paramMethodStats.getMinTime(paramStatisticsData);
  }
}
