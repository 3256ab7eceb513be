package com.aldezo.main.app;

/**
 * Records whether the remaining blocks of a page were fetched, and the page id; it starts unsuccessful.
 */
public class BlocksRemainingResult {
    boolean success = false;
    int pageId;

    public void setSuccess(boolean isChecked) {
        this.success = isChecked;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }
}
