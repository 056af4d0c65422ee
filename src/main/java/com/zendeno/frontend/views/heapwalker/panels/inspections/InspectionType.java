/*
 * Enumerates the heap walker inspections offered in the UI. Each constant binds a core
 * InspectionKind, a display title, a category, an Inspection content class and an HTML
 * description. Entries without an explicit content class get DefaultInspection through the
 * four-argument constructor. The instance methods answer per-type questions: whether a snapshot's
 * options allow the inspection, its cutoff percentage, whether it shows a size column, and the
 * size label and threshold. isInstanceBased depends on whether the content class implements
 * InspectionMarker.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections;

import com.zendeno.core.analysis.inspections.InspectionKind;
import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.heap.SnapshotOptions;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.Inspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.CustomFilterInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.CustomGroupingInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.DefaultInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.DerivedInstancesInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.DuplicateArraysInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.DuplicatePrimitivesInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.HttpSessionInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.InspectionMarker;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.ObjectGroupingInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.RemoveStackReferencedInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.RemoveWeaklyReferencedInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.StackReferencedInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.ThreadLocalInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.WeaklyReferencedInspection;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.ZeroLengthArrayInspection;

public enum InspectionType {
    /**
     * Both CUSTOM entries have dedicated content classes. The descriptions are HTML fragments, so
     * tt, b and p are markup for display, not literal text.
     */
    CUSTOM_FILTER(InspectionKind.CUSTOM_FILTER, "Custom filter", InspectionCategory.CUSTOM, CustomFilterInspection.class,
            "Filter all objects in the current object set with a code snippet. Return <tt>true</tt> if an object " +
                    "should be added to the new object set and <tt>false</tt> if it should be discarded." +
                    "<p>" +
                    "<b>Note: In the reference view, you can apply a filter to a selected outgoing chain of references.</b>"),
    CUSTOM_GROUPING(InspectionKind.CUSTOM_GROUPING, "Custom grouping", InspectionCategory.CUSTOM, CustomGroupingInspection.class,
            "Group the current object set with a code snippet. Return the key for each object as a " +
                    "<tt>java.lang.String</tt> object. Objects with the same key will be in the same group." +
                    "<p>" +
                    "After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                    "where you can select each group and analyze its members separately."),

    /**
     * Shares ObjectGroupingInspection with SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION, so the content
     * class alone does not identify a type; code that needs the exact type has to compare the
     * constant.
     */
    DUPLICATE_STRINGS(InspectionKind.DUPLICATE_STRINGS, "Duplicate strings", InspectionCategory.DUPLICATE, ObjectGroupingInspection.class,
            "Find duplicate <tt>java.lang.String</tt> objects in the current object set." +
                    "<p>" +
                    "After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                    "where you can select each duplicate string value and analyze the corresponding string " +
                    "objects separately." +
                    "<p>" +
                    "Note: If no <tt>java.lang.String</tt> objects are contained in the current object set, the inspection " +
                    "will return the empty object set."),
    /**
     * Has its own content class and, like DUPLICATE_ARRAYS and DUPLICATE_STRINGS, returns false
     * from hasSizeColumn.
     */
    DUPLICATE_PRIMITIVE_WRAPPERS(InspectionKind.DUPLICATE_PRIMITIVE_WRAPPERS, "Duplicate primitive wrappers",
            InspectionCategory.DUPLICATE, DuplicatePrimitivesInspection.class,
            "Find duplicate primitive wrapper objects like <tt>java.lang.Integer</tt> in the current object set." +
                    "<p>" +
                    "After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                    "where you can select each duplicate primitive value and analyze the corresponding wrapper " +
                    "objects separately." +
                    "<p>" +
                    "Note: If no wrapper objects of the selected type are contained in the current object set, the inspection " +
                    "will return the empty object set."),
    /**
     * Shares the threshold of 100 and the label shallow size in bytes with SPARSE_ARRAYS.
     */
    DUPLICATE_ARRAYS(InspectionKind.DUPLICATE_ARRAYS, "Duplicate arrays", InspectionCategory.DUPLICATE, DuplicateArraysInspection.class,
            "Find duplicate arrays in the current object set." +
                    "<p>" +
                    "After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                    "where you can select each duplicate array value and analyze the corresponding arrays " +
                    "separately." +
                    "<p>" +
                    "Note: If no arrays of the selected type are contained in the current object set, the inspection " +
                    "will return the empty object set."),
    /**
     * Offered only when the snapshot recorded array contents, as checked in appliesTo. Its cutoff
     * is 31 percent.
     */
    SPARSE_ARRAYS(InspectionKind.SPARSE_ARRAYS, "Sparse arrays", InspectionCategory.COLLECTIONS, ObjectGroupingInspection.class,
            "Find object arrays that contain a high percentage of <tt>null</tt> values." +
                    "<p>" +
                    "After the inspection is calculated, the object group table will group arrays according to their " +
                    "percentage of null values. There is a cutoff below which no arrays are included in the object set." +
                    "<p>" +
                    "Note: If no arrays of the selected type are contained in the current object set, the inspection " +
                    "will return the empty object set."),
    /**
     * Needs both array contents and array lengths in the snapshot. It is the only type for which
     * appliesToObject can return true.
     */
    ZERO_LENGTH_ARRAYS(InspectionKind.ZERO_LENGTH_ARRAYS, "Arrays with zero length", InspectionCategory.COLLECTIONS, ZeroLengthArrayInspection.class,
            "Find object arrays whose length is zero. This may be an opportunity to use a <tt>null</tt> value in order to" +
                    " reduce memory consumption." +
                    "<p>" +
                    "Note: If no arrays of the selected type are contained in the current object set, the inspection " +
                    "will return the empty object set."),
    /**
     * Sizes are labelled as map size, with a threshold of 20, the same threshold as
     * DUPLICATE_STRINGS.
     */
    HASH_MAP_DISTRIBUTION(InspectionKind.HASH_MAP_DISTRIBUTION, "Hash maps with bad key distribution", InspectionCategory.COLLECTIONS, ObjectGroupingInspection.class,
            "Find hash maps with a bad distribution of keys. This may be an opportunity to improve the <tt>hashCode()</tt> method " +
                    "of objects in order to speed up lookups in the map." +
                    "<p>" +
                    "After the inspection is calculated, the object group table will group hash maps according to their " +
                    "distribution quality. There is a cutoff below which no hash maps are included in the object set. The " +
                    "objects with the highest hash map distribution quality will be at the top."),

    /**
     * Has no explicit content class, so the four-argument constructor assigns DefaultInspection.
     * The same holds for RETAINED_BY_INNER_CLASS, MANY_INCOMING_REFERENCES,
     * SELF_REFERENCING_OBJECTS, DUPLICATE_CLASSES and CLASS_LOADER_GROUPING.
     */
    NULL_FIELDS(InspectionKind.NULL_FIELDS, "Null fields", InspectionCategory.REFERENCE,
            "Find objects with fields that have a high percentage of null values. " +
                    "These fields could be moved to derived classes or aggregated objects."),
    /**
     * The only type with a cutoff of 20 percent.
     */
    WEAKLY_REFERENCED(InspectionKind.WEAKLY_REFERENCED, "Select weakly referenced objects", InspectionCategory.WEAK_REFERENCES, WeaklyReferencedInspection.class,
            "Find objects that are referenced through a weak, soft or phantom reference." +
                    "<p>" +
                    "To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated " +
                    "and show the path to the garbage collector root for selected objects." +
                    "<p>" +
                    "This will only work for weak reference types that you have not removed when taking " +
                    "the heap snapshot."),
    /**
     * The select and remove variants share a category but use separate core kinds and content
     * classes; the same pattern holds for the stack-reference pair below.
     */
    REMOVE_WEAKLY_REFERENCED(InspectionKind.REMOVE_WEAKLY_REFERENCED, "Remove objects retained by weak references",
            InspectionCategory.WEAK_REFERENCES, RemoveWeaklyReferencedInspection.class,
            "Remove objects that are retained through a weak, soft or phantom reference." +
                    "<p>" +
                    "This will only work for weak reference types that you have not removed when taking " +
                    "the heap snapshot."),
    STACK_REFERENCED(InspectionKind.STACK_REFERENCED, "Select objects referenced by the stack",
            InspectionCategory.STACK_REFERENCES, StackReferencedInspection.class,
            "Find objects that are referenced through a reference from the Java stack." +
                    "<p>" +
                    "To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated " +
                    "and show the path to the garbage collector root for selected objects."),
    REMOVE_STACK_REFERENCED(InspectionKind.REMOVE_STACK_REFERENCED, "Remove objects retained by stack references",
            InspectionCategory.STACK_REFERENCES, RemoveStackReferencedInspection.class,
            "Remove objects that are retained through a reference from the Java stack."),
    /**
     * The only member of the THREAD_LOCALS category. It is not listed in hasSizeColumn, so it
     * keeps a size column.
     */
    THREAD_LOCAL(InspectionKind.THREAD_LOCAL, "Objects referenced by ThreadLocals", InspectionCategory.THREAD_LOCALS, ThreadLocalInspection.class,
            "Find objects that are referenced through a ThreadLocal."),
    /**
     * Belongs to the REFERENCE category together with NULL_FIELDS, MANY_INCOMING_REFERENCES and
     * SELF_REFERENCING_OBJECTS, and all four use DefaultInspection.
     */
    RETAINED_BY_INNER_CLASS(InspectionKind.RETAINED_BY_INNER_CLASS, "Objects retained by inner class", InspectionCategory.REFERENCE,
            "Find objects that only referenced implicitly by one of their non-static inner classes. " +
                    "Sometimes this can be the cause of a memory leak."),

    MANY_INCOMING_REFERENCES(InspectionKind.MANY_INCOMING_REFERENCES, "Objects with many incoming references", InspectionCategory.REFERENCE,
            "Find objects that have many incoming references." +
                    "<p>" +
                    "After the inspection is calculated, the object group table will group instances according to their " +
                    "incoming reference count. There is a cutoff below which no instances are included in the object set. " +
                    "The objects with the most incoming references will be at the top."),
    SELF_REFERENCING_OBJECTS(InspectionKind.SELF_REFERENCING_OBJECTS, "Objects that reference themselves", InspectionCategory.REFERENCE,
            "Find objects that reference themselves directly. This may be an opportunity to remove a field." +
                    "<p>" +
                    "After the inspection is calculated, the object group table will group instances and classes according to how many of their " +
                    "(static) fields reference itself. The objects with the most self-references will be at the top."),

    /**
     * Uses DefaultInspection and keeps a size column, since it is absent from the hasSizeColumn
     * list.
     */
    DUPLICATE_CLASSES(InspectionKind.DUPLICATE_CLASSES, "Classes with identical names", InspectionCategory.CLASSES,
            "Find classes with the same name that are loaded by different class loaders." +
                    "<p>" +
                    "After the inspections is calculated, the object group table will show the class names " +
                    "and the counts of how many classes were loaded under that name. The inspection selects " +
                    "<tt>java.lang.Class</tt> objects, not instances. If you are interested in instances of a " +
                    "particular class," +
                    "switch to the \"Incoming references\" view and use the \"live instances\" reference to " +
                    "select all instances."),
    /**
     * Also uses DefaultInspection, but it is listed in hasSizeColumn, so it shows no size column.
     */
    CLASS_LOADER_GROUPING(InspectionKind.CLASS_LOADER_GROUPING, "Instances grouped by class loaders", InspectionCategory.CLASSES,
            "Partition all instances by the class loaders that loaded them." +
                    "<p>" +
                    "After the inspection is calculated, the object group table shows the list of class loaders with " +
                    "their loaded instance counts. If you are interested in seeing the classes rather than the " +
                    "instances, switch to the \"Classes\" view after the inspection has completed."),
    /**
     * Besides HTTP_SESSIONS, the only type whose core kind is DERIVED_INSTANCES.
     */
    DERIVED_INSTANCES(InspectionKind.DERIVED_INSTANCES, "Instances of classes derived from specific base class", InspectionCategory.CLASSES, DerivedInstancesInspection.class,
            "Find instances that are derived from a selected class or that implement a selected interface." +
                    "<p>" +
                    "If you are interested in seeing the classes rather than the instances, switch to the \"Classes\" " +
                    "view after the inspection has completed."),
    /**
     * Reuses the DERIVED_INSTANCES core kind, so isNotDerivedInstances also returns false for it;
     * only its content class and title tell the two apart.
     */
    HTTP_SESSIONS(InspectionKind.DERIVED_INSTANCES, "HTTP session objects", InspectionCategory.CLASSES, HttpSessionInspection.class,
            "Find all HTTP session objects. These are instances that implement <tt>javax.servlet.http.HttpSession</tt>." +
                    "<p>" +
                    "This is a convenience inspection and has the same effect as running the \"Instances of classes " +
                    "derived from specific base class\" inspection with the above interface."),

    /**
     * The lone semicolon ends the constant list so that fields and methods can follow; new
     * constants go above it.
     */
    ;

    /**
     * Not unique per constant, because HTTP_SESSIONS and DERIVED_INSTANCES share the same core
     * kind.
     */
    private InspectionKind coreType;
    private String title;
    private InspectionCategory category;
    /**
     * Set for every declared constant, since the short constructor fills in DefaultInspection.
     */
    private Class<? extends Inspection> contentClass;
    private String description;

    /**
     * Delegates to the full constructor with DefaultInspection as the content class.
     */
    private InspectionType(InspectionKind coreType, String title, InspectionCategory category, String description) {
        this(coreType, title, category, DefaultInspection.class, description);
    }

    private InspectionType(InspectionKind coreType, String title, InspectionCategory category, Class<? extends Inspection> contentClass, String description) {
        this.coreType = coreType;
        this.title = title;
        this.category = category;
        this.description = description;
        this.contentClass = contentClass;
    }

    public InspectionCategory getCategory() {
        return category;
    }

    public Class<? extends Inspection> getContentClass() {
        return contentClass;
    }

    public String getDescription() {
        return description;
    }

    public InspectionKind getCoreType() {
        return coreType;
    }

    /**
     * Only two types depend on the snapshot options. For example, a snapshot with array contents
     * but no array lengths allows SPARSE_ARRAYS but not ZERO_LENGTH_ARRAYS, while every other type
     * applies whatever the options are.
     */
    public boolean appliesTo(SnapshotOptions config) {
        if (this == SPARSE_ARRAYS) {
            return config.hasArrayContents();
        } else if (this == ZERO_LENGTH_ARRAYS) {
            return config.hasArrayContents() && config.hasArrayLengths();
        } else {
            return true;
        }
    }

    /**
     * Returns false for every type except ZERO_LENGTH_ARRAYS. For that type the result is true
     * unless the inspection is a ZeroLengthArrayInspection set to OBJECT_ARRAY. Any other array
     * kind, any other Inspection subclass, or a null argument (instanceof is false for null) gives
     * true.
     */
    public boolean appliesToObject(Inspection inspection) {
        if (this == ZERO_LENGTH_ARRAYS) {
            if (inspection instanceof ZeroLengthArrayInspection) {
                return ((ZeroLengthArrayInspection) inspection).getArrayKind() != ArrayKind.OBJECT_ARRAY;
            } else return true;
        }
        return false;
    }

    /**
     * The percentages are fixed per type, and any constant not named here, including newly added
     * ones, gets 0.
     */
    public int getCutoffPercent() {
        if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS) {
            return 31;
        } else if (this == WEAKLY_REFERENCED) {
            return 20;
        } else {
            return 0;
        }
    }

    /**
     * True when the content class neither is nor implements InspectionMarker. Because only the
     * content class is checked, all types sharing DefaultInspection give the same answer.
     */
    public boolean isInstanceBased() {
        return !InspectionMarker.class.isAssignableFrom(getContentClass());
    }

    /**
     * Compares core kinds, so it returns false for HTTP_SESSIONS as well as DERIVED_INSTANCES.
     */
    public boolean isNotDerivedInstances() {
        return getCoreType() != InspectionKind.DERIVED_INSTANCES;
    }

    /**
     * Twelve listed types return false. Every other type, e.g. CUSTOM_FILTER or DUPLICATE_CLASSES,
     * falls out of the switch to the final return true.
     */
    public boolean hasSizeColumn() {
        switch (this) {
            case ZERO_LENGTH_ARRAYS:
            case SPARSE_ARRAYS:
            case CLASS_LOADER_GROUPING:
            case DERIVED_INSTANCES:
            case HTTP_SESSIONS:
            case STACK_REFERENCED:
            case WEAKLY_REFERENCED:
            case DUPLICATE_ARRAYS:
            case DUPLICATE_STRINGS:
            case NULL_FIELDS:
            case HASH_MAP_DISTRIBUTION:
            case DUPLICATE_PRIMITIVE_WRAPPERS:
                // The listed cases fall through to this single return. With no default branch,
                // unlisted constants continue after the switch.
                return false;
        }
        return true;
    }

    /**
     * Returns the title rather than the constant name, so lists, renderers and string
     * concatenation show readable text; name() still gives the identifier.
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * Each label names the measure used for that type's sizes. For example, DUPLICATE_STRINGS
     * measures length and HASH_MAP_DISTRIBUTION measures map size, while unlisted types fall back
     * to the generic size.
     */
    public String getSizeLabel() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                return "shallow size in bytes";
            case DUPLICATE_STRINGS:
                return "length";
            case HASH_MAP_DISTRIBUTION:
                return "map size";
            default:
                return "size";
        }
    }

    /**
     * Pairs with getSizeLabel. For example, DUPLICATE_ARRAYS uses 100 with shallow size in bytes,
     * DUPLICATE_STRINGS uses 20 with length, and every unlisted type uses 10.
     */
    public int getThreshold() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                return 100;
            case DUPLICATE_STRINGS:
            case HASH_MAP_DISTRIBUTION:
                return 20;
            default:
                return 10;
        }
    }
}
