package com.aldezo.main.filter;

import java.util.ArrayList;

/**
 * A tip line submission: the message, place, media and flags the tip screen collects
 */
public class TipSubmission {


    /**
     * Every field starts at the Java default: null for the strings, false for the flags and 0.0
     * for both coordinates.
     */
    private String message;
    private boolean hasVideo;
    /**
     * Starts as an empty list, so getMediaUris never returns null unless setMediaUris is passed null.
     */
    private ArrayList<String> mediaUris = new ArrayList<String>();
    private boolean happeningNow;
    private String locationDescription;
    private boolean atLocation;
    /**
     * -1 means no building is selected yet; a valid building id is 0 or higher.
     */
    private int buildingId = -1;
    private double longitude;
    private double latitude;


    /**
     * Keeps the caller's list itself, so later changes by either side are seen by both.
     */
    public void setMediaUris(ArrayList<String> mediaUris) {
        this.mediaUris = mediaUris;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    /**
     * Returns the list this submission holds, so a caller who edits it changes the submission.
     */
    public ArrayList<String> getMediaUris() {
        return mediaUris;
    }

    public String getMessage() {
        return message;
    }

    public boolean isAtLocation() {
        return atLocation;
    }

    public boolean isHappeningNow() {
        return happeningNow;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public void setHappeningNow(boolean happeningNow) {
        this.happeningNow = happeningNow;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAtLocation(boolean atLocation) {
        this.atLocation = atLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

}
