package com.aldezo.main.alert;

/**
 *  Object Oriented Class for Table
 */

public class Table extends ModelBase {
    private String label;
    private String title;
    private int rows;
    private int columns;
    private int padding;
    /**
     * Counting starts at 0; setters do not check the range.
     */
    private int pageIndex = 0;
    private int pageSize;

    public int getRows() {
        return rows;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getColumns() {
        return columns;
    }

    public String getLabel() {
        return label;
    }

    public int getPadding() {
        return padding;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public String getTitle() {
        return title;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setTitle(String title) {
        // A null title is stored as an empty string, so getTitle returns null only if setTitle was
        // never called.
        if(title == null){
            title = "";
        }
        this.title = title;
    }

    public void setLabel(String label) {
        // A null label is stored as an empty string, so getLabel returns null only if setLabel was
        // never called.
        if(label == null){
            label = "";
        }
        this.label = label;
    }
}
