package com.aldezo.main.alert;

/**
 *  A continuation entry: how many blocks of a page are still to fetch, and the date and block id bounds
 */

public class BlocksRemaining extends ModelBase {
    /**
     * Both date strings stay null until their setters run; after that they are never null.
     */
    private String toBlockDate;
    private String fromBlockDate;
    /**
     * The count, page id and block id bounds default to 0 and are not checked against each other,
     * so a from id above the to id is kept as it is.
     */
    private int blocksRemaining;
    private int pageId;
    private int toBlockId;
    /**
     * Starts at 0, meaning no stored row yet; setters do not check the range.
     */
    private int id = 0;
    private int fromBlockId;

    public int getBlocksRemaining() {
        return blocksRemaining;
    }

    public void setFromBlockId(int fromBlockId) {
        this.fromBlockId = fromBlockId;
    }

    /**
     * Any int is accepted, including 0, which then cannot be told apart from the starting value.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getPageId() {
        return pageId;
    }

    public String getToBlockDate() {
        return toBlockDate;
    }

    public int getToBlockId() {
        return toBlockId;
    }

    public void setBlocksRemaining(int blocksRemaining) {
        this.blocksRemaining = blocksRemaining;
    }

    public String getFromBlockDate() {
        return fromBlockDate;
    }

    public int getFromBlockId() {
        return fromBlockId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setToBlockId(int toBlockId) {
        this.toBlockId = toBlockId;
    }

    public void setFromBlockDate(String fromBlockDate) {
        // A null fromBlockDate is stored as an empty string, so getFromBlockDate returns null only if setFromBlockDate was
        // never called.
        if(fromBlockDate == null){
            fromBlockDate = "";
        }
        this.fromBlockDate = fromBlockDate;
    }

    public void setToBlockDate(String toBlockDate) {
        // A null toBlockDate is stored as an empty string, so getToBlockDate returns null only if setToBlockDate was
        // never called.
        if(toBlockDate == null){
            toBlockDate = "";
        }
        this.toBlockDate = toBlockDate;
    }
}
