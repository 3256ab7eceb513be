package com.aldezo.main.alert;

/**
 *  Object Oriented Class for Article
 */
public class Article {
    /**
     * Plain holder with no checks, so every field keeps whatever the caller set.
     */
    private String url;
    private String thumbnail;
    private String summary;
    private int rank;
    private int count;
    private String subject;
    private int number;
    /**
     * A raw long with no unit or time base fixed by this class.
     */
    private long created;
    private int version;
    /**
     * Stored and returned as is; this class gives no meaning to any bit.
     */
    private int flags;
    /**
     * Holds the reference passed in, so the author object is shared with the caller.
     */
    private Media author;

    public int getNumber() {
        return number;
    }

    public String getSummary() {
        return summary;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getVersion() {
        return version;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSubject() {
        return subject;
    }

    public int getRank() {
        return rank;
    }

    public int getCount() {
        return count;
    }

    public String getUrl() {
        return url;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreated() {
        return created;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public Media getAuthor() {
        return author;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setAuthor(Media author) {
        this.author = author;
    }

}
