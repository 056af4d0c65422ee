package com.zendeno.frontend.ui.base.views;

import com.welneria.framework.gui.tree.BaseTreeNode;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * A tree node that exports itself as an XML element of its data type with its fields as
 * attributes.
 */
public interface MapExportable {
    void describeFields(Map<String, String> fields);

    String getDataType();

    /**
     * The exportable nodes below the node, with the loaded children of those that can expand.
     */
    static String export(TreeNode node) {
        Element root = new Element("tree");
        addChildren(node, root);
        // Only the nodes below the given node are written, under a "tree" root; the node itself is
        // not.
        return new XMLOutputter(Format.getPrettyFormat()).outputString(root);
    }

    private static void addChildren(TreeNode node, Element parent) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            // A non-exportable child is skipped together with everything below it.
            if (child instanceof MapExportable) {
                Element element = new Element(((MapExportable) child).getDataType());
                Map<String, String> fields = new LinkedHashMap<>();
                ((MapExportable) child).describeFields(fields);
                // LinkedHashMap keeps the attributes in the order describeFields put them.
                fields.forEach(element::setAttribute);
                // Every exportable child must be a BaseTreeNode, or this cast fails.
                if (((BaseTreeNode) child).canExpand())
                    addChildren(child, element);
                parent.addContent(element);
            }
        }
    }
}
