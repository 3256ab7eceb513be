/*
 * Holds an alert's headline and push message and lets Android pass it between components as a
 * Parcelable. writeToParcel and the Parcel constructor must agree on the layout: one string array
 * of two entries, headline first. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.aldezo.main.alert;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  An alert type: its headline and the push message sent with it
 */

public class AlertType implements Parcelable {
    /**
     * Both values go into one string array in the order headline, then pushMessage.
     */
    private String headline;
    private String pushMessage;

    public AlertType(){};

    public String getHeadline() {
        return headline;
    }

    public String getPushMessage() {
        return pushMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads of arr[0] and arr[1] in the Parcel constructor, or the
        // two values come back swapped.
        dest.writeStringArray(new String[]{this.headline,this.pushMessage});
    }

    public AlertType(Parcel in){
        // The array passed to readStringArray must have the length that was written, two here.
        String[] arr = new String[2];
        in.readStringArray(arr);
        this.headline = arr[0];
        this.pushMessage = arr[1];
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AlertType createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, so both ends of the parcel round trip share one
            // layout.
            return new AlertType(source);
        }

        @Override
        public AlertType[] newArray(int size) {
            return new AlertType[size];
        }
    };
    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setPushMessage(String pushMessage) {
        this.pushMessage = pushMessage;
    }
}
