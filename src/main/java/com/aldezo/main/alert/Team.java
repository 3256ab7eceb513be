package com.aldezo.main.alert;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldezo.main.dialog.MultiChoiceDialogFragment;

/**
 * A team that an alert can be sent to
 */
public class Team implements MultiChoiceDialogFragment.CheckableItem , Cloneable {

    /**
     * Checkable entry for the multi-choice dialog; in this class, checked and enabled are the same
     * flag.
     */
    private String name;
    /**
     * With Team(), teamId defaults to 0 and name to null.
     */
    private int teamId;
    private boolean enabled;

    public Team(){

    }

    public int getTeamId() {
        return teamId;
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
     * Writes name, teamId and then enabled as one byte; Team(Parcel) must read them in the
     * same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.teamId);
        dest.writeByte((byte) (this.enabled?1:0));
    }

    public Team(Parcel in){
        // A null name written by writeString comes back as null from readString.
        this.name = in.readString();
        this.teamId = in.readInt();
        // A byte other than 0 means enabled.
        this.enabled = in.readByte() != 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Sets the enabled flag, so isEnabled reports the same value.
     */
    @Override
    public void setChecked(boolean checked) {
        // Dialog toggles come through here, so unchecking an item also disables the team.
        setEnabled(checked);
}

/**
     * Change name
     * @param name team name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Change team id
     * @param teamId team id
     */
    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    /**
     * Strings are immutable, so calling setName on the copy leaves the original's name unchanged.
     */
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
