package com.aldezo.main.alert;

/**
 * An ICE contact: adds the full name to the phone fields of PhoneContact.
 */
public class IceContact extends PhoneContact {
    /**
     * Null until setFullName is called; the inherited phone fields are stored separately.
     */
    private String fullName;

    public String getFullName(){
        return fullName;
    }

    public void setFullName(String fullName){
        this.fullName = fullName;
    }
}
