/*
 * Represents one content code as a checkable row in the multi-choice dialog, and is passed between
 * components as a Parcelable. Its checked state is stored in the selected field, and its display
 * name joins the short and long names. clone makes a shallow field copy through Object.clone, so a
 * copy shares the same String instances.
 */
package com.aldezo.main.alert;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldezo.main.dialog.MultiChoiceDialogFragment;

/**
 * Content code row for the multi-choice dialog; the parcel holds long name, short name, rank and then a
 * selected byte.
 */
public class ContentCode implements MultiChoiceDialogFragment.CheckableItem, Cloneable {
    private String longName;
    private String shortName;
    /**
     * rank has no getter or setter, so it is only filled from a parcel and written back into one.
     */
    private int rank;
    private boolean selected;

    public ContentCode(){};


    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isSelected() {
        return selected;
    }



    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Private, so outside code changes this state only through setChecked.
     */
    private void setSelected(boolean _isSelected){
        this.selected = _isSelected;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them, or every later read shifts;
     * any nonzero byte counts as selected.
     */
    private ContentCode(Parcel in) {
        this.longName = in.readString();
        this.shortName = in.readString();
        this.rank = in.readInt();
        this.selected = in.readByte()!=0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ContentCode createFromParcel(Parcel in) {
            return new ContentCode(in);
        }

        public ContentCode[] newArray(int size) {
            return new ContentCode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.longName);
        dest.writeString(this.shortName);
        dest.writeInt(this.rank);
        dest.writeByte((byte) (this.selected?1:0));
    }

    @Override
    public String getName() {
        // The short name comes first, e.g. "B -  A" for short name B and long name A; a null part appears as
        // "null".
        return getShortName()+" -  "+getLongName();
    }


    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }
}
