/*
 * Dialog asking how a selected node should be removed. It offers one radio button per RemoveMode,
 * with that mode's description indented below it. getSelectedMode needs createContent to have run,
 * because the selector is assigned only there.
 */
package com.zendeno.frontend.view.calltree.common.removal;

import com.welneria.framework.gui.LayoutConstants;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.ProfilerDialog;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RemoveModePanel extends ProfilerDialog
{
    private RadioButtonGroup<RemoveMode> modeSelector;

    public RemoveModePanel(ProfilerWindow frontend)
    {
        super(frontend);

        initDialog();
    }

    @Override
    protected int getDialogWidth()
    {
        return 400;
    }

    @Override
    protected int getDialogHeight()
    {
        // The width is fixed at 400, and the height value -1 is passed to the dialog base
        // unchanged.
        return -1;
    }

    public RemoveMode getSelectedMode()
    {
        return modeSelector.getSelectedValue();
    }

    @Override
    protected JComponent createContent()
    {
        // The group gets one button for every mode.
        modeSelector = new RadioButtonGroup<RemoveMode>(RemoveMode.values());

        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(new JLabel("There are two ways to remove the selected node:"), "wrap para");

        // values() keeps the enum's declaration order, so ALL_INVOCATIONS comes before SUB_TREE.
        // Each description wraps under its button with an indent.
        for (RemoveMode mode : RemoveMode.values())
        {
            panel.add(modeSelector.getButton(mode));
            panel.add(new MultiLineLabel(mode.getDescription()), "growx, wrap unrel, gapleft " + LayoutConstants.INDENT);
        }

        return panel;
    }

    @Override
    protected String getDialogTitle()
    {
        return "Remove Mode";
    }
}
