package com.aldezo.main.alert;

/**
 *  Object Oriented Class for SortableItem
 */
public class SortableItem implements Comparable {
    /**
     * Holder whose compareTo matches on code, label and count, ignoring case for the strings.
     */
    private String code;
    private String label;
    private int priority;
    private int count;
    private long timestamp;
    private int flags;
    private Asset owner;
    /**
     * Left null until setSortOrder is called.
     */
    private SortableItem.SortOrder sortOrder;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns 0 for any argument that is not a SortableItem.
     */
    @Override
    public int compareTo(Object another) {

        if(another instanceof SortableItem){
            SortableItem sortable = (SortableItem) another;
            if(sortable.getLabel() != null && this.getLabel() != null){
                if(sortable.getCode().equalsIgnoreCase(this.getCode()) && sortable.getLabel().equalsIgnoreCase(this.getLabel()) && sortable.getCount() == this.getCount()){
                    return 0;
                } else {
                    return 1;
                }
            } else if(sortable.getLabel() == null && this.getLabel() != null){
                return 1;
            } else if(sortable.getLabel() != null) {
                return 1;
            } else if(sortable.getCode().equalsIgnoreCase(this.getCode()) && sortable.getCount() == this.getCount()){
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    public Asset getOwner() {
        return owner;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public int getPriority() {
        return priority;
    }

    public SortableItem.SortOrder getSortOrder() {
        return sortOrder;
    }

    public int getFlags() {
        return flags;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSortOrder(SortableItem.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOwner(Asset owner) {
        this.owner = owner;
    }

    /**
     * The constant names are written in lower case, so valueOf lookups must use that exact
     * spelling.
     */
    public static enum SortOrder {
        sort_by_date,
        sort_by_order;

        private SortOrder() {
        }
    }
}
