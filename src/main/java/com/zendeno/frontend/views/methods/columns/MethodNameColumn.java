/*
 * String column, width 180 and priority -1, showing each method's name at method aggregation
 * level. nameOf is public and static so other code can get the same text; it formats through the
 * window's method registry only when the stats object holds no cached name yet.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.components.tables.columns.ColumnType;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public class MethodNameColumn
  extends MethodTableColumn
{
  // Formats the method name once and caches it on the stats object.
  public static String nameOf(MethodStats paramMethodStats, MethodsView paramMethodsView)
  {
    String str = paramMethodStats.getCachedName();
    if (str == null)
    {
      // Always formats at METHOD level, whatever level the view is using, so one cached name fits
      // every aggregation setting.
      str = ((ProfilerWindow)paramMethodsView.getWindow()).getMethodRegistry().formatName(paramMethodStats.getKey(), AggregationLevel.METHOD);
      paramMethodStats.setCachedName(str);
    }
    return str;
  }
  
  public MethodNameColumn(MethodsView paramMethodsView)
  {
    super("Method", paramMethodsView);
  }
  
  @Override
  public Object getValue(MethodStats paramMethodStats)
  {
    return nameOf(paramMethodStats, getView());
  }
  
  @Override
  protected ColumnType getType()
  {
    return ColumnType.STRING;
  }
  
  @Override
  protected int getWidth()
  {
    return 180;
  }
  
  @Override
  protected int getPriority()
  {
    return -1;
  }
}
