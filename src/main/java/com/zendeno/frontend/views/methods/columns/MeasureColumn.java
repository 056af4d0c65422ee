/*
 * Base for columns that show a long time measure through one StatisticsTableCell renderer, with
 * subclasses supplying measure() and the chart data. getValue and compare both call measure with
 * the view's current statistics, so the sort order matches what is shown. createRenderer must run
 * before getValue or refresh, because both use the renderer field, which stays null until then.
 */
package com.zendeno.frontend.views.methods.columns;

import com.welneria.framework.gui.table.CustomCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.common.charts.data.ChartData;
import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.components.tables.columns.ColumnType;
import com.zendeno.frontend.components.tables.units.ValueUnit;
import com.zendeno.frontend.views.sections.methods.MethodsView;
import com.zendeno.frontend.views.shared.cells.StatisticsTableCell;

public abstract class MeasureColumn
  extends MethodTableColumn
{
  private StatisticsTableCell renderer;
  
  protected MeasureColumn(String paramString, MethodsView paramMethodsView)
  {
    super(paramString, paramMethodsView);
  }
  
  protected MeasureColumn(String paramString1, String paramString2, MethodsView paramMethodsView)
  {
    super(paramString1, paramString2, paramMethodsView);
  }
  
  protected abstract long measure(MethodStats paramMethodStats, StatisticsData paramStatisticsData);
  
  protected abstract ChartData getChartData();
  
  @Override
  public final Object getValue(MethodStats paramMethodStats)
  {
    // Final, so every subclass shows exactly what measure returns, wrapped in the renderer's cell
    // value.
    return toCell(measure(paramMethodStats, getStats()));
  }
  
  @Override
  protected ColumnType getType()
  {
    return ColumnType.CUSTOM;
  }
  
  @Override
  protected CustomCellRenderer createRenderer()
  {
    // Configures the renderer to show a plain time value, with both the bar and the percentage
    // hidden.
    this.renderer = new StatisticsTableCell(ValueUnit.TIME);
    this.renderer.setBarVisible(false);
    this.renderer.setPercentVisible(false);
    // 4 is SwingConstants.RIGHT
    this.renderer.setHorizontalAlignment(4);
    return this.renderer;
  }
  
  @Override
  protected int getWidth()
  {
    return 100;
  }
  
  @Override
  protected int getPriority()
  {
    return 2;
  }
  
  @Override
  public int compare(MethodStats paramMethodStats1, MethodStats paramMethodStats2)
  {
    StatisticsData localStatisticsData = getStats();
    // Longs.compare avoids the overflow that subtracting would cause, e.g. Long.MAX_VALUE minus
    // -1.
    return Longs.compare(measure(paramMethodStats1, localStatisticsData), measure(paramMethodStats2, localStatisticsData));
  }
  
  private Object toCell(long paramLong)
  {
    // The value object comes from the renderer and is overwritten with this measure before it is
    // returned.
    StatisticsTableCell.StatisticsCellValue localStatisticsCellValue = this.renderer.getCellValue();
    localStatisticsCellValue.setValue(paramLong);
    return localStatisticsCellValue;
  }
  
  public void refresh()
  {
    // Hands the renderer the subclass's chart series as it currently is; cells drawn later use
    // that data.
    this.renderer.setChartData(getChartData());
  }
}
