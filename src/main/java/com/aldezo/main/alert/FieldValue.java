/*
 * Holds one field value (field id, order and text) and builds a list of them from a JSON object
 * with the org.json library.
 */
package com.aldezo.main.alert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldValue {
    private int fieldId;
    private int order;
    private String value;

    public int getFieldId(){
        return this.fieldId;
    }

    public int getOrder(){
        return this.order;
    }

    public String getValue(){
        return this.value;
    }

    public void setFieldId(int value){
        this.fieldId = value;
    }

    public void setOrder(int value){
        this.order = value;
    }

    public void setValue(String value){
        this.value = value;
    }

    //reads and parses the json content of the field values and returns an arraylist of field value objects
    public static ArrayList<FieldValue> parseFieldValues(JSONObject object){
        // Null input gives null rather than an empty list, so callers must handle both.
        if(object == null) return null;
        ArrayList<FieldValue> fieldValues = new ArrayList<>();
        try{
            // A missing field_values key, or an entry lacking field_id, order or value in a
            // readable form, throws and is caught below.
            JSONArray list = object.getJSONArray("field_values");
            for(int i = 0; i < list.length(); i++){
                JSONObject myObject = list.getJSONObject(i);
                FieldValue fieldValue = new FieldValue();
                fieldValue.setFieldId(myObject.getInt("field_id"));
                fieldValue.setOrder(myObject.getInt("order"));
                fieldValue.setValue(myObject.getString("value"));
                fieldValues.add(fieldValue);
            }
            // An empty field_values array gives an empty list, not null.
            return fieldValues;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
