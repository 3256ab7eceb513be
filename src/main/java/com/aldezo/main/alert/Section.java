package com.aldezo.main.alert;

import java.util.ArrayList;

/**
 *  Object Oriented Class for Section
 */
public class Section extends ModelBase {
    private int priority;
    private int status;
    private int level;
    private long updatedAt;
    private int serial;
    private boolean hidden;
    /**
     * These lists start empty and are replaced as a whole by the setters.
     */
    ArrayList<Item> items = new ArrayList<>();
    ArrayList<Contact> notes = new ArrayList<>();
    ArrayList<Pagination> attachments = new ArrayList<>();

    public int getSerial() {
        return serial;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Two sections are equal when their serials match; all other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        // Null or another type is never equal.
        if(o == null){
            return false;
        } else if(o instanceof Section){
            Section section = (Section) o;
            if(section.getSerial() == this.getSerial()){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int getPriority() {
        return priority;
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<Pagination> getAttachments() {
        return attachments;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public ArrayList<Contact> getNotes() {
        return notes;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Keeps the caller's list itself, so it may be null if null is passed.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public void setNotes(ArrayList<Contact> notes) {
        this.notes = notes;
    }

    public void setAttachments(ArrayList<Pagination> attachments) {
        this.attachments = attachments;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
