package com.aldezo.main.alert;

/**
 * count has no setter, so it stays 0 unless set elsewhere in this class.
 */
public class ChildEntry {
    private int index;
    private String title;
    private int count;
    private String imageUrl;
    private Asset asset;

    /**
     * Placeholders keep title and image url non-null for a new entry.
     */
    public ChildEntry(){
        //set the default values
        setTitle("No Child Title");
        setImageUrl("NO_IMAGE_URL");
    }

    public void setAsset(Asset asset){
        this.asset = asset;
    }

    public Asset getAsset(){
        return asset;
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
