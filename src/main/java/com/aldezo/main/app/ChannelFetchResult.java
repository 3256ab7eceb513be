package com.aldezo.main.app;

/**
 * Whether fetching a channel succeeded, and the channel id; starts unsuccessful, with an id of zero.
 */
public class ChannelFetchResult {
    private boolean success = false;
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
