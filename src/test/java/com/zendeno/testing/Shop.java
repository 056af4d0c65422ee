package com.zendeno.testing;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ThreadManager;
import com.zendeno.agent.java.Transformer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * The application calls that the probe tests intercept; outside the agent's packages, which are
 * never instrumented.
 */
public class Shop {
    public void order(String item) {
    }

    public void open(String name) {
    }

    public void fail() {
        throw new IllegalStateException("boom");
    }

    public void slow() {
    }

    public static void start(Thread thread) {
        thread.start();
    }

    public static Object submit(ExecutorService executor, Callable task) throws Exception {
        return executor.submit(task).get();
    }

    /** The name of the innermost annotation method of the current thread. */
    public static String callSite() {
        ThreadManager manager = InstrumentationCallee.getThreadManager();
        int count = manager.getCurrentRequestCount();
        return count == 0 ? null : Transformer.getMethodName((int) manager.getCurrentRequests()[count - 1]);
    }

    public static class Task implements Runnable, Callable {
        public void run() {
            System.out.println("thread site " + callSite());
        }

        public Object call() {
            System.out.println("executor site " + callSite());
            return null;
        }
    }
}
