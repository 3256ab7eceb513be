/*
 * Holds one caption string, which stays null until setText is called.
 */
package com.aldezo.main.alert;

public class Caption {
    private String text;

    public String getText(){
        return text;
    }

    public void setText(String value){
        this.text = value;
    }
}
