package com.aldezo.main.alert;

/**
 *  An about page entry
 */
public class AboutPage {
    /**
     * Plain holder with no checks, so every field keeps whatever the caller set.
     */
    private String pageName;
    private String lastModified;
    private String imageName;
    private int sortOrder;
    private int pageId;
    private String name;
    private int id;
    /**
     * The id of the stored image media row.
     */
    private long mediaId;
    private int imageWidth;
    /**
     * Stored and returned as is.
     */
    private int imageHeight;
    /**
     * Holds the reference passed in, so the media object is shared with the caller.
     */
    private Media media;

    public int getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getPageId() {
        return pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public Media getMedia() {
        return media;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

}
