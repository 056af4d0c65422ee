package com.zendeno.core.comm.messages;

/**
 * The state of a probe's recordings, one flag each for its recording slots.
 */
public class ProbeStateMessage {
    public static class State {
        private final boolean[] enabledFlags;
        private final boolean[] recordableFlags;

        /**
         * The arrays are stored and returned as given, not copied. Both are indexed by slot, and
         * their lengths are not checked to match.
         */
        public State(boolean[] enabledFlags, boolean[] recordableFlags) {
            this.enabledFlags = enabledFlags;
            this.recordableFlags = recordableFlags;
        }

        /** Whether each slot records. */
        public boolean[] getEnabledFlags() {
            return enabledFlags;
        }

        /** Whether each slot can be recorded. */
        public boolean[] getRecordableFlags() {
            return recordableFlags;
        }
    }
}
