/*
 * Holds one child entry of a menu: page id, title, image name and media, all filled through
 * setters after it is built.
 */
package com.aldezo.main.alert;

public class ChildEntry {
    private int pageId;
    private String title;
    private int count;
    private String imageName;
    private Media media;

    /**
     * Title and image name start as placeholder text rather than null until a setter replaces
     * them, while page id, count and media keep Java defaults of 0, 0 and null.
     */
    public ChildEntry(){
        //set the default values
        setTitle("No Child Title");
        setImageName("NO_IMAGE_URL");
    }

    public void setMedia(Media media){
        this.media = media;
    }

    public Media getMedia(){
        return media;
    }

    public String getImageName(){
        return imageName;
    }

    public int getPageId(){
        return pageId;
    }

    public String getTitle(){
        return title;
    }

    public void setPageId(int value){
        this.pageId = value;
    }

    public void setTitle(String title){ this.title = title; }

    public int getCount(){
        return count;
    }

    public void setImageName(String value){
        this.imageName = value;
    }

}
