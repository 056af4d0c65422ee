/*
 * Loads a whole HPROF dump once at open and turns it into dense int indexes: objects are numbered
 * by ascending id, and per-index arrays hold shallow size, aggregate, outgoing and incoming
 * reference edges, GC root kind, immediate dominator and retained size. The constructor fills
 * these in a fixed order (ids, classes, references, roots, dominators, statistics) because each
 * step reads the ones before it. Queries such as getRetainedObjects, findPath and
 * getAggregateRetainedSizes walk only these arrays, while names, fields and values are fetched on
 * demand from the shark graph by id, so the graph must stay open until close.
 */
package com.zendeno.core.heap;

import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.data.NodeKind;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;
import com.zendeno.core.util.primitive.maps.LongMapBase;
import shark.CloseableHeapGraph;
import shark.GcRoot;
import shark.HeapField;
import shark.HeapValue;
import shark.HprofHeapGraph;
import shark.HprofRecordTag;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * A heap dump in HPROF format, read with shark-graph: the objects by index (in the order of their
 * ids), with shallow sizes, references both ways, GC roots, heap aggregates and the dominator tree
 * that gives each object its retained size.
 */
public class HeapSnapshot implements Closeable {
    /**
     * Stays open for the snapshot's whole life, since object() looks up every name, field and
     * value through it.
     */
    private final CloseableHeapGraph graph;
    /**
     * Objects are indexed 0 to count - 1; count itself is the virtual root of the dominator
     * arrays, and outStart[count] and inStart[count] close the last edge ranges.
     */
    private final int count;
    /**
     * Shallow size per index: the record size for class objects, shark's byte size for instances
     * and arrays.
     */
    private final int[] sizes;
    /**
     * Position in aggregates of each object's aggregate, so getKind and the aggregate sums need no
     * map lookup.
     */
    private final int[] aggregateOf;
    /**
     * Distinct aggregate keys in the order in which their first object appears by index.
     */
    private final List<HeapAggregate> aggregates = new ArrayList<>();
    private final LongKeyedMap<MethodInfo> classes = new LongMapBase<>();
    /**
     * Class name to class id; when two classes share a name the first one the graph lists wins,
     * and arrays of either resolve to it.
     */
    private final Map<String, Long> classIds = new HashMap<>();
    /**
     * Readable kind of the first GC root found for each object, null for objects that are no root;
     * non-null also makes the object a successor of the virtual root.
     */
    private final String[] rootKinds;
    // references as edges: the edges of object i are outStart[i] .. outStart[i + 1] - 1
    private int[] outStart, outTarget, outSlot, edgeSource, inStart, inEdge;
    /**
     * Indexes of the GC root objects in ascending order, the successors of the virtual root.
     */
    private int[] roots;
    /**
     * Immediate dominator of each index plus one slot for the virtual root, which dominates
     * itself; -1 for objects that no root reaches.
     */
    private int[] dominators;
    /**
     * Retained size per index; the virtual root's extra slot ends up holding the total shallow
     * size of all reachable objects.
     */
    private long[] retained;
    /**
     * One HeapObject per index, created on first request by getObject.
     */
    private final HeapObject[] objects;
    /**
     * Object ids sorted ascending; an object's index is its position here, found by binary search.
     */
    private final long[] ids;
    private final HeapStatistics statistics;
    /**
     * Index whose field list is cached in fields, -1 while nothing is cached.
     */
    private int fieldsIndex = -1;
    private List<FieldInfo> fields;

