package com.zendeno.agent.util.stack;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A stack of objects; iteration runs from the bottom to the top.
 */
public class ObjectStack<T> implements Iterable<T> {
    private final ArrayList<T> elements = new ArrayList<T>();

    public void push(T element) {
        elements.add(element);
    }

    /**
     * Removes the element pushed last; on an empty stack the list throws
     * IndexOutOfBoundsException.
     */
    public T pop() {
        return elements.remove(elements.size() - 1);
    }

    public Iterator<T> iterator() {
        return elements.iterator();
    }
}
