package com.zendeno.frontend.view.details;

import com.welneria.framework.gui.TextDisplay;
import com.welneria.framework.gui.ThemeUtils;
import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.RecordingController;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;

import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The details of a call tree node: its method, the call path to it and its totals. Subclasses add
 * their components around them; init builds the panel.
 */
public abstract class NodeDetailsPanel extends JPanel {
    private final ProfilerWindow frontend;
    private final ProfilerModel profilerModel;
    private TextDisplay methodView;
    private TextDisplay pathView;
    private TextDisplay totalsView;
    private JLabel totalsLabel;

    protected NodeDetailsPanel(ProfilerWindow frontend, ProfilerModel profilerModel) {
        this.frontend = frontend;
        this.profilerModel = profilerModel;
    }

    /**
     * The order matters: layout needs the components, and the border and listeners need them too;
     * the constructor does not call init, so subclasses must after their own setup.
     */
    protected void init() {
        // On its own the panel uses dialog insets, inside a view small fixed ones.
        setLayout(new MigLayout(isStandalone() ? "insets dialog" : "insets 5", "[][grow]"));
        createComponents();
        layoutComponents();
        // One border instance is shared by all three displays.
        applyBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        initListeners();
    }

    /**
     * Whether the panel is shown on its own rather than inside a view.
     */
    protected boolean isStandalone() {
        return true;
    }

    /**
     * Whether the data comes from a running JVM, so that the totals still grow.
     */
    protected abstract boolean isLive();

    public ProfilerWindow getFrontend() {
        return frontend;
    }

    protected RecordingController getController() {
        return frontend.getRecordingController();
    }

    protected void createComponents() {
        methodView = new TextDisplay();
        pathView = new TextDisplay();
        totalsView = new TextDisplay();
        // Kept as a field because showDetails changes its text for live data.
        totalsLabel = new JLabel("Totals:");
    }

    protected void layoutComponents() {
        // Options come above the method row.
        layoutOptions();
        add(ThemeUtils.bindLabel(new JLabel("Method:"), methodView));
        add(methodView, "growx, wrap");
        add(ThemeUtils.bindLabel(new JLabel("Call path:"), pathView));
        add(pathView, "growx, wrap");
        add(ThemeUtils.bindLabel(totalsLabel, totalsView));
        add(totalsView, "growx, wrap");
        layoutBottomComponents();
    }

    protected void layoutOptions() {
    }

    protected void layoutBottomComponents() {
    }

    protected void initListeners() {
    }

    protected void applyBorder(CompoundBorder border) {
        methodView.setBorder(border);
        pathView.setBorder(border);
        totalsView.setBorder(border);
    }

    /**
     * @param rootNode the root of the tree that holds the node
     * @param elementId the id of the node's element, null if it has none
     * @param statisticsData the thread status of the times, null if there is none
     * @param nodes the path from the root to the node
     * @param totals the node with its time and invocations
     */
    protected void showDetails(CallTree rootNode, Object elementId, StatisticsData statisticsData,
                               List<IdLineNumberPair> nodes, CallTree totals, String methodDesc) {
        // The id is added in parentheses only when there is one.
        methodView.getTextComponent().setText(methodDesc + (elementId == null ? "" : " (id " + elementId + ")"));
        StringBuilder path = new StringBuilder();
        for (IdLineNumberPair node : nodes) {
            MethodDesc method = profilerModel.getMethodDesc(node.getId());
            // Ids without a name show as their number; " > " goes between entries, none before the
            // first.
            path.append(path.length() == 0 ? "" : " > ").append(method == null ? String.valueOf(node.getId()) : method.getDescription());
        }
        pathView.getTextComponent().setText(path.toString());
        // The share refers to the whole tree's total, with calls that did not end counted by their
        // callees.
        long all = ProfilerModel.getTotalValue(rootNode);
        totalsLabel.setText(isLive() ? "Totals so far:" : "Totals:");
        // A value of 2,500,000,000 shows as "2,500 ms"; of a total of 10,000,000,000 that is
        // 25.0%; a total of 0 gives 0.
        totalsView.getTextComponent().setText(String.format("%,d ms in %,d invocations, %.1f%% of all time%s",
                totals.getValue() / 1000000, totals.getCount(), all == 0 ? 0 : 100.0 * totals.getValue() / all,
                statisticsData == null ? "" : ", threads " + statisticsData.name().toLowerCase()));
    }
}
