/*
 * List dialog for removed nodes, with several rows selectable. It works either as a picker for
 * nodes to restore or, in read-only mode, as a plain listing with the action component hidden,
 * editing off and an empty selection allowed. Ctrl+Shift+C copies a text form of the selected node
 * to the system clipboard. For sub-tree removals, every call tree node on the path is copied one
 * per line; otherwise, only the node itself is copied.
 */
package com.zendeno.frontend.view.calltree.common.removal;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ListUtil;
import com.welneria.framework.gui.OwnerFrame;
import com.zendeno.core.data.LineNumberKind;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.data.NodeKind;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeNode;

public class RemovedNodesDialog extends ListSelectionDialog<RemovedNode>
{
    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;

    private boolean readOnly;

    public RemovedNodesDialog(OwnerFrame appFrame, boolean readOnly)
    {
        super(appFrame, null,
              readOnly ? "Removed Nodes" : "Select Removed Nodes to be Restored",
              "Currently removed nodes:",
              WIDTH, HEIGHT);

        this.readOnly = readOnly;
        // In read-only mode, the action component is hidden, so the dialog only lists the nodes.
        if (readOnly)
        {
            getActionComponent().setVisible(false);
        }
    }

    @Override
    protected int getSelectionMode()
    {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        ListUtil.setCellRenderer(getList(), new RemovedNodeRenderer());
    }

    @Override
    protected void initActions()
    {
        super.initActions();

        // The binding applies while focus is anywhere inside the list, and it calls copySelection.
        KeyBindings.registerAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
                             getList(), getList(),
                             this::copySelection,
                             KeyEvent.VK_C, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK);
    }

    @Override
    protected boolean isEditable()
    {
        return ! readOnly;
    }

    @Override
    protected boolean isSelectAllShown()
    {
        return false;
    }

    @Override
    protected boolean allowsEmptySelection()
    {
        // Read-only mode always allows an empty selection; otherwise, the base rule decides.
        return readOnly || super.allowsEmptySelection();
    }

    private void copySelection(ActionEvent e)
    {
        // Only the selected row with the smallest index is copied, even when several rows are
        // selected.
        RemovedNode rn = (RemovedNode)getList().getSelectedValue();
        if (rn != null)
        {
            CallTreeNode node = rn.getNode();
            if (node != null)
            {
                StringBuilder builder = new StringBuilder();
                // For sub-tree removals, the text covers the node's whole tree path and skips
                // non-call-tree entries. For example, a path of call tree nodes A, B, C gives
                // three lines: A, then B, then C.
                if (rn.getMode() == RemoveMode.SUB_TREE)
                {
                    for (TreeNode n : node.getPath())
                    {
                        if (n instanceof CallTreeNode)
                        {
                            appendNodeDescription(builder, (CallTreeNode)n);
                        }
                    }
                }
                else
                {
                    appendNodeDescription(builder, node);
                }

                // Nothing is copied when no node on the path had a method descriptor.
                if (builder.length() > 0)
                {
                    StringSelection ss = new StringSelection(builder.toString());
                    // The selection object is also passed as its own clipboard owner.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
                }
            }
        }
    }

    private static void appendNodeDescription(StringBuilder builder, CallTreeNode node)
    {
        MethodDesc method = node.getMethodDesc();
        // A node without a method descriptor adds nothing, not even a line break.
        if (method != null)
        {
            // A newline goes only between entries, so the text has neither a leading nor a
            // trailing one.
            if (builder.length() > 0)
            {
                builder.append("\n");
            }

            // Nodes whose class is synthetic are written as the text form of their line number.
            // All other nodes use the method description.
            if (method.getClassDesc() != null && method.getClassDesc().getKind() == NodeKind.SYNTHETIC_NODE)
            {
                builder.append(LineNumberKind.toText(node.getLineNumber()));
            }
            else
            {
                builder.append(method.getDescription());
            }
        }
    }
}
