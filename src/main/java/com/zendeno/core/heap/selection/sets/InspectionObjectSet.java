/*
 * Runs one inspection over the objects of a parent set, either keeping the objects that pass a
 * test or sorting them into named groups. select stores the snapshot in a field first, because
 * group, fieldName, mark, isWeakReference and reachable all read it from there. Filtering kinds
 * return a subset of the parent set directly. Grouping kinds call group for each parent object;
 * group fills members and order through add, and the keys found in order become Group sets. The
 * result is the sorted union of the groups.
 */
package com.zendeno.core.heap.selection.sets;

import com.zendeno.core.analysis.inspections.InspectionKind;
import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.heap.HeapSnapshot;
import shark.HeapField;
import shark.HeapObject.HeapClass;
import shark.HeapObject.HeapInstance;
import shark.HeapObject.HeapObjectArray;
import shark.HeapObject.HeapPrimitiveArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

/**
 * The objects of another set that an inspection selects; a grouping inspection also gives its
 * groups, ordered by their value or size.
 */
public class InspectionObjectSet extends ObjectSet {
    /**
     * The objects of one group of an inspection's result.
     */
    public static class Group extends ObjectSet {
        /**
         * The key of the group, shown as its label, such as a quoted string or a percentage range.
         */
        private final String name;
        private final int[] objects;

        /**
         * The object indexes are already sorted by select.
         */
        Group(InspectionObjectSet parent, String name, int[] objects) {
            super(parent);
            this.name = name;
            this.objects = objects;
        }

        public String getName() {
            return name;
        }

        @Override
        protected int[] select(HeapSnapshot snapshot) {
            // Ignores the snapshot and returns the indexes fixed when the group was built.
            return objects;
        }
    }

    /**
     * Root kind texts that count as stack roots, for STACK_REFERENCED and reachable without
     * stacks.
     */
    private static final Set<String> STACK_ROOTS = Set.of("java frame", "jni local", "native stack", "thread block");
    /**
     * isWeakReference narrows this set to the option's class when the option names one of these
     * three classes.
     */
    private static final Set<String> WEAK_REFERENCES = Set.of("java.lang.ref.WeakReference", "java.lang.ref.SoftReference", "java.lang.ref.PhantomReference");
    private final InspectionKind kind;
    private final Object option;
    /**
     * cutoffPercent is the lowest percentage kept by SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION.
     * threshold is the lowest string length, shallow size, map size or incoming reference count,
     * depending on the kind.
     */
    private final int cutoffPercent, threshold;
    /**
     * Group key to the object indexes added under it, in the order visited.
     */
    private final Map<String, List<Integer>> members = new HashMap<>();
    /**
     * Group key to its sort value. Only keys present here become groups, so a DUPLICATE key with a
     * single member yields no group.
     */
    private final Map<String, Long> order = new HashMap<>();
    private List<Group> groups;
    private HeapSnapshot snapshot;

    /**
     * @param option the array kind, the class name (base class, wrapper, weak reference class, another
     *               text for all) or the compiled snippet that the inspection takes
     */
    public InspectionObjectSet(ObjectSet parent, InspectionKind kind, Object option, int cutoffPercent, int threshold) {
        super(parent);
        this.kind = kind;
        this.option = option;
        this.cutoffPercent = cutoffPercent;
        this.threshold = threshold;
    }

