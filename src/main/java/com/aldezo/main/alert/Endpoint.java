package com.aldezo.main.alert;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  Object Oriented class for Endpoints
 */

public class Endpoint implements Parcelable {
    /**
     * Both values go into one string array in the order host, then path.
     */
    private String host;
    private String path;

    public Endpoint(){};

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor reads this array back into a new array of length 2, so the length and
        // order must match.
        dest.writeStringArray(new String[]{this.host,this.path});
    }

    /**
     * readStringArray needs an array of the same length as the one written, which is 2 here.
     */
    public Endpoint(Parcel in){
        String[] arr = new String[2];
        in.readStringArray(arr);
        this.host = arr[0];
        this.path = arr[1];
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Endpoint createFromParcel(Parcel source) {
            return new Endpoint(source);
        }

        @Override
        public Endpoint[] newArray(int size) {
            return new Endpoint[size];
        }
    };
    public void setHost(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
