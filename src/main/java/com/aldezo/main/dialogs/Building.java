/*
 * Plain data holder for one building: a numeric id, a code, a name, and latitude and longitude
 * stored as strings. Implementing NamedItem lets it share BuildingAdapter's row list with group
 * headers; the name also serves as a row label and as a filter field.
 */
package com.aldezo.main.dialogs;

public class Building implements BuildingAdapter.NamedItem{

    private int id;
    private String latitude, code, name, longitude;

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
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

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

}
