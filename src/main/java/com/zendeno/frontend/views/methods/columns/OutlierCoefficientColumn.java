/*
 * Fractional column showing each method's outlier coefficient, computed by the stats object under
 * the view's current statistics settings; the help text explains the formula. Width is 90 and
 * priority is 2.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.components.tables.columns.ColumnType;
import com.zendeno.frontend.views.sections.methods.MethodsView;

import java.text.DecimalFormat;

public class OutlierCoefficientColumn
  extends MethodTableColumn
{
  /**
   * The pattern allows at most two decimals and always shows at least one integer digit, with no
   * grouping.
   */
  private static final DecimalFormat format = new DecimalFormat("#0.##");
  public static final String NAME = "Outlier Coeff.";
  
  public OutlierCoefficientColumn(MethodsView paramMethodsView)
  {
    super("Outlier Coeff.", "Outlier Coefficient", paramMethodsView);
    
    setHelpText("The outlier coefficient shows you how much the maximum observed execution time deviates from the median execution time. It is calculated as<p><tt>(maximum time - median time) / median time</tt></p><p>The median time splits the set of execution times into two equally sized sub-sets.</p>");
  }
  
  @Override
  public Object getValue(MethodStats paramMethodStats)
  {
    return paramMethodStats.getOutlierCoefficient(getStats());
  }
  
  @Override
  protected ColumnType getType()
  {
    return ColumnType.FRACTIONAL_NUMBER;
  }
  
  @Override
  protected String formatValue(double paramDouble)
  {
    // Examples: 2.456 shows as "2.46", 0.5 as "0.5", and 3.0 as "3".
    return format.format(paramDouble);
  }
  
  @Override
  protected int getWidth()
  {
    return 90;
  }
  
  @Override
  protected int getPriority()
  {
    return 2;
  }
}
