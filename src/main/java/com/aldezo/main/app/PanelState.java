package com.aldezo.main.app;

import com.aldezo.main.alert.Channel;

import java.util.List;

/**
 * Every flag starts false. The four lists stay null until they are set, so callers must check for
 * null.
 */
public class PanelState {
    boolean showHeader = false;
    boolean showFooter = false;
    boolean expanded = false;
    boolean loading = false;
    boolean empty = false;
    private List<Channel> tasks;
    /**
     * Holds Integer objects, so the list's remove(int) removes by index, not by value.
     */
    private List<Integer> selectedIds;
    private List<Channel> pendingTasks;
    private List<Integer> removedPageIds;

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isExpanded() {
        return expanded;
    }
    public boolean isShowFooter() {
        return showFooter;
    }
    public boolean isShowHeader() {
        return showHeader;
    }

    public List<Channel> getTasks() {
        return tasks;
    }
    public List<Integer> getSelectedIds() {
        return selectedIds;
    }
    public List<Channel> getPendingTasks() {
        return pendingTasks;
    }
    public boolean isEmpty() {
        return empty;
    }
    public boolean isLoading() {
        return loading;
    }

    public void setTasks(List<Channel> tasks) {
        this.tasks = tasks;
    }
    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }
    public void setPendingTasks(List<Channel> pendingTasks) {
        this.pendingTasks = pendingTasks;
    }
    /**
     * Keeps the ids of the removed pages.
     */
    public void clearSelectedIds(List<Integer> selectedIds) {
        this.removedPageIds = selectedIds;
    }
    public List<Integer> getRemovedPageIds() {
        return removedPageIds;
    }
}
