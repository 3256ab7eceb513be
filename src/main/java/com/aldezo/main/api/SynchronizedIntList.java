/*
 * Keeps distinct ints in insertion order, and every access locks the backing list so several
 * threads can add and read.
 */
package com.aldezo.main.api;

import java.util.ArrayList;

public class SynchronizedIntList {
    private final ArrayList<Integer> values = new ArrayList<>();

    public boolean isNotEmpty() {
        synchronized (values) {
            return values.size() > 0;
        }
    }

    public void clear() {
        synchronized (values) {
            values.clear();
        }
    }

    public ArrayList<Integer> snapshot() {
        synchronized (values) {
            return new ArrayList<>(values);
        }
    }

    public void add(int value) {
        synchronized (values) {
            if (!values.contains(value)) {
                values.add(value);
            }
        }
    }

    /**
     * Returns defaultValue for any position outside 0 to size-1; with two stored codes, for
     * example, position 2 gives defaultValue.
     */
    public Integer getOrDefault(int position, Integer defaultValue) {
        synchronized (values) {
            if (values.isEmpty()) {
                return defaultValue;
            }
            if (position >= 0 && position + 1 <= values.size()) {
                return values.get(position);
            }
            return defaultValue;
        }
    }
}
