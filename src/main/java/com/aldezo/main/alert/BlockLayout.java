package com.aldezo.main.alert;

import java.util.ArrayList;

public class BlockLayout {
    /**
     * There are no setters, so after the constructor the only way to change a layout is to edit
     * the lists the getters return.
     */
    private ArrayList<ManagerElement> managers;
    private ArrayList<ImageElement> images;
    private ArrayList<LabelElement> labels;
    private ArrayList<SpacerElement> spacers;
    private ArrayList<TextAreaElement> textAreas;

    /**
     * All lists are created up front, so the getters never return null and mergeLayout can add
     * straight away.
     */
    public BlockLayout(){
        //init the lists
        managers = new ArrayList<>();
        images = new ArrayList<>();
        labels = new ArrayList<>();
        textAreas = new ArrayList<>();
        spacers = new ArrayList<>();
    }

    public ArrayList<ImageElement> getImages(){
        return this.images;
    }

    public ArrayList<LabelElement> getLabels(){
        return this.labels;
    }

    public ArrayList<ManagerElement> getManagers(){
        return this.managers;
    }

    public ArrayList<SpacerElement> getSpacers() { return this.spacers; }

    public ArrayList<TextAreaElement> getTextAreas(){
        return this.textAreas;
    }
}
