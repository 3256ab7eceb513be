package com.aldezo.main.alert;

import java.util.ArrayList;

public class Dataset {
    private GroupConfig config;
    private ArrayList<Channel> items;
    private ArrayList<ChannelStatusType> tracks;
    private ArrayList<AboutPage> contactTypes;
    private ArrayList<ContentPage> groups;
    private ArrayList<ChannelStatus> sections;
    private ArrayList<Integer> ids;
    private ArrayList<Integer> selectedIds;
    private ArrayList<Integer> removedIds;
    private ArrayList<Integer> pinnedIds;
    private ArrayList<Block> heroes;
    private ArrayList<BlocksRemaining> drafts;
    private ArrayList<BlocksRemaining> published;
    private ArrayList<AgentNotification> banners;
    private ArrayList<ChannelGroup> pages;
    private ArrayList<FieldValue> fieldValues;
    private ArrayList<Block> rows;
    private ArrayList<Label> extras;
    private ArrayList<ContentPage> extraGroups;
    private ArrayList<HelpPage> tiles;
    private ArrayList<Channel> archivedItems;
    private ArrayList<ContentPage> archivedGroups;
    private ArrayList<ChannelGroup> archivedPages;
    private BlockLayout bundle;
    private boolean ready;
    private boolean dirty;
    private boolean locked;

    /**
     * A new dataset is not ready, not dirty and unlocked, with an empty bundle.
     */
    public Dataset(){
        //set the defaults
        setReady(false);
        bundle = new BlockLayout();
        dirty = false;
        locked = false;  //do not lock this dataset yet
    }

    /**
     * This flag is only stored; no method here checks it before a change.
     */
    public boolean isLocked(){
        return locked;
    }

    /**
     * Appends every list of the given bundle to this one with no duplicate check, so merging the
     * same bundle twice doubles its entries. The given bundle is left unchanged and shares its
     * element objects with this one.
     */
    public void mergeBundle(BlockLayout bundle){
        int b, c;
        for(b = 0; b < bundle.getManagers().size(); b++){ //add all managers
            this.bundle.getManagers().add(bundle.getManagers().get(b));
        }

        for(b = 0; b < bundle.getImages().size(); b++){  //add all images
            this.bundle.getImages().add(bundle.getImages().get(b));
        }

        for(b = 0; b < bundle.getLabels().size(); b++){
            this.bundle.getLabels().add(bundle.getLabels().get(b));
        }

        for(b = 0; b < bundle.getSpacers().size(); b++){
            this.bundle.getSpacers().add(bundle.getSpacers().get(b));
        }

        for(c = 0; c < bundle.getTextAreas().size(); c++){
            this.bundle.getTextAreas().add(bundle.getTextAreas().get(c));
        }
    }

    public void setTracks(ArrayList<ChannelStatusType> items){
        this.tracks = items;
    }

    public void setItems(ArrayList<Channel> items){
        this.items = items;
    }

    public BlockLayout getBundle(){
        return this.bundle;
    }

    public ArrayList<AboutPage> getContactTypes(){
        if(contactTypes == null){
            contactTypes = new ArrayList<>();
        }
        return contactTypes;
    }

    public ArrayList<ChannelStatus> getSections(){
        if(sections == null){
            sections = new ArrayList<>();
        }
        return sections;
    }

    public ArrayList<ChannelStatusType> getTracks(){
        if(tracks == null){
            tracks = new ArrayList<>();
        }
        return tracks;
    }

    /**
     * Every list getter creates an empty list on first use, so callers never get null; a setter
     * given null resets it to be created again.
     */
    public ArrayList<Channel> getItems(){
        if(items == null){
            items = new ArrayList<>();
        }
        return items;
    }

    public ArrayList<ChannelGroup> getPages() {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        return pages;
    }

    public ArrayList<HelpPage> getTiles(){
        if(tiles == null){
            tiles = new ArrayList<>();
        }
        return tiles;
    }

