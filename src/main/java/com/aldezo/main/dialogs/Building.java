package com.aldezo.main.dialogs;

/**
 * Plain holder for one building; every field starts null (or 0 for id) until a setter fills it,
 * and the adapter calls getName() and getCode() without null checks.
 */
public class Building implements BuildingAdapter.NamedItem{

    private int id;
    private String address, code, name, abbreviation;

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

}
