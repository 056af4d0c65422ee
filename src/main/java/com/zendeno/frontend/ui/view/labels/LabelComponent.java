package com.zendeno.frontend.ui.view.labels;

import com.welneria.framework.gui.LinkLabel;
import com.zendeno.frontend.ui.view.ViewHost;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A line of text in a view's header: a prefix, a link to the action of the linked view if there is
 * one, and a suffix; subclasses add their own components after these.
 */
public abstract class LabelComponent<W> extends JPanel {
    private final ViewHost<W> viewHost;
    private final Action linkedView;
    private final String prefix;
    private final String suffix;
    private JLabel prefixLabel;

    protected LabelComponent(ViewHost<W> viewHost, Action linkedView, String prefix, String suffix) {
        super(new FlowLayout(FlowLayout.LEADING, 4, 0));
        this.viewHost = viewHost;
        this.linkedView = linkedView;
        this.prefix = prefix;
        this.suffix = suffix;
        // Both hooks run inside the constructor, before a subclass's fields are set. initLabel
        // must create the prefix label before buildComponents adds it.
        initLabel();
        buildComponents();
    }

    public ViewHost<W> getViewHost() {
        return viewHost;
    }

    protected void initLabel() {
        prefixLabel = new JLabel(prefix);
    }

    protected void buildComponents() {
        add(prefixLabel);
        if (linkedView != null)
            add(new LinkLabel("[" + linkedView.getValue(Action.NAME) + "]", linkedView));
        // The suffix must not be null; an empty suffix adds no label.
        if (!suffix.isEmpty())
            add(new JLabel(suffix));
    }
}
