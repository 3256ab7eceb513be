package com.aldezo.main.alert;

/**
 *  Object Oriented Class for Tile
 */
public class Tile {
    /**
     * These fields have package access, so classes in this package can set them without the
     * setters.
     */
    int sequence;
    String hint;
    String caption;
    String symbol;
    int weight;
    int count;
    Media parent;

    public int getCount() {
        return  count;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Does nothing; calling it does not change the symbol field.
     */
    public void onSymbolChanged(String symbol) {

    }

    public String getSymbol() {
        return symbol;
    }

    public String getCaption() {
        return caption;
    }

    public int getWeight() {
        return weight;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Sets the field only; onSymbolChanged is not called from here.
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public Media getParent() {
        return parent;
    }

    public void setParent(Media parent) {
        this.parent = parent;
    }
}
