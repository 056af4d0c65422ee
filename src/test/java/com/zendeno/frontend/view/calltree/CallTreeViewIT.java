/*
 * Opens a recorded snapshot in the profiler's GUI and drives its CPU call tree through the Swing
 * components. The Calls program is recorded once in a child JVM into the shared static directory.
 * Before each test the snapshot is opened with FrontendApplication, the new ProfilerWindow is
 * found, the CPU tab is selected and its call tree is located. All component access goes through
 * onEdt, which runs the work on the event dispatch thread and rethrows its failures on the test
 * thread. Modal dialogs are opened through modal, which queues the work without waiting and polls
 * for the window. Components are found by name or text, and tree nodes by their class name after
 * the last '$'.
 */
package com.zendeno.frontend.view.calltree;

import com.welneria.framework.gui.HeaderLabel;
import com.welneria.framework.gui.TextDisplay;
import com.zendeno.agent.java.JFalconRecorder;
import com.zendeno.agent.java.JvmtiRecordParameters;
import com.zendeno.core.data.CallTree;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.hidden.HiddenElementsDialog;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;
import com.zendeno.frontend.view.calltree.common.removal.RemoveModePanel;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodesDialog;
import com.zendeno.testing.Snapshots;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The call tree view with its backtraces, removed and hidden nodes, in the window opened on a
 * snapshot that the agent recorded.
 */
class CallTreeViewIT {
    @TempDir
    static File dir;
    static File snapshot;
    ProfilerWindow window;
    JTree tree;

    @BeforeAll
    static void record() throws Exception {
        // The inclusive filter is the outer class name followed by '$', which takes in all nested
        // classes: Calls, A, B, Work and Leaf.
        snapshot = Snapshots.record(dir, Calls.class.getName(), "recordCallTree=true\ninclusiveFilters=" + CallTreeViewIT.class.getName() + "$\n");
    }

