package com.aldezo.main.app;

/**
 * Starts as not successful, with a channel id of zero.
 */
public class ChannelFetchedEvent {
    private boolean success = false;
    /**
     * Stays 0 unless setChannelId is called, whether or not success is set.
     */
    private int channelId = 0;

    public int getChannelId() {
        return channelId;
    }
    public boolean isSuccess() {
        return success;
    }
    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
