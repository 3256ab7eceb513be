package com.aldezo.main.services.events;

/**
 * Result of a PIN check, tagged with the timestamp of the request it answers. verified tells
 * whether the server gave a verdict; canOpenPinActivity tells whether the PIN was accepted (the
 * token is stored by then).
 */
public class PinVerifiedEvent {

    private boolean verified = false;
    private boolean canOpenPinActivity = false;
    /**
     * This is the request's timestamp, not the reply's, so a receiver can match the reply to the
     * request it sent.
     */
    private long timestamp = 0;

    public PinVerifiedEvent(boolean verified, boolean canOpenPinActivity, long timestamp) {
        this.verified = verified;
        this.canOpenPinActivity = canOpenPinActivity;
        this.timestamp = timestamp;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean canOpenPinActivity() {
        return canOpenPinActivity;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
