package com.aldezo.main.app;

import com.aldezo.main.alert.TaskItem;

import java.util.List;

/**
 * Every flag starts false. The three lists stay null until they are set, so callers must check for
 * null.
 */
public class PanelState {
    boolean showHeader = false;
    boolean showFooter = false;
    boolean expanded = false;
    boolean loading = false;
    boolean empty = false;
    private List<TaskItem> tasks;
    /**
     * Holds Integer objects, so the list's remove(int) removes by index, not by value.
     */
    private List<Integer> selectedIds;
    private List<TaskItem> pendingTasks;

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

    public List<TaskItem> getTasks() {
        return tasks;
    }
    public List<Integer> getSelectedIds() {
        return selectedIds;
    }
    public List<TaskItem> getPendingTasks() {
        return pendingTasks;
    }
    public boolean isEmpty() {
        return empty;
    }
    public boolean isLoading() {
        return loading;
    }

    public void setTasks(List<TaskItem> tasks) {
        this.tasks = tasks;
    }
    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }
    public void setPendingTasks(List<TaskItem> pendingTasks) {
        this.pendingTasks = pendingTasks;
    }
    /**
     * Has an empty body: it changes nothing and ignores its argument.
     */
    public void clearSelectedIds(List<Integer> selectedIds) {

    }
}
