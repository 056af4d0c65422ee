/*
 * Loads heap aggregates per snapshot for a comparison and pairs them by name into table rows.
 * loadSettings must run before collectFor, because it sets the scope, the liveness, the
 * aggregation level and the recording collector that collectFor switches on. collectFor runs once
 * for each snapshot, with index 0 or 1, and fills the primary or secondary rows and owner.
 * buildRows then matches the two lists by name into ComparisonRow objects that hold count and
 * shallow-size pairs, with zero for a side that is missing.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.data.DataType;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.core.data.options.heap.ClassesOptions;
import com.zendeno.core.data.options.heap.HeapDumpOptions;
import com.zendeno.core.data.results.HeapDump;
import com.zendeno.core.data.results.HeapDumpClasses;
import com.zendeno.core.data.results.RecordedHeapUsage;
import com.zendeno.core.comm.commands.SnapshotInfo;
import com.zendeno.core.data.results.TotalHeapUsage;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;
import com.zendeno.frontend.comparison.ComparisonFrame;
import com.zendeno.frontend.comparison.table.AbstractComparisonData;
import com.zendeno.frontend.comparison.table.ComparisonInput;
import com.zendeno.frontend.comparison.table.model.ValuePair;
import com.zendeno.frontend.ui.table.DataView;
import com.zendeno.shared.SessionDescriptor;
import com.zendeno.shared.config.types.ObjectScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ComparisonDataSource extends AbstractComparisonData {

    /**
     * Grouped aggregates of the snapshots at index 0 and 1, set by collectFor; null until that
     * snapshot is collected.
     */
    private Collection<? extends HeapAggregate> primaryRows;
    private Collection<? extends HeapAggregate> secondaryRows;
    /**
     * Owners of the two snapshots; matched and first-only rows carry the primary owner,
     * second-only rows the secondary one.
     */
    private SessionDescriptor primaryOwner;
    private SessionDescriptor secondaryOwner;

    private ObjectScope objectScope;
    private LivenessType livenessType;
    private AggregationLevel aggregationLevel;
    private RecordingCollector collector;

    public ComparisonDataSource(ComparisonInput node, ComparisonFrame view) {
        super(node, view);
    }

    @Override
    protected DataView<ComparisonFrame> createModel() {
        return new ObjectsComparisonView(this);
    }

    @Override
    public int getFlags() {
        // Bits 1 and 8 are always added to the base flags, and 4 only for the heap snapshot scope;
        // for example, base 0 with HEAP_SNAPSHOT gives 13.
        int answer = super.getFlags() | 1 | 8;
        if (objectScope == ObjectScope.HEAP_SNAPSHOT) {
            answer |= 4;
        }
        return answer;
    }

    public AggregationLevel getAggregationLevel() {
        return aggregationLevel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        Map map = getInput().getOptions();
        aggregationLevel = (AggregationLevel)getOption("aggregationLevel", map);
        objectScope = (ObjectScope)getOptionOrDefault("objectScope", map, ObjectScope.ALL_OBJECTS);
        // Liveness falls back to LIVE and the object scope to all objects when the option is
        // absent, while aggregation level has no default here.
        livenessType = (LivenessType)getOptionOrDefault("livenessType", map, LivenessType.LIVE);
        // A new collector replaces the previous one on every settings load.
        collector = new RecordingCollector(this);
    }

    @Override
    public void collectFor(int index, SnapshotSession session) throws SnapshotException {
        super.collectFor(index, session);

        SnapshotInfo info = session.getInfo();

        Collection set;
        // Method infos come from the snapshot by default, but recorded scope swaps in those from
        // the recording data, which then drive filtering and status.
        LongKeyedMap<MethodInfo> methodInfos = info.getMethodInfos();
        switch (objectScope) {
            case ALL_OBJECTS:
                set = ((TotalHeapUsage)session.getData(DataType.TOTAL_HEAP_USAGE, null)).getAggregates();
                break;
            case RECORDED_OBJECTS:
                // The recorded-objects check runs before the heap usage data is requested.
                checkRecordedObjects(session);
                RecordedHeapUsage recordingBookkeeping = (RecordedHeapUsage)session.getData(DataType.HEAP_USAGE, null);
                collector.collect(recordingBookkeeping);
                methodInfos = recordingBookkeeping.getMethodInfos();
                switch (livenessType) {
                    case LIVE:
                        set = recordingBookkeeping.getLiveAggregates();
                        break;
                    case GCED:
                        set = recordingBookkeeping.getCollectedAggregates();
                        break;
                    case ALL:
                        // ALL combines the live and garbage-collected sets into one collection.
                        set = HeapAggregate.mergeSets(recordingBookkeeping.getLiveAggregates(), recordingBookkeeping.getCollectedAggregates());
                        break;
                    default:
                        throw new AssertionError(livenessType);
                }
                break;
            case HEAP_SNAPSHOT:
                checkHeapSnapshot(session);
                // Heap dump classes are read only when the session is ready; otherwise this
                // snapshot contributes no rows instead of failing.
                if (session.isReady()) {
                    HeapDump heapDump = (HeapDump)session.getData(DataType.HEAP_DUMP,
                            new HeapDumpOptions(false, false, false, true, true));
                    set = ((HeapDumpClasses)session.getData(DataType.HEAP_DUMP_DATA_CLASSES,
                            new ClassesOptions(heapDump.getHeapDumpId(), false))).getAggregates();
                } else {
                    set = Collections.emptyList();
                }
                break;
            default:
                throw new AssertionError(objectScope);
        }

        // Groups by aggregation level, then attaches method infos to each group before any merge
        // by name.
        Collection groups = HeapGroup.filter(set, aggregationLevel, methodInfos, null);
        applyStatus(groups, methodInfos);

        // At class level, same-named aggregates are merged so that each name appears once per
        // snapshot, which keeps matching by name in buildRows one-to-one.
        if (aggregationLevel == AggregationLevel.CLASS) {
            groups = aggregate(groups);
        }

        SessionDescriptor target = getSessionDescriptor(session);
        // Index 0 fills the primary side and 1 the secondary side; any other index raises an
        // AssertionError.
        if (index == 0) {
            primaryRows = groups;
            primaryOwner = target;
        } else if (index == 1) {
            secondaryRows = groups;
            secondaryOwner = target;
        } else {
            throw new AssertionError(index);
        }
    }

    // Merges aggregates with the same name into the first one found
    private Collection<? extends HeapAggregate> aggregate(Collection<? extends HeapAggregate> input) {
        // The first aggregate of each name is kept and absorbs later ones through add, so input
        // objects are mutated; for example, inputs named A, B, A yield two entries. The lookup is
        // linear, so cost grows with the square of the input size.
        ArrayList resultSet = new ArrayList(input.size());
        for (HeapAggregate aggregate : input) {
            HeapAggregate spec = findMatching(aggregate.getName((LongKeyedMap)null), resultSet);
            if (spec != null) {
                spec.add(aggregate);
            } else {
                resultSet.add(aggregate);
            }
        }
        return resultSet;
    }

    private void applyStatus(Collection<? extends HeapAggregate> collection, LongKeyedMap<MethodInfo> methodInfos) {
        for (HeapAggregate aggregate : collection) {
            aggregate.applyMethodInfos(methodInfos);
        }
    }

    @Override
    public void refresh() throws SnapshotException {
        super.refresh();
    }

    public ArrayList<ComparisonRow> buildRows(ObjectsComparisonView node) {
        // Nothing has been collected yet, so there are no rows.
        if (primaryRows == null) {
            return new ArrayList();
        }

        ArrayList result = new ArrayList(primaryRows.size());

        // A copy lets matched second-snapshot rows be removed, leaving only the unmatched ones for
        // the second pass while the stored list stays intact.
        Collection secondaryRowsCopy = new ArrayList(secondaryRows);
        boolean onlyCommon = node.getSettings().isOnlyCommon();

        // Pair each row of the first snapshot with the same-named row of the second one
        for (HeapAggregate aggregate : primaryRows) {
            String key = aggregate.getName((LongKeyedMap)null);
            HeapAggregate equivalent = findMatching(key, secondaryRowsCopy);
            if (equivalent != null) {
                secondaryRowsCopy.remove(equivalent);
            } else if (onlyCommon) {
                continue;
            }

            result.add(createRow(key, primaryOwner, aggregate, equivalent));
        }

        // Rows found only in the second snapshot get zeros on the first side; for example, class X
        // with 5 instances only in snapshot 2 gives a count pair of (0, 5).
        if (!onlyCommon) {
            for (Object secondary : secondaryRowsCopy) {
                result.add(createRow(((HeapAggregate)secondary).getName(
                        (LongKeyedMap)null), secondaryOwner, null,
                        (HeapAggregate)secondary));
            }
        }

        return result;
    }

    private ComparisonRow createRow(String name, SessionDescriptor sessionData, HeapAggregate primary, HeapAggregate secondary) {
        // Each pair is ordered (first snapshot, second snapshot), and the count pair becomes the
        // row's primary.
        ValuePair count = new ValuePair(getInstanceCountOf(primary), getInstanceCountOf(secondary));
        ValuePair size = new ValuePair(getShallowSizeOf(primary), getShallowSizeOf(secondary));
        return new ComparisonRow(name, sessionData, count, size);
    }

    private long getInstanceCountOf(HeapAggregate heapAggregate) {
        // A missing side counts as zero.
        return heapAggregate == null ? 0L : heapAggregate.getInstanceCount();
    }

    private long getShallowSizeOf(HeapAggregate heapAggregate) {
        return heapAggregate == null ? 0L : heapAggregate.getShallowSize();
    }

    /**
     * Exact, case-sensitive name equality despite the parameter name; the first match wins and
     * null means no match.
     */
    private HeapAggregate findMatching(String prefix, Collection<? extends HeapAggregate> aggregates) {
        for (HeapAggregate aggregate : aggregates) {
            if (prefix.equals(aggregate.getName((LongKeyedMap)null))) {
                return aggregate;
            }
        }
        return null;
    }

}
