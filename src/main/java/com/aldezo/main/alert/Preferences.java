package com.aldezo.main.alert;

/**
 *  Object Oriented Class for Preferences
 */
public class Preferences {
    /**
     * Plain holder for settings, with no checks on any value.
     */
    private String label;
    private String title;
    private int level;
    /**
     * Off until setEnabled(true) is called.
     */
    private boolean enabled = false;
    /**
     * Starts at 1; setPageSize accepts any int, including zero or a negative value.
     */
    private int pageSize = 1;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLevel() {
        return level;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
