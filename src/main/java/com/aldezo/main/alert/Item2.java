package com.aldezo.main.alert;

/**
 * Ordering is by content equality only: compareTo never returns a negative value, so sorting or a
 * sorted collection cannot rely on it for a real order.
 */
public class Item2 implements Comparable {
    private long timestamp;
    private String title;
    private String name;
    private String code;
    private String summary;
    private String description;
    private String thumbnail;
    private String subtitle;
    private String footer;
    private String url;
    private String tag;
    private String label;
    private int rank;
    private int priority;
    /**
     * Boxed, so it can be null when no count was supplied.
     */
    private Integer count;
    /**
     * Starts at -1 so an item whose type was never set differs from type 0.
     */
    private int typeId = -1;
    private Asset asset;

    public void setAsset(Asset asset){
        this.asset = asset;
    }

    public void setTypeId(int value){
        this.typeId = value;
    }

    public void setRank(int rank){ this.rank = rank; }

    @Override
    public int compareTo(Object obj){
        if(obj instanceof Item2){
            Item2 feed = (Item2) obj;
            if(feed.getTypeId() == this.getTypeId()) {
                if (differs(feed.getTag(), this.getTag())) {
                    return 1;
                } else if (differs(feed.getTitle(), this.getTitle())) {
                    return 1;
                } else if (differs(feed.getName(), this.getName())) {
                    return 1;
                } else if (differs(feed.getDescription(), this.getDescription())) {
                    return 1;
                } else if (differs(feed.getThumbnail(), this.getThumbnail())) {
                    return 1;
                } else if (differs(feed.getSubtitle(), this.getSubtitle())) {
                    return 1;
                } else if (differs(feed.getCode(), this.getCode())) {
                    return 1;
                } else if (differs(feed.getSummary(), this.getSummary())) {
                    return 1;
                } else if (differs(feed.getUrl(), this.getUrl())) {
                    return 1;
                } else if (differs(feed.getFooter(), this.getFooter())) {
                    return 1;
                }
                return 0;
            }
            return 1;
        }
        return 0;
    }

    // Case-insensitive, and a string that was never set only matches another unset one
    private static boolean differs(String a, String b) {
        return a == null ? b != null : !a.equalsIgnoreCase(b);
    }

    public void setCode(String code){
        this.code = code;
    }

    public void setDescription(String desc){
        this.description = desc;
    }

    public void setSummary(String summary){ this.summary = summary; }

    public void setThumbnail(String thumbnail){ this.thumbnail = thumbnail; }

    public int getTypeId(){
        return typeId;
    }

    public Asset getAsset(){
        return asset;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public String getTitle(){ return title; }

    public String getName(){ return name; }

    public String getCode(){ return code; }

    public String getSummary(){ return summary; }

    public String getDescription(){ return description; }

    public String getThumbnail(){ return thumbnail; }

    public String getUrl(){ return url; }

    public String getSubtitle(){ return subtitle; }

    public String getFooter(){ return footer; }

    public String getLabel(){ return label; }

    public int getRank(){ return rank; }

    public void setTimestamp(long timestamp){ this.timestamp = timestamp; }

    public void setTitle(String title){ this.title = title; }

    public void setName(String name){ this.name = name; }

    public Integer getCount(){ return count; }

    public String getTag(){ return tag; }

    public void setUrl(String url){ this.url = url; }

    public void setSubtitle(String title){ this.subtitle = title; }

    public void setFooter(String title){ this.footer = title; }

    public void setLabel(String title){ this.label = title; }

    public void setPriority(int value){ this.priority = value; }

    public int getPriority(){ return priority; }

    public void setTag(String value){ this.tag = value; }

    public void setCount(Integer value){ this.count = value; }
}
