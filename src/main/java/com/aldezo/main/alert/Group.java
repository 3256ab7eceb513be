package com.aldezo.main.alert;

import java.util.ArrayList;

/**
 * Custom Field Group Class
 */
public class Group {

    /**
     * The parser copies this number into every child label and field.
     */
    private int groupId;
    private String name;
    private int order;
    private int limit;
    private int parentGroupId;

    /**
     * Null until setFields is called; fromJson always sets both lists, though either may be empty.
     */
    private ArrayList<FieldDef> fields;
    private ArrayList<Label> labels;

    /**
     * Setter for the group id
     * @param groupId to be set
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Group id
     * @return the group id
     */
    public int getGroupId() {
        return groupId;
    }

    /**
     * Getter for the group labels
     * @return a list/array of labels
     */
    public ArrayList<Label> getLabels() {
        // May return null on an object not built by GroupConfig.fromJson.
        return labels;
    }

    /**
     * Setter for the display order
     * @param order display/arrangement
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Getter for the maximum limit
     * @return limit value
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Setter for the parent group id
     * @param parentGroupId parent group identifier
     */
    public void setParentGroupId(int parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    /**
     * Getter for the group name
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the display order
     * @return the display order
     */
    public int getOrder() {
        return order;
    }

    /**
     * Getter for the parent group id
     * @return parent group identifier
     */
    public int getParentGroupId() {
        return parentGroupId;
    }

    /**
     * Setter for the group name
     * @param name to be set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setter for the maximum limit
     * @param limit the limit value to be set
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Getter for the fields
     * @return the list/array of FieldDef
     */
    public ArrayList<FieldDef> getFields() {
        // Returns the stored list itself, so changes made through it affect this group.
        return fields;
    }

    /**
     * Setter for the labels of this group
     * @param labels to be set
     */
    public void setLabels(ArrayList<Label> labels) {
        // Keeps the caller's list itself; it is not copied.
        this.labels = labels;
    }

    /**
     * Setter for the field definitions
     * @param fields field definitions to be set
     */
    public void setFields(ArrayList<FieldDef> fields) {
        // Keeps the caller's list itself; it is not copied.
        this.fields = fields;
    }

}
