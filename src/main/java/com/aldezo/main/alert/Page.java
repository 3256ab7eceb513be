package com.aldezo.main.alert;

import java.util.ArrayList;

public class Page {
    private int id;
    private String link;
    private String title;
    private String summary;
    private String thumbnailUrl;
    private String bannerUrl;
    private String iconUrl;
    private String imageUrl;
    private String description;
    private String category;
    private long timestamp;
    private int position;
    private Asset asset;
    /**
     * Final so the lock objects used in addId and getIds never change.
     */
    private final ArrayList<Integer> ids = new ArrayList<>();
    private final ArrayList<Integer> otherIds = new ArrayList<>();

    public void setDescription(String value){
        this.description = value;
    }

    public void setCategory(String category){
        this.category = category;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

    public void setThumbnailUrl(String url){
        this.thumbnailUrl = url;
    }

    public void setIconUrl(String url){
        this.iconUrl = url;
    }

    public String getCategory(){
        return category;
    }

    public String getLink(){ return link; }

    public void setSummary(String summary){
        this.summary = summary;
    }

    public void setLink(String link){
        this.link = link;
    }

    public Asset getAsset(){
        return asset;
    }

    public void setTitle(String value){
        this.title = value;
    }

    public String getThumbnailUrl(){
        return thumbnailUrl;
    }

    public String getIconUrl(){
        return iconUrl;
    }

    public String getBannerUrl(){
        return bannerUrl;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public String getTitle(){
        return title;
    }

    public int getPosition(){
        return position;
    }

    /**
     * Duplicates are ignored, so the list keeps first-insertion order with unique ids. Locking on
     * the list lets adds and reads run from several threads.
     */
    public void addId(int id){
        synchronized (ids){
            if(!ids.contains(id)) ids.add(id);
        }
    }

    public void setBannerUrl(String url){
        this.bannerUrl = url;
    }

    public void setImageUrl(String url){
        this.imageUrl = url;
    }

    public String getSummary(){
        return summary;
    }

    public String getDescription_(){
        return description;
    }

    public void setPosition(int position){
        this.position = position;
    }

    /**
     * Same duplicate rule and locking as addId, kept in a separate list.
     */
    public void addOtherId(int id){
        synchronized (otherIds){
            if(!otherIds.contains(id)) otherIds.add(id);
        }
    }

    public void setAsset(Asset asset){
        this.asset = asset;
    }

    public long getTimestamp(){
        return this.timestamp;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    /**
     * Returns a snapshot array taken under the same lock, so later adds do not change it.
     */
    public Integer[] getIds(){
        synchronized (ids) {
            return ids.toArray(new Integer[ids.size()]);
        }
    }

    public Integer[] getOtherIds(){
        synchronized (otherIds) {
            return otherIds.toArray(new Integer[otherIds.size()]);
        }
    }
}