    private HeapSnapshot(CloseableHeapGraph graph) {
        this.graph = graph;
        count = graph.getObjectCount();
        sizes = new int[count];
        aggregateOf = new int[count];
        rootKinds = new String[count];
        objects = new HeapObject[count];
        ids = new long[count];
        // the objects by their ids in ascending order; shark's own indexes are not dense
        int k = 0;
        for (Iterator<shark.HeapObject> it = graph.getObjects().iterator(); it.hasNext(); )
            ids[k++] = it.next().getObjectId();
        // Sorting makes index order equal id order, which indexOf's binary search relies on.
        Arrays.sort(ids);
        // Classes are registered before readReferences, which needs classIds to key object arrays
        // by their element class.
        for (Iterator<shark.HeapObject.HeapClass> it = graph.getClasses().iterator(); it.hasNext(); ) {
            shark.HeapObject.HeapClass c = it.next();
            classes.put(c.getObjectId(), new MethodInfo(c.getObjectId(), c.getName(), 0, NodeKind.NONE));
            classIds.putIfAbsent(c.getName(), c.getObjectId());
        }
        readReferences();
        // Roots whose id is not an object of the dump get index -1 and are skipped, and an object
        // listed as root several times keeps the kind of the first.
        for (GcRoot root : graph.getGcRoots()) {
            int index = indexOf(root.getId());
            // The kind is the root class's simple name split before each capital that follows a
            // lowercase letter and then lowercased, so "ThreadObject" becomes "thread object".
            if (index >= 0 && rootKinds[index] == null)
                rootKinds[index] = root.getClass().getSimpleName().replaceAll("(?<=[a-z])(?=[A-Z])", " ").toLowerCase();
        }
        roots = IntStream.range(0, count).filter(i -> rootKinds[i] != null).toArray();
        // Needs the roots and both edge directions, so it runs after them.
        computeDominators();
        // The total counts every object's shallow size, reachable or not.
        statistics = new HeapStatistics(IntStream.of(sizes).asLongStream().sum());
    }

