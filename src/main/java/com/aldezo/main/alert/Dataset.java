/*
 * Gathers the parts of one data update in a single object: config, new, updated and removed
 * channels, groups, pages and blocks, status data, notifications, field values and a block layout.
 * Each list getter creates and keeps an empty list the first time it is read while its field is
 * null, so callers can add to the result and the items stay in this object. Setters store the
 * caller's list by reference, and passing null makes the next getter call start a fresh empty
 * list. The layout is built in the constructor and has no setter, and three flags mark profile
 * readiness and page replacement.
 */
package com.aldezo.main.alert;

import java.util.ArrayList;

public class Dataset {
    /**
     * Has no lazy default, so getConfig returns null until setConfig is called.
     */
    private GroupConfig config;
    /**
     * Each list field here starts null and is made by its getter on first read; a setter makes
     * this object share the caller's list instead of keeping its own.
     */
    private ArrayList<Channel> newChannels;
    private ArrayList<ChannelStatusType> channelStatusTypes;
    private ArrayList<AboutPage> aboutPages;
    private ArrayList<ContentPage> aboutHelpPages;
    private ArrayList<ChannelStatus> agentChannelStatuses;
    private ArrayList<Integer> removedChannelIds;
    private ArrayList<Integer> removedGroupIds;
    private ArrayList<Integer> removedPageIds;
    private ArrayList<Integer> removedBlockIds;
    private ArrayList<Block> pinnedBlocks;
    private ArrayList<BlocksRemaining> newBlocksRemaining;
    private ArrayList<BlocksRemaining> fetchedBlocksRemaining;
    private ArrayList<AgentNotification> notifications;
    private ArrayList<ChannelGroup> newGroups;
    private ArrayList<FieldValue> fieldValues;
    private ArrayList<Block> blocks;
    private ArrayList<Label> customLabels;
    private ArrayList<ContentPage> newPages;
    private ArrayList<HelpPage> helpPages;
    private ArrayList<Channel> updatedChannels;
    private ArrayList<ContentPage> updatedPages;
    private ArrayList<ChannelGroup> updatedGroups;
    /**
     * Never null after construction, because no setter exists; mergeLayout appends to it, and
     * callers of getLayout can also change its lists directly.
     */
    private BlockLayout layout;
    /**
     * Profile and page-replacement flags are plain booleans that the constructor sets to false.
     */
    private boolean profileReady;
    private boolean aboutPagesReplaced;
    private boolean helpPagesReplaced;

    /**
     * A new dataset has no profile ready and replaces neither about nor help pages, with an empty layout.
     */
    public Dataset(){
        //set the defaults
        setProfileReady(false);
        // Created here rather than lazily, so getLayout and mergeLayout can use it with no null
        // check.
        layout = new BlockLayout();
        aboutPagesReplaced = false;
        helpPagesReplaced = false;  //keep the stored help pages for now
    }

    public boolean isHelpPagesReplaced(){
        return helpPagesReplaced;
    }

    /**
     * Appends every list of the given layout to this one with no duplicate check, so merging the
     * same layout twice doubles its entries. The given layout is left unchanged and shares its
     * element objects with this one.
     */
    public void mergeLayout(BlockLayout layout){
        // b runs over the first four lists and c over the text areas; a null layout throws
        // NullPointerException at the first getManagers call.
        int b, c;
        // Each list keeps the given order and goes after the entries already here; with 2 stored
        // managers and 3 given ones this list ends with 5, the 2 old ones first.
        for(b = 0; b < layout.getManagers().size(); b++){ //add all managers
            this.layout.getManagers().add(layout.getManagers().get(b));
        }

        for(b = 0; b < layout.getImages().size(); b++){  //add all images
            this.layout.getImages().add(layout.getImages().get(b));
        }

        for(b = 0; b < layout.getLabels().size(); b++){
            this.layout.getLabels().add(layout.getLabels().get(b));
        }

        for(b = 0; b < layout.getSpacers().size(); b++){
            this.layout.getSpacers().add(layout.getSpacers().get(b));
        }

        // Text areas are the last list copied, so after a merge every list of this layout has
        // grown by the size of the matching given list.
        for(c = 0; c < layout.getTextAreas().size(); c++){
            this.layout.getTextAreas().add(layout.getTextAreas().get(c));
        }
    }

    public void setChannelStatusTypes(ArrayList<ChannelStatusType> newChannels){
        this.channelStatusTypes = newChannels;
    }

    public void setNewChannels(ArrayList<Channel> newChannels){
        this.newChannels = newChannels;
    }

    /**
     * Returns the live layout, so changes the caller makes to its lists show up in this dataset.
     */
    public BlockLayout getLayout(){
        return this.layout;
    }

    public ArrayList<AboutPage> getAboutPages(){
        // The first read stores the new list, so later reads return the same object and items the
        // caller adds are kept.
        if(aboutPages == null){
            aboutPages = new ArrayList<>();
        }
        return aboutPages;
    }

    public ArrayList<ChannelStatus> getAgentChannelStatuses(){
        if(agentChannelStatuses == null){
            agentChannelStatuses = new ArrayList<>();
        }
        return agentChannelStatuses;
    }

    public ArrayList<ChannelStatusType> getChannelStatusTypes(){
        if(channelStatusTypes == null){
            channelStatusTypes = new ArrayList<>();
        }
        return channelStatusTypes;
    }

    public ArrayList<Channel> getNewChannels(){
        // After setNewChannels(null) this creates a new empty list, so callers of the getter never
        // receive null.
        if(newChannels == null){
            newChannels = new ArrayList<>();
        }
        return newChannels;
    }

