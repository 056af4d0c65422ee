/*
 * Column showing each method's median time. Unlike its siblings, it passes a single name, so the
 * header and the long name are both "Median Time".
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public class MedianTimeColumn
  extends AbstractTimeColumn
{
  public MedianTimeColumn(MethodsView paramMethodsView)
  {
    super("Median Time", paramMethodsView);
  }
  
  @Override
  protected long measure(MethodStats paramMethodStats, StatisticsData paramStatisticsData)
  {
    return paramMethodStats.getMedianTime(paramStatisticsData);
  }
}
