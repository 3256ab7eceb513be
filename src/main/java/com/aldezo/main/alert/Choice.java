package com.aldezo.main.alert;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldezo.main.dialog.MultiChoiceDialogFragment;

/**
 * Choice
 */
public class Choice implements MultiChoiceDialogFragment.CheckableItem , Cloneable {

    /**
     * Checkable entry for the multi-choice dialog; in this class, checked and enabled are the same
     * flag.
     */
    private String name;
    private int position;
    private boolean enabled;

    public Choice(){

    }

    public int getPosition() {
        return position;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isChecked() {
        return isEnabled();
    }

    /**
     * Writes name, position and then enabled as one byte; Choice(Parcel) must read them in the
     * same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.position);
        dest.writeByte((byte) (this.enabled?1:0));
    }

    public Choice(Parcel in){
        this.name = in.readString();
        this.position = in.readInt();
        // A byte other than 0 means enabled.
        this.enabled = in.readByte() != 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Choice createFromParcel(Parcel in) {
            return new Choice(in);
        }
        public Choice[] newArray(int size) {
            return new Choice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets the enabled flag, so isEnabled reports the same value.
     */
    @Override
    public void setChecked(boolean checked) {
        setEnabled(checked);
}

/**
     * Change name
     * @param name choice name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Change position
     * @param position choice position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: the name string is shared.
        return super.clone();
    }

    /**
     * Change enable state
     * @param enabled choice enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
