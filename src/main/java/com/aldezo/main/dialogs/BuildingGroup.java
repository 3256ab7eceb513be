/*
 * Named group of buildings that BuildingAdapter shows as a header row before its matching
 * buildings. The building list is created on first access, so getBuildings never returns null.
 */
package com.aldezo.main.dialogs;

import java.util.ArrayList;

public class BuildingGroup implements BuildingAdapter.NamedItem {

    private String name;
    private ArrayList<Building> buildings;

    @Override
    public String getName() {
        return name;
    }

    public ArrayList<Building> getBuildings() {
        if (buildings == null) {
            buildings = new ArrayList<>();
        }
        return buildings;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
    }

}
