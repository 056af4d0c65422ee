package com.zendeno.agent;

import com.zendeno.agent.java.Transformer;

import java.lang.ref.WeakReference;

/**
 * Thread-local object used by JFalcon
 */
public class ThreadManager
{
    /**
     * Minimum in-method level calls that a method must be executed
     * before an overhead check is made
     */
    private static final int MINIMUM_IN_CLASS_CALLS = 10000;

    /**
     * Maximum average time per call up to which a method is
     * considered to cause overhead
     */
    private static final int MINIMUM_EXECUTION_TIME = 100;

    public static final int STATE_INVALID = 0;
    public static final int STATE_VALID = 1;
    public static final int STATE_REENTER = 2;

    public static final int MAX_REQUEST_DEPTH = 10;

    /**
     * The thread id
     */
    public long threadId;

    /**
     * Determines whether the method stack is valid, invalid, or whether an enter
     * method event needs to be issued
     */
    public int callStackState = STATE_INVALID;

    /**
     * The method Id Stack
     */
    private int[] methodIds;

    /**
     * Parallel to methodIds: number of direct self-recursive entries folded into each stack slot.
     */
    private long[] recursionCount;
    private int stackPos = -1;

    /**
     * Load count for purposes of reporting to the user that call tree
     * collection cause too much overhead
     */
    public int obsoleteCheckCount = 0;

    /**
     * Position in the call stack where the call stack was collected
     * for the last time
     */
    public int obsoletePosition = -1;

    /**
     * Maximum call stack check count. If it is exceeded, obsoleteCheckCount
     * is set to -1 and the call stack is no longer rebuilt for this instance
     */
    private static int maxObsoleteChecks = 10000;

    /**
     * Number of method entries since the last overhead check
     */
    public long lastEnterCount;

    /**
     * Time of the last overhead check
     */
    public long lastEnterTime;

    /**
     * Weak reference to the thread corresponding to this instance
     */
    private WeakReference thread;

    /**
     * The thread status that the thread shows while it is set, -1 for none (see
     * Agent.setOverrideThreadStatus)
     */
    public volatile int overrideThreadStatus = -1;

    /**
     * Whether the thread sleeps (see LockManager)
     */
    public volatile boolean sleeping;

    /**
     * The thread's name as it was last set, null if it was not renamed
     */
    public volatile String name;

    /**
     * The id of the thread manager of the thread that started this thread, 0 if unknown
     */
    public volatile long parentThreadId;

    public static void setMaxObsoleteChecks(int aMaxObsoleteChecks)
    {
        maxObsoleteChecks = aMaxObsoleteChecks;
    }

    /**
     * Creates a new thread-local object
     *
     * @param thread current thread
     */
    public ThreadManager(Thread thread)
    {
        this.thread = new WeakReference(thread);
    }

    public Thread getThread()
    {
        return thread != null ? (Thread) thread.get() : null;
    }

    public boolean shouldEnter(int methodId)
    {
        // An invalid stack is rebuilt from the real Java stack before the push.
        if (callStackState == STATE_INVALID)
        {
            rebuildCallStack();
        } else if (callStackState == STATE_REENTER)
        {
            if (obsoletePosition > -1)
            {
                // A stack taken from a stack trace is rebuilt again instead of being replayed.
                rebuildCallStack();
            } else
            {
                // Replays the kept stack as enter events, limited to the first maxJFalconStack
                // entries.
                callStackState = STATE_VALID;
                InstrumentationCallee.resetThreadManager(threadId);
                for (int i = 0; i <= Math.min(stackPos, InstrumentationCallee.maxJFalconStack - 1); i++)
                {
                    InstrumentationCallee.enterMethod(methodIds[i], (short) -1, false, threadId, false);
                }
            }
        } else if (stackPos <= obsoletePosition && obsoletePosition > -1)
        {
            if (obsoleteCheckCount > maxObsoleteChecks)
            {
                System.err.println(
                    "ZendeNo> Call tree collection for thread " + Thread.currentThread()
                        .getName() + " causes too much overhead.");
                // -1 disables further rebuilds for this thread for good, and the warning prints
                // only once.
                obsoleteCheckCount = -1;
            } else if (obsoleteCheckCount > -1)
            {
                buildStackTrace();
            }
        }
        return shouldEnterInt(methodId);
    }

