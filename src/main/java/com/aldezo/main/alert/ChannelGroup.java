/*
 * Holds a channel group's title, description, label strings, sort order and media. It also holds
 * two id lists linking it to parent and child groups. Each list is guarded by synchronizing on the
 * list itself, and adds skip ids already present. The getters hand back a new array taken under
 * the same lock.
 */
package com.aldezo.main.alert;

import java.util.ArrayList;

public class ChannelGroup {
    /**
     * This group's own id, kept apart from the ids in parentIds and childIds.
     */
    private int id;
    private String label1Text;
    private String title;
    private String label1Title;
    private String label2Text;
    private String label3Text;
    private String label2Title;
    private String label3Title;
    private String description;
    private String imageName;
    /**
     * Stored independently of media; neither setter touches the other field.
     */
    private long mediaId;
    private int sortOrder;
    private Media media;
    /**
     * Final so the lock objects used in addParentId and getParentIds never change.
     */
    private final ArrayList<Integer> parentIds = new ArrayList<>();
    /**
     * Also final, and used as the lock by addChildId and getChildIds.
     */
    private final ArrayList<Integer> childIds = new ArrayList<>();

    public void setDescription(String value){
        this.description = value;
    }

    public void setImageName(String imageName){
        this.imageName = imageName;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

    public void setLabel2Text(String value){
        this.label2Text = value;
    }

    public void setLabel2Title(String value){
        this.label2Title = value;
    }

    public String getImageName(){
        return imageName;
    }

    public String getLabel1Text(){ return label1Text; }

    public void setLabel1Title(String label1Title){
        this.label1Title = label1Title;
    }

    public void setLabel1Text(String label1Text){
        this.label1Text = label1Text;
    }

    public Media getMedia(){
        return media;
    }

    public void setTitle(String value){
        this.title = value;
    }

    public String getLabel2Text(){
        return label2Text;
    }

    public String getLabel2Title(){
        return label2Title;
    }

    public String getLabel3Text(){
        return label3Text;
    }

    public String getLabel3Title(){
        return label3Title;
    }

    public String getTitle(){
        return title;
    }

    public int getSortOrder(){
        return sortOrder;
    }

    public void addParentId(int id){
        synchronized (parentIds){
            // The contains check and the add run under one lock, so two threads adding the same id
            // cannot both insert it. Example: addParentId(3) twice leaves the list holding only 3.
            if(!parentIds.contains(id)) parentIds.add(id);
        }
    }

    public void setLabel3Text(String value){
        this.label3Text = value;
    }

    public void setLabel3Title(String value){
        this.label3Title = value;
    }

    public String getLabel1Title(){
        return label1Title;
    }

    public String getDescription(){
        return description;
    }

    public void setSortOrder(int sortOrder){
        this.sortOrder = sortOrder;
    }

    /**
     * Same duplicate rule and locking as addParentId, kept in a separate list.
     */
    public void addChildId(int id){
        synchronized (childIds){
            // The id is boxed to Integer, and contains compares by value, so equal ids are found
            // as duplicates.
            if(!childIds.contains(id)) childIds.add(id);
        }
    }

    public void setMedia(Media media){
        this.media = media;
    }

    public long getMediaId(){
        return this.mediaId;
    }

    public void setMediaId(long mediaId){
        this.mediaId = mediaId;
    }

    public Integer[] getParentIds(){
        synchronized (parentIds) {
            // toArray fills a new array while the lock is held. Changes to the returned array do
            // not reach the group, and later adds do not show up in it.
            return parentIds.toArray(new Integer[parentIds.size()]);
        }
    }

    public Integer[] getChildIds(){
        synchronized (childIds) {
            return childIds.toArray(new Integer[childIds.size()]);
        }
    }
}
