package com.aldezo.main.alert;

/**
 * Every field may be null until set.
 */
public class Details {
    private String name;
    private String phone;
    private String address;
    private String website;
    private String fax;
    private String email;

    public String getName(){
        return name;
    }

    public String getPhone(){
        return this.phone;
    }

    public String getFax(){
        return this.fax;
    }

    public String getEmail(){
        return this.email;
    }

    public String getAddress(){
        return this.address;
    }

    public String getWebsite(){
        return this.website;
    }

    public void setName(String value){
        this.name = value;
    }

    public void setPhone(String value){
        this.phone = value;
    }

    public void setFax(String value){
        this.fax = value;
    }

    public void setEmail(String value){
        this.email = value;
    }

    public void setAddress(String value){
        this.address = value;
    }

    public void setWebsite(String value){
        this.website = value;
    }
}
