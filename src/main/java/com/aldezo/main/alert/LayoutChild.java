package com.aldezo.main.alert;

/**
 * Min, max and step are not checked against each other here.
 */
public class LayoutChild {
    private int min;
    private int max;
    private int step;
    private LayoutElement.ElementType unit;

    public int getMin(){
        return min;
    }

    public int getMax(){
        return max;
    }

    public void setStep(int step){ this.step = step; }

    public int getStep(){ return step; }

    public void setMin(int value){
        this.min = value;
    }

    public void setMax(int value){
        this.max = value;
    }

    public LayoutElement.ElementType getUnit(){
        return this.unit;
    }

    public void setUnit(LayoutElement.ElementType value){
        this.unit = value;
    };
}
