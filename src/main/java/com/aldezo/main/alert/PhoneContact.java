/*
 * Holds one phone contact as six separate strings behind plain getters and setters, with no
 * validation or formatting, so any of them can be null or empty.
 */
package com.aldezo.main.alert;

/**
 * One personal phone contact from the profile; every field may be null until set.
 */
public class PhoneContact {
    private String areaCode;
    private String countryCode;
    private String groupLabel;
    /**
     * Stored apart from the country code, area code and extension; nothing here joins them, so a
     * caller that needs a dialable string must build it from the parts.
     */
    private String number;
    private String customLabel;
    private String extension;

    public String getAreaCode(){
        return areaCode;
    }

    public String getCountryCode(){
        return this.countryCode;
    }

    public String getCustomLabel(){
        return this.customLabel;
    }

    public String getExtension(){
        return this.extension;
    }

    public String getGroupLabel(){
        return this.groupLabel;
    }

    public String getNumber(){
        return this.number;
    }

    public void setAreaCode(String value){
        this.areaCode = value;
    }

    public void setCountryCode(String value){
        this.countryCode = value;
    }

    public void setCustomLabel(String value){
        this.customLabel = value;
    }

    public void setExtension(String value){
        this.extension = value;
    }

    public void setGroupLabel(String value){
        this.groupLabel = value;
    }

    public void setNumber(String value){
        this.number = value;
    }
}
