package com.aldezo.main.app;

/**
 * A page id and whether its remaining blocks were fetched and saved; starts false.
 */
public class BlocksRemainingFetchedEvent {
    boolean success = false;
    /**
     * pageId is 0 until set. Both fields are package-private, so package classes may set them
     * directly.
     */
    int pageId;

    public void setSuccess(boolean success) {
        this.success = success;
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
