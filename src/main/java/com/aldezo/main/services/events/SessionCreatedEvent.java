/*
 * Holds one long given at construction, read through getValue; no setter.
 */
package com.aldezo.main.services.events;

public class SessionCreatedEvent {

    private long value;

    public SessionCreatedEvent(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
