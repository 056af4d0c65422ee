/*
 * Base for methods-table columns that ties each column to its MethodsView. It holds no statistics
 * of its own: getStats asks the view each time. The single-name constructor uses that name for
 * both slots, and isOptional makes every such column mandatory. setup() runs at the end of
 * construction, after the view is assigned.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.components.tables.columns.AbstractColumn;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public abstract class MethodTableColumn
  extends AbstractColumn<MethodStats>
{
  private MethodsView view;
  
  protected MethodTableColumn(String paramString, MethodsView paramMethodsView)
  {
    this(paramString, paramString, paramMethodsView);
  }
  
  protected MethodTableColumn(String paramString1, String paramString2, MethodsView paramMethodsView)
  {
    super(paramString1, paramString2);
    this.view = paramMethodsView;
    setup();
  }
  
  @Override
  protected boolean isOptional()
  {
    return false;
  }
  
  protected StatisticsData getStats()
  {
    return this.view.getStatistics();
  }
  
  protected MethodsView getView()
  {
    return this.view;
  }
}
