package com.aldezo.main.alert;

/**
 * One text area of a block; block id, hidden flag, layout id and text are kept exactly as set.
 */
public class BlockTextArea {
    private int blockId;
    /**
     * Hidden is an int, not a boolean, and the text stays null until setText is called.
     */
    private int hidden;
    private int layoutId;
    private String text;

    public int getBlockId(){
        return blockId;
    }

    public int getHidden(){
        return hidden;
    }

    public int getLayoutId(){
        return layoutId;
    }

    public String getText(){
        return text;
    }

    public void setBlockId(int value){
        this.blockId = value;
    }

    public void setHidden(int value){
        this.hidden = value;
    }

    public void setLayoutId(int value){
        this.layoutId = value;
    }

    public void setText(String value){
        this.text = value;
    }

}
