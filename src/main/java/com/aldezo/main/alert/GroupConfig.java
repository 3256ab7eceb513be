/*
 * Builds the custom-field configuration from a JSON response. Each entry of group_objects becomes
 * a Group with its Label and FieldDef lists. A field tied to a list also yields a ListDef with its
 * ListItem entries, and these go into the config's shared lists collection. The constructor only
 * creates both empty collections, and fromJson fills them. Any parse error turns the whole result
 * into null instead of a partly filled config.
 */
package com.aldezo.main.alert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom Field Group Container Class
 */
public class GroupConfig {

    /**
     * Groups Container
     */
    private ArrayList<Group> groups;
    /**
     * Collected from fields that carry a list_id.
     */
    private ArrayList<ListDef> lists;

    /**
     * Constructor
     */
    public GroupConfig(){
        lists = new ArrayList<>();
        groups = new ArrayList<>();
    }

    /**
     * Get list of groups
     * @return groups
     */
    public ArrayList<Group> getGroups() {
        return groups;
    }

    public ArrayList<ListDef> getLists() {
        return lists;
    }

    /**
     * Static constructor
     * @param response the json response
     * @return a group config instance
     */
    public static GroupConfig fromJson(JSONObject response){
        // A null response gives null rather than an empty config, and so does any parse failure.
        if(response==null){
            return null;
        } else {
            GroupConfig config = new GroupConfig();
            // Every key read with getInt, getString, getJSONArray or getBoolean is required, so a
            // missing or mistyped key throws a JSONException that the catch below handles.
            try {
                JSONArray jsonArray = response.getJSONArray("group_objects");
                for (int index = 0;index<jsonArray.length();index++){
                    JSONObject object = jsonArray.getJSONObject(index);
                    Group group = new Group();
                    group.setGroupId(object.getInt("group_id"));
                    group.setName(object.getString("name"));
                    group.setOrder(object.getInt("order"));
                    group.setLimit(object.getInt("limit"));
                    group.setParentGroupId(object.getInt("parent_group_id"));

                    // Labels
                    JSONArray labels = object.getJSONArray("labels");
                    ArrayList<Label> _labels = new ArrayList<>();
                    for(int i = 0;i<labels.length();i++){
                        JSONObject label = labels.getJSONObject(i);
                        Label _label = new Label();
                        // Labels take the enclosing group's id, not a value from the label object.
                        _label.setGroupId(group.getGroupId());
                        _label.setValue(label.getString("label"));
                        _label.setSortOrder(label.getInt("order"));
                        _labels.add(_label);
                    }
                    group.setLabels(_labels);

                    // Fields
                    JSONArray fields = object.getJSONArray("fields");
                    ArrayList<FieldDef> _fields = new ArrayList<>();
                    for(int i = 0;i<fields.length();i++){
                        JSONObject field = fields.getJSONObject(i);
                        FieldDef _field = new FieldDef();
                        _field.setFieldId(field.getInt("id"));
                        _field.setGroupId(group.getGroupId());
                        _field.setName(field.getString("name"));
                        _field.setDisplayOrder(field.getInt("order"));
                        _field.setRequired(field.getInt("required"));
                        _field.setValidationLength(field.getInt("validation_length"));
                        // An unknown validation_type doesn't throw, because fromWireValue matches
                        // without regard to case and otherwise returns a null type.
                        _field.setType(FieldDef.FieldType.fromWireValue(field.getString("validation_type")));

                        // tag is optional, and without it the FieldDef tag stays null.
                        if(field.has("tag"))_field.setTag(field.getString("tag"));

                        // isNull is true both when list_id is absent and when it is JSON null, so
                        // only fields with a real id get a list.
                        if(!field.isNull("list_id")){
                            // list_id
                            _field.setListId(field.getInt("list_id"));

                            ListDef listDef = new ListDef();
                            listDef.setName(field.getString("list_name"));
                            listDef.setListId(field.getInt("list_id"));

                            // valueOf is case-sensitive and accepts exactly single or multiple;
                            // any other string throws IllegalArgumentException, which also ends in
                            // a null config.
                            listDef.setSelection(ListDef.Selection.valueOf(field.getString("list_selection")));
                            listDef.setSortColumn(field.getString("list_sort_column_name"));
                            listDef.setSortAscending(field.getBoolean("list_sort_ascending"));
                            // When this key is absent, conditionalSetItemId keeps its default of
                            // 0.
                            if(!field.isNull("conditional_list_set_item_id")){
                                listDef.setConditionalSetItemId(field.getInt("conditional_list_set_item_id"));
                            }

                            ArrayList<ListItem> items = new ArrayList<>();
                            JSONArray itemsArray = field.getJSONArray("list_items");

                            for(int index2 = 0;index2<itemsArray.length();index2++){
                                JSONObject item = itemsArray.getJSONObject(index2);
                                ListItem listItem = new ListItem();
                                listItem.setItemId(item.getInt("item_id"));
                                listItem.setLabel(item.getString("item_name"));
                                listItem.setItemOrder(item.getInt("item_order"));
                                // Each item takes its list id from the ListDef just built, which
                                // in turn comes from the field's list_id.
                                listItem.setListId(listDef.getListId());
                                items.add(listItem);
                            }

                            listDef.setListItems(items);

                            if(!config.getLists().contains(listDef)){
                                config.getLists().add(listDef);
                            }
                        }

                        _fields.add(_field);
                    }
                    group.setFields(_fields);
                    config.getGroups().add(group);
                }
            } catch (Exception e) {
                // Because Exception is caught here, one bad value in any group discards all groups
                // and lists parsed so far.
                e.printStackTrace();
                config = null;
            }

            return config;
        }
    }
}
