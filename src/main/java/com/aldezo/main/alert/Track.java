package com.aldezo.main.alert;

/**
 * Start and end are stored as given; nothing here checks that end is after start.
 */
public class Track {
    private int id;
    private String title;
    private long start;
    private long end;
    private boolean playing;
    private boolean muted;

    public void setTitle(String value){ this.title = value; }

    public void setStart(long value){ this.start = value; }

    public String getTitle(){ return title; }

    public long getStart(){ return start; }

    public boolean isPlaying(){ return playing; }

    public boolean isMuted(){ return muted; }

    public long getEnd(){ return end; }

    public void setMuted(boolean mute){ this.muted = mute; }

    public void setEnd(long value){ this.end = value; }

    public int getId(){ return id; }

    public void setPlaying(boolean value){ this.playing = value; }

    public void setId(int value){ this.id = value; }

}
