package com.zendeno.frontend.comparison.table;

import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.data.DataType;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotEntry;
import com.zendeno.frontend.ui.table.DataView;
import com.zendeno.shared.SessionDescriptor;

import java.util.List;
import java.util.Map;

/**
 * The data of a comparison: refresh opens each snapshot of the input and collects its data, then
 * the model shows them.
 */
public abstract class AbstractComparisonData {
    private final ComparisonInput input;
    private final ComparisonFrame frame;
    private final DataView<ComparisonFrame> model;

    protected AbstractComparisonData(ComparisonInput input, ComparisonFrame frame) {
        this.input = input;
        this.frame = frame;
        // createModel runs inside this constructor, before any subclass field is set, so it must
        // not read them.
        model = createModel();
    }

    protected abstract DataView<ComparisonFrame> createModel();

    public DataView<ComparisonFrame> getModel() {
        return model;
    }

    public ComparisonInput getInput() {
        return input;
    }

    public ComparisonFrame getFrame() {
        return frame;
    }

    /** The flags that the snapshots are opened with. */
    public int getFlags() {
        // No flags unless a subclass asks for more.
        return 0;
    }

    /** Reads the options of the input; subclasses read theirs after calling this. */
    public void loadSettings() {
    }

    /** The option's value, null if the input has no such option. */
    protected Object getOption(String name, Map<String, ComparisonOption> options) {
        // An option that is present but holds null also yields null.
        ComparisonOption option = options.get(name);
        return option == null ? null : option.getValue();
    }

    /**
     * The default is used both when the option is missing and when its value is null.
     */
    protected Object getOptionOrDefault(String name, Map<String, ComparisonOption> options, Object value) {
        Object option = getOption(name, options);
        return option == null ? value : option;
    }

    /**
     * Collects the data of the snapshot with the index (0 the first, 1 the second); subclasses
     * collect theirs after calling this.
     */
    public void collectFor(int index, SnapshotSession session) throws SnapshotException {
    }

    /**
     * Throws rather than returns, so refresh stops at the first snapshot without recorded objects;
     * the message names the file.
     */
    protected void checkRecordedObjects(SnapshotSession session) throws SnapshotException {
        if (((AllocationTreeData) session.getData(DataType.HEAP_USAGE, null)).isEmpty())
            throw new SnapshotException(session.getFile().getName() + " holds no recorded objects.");
    }

    /**
     * Like checkRecordedObjects, this stops refresh at the first snapshot without a heap snapshot.
     */
    protected void checkHeapSnapshot(SnapshotSession session) throws SnapshotException {
        if (session.getData(DataType.HEAP_DUMP, null) == null)
            throw new SnapshotException(session.getFile().getName() + " holds no heap snapshot.");
    }

    protected SessionDescriptor getSessionDescriptor(SnapshotSession session) {
        return new SessionDescriptor(session.getFile());
    }

    public void refresh() throws SnapshotException {
        // Settings are read first so that collectFor sees them.
        loadSettings();
        List<SnapshotEntry> snapshots = input.getSnapshots();
        for (int i = 0; i < snapshots.size(); i++) {
            // If opening fails there is no session to cancel, and the exception ends refresh.
            SnapshotSession session = snapshots.get(i).open(getFlags());
            try {
                collectFor(i, session);
            } finally {
                session.cancel();
            }
        }
        // Reached only when every snapshot was collected. After a SnapshotException the model is
        // not told, though data from earlier snapshots stays collected.
        model.dataChanged();
    }
}
