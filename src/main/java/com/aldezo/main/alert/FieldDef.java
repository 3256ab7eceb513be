package com.aldezo.main.alert;

/**
 * Custom Field Definition Class
 */
public class FieldDef {
    /**
     * valid field types
     */
    public enum FieldType {
        /**
         * Each type carries the string used for it on the wire.
         */
        EMAIL("email"),
        STRING("string"),
        INTEGER("integer"),
        DOUBLE("double"),
        DATE("date"),
        DATE_OF_BIRTH("dateofbirth");

        private final String wireValue;
        FieldType(String wireValue) { this.wireValue = wireValue; }
        public String getWireValue() { return wireValue; }

        /**
         * Matches the wire value ignoring case, e.g. "DateOfBirth" gives DATE_OF_BIRTH. Returns
         * null for null or unknown input, so callers must handle null.
         */
        public static FieldType fromWireValue(String wireValue) {
            if (wireValue != null) {
                for (FieldType type : values()) {
                    if (wireValue.equalsIgnoreCase(type.wireValue)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    private int fieldId;
    /**
     * The parser stores the list id here; it stays 0 for fields that have no list.
     */
    private int listId;
    private String name;
    private int displayOrder;
    /**
     * Kept as the raw int from JSON, with no conversion to boolean.
     */
    private int required;
    private int validationLength;
    /**
     * May be null when the wire value is not recognised.
     */
    private FieldType type;
    /**
     * Stays null when the JSON has no tag key.
     */
    private String tag;
    /**
     * The parser fills this with the number of the owning group.
     */
    private int groupId;

    /**
     * Setter for the field name
     * @param name of the field
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for the field identifier
     * @return field identifier
     */
    public int getFieldId() {
        return fieldId;
    }

    /**
     * Getter for the list id
     * @return the list id
     */
    public int getListId() {
        return listId;
    }

    /**
     * Getter for the field name
     * @return the field name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the display order
     * @return the display order
     */
    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Getter for the required state
     * @return the required state
     */
    public int getRequired() {
        return required;
    }

    /**
     * Getter for the tag
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Getter for the validation length
     * @return validation length
     */
    public int getValidationLength() {
        return validationLength;
    }

    /**
     * Getter for the field type
     * @return the field type
     */
    public FieldType getType() {
        return type;
    }

    /**
     * Setter for the field type
     * @param type being set
     */
    public void setType(FieldType type) {
        this.type = type;
    }

    /**
     * Setter for the field identifier
     * @param fieldId to be set
     */
    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Setter for the list id
     * @param listId to be set
     */
    public void setListId(int listId) {
        this.listId = listId;
    }

    /**
     * Setter for the display order
     * @param displayOrder to be set
     */
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Setter for the required state
     * @param required state of the field
     */
    public void setRequired(int required) {
        this.required = required;
    }

    /**
     * Setter for the validation length
     * @param validationLength to be set
     */
    public void setValidationLength(int validationLength) {
        this.validationLength = validationLength;
    }

    /**
     * Getter for the group id
     * @return the group id
     */
    public int getGroupId() {
        return groupId;
    }

    /**
     * Setter for the tag
     * @param tag to be set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Setter for the group id
     * @param groupId to be set
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
