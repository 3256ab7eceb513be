package com.aldezo.main.alert;

/**
 * The agent's status for one channel: which channel status applies to which channel.
 */
public class ChannelStatus {
    /**
     * Both ids default to 0 until set, and nothing checks that they refer to existing entries.
     */
    private int statusId;
    private int channelId;

    public int getStatusId(){ return statusId; }

    public void setStatusId(int value){ this.statusId = value; }

    public int getChannelId(){ return channelId; }

    public void setChannelId(int value){ this.channelId = value; }
}
