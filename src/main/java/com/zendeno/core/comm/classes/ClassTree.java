package com.zendeno.core.comm.classes;

import com.zendeno.core.comm.commands.ClassInfo;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * The classes of a snapshot by package: the root stands for the default package, a node for a
 * package or, as a leaf, for a class with its component type.
 */
public class ClassTree {
    private final String name;
    /**
     * The TreeMap keeps the children sorted by name.
     */
    private final Map<String, ClassTree> children = new TreeMap<>();
    /**
     * -1 marks a package, and any other value marks a class.
     */
    private int componentType = -1;

    public ClassTree(ClassInfo classInfo) {
        this("");
        for (Map.Entry<String, Integer> entry : classInfo.getClasses().entrySet()) {
            ClassTree node = this;
            // For example, "java.lang.String" becomes java, then lang, then String. A name that is
            // both a package and a class gives one node, a class with children.
            for (String part : entry.getKey().split("\\."))
                node = node.children.computeIfAbsent(part, ClassTree::new);
            node.componentType = entry.getValue();
        }
    }

    private ClassTree(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<ClassTree> getChildren() {
        return children.values();
    }

    /**
     * The child package or class with the simple name, or null.
     */
    public ClassTree getChild(String name) {
        return children.get(name);
    }

    public boolean isClass() {
        return componentType != -1;
    }
}
