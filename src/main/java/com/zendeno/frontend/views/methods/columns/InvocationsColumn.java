/*
 * Integer column showing each method's invocation count under the view's current statistics
 * settings, with width 70 and priority 2. NAME holds the same short header text that the
 * constructor passes.
 */
package com.zendeno.frontend.views.methods.columns;

import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.components.tables.columns.ColumnType;
import com.zendeno.frontend.views.sections.methods.MethodsView;

public class InvocationsColumn
  extends MethodTableColumn
{
  public static final String NAME = "Inv.";
  
  public InvocationsColumn(MethodsView paramMethodsView)
  {
    super("Inv.", "Invocations", paramMethodsView);
  }
  
  @Override
  public Object getValue(MethodStats paramMethodStats)
  {
    return paramMethodStats.getInvocations(getStats());
  }
  
  @Override
  protected ColumnType getType()
  {
    return ColumnType.INTEGER_NUMBER;
  }
  
  @Override
  protected int getWidth()
  {
    return 70;
  }
  
  @Override
  protected int getPriority()
  {
    return 2;
  }
}
