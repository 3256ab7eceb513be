package com.aldezo.main.alert;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldezo.main.dialog.MultiChoiceDialogFragment;

/**
 * Choice row for the multi-choice dialog; the parcel holds title, subtitle, rank and then a
 * selected byte.
 */
public class LabelOption implements MultiChoiceDialogFragment.CheckableItem, Cloneable {
    private String title;
    private String subtitle;
    private int rank;
    private boolean selected;

    public LabelOption(){};


    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSelected() {
        return selected;
    }



    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: the new object shares the same string references.
        return super.clone();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Private, so outside code changes the selection through setChecked.
     */
    private void setSelected(boolean _isSelected){
        this.selected = _isSelected;
    }

    /**
     * Reads in the same order writeToParcel writes; the two methods must change together.
     */
    private LabelOption(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.rank = in.readInt();
        // A byte other than 0 means selected.
        this.selected = in.readByte()!=0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LabelOption createFromParcel(Parcel in) {
            return new LabelOption(in);
        }

        public LabelOption[] newArray(int size) {
            return new LabelOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeInt(this.rank);
        dest.writeByte((byte) (this.selected?1:0));
    }

    @Override
    public String getName() {
        // Subtitle comes first, e.g. "B -  A" for subtitle B and title A; a null part appears as
        // "null".
        return getSubtitle()+" -  "+getTitle();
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
