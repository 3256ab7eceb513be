package com.aldezo.main.alert;

/**
 *  One notification sent to the agent
 */
public class AgentNotification {
    /**
     * Plain holder for a notification, with no checks on any value.
     */
    private String date;
    /**
     * id defaults to 0 until setId is called, and nothing here checks that ids are unique.
     */
    private String text;
    private int id;
    /**
     * Off until setDeleted(true) is called.
     */
    private boolean deleted = false;
    /**
     * Starts at 1; setRead accepts any int, including zero or a negative value.
     */
    private int read = 1;

    /**
     * Passing false clears the flag again, and no other method in this class changes it.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }

    public int getRead() {
        return read;
    }

    public String getText() {
        return text;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
