/*
 * Keeps a list of object nodes placed on a grid of columns and rows, the references among them as
 * edges, and a selection, and paints all of it on a canvas. addObject places a node at column 0.
 * Following references places nodes one column left (incoming) or right (outgoing) of each
 * selected node, and findPath lays a chain out left to right. addNode reuses an existing node for
 * the same object and links a new node in both directions to every node already present. Removals
 * drop nodes together with their edges and their selection. After each change the status text is
 * set and the canvas is revalidated and repainted. Columns can go negative, so x positions are
 * shifted by the smallest column.
 */
package com.zendeno.frontend.views.heap.walker.references.graph;

import com.zendeno.core.data.HeapObject;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.frontend.graph.actions.ClearGraphAction;
import com.zendeno.frontend.graph.actions.FindPathAction;
import com.zendeno.frontend.graph.actions.RemoveAllButSelectedAction;
import com.zendeno.frontend.graph.actions.RemoveItemAction;
import com.zendeno.frontend.graph.actions.RemoveUnconnectedAction;
import com.zendeno.frontend.graph.actions.ShowIncomingReferencesAction;
import com.zendeno.frontend.graph.actions.ShowOutgoingReferencesAction;
import com.zendeno.frontend.graph.tree.ObjectNodeRenderer;
import com.zendeno.frontend.ui.base.actions.ActionBase;
import com.zendeno.frontend.ui.base.actions.ReferenceDirectionAction;
import com.zendeno.frontend.views.heapwalker.HeapModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * A graph of objects and the references between them, which the user builds from objects of the
 * reference views by following references, finding paths and removing nodes.
 */
public class GraphPanel extends JPanel {
    /**
     * WIDTH and HEIGHT size a node's box, COLUMN and ROW are the grid pitch in pixels, and
     * MAX_REFERENCES caps the distinct referrers or targets added for each selected node per step.
     */
    private static final int WIDTH = 320, HEIGHT = 24, COLUMN = 400, ROW = 44, MAX_REFERENCES = 25;

