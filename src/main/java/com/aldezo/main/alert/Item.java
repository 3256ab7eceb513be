package com.aldezo.main.alert;

/**
 *  Object Oriented Class for Item
 */

public class Item {
    /**
     * Plain holder with no checks on any value.
     */
    private String name;
    private int rank;
    private int level;
    private int count;
    private double score;
    /**
     * A raw long with no unit or time base fixed by this class.
     */
    private long timestamp;
    /**
     * Holds the reference passed in, so the profile object is shared with the caller.
     */
    private Asset profile;

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Asset getProfile() {
        return profile;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public int getLevel() {
        return level;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setProfile(Asset profile) {
        this.profile = profile;
    }
}
