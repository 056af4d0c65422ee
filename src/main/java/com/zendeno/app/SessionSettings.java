package com.zendeno.app;

/**
 * The settings of the views of a session.
 */
public class SessionSettings {
    /**
     * How the heap walker shows objects and their references.
     */
    public static class HeapWalkerSettings {
        /**
         * False until set, so fields show without their declaring class by default.
         */
        private boolean showDeclaringClass;

        /**
         * Whether fields name the class that declares them.
         */
        public boolean isShowDeclaringClass() {
            return showDeclaringClass;
        }

        public void setShowDeclaringClass(boolean showDeclaringClass) {
            this.showDeclaringClass = showDeclaringClass;
        }
    }

    /**
     * Created once, so every caller reads and changes the same settings object.
     */
    private final HeapWalkerSettings heapWalkerSettings = new HeapWalkerSettings();

    public HeapWalkerSettings getHeapWalkerSettings() {
        return heapWalkerSettings;
    }
}
