/*
 * Detail panel for merged backtraces that lets the user sum values as TOTAL or SELF. The choice
 * lives in a radio button group and is mirrored in a static field, so a new panel starts with the
 * mode last picked in any panel. A mode change makes the owning analysis view update, and that
 * view reads the mode back through getSummationMode. The label is assigned only in layoutOptions,
 * so showNode and collectDetails need layoutOptions to have run first.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.ThemeUtils;
import com.zendeno.core.calltree.Backtraces;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.DetailEntry;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;
import com.zendeno.frontend.view.calltree.common.SummationMode;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class BacktraceMergeView extends TreeNodeView<Backtraces.MergedNode>
{
    /**
     * Shared by every instance. The listener writes the current choice here, and createComponents
     * preselects it.
     */
    private static SummationMode summationMode = SummationMode.TOTAL;

    private RadioButtonGroup<SummationMode> modeSelector;
    private JLabel label;

    public BacktraceMergeView(ProfilerWindow frontend, ProfilerModel profilerModel, BacktracesView backtrackView)
    {
        super(frontend, profilerModel, backtrackView);
    }

    @Override
    public void showNode(ViewElement nodeModel, Backtraces.MergedNode backtracesNode, boolean collapsePane)
    {
        super.showNode(nodeModel, backtracesNode, collapsePane);
        
        // The summation label is visible only when the merged node has no method key.
        label.setVisible(backtracesNode.getMethodKey() == null);

        for (JRadioButton b : modeSelector.getButtons())
        {
            // Each button's text is rebuilt from the model's value name, so the button labels
            // follow the measure being shown.
            b.setText(modeSelector.getValue(b).getLabel(nodeModel.getValueName(true)));
        }

        updateInfoPane();
    }

    @Override
    protected String getHeaderText(Backtraces.MergedNode backtracesNode)
    {
        int size = backtracesNode.getCallSiteCount();
        // Singular wording is used only for exactly one call site. Any other count, including
        // zero, uses the plural; for example, 3 gives "for 3 call sites".
        if (size == 1)
        {
            return "<html>Merged backtraces for <b>1</b> call site of the selected method";
        }
        else
        {
            return "<html>Merged backtraces for <b>" + String.valueOf(size) + "</b> call sites of the selected method";
        }
    }

    @Override
    protected String getInfoText()
    {
        if (getModel() != null)
        {
            String timeType = getModel().getValueName(false);
            return "<html>The self " + timeType +  " for all calls to the selected node is calculated and back traces are " +
                   "calculated<br>that show how much each call stack contributes to the total self " + timeType + " of the top-level node." +
                   "<p>If recursive calls in the back traces are detected, a check box for collapsing them is shown in the header.";
        }
        else
        {
            return "";
        }
    }

    public SummationMode getSummationMode()
    {
        return modeSelector.getSelectedValue();
    }

    @Override
    protected void createComponents()
    {
        // Built and preselected from the shared static mode before super.createComponents(), so
        // the selector already exists when later setup steps use it.
        modeSelector = new RadioButtonGroup<SummationMode>(new SummationMode[] {SummationMode.TOTAL, SummationMode.SELF});
        modeSelector.setSelectedValue(summationMode);

        super.createComponents();
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();

        modeSelector.addActionListener((ActionListener)e -> {
            // Stores the choice for future instances, then asks the owner to update so its content
            // follows the new mode.
            summationMode = modeSelector.getSelectedValue();
            getOwner().update(false);
        });
    }

    @Override
    public void collectDetails(List<DetailEntry> details)
    {
        super.collectDetails(details);
        
        // The mode is reported only while the summation label is visible, that is, for nodes
        // without a method key.
        if (label.isVisible())
        {
            details.add(new DetailEntry("Summation mode",
                                          modeSelector.getSelectedButton().getText()));
        }
    }

    @Override
    protected void layoutOptions()
    {
        super.layoutOptions();
        label = new JLabel("Summation mode:");
        add(label);
        // The label and both buttons share one row. "split" keeps TOTAL on that row, and "wrap"
        // ends the row after SELF.
        add(ThemeUtils.bindLabel(modeSelector.getButton(SummationMode.TOTAL), label), "split");
        add(ThemeUtils.bindLabel(modeSelector.getButton(SummationMode.SELF), label), "wrap");
    }

    @Override
    public void copyStateFrom(BaseNodeView view)
    {
        super.copyStateFrom(view);
        // Only another merge view has a mode selector to copy from. For any other view, only the
        // base state is taken over. The static field is not changed here.
        if (view instanceof BacktraceMergeView)
        {
            BacktraceMergeView v = (BacktraceMergeView)view;
            modeSelector.setSelectedValue(v.modeSelector.getSelectedValue());
        }
    }
}