    private void rebuildCallStack()
    {
        callStackState = STATE_VALID;
        obsoleteCheckCount = 0;
        synchronized (InstrumentationCallee.monitor)
        {
            buildStackTrace();
        }
    }

    /**
     * Pushes the callstack
     *
     * @param methodId the method id
     */
    private boolean shouldEnterInt(int methodId)
    {
        lastEnterCount++;
        // Direct recursion does not grow the stack; it only counts, and no enter event is emitted.
        if (stackPos > -1 && methodIds[stackPos] == methodId)
        {
            recursionCount[stackPos]++;
            return false;
        }
        if (methodIds == null)
        {
            methodIds = new int[50];
            recursionCount = new long[50];
        }
        int len = methodIds.length;
        if (stackPos >= methodIds.length - 1)
        {

            int[] old = methodIds;
            long[] oldCount = recursionCount;
            // Grows by half plus one, for example 50 to 76, copying both arrays so they keep the
            // same length.
            len = len * 3 / 2 + 1;
            methodIds = new int[len];
            System.arraycopy(old, 0, methodIds, 0, old.length);
            recursionCount = new long[len];
            System.arraycopy(oldCount, 0, recursionCount, 0, old.length);
        }

        // push callstack
        methodIds[++stackPos] = methodId;

        // Frames above maxJFalconStack are tracked but report false, so no enter event is issued.
        return stackPos < InstrumentationCallee.maxJFalconStack;
    }

    private void buildStackTrace()
    {
        obsoleteCheckCount++;
        InstrumentationCallee.resetThreadManager(threadId);
        stackPos = -1;
        // Cleared so the shouldEnterInt calls below reallocate and push the frames again from
        // scratch.
        methodIds = null;
        recursionCount = null;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        Transformer transformer = Transformer.getInstance();
        int enterStackPos = getEnterMethodPos(stackTrace);
        // Walks from the outermost frame toward the caller of the enter hook, skipping the hook
        // and its direct caller; constructors are left out.
        for (int i = stackTrace.length - 1; i > enterStackPos + 1; i--)
        {
            StackTraceElement element = stackTrace[i];
            if (transformer.isInstrumented(element.getClassName()) &&
                !element.getMethodName().equals("<init>"))
            {
                int methodId = Transformer.getMethodId(element.getClassName());
                if (shouldEnterInt(methodId))
                {
                    InstrumentationCallee.enterMethod(methodId, (short) -1, false, threadId, false);
                }
            }
        }
        // Marks how deep the rebuilt part goes, so shouldEnter can notice when execution drops
        // back into it.
        obsoletePosition = stackPos;
    }

    private static int getEnterMethodPos(StackTraceElement[] stackTrace)
    {
        for (int i = 0; i < stackTrace.length; i++)
        {
            StackTraceElement stackTraceElement = stackTrace[i];
            if (stackTraceElement.getMethodName().equals("__zendeno_jfalcon_enterMethod"))
            {
                return i;
            }
        }
        // With no hook frame, 0 is returned, so all frames except the two innermost are replayed.
        return 0;
    }

    public boolean shouldExit(int methodId)
    {
        // Exits that do not match the top of the stack are ignored, which tolerates stacks that
        // are missing frames.
        if (stackPos < 0 || callStackState == STATE_INVALID || methodIds == null || methodId != methodIds[stackPos])
        {
            return false;
        }
        if (recursionCount[stackPos] > 0)
        {
            recursionCount[stackPos]--;
            return false;
        }

        // pop method
        stackPos--;

        // Mirrors shouldEnterInt: true only if the popped frame was within the reported depth.
        return stackPos < InstrumentationCallee.maxJFalconStack - 1;
    }

