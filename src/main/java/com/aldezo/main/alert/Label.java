/*
 * Holds one label value with its group id and sort order, and parses a label_values JSON array
 * into a list of these labels.
 */
package com.aldezo.main.alert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One value in a group, with its group id and sort order.
 */
public class Label {

    private String value;
    private int sortOrder;
    private int groupId;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public static ArrayList<Label> parseLabels(JSONObject response){
        // A null response or any parse error returns null, while an empty label_values array
        // returns an empty list.
        if(response == null)return null;
        ArrayList<Label> labels = new ArrayList<>();
        try {
            // Each entry must have group_id, value and order; a single missing key makes the whole
            // call return null, dropping labels already parsed.
            JSONArray labelsArray = response.getJSONArray("label_values");
            for(int i = 0;i < labelsArray.length();i++){
                JSONObject object = labelsArray.getJSONObject(i);
                Label label = new Label();
                label.setGroupId(object.getInt("group_id"));
                label.setValue(object.getString("value"));
                label.setSortOrder(object.getInt("order"));
                labels.add(label);
            }
            return labels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
