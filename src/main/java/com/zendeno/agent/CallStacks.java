package com.zendeno.agent;

import com.zendeno.agent.util.collection.pcj.IntArrayList;

import java.util.HashMap;
import java.util.Map;

/**
 * The call stacks that the agent's events refer to by id, as a tree of nodes: a root for each
 * thread and request, below it one node for each method of a call stack. The engine gives probe
 * events the id of the node of their thread's call stack; the monitor events take them too.
 */
public class CallStacks
{
    /**
     * Maps a key to a node id: "t<thread>:<request>" for a root, "<parent id>:<method id>" below
     * it.
     */
    private static final Map ids = new HashMap();
    // node id - 1 -> parent node id (0 for a root) and method id (the request for a root)
    private static final IntArrayList parents = new IntArrayList();
    private static final IntArrayList methods = new IntArrayList();

    /**
     * The node of the thread's current call stack below the given request.
     */
    public static int getId(ThreadManager manager, long request)
    {
        int[] stack = manager.getCallStack();
        synchronized (ids)
        {
            int id = node("t" + manager.threadId + ":" + request, 0, (int) request);
            for (int i = 0; i < stack.length; i++)
            {
                // With a fresh map, stack [7, 9] of thread 3 and request 0 gives "t3:0" → 1, "1:7"
                // → 2 and "2:9" → 3. The same method under another parent gets another node.
                id = node(id + ":" + stack[i], id, stack[i]);
            }
            return id;
        }
    }

    private static int node(String key, int parent, int method)
    {
        Integer id = (Integer) ids.get(key);
        if (id == null)
        {
            parents.add(parent);
            methods.add(method);
            // Ids start at 1 and equal index + 1, so 0 can mark a root's parent.
            id = Integer.valueOf(parents.size());
            ids.put(key, id);
        }
        return id.intValue();
    }

    /**
     * @return the parents and the methods of the nodes, node id - 1 as the index
     */
    public static int[][] getNodes()
    {
        synchronized (ids)
        {
            return new int[][] {parents.toArray(), methods.toArray()};
        }
    }
}
