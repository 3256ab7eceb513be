package com.aldezo.main.alert;

/**
 * Adds free notes to the contact fields of Details.
 */
public class ExtendedDetails extends Details {
    private String notes;

    public String getNotes(){
        return notes;
    }

    public void setNotes(String notes){
        this.notes = notes;
    }
}
