package com.zendeno.frontend.views.heapwalker;

import com.welneria.framework.gui.TreeRenderers;
import com.zendeno.agent.java.trigger.JFalconHprofAction;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.heap.SnapshotOptions;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.graph.tree.ObjectReferenceNode;
import com.zendeno.frontend.graph.tree.ReferenceChildNode;
import com.zendeno.frontend.ui.base.views.MapExportable;
import com.zendeno.frontend.views.heap.walker.references.ReferencesPanel;
import com.zendeno.frontend.views.heap.walker.references.graph.ClassGroupNode;
import com.zendeno.frontend.views.heap.walker.references.graph.GraphPanel;
import com.zendeno.frontend.views.heapwalker.panels.aggregates.AggregatesPanel;
import com.zendeno.frontend.views.heapwalker.panels.inspections.InspectionType;
import com.zendeno.frontend.views.heapwalker.panels.inspections.InspectionsPanel;
import com.zendeno.testing.Snapshots;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The heap walker on a heap dump that the agent's heap dump action wrote of Library.main.
 */
class HeapWalkerIT {
    @TempDir
    static File dir;
    static File dump;
    HeapWalker heapWalker;

    public static class Library {
        static Library instance;
        final String name = "city library";
        final int opened = 1900;
        final int[] visitors = new int[1000];
        final List<Book> books = new ArrayList<>();

        public static void main(String[] args) throws Exception {
            instance = new Library();
            for (int i = 0; i < 3; i++)
                instance.books.add(new Book("Book " + i, instance));
            new JFalconHprofAction("heap dump", false).execute();
            Thread.sleep(60000);
        }
    }

    public static class Book {
        final String title;
        final Library library;

        Book(String title, Library library) {
            this.title = title;
            this.library = library;
        }
    }

    @BeforeAll
    static void recordDump() throws Exception {
        dump = Snapshots.record(dir, Library.class.getName(), "");
        System.setProperty("user.home", dir.getPath());
    }

