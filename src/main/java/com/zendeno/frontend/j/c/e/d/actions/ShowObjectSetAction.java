/*
 * Turns the aggregates selected in a heap walker panel into a new object set plus a matching
 * selection step, and shows both in that panel. The flag set through setClassIdsOnly switches the
 * next invocation from narrowing the panel's current object set to starting from a fresh
 * ObjectSet. actionPerformed clears the flag after use, so it must be set again right before each
 * such invocation.
 */
package com.zendeno.frontend.j.c.e.d.actions;

import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.heap.selection.sets.ObjectSet;
import com.zendeno.core.heap.selection.sets.AggregateObjectSet;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.frontend.views.heapwalker.steps.PackageSelectionStep;
import com.zendeno.frontend.views.heapwalker.steps.SelectionStep;
import com.zendeno.frontend.views.heapwalker.steps.ClassSelectionStep;
import com.zendeno.frontend.views.heapwalker.panels.HeapWalkerPanel;
import com.zendeno.frontend.views.heapwalker.panels.base.PanelAction;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class ShowObjectSetAction extends PanelAction {
   private HeapWalkerPanel view;
   /**
    * Read and then cleared by actionPerformed, but it stays set when the action returns early
    * because nothing is selected.
    */
   private boolean classIdsOnly;

   public ShowObjectSetAction(HeapWalkerPanel view) {
      super(view);
      this.view = view;
   }

   public void setClassIdsOnly(boolean classIdsOnly) {
      this.classIdsOnly = classIdsOnly;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      HeapAggregate[] aggregates = this.view.getSelectedAggregates();

      // With no selection the action returns before super.actionPerformed runs, so the base class
      // handling is skipped as well.
      if( aggregates == null ) {
         return;
      }
      super.actionPerformed( evt );

      // A PackageSelectionStep is used only when the panel aggregates by package and at least one
      // selected aggregate is a package group. A selection of plain classes at package level still
      // gets a ClassSelectionStep.
      boolean packageGrouping = false;
      if( this.view.getAggregationLevel() == AggregationLevel.PACKAGE ) {
         for( HeapAggregate harikari : aggregates ) {
            if( harikari instanceof HeapGroup.PackageGroup ) {
               packageGrouping = true;
               break;
            }
         }
      }

      SelectionStep model;
      if( packageGrouping ) {
         model = new PackageSelectionStep(aggregates, this.classIdsOnly, this.view.getHeapWalker().getModel());
      } else {
         model = new ClassSelectionStep(aggregates, this.classIdsOnly, this.view.getHeapWalker().getModel());
      }
      ObjectSet os;

      // In class id mode the new set holds the objects of the selected aggregates in the whole
      // heap: the arrays of a class are an aggregate of their own.
      if( this.classIdsOnly ) {
         os = new AggregateObjectSet(new ObjectSet(), Arrays.asList(aggregates), false);
      } else {
         os = new AggregateObjectSet(this.view.getObjectSet(), Arrays.asList(aggregates), false);
      }
      this.view.showObjectSet(os, model);

      // the class id mode only applies to a single invocation
      this.classIdsOnly = false;
   }
}
