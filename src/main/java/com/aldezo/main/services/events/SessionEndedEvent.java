/*
 * Holds an enabled flag and a timestamp; the only constructor overwrites both field initialisers,
 * and there are no setters.
 */
package com.aldezo.main.services.events;

public class SessionEndedEvent {

    private boolean enabled = false;
    private long timestamp = 0;

    public SessionEndedEvent(boolean enabled, long timestamp) {
        this.enabled = enabled;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
