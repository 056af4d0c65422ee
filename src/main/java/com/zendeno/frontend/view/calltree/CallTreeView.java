/*
 * Shows the CPU call tree that the session returns for one command, read once when the panel is
 * made, with a second card for the backtraces of a chosen node. buildTree makes the shown tree
 * again from the model's root tree each time removed nodes change, a node is hidden, or hidden
 * elements are shown again. Removal is applied to the call tree data itself, while hiding only
 * leaves children out as tree nodes are added. showBacktraces puts a new backtraces view into the
 * analysis card, and navigate goes back from an element's path to a tree node. The panel serves as
 * data source and host for those analysis views.
 */
package com.zendeno.frontend.view.calltree;

import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.data.CpuCallTreeData;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.hidden.HiddenElementsDialog;
import com.zendeno.frontend.hidden.HiddenNodeWrapper;
import com.zendeno.frontend.ui.base.HostView;
import com.zendeno.frontend.view.calltree.analysis.AnalysisView;
import com.zendeno.frontend.view.calltree.analysis.BacktracesView;
import com.zendeno.frontend.view.calltree.analysis.ViewHost;
import com.zendeno.frontend.view.calltree.analysis.ViewToolbar;
import com.zendeno.frontend.view.calltree.analysis.elements.CallTreeElement;
import com.zendeno.frontend.view.calltree.analysis.elements.DataSource;
import com.zendeno.frontend.view.calltree.analysis.elements.ElementWrapper;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;
import com.zendeno.frontend.view.calltree.common.HiddenElementsView;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.common.ViewSelector;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The call tree that the agent recorded (a snapshot's, or a live agent's so far), with its
 * backtraces: a view selector switches between the tree and the backtraces of the node last
 * chosen. Nodes can be removed (their time is taken from their callers) and hidden.
 */
public class CallTreeView extends JPanel implements DataSource, HiddenElementsView, ViewHost, HostView {
    /**
     * Gives the profiler window, and is passed to each backtraces view.
     */
    private final ViewContext context;
    private final ProfilerModel model;
    // when a live agent's tree was read, null for a snapshot's
    private final String timeLabel;
    /**
     * Shared with the analysis views through getRemovedNodes; its listener, added in the
     * constructor, rebuilds the tree and updates the current analysis.
     */
    private final RemovedNodes removedNodes = new RemovedNodes();
    /**
     * Affects only this view's tree nodes, never the model; matches go through
     * HiddenNodeWrapper.matches, and duplicates are checked with equals.
     */
    private final List<HiddenNodeWrapper> hiddenElements = new ArrayList<>();
    /**
     * Has a null root until the constructor's call to buildTree sets one.
     */
    private final JTree tree = new JTree(new DefaultTreeModel(null));
    private final ElementWrapper wrapper = new ElementWrapper(tree, this, null);
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JPanel analysisPanel = new JPanel(new BorderLayout());
    /**
     * The card names "tree" and "analysis" must be the same as those given to cardPanel.add in the
     * constructor.
     */
    private final Action callTreeAction = new AbstractAction("Call Tree") {
        public void actionPerformed(ActionEvent e) {
            cards.show(cardPanel, "tree");
        }
    };
    private final Action backtracesAction = new AbstractAction("Backtraces") {
        public void actionPerformed(ActionEvent e) {
            cards.show(cardPanel, "analysis");
        }
    };
    /**
     * Must be declared after both actions: init runs while this field is set, and List.of throws
     * on a null element, so an earlier declaration would fail.
     */
    private final ViewSelector selector = new ViewSelector() {
        {
            init();
        }

        protected List getActions() {
            return List.of(callTreeAction, backtracesAction);
        }

        protected boolean isScreenMode() {
            return true;
        }
    };
    /**
     * Null until the first showBacktraces; after that, the backtraces view that is shown.
     */
    private AnalysisView<?, ?> analysis;

