package com.aldezo.main.alert;

/**
 * Ratio and color are kept as strings and not parsed here.
 */
public class Tile2 {
    private String label;
    private String name;
    private String ratio;
    private String color;
    private int id;
    private int columns;
    private int rows;
    private int width;
    private int height;
    private Media asset;
    /**
     * Timestamp is only stored; nothing in this class reads it for ordering.
     */
    private long timestamp;


    public void setAsset(Media asset){
        this.asset = asset;
    }

    public String getLabel(){
        return this.label;
    }

    public void setName(String value){
        this.name = value;
    }

    public Media getAsset(){
        return asset;
    }

    public void setHeight(int height){
        this.height = height;
    }

    public int getColumns(){ return this.columns; }

    public String getColor(){ return this.color; }

    public String getName(){
        return this.name;
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    public String getRatio(){
        return ratio;
    }

    public int getId(){
        return this.id;
    }

    public void setColor(String value){
        this.color = value;
    }

    public void setColumns(int value){
        this.columns = value;
    }

    public void setWidth(int width){
        this.width = width;
    }

    public long getTimestamp(){
        return this.timestamp;
    }

    public void setId(int value){
        this.id = value;
    }

    public void setRows(int value){
        this.rows = value;
    }

    public int getRows(){ return this.rows; }

    public void setRatio(String value){
        this.ratio = value;
    }

    public void setLabel(String value){
        this.label = value;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

}
