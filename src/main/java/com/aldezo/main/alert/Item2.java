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
                if (!feed.getTag().equalsIgnoreCase(this.getTag())) {
                    return 0;
                } else if (!feed.getTitle().equalsIgnoreCase(this.getTitle())) {
                    return 0;
                } else if (!feed.getName().equalsIgnoreCase(this.getName())) {
                    return 0;
                } else if (!feed.getDescription().equalsIgnoreCase(this.getDescription())) {
                    return 0;
                } else if (!feed.getThumbnail().equalsIgnoreCase(this.getThumbnail())) {
                    return 0;
                } else if (!feed.getSubtitle().equalsIgnoreCase(this.getSubtitle())) {
                    return 0;
                } else if (!feed.getCode().equalsIgnoreCase(this.getCode())) {
                    return 0;
                } else if (!feed.getSummary().equalsIgnoreCase(this.getSummary())) {
                    return 0;
                } else if (!feed.getUrl().equalsIgnoreCase(this.getUrl())) {
                    return 0;
                } else if (!feed.getFooter().equalsIgnoreCase(this.getFooter())) {
                    return 0;
                }
                return 1;
            }
            return 0;
        }
        return 0;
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
