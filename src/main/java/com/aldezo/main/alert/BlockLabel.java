/*
 * Holds one label of a block: its text, layout id, hidden flag and block id, plus an action type
 * with its action data.
 */
package com.aldezo.main.alert;

public class BlockLabel {
    private String text;
    private String actionData;
    private int layoutId;
    private int hidden;
    private int blockId;
    /**
     * Null until setActionType is called.
     */
    private ActionType actionType;

    public void setActionType(ActionType type){ this.actionType = type; }

    public ActionType getActionType(){ return actionType; }

    public int getBlockId(){
        return blockId;
    }

    public int getHidden(){
        return hidden;
    }

    public int getLayoutId(){
        return layoutId;
    }

    public String getText(){ return text; }

    public String getActionData(){ return actionData; }

    public void setText(String value){ this.text = value; }

    public void setLayoutId(int value){ this.layoutId = value; }

    public void setActionData(String value){ this.actionData = value; }

    public void setHidden(int value){ this.hidden = value; }

    public void setBlockId(int value){ this.blockId = value; }

    /**
     * The constant names are lowercase, so ActionType.valueOf("link") works but valueOf("LINK")
     * throws IllegalArgumentException.
     */
    public enum ActionType{
        none,
        email,
        link,
        phone,
        map
    }
}
