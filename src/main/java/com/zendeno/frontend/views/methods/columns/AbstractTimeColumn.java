/*
 * Base for time columns that all chart the view's invocation-time series, leaving only measure()
 * to subclasses. Both constructors pass one name, or a short and a long name, straight through to
 * MeasureColumn.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.common.charts.data.ChartData;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public abstract class AbstractTimeColumn
  extends MeasureColumn
{
  public AbstractTimeColumn(String paramString, MethodsView paramMethodsView)
  {
    super(paramString, paramMethodsView);
  }
  
  public AbstractTimeColumn(String paramString1, String paramString2, MethodsView paramMethodsView)
  {
    super(paramString1, paramString2, paramMethodsView);
  }
  
  @Override
  protected ChartData getChartData()
  {
    return getView().getTimeSeries().getInvocationTimeData();
  }
}
