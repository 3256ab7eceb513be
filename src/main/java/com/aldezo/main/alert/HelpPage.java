/*
 * Holds one help page entry: its ids, name, page name, image name and size, sort order,
 * last-modified text and media. All fields are set and read through plain accessors, with no
 * checks or derived values.
 */
package com.aldezo.main.alert;

/**
 * A help page entry; the page name and last modified date are kept as strings and not parsed here.
 */
public class HelpPage {
    private String imageName;
    private String name;
    /**
     * Kept apart from name; each has its own setter and getter, and neither fills in the other.
     */
    private String pageName;
    private String lastModified;
    /**
     * The entry's own id, a separate field from pageId with its own setter.
     */
    private int id;
    /**
     * Width and height are stored as given, with no check on range or on how they relate to each
     * other.
     */
    private int imageWidth;
    private int imageHeight;
    private int sortOrder;
    private int pageId;
    /**
     * Set only through setMedia, and never filled in from mediaId.
     */
    private Media media;
    /**
     * The media id is only stored; nothing in this class reads it.
     */
    private long mediaId;


    public void setMedia(Media media){
        this.media = media;
    }

    public String getImageName(){
        return this.imageName;
    }

    public void setName(String value){
        this.name = value;
    }

    public Media getMedia(){
        return media;
    }

    public void setPageId(int pageId){
        this.pageId = pageId;
    }

    public int getImageWidth(){ return this.imageWidth; }

    public String getLastModified(){ return this.lastModified; }

    public String getName(){
        return this.name;
    }

    public int getSortOrder(){
        return sortOrder;
    }

    public int getPageId(){
        return pageId;
    }

    public String getPageName(){
        return pageName;
    }

    public int getId(){
        return this.id;
    }

    public void setLastModified(String value){
        this.lastModified = value;
    }

    public void setImageWidth(int value){
        this.imageWidth = value;
    }

    public void setSortOrder(int sortOrder){
        this.sortOrder = sortOrder;
    }

    public long getMediaId(){
        return this.mediaId;
    }

    public void setId(int value){
        this.id = value;
    }

    public void setImageHeight(int value){
        this.imageHeight = value;
    }

    public int getImageHeight(){ return this.imageHeight; }

    public void setPageName(String value){
        this.pageName = value;
    }

    public void setImageName(String value){
        this.imageName = value;
    }

    /**
     * Stores only the id; the media field keeps whatever setMedia last gave it.
     */
    public void setMediaId(long mediaId){
        this.mediaId = mediaId;
    }

}