    private final HeapModel model;
    /**
     * List order decides painting order and which node wins a click where boxes overlap (the first
     * match).
     */
    private final List<ClassGroupNode> nodes = new ArrayList<>();
    /**
     * Each edge is {from node, to node, reference name}; there is one edge for each reference, so
     * two fields that point to the same object give two edges.
     */
    private final List<Object[]> edges = new ArrayList<>();
    /**
     * Insertion order matters: findPath takes its two ends in this order, and a click toggles
     * membership.
     */
    private final Set<ClassGroupNode> selection = new LinkedHashSet<>();
    private final ObjectNodeRenderer renderer;
    private final JTree rendererTree = new JTree();
    private final CellRendererPane rendererPane = new CellRendererPane();
    private final JLabel status = new JLabel(" ");
    private final JComponent canvas = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            paintGraph(g);
        }

        @Override
        public Dimension getPreferredSize() {
            // Spans the columns from the smallest to the largest: columns -1 to 2 give 4 × 400 =
            // 1600 pixels. An empty graph gets one column and one row.
            int columns = nodes.stream().mapToInt(n -> n.column).max().orElse(0) - minColumn() + 1;
            return new Dimension(columns * COLUMN, (nodes.stream().mapToInt(n -> n.row).max().orElse(0) + 1) * ROW + 10);
        }
    };

    public GraphPanel(HeapModel model) {
        super(new BorderLayout());
        this.model = model;
        renderer = new ObjectNodeRenderer(model, () -> true);
        ReferenceDirectionAction incoming = new ShowIncomingReferencesAction();
        incoming.setHandler(e -> showReferences(incoming));
        ReferenceDirectionAction outgoing = new ShowOutgoingReferencesAction();
        outgoing.setHandler(e -> showReferences(outgoing));
        ActionBase path = new FindPathAction(), remove = new RemoveItemAction(), unconnected = new RemoveUnconnectedAction(),
                allButSelected = new RemoveAllButSelectedAction();
        path.setHandler(e -> findPath());
        remove.setHandler(e -> remove(new ArrayList<>(selection)));
        // Unconnected means the node appears in no edge, in either role.
        unconnected.setHandler(e -> remove(nodes.stream().filter(n -> edges.stream().noneMatch(edge -> edge[0] == n || edge[1] == n)).toList()));
        allButSelected.setHandler(e -> remove(nodes.stream().filter(n -> !selection.contains(n)).toList()));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 2));
        for (Action action : new Action[]{incoming, outgoing, path, remove, unconnected, allButSelected, new ClearGraphAction(this)}) {
            // A toggleable action gets a toggle button so that its state stays visible.
            AbstractButton button = action instanceof ActionBase && ((ActionBase) action).isToggleable() ? new JToggleButton(action) : new JButton(action);
            if (action.getValue("largeIcon") != null)
                button.setIcon((Icon) action.getValue("largeIcon"));
            button.setHorizontalAlignment(JButton.LEFT);
            buttons.add(button);
        }
        JPanel west = new JPanel(new BorderLayout());
        west.add(buttons, BorderLayout.NORTH);
        add(west, BorderLayout.WEST);
        // The renderer pane needs the canvas as its parent to paint the renderer components.
        canvas.add(rendererPane);
        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Hit-tests the click against each node's box at its current grid position.
                ClassGroupNode node = nodes.stream().filter(n -> e.getX() >= x(n) && e.getX() < x(n) + WIDTH && e.getY() >= y(n) && e.getY() < y(n) + HEIGHT)
                        .findFirst().orElse(null);
                // A click without Ctrl replaces the selection, so a click on empty space clears
                // it; with Ctrl the clicked node is toggled.
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0)
                    selection.clear();
                if (node != null && !selection.remove(node))
                    selection.add(node);
                canvas.repaint();
            }
        });
        add(new JScrollPane(canvas));
        add(status, BorderLayout.SOUTH);
    }

    /**
     * Adds the object to the graph, unless it is there, and selects it.
     */
    public void addObject(HeapObject object) {
        // Column 0 applies only to a new node; an object already in the graph keeps its place and
        // is only selected.
        select(addNode(object, 0));
        changed("Added " + object.getLabel(false));
    }

    private void select(ClassGroupNode node) {
        selection.clear();
        selection.add(node);
    }

    public void clearGraph() {
        nodes.clear();
        edges.clear();
        selection.clear();
        changed(" ");
    }

    /**
     * The node of the object; a new one goes to the end of the column, with the references between
     * it and the other nodes.
     */
    private ClassGroupNode addNode(HeapObject object, int column) {
        // Matches objects by identity (==), not by equals.
        for (ClassGroupNode node : nodes)
            if (node.getObject() == object)
                return node;
        // The next free row is one below the column's lowest node, or 0 for an empty column: rows
        // 0 and 2 give 3. Gaps left by removed nodes are not refilled.
        int row = nodes.stream().filter(n -> n.column == column).mapToInt(n -> n.row + 1).max().orElse(0);
        ClassGroupNode added = new ClassGroupNode(object, model, column, row);
        nodes.add(added);
        // The loop also reaches the new node itself, so a self-reference gives an edge from the
        // node to itself; every other node is checked in both directions.
        for (ClassGroupNode node : nodes) {
            addEdges(node, added);
            if (node != added)
                addEdges(added, node);
        }
        return added;
    }

    private void addEdges(ClassGroupNode from, ClassGroupNode to) {
        // Row 0 holds the target indices and row 1 the matching reference data, which supplies the
        // edge's label.
        int[][] references = model.getSnapshot().getReferences(from.getObject().getIndex());
        for (int k = 0; k < references[0].length; k++)
            if (references[0][k] == to.getObject().getIndex())
                edges.add(new Object[]{from, to, from.getObject().getReferenceInfo(references[1][k], false, false).getName()});
    }

    private void showReferences(ReferenceDirectionAction action) {
        HeapSnapshot snapshot = model.getSnapshot();
        // Node count before adding, so the status can report how many nodes are new.
        int added = nodes.size();
        for (ClassGroupNode node : new ArrayList<>(selection)) {
            int index = node.getObject().getIndex();
            if (action.isIncoming())
                for (int referrer : Arrays.stream(snapshot.getReferrers(index)[0]).distinct().limit(MAX_REFERENCES).toArray())
                    addNode(snapshot.getObject(referrer), node.column - 1);
            if (action.isOutgoing())
                for (int target : Arrays.stream(snapshot.getReferences(index)[0]).distinct().limit(MAX_REFERENCES).toArray())
                    addNode(snapshot.getObject(target), node.column + 1);
        }
        // Objects already in the graph are not counted, so the number can be lower than the
        // references followed.
        changed((nodes.size() - added) + " objects added, at most " + MAX_REFERENCES + " for each selected object");
    }

    private void findPath() {
        // A path needs exactly two ends, so any other selection size only sets a hint.
        if (selection.size() != 2) {
            changed("Select two objects to find a path between them.");
            return;
        }
        // The ends come out in the order they were selected.
        ClassGroupNode[] ends = selection.toArray(new ClassGroupNode[2]);
        HeapSnapshot snapshot = model.getSnapshot();
        int[] path = snapshot.findPath(ends[0].getObject().getIndex(), ends[1].getObject().getIndex());
        ClassGroupNode start = ends[0];
        // With no chain from the first end to the second, tries the reverse direction; start
        // records the end the path begins at.
        if (path == null) {
            path = snapshot.findPath(ends[1].getObject().getIndex(), ends[0].getObject().getIndex());
            start = ends[1];
        }
        if (path == null) {
            changed("There is no chain of references between the two objects.");
            return;
        }
        selection.clear();
        // Lays the path out one column per step from the start's column: a path of 3 objects fills
        // columns c, c+1 and c+2 and reports 2 references. Nodes already present keep their place,
        // and the selection becomes the path.
        for (int k = 0; k < path.length; k++)
            selection.add(addNode(snapshot.getObject(path[k]), start.column + k));
        changed("A path of " + (path.length - 1) + " references");
    }

    private void remove(List<ClassGroupNode> removed) {
        nodes.removeAll(removed);
        removed.forEach(selection::remove);
        // Drops edges that touch a removed node, so painting never draws to a node that is gone.
        edges.removeIf(edge -> removed.contains(edge[0]) || removed.contains(edge[1]));
        changed(removed.size() + " objects removed");
    }

    private void changed(String message) {
        status.setText(message);
        // Revalidation is needed because the preferred size depends on the nodes, and the scroll
        // pane must learn the new size.
        canvas.revalidate();
        canvas.repaint();
    }

    private int minColumn() {
        return nodes.stream().mapToInt(n -> n.column).min().orElse(0);
    }

    private int x(ClassGroupNode node) {
        // Shifts the smallest column to x = 10: with columns from -2 upward, column -2 starts at
        // 10 and column 0 at 810.
        return (node.column - minColumn()) * COLUMN + 10;
    }

    private int y(ClassGroupNode node) {
        return node.row * ROW + 10;
    }

    private void paintGraph(Graphics g) {
        g.setColor(UIManager.getColor("Label.foreground"));
        for (Object[] edge : edges) {
            ClassGroupNode from = (ClassGroupNode) edge[0], to = (ClassGroupNode) edge[1];
            // Each edge runs from the middle of the source box's right side to the middle of the
            // target box's left side.
            int x1 = x(from) + WIDTH, y1 = y(from) + HEIGHT / 2, x2 = x(to), y2 = y(to) + HEIGHT / 2;
            g.drawLine(x1, y1, x2, y2);
            // Arrowhead 7 pixels long and 8 wide, pointing right at the target's left side.
            g.fillPolygon(new int[]{x2, x2 - 7, x2 - 7}, new int[]{y2, y2 - 4, y2 + 4}, 3);
            // The label starts 20 pixels left of the line's midpoint and 3 above it.
            g.drawString((String) edge[2], (x1 + x2) / 2 - 20, (y1 + y2) / 2 - 3);
        }
        // Nodes are painted after the edges, so their boxes cover the lines.
        for (ClassGroupNode node : nodes) {
            boolean selected = selection.contains(node);
            // Rendered as an unexpanded leaf so that the renderer draws no expansion state.
            JComponent c = (JComponent) renderer.getTreeCellRendererComponent(rendererTree, node, selected, false, true, 0, false);
            rendererPane.paintComponent(g, c, canvas, x(node), y(node), WIDTH, HEIGHT, true);
            g.setColor(UIManager.getColor(selected ? "Tree.selectionBackground" : "Label.disabledForeground"));
            g.drawRect(x(node), y(node), WIDTH, HEIGHT);
            // Restores the text color for the next node's drawing.
            g.setColor(UIManager.getColor("Label.foreground"));
        }
    }
}
