package com.aldezo.main.services.events;

/**
 * Immutable holder for a single long, set once at construction.
 */
public class LongValue {

    private long value;

    public LongValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
