/*
 * A list of named counts, kept as given; each Item prints as count then name, such as "3 waiting",
 * and is empty only when its count is 0.
 */
package com.zendeno.core.data.records;

import java.util.List;

/**
 * How much of each kind a recording holds.
 */
public class ProfilingSummary {
    private final List<Item> items;

    public ProfilingSummary(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        private final String name;
        private final long count;

        public Item(String name, long count) {
            this.name = name;
            this.count = count;
        }

        public boolean isEmpty() {
            return count == 0;
        }

        public String toString() {
            return count + " " + name;
        }
    }
}
