/*
 * Menu action that resolves the method selected in the methods view to its descriptor through the
 * window's method registry, then asks the window to open it at the view's current aggregation
 * level. The action is created disabled. If nothing is selected, or the registry has no descriptor
 * for the key, it does nothing.
 */
package com.zendeno.frontend.views.methods.actions;

import com.welneria.framework.gui.IconMenuItemSupport;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.views.sections.methods.MethodsView;
import com.zendeno.frontend.views.shared.resources.icons.ProfilerIcons;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddExceptionalMethodAction
  extends IconMenuItemSupport
{
  private MethodsView view;
  private static final Icon icon = ProfilerIcons.ADD_EXCEPTIONAL_METHOD;
  
  public AddExceptionalMethodAction(MethodsView paramMethodsView)
  {
    this.view = paramMethodsView;
    putValue("Name", "Add As Exceptional Method");
    putValue("ShortDescription", "Add the selected method as an exceptional method");
    putValue("SmallIcon", icon);
    setEnabled(false);
  }
  
  @Override
  public void actionPerformed(ActionEvent paramActionEvent)
  {
    MethodStats localMethodStats = this.view.getSelectedMethod();
    if (localMethodStats == null) {
      return;
    }
    // The cast assumes the view's window is a ProfilerWindow; any other window type throws
    // ClassCastException here.
    ProfilerWindow localProfilerWindow = (ProfilerWindow)this.view.getWindow();
    MethodDesc localMethodDesc = localProfilerWindow.getMethodRegistry().findMethodDesc(localMethodStats.getKey());
    if (localMethodDesc != null) {
      localProfilerWindow.openMethod(localMethodDesc, this.view.getAggregationLevel());
    }
  }
}