    public CallTreeView(ViewContext context) {
        super(new BorderLayout());
        this.context = context;
        // a snapshot's recorded tree, or what a live agent has recorded so far
        CpuCallTreeData calls = (CpuCallTreeData) context.getProfilerWindow().getSession().execute(Command.CPU_CALL_TREE);
        model = new ProfilerModel(calls.getCallStackTree(), calls.getNames());
        // The time at which a live agent's tree was read, in the default locale's format; it is
        // passed into every CallTreeElement made here.
        timeLabel = context.getProfilerWindow().getSession().isLive() ? DateFormat.getDateTimeInstance().format(new Date()) : null;
        ViewToolbar toolbar = new ViewToolbar(this);
        tree.setName("callTree");
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new StyledTreeCellRenderer() {
            @Override
            protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                                int row, boolean hasFocus) {
                super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
                // One renderer draws every row, so the style ranges of the row drawn before are
                // cleared first.
                clearStyleRanges();
                setIcon(((CallTreeNode) value).getNodeIcon());
                StyledLabelBuilder.setStyledText(this, ((CallTreeNode) value).getStyledText());
            }
        });
        // The popup trigger comes on press on some platforms and on release on others, so both
        // events are handled by mousePressed.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                mousePressed(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // Selects the row under the pointer, so Hide and the wrapper's action work on
                    // that node.
                    tree.setSelectionRow(tree.getRowForLocation(e.getX(), e.getY()));
                    MenuBuilder menu = new MenuBuilder();
                    menu.addItem(wrapper.getAction(), MenuBuilder.VIEW_GROUP);
                    menu.addItem(new AbstractAction("Hide") {
                        public void actionPerformed(ActionEvent e) {
                            hideSelectedNode();
                        }
                    }, MenuBuilder.VIEW_GROUP);
                    menu.addItem(new AbstractAction("Show Hidden Elements...") {
                        public void actionPerformed(ActionEvent e) {
                            HiddenElementsDialog dialog = new HiddenElementsDialog(getFrontend(), CallTreeView.this);
                            // A null result leaves the hidden elements as they are.
                            List<HiddenNodeWrapper> shown = dialog.select(getHiddenElements());
                            if (shown != null)
                                dialog.getView().showElements(shown);
                        }
                    }, MenuBuilder.VIEW_GROUP);
                    toolbar.addMenuItems(menu);
                    menu.createPopupMenu().show(tree, e.getX(), e.getY());
                }
            }
        });
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(toolbar, BorderLayout.NORTH);
        treePanel.add(new JScrollPane(tree));
        cardPanel.add(treePanel, "tree");
        analysisPanel.add(new JLabel("Choose Show Backtraces on a node of the call tree", SwingConstants.CENTER));
        cardPanel.add(analysisPanel, "analysis");
        add(selector, BorderLayout.NORTH);
        add(cardPanel);
        // Passes false so the node view keeps its state while the analysis is calculated again.
        removedNodes.addListener(() -> {
            buildTree();
            if (analysis != null)
                analysis.update(false);
        });
        buildTree();
    }

    /**
     * The recorded tree without the removed nodes, and without the hidden ones in the view.
     */
    private void buildTree() {
        // Removal is applied first, so the total, and each node's share of it, is taken from what
        // remains.
        CallTree root = RemovedNodes.apply(model.getRootTree(), removedNodes.getState().getNodes());
        long total = ProfilerModel.getTotalValue(root);
        CallTreeNode rootNode = new CallTreeNode(root, model, total);
        addChildren(rootNode, total);
        ((DefaultTreeModel) tree.getModel()).setRoot(rootNode);
        // Only the first level below the invisible root is expanded.
        for (int i = 0; i < rootNode.getChildCount(); i++)
            tree.expandPath(new TreePath(((CallTreeNode) rootNode.getChildAt(i)).getPath()));
    }

    private void addChildren(CallTreeNode node, long total) {
        for (int i = 0; i < node.getCallTree().getChildCount(); i++) {
            CallTree child = node.getCallTree().getChild(i);
            // A hidden child is left out with its whole subtree, since the recursion never reaches
            // below it.
            if (hiddenElements.stream().noneMatch(hidden -> hidden.matches(child))) {
                CallTreeNode childNode = new CallTreeNode(child, model, total);
                node.add(childNode);
                addChildren(childNode, total);
            }
        }
    }

    /**
     * Hides a top-level node there only, another node wherever its method is called.
     */
    private void hideSelectedNode() {
        Object node = tree.getLastSelectedPathComponent();
        if (node instanceof CallTreeNode) {
            // The root is at level 0 and is not shown, so level 1 is a top-level node and is
            // hidden in that place only.
            HiddenNodeWrapper hidden = new HiddenNodeWrapper((CallTreeNode) node, ((CallTreeNode) node).getLevel() == 1);
            if (!hiddenElements.contains(hidden))
                hiddenElements.add(hidden);
            buildTree();
        }
    }

    public List<HiddenNodeWrapper> getHiddenElements() {
        return hiddenElements;
    }

    public void showElements(List<HiddenNodeWrapper> elements) {
        // Uses equals, so the dialog's wrappers need not be the same objects as those in the list.
        hiddenElements.removeAll(elements);
        buildTree();
    }

    public ProfilerModel getProfilerModel() {
        return model;
    }

    public RemovedNodes getRemovedNodes() {
        return removedNodes;
    }

    /**
     * Searches the tree that is shown now, breadth first. The node itself matches. If the node
     * belongs to an older tree, such as one from before a rebuild, the first non-root node with
     * the same call tree id matches instead, so the shallowest copy wins. Gives null where nothing
     * matches.
     */
    public CallTreeElement createElement(CallTreeNode node, ViewElement parentElement) {
        CallTreeNode root = (CallTreeNode) tree.getModel().getRoot();
        for (Enumeration<?> nodes = root.breadthFirstEnumeration(); nodes.hasMoreElements(); ) {
            CallTreeNode candidate = (CallTreeNode) nodes.nextElement();
            if (candidate == node || node.getRoot() != root && candidate != root && candidate.getCallTree().getId() == node.getCallTree().getId())
                return new CallTreeElement(candidate, model, parentElement, timeLabel);
        }
        return null;
    }

    /**
     * The new view copies the state of the previous node view before it replaces it; update(true)
     * starts the node view afresh. Renaming the action makes the selector show the view's own
     * name.
     */
    public void showBacktraces(CallTreeElement element) {
        BacktracesView view = new BacktracesView(context, element, this);
        if (analysis != null)
            view.getNodeView().copyStateFrom(analysis.getNodeView());
        analysis = view;
        view.update(true);
        analysisPanel.removeAll();
        analysisPanel.add(view);
        backtracesAction.putValue(Action.NAME, view.getViewName());
        selector.select(backtracesAction);
        cards.show(cardPanel, "analysis");
    }

    /**
     * Goes down from the root one child per id and line pair and stops at the first pair that has
     * no child. For a path of three pairs whose second is missing, the node of the first pair is
     * selected; if the first is missing, the hidden root is selected.
     */
    public void navigate(ViewElement element) {
        CallTreeNode node = (CallTreeNode) tree.getModel().getRoot();
        for (IdLineNumberPair pair : element.getPath()) {
            CallTreeNode next = null;
            for (int i = 0; i < node.getChildCount() && next == null; i++) {
                if (((CallTreeNode) node.getChildAt(i)).getCallTree().getIdLinePair().equals(pair))
                    next = (CallTreeNode) node.getChildAt(i);
            }
            if (next == null)
                break;
            node = next;
        }
        TreePath path = new TreePath(node.getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        selector.select(callTreeAction);
        cards.show(cardPanel, "tree");
    }

    /**
     * The selected node of the call tree.
     */
    public ViewElement getModel() {
        // A new element with no parent element for each call, or null when nothing is selected.
        Object node = tree.getLastSelectedPathComponent();
        return node instanceof CallTreeNode ? new CallTreeElement((CallTreeNode) node, model, null, timeLabel) : null;
    }

    public ProfilerWindow getFrontend() {
        return context.getProfilerWindow();
    }

    public DataSource getDataSource() {
        return this;
    }

    public HostView getHost() {
        return this;
    }
}
