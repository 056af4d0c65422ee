package com.zendeno.core.comm.messages;

import java.util.Map;

/**
 * Which probes' events are shown: groups of probes, each probe with an item.
 */
public class ProbeSelection {
    /**
     * enabled applies to the whole group, while each item's excluded flag applies to one probe.
     */
    public static class Group {
        private final boolean enabled;
        private final Map<String, Item> items;

        public Group(boolean enabled, Map<String, Item> items) {
            this.enabled = enabled;
            // The map is kept as given, so later changes to it show in getItem.
            this.items = items;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /** @return null for a probe that the group does not name */
        public Item getItem(String probeKey) {
            return items.get(probeKey);
        }
    }

    public static class Item {
        private final boolean excluded;

        public Item(boolean excluded) {
            this.excluded = excluded;
        }

        public boolean isExcluded() {
            return excluded;
        }
    }
}
