/*
 * Renders a tree row as one panel holding an icon label and a label per column, filled from the
 * row's value; the same panel serves every row, so each call resets each label's text, font and
 * color.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree cell renderers.
 */
public class TreeRenderers {
    /**
     * A renderer whose nodes report their text, for searching and copying.
     */
    public interface TextProvider {
        String getLabelText();
    }

    /**
     * Draws a row as several labels side by side, after the tree's leaf, open or closed icon. The
     * value of a row is the array of the labels' texts.
     */
    public static class MultiLabelRenderer extends JPanel implements TreeCellRenderer {
        private final JLabel treeIcon = new JLabel();
        /**
         * Fixed at construction; each row's array must hold at least this many texts.
         */
        private final JLabel[] labels;
        private Icon leafIcon = UIManager.getIcon("Tree.leafIcon");
        private Icon openIcon = UIManager.getIcon("Tree.openIcon");
        private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");

        public MultiLabelRenderer(int columns) {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            add(treeIcon);
            labels = new JLabel[columns];
            for (int i = 0; i < columns; i++)
                add(labels[i] = new JLabel());
        }

        public JLabel[] getLabels() {
            return labels;
        }

        public JLabel getLabel() {
            return labels[0];
        }

        public void setLeafIcon(Icon icon) {
            leafIcon = icon;
        }

        public void setOpenIcon(Icon icon) {
            openIcon = icon;
        }

        public void setClosedIcon(Icon icon) {
            closedIcon = icon;
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The tree's node objects must be String arrays, or this cast fails.
            String[] texts = (String[]) value;
            // Leaves get the leaf icon; other nodes get the open icon when expanded, the closed
            // icon when not: a collapsed folder gets closedIcon.
            treeIcon.setIcon(leaf ? leafIcon : expanded ? openIcon : closedIcon);
            for (int i = 0; i < labels.length; i++) {
                labels[i].setText(texts[i]);
                labels[i].setFont(tree.getFont());
                labels[i].setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
            }
            // The panel fills its background only when selected, so the selection color set next
            // shows on selected rows only.
            setOpaque(selected);
            setBackground(UIManager.getColor("Tree.selectionBackground"));
            return this;
        }
    }
}
