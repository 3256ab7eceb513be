/*
 * Records where one layout element sits: its index among a parent's children, its own layout id,
 * the parent id and the element type.
 */
package com.aldezo.main.alert;

/**
 * Child index, layout id and parent id are not checked against each other here.
 */
public class LayoutChild {
    /**
     * All three ints default to 0 and the type to null until the setters are called.
     */
    private int childIndex;
    private int layoutId;
    private int parentId;
    private LayoutElement.ElementType layoutType;

    public int getChildIndex(){
        return childIndex;
    }

    public int getLayoutId(){
        return layoutId;
    }

    public void setParentId(int parentId){ this.parentId = parentId; }

    public int getParentId(){ return parentId; }

    public void setChildIndex(int value){
        this.childIndex = value;
    }

    public void setLayoutId(int value){
        this.layoutId = value;
    }

    public LayoutElement.ElementType getLayoutType(){
        return this.layoutType;
    }

    /**
     * Stores the type as given, with no check against the other fields.
     */
    public void setLayoutType(LayoutElement.ElementType value){
        this.layoutType = value;
    };
}