    @BeforeEach
    void open() throws Exception {
        FrontendApplication.main(new String[]{dump.getPath()});
        EventQueue.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames())
                if (frame instanceof ProfilerWindow && frame.isDisplayable())
                    heapWalker = (HeapWalker) ((JTabbedPane) ((ProfilerWindow) frame).getContentPane().getComponent(0)).getComponentAt(0);
        });
    }

    @AfterEach
    void close() throws Exception {
        EventQueue.invokeAndWait(() -> heapWalker.getProfilerWindow().dispose());
    }

    @Test
    void showsReferencesFieldValuesAndRetainedSizes() throws Exception {
        EventQueue.invokeAndWait(() -> {
            AggregatesPanel classes = heapWalker.getAggregatesPanel();
            select(classes, Book.class.getName());
            assertTrue(cell(classes.getTable(), 3).startsWith("\u2265 "));
            for (MouseListener listener : find(classes, "Calculate exact retained sizes").getMouseListeners())
                listener.mouseClicked(null);
            assertTrue(Character.isDigit(cell(classes.getTable(), 3).charAt(0)));
            select(classes, Library.class.getName());
            act(classes, "Use Selected Instances");

            JTree tree = heapWalker.getReferencesPanel(false).getTree();
            tree.expandRow(0);
            DefaultMutableTreeNode library = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            assertEquals("opened = 1900", text(tree, 1));
            assertEquals(List.of("books", "name", "visitors"), names(library).subList(1, 4));
            assertTrue(text(tree, 3).contains("\"city library\""), text(tree, 3));
            assertTrue(MapExportable.export((DefaultMutableTreeNode) tree.getModel().getRoot())
                    .contains("<primitiveData referenceType=\"field\" referenceName=\"opened\" value=\"1900\" />"));
            // the first book references the library again: a reference cycle
            DefaultMutableTreeNode node = library;
            for (String name : List.of("books", "elementData", "[0]", "library")) {
                tree.expandPath(new TreePath(node.getPath()));
                node = (DefaultMutableTreeNode) node.getChildAt(names(node).indexOf(name));
            }
            assertTrue(((ObjectReferenceNode) node).isIconVisible());
            Rectangle row = tree.getPathBounds(new TreePath(node.getPath()));
            assertTrue(tree.getToolTipText(new MouseEvent(tree, 0, 0, 0, row.x + 5, row.y + 5, 0, false)).contains("Reference cycle"));

            JTree incoming = heapWalker.getReferencesPanel(true).getTree();
            incoming.expandRow(0);
            // fields before static fields
            assertEquals(List.of("library of", "library of", "library of", "instance of"),
                    names((DefaultMutableTreeNode) ((DefaultMutableTreeNode) incoming.getModel().getRoot()).getChildAt(0)));
        });
    }

    @Test
    void buildsAGraphOfReferences() throws Exception {
        EventQueue.invokeAndWait(() -> {
            select(heapWalker.getAggregatesPanel(), Library.class.getName());
            act(heapWalker.getAggregatesPanel(), "Use Selected Instances");
            ((AbstractButton) find(heapWalker.getReferencesPanel(false), "Show In Graph")).doClick();
            GraphPanel graph = heapWalker.getGraphPanel();
            HeapObject library = graph.getNodes().get(0).getObject();
            click(graph, "Show Outgoing References");
            // the name, the books and the visitors
            assertEquals(4, graph.getNodes().size());
            click(graph, "Show Incoming References");
            assertEquals(8, graph.getNodes().size());
            HeapObject libraryClass = library.getObjectClass();
            HeapObject book = graph.getNodes().stream().map(ClassGroupNode::getObject).filter(o -> o.getClassName().equals(Book.class.getName())).findFirst().orElseThrow();
            click(graph, "Clear Graph");
            graph.addObject(libraryClass);
            graph.addObject(book);
            graph.select(libraryClass, book);
            click(graph, "Find Path Between Two Selected Nodes");
            // the class, its static field's library, the list, its array and the book
            assertEquals(5, graph.getNodes().size());
            graph.addObject(book.getObjectClass());
            click(graph, "Remove Unconnected Items");
            assertEquals(5, graph.getNodes().size());
            graph.select(book);
            click(graph, "Remove Item");
            assertEquals(4, graph.getNodes().size());
            graph.select(library);
            click(graph, "Remove All But Selected Item");
            assertEquals(List.of(library), graph.getNodes().stream().map(ClassGroupNode::getObject).toList());
            click(graph, "Clear Graph");
            assertEquals(0, graph.getNodes().size());
        });
    }

    @Test
    void listsTheInspectionsThatApplyToTheDump() throws Exception {
        EventQueue.invokeAndWait(() -> {
            InspectionsPanel inspections = (InspectionsPanel) ((JTabbedPane) heapWalker.getComponent(0)).getComponentAt(4);
            JTree tree = inspections.getTree();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < tree.getRowCount(); i++)
                rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
            // an HPROF dump holds array contents, so the array inspections apply too
            assertEquals(8 + 21, rows.size());
            tree.setSelectionRow(rows.indexOf("Sparse arrays"));
            assertTrue(inspections.getDetails().contains("Cutoff: 31 %"), inspections.getDetails());
            assertTrue(inspections.getDetails().contains("shallow size in bytes: 100"));
            assertFalse(InspectionType.SPARSE_ARRAYS.appliesTo(new SnapshotOptions(false, true)));
        });
    }

    @Test
    void showsTheObjectSetsOfSelectedClasses() throws Exception {
        EventQueue.invokeAndWait(() -> {
            AggregatesPanel classes = heapWalker.getAggregatesPanel();
            select(classes, Book.class.getName());
            act(classes, "Use Selected Instances");
            assertEquals(1, classes.getRows().size());
            assertEquals(3, classes.getRows().get(0).getInstanceCount());
            heapWalker.back();
            select(classes, Library.class.getName());
            act(classes, "Use Retained Objects");
            // the library, its list and array, its visitors and the books with their titles
            List<String> retained = new ArrayList<>();
            for (HeapAggregate row : classes.getRows())
                retained.add(row.getClassName(heapWalker.getModel().getClassIndex().getIds()) + " " + row.getInstanceCount());
            Collections.sort(retained);
            assertEquals(List.of("byte[ ] 3", Book.class.getName() + " 3", Library.class.getName() + " 1", "int[ ] 1",
                    "java.lang.Object[ ] 1", "java.lang.String 3", "java.util.ArrayList 1"), retained);
            select(classes, "java.lang.String");
            act(classes, "Use All Instances in the Heap");
            assertTrue(classes.getRows().get(0).getInstanceCount() > 1000);
        });
    }

    static void select(AggregatesPanel panel, String name) {
        List<HeapAggregate> rows = panel.getRows();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).getClassName(panel.getHeapWalker().getModel().getClassIndex().getIds()).equals(name))
                panel.getTable().setRowSelectionInterval(i, i);
    }

    static void act(AggregatesPanel panel, String name) {
        panel.getActions().stream().filter(a -> a.getValue(Action.NAME).equals(name)).findFirst().orElseThrow()
                .actionPerformed(new ActionEvent(panel, 0, name));
    }

    static void click(Container container, String text) {
        ((AbstractButton) find(container, text)).doClick();
    }

    static Component find(Container container, String text) {
        for (Component c : container.getComponents()) {
            if ((c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) || (c instanceof JLabel && ((JLabel) c).getText().contains(text)))
                return c;
            Component found = c instanceof Container ? find((Container) c, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    static String cell(JTable table, int column) {
        int row = table.getSelectedRow();
        return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
    }

    static String text(JTree tree, int row) {
        Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false);
        return c instanceof JLabel ? ((JLabel) c).getText() : ((TreeRenderers.TextProvider) tree.getCellRenderer()).getLabelText();
    }

    /**
     * The references through which the node's children are reached.
     */
    static List<String> names(DefaultMutableTreeNode node) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++)
            names.add(node.getChildAt(i) instanceof ReferenceChildNode ? ((ReferenceChildNode) node.getChildAt(i)).getReferenceLabel(true, false).getText() : "");
        return names;
    }
}
