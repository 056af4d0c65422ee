package com.zendeno.frontend.ui.views.table;

import com.welneria.framework.gui.HelpId;
import com.welneria.framework.gui.HelpUtils;
import com.zendeno.frontend.ui.views.FilterValue;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The filter above a view's table: a chooser of the filter values, the subclass's own components
 * and a help mark. A change reloads the table.
 */
public abstract class FilterPanel extends JPanel {
    private final AbstractTableView view;
    private JComboBox<FilterValue> filterBox;

    protected FilterPanel(AbstractTableView view) {
        super(new MigLayout("insets 3"));
        this.view = view;
        // These hooks run from the constructor, before a subclass's fields are set, so overrides
        // must not rely on them.
        createComponents();
        registerListeners();
        setName(getFilterKey());
        add(new JLabel("Show: "));
        add(filterBox);
        addExtraComponents();
        JLabel help = new JLabel("(?)");
        HelpUtils.attachHelp(help, this, getHelpId().getText());
        add(help, "gapleft unrel");
        // A selection change reloads the view's table model, which must already exist; init()
        // creates the model before the filter panel.
        reset();
    }

    /** The name of the filter. */
    public abstract String getFilterKey();

    protected abstract FilterValue[] getFilterValues();

    protected abstract HelpId getHelpId();

    public FilterValue getSelectedValue() {
        return (FilterValue) filterBox.getSelectedItem();
    }

    protected void createComponents() {
        filterBox = new JComboBox<>(getFilterValues());
    }

    protected void registerListeners() {
        filterBox.addActionListener(e -> fireFilterChanged());
    }

    protected void addExtraComponents() {
    }

    /** Selects the first filter value. */
    protected void reset() {
        // An empty array of filter values makes this throw IllegalArgumentException.
        filterBox.setSelectedIndex(0);
    }

    protected void fireFilterChanged() {
        // The summary is updated after the reload, so it counts only the rows that pass the
        // filter.
        view.getTableModel().reload();
        view.tableDataUpdated();
    }
}
