/*
 * Holds one content page of a channel: page and channel ids, name, image name, channel order,
 * media and the order its blocks are sorted in. compareTo works as a match test, not an ordering.
 * It returns 0 when name, image name and channel order all match, and 1 otherwise.
 */
package com.aldezo.main.alert;

/**
 *  One content page of a channel, with how its blocks are sorted
 */
public class ContentPage implements Comparable {
    /**
     * Holder whose compareTo matches on name, image name and channel order, ignoring case for the strings.
     */
    private String name;
    private String imageName;
    private int pageId;
    private int channelOrder;
    private long mediaId;
    private int channelId;
    private Media media;
    /**
     * Null until setSortOrder is called.
     */
    private ContentPage.SortOrder sortOrder;

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Returns 0 for any argument that is not a ContentPage.
     */
    @Override
    public int compareTo(Object another) {

        if(another instanceof ContentPage){
            ContentPage sortable = (ContentPage) another;
            // Both image names set: the page matches only if name and image name are equal
            // ignoring case and channel order is equal. The other page's name must not be null,
            // since equalsIgnoreCase is called on it.
            if(sortable.getImageName() != null && this.getImageName() != null){
                if(sortable.getName().equalsIgnoreCase(this.getName()) && sortable.getImageName().equalsIgnoreCase(this.getImageName()) && sortable.getChannelOrder() == this.getChannelOrder()){
                    return 0;
                } else {
                    return 1;
                }
            } else if(sortable.getImageName() == null && this.getImageName() != null){
                return 1;
            } else if(sortable.getImageName() != null) {
                return 1;
            } else if(sortable.getName().equalsIgnoreCase(this.getName()) && sortable.getChannelOrder() == this.getChannelOrder()){
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    public Media getMedia() {
        return media;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getImageName() {
        return imageName;
    }

    public String getName() {
        return name;
    }

    public int getChannelOrder() {
        return channelOrder;
    }

    public int getPageId() {
        return pageId;
    }

    public ContentPage.SortOrder getSortOrder() {
        return sortOrder;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelOrder(int channelOrder) {
        this.channelOrder = channelOrder;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setSortOrder(ContentPage.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Two ways to order a page's blocks: by date or by sort order.
     */
    public static enum SortOrder {
        sort_by_date,
        sort_by_order;

        private SortOrder() {
        }
    }
}
