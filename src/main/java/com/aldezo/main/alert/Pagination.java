package com.aldezo.main.alert;

/**
 * Page, size, total and cursor are kept exactly as set.
 */
public class Pagination {
    private int page;
    private int size;
    private int total;
    private String cursor;

    public int getPage(){
        return page;
    }

    public int getSize(){
        return size;
    }

    public int getTotal(){
        return total;
    }

    public String getCursor(){
        return cursor;
    }

    public void setPage(int value){
        this.page = value;
    }

    public void setSize(int value){
        this.size = value;
    }

    public void setTotal(int value){
        this.total = value;
    }

    public void setCursor(String value){
        this.cursor = value;
    }

}
