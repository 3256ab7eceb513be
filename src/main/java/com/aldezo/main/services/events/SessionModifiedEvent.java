package com.aldezo.main.services.events;

/**
 * Same shape as SessionEndedEvent, but a separate type, so a receiver can tell the two apart.
 */
public class SessionModifiedEvent {

    /**
     * The initial values are always replaced by the constructor; with no setters, both stay fixed
     * afterwards.
     */
    private boolean enabled = false;
    private long timestamp = 0;

    public SessionModifiedEvent(boolean enabled, long timestamp) {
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
