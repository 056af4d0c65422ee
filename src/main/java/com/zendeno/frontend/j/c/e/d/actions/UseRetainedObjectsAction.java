/*
 * Builds a RetainedObjectSet from the panel's current object set and the selected aggregates,
 * pairs it with a RetainedSelectionStep over the same aggregates, and shows both in the heap
 * walker panel.
 */
package com.zendeno.frontend.j.c.e.d.actions;

import com.zendeno.core.heap.selection.sets.RetainedObjectSet;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.frontend.views.heapwalker.HeapModel;
import com.zendeno.frontend.views.heapwalker.steps.RetainedSelectionStep;
import com.zendeno.frontend.views.heapwalker.panels.HeapWalkerPanel;
import com.zendeno.frontend.views.heapwalker.panels.base.PanelAction;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class UseRetainedObjectsAction extends PanelAction {
   private HeapWalkerPanel view;

   public UseRetainedObjectsAction(HeapWalkerPanel view) {
      super(view);
      this.view = view;
      // "Name" is the standard Swing Action key for the display text, so this becomes the menu or
      // button label.
      putValue("Name", "Use Retained Objects");
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      HeapModel model = this.view.getHeapWalker().getModel();
      HeapAggregate[] aggregates = this.view.getSelectedAggregates();
      // The object set gets a list view of the selection array, while the selection step receives
      // the array itself.
      RetainedObjectSet os = new RetainedObjectSet(this.view.getObjectSet(), Arrays.asList(aggregates));
      RetainedSelectionStep m = new RetainedSelectionStep(aggregates, model);
      this.view.showObjectSet(os, m);
   }
}
