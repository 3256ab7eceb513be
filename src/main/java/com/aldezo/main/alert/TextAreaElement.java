package com.aldezo.main.alert;

/**
 *  A text area element of a layout, with its text styles
 */
public class TextAreaElement extends LayoutElement {
    /**
     * Plain holder that adds its fields to LayoutElement; none of the setters check their input.
     */
    private String key;
    private Alignment state;
    private boolean dirty;
    private int revision;
    private String title;
    /**
     * A raw long with no unit or time base fixed by this class.
     */
    private long timestamp2;
    private FontStyle owner;


    public void setState(Alignment state) {
        this.state = state;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Alignment getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp2() {
        return timestamp2;
    }

    public int getRevision() {
        return revision;
    }

    public FontStyle getOwner() {
        return owner;
    }

    public String getKey() {
        return key;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTimestamp2(long timestamp2) {
        this.timestamp2 = timestamp2;
    }

    public void setOwner(FontStyle owner) {
        this.owner = owner;
    }

}
