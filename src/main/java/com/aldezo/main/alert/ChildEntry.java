package com.aldezo.main.alert;

/**
 * count has no setter, so it stays 0 unless set elsewhere in this class.
 */
public class ChildEntry {
    private int index;
    private String title;
    private int count;
    private String imageUrl;
    private Media media;

    /**
     * Placeholders keep title and image url non-null for a new entry.
     */
    public ChildEntry(){
        //set the default values
        setTitle("No Child Title");
        setImageUrl("NO_IMAGE_URL");
    }

    public void setMedia(Media media){
        this.media = media;
    }

    public Media getMedia(){
        return media;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public int getIndex(){
        return index;
    }

    public String getTitle(){
        return title;
    }

    public void setIndex(int value){
        this.index = value;
    }

    public void setTitle(String title){ this.title = title; }

    public int getCount(){
        return count;
    }

    public void setImageUrl(String value){
        this.imageUrl = value;
    }

}