    public void setCallStackState(int callStackState)
    {
        this.callStackState = callStackState;
    }

    public void checkInClassOverhead(long currentTime, int methodId)
    {
        // Example: 10000 entries in 500000 time units averages 50 per call, at most 100, so the
        // method is marked as overhead.
        if ((methodId != 0 && currentTime > 0 && lastEnterTime > 0) &&
            lastEnterCount >= MINIMUM_IN_CLASS_CALLS &&
            ((currentTime - lastEnterTime) / lastEnterCount) <= MINIMUM_EXECUTION_TIME)
        {
            Transformer.getInstance().addOverheadClass(methodId);
        }

        // Starts at 1 to count the entry that triggered this check.
        lastEnterCount = 1;
        lastEnterTime = currentTime;
    }

    /**
     * The method ids on the thread's call stack, outermost first.
     */
    public int[] getCallStack()
    {
        int[] stack = new int[stackPos + 1];
        if (methodIds != null)
        {
            System.arraycopy(methodIds, 0, stack, 0, Math.min(stack.length, methodIds.length));
        }
        return stack;
    }

    public int getCurrentMethod()
    {
        if (stackPos >= 0)
        {
            return methodIds[stackPos];
        } else
        {
            return 0;
        }
    }

    private final long[] currentRequests = new long[MAX_REQUEST_DEPTH];
    private int currentRequestCount = 0;
    private final long[] sampledRequestState = new long[MAX_REQUEST_DEPTH];
    private int sampledRequestCount = 0;

    public void enterRequest(long id)
    {
        synchronized (currentRequests)
        {
            // Beyond MAX_REQUEST_DEPTH ids are not stored but still counted, so enter and exit
            // calls stay balanced.
            if (currentRequestCount < currentRequests.length)
            {
                if (id != 0)
                {
                    currentRequests[currentRequestCount] = id;
                } else
                {
                    throw new IllegalArgumentException("id is null");
                }
            }
            currentRequestCount++;
        }
    }

    public void exitRequest()
    {
        synchronized (currentRequests)
        {
            // Clamped at zero so an extra exit cannot make the count negative.
            currentRequestCount--;
            if (currentRequestCount < 0)
            {
                currentRequestCount = 0;
            }
        }
    }

    public void initRequestState()
    {
        synchronized (currentRequests)
        {
            sampledRequestCount = currentRequestCount;
            if (currentRequestCount > 0)
            {
                System.arraycopy(currentRequests, 0, sampledRequestState, 0, currentRequests.length);
            }
        }
    }

    /**
     * Returns the number of requests that surround the current method
     *
     * @return the number of surrounding requests
     */
    public int getRequestCount()
    {
        synchronized (currentRequests)
        {
            // The sample is only valid if the nesting count and the stored ids are unchanged since
            // initRequestState.
            if (sampledRequestCount != currentRequestCount)
            {
                return 0;
            } else
            {
                for (int i = 0; i < Math.min(currentRequestCount, currentRequests.length); i++)
                {
                    if (currentRequests[i] != sampledRequestState[i])
                    {
                        return 0;
                    }
                }
                return sampledRequestCount;
            }
        }
    }

    /**
     * Returns the request ids that surround the current method. This method
     * may return data that must not be modified
     *
     * @return the request ids, if the result of getRequestCount() is non-zero
     */
    public long[] getRequests()
    {
        return sampledRequestState;
    }

    /**
     * Returns the current request ids that this thread has entered. This method
     * may return data that must not be modified
     *
     * @return the request ids
     */
    public long[] getCurrentRequests()
    {
        return currentRequests;
    }

    /**
     * Returns the number of current request ids this thread has entered
     *
     * @return the current request ids
     */
    public int getCurrentRequestCount()
    {
        return currentRequestCount;
    }
}