    /**
     * The groups of a grouping inspection, null for the other inspections.
     */
    public List<Group> getGroups(HeapSnapshot snapshot) {
        // Runs the inspection first if needed, so that groups is filled. Filtering kinds never
        // assign it.
        getObjects(snapshot);
        return groups;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected int[] select(HeapSnapshot snapshot) {
        this.snapshot = snapshot;
        int[] set = getParent().getObjects(snapshot);
        switch (kind) {
            case CUSTOM_FILTER:
                // Only a result equal to Boolean.TRUE selects the object; null or any other value
                // rejects it.
                return filter(set, i -> Boolean.TRUE.equals(((Function<Object, Object>) option).apply(snapshot.getObject(i))));
            case ZERO_LENGTH_ARRAYS:
                return filter(set, i -> snapshot.getKind(i) == option && snapshot.getShallowSize(i) == 0);
            case NULL_FIELDS:
                // more than half of the reference fields are null
                return filter(set, i -> {
                    // Non-instances get no fields, so references is 0 and they are rejected. With
                    // 3 reference fields and 2 null, 2 * 2 = 4 > 3 selects the object; exactly
                    // half null, such as 2 of 4, does not.
                    List<FieldInfo> fields = snapshot.getKind(i) == ArrayKind.INSTANCE ? snapshot.getFields(i) : List.of();
                    long references = fields.stream().filter(FieldInfo::isReference).count();
                    return references > 0 && fields.stream().filter(f -> f.isReference() && f.getTarget() == null).count() * 2 > references;
                });
            case WEAKLY_REFERENCED:
                // The scan covers the whole snapshot rather than the parent set, since a weak
                // reference outside the set can still hold a referent that is in it.
                boolean[] referents = new boolean[snapshot.getObjectCount()];
                for (int i = 0; i < referents.length; i++)
                    if (isWeakReference(i))
                        mark(i, "referent", referents);
                return filter(set, i -> referents[i]);
            case REMOVE_WEAKLY_REFERENCED:
            case REMOVE_STACK_REFERENCED:
                // Keeps the objects still reached either from the non-stack roots, or from all
                // roots without following weak referents. An object reached only through the
                // removed paths is dropped.
                boolean[] alive = reachable(kind == InspectionKind.REMOVE_STACK_REFERENCED);
                return filter(set, i -> alive[i]);
            case STACK_REFERENCED:
                // The null check comes first because an immutable Set.of throws
                // NullPointerException on contains(null).
                return filter(set, i -> snapshot.getRootKind(i) != null && STACK_ROOTS.contains(snapshot.getRootKind(i)));
            case THREAD_LOCAL:
                // Marks the objects held by the value field of each thread local map entry.
                boolean[] values = new boolean[snapshot.getObjectCount()];
                for (int i = 0; i < values.length; i++)
                    if (snapshot.getKind(i) == ArrayKind.INSTANCE && "java.lang.ThreadLocal$ThreadLocalMap$Entry".equals(snapshot.getClassName(i)))
                        mark(i, "value", values);
                return filter(set, i -> values[i]);
            case RETAINED_BY_INNER_CLASS:
                return filter(set, i -> {
                    // Row 0 holds the referring objects and row 1 holds the slot of each
                    // reference. An array referrer's null field name becomes "null" and rejects
                    // the object. An object with no referrers is rejected as well.
                    int[][] referrers = snapshot.getReferrers(i);
                    for (int k = 0; k < referrers[0].length; k++)
                        if (!String.valueOf(fieldName(referrers[0][k], referrers[1][k])).startsWith("this$"))
                            return false;
                    return referrers[0].length > 0;
                });
            case DERIVED_INSTANCES:
                // HPROF dumps hold no interfaces: derived by the superclasses
                return filter(set, i -> snapshot.getGraphObject(i) instanceof HeapInstance && ((HeapInstance) snapshot.getGraphObject(i)).instanceOf((String) option));
            default:
                for (int i : set)
                    group(i);
                // Larger values come first, and equal values are ordered by key.
                groups = order.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                        .map(e -> new Group(this, e.getKey(), members.get(e.getKey()).stream().mapToInt(Integer::intValue).sorted().toArray()))
                        .collect(Collectors.toList());
                return groups.stream().flatMapToInt(g -> Arrays.stream(g.objects)).sorted().toArray();
        }
    }

    private static int[] filter(int[] set, IntPredicate test) {
        return Arrays.stream(set).filter(test).toArray();
    }

    /**
     * Adds the object to its group, if the grouping inspection selects it.
     */
    @SuppressWarnings("unchecked")
    private void group(int i) {
        shark.HeapObject o = snapshot.getGraphObject(i);
        switch (kind) {
            case CUSTOM_GROUPING:
                Object key = ((Function<Object, Object>) option).apply(snapshot.getObject(i));
                if (key != null)
                    add(key.toString(), -1, i);
                break;
            case DUPLICATE_STRINGS:
                if (o instanceof HeapInstance && ((HeapInstance) o).instanceOf("java.lang.String")) {
                    // Only strings of at least threshold characters are grouped, keyed by their
                    // quoted text and counted through the -1 value.
                    String text = ((HeapInstance) o).readAsJavaString();
                    if (text != null && text.length() >= threshold)
                        add('"' + text + '"', -1, i);
                }
                break;
            case DUPLICATE_PRIMITIVE_WRAPPERS:
                if (option.equals(snapshot.getClassName(i)))
                    for (FieldInfo field : snapshot.getFields(i))
                        if (field.getName().equals("value"))
                            add(String.valueOf(field.getValue()), -1, i);
                break;
            case DUPLICATE_ARRAYS:
                // The option is compared with the array kind, and arrays smaller than threshold
                // are skipped.
                if (snapshot.getKind(i) == option && snapshot.getShallowSize(i) >= threshold)
                    add(content(o), -1, i);
                break;
            case SPARSE_ARRAYS:
                if (o instanceof HeapObjectArray && snapshot.getShallowSize(i) >= threshold) {
                    int length = ((HeapObjectArray) o).readRecord().getElementIds().length;
                    // Skips empty arrays, because the length is the divisor below.
                    if (length == 0)
                        break;
                    // Counts the elements that are not among the array's references as null. With
                    // 20 elements and 5 references, 100 * 15 / 20 = 75, which gives the label "70
                    // - 80 % null elements" and sort value 7.
                    int percent = 100 * (length - snapshot.getReferences(i)[0].length) / length;
                    if (percent >= cutoffPercent)
                        add(range(percent) + " % null elements", Math.min(percent / 10, 9), i);
                }
                break;
            case HASH_MAP_DISTRIBUTION:
                // the share of the used buckets among those that the entries could use
                if (o instanceof HeapInstance && ((HeapInstance) o).instanceOf("java.util.HashMap")) {
                    HeapField size = ((HeapInstance) o).get("java.util.HashMap", "size"), table = ((HeapInstance) o).get("java.util.HashMap", "table");
                    Long tableId = table == null ? null : table.getValue().getAsObjectId();
                    int entries = size == null ? 0 : size.getValue().getAsInt();
                    // entries > 0 keeps the divisor positive. A table id of 0 is a null table.
                    if (entries > 0 && entries >= threshold && tableId != null && tableId != 0) {
                        int index = snapshot.findObject(tableId).getIndex();
                        int buckets = ((HeapObjectArray) snapshot.getGraphObject(index)).readRecord().getElementIds().length;
                        // A map can use no more buckets than it has entries. With 8 entries, 16
                        // buckets and 6 used buckets, 100 * 6 / 8 = 75, which falls in "70 - 80".
                        int percent = 100 * snapshot.getReferences(index)[0].length / Math.min(entries, buckets);
                        if (percent >= cutoffPercent)
                            add(range(percent) + " % of the buckets used", Math.min(percent / 10, 9), i);
                    }
                }
                break;
            case MANY_INCOMING_REFERENCES:
                int count = snapshot.getReferrers(i)[0].length;
                if (count >= threshold)
                    add(count + " incoming references", count, i);
                break;
            case SELF_REFERENCING_OBJECTS:
                // Counts the references whose target is the object itself.
                int self = (int) Arrays.stream(snapshot.getReferences(i)[0]).filter(t -> t == i).count();
                if (self > 0)
                    add(self + " self references", self, i);
                break;
            case DUPLICATE_CLASSES:
                if (o instanceof HeapClass)
                    add(((HeapClass) o).getName(), -1, i);
                break;
            case CLASS_LOADER_GROUPING:
                if (o instanceof HeapInstance) {
                    long loader = ((HeapInstance) o).getInstanceClass().readRecord().getClassLoaderId();
                    com.zendeno.core.data.HeapObject object = loader == 0 ? null : snapshot.findObject(loader);
                    // A loader id of 0, or one that findObject does not resolve, is reported as
                    // the bootstrap loader. Otherwise the label carries the loader's hex id.
                    add(object == null ? "bootstrap class loader" : object.getLabel(false) + " 0x" + Long.toHexString(loader), -1, i);
                }
                break;
        }
    }

    /**
     * The tenth of 0 to 100 that holds the percentage.
     */
    private static String range(int percent) {
        // 37 gives from = 30 and "30 - 40". 100 is capped to 90 and gives "90 - 100", so it shares
        // the top tenth.
        int from = Math.min(percent / 10, 9) * 10;
        return from + " - " + (from + 10);
    }

    /**
     * Adds the object to the group with the key; ordered by the value, or by the count of the group
     * for -1.
     */
    private void add(String key, long value, int object) {
        members.computeIfAbsent(key, k -> new ArrayList<>()).add(object);
        // For DUPLICATE kinds a key enters order only once it has a second member.
        boolean duplicates = kind.name().startsWith("DUPLICATE");
        if (duplicates && members.get(key).size() < 2)
            return;
        // Each call rewrites the -1 value with the current size, so order ends with the final
        // count.
        order.put(key, value < 0 ? members.get(key).size() : value);
    }

    /**
     * The elements of an array, an object array's with its class, as text: equal texts, equal contents.
     */
    private String content(shark.HeapObject array) {
        if (array instanceof HeapObjectArray)
            return ((HeapObjectArray) array).getArrayClassName() + " " + Arrays.toString(((HeapObjectArray) array).readRecord().getElementIds());
        try {
            Object record = ((HeapPrimitiveArray) array).readRecord();
            // getArray is called reflectively so that the same code serves whichever primitive
            // record readRecord returns. Wrapping the array in Object[] lets deepToString print
            // any primitive type, and the regex removes the outer brackets added by the wrapper:
            // an int array {1, 2} prints "[[1, 2]]" and is trimmed to "[1, 2]".
            return Arrays.deepToString(new Object[]{record.getClass().getMethod("getArray").invoke(record)}).replaceAll("^\\[|]$", "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Caches the field names of each class, read with the slot as an index into the list.
     */
    private final Map<Integer, List<String>> fieldNames = new HashMap<>();

    /**
     * The name of the field of the object that holds the reference slot, null for array elements.
     */
    private String fieldName(int object, int slot) {
        shark.HeapObject o = snapshot.getGraphObject(object);
        if (o instanceof HeapObjectArray || o instanceof HeapPrimitiveArray)
            return null;
        // Class objects hold their own static fields, so they are keyed by ~object, which is
        // negative for any non-negative index and cannot collide with a class index.
        int key = o instanceof HeapClass ? ~object : snapshot.getClassIndex(object);
        List<String> names = fieldNames.computeIfAbsent(key, k -> snapshot.getFields(object).stream().map(FieldInfo::getName).collect(Collectors.toList()));
        // A slot beyond the known fields gives null.
        return slot < names.size() ? names.get(slot) : null;
    }

    /**
     * Marks the object that the field of the object references.
     */
    private void mark(int object, String field, boolean[] marked) {
        int[][] targets = snapshot.getReferences(object);
        for (int k = 0; k < targets[0].length; k++)
            marked[targets[0][k]] |= field.equals(fieldName(object, targets[1][k]));
    }

    /**
     * Whether the object is a weak, soft or phantom reference (of the option's class, if it is one
     * of these).
     */
    private boolean isWeakReference(int i) {
        // Non-instances are rejected before the cast to HeapInstance.
        if (snapshot.getKind(i) != ArrayKind.INSTANCE)
            return false;
        shark.HeapObject o = snapshot.getGraphObject(i);
        for (String name : WEAK_REFERENCES.contains(option) ? Set.of((String) option) : WEAK_REFERENCES)
            if (((HeapInstance) o).instanceOf(name))
                return true;
        return false;
    }

    /**
     * The objects that the GC roots reach: without the stack roots, or without the referents of
     * weak references.
     */
    private boolean[] reachable(boolean withoutStacks) {
        boolean[] marked = new boolean[snapshot.getObjectCount()];
        // Each object is queued at most once, since it is marked when queued, so the queue never
        // outgrows the object count.
        int[] queue = new int[marked.length];
        int tail = 0;
        for (int i = 0; i < marked.length; i++)
            if (snapshot.getRootKind(i) != null && !(withoutStacks && STACK_ROOTS.contains(snapshot.getRootKind(i)))) {
                marked[i] = true;
                queue[tail++] = i;
            }
        for (int head = 0; head < tail; head++) {
            int v = queue[head];
            // Weak referents are skipped only in the mode that keeps stack roots. If the option
            // names one reference class, only that class's referents are skipped.
            boolean weak = !withoutStacks && isWeakReference(v);
            int[][] targets = snapshot.getReferences(v);
            for (int k = 0; k < targets[0].length; k++)
                if (!marked[targets[0][k]] && !(weak && "referent".equals(fieldName(v, targets[1][k])))) {
                    marked[targets[0][k]] = true;
                    queue[tail++] = targets[0][k];
                }
        }
        return marked;
    }
}
