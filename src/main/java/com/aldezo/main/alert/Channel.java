/*
 * Holds a channel's display strings, ids, status, group and media. compareTo serves as a change
 * test, not an ordering. It returns 0 when the other channel is in the same group and ten of its
 * strings match ignoring case, and 1 when they differ. label4Text, sortOrder, channelId, mediaId,
 * statusId and media are not part of that test. Strings are compared through differs, which
 * handles null.
 */
package com.aldezo.main.alert;

public class Channel implements Comparable {
    private long mediaId;
    private String label4Title;
    private String name;
    private String label1Title;
    private String label2Title;
    private String label2Text;
    private String label3Text;
    private String label1Text;
    private String imageName;
    private String label3Title;
    private String channelDescription;
    private String label4Text;
    private int sortOrder;
    private int channelId;
    /**
     * Boxed, so it can be null when no status id was supplied.
     */
    private Integer statusId;
    /**
     * Starts at -1, so two channels whose group was never set count as the same group in
     * compareTo.
     */
    private int groupId = -1;
    /**
     * Kept apart from mediaId; setting one never updates the other.
     */
    private Media media;

    public void setMedia(Media media){
        this.media = media;
    }

    public void setGroupId(int value){
        this.groupId = value;
    }

    public void setSortOrder(int sortOrder){ this.sortOrder = sortOrder; }

    @Override
    public int compareTo(Object obj){
        if(obj instanceof Channel){
            Channel feed = (Channel) obj;
            if(feed.getGroupId() == this.getGroupId()) {
                // The fields are checked in this order, and the first mismatch returns 1 straight
                // away.
                if (differs(feed.getChannelDescription(), this.getChannelDescription())) {
                    return 1;
                } else if (differs(feed.getLabel4Title(), this.getLabel4Title())) {
                    return 1;
                } else if (differs(feed.getName(), this.getName())) {
                    return 1;
                } else if (differs(feed.getLabel2Text(), this.getLabel2Text())) {
                    return 1;
                } else if (differs(feed.getLabel3Text(), this.getLabel3Text())) {
                    return 1;
                } else if (differs(feed.getLabel1Text(), this.getLabel1Text())) {
                    return 1;
                } else if (differs(feed.getLabel1Title(), this.getLabel1Title())) {
                    return 1;
                } else if (differs(feed.getLabel2Title(), this.getLabel2Title())) {
                    return 1;
                } else if (differs(feed.getLabel3Title(), this.getLabel3Title())) {
                    return 1;
                } else if (differs(feed.getImageName(), this.getImageName())) {
                    return 1;
                }
                return 0;
            }
            // If the group ids differ the result is 1, whatever the other fields hold.
            return 1;
        }
        // An argument that is not a Channel, null included, gives 0.
        return 0;
    }

    // Case-insensitive, and a string that was never set only matches another unset one
    private static boolean differs(String a, String b) {
        // Examples: differs(null, null) is false; differs("A", "a") is false; differs("A", null)
        // is true, because equalsIgnoreCase(null) returns false.
        return a == null ? b != null : !a.equalsIgnoreCase(b);
    }

    public void setLabel1Title(String label1Title){
        this.label1Title = label1Title;
    }

    public void setLabel2Text(String desc){
        this.label2Text = desc;
    }

    public void setLabel2Title(String label2Title){ this.label2Title = label2Title; }

    public void setLabel3Text(String label3Text){ this.label3Text = label3Text; }

    public int getGroupId(){
        return groupId;
    }

    public Media getMedia(){
        return media;
    }

    public long getMediaId(){
        return mediaId;
    }

    public String getLabel4Title(){ return label4Title; }

    public String getName(){ return name; }

    public String getLabel1Title(){ return label1Title; }

    public String getLabel2Title(){ return label2Title; }

    public String getLabel2Text(){ return label2Text; }

    public String getLabel3Text(){ return label3Text; }

    public String getLabel3Title(){ return label3Title; }

    public String getLabel1Text(){ return label1Text; }

    public String getImageName(){ return imageName; }

    public String getLabel4Text(){ return label4Text; }

    public int getSortOrder(){ return sortOrder; }

    public void setMediaId(long mediaId){ this.mediaId = mediaId; }

    public void setLabel4Title(String label4Title){ this.label4Title = label4Title; }

    public void setName(String name){ this.name = name; }

    public Integer getStatusId(){ return statusId; }

    public String getChannelDescription(){ return channelDescription; }

    public void setLabel3Title(String label3Title){ this.label3Title = label3Title; }

    public void setLabel1Text(String value){ this.label1Text = value; }

    public void setImageName(String value){ this.imageName = value; }

    public void setLabel4Text(String value){ this.label4Text = value; }

    public void setChannelId(int value){ this.channelId = value; }

    public int getChannelId(){ return channelId; }

    public void setChannelDescription(String value){ this.channelDescription = value; }

    public void setStatusId(Integer value){ this.statusId = value; }
}