    public ArrayList<ChannelGroup> getNewGroups() {
        if (newGroups == null) {
            newGroups = new ArrayList<>();
        }
        return newGroups;
    }

    public ArrayList<HelpPage> getHelpPages(){
        if(helpPages == null){
            helpPages = new ArrayList<>();
        }
        return helpPages;
    }

    public void setRemovedPageIds(ArrayList<Integer> list){
        this.removedPageIds = list;
    }

    public ArrayList<ContentPage> getAboutHelpPages(){
        if(aboutHelpPages == null){ aboutHelpPages = new ArrayList<>(); }
        return aboutHelpPages;
    }

    public void setUpdatedGroups(ArrayList<ChannelGroup> newChannels){ this.updatedGroups = newChannels; }

    public ArrayList<Block> getPinnedBlocks(){
        // Follows the same lazy rule as the other list getters, written on one line.
        if(pinnedBlocks == null) pinnedBlocks = new ArrayList<>();
        return pinnedBlocks;
    }

    /**
     * Unlike the list getters, this can return null.
     */
    public GroupConfig getConfig(){
        return this.config;
    }

    public ArrayList<Label> getCustomLabels(){
        if(customLabels == null){
            customLabels = new ArrayList<>();
        }
        return customLabels;
    }

    public ArrayList<FieldValue> getFieldValues(){
        if(fieldValues == null){
            fieldValues = new ArrayList<>();
        }
        return fieldValues;
    }

    public ArrayList<Integer> getRemovedBlockIds(){
        if(removedBlockIds == null){
            removedBlockIds = new ArrayList<>();
        }
        return removedBlockIds;
    }

    public ArrayList<Integer> getRemovedChannelIds(){
        if(removedChannelIds == null){ removedChannelIds = new ArrayList<>(); }
        return removedChannelIds;
    }

    public ArrayList<Integer> getRemovedGroupIds(){
        if(removedGroupIds == null){
            removedGroupIds = new ArrayList<>();
        }
        return removedGroupIds;
    }

    public ArrayList<Integer> getRemovedPageIds(){
        if(removedPageIds == null){
            removedPageIds = new ArrayList<>();
        }
        return removedPageIds;
    }

    public ArrayList<Channel> getUpdatedChannels(){
        if(updatedChannels == null){ updatedChannels = new ArrayList<>(); }
        return updatedChannels;
    }

    public ArrayList<ChannelGroup> getUpdatedGroups(){
        if (updatedGroups == null) {
            updatedGroups = new ArrayList<>();
        }
        return updatedGroups;
    }

    public ArrayList<ContentPage> getUpdatedPages(){
        if(updatedPages == null){ updatedPages = new ArrayList<>(); }
        return updatedPages;
    }

    public boolean isProfileReady(){
        return this.profileReady;
    }

    public boolean isAboutPagesReplaced(){
        return this.aboutPagesReplaced;
    }

    public void setAboutPagesReplaced(boolean aboutPagesReplaced){
        this.aboutPagesReplaced = aboutPagesReplaced;
    }

    public void setHelpPagesReplaced(boolean value){
        this.helpPagesReplaced = value;
    }

    public void setNewGroups(ArrayList<ChannelGroup> newGroups) {
        this.newGroups = newGroups;
    }

    public ArrayList<ContentPage> getNewPages(){
        if(newPages == null){ newPages = new ArrayList<>(); }
        return newPages;
    }

    public ArrayList<AgentNotification> getNotifications() {
        if (notifications == null){
            notifications = new ArrayList<>();
        }
        return notifications;
    }

    public ArrayList<BlocksRemaining> getNewBlocksRemaining() {
        if (newBlocksRemaining == null) {
            newBlocksRemaining = new ArrayList<>();
        }
        return newBlocksRemaining;
    }

    public ArrayList<BlocksRemaining> getFetchedBlocksRemaining() {
        if (fetchedBlocksRemaining == null) {
            fetchedBlocksRemaining = new ArrayList<>();
        }
        return fetchedBlocksRemaining;
    }

    public void setNotifications(ArrayList<AgentNotification> value) {
        this.notifications = value;
    }

    public void setCustomLabels(ArrayList<Label> value){
        this.customLabels = value;
    }

    public void setFieldValues(ArrayList<FieldValue> values){
        this.fieldValues = values;
    }

    /**
     * Stores the given list as the block id list by reference; passing null lets
     * getRemovedBlockIds create an empty one on its next call.
     */
    public void setRemovedBlockIds(ArrayList<Integer> removedChannelIds){
        this.removedBlockIds = removedChannelIds;
    }

    public void setRemovedChannelIds(ArrayList<Integer> removedChannelIds){
        this.removedChannelIds = removedChannelIds;
    }

    public void setRemovedGroupIds(ArrayList<Integer> removedChannelIds){
        this.removedGroupIds = removedChannelIds;
    }

    public void setUpdatedChannels(ArrayList<Channel> newChannels){ this.updatedChannels = newChannels; }

    /**
     * The last lazy getter follows the same rule: create once on a null field, then return that
     * same list each time.
     */
    public ArrayList<Block> getBlocks(){
        if(blocks == null){
            blocks = new ArrayList<>();
        }
        return blocks;
    }

    public void setAgentChannelStatuses(ArrayList<ChannelStatus> newChannels){
        this.agentChannelStatuses = newChannels;
    }

    public void setConfig(GroupConfig config){ this.config = config; }

    /**
     * Also called from the constructor to set the starting false value.
     */
    public void setProfileReady(boolean profileReady){
        this.profileReady = profileReady;
    }
}
