/*
 * Column showing each method's total time. Unlike the other time columns it extends MeasureColumn
 * directly and charts the view's total-time series, not the invocation-time series. NAME matches
 * the single name passed in, which serves as both header and long name.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.common.charts.data.ChartData;
import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public class TotalTimeColumn
  extends MeasureColumn
{
  public static final String NAME = "Total Time";
  
  public TotalTimeColumn(MethodsView paramMethodsView)
  {
    super("Total Time", paramMethodsView);
  }
  
  @Override
  protected long measure(MethodStats paramMethodStats, StatisticsData paramStatisticsData)
  {
    return paramMethodStats.getTotalTime(paramStatisticsData);
  }
  
  @Override
  protected ChartData getChartData()
  {
    return getView().getTimeSeries().getTotalTimeData();
  }
}
