package com.aldezo.main.alert;

import java.util.ArrayList;

public class Bundle2 {
    private ArrayList<Container> slots;
    private ArrayList<PlainBlock> options;
    private ArrayList<TextBlock> bonuses;
    private ArrayList<LayoutElementImpl> pins;
    private ArrayList<SyncItem> extras;

    /**
     * All lists are created up front, so the getters never return null and mergeBundle can add
     * straight away.
     */
    public Bundle2(){
        //init the lists
        slots = new ArrayList<>();
        options = new ArrayList<>();
        bonuses = new ArrayList<>();
        extras = new ArrayList<>();
        pins = new ArrayList<>();
    }

    public ArrayList<PlainBlock> getOptions(){
        return this.options;
    }

    public ArrayList<TextBlock> getBonuses(){
        return this.bonuses;
    }

    public ArrayList<Container> getSlots(){
        return this.slots;
    }

    public ArrayList<LayoutElementImpl> getPins() { return this.pins; }

    public ArrayList<SyncItem> getExtras(){
        return this.extras;
    }
}
