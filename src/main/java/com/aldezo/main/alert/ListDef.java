package com.aldezo.main.alert;

import java.util.ArrayList;

/**
 * ListDef Class
 */
public class ListDef {
    /**
     * Selection enum
     */
    public enum Selection {
        /**
         * Lower-case names so that valueOf matches the wire strings exactly.
         */
        single, multiple
    }

    private int listId;
    private String name;
    private Selection selection;
    private String sortColumn;
    /**
     * A boxed Boolean, so it is null until set.
     */
    private Boolean sortAscending;
    private ArrayList<ListItem> listItems;

    /**
     * Setter for the items to display
     * @param listItems to be set
     */
    public void setListItems(ArrayList<ListItem> listItems) {
        this.listItems = listItems;
    }

    /**
     * Setter for the sort ascending state
     * @param sortAscending state being set
     */
    public void setSortAscending(Boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    /**
     * Stays 0 when the JSON gives no conditional item.
     */
    private int conditionalSetItemId;

    /**
     * Getter for the conditional set item identifier
     * @return the conditional set item identifier
     */
    public int getConditionalSetItemId() {
        return conditionalSetItemId;
    }

    /**
     * Setter for the list name
     * @param name of the list
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setter for the selection one or ore
     * @param selection single/multiple
     */
    public void setSelection(Selection selection) {
        this.selection = selection;
    }

    /**
     * Setter for the conditional set item identifier
     * @param conditionalSetItemId item identifier
     */
    public void setConditionalSetItemId(int conditionalSetItemId) {
        this.conditionalSetItemId = conditionalSetItemId;
    }

    /**
     * Getter for the list identifier
     * @return the list id
     */
    public int getListId() {
        return listId;
    }

    /**
     * Setter for the sort column value
     * @param sortColumn the sort column name
     */
    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    /**
     * Setter for the list identifier
     * @param listId identifier to be set
     */
    public void setListId(int listId) {
        this.listId = listId;
    }

    /**
     * Getter for the list items
     * @return list items
     */
    public ArrayList<ListItem> getListItems() {
        // Returns the stored list itself; null until setListItems is called.
        return listItems;
    }

    /**
     * Getter for the selection
     * @return the selection
     */
    public Selection getSelection() {
        return selection;
    }

    /**
     * Getter for the list name
     * @return the list name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the sort ascending
     * @return sort ascending state (true/false)
     */
    public Boolean getSortAscending() {
        return sortAscending;
    }

    /**
     * Getter for the sort column
     * @return the sort column value
     */
    public String getSortColumn() {
        return sortColumn;
    }


}
