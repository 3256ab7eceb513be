package com.aldezo.main.alert;

public class Contact {
    private String text;
    private String label;
    private int position;
    private int count;
    private int sortOrder;
    private ContactType kind;

    public void setKind(ContactType type){ this.kind = type; }

    public ContactType getKind(){ return kind; }

    public int getSortOrder(){
        return sortOrder;
    }

    public int getCount(){
        return count;
    }

    public int getPosition(){
        return position;
    }

    public String getText(){ return text; }

    public String getLabel(){ return label; }

    public void setText(String value){ this.text = value; }

    public void setPosition(int value){ this.position = value; }

    public void setLabel(String value){ this.label = value; }

    public void setCount(int value){ this.count = value; }

    public void setSortOrder(int value){ this.sortOrder = value; }

    /**
     * Lower-case names, so their string forms are lower case.
     */
    public enum ContactType{
        none,
        email,
        link,
        phone,
        map
    }
}
