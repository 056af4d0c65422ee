/*
 * Integration tests that record one heap dump of Library.main for the whole class, then open it in
 * the frontend before each test and drive the heap walker's tabs through Swing on the event
 * thread. Each test picks the heap walker out of the new profiler window and disposes that window
 * afterwards. The helpers at the end find components by type, text or predicate with a depth-first
 * search, select table rows by name, fire actions, press buttons and send mouse presses straight
 * to listeners. Results are read back from renderers, status labels, table rows and tree node
 * labels.
 */
package com.zendeno.frontend.views.heapwalker;

import com.welneria.framework.gui.TreeRenderers;
import com.zendeno.agent.java.trigger.JFalconHprofAction;
import com.zendeno.core.heap.SnapshotOptions;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.graph.tree.ObjectReferenceNode;
import com.zendeno.frontend.graph.tree.ReferenceChildNode;
import com.zendeno.frontend.ui.base.views.MapExportable;
import com.zendeno.frontend.views.heapwalker.panels.HeapWalkerPanel;
import com.zendeno.frontend.views.heapwalker.panels.inspections.InspectionType;
import com.zendeno.testing.Snapshots;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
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
    /**
     * Set anew by open() before each test and used by close() to dispose that test's window.
     */
    HeapWalker heapWalker;

    /**
     * The program whose heap is dumped; its fixed field values are what the tests look for in the
     * views.
     */
    public static class Library {
        static Library instance;
        /**
         * The concatenations with Integer.toString run at class initialization, so each entry is
         * its own String object, not a shared constant: two equal 25-character strings, two equal
         * 6-character strings and a zero-length Book array. calculatesInspections expects only the
         * longer pair to form a duplicate-strings group and expects Book[] among the zero-length
         * arrays.
         */
        static final Object[] shelves = {"catalogue of shelf " + Integer.toString(190000), "catalogue of shelf " + Integer.toString(190000),
                Integer.toString(190000), Integer.toString(190000), new Book[0]};
        final String name = "city library";
        final int opened = 1900;
        final int[] visitors = new int[1000];
        final List<Book> books = new ArrayList<>();

        /**
         * Builds the library with three books, each pointing back to it, runs the agent's heap
         * dump action, then keeps main from returning for 60 seconds.
         */
        public static void main(String[] args) throws Exception {
            instance = new Library();
            // Three books give the "Book 3" counts and the three "library of" incoming references
            // checked below, and each book's library field closes a reference cycle.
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

    /**
     * Runs once before all tests, so every test opens the same dump file.
     */
    @BeforeAll
    static void recordDump() throws Exception {
        dump = Snapshots.record(dir, Library.class.getName(), "");
    }

    @BeforeEach
    void open() throws Exception {
        // Starts the frontend with the dump path as its only argument; the window is then looked
        // up on the event thread.
        FrontendApplication.main(new String[]{dump.getPath()});
        EventQueue.invokeAndWait(() -> {
            // Only displayable profiler windows count, so windows disposed by earlier tests are
            // skipped; the heap walker is the first tab of the tabbed pane that is the content
            // pane's first component.
            for (Frame frame : Frame.getFrames())
                if (frame instanceof ProfilerWindow && frame.isDisplayable())
                    heapWalker = (HeapWalker) ((JTabbedPane) ((ProfilerWindow) frame).getContentPane().getComponent(0)).getComponentAt(0);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Disposing makes the window undisplayable, which keeps the next test's open() from
        // picking it up.
        EventQueue.invokeAndWait(() -> heapWalker.getProfilerWindow().dispose());
    }

    /**
     * The view in the heap walker's tab at the index: classes, outgoing and incoming references, graph, inspections.
     */
    Container view(int index) {
        // Tab order assumed by the tests: 0 classes, 1 outgoing, 2 incoming, 3 graph, 4
        // inspections.
        return (Container) ((JTabbedPane) heapWalker.getComponent(0)).getComponentAt(index);
    }

    @Test
    void showsReferencesFieldValuesAndRetainedSizes() throws Exception {
        // Every step runs inside invokeAndWait because it reads and changes Swing components.
        EventQueue.invokeAndWait(() -> {
            HeapWalkerPanel classes = (HeapWalkerPanel) view(0);
            JTable table = find(classes, JTable.class);
            select(classes, Book.class.getName());
            // Column 3 holds the retained size, which is shown with a leading "≥ " while it is
            // only a lower bound.
            assertTrue(cell(table, 3).startsWith("\u2265 "));
            // The listeners are called directly with a null event, so they must not need one.
            for (MouseListener listener : find(classes, "Calculate exact retained sizes").getMouseListeners())
                listener.mouseClicked(null);
            assertTrue(Character.isDigit(cell(table, 3).charAt(0)));
            select(classes, Library.class.getName());
            // Makes the selected Library instance the current object set, which the reference
            // trees then show.
            act(classes, "Use Selected Instances");

            JTree tree = find(view(1), JTree.class);
            // Expanding row 0 loads the library's children, so row 1 is its first child, the
            // primitive field opened.
            tree.expandRow(0);
            DefaultMutableTreeNode library = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            assertEquals("opened = 1900", text(tree, 1));
            // Index 0 is that primitive field, whose name is "" as it is not a ReferenceChildNode;
            // the references follow sorted by name.
            assertEquals(List.of("books", "name", "visitors"), names(library).subList(1, 4));
            // Rows so far: 0 library, 1 opened, 2 books, 3 name.
            assertTrue(text(tree, 3).contains("\"city library\""), text(tree, 3));
            assertTrue(MapExportable.export((DefaultMutableTreeNode) tree.getModel().getRoot())
                    .contains("<primitiveData referenceType=\"field\" referenceName=\"opened\" value=\"1900\" />"));
            // the first book references the library again: a reference cycle
            DefaultMutableTreeNode node = library;
            // Each step expands the current node first so its children are loaded before names()
            // looks up the next one: library, its ArrayList, its backing array, the first Book,
            // and that book's library.
            for (String name : List.of("books", "elementData", "[0]", "library")) {
                tree.expandPath(new TreePath(node.getPath()));
                node = (DefaultMutableTreeNode) node.getChildAt(names(node).indexOf(name));
            }
            // The last node is the library again, which is already an ancestor in the path.
            assertTrue(((ObjectReferenceNode) node).isCyclic());
            Rectangle row = tree.getPathBounds(new TreePath(node.getPath()));
            // A point 5 pixels inside the node's row bounds lands on the node for the tooltip
            // lookup.
            assertTrue(tree.getToolTipText(new MouseEvent(tree, 0, 0, 0, row.x + 5, row.y + 5, 0, false)).contains("Reference cycle"));

            JTree incoming = find(view(2), JTree.class);
            // Three books reach the library through their library field and the class through its
            // static instance field.
            incoming.expandRow(0);
            // fields before static fields
            assertEquals(List.of("library of", "library of", "library of", "instance of"),
                    names((DefaultMutableTreeNode) ((DefaultMutableTreeNode) incoming.getModel().getRoot()).getChildAt(0)));
        });
    }

    @Test
    void buildsAGraphOfReferences() throws Exception {
        EventQueue.invokeAndWait(() -> {
            select(view(0), Library.class.getName());
            act((HeapWalkerPanel) view(0), "Use Selected Instances");
            click(view(1), "Show In Graph");
            // The graph view's status label at its SOUTH edge reports each operation's result.
            Container graph = view(3);
            assertEquals("Added " + Library.class.getName(), status(graph));
            click(graph, "Show Outgoing References");
            // the name, the books and the visitors
            assertEquals("3 objects added, at most 25 for each selected object", status(graph));
            click(graph, "Show Incoming References");
            // the books and the class
            assertEquals("4 objects added, at most 25 for each selected object", status(graph));
            click(graph, "Clear Graph");
            // An empty graph shows a single space in the status label.
            assertEquals(" ", status(graph));
            // the library, and its first book below it
            click(view(1), "Show In Graph");
            JTree tree = find(view(1), JTree.class);
            tree.expandRow(0);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            for (String name : List.of("books", "elementData", "[0]")) {
                tree.expandPath(new TreePath(node.getPath()));
                node = (DefaultMutableTreeNode) node.getChildAt(names(node).indexOf(name));
            }
            tree.setSelectionPath(new TreePath(node.getPath()));
            click(view(1), "Show In Graph");
            Component canvas = find(graph, JScrollPane.class).getViewport().getView();
            // The pixel positions rely on the graph layout: the library at (20,20), the first book
            // at (20,64); the control mask adds to the selection.
            press(canvas, 20, 20, 0);
            press(canvas, 20, 64, InputEvent.CTRL_DOWN_MASK);
            click(graph, "Find Path Between Two Selected Nodes");
            // the library, its list, the list's array (two columns to the right) and the book
            assertEquals("A path of 3 references", status(graph));
            press(canvas, 20, 20, 0);
            // Keeps the library and the node at (820,20) selected, so the other two nodes of the
            // four-node path are removed.
            press(canvas, 820, 20, InputEvent.CTRL_DOWN_MASK);
            click(graph, "Remove All But Selected Item");
            assertEquals("2 objects removed", status(graph));
            press(canvas, 820, 20, 0);
            click(graph, "Remove Item");
            assertEquals("1 objects removed", status(graph));
            // nothing references the library any more
            click(graph, "Remove Unconnected Items");
            assertEquals("1 objects removed", status(graph));
            click(graph, "Clear Graph");
            assertEquals(" ", status(graph));
        });
    }

    @Test
    void listsTheInspectionsThatApplyToTheDump() throws Exception {
        EventQueue.invokeAndWait(() -> {
            JTree tree = find(view(4), JTree.class);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < tree.getRowCount(); i++)
                rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
            // an HPROF dump holds array contents, so the array inspections apply too
            assertEquals(8 + 21, rows.size());
            tree.setSelectionRow(rows.indexOf("Sparse arrays"));
            // Whitespace is collapsed so the checks do not depend on how the HTML details are
            // wrapped.
            String details = find(view(4), JEditorPane.class).getText().replaceAll("\\s+", " ");
            assertTrue(details.contains("Cutoff: 31 %"), details);
            assertTrue(details.contains("shallow size in bytes: 100"));
            assertFalse(InspectionType.SPARSE_ARRAYS.appliesTo(new SnapshotOptions(false, true)));
        });
    }

    @Test
    void showsTheObjectSetsOfSelectedClasses() throws Exception {
        EventQueue.invokeAndWait(() -> {
            HeapWalkerPanel classes = (HeapWalkerPanel) view(0);
            JTable table = find(classes, JTable.class);
            select(classes, Book.class.getName());
            act(classes, "Use Selected Instances");
            // The class table shrinks to the one Book row; column 1 is the instance count.
            assertEquals(1, table.getRowCount());
            assertEquals(3L, table.getValueAt(0, 1));
            // Back returns to the previous object set, the full class list, before the next
            // selection.
            heapWalker.back();
            select(classes, Library.class.getName());
            act(classes, "Use Retained Objects");
            // the library, its list and array, its visitors and the books with their titles
            assertEquals(List.of("byte[ ] 3", Book.class.getName() + " 3", Library.class.getName() + " 1", "int[ ] 1",
                    "java.lang.Object[ ] 1", "java.lang.String 3", "java.util.ArrayList 1"), rows(table));
            // the strings without the arrays of strings, and the byte arrays
            for (String name : List.of("java.lang.String", "byte[ ]")) {
                select(classes, name);
                // Counting all heap instances, not just retained ones, gives more than 1000
                // strings and byte arrays.
                act(classes, "Use All Instances in the Heap");
                assertEquals(1, table.getRowCount());
                assertTrue((Long) table.getValueAt(0, 1) > 1000);
                heapWalker.back();
            }
        });
    }

    @Test
    void calculatesInspections() throws Exception {
        EventQueue.invokeAndWait(() -> {
            JTable table = find(view(0), JTable.class);
            // A null option leaves the inspection's default settings.
            inspect(InspectionType.DUPLICATE_STRINGS, null);
            // strings shorter than the threshold of 20 are in no group
            Container groups = (Container) ((BorderLayout) heapWalker.getLayout()).getLayoutComponent(BorderLayout.NORTH);
            // The 6-character "190000" strings are below the length threshold, so no group starts
            // with them.
            assertFalse(rows(find(groups, JTable.class)).stream().anyMatch(row -> row.startsWith("\"190000\"")));
            select(groups, "\"catalogue of shelf 190000\"");
            assertEquals(List.of("java.lang.String 2"), rows(table));
            // Two steps back: one from the group's object set, one from the inspection's result.
            heapWalker.back();
            heapWalker.back();
            inspect(InspectionType.ZERO_LENGTH_ARRAYS, null);
            assertTrue(rows(table).contains(Book.class.getName() + "[ ] 1"));
            // Only the zero-length Book array is expected among array rows; byte, int and char
            // arrays must not appear.
            rows(table).forEach(row -> assertFalse(row.matches("(byte|int|char)\\[ ].*"), row));
            heapWalker.back();
            select(view(0), Library.class.getName());
            act((HeapWalkerPanel) view(0), "Use Retained Objects");
            // The option names the superclass whose derived instances are kept.
            inspect(InspectionType.DERIVED_INSTANCES, "java.util.AbstractCollection");
            assertEquals(List.of("java.util.ArrayList 1"), rows(table));
            heapWalker.back();
            inspect(InspectionType.CUSTOM_FILTER, "return object.getClassName().endsWith(\"Book\");");
            assertEquals(List.of(Book.class.getName() + " 3"), rows(table));
            // Code that does not compile shows the compiler's message in a text area of the
            // inspections view.
            inspect(InspectionType.CUSTOM_FILTER, "return nothing;");
            assertTrue(find(view(4), c -> c instanceof JTextArea && ((JTextArea) c).getText().contains("cannot find symbol")) != null);
        });
    }

    /**
     * Selects the tree row whose text equals the type's name, with the last match winning, sets
     * the option text only when one is given, then presses Calculate.
     */
    void inspect(InspectionType type, String option) {
        JTree tree = find(view(4), JTree.class);
        for (int i = 0; i < tree.getRowCount(); i++)
            if (tree.getPathForRow(i).getLastPathComponent().toString().equals(type.toString()))
                tree.setSelectionRow(i);
        if (option != null)
            find(view(4), JTextArea.class).setText(option);
        click(view(4), "Calculate");
    }

    /**
     * Each row becomes "name count"; sorting makes the comparison independent of table order.
     */
    static List<String> rows(JTable table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++)
            rows.add(table.getValueAt(i, 0) + " " + table.getValueAt(i, 1));
        Collections.sort(rows);
        return rows;
    }

    /**
     * Matches on column 0 with equals; if no row matches, the selection stays as it was.
     */
    static void select(Container panel, String name) {
        JTable table = find(panel, JTable.class);
        for (int i = 0; i < table.getRowCount(); i++)
            if (table.getValueAt(i, 0).equals(name))
                table.setRowSelectionInterval(i, i);
    }

    /**
     * orElseThrow fails the test when the panel has no action with that name.
     */
    static void act(HeapWalkerPanel panel, String name) {
        panel.getActions().stream().filter(a -> a.getValue(Action.NAME).equals(name)).findFirst().orElseThrow()
                .actionPerformed(new ActionEvent(panel, 0, name));
    }

    /**
     * Fails with a ClassCastException if the text matched a label rather than a button.
     */
    static void click(Container container, String text) {
        ((AbstractButton) find(container, text)).doClick();
    }

    /**
     * Calls the listeners directly with a single-click press event instead of posting it to the
     * event queue.
     */
    static void press(Component component, int x, int y, int modifiers) {
        for (MouseListener listener : component.getMouseListeners())
            listener.mousePressed(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false));
    }

    static String status(Container graph) {
        return ((JLabel) ((BorderLayout) graph.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText();
    }

    /**
     * Buttons match on exact text, labels on a substring of theirs.
     */
    static Component find(Container container, String text) {
        return find(container, c -> (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) || (c instanceof JLabel && ((JLabel) c).getText().contains(text)));
    }

    static <T> T find(Container container, Class<T> type) {
        return type.cast(find(container, type::isInstance));
    }

    /**
     * Depth-first and preorder, so the first match in component order wins; null when nothing
     * matches.
     */
    static Component find(Container container, Predicate<Component> test) {
        for (Component c : container.getComponents()) {
            if (test.test(c))
                return c;
            Component found = c instanceof Container ? find((Container) c, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Renders the cell in the selected row so the text is the renderer's formatted output, not the
     * raw value.
     */
    static String cell(JTable table, int column) {
        int row = table.getSelectedRow();
        return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
    }

    static String text(JTree tree, int row) {
        // Renders the row as unselected, expanded, a leaf and without focus; when the renderer
        // does not return a JLabel, its TextProvider supplies the label text instead.
        Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false);
        return c instanceof JLabel ? ((JLabel) c).getText() : ((TreeRenderers.TextProvider) tree.getCellRenderer()).getLabelText();
    }

    /**
     * The references through which the node's children are reached.
     */
    static List<String> names(DefaultMutableTreeNode node) {
        // Children that are not reference nodes get "" so each list index stays equal to its child
        // index, which the indexOf lookups in the tests rely on.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++)
            names.add(node.getChildAt(i) instanceof ReferenceChildNode ? ((ReferenceChildNode) node.getChildAt(i)).getReferenceLabel(true, false).getText() : "");
        return names;
    }
}
