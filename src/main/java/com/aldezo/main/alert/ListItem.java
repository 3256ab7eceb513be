/*
 * A selectable list item for the multi-choice dialog, shown by its label and tracking a checked
 * state. It can be passed as a Parcelable and copied with clone, which makes a shallow field copy.
 */
package com.aldezo.main.alert;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldezo.main.dialog.MultiChoiceDialogFragment;

/**
 * ListItem Class
 */
public class ListItem implements MultiChoiceDialogFragment.CheckableItem, Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private int itemId;
    private String label;
    private int itemOrder;
    private boolean checked;
    private int listId;

    public ListItem(){
        checked = false;
    };

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        return label;
    }

    public void setItemOrder(int itemOrder) {
        this.itemOrder = itemOrder;
    }

    public int getItemOrder() {
        return itemOrder;
    }

    @Override
    public String getName() {
        return getLabel();
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * Package-private, so only code in this package, such as GroupConfig.fromJson, sets the owning
     * list id.
     */
    void setListId(int listId) {
        this.listId = listId;
    }

    public int getListId() {
        return listId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Reads label, itemOrder, itemId and listId in the order writeToParcel writes them. The
     * checked state is not in the parcel, so an item restored from one starts unchecked whatever
     * its state was before.
     */
    private ListItem(Parcel in) {
        this.label = in.readString();
        this.itemOrder = in.readInt();
        this.itemId = in.readInt();
        this.listId = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ListItem createFromParcel(Parcel in) {
            return new ListItem(in);
        }

        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeInt(this.itemOrder);
        dest.writeInt(this.itemId);
        dest.writeInt(this.listId);
    }
}
