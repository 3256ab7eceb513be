/*
 * Holds one page block: its block, page and layout manager ids, sort order, last-modified time and
 * pinned flag, plus three lists of images, labels and text areas. Callers fill it through setters
 * and read it back through getters. Identity for equals rests on the block id alone.
 */
package com.aldezo.main.alert;

import java.util.ArrayList;

/**
 *  One content block of a page
 */
public class Block extends ModelBase {
    private int sortOrder;
    private int layoutManagerId;
    private int pageId;
    private long lastModified;
    private int blockId;
    private boolean pinned;
    /**
     * The three lists start empty rather than null. A setter can replace one with any list, null
     * included.
     */
    ArrayList<BlockImage> images = new ArrayList<>();
    ArrayList<BlockLabel> labels = new ArrayList<>();
    ArrayList<BlockTextArea> textAreas = new ArrayList<>();

    public int getBlockId() {
        return blockId;
    }

    public void setLayoutManagerId(int layoutManagerId) {
        this.layoutManagerId = layoutManagerId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getLayoutManagerId() {
        return layoutManagerId;
    }

    /**
     * Two blocks are equal when their block ids match; all other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        } else if(o instanceof Block){
            Block block = (Block) o;
            // Example: two blocks with block id 7 but page ids 1 and 2 compare equal here.
            if(block.getBlockId() == this.getBlockId()){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getPageId() {
        return pageId;
    }

    /**
     * Returns the list held by the block, not a copy, so adding to it changes the block itself.
     */
    public ArrayList<BlockTextArea> getTextAreas() {
        return textAreas;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    public ArrayList<BlockImage> getImages() {
        return images;
    }

    public ArrayList<BlockLabel> getLabels() {
        return labels;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up in this block.
     */
    public void setImages(ArrayList<BlockImage> images) {
        this.images = images;
    }

    public void setLabels(ArrayList<BlockLabel> labels) {
        this.labels = labels;
    }

    public void setTextAreas(ArrayList<BlockTextArea> textAreas) {
        this.textAreas = textAreas;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
