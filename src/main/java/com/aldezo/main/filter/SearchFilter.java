package com.aldezo.main.filter;

import java.util.ArrayList;

/**
 * search filter class
 */
public class SearchFilter {


    /**
     * Every field starts at the Java default: null for the strings, false for the flags and 0.0
     * for both scores.
     */
    private String query;
    private boolean active;
    /**
     * Starts as an empty list, so getTags never returns null unless setTags is passed null.
     */
    private ArrayList<String> tags = new ArrayList<String>();
    private boolean includeArchived;
    private String sortKey;
    private boolean onlyFavorites;
    /**
     * -1 means nothing is selected yet; a valid selection is 0 or higher.
     */
    private int selectedIndex = -1;
    private double maxScore;
    private double minScore;


    /**
     * Keeps the caller's list itself, so later changes by either side are seen by both.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }


    public void setQuery(String query) {
        this.query = query;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Returns the list this filter holds, so a caller who edits it changes the filter.
     */
    public ArrayList<String> getTags() {
        return tags;
    }

    public String getQuery() {
        return query;
    }

    public boolean isOnlyFavorites() {
        return onlyFavorites;
    }

    public boolean isIncludeArchived() {
        return includeArchived;
    }

    public boolean isActive() {
        return active;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setIncludeArchived(boolean includeArchived) {
        this.includeArchived = includeArchived;
    }

    public double getMaxScore() {
        return maxScore;
    }

    public void setOnlyFavorites(boolean onlyFavorites) {
        this.onlyFavorites = onlyFavorites;
    }

    public double getMinScore() {
        return minScore;
    }

    public void setMaxScore(double maxScore) {
        this.maxScore = maxScore;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setMinScore(double minScore) {
        this.minScore = minScore;
    }

}
