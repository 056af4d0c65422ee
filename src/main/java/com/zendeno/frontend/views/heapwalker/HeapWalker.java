/*
 * Builds the heap walker's tabs over one HeapModel and keeps the history of object sets as two
 * parallel lists, objectSets and steps, where index i of steps holds the step that reached the set
 * at index i. showObjectSet pushes an entry and back pops one. Both then run objectSetChanged,
 * which rewrites the header, shows the back link only while more than one entry exists, and tells
 * the classes panel, both references panels and the groups panel to reload. The graph tab gets
 * objects only through showInGraph, and the inspections tab reads the current set when it
 * calculates.
 */
package com.zendeno.frontend.views.heapwalker;

import com.welneria.framework.gui.LinkLabel;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.selection.sets.ObjectSet;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.views.heap.walker.references.ReferencesPanel;
import com.zendeno.frontend.views.heap.walker.references.graph.GraphPanel;
import com.zendeno.frontend.views.heapwalker.panels.aggregates.AggregatesPanel;
import com.zendeno.frontend.views.heapwalker.panels.inspections.InspectionGroupsPanel;
import com.zendeno.frontend.views.heapwalker.panels.inspections.InspectionsPanel;
import com.zendeno.frontend.views.heapwalker.steps.SelectionStep;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The heap walker: views of a heap dump's current object set (its classes, the references of its
 * objects), a graph of references and the inspections, with the history of the steps that
 * selected the object set.
 */
public class HeapWalker extends ViewGroup {
    private final HeapModel model;
    private final List<ObjectSet> objectSets = new ArrayList<>();
    private final List<SelectionStep> steps = new ArrayList<>();
    private final JLabel description = new JLabel();
    private final LinkLabel back = new LinkLabel("Back", e -> back());
    private final AggregatesPanel aggregates;
    private final ReferencesPanel outgoing;
    private final ReferencesPanel incoming;
    private final GraphPanel graph;
    private final InspectionGroupsPanel groups;

    public HeapWalker(ProfilerWindow window, HeapSnapshot snapshot) {
        super(window, "Heap Walker");
        model = new HeapModel(snapshot);
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
        header.add(description);
        header.add(back);
        addView("Classes", aggregates = new AggregatesPanel(this));
        addView("Outgoing References", outgoing = new ReferencesPanel(this, false));
        addView("Incoming References", incoming = new ReferencesPanel(this, true));
        addView("Graph", graph = new GraphPanel(model));
        addView("Inspections", new InspectionsPanel(this));
        JPanel north = new JPanel(new BorderLayout());
        north.add(header, BorderLayout.NORTH);
        north.add(groups = new InspectionGroupsPanel(this, aggregates));
        add(north, BorderLayout.NORTH);
        // Seeds the history with an empty ObjectSet and no step, which the header reports as the
        // whole heap dump. This must run after every panel field is assigned, since
        // objectSetChanged calls those panels.
        showObjectSet(new ObjectSet(), null);
    }

    public HeapModel getModel() {
        return model;
    }

    public ObjectSet getObjectSet() {
        // The current set is the last entry of the history, which the constructor seeds so that
        // the history is not empty at the start.
        return objectSets.get(objectSets.size() - 1);
    }

    /**
     * The step that reached the object set of the history.
     */
    public SelectionStep getStep(ObjectSet objectSet) {
        // lastIndexOf picks the latest entry when the same set was pushed more than once. The set
        // must be in the history, since an index of -1 fails in steps.get.
        return steps.get(objectSets.lastIndexOf(objectSet));
    }

    /**
     * Makes the set the current object set, reached by the step (null for the whole heap).
     */
    public void showObjectSet(ObjectSet objectSet, SelectionStep step) {
        objectSets.add(objectSet);
        steps.add(step);
        objectSetChanged();
    }

    /**
     * Goes back to the object set before the current one.
     */
    public void back() {
        // Pops the same index from both lists so that they stay parallel.
        objectSets.remove(objectSets.size() - 1);
        steps.remove(steps.size() - 1);
        objectSetChanged();
    }

    public void showInGraph(List<HeapObject> objects) {
        // Each object is added to the graph before the graph's tab is brought to the front; the
        // view group's first component is taken to be its tabbed pane.
        objects.forEach(graph::addObject);
        ((JTabbedPane) getComponent(0)).setSelectedComponent(graph);
    }

    public void showClasses() {
        ((JTabbedPane) getComponent(0)).setSelectedComponent(aggregates);
    }

    private void objectSetChanged() {
        int count = getObjectSet().getObjects(model.getSnapshot()).length;
        // Null steps, such as the seeded root, are skipped. With steps null, A and B described as
        // "x" and "y", and 120 objects in the current set, the header reads "120 objects: x > y".
        String path = steps.stream().filter(Objects::nonNull).map(SelectionStep::getDescription).collect(Collectors.joining(" > "));
        description.setText(count + " objects" + (path.isEmpty() ? " (all objects of the heap dump)" : ": " + path));
        back.setVisible(objectSets.size() > 1);
        aggregates.objectSetChanged();
        outgoing.objectSetChanged();
        incoming.objectSetChanged();
        groups.objectSetChanged();
    }
}