    public static HeapSnapshot open(File file) throws IOException {
        try {
            // Any runtime failure while shark opens or indexes the file surfaces as an IOException
            // naming the file.
            return new HeapSnapshot(HprofHeapGraph.Companion.openHeapGraph(file, null, HprofRecordTag.Companion.getRootTags()));
        } catch (RuntimeException e) {
            throw new IOException("Cannot read the heap dump " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Walks objects in index order and stores each reference as edge e with target outTarget[e],
     * holder slot outSlot[e] and holder edgeSource[e]; because objects come in order, each
     * object's edges are contiguous from outStart. The incoming index is then built by a counting
     * sort over the targets.
     */
    private void readReferences() {
        Map<HeapAggregate, Integer> aggregateIndex = new HashMap<>();
        // Three parallel growable arrays, the target, slot and source of each edge, starting at
        // room for two edges per object.
        int[][] edges = {new int[count * 2], new int[count * 2], new int[count * 2]};
        int n = 0;
        outStart = new int[count + 1];
        for (int i = 0; i < count; i++) {
            outStart[i] = n;
            shark.HeapObject o = object(i);
            HeapAggregate key;
            long[] targets;
            if (o instanceof shark.HeapObject.HeapObjectArray) {
                shark.HeapObject.HeapObjectArray array = (shark.HeapObject.HeapObjectArray) o;
                sizes[i] = array.getByteSize();
                String name = array.getArrayClassName();
                // Drops the last two characters of the array class name, so "java.lang.String[]"
                // gives "java.lang.String", and keys the array by that class's id, 0 when the name
                // is unknown.
                key = new HeapAggregate(ArrayKind.OBJECT_ARRAY, classIds.getOrDefault(name.substring(0, name.length() - 2), 0L));
                // Element ids come in element order, so an element's slot is its index in the
                // array.
                targets = array.readRecord().getElementIds();
            } else if (o instanceof shark.HeapObject.HeapPrimitiveArray) {
                shark.HeapObject.HeapPrimitiveArray array = (shark.HeapObject.HeapPrimitiveArray) o;
                sizes[i] = array.getByteSize();
                // Keys by the primitive type's name plus "_ARRAY", so INT gives INT_ARRAY; such
                // arrays hold no references.
                key = new HeapAggregate(ArrayKind.valueOf(array.getPrimitiveType().name() + "_ARRAY"), 0);
                targets = new long[0];
            } else {
                // Any other object is a class object or an instance: class objects contribute
                // their static fields, instances their instance fields, and all class objects
                // share one CLASS aggregate.
                boolean isClass = o instanceof shark.HeapObject.HeapClass;
                sizes[i] = isClass ? o.getRecordSize() : ((shark.HeapObject.HeapInstance) o).getByteSize();
                key = isClass ? new HeapAggregate(ArrayKind.CLASS, 0)
                        : new HeapAggregate(ArrayKind.INSTANCE, ((shark.HeapObject.HeapInstance) o).getInstanceClassId());
                // Slots are positions in readFields' list, which getFields reads in the same
                // order, so an edge's slot indexes its holder's FieldInfo list.
                List<HeapField> heapFields = readFields(o);
                targets = new long[heapFields.size()];
                for (int slot = 0; slot < targets.length; slot++) {
                    Long id = heapFields.get(slot).getValue().getAsObjectId();
                    // Primitive fields (null id) and null references both get 0, which the target
                    // lookup below drops unless an object has that id.
                    targets[slot] = id == null ? 0 : id;
                }
            }
            Integer aggregate = aggregateIndex.get(key);
            if (aggregate == null) {
                // The first object with a key appends it, so aggregate indexes follow first
                // appearance.
                aggregateIndex.put(key, aggregate = aggregates.size());
                aggregates.add(key);
            }
            aggregateOf[i] = aggregate;
            for (int slot = 0; slot < targets.length; slot++) {
                // References to ids outside the dump make no edge, so the slot numbers of an
                // object's edges can have gaps.
                int target = indexOf(targets[slot]);
                if (target < 0)
                    continue;
                // When full, all three arrays grow together to twice the edge count plus 16,
                // keeping them the same length.
                if (n == edges[0].length)
                    for (int k = 0; k < 3; k++)
                        edges[k] = Arrays.copyOf(edges[k], n * 2 + 16);
                edges[0][n] = target;
                edges[1][n] = slot;
                edges[2][n++] = i;
            }
        }
        // Sentinel so that outStart[i + 1] - outStart[i] is the out-degree of every object, the
        // last included.
        outStart[count] = n;
        outTarget = edges[0];
        outSlot = edges[1];
        edgeSource = edges[2];
        // the incoming references, grouped by their target
        inStart = new int[count + 1];
        // Counting sort: count edges per target shifted by one, prefix-sum into start offsets,
        // then place each edge at its target's next free position. With targets [2, 0, 2] over
        // three objects, inStart becomes [0, 1, 1, 3] and inEdge [1, 0, 2], so object 2's incoming
        // edges are 0 and 2; each target keeps its edges in ascending order.
        for (int e = 0; e < n; e++)
            inStart[outTarget[e] + 1]++;
        for (int i = 0; i < count; i++)
            inStart[i + 1] += inStart[i];
        // Per-target write cursors; copying the starts leaves inStart itself intact.
        int[] next = Arrays.copyOf(inStart, count);
        inEdge = new int[n];
        for (int e = 0; e < n; e++)
            inEdge[next[outTarget[e]]++] = e;
    }

    /**
     * Copies shark's field sequence into a list, static fields for class objects and instance
     * fields otherwise; readReferences and getFields both use it, which keeps their slot numbering
     * equal.
     */
    private static List<HeapField> readFields(shark.HeapObject o) {
        List<HeapField> fields = new ArrayList<>();
        Iterator<HeapField> it = o instanceof shark.HeapObject.HeapClass ? ((shark.HeapObject.HeapClass) o).readStaticFields().iterator()
                : ((shark.HeapObject.HeapInstance) o).readFields().iterator();
        while (it.hasNext())
            fields.add(it.next());
        return fields;
    }

    /**
     * The dominator tree by the iterative algorithm of Cooper, Harvey and Kennedy, over a virtual
     * root (index count) that references all GC roots; objects that no root reaches dominate only
     * themselves (dominator -1).
     */
    private void computeDominators() {
        // The virtual root takes index count, which is why every array here has count + 1 entries.
        int root = count;
        int[] order = new int[count + 1];
        int[] postorder = new int[count + 1];
        Arrays.fill(postorder, -1);
        int[] stack = new int[count + 1];
        int[] position = new int[count + 1];
        boolean[] seen = new boolean[count + 1];
        int sp = 0, visited = 0;
        // An explicit stack with a resume position per node does the depth-first walk, so long
        // reference chains cannot overflow the call stack; a node is numbered when all its
        // successors are done, so the virtual root is numbered last and unreached objects keep
        // postorder -1.
        stack[sp++] = root;
        seen[root] = true;
        while (sp > 0) {
            int v = stack[sp - 1];
            int next = -1;
            // position[v] resumes the successor scan where it stopped before v's last child was
            // pushed.
            while (next < 0 && position[v] < successorCount(v)) {
                int w = successor(v, position[v]++);
                if (!seen[w]) {
                    seen[w] = true;
                    next = w;
                }
            }
            if (next >= 0) {
                stack[sp++] = next;
            } else {
                sp--;
                postorder[v] = visited;
                order[visited++] = v;
            }
        }
        dominators = new int[count + 1];
        Arrays.fill(dominators, -1);
        // Seeding the root with itself gives intersect a point where both chains meet.
        dominators[root] = root;
        // Repeats full passes until no dominator changes; reverse postorder without the root (k
        // from visited - 2) handles most nodes after their predecessors.
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int k = visited - 2; k >= 0; k--) {
                int v = order[k];
                int dominator = -1;
                // For a diamond R to A, R to B, A to C and B to C, C's predecessors A and B
                // intersect at R, so R, not A or B, dominates C.
                for (int p = 0; p < predecessorCount(v); p++) {
                    int u = predecessor(v, p);
                    // Predecessors not yet handled or never reached still have -1 and are skipped.
                    if (dominators[u] >= 0)
                        dominator = dominator < 0 ? u : intersect(u, dominator, postorder);
                }
                if (dominators[v] != dominator) {
                    dominators[v] = dominator;
                    changed = true;
                }
            }
        }
        retained = new long[count + 1];
        for (int i = 0; i < count; i++)
            retained[i] = sizes[i];
        // Sums in postorder: an immediate dominator is an ancestor in the walk and comes later, so
        // each subtree total is complete before it moves up. With R to A to B, sizes A 10 and B 5,
        // B adds 5 to A giving 15, then A adds 15 to R; unreachable objects keep their own size.
        for (int k = 0; k < visited - 1; k++)
            retained[dominators[order[k]]] += retained[order[k]];
    }

    /**
     * Climbs two dominator chains until they meet: whichever node has the lower postorder number
     * is deeper and moves to its dominator; both chains end at the virtual root, numbered highest.
     */
    private int intersect(int a, int b, int[] postorder) {
        while (a != b) {
            while (postorder[a] < postorder[b])
                a = dominators[a];
            while (postorder[b] < postorder[a])
                b = dominators[b];
        }
        return a;
    }

    private int successorCount(int v) {
        return v == count ? roots.length : outStart[v + 1] - outStart[v];
    }

    private int successor(int v, int k) {
        return v == count ? roots[k] : outTarget[outStart[v] + k];
    }

    /**
     * In-degree plus one for the virtual root when the object is a GC root; predecessor returns
     * the virtual root at that last position.
     */
    private int predecessorCount(int v) {
        return inStart[v + 1] - inStart[v] + (rootKinds[v] != null ? 1 : 0);
    }

    private int predecessor(int v, int k) {
        return k == inStart[v + 1] - inStart[v] ? count : edgeSource[inEdge[inStart[v] + k]];
    }

    /**
     * The objects that only the given objects keep alive, with these objects: all that they reach
     * and that no GC root reaches past them.
     */
    public int[] getRetainedObjects(int[] set) {
        // Two breadth-first passes share one queue: the first marks alive all that GC roots
        // outside the set reach without passing through a set object, the second collects what the
        // set objects reach that is not alive. With R to S to X and set {S} the result is {S, X};
        // adding R to Y to X makes X alive, giving {S}.
        boolean[] inSet = new boolean[count];
        for (int i : set)
            inSet[i] = true;
        boolean[] alive = new boolean[count];
        int[] queue = new int[count];
        int tail = 0;
        for (int i = 0; i < count; i++)
            if (rootKinds[i] != null && !inSet[i]) {
                alive[i] = true;
                queue[tail++] = i;
            }
        tail = reach(queue, 0, tail, alive, inSet);
        // Starting the second pass's marks from the set keeps set objects from being queued twice.
        boolean[] retainedSet = Arrays.copyOf(inSet, count);
        // The second pass appends after the first, so the result is the queue slice from start.
        int start = tail;
        for (int i : set)
            if (!alive[i])
                queue[tail++] = i;
        tail = reach(queue, start, tail, retainedSet, alive);
        int[] result = Arrays.copyOfRange(queue, start, tail);
        Arrays.sort(result);
        return result;
    }

    /**
     * Breadth-first from queue[head] to queue[tail], marking and appending every successor that is
     * neither marked nor excluded; returns the new tail.
     */
    private int reach(int[] queue, int head, int tail, boolean[] marked, boolean[] excluded) {
        while (head < tail) {
            int v = queue[head++];
            for (int e = outStart[v]; e < outStart[v + 1]; e++) {
                int w = outTarget[e];
                if (!marked[w] && !excluded[w]) {
                    marked[w] = true;
                    queue[tail++] = w;
                }
            }
        }
        return tail;
    }

    /**
     * The objects on a shortest chain of references from one object to another, both included;
     * null if there is none.
     */
    public int[] findPath(int from, int to) {
        int[] parent = new int[count];
        Arrays.fill(parent, -1);
        int[] queue = new int[count];
        int head = 0, tail = 0;
        queue[tail++] = from;
        // The start is its own parent, which marks it visited and ends the walk back below; if
        // from equals to, the loop never runs and the path is that one object.
        parent[from] = from;
        // Breadth-first order reaches to over the fewest references, and the walk stops as soon as
        // to has a parent.
        while (head < tail && parent[to] < 0) {
            int v = queue[head++];
            for (int e = outStart[v]; e < outStart[v + 1]; e++)
                if (parent[outTarget[e]] < 0) {
                    parent[outTarget[e]] = v;
                    queue[tail++] = outTarget[e];
                }
        }
        if (parent[to] < 0)
            return null;
        // Counts the chain back from to, then fills the path from its end so it reads from first.
        int length = 1;
        for (int v = to; v != from; v = parent[v])
            length++;
        int[] path = new int[length];
        for (int v = to, k = length - 1; k >= 0; v = parent[v])
            path[k--] = v;
        return path;
    }

    /**
     * The retained size of each aggregate among the given objects (sorted indexes): the sum of the
     * retained sizes of its objects that no other of its objects dominates. Objects retained only
     * by several of them together are not counted, so it is a lower bound.
     */
    public long[] getAggregateRetainedSizes(int[] set) {
        boolean[] inSet = new boolean[count + 1];
        for (int i : set)
            inSet[i] = true;
        // the children of each object in the dominator tree
        int[] childStart = new int[count + 2];
        // Children of each dominator tree node, by the same counting sort as the incoming edges;
        // the extra slots give the virtual root (index count) a range of its own.
        for (int i = 0; i < count; i++)
            if (dominators[i] >= 0)
                childStart[dominators[i] + 1]++;
        for (int i = 0; i <= count; i++)
            childStart[i + 1] += childStart[i];
        int[] children = new int[childStart[count + 1]];
        int[] next = Arrays.copyOf(childStart, count + 1);
        for (int i = 0; i < count; i++)
            if (dominators[i] >= 0)
                children[next[dominators[i]]++] = i;
        long[] result = new long[aggregates.size()];
        int[] active = new int[aggregates.size()];
        // a depth-first walk; an entry of ~v leaves v
        int[] stack = new int[2 * count + 2];
        int sp = 0;
        // Walks from the virtual root and from each unreachable object, which forms a one-node
        // tree of its own.
        stack[sp++] = count;
        for (int i = 0; i < count; i++)
            if (dominators[i] < 0)
                stack[sp++] = i;
        while (sp > 0) {
            int v = stack[--sp];
            if (v < 0) {
                active[aggregateOf[~v]]--;
                continue;
            }
            // active counts the set objects of each aggregate on the current dominator path; an
            // object adds its retained size only when none of its aggregate lies above it, since
            // that ancestor's retained size already includes it. If set string S1 dominates set
            // string S2, only S1 counts; the ~v entry undoes the count on leaving v, and ~0 is -1,
            // so index 0 works too.
            if (v < count && inSet[v]) {
                if (active[aggregateOf[v]]++ == 0)
                    result[aggregateOf[v]] += retained[v];
                stack[sp++] = ~v;
            }
            for (int c = childStart[v]; c < childStart[v + 1]; c++)
                stack[sp++] = children[c];
        }
        return result;
    }

    public int getObjectCount() {
        return count;
    }

    public HeapStatistics getHeapStatistics() {
        return statistics;
    }

    /**
     * The snapshot options of an HPROF dump: it holds the contents and lengths of all arrays.
     */
    public SnapshotOptions getOptions() {
        return new SnapshotOptions(true, true);
    }

    /**
     * Creating each HeapObject once keeps reference comparison of HeapObjects and ReferencePaths
     * valid.
     */
    public HeapObject getObject(int index) {
        if (objects[index] == null)
            objects[index] = new HeapObject(this, index);
        return objects[index];
    }

    /**
     * Null when the id is not an object of this dump.
     */
    public HeapObject findObject(long id) {
        int index = indexOf(id);
        return index < 0 ? null : getObject(index);
    }

    public long getId(int index) {
        return ids[index];
    }

    /**
     * The index of the object with the id, -1 for none.
     */
    private int indexOf(long id) {
        // binarySearch returns a negative insertion point for a missing id, collapsed here to -1.
        int index = Arrays.binarySearch(ids, id);
        return index < 0 ? -1 : index;
    }

    /**
     * The object as shark-graph reads it.
     */
    public shark.HeapObject getGraphObject(int index) {
        return object(index);
    }

    private shark.HeapObject object(int index) {
        // Each call asks the graph by id; nothing is cached here.
        return graph.findObjectById(ids[index]);
    }

    public int getShallowSize(int index) {
        return sizes[index];
    }

    public long getRetainedSize(int index) {
        return retained[index];
    }

    /**
     * The kind of GC root that the object is, null if it is none.
     */
    public String getRootKind(int index) {
        return rootKinds[index];
    }

    public List<HeapAggregate> getAggregates() {
        return aggregates;
    }

    public int getAggregate(int index) {
        return aggregateOf[index];
    }

    /**
     * The classes of the dump by their ids.
     */
    public LongKeyedMap<MethodInfo> getClasses() {
        return classes;
    }

    /**
     * The objects that the object references, each with the slot (field, element) that holds it.
     */
    public int[][] getReferences(int index) {
        // Copies the object's edge range: row 0 the targets, row 1 the slots in its field list, in
        // slot order; primitive, null or outside slots have no entry.
        int from = outStart[index], to = outStart[index + 1];
        return new int[][]{Arrays.copyOfRange(outTarget, from, to), Arrays.copyOfRange(outSlot, from, to)};
    }

    /**
     * The objects that reference the object, each with the slot of the referrer that holds it.
     */
    public int[][] getReferrers(int index) {
        // Row 0 the referrers, row 1 the slot in each referrer; edges sit in ascending order, so
        // referrers come by ascending index.
        int from = inStart[index], to = inStart[index + 1];
        int[][] result = new int[2][to - from];
        for (int k = from; k < to; k++) {
            result[0][k - from] = edgeSource[inEdge[k]];
            result[1][k - from] = outSlot[inEdge[k]];
        }
        return result;
    }

    public ArrayKind getKind(int index) {
        // The kind comes from the object's aggregate, not from the graph.
        return aggregates.get(aggregateOf[index]).getType();
    }

    public String getClassName(int index) {
        shark.HeapObject o = object(index);
        if (o instanceof shark.HeapObject.HeapClass)
            return "java.lang.Class";
        if (o instanceof shark.HeapObject.HeapInstance)
            return ((shark.HeapObject.HeapInstance) o).getInstanceClassName();
        if (o instanceof shark.HeapObject.HeapObjectArray)
            return ((shark.HeapObject.HeapObjectArray) o).getArrayClassName();
        // Anything that is not a class object, instance or object array is taken as a primitive
        // array.
        return ((shark.HeapObject.HeapPrimitiveArray) o).getArrayClassName();
    }

    /**
     * The name of the class that a class object stands for, the name of its class for other objects.
     */
    public String getName(int index) {
        shark.HeapObject o = object(index);
        return o instanceof shark.HeapObject.HeapClass ? ((shark.HeapObject.HeapClass) o).getName() : getClassName(index);
    }

    public int getClassIndex(int index) {
        shark.HeapObject o = object(index);
        // The index of the object's class object, -1 when that class id is not an object of the
        // dump; a class object gets its own index.
        if (o instanceof shark.HeapObject.HeapInstance)
            return indexOf(((shark.HeapObject.HeapInstance) o).getInstanceClassId());
        if (o instanceof shark.HeapObject.HeapObjectArray)
            return indexOf(((shark.HeapObject.HeapObjectArray) o).getArrayClassId());
        if (o instanceof shark.HeapObject.HeapPrimitiveArray)
            return indexOf(((shark.HeapObject.HeapPrimitiveArray) o).getArrayClass().getObjectId());
        return index;
    }

    /**
     * A short text for the value of strings and the length of arrays, null for other objects.
     */
    public String getValueText(int index) {
        shark.HeapObject o = object(index);
        // Strings are quoted and cut after 40 characters with "..." appended; primitive array
        // lengths are byte size over element size, so 400 bytes of 4-byte elements give "length
        // 100".
        if (o instanceof shark.HeapObject.HeapInstance && ((shark.HeapObject.HeapInstance) o).instanceOf("java.lang.String")) {
            String s = ((shark.HeapObject.HeapInstance) o).readAsJavaString();
            return s == null ? null : '"' + (s.length() > 40 ? s.substring(0, 40) + "..." : s) + '"';
        }
        if (o instanceof shark.HeapObject.HeapObjectArray)
            return "length " + ((shark.HeapObject.HeapObjectArray) o).readRecord().getElementIds().length;
        if (o instanceof shark.HeapObject.HeapPrimitiveArray)
            return "length " + sizes[index] / ((shark.HeapObject.HeapPrimitiveArray) o).getPrimitiveType().getByteSize();
        return null;
    }

    /**
     * The fields of an instance, the static fields of a class object or the elements of an object
     * array, in the order of the reference slots.
     */
    public List<FieldInfo> getFields(int index) {
        // the rows of a reference tree below one object ask for its fields one after the other
        if (index == fieldsIndex)
            return fields;
        shark.HeapObject o = object(index);
        List<FieldInfo> result = new ArrayList<>();
        // One entry per element named "[k]", declared by the array's class object, so entry k
        // matches edge slot k.
        if (o instanceof shark.HeapObject.HeapObjectArray) {
            HeapObject arrayClass = getObject(getClassIndex(index));
            long[] ids = ((shark.HeapObject.HeapObjectArray) o).readRecord().getElementIds();
            for (int k = 0; k < ids.length; k++)
                result.add(new FieldInfo("[" + k + "]", arrayClass, null, ids[k] == 0 ? null : findObject(ids[k]), true));
        } else if (!(o instanceof shark.HeapObject.HeapPrimitiveArray)) {
            // Instances and class objects list their fields in readFields order; primitive arrays
            // give an empty list.
            for (HeapField field : readFields(o)) {
                HeapValue value = field.getValue();
                Long id = value.getAsObjectId();
                Object primitive = null;
                // A primitive keeps the last non-null typed read as its value; a reference field
                // has no value, keeps reference true, and its target is null for a null reference
                // or an id outside the dump.
                if (id == null)
                    for (Object v : new Object[]{value.getAsBoolean(), value.getAsChar(), value.getAsFloat(), value.getAsDouble(),
                            value.getAsByte(), value.getAsShort(), value.getAsInt(), value.getAsLong()})
                        primitive = v != null ? v : primitive;
                result.add(new FieldInfo(field.getName(), getObject(indexOf(field.getDeclaringClass().getObjectId())), primitive,
                        id == null || id == 0 ? null : findObject(id), id != null));
            }
        }
        // Cached after building, so a later call with the same index returns this same list
        // instance.
        fieldsIndex = index;
        return fields = result;
    }

    public void close() {
        // A failure while closing is printed, not thrown, so close never reports an IOException.
        try {
            graph.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
