/*
 * Action that owns a toggle-button model, exposed through getModel so a button can share it. Each
 * time the action fires, it passes the model's selected state to the invocations view as the
 * logarithmic-display flag.
 */
package com.zendeno.frontend.views.methods.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.sections.methods.InvocationsView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class LogarithmicInvocationsAction
  extends AbstractAction
{
  private InvocationsView view;
  private ButtonModel model;
  
  public LogarithmicInvocationsAction(InvocationsView paramInvocationsView)
  {
    this.view = paramInvocationsView;
    this.model = new JToggleButton.ToggleButtonModel();
    putValue("Name", "Logarithmic Display of Invocation Counts");
    putValue("SmallIcon", IconLoader.LOGARITHMIC_INVOCATIONS);
  }
  
  public ButtonModel getModel()
  {
    return this.model;
  }
  
  @Override
  public void actionPerformed(ActionEvent paramActionEvent)
  {
    // The state comes from the shared model, not from the event, so the view follows whatever
    // selection the model holds when the action fires.
    this.view.setLogarithmic(this.model.isSelected());
  }
}
