/*
 * Item status whose constants each carry a lowercase wire string, which toString also returns.
 */
package com.aldezo.main.alert;

public enum ItemStatus {
    NEW("new"),
    VIEWED("viewed"),
    DELETED("deleted");

    private final String wireName;

    ItemStatus(String wireName) {
        this.wireName = wireName;
    }

    public String getWireName() {
        return wireName;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
