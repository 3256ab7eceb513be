package com.aldezo.main.alert;

/**
 * A status a channel can have: its name, text and background colors, and whether it is the default or hidden.
 */
public class ChannelStatusType {
    private int id;
    private String name;
    /**
     * Colors are held as long values, and nothing here checks or converts them.
     */
    private long textColor;
    private long backgroundColor;
    /**
     * A plain flag, so nothing here stops several types from all being marked default.
     */
    private boolean defaultStatus;
    private boolean hidden;

    public void setName(String value){ this.name = value; }

    public void setTextColor(long value){ this.textColor = value; }

    public String getName(){ return name; }

    public long getTextColor(){ return textColor; }

    public boolean isDefaultStatus(){ return defaultStatus; }

    public boolean isHidden(){ return hidden; }

    public long getBackgroundColor(){ return backgroundColor; }

    public void setHidden(boolean mute){ this.hidden = mute; }

    public void setBackgroundColor(long value){ this.backgroundColor = value; }

    public int getId(){ return id; }

    public void setDefaultStatus(boolean value){ this.defaultStatus = value; }

    public void setId(int value){ this.id = value; }

}
