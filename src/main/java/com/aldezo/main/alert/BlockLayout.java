package com.aldezo.main.alert;

import java.util.ArrayList;

public class BlockLayout {
    private ArrayList<ManagerElement> slots;
    private ArrayList<ImageElement> options;
    private ArrayList<LabelElement> bonuses;
    private ArrayList<SpacerElement> pins;
    private ArrayList<TextAreaElement> extras;

    /**
     * All lists are created up front, so the getters never return null and mergeBundle can add
     * straight away.
     */
    public BlockLayout(){
        //init the lists
        slots = new ArrayList<>();
        options = new ArrayList<>();
        bonuses = new ArrayList<>();
        extras = new ArrayList<>();
        pins = new ArrayList<>();
    }

    public ArrayList<ImageElement> getOptions(){
        return this.options;
    }

    public ArrayList<LabelElement> getBonuses(){
        return this.bonuses;
    }

    public ArrayList<ManagerElement> getSlots(){
        return this.slots;
    }

    public ArrayList<SpacerElement> getPins() { return this.pins; }

    public ArrayList<TextAreaElement> getExtras(){
        return this.extras;
    }
}
