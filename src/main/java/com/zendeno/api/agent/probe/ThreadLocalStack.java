/*
 * Keeps a separate list for each thread, created empty on that thread's first access, and uses the
 * list's end as the top of the stack; push, pop, peek and isEmpty all go through getList.
 */
package com.zendeno.api.agent.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack for each thread.
 */
public class ThreadLocalStack
{
    private final ThreadLocal stack = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new ArrayList();
        }
    };

    public void push(Object object)
    {
        getList().add(object);
    }

    /**
     * Needs a non-empty stack, because with size 0 the index -1 makes remove throw
     * IndexOutOfBoundsException.
     */
    public Object pop()
    {
        List list = getList();
        return list.remove(list.size() - 1);
    }

    public Object peek()
    {
        List list = getList();
        return list.get(list.size() - 1);
    }

    public boolean isEmpty()
    {
        return getList().isEmpty();
    }

    /**
     * The current thread's entries, the bottom first.
     */
    public List getList()
    {
        return (List) stack.get();
    }
}
