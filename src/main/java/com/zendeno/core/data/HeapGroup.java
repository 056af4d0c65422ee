/*
 * Filters or partitions heap aggregates for a chosen aggregation level. At PACKAGE level, filter
 * creates one PackageGroup per package name and adds each aggregate to it, so a group's count and
 * shallow size are its children's sums. At J2EE_COMPONENTS level it keeps only aggregates that
 * have a node kind. A group is identified by its name alone and derives its type, package, status,
 * types and metric set from its children. It may get a table model built from its child list.
 */
package com.zendeno.core.data;

import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.util.metrics.sets.DefaultMetricSet;
import com.zendeno.core.util.metrics.sets.MetricSetBuilder;
import com.zendeno.core.util.metrics.MetricSet;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * A group of heap aggregates, used for partitioning by package.
 */
public class HeapGroup extends HeapAggregate {
    public static class PackageGroup extends HeapGroup {
        public PackageGroup(String s) {
            super(s);
        }
    }

    public interface TableModelFactory {
        TableModel create(ArrayList<HeapAggregate> nodes);
    }

    /**
     * The raw casts let the same filter serve lists; at J2EE_COMPONENTS and PACKAGE levels the
     * result is a new ArrayList, at other levels the given list itself.
     */
    public static ArrayList<? extends HeapAggregate> filterList(
            ArrayList<? extends HeapAggregate> nodes,
            AggregationLevel level,
            LongKeyedMap<MethodInfo> classInfo, TableModelFactory tableModelFactory) {
        return (ArrayList) filter((Collection) nodes, level, classInfo, tableModelFactory);
    }

    public static Collection<? extends HeapAggregate> filter(Collection<? extends HeapAggregate> nodes,
            AggregationLevel level,
            LongKeyedMap<MethodInfo> classInfo, TableModelFactory tableModelFactory) {
        if (level == AggregationLevel.J2EE_COMPONENTS) {
            ArrayList<HeapAggregate> result = new ArrayList<HeapAggregate>();
            for (HeapAggregate node : nodes) {
                NodeKind nodeKind = node.getStatus(classInfo);
                // A null kind is treated like NONE and excluded.
                if (nodeKind != null && nodeKind != NodeKind.NONE)
                    result.add(node);
            }
            return result;
        } else if (level == AggregationLevel.PACKAGE) {
            ArrayList<HeapGroup> result = new ArrayList<HeapGroup>();
            // The map finds an existing group by name, while the list keeps groups in the order
            // their first member appeared.
            HashMap<String, HeapGroup> map = new HashMap<String, HeapGroup>();
            for (HeapAggregate node : nodes) {
                String className;
                // Nodes of the CLASS type are all grouped under java.lang.
                if (node.getType() == ArrayKind.CLASS) {
                    className = "java.lang";
                } else {
                    className = node.computePackageName(classInfo);
                }
                // A null package name leaves the node out of every group.
                if (className != null) {
                    HeapGroup group = map.get(className);
                    if (group == null) {
                        group = new PackageGroup(className);
                        map.put(className, group);
                        result.add(group);
                    }
                    group.add(node);
                }
            }

            if (tableModelFactory!=null) {
                assignTableModels(result, tableModelFactory);
            }
            return result;
        }
        // Any other level returns the input collection unchanged.
        return nodes;
    }

    private static void assignTableModels(ArrayList<HeapGroup> nodes, TableModelFactory tableModelFactory) {
        for (HeapAggregate heapAggregate : nodes) {
            HeapGroup heapGroup = (HeapGroup) heapAggregate;
            // The factory receives the group's own children list, not a copy.
            heapGroup.tableModel = tableModelFactory.create(heapGroup.children);
        }
    }

    private String name;
    private ArrayList<HeapAggregate> children = new ArrayList<HeapAggregate>();
    private TableModel tableModel;

    /**
     * Type stays null and class id 0; getType and the name-based equals and hashCode stand in for
     * them.
     */
    public HeapGroup(String name) {
        this.name = name;
    }

    @Override
    public String getClassName(LongKeyedMap<MethodInfo> classInfo) {
        return name;
    }

    @Override
    public void cacheClassName(LongKeyedMap<MethodInfo> classInfo) {
        // the name is fixed at construction
    }

    @Override
    public boolean equals(Object o) {
        // Counts and children are ignored, so two groups with the same name are equal whatever
        // their contents.
        if (o instanceof HeapGroup)
            return ((HeapGroup) o).name.equals(name);
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public List<HeapAggregate> getChildren() {
        return children;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    @Override
    public void add(HeapAggregate node) {
        // super.add sums the count and shallow size; the child is also kept for getChildren,
        // getTypes and the other child-derived answers.
        super.add(node);
        children.add(node);
    }

    @Override
    public boolean isNamedInstance(LongKeyedMap<MethodInfo> classInfo) {
        for (HeapAggregate child : children) {
            if (child.isNamedInstance(classInfo))
                return true;
        }
        return false;
    }

    @Override
    public ArrayKind getType() {
        // An empty group reports INSTANCE; otherwise the first child's type stands for the whole
        // group.
        if (children.size() > 0)
            return children.get(0).getType();
        else
            return ArrayKind.INSTANCE;
    }

    @Override
    protected String computePackageName(LongKeyedMap<MethodInfo> classInfo) {
        if (children.size() > 0)
            return children.get(0).computePackageName(classInfo);
        else
            return "";
    }

    @Override
    public NodeKind getStatus(LongKeyedMap<MethodInfo> classInfo) {
        // The first child whose status is not NONE decides.
        for (HeapAggregate child : children) {
            NodeKind status = child.getStatus(classInfo);
            if (status != NodeKind.NONE)
                return status;
        }
        return NodeKind.NONE;
    }

    @Override
    public MetricSet toMetricSet() {
        MetricSetBuilder result = new DefaultMetricSet();
        for (HeapAggregate child : children) {
            result.add(child.toMetricSet());
        }
        return result;
    }

    @Override
    public Collection<ArrayKind> getTypes() {
        // Concatenates the children's types, keeping duplicates.
        List<ArrayKind> types = new ArrayList<ArrayKind>();
        for (HeapAggregate child : children) {
            types.addAll(child.getTypes());
        }
        return types;
    }
}