    /**
     * Setters keep the caller's list itself, so later changes by either side show on both.
     */
    public void setRemovedIds(ArrayList<Integer> list){
        this.removedIds = list;
    }

    public ArrayList<ContentPage> getGroups(){
        if(groups == null){ groups = new ArrayList<>(); }
        return groups;
    }

    public void setArchivedPages(ArrayList<ChannelGroup> items){ this.archivedPages = items; }

    public ArrayList<Block> getHeroes(){
        if(heroes == null) heroes = new ArrayList<>();
        return heroes;
    }

    public GroupConfig getConfig(){
        return this.config;
    }

    public ArrayList<Label> getExtras(){
        if(extras == null){
            extras = new ArrayList<>();
        }
        return extras;
    }

    public ArrayList<FieldValue> getFieldValues(){
        if(fieldValues == null){
            fieldValues = new ArrayList<>();
        }
        return fieldValues;
    }

    public ArrayList<Integer> getPinnedIds(){
        if(pinnedIds == null){
            pinnedIds = new ArrayList<>();
        }
        return pinnedIds;
    }

    public ArrayList<Integer> getIds(){
        if(ids == null){ ids = new ArrayList<>(); }
        return ids;
    }

    public ArrayList<Integer> getSelectedIds(){
        if(selectedIds == null){
            selectedIds = new ArrayList<>();
        }
        return selectedIds;
    }

    public ArrayList<Integer> getRemovedIds(){
        if(removedIds == null){
            removedIds = new ArrayList<>();
        }
        return removedIds;
    }

    public ArrayList<Channel> getArchivedItems(){
        if(archivedItems == null){ archivedItems = new ArrayList<>(); }
        return archivedItems;
    }

    public ArrayList<ChannelGroup> getArchivedPages(){
        if (archivedPages == null) {
            archivedPages = new ArrayList<>();
        }
        return archivedPages;
    }

    public ArrayList<ContentPage> getArchivedGroups(){
        if(archivedGroups == null){ archivedGroups = new ArrayList<>(); }
        return archivedGroups;
    }

    public boolean isReady(){
        return this.ready;
    }

    public boolean isDirty(){
        return this.dirty;
    }

    public void setDirty(boolean dirty){
        this.dirty = dirty;
    }

    public void setLocked(boolean value){
        this.locked = value;
    }

    public void setPages(ArrayList<ChannelGroup> pages) {
        this.pages = pages;
    }

    public ArrayList<ContentPage> getExtraGroups(){
        if(extraGroups == null){ extraGroups = new ArrayList<>(); }
        return extraGroups;
    }

    public ArrayList<AgentNotification> getBanners() {
        if (banners == null){
            banners = new ArrayList<>();
        }
        return banners;
    }

    public ArrayList<BlocksRemaining> getDrafts() {
        if (drafts == null) {
            drafts = new ArrayList<>();
        }
        return drafts;
    }

    public ArrayList<BlocksRemaining> getPublished() {
        if (published == null) {
            published = new ArrayList<>();
        }
        return published;
    }

    public void setBanners(ArrayList<AgentNotification> value) {
        this.banners = value;
    }

    public void setExtras(ArrayList<Label> value){
        this.extras = value;
    }

    public void setFieldValues(ArrayList<FieldValue> values){
        this.fieldValues = values;
    }

    public void setPinnedIds(ArrayList<Integer> ids){
        this.pinnedIds = ids;
    }

    public void setIds(ArrayList<Integer> ids){
        this.ids = ids;
    }

    public void setSelectedIds(ArrayList<Integer> ids){
        this.selectedIds = ids;
    }

    public void setArchivedItems(ArrayList<Channel> items){ this.archivedItems = items; }

    public ArrayList<Block> getRows(){
        if(rows == null){
            rows = new ArrayList<>();
        }
        return rows;
    }

    public void setSections(ArrayList<ChannelStatus> items){
        this.sections = items;
    }

    public void setConfig(GroupConfig config){ this.config = config; }

    public void setReady(boolean ready){
        this.ready = ready;
    }
}