    @BeforeEach
    void open() throws Exception {
        // Opens the snapshot in a new window. The scan that follows keeps the last ProfilerWindow
        // that is still displayable, because windows disposed by earlier tests are no longer
        // displayable.
        FrontendApplication.main(new String[] {snapshot.getPath()});
        onEdt(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof ProfilerWindow && frame.isDisplayable())
                    window = (ProfilerWindow) frame;
            }
            JTabbedPane groups = find(window, JTabbedPane.class, c -> "viewGroups".equals(c.getName()));
            // Selects the CPU group so that the call tree named callTree can be found.
            groups.setSelectedIndex(groups.indexOfTab("CPU"));
            tree = find(window, JTree.class, c -> "callTree".equals(c.getName()));
        });
    }

    @AfterEach
    void close() throws Exception {
        // Disposes the window, so the next test's frame scan skips it.
        onEdt(() -> window.dispose());
    }

    @Test
    void showsTheBacktracesOfANode() throws Exception {
        onEdt(() -> {
            // Work has two call sites, one under A and one under B. Backtraces for the node under
            // A merge both of them.
            tree.setSelectionPath(path(tree, "Calls", "A", "Work"));
            popup(tree, "Show Backtraces");
            JTree backtraces = find(window, JTree.class, c -> "analysisTree".equals(c.getName()) && c.isShowing());
            CallTreeNode root = (CallTreeNode) backtraces.getModel().getRoot();
            assertEquals(Work.class.getName(), root.getText());
            // Each child of the root is one call site, A or B, and the first child of each is
            // Calls.
            assertEquals(List.of("Calls", "Calls"), List.of(text(root.getChildAt(0).getChildAt(0)), text(root.getChildAt(1).getChildAt(0))));
            assertTrue(find(window, HeaderLabel.class, c -> c.isShowing()).getText().startsWith("<html>Merged backtraces for <b>2</b> call sites"));
            List<CallTree> calls = List.of(callTree(path(tree, "Calls", "A", "Work")), callTree(path(tree, "Calls", "B", "Work")));
            // The merged total is the sum of the values of the two Work nodes.
            assertEquals(calls.stream().mapToLong(CallTree::getValue).sum(), root.getCallTree().getValue());
            click("Self Time");
            // Self time per call is Work's value minus that of its first child, Leaf, which is its
            // only child. For example, a Work value of 500 with Leaf at 300 gives a self time of
            // 200.
            long self = calls.stream().mapToLong(call -> call.getValue() - call.getChild(0).getValue()).sum();
            assertEquals(self, ((CallTreeNode) backtraces.getModel().getRoot()).getCallTree().getValue());
            // Self time must be strictly between 0 and the total, because Leaf's sleep takes part
            // of Work's time.
            assertTrue(self > 0 && self < root.getCallTree().getValue());
            click("Call tree");
            // Going back to the call tree keeps the original selection.
            assertEquals(path(tree, "Calls", "A", "Work"), tree.getSelectionPath());
            assertTrue(tree.isShowing());
        });
    }

    @Test
    void showsTheAllocationsRecordedInANodesCalls() throws Exception {
        onEdt(() -> {
            tree.setSelectionPath(path(tree, "Calls", "A"));
            popup(tree, "Show Backtraces");
            String text = ((TextDisplay) allocationsLabel().getLabelFor()).getTextComponent().getText();
            // A allocates a StringBuilder, so its backtraces view shows a count and a byte total.
            assertTrue(text.matches("\\d+ allocations, \\d+ bytes"), text);
            click("Call tree");
            tree.setSelectionPath(path(tree, "Calls", "B"));
            popup(tree, "Show Backtraces");
        });
        onEdt(() -> {
            // B allocates nothing, so no label with the recorded allocations is showing.
            assertNull(allocationsLabel());
            click("Call tree");
        });
        // The Show Allocations dialog is modal, so it is opened through modal rather than onEdt,
        // which would block until the dialog closes.
        JDialog allocations = modal(() -> {
            tree.setSelectionPath(path(tree, "Calls", "A"));
            popup(tree, "Show Allocations");
        }, JDialog.class);
        onEdt(() -> {
            assertEquals("Allocations of " + A.class.getName(), allocations.getTitle());
            // The message lists each allocated class with its counts. For A it is only
            // StringBuilder.
            assertTrue(message(allocations).matches("java.lang.StringBuilder: \\d+ allocations, \\d+ bytes"), message(allocations));
            allocations.dispose();
        });
        JDialog none = modal(() -> {
            tree.setSelectionPath(path(tree, "Calls", "B"));
            // Clicks the Allocations button instead of using the popup. With B selected, the
            // answer is the dialog that reports no allocations.
            click("Allocations");
        }, JDialog.class);
        onEdt(() -> {
            assertEquals("No allocations were recorded in its calls.", message(none));
            none.dispose();
        });
    }

    /**
     * Returns null when no such label is showing, because find returns null when nothing matches.
     */
    JLabel allocationsLabel() {
        return find(window, JLabel.class, c -> c.isShowing() && "Recorded allocations:".equals(((JLabel) c).getText()));
    }

    static String message(JDialog dialog) {
        // Reads the message of the first JOptionPane in the dialog. String.valueOf turns a null
        // message into "null".
        return String.valueOf(find(dialog, JOptionPane.class, c -> true).getMessage());
    }

    @Test
    void removesRestoresHidesAndShowsNodes() throws Exception {
        onEdt(() -> tree.setSelectionPath(path(tree, "Calls", "A", "Work")));
        // Remove Node... opens a modal RemoveModePanel that asks which nodes to remove.
        RemoveModePanel removeMode = modal(() -> click("Remove Node..."), RemoveModePanel.class);
        onEdt(() -> {
            // With Sub-tree only, just the selected occurrence of Work is removed, so Work under B
            // is kept, as the next block checks.
            click(removeMode, "Sub-tree only");
            click(removeMode, "OK");
        });
        onEdt(() -> {
            assertNull(path(tree, "Calls", "A", "Work"));
            assertTrue(path(tree, "Calls", "B", "Work") != null);
        });
        RemovedNodesDialog removed = modal(() -> click("Restore"), RemovedNodesDialog.class);
        onEdt(() -> {
            JList<?> list = find(removed, JList.class, c -> true);
            list.setSelectedIndex(0);
            // Looks up the action bound to Ctrl+Shift+C in the list's input map and calls it
            // directly. The clipboard then holds the removed node's path: its class names, one per
            // line.
            Object key = list.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
            // The event id is past AWT's reserved id range.
            list.getActionMap().get(key).actionPerformed(new ActionEvent(list, AWTEvent.RESERVED_ID_MAX + 1, null));
            assertEquals(Calls.class.getName() + "\n" + A.class.getName() + "\n" + Work.class.getName(),
                    Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            // Pressing OK with the entry selected restores Calls > A > Work.
            click(removed, "OK");
        });
        onEdt(() -> {
            assertTrue(path(tree, "Calls", "A", "Work") != null);
            tree.setSelectionPath(path(tree, "Calls", "B"));
            // Here the popup is triggered on the mouse release.
            popup(tree, "Hide", MouseEvent.MOUSE_RELEASED);
            assertNull(path(tree, "Calls", "B"));
        });
        HiddenElementsDialog hidden = modal(() -> {
            // Row 0 is selected so that the popup opens on a node that is still visible.
            tree.setSelectionRow(0);
            popup(tree, "Show Hidden Elements...");
        }, HiddenElementsDialog.class);
        onEdt(() -> {
            find(hidden, JList.class, c -> true).setSelectedIndex(0);
            // Pressing OK with the first hidden element selected shows B again.
            click(hidden, "OK");
        });
        onEdt(() -> {
            assertTrue(path(tree, "Calls", "B") != null);
            // The Backtraces button replaces the call tree, and Call Tree brings it back.
            click("Backtraces");
            assertTrue(!tree.isShowing());
            click("Call Tree");
            assertTrue(tree.isShowing());
        });
    }

    @Test
    void theRunningMainLoopHoldsItsChildrensTime() throws Exception {
        onEdt(() -> {
            // The main loop of Calls was still running when the recording stopped. Its node's
            // value must be at least the sum of its children's values, and that sum must be above
            // 0.
            CallTree calls = callTree(path(tree, "Calls"));
            long children = 0;
            for (int i = 0; i < calls.getChildCount(); i++)
                children += calls.getChild(i).getValue();
            assertTrue(children > 0 && calls.getValue() >= children, calls.getValue() + " < " + children);
        });
    }

    /**
     * Like Runnable, but its work may throw checked exceptions.
     */
    interface GuiWork {
        void run() throws Exception;
    }

    /**
     * The one-element arrays carry what the lambda caught back out of it. An Exception is rethrown
     * before an AssertionError. Any other Error reaches the caller wrapped by invokeAndWait.
     */
    static void onEdt(GuiWork work) throws Exception {
        Exception[] failure = new Exception[1];
        AssertionError[] error = new AssertionError[1];
        EventQueue.invokeAndWait(() -> {
            try {
                work.run();
            } catch (Exception e) {
                failure[0] = e;
            } catch (AssertionError e) {
                error[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
        if (error[0] != null)
            throw error[0];
    }

    /** Starts the work that opens a modal dialog, and returns the dialog once it shows. */
    static <T extends Window> T modal(GuiWork work, Class<T> type) throws Exception {
        // invokeLater does not wait, because showing a modal dialog blocks until the dialog
        // closes. A checked exception is wrapped and thrown on the event thread, not on the test
        // thread.
        EventQueue.invokeLater(() -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Checks up to 100 times at 100 ms intervals, about 10 seconds, for a showing window of
        // the given type.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing())
                    return type.cast(window);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Searches depth first. A matching container is returned before any of its children. Returns
     * null when nothing matches.
     */
    static <T> T find(Container container, Class<T> type, Predicate<Component> test) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && test.test(component))
                return type.cast(component);
            T found = component instanceof Container ? find((Container) component, type, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    void click(String text) {
        click(window, text);
    }

    static void click(Container container, String text) {
        // Clicks the first showing button whose text is exactly the given one. If there is none,
        // find returns null and doClick throws NullPointerException.
        find(container, AbstractButton.class, c -> c.isShowing() && text.equals(((AbstractButton) c).getText())).doClick();
    }

    /** Opens the tree's popup menu on the selected node and clicks the item. */
    static void popup(JTree tree, String item) {
        popup(tree, item, MouseEvent.MOUSE_PRESSED);
    }

    /** @param trigger the mouse event that is the popup trigger: the press, or the release as on Windows */
    static void popup(JTree tree, String item, int trigger) {
        // Takes the bounds of the selected row. The tree needs a selection here, or getPathBounds
        // gets a null path.
        java.awt.Rectangle row = tree.getPathBounds(tree.getSelectionPath());
        // Sends a right-button event, marked as the popup trigger, 5 px inside the row.
        // dispatchEvent handles it at once on the current thread.
        tree.dispatchEvent(new MouseEvent(tree, trigger, 0, 0, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
        // Every window is searched, because the popup menu may show in a window of its own.
        for (Window window : Window.getWindows()) {
            JMenuItem menuItem = find(window, JMenuItem.class, c -> c.isShowing() && item.equals(((JMenuItem) c).getText()));
            if (menuItem != null) {
                menuItem.doClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** The path of the nodes of these classes, null if the tree has none. */
    static TreePath path(JTree tree, String... classes) {
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        TreePath path = new TreePath(node);
        for (String name : classes) {
            TreeNode parent = node;
            node = null;
            for (int i = 0; i < parent.getChildCount() && node == null; i++) {
                if (text(parent.getChildAt(i)).equals(name))
                    node = parent.getChildAt(i);
            }
            if (node == null)
                return null;
            path = path.pathByAddingChild(node);
        }
        return path;
    }

    static String text(TreeNode node) {
        String text = ((CallTreeNode) node).getText();
        // Keeps the part after the last '$'. For example, CallTreeViewIT$Work gives Work. A text
        // with no '$' is kept whole, since lastIndexOf returns -1 and the substring starts at 0.
        return text.substring(text.lastIndexOf('$') + 1);
    }

    static CallTree callTree(TreePath path) {
        return ((CallTreeNode) path.getLastPathComponent()).getCallTree();
    }

    /** Work is called from A and from B, and calls Leaf. */
    public static class Calls {
        /**
         * Starts a 2-second JVMTI recording named calls, then calls A and B in a loop for 3
         * seconds. The recording therefore ends while the loop is still running.
         */
        public static void main(String[] args) throws Exception {
            JvmtiRecordParameters parameters = new JvmtiRecordParameters();
            parameters.setRecordingTime(2);
            JFalconRecorder.recordJvmti(-1, "calls", parameters);
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                A.run();
                B.run();
            }
            // Keeps the child JVM alive after the loop while the snapshot is saved.
            Thread.sleep(60000);
        }
    }

    /** A allocates a StringBuilder, B nothing. */
    public static class A {
        /**
         * A new StringBuilder is assigned on each run, so every call of A allocates one object.
         */
        static StringBuilder buffer;

        static void run() throws InterruptedException {
            Work.run();
            buffer = new StringBuilder();
        }
    }

    public static class B {
        static void run() throws InterruptedException {
            Work.run();
        }
    }

    public static class Work {
        static void run() throws InterruptedException {
            Leaf.run();
            // Each call takes about 3 ms in Leaf plus 2 ms of Work's own sleep, so Work's self
            // time is the smaller part of its total.
            Thread.sleep(2);
        }
    }

    public static class Leaf {
        static void run() throws InterruptedException {
            // Leaf's 3 ms sleep is the time Work passes on to its only child.
            Thread.sleep(3);
        }
    }
}
