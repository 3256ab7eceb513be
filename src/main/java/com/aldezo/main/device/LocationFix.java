package com.aldezo.main.device;

import android.location.Location;

/**
 * This class provides and represents the Location instance with required information like speed, bearing etc.
 */
public class LocationFix {

    /**
     * These boxed fields stay null until a location provides them.
     */
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Float bearing;
    private Float speed;
    private Float accuracy;
    private Long time;

    /**
     * Constructor method to create LocationFix instance from {@link android.location.Location} instance.
     *
     * @param location Location instance from which LocationFix be created.
     */
    public LocationFix(Location location) {
        // A null location is accepted, and every field then stays null.
        updateFromLocation(location);
    }

    /**
     * Updates the altitude of LocationFix to specified value.
     *
     * @param altitude new altitude to be set for this LocationFix instance.
     */
    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    /**
     * Set the latitude on LocationFix to specified value.
     *
     * @param latitude latitude of LocationFix to be updated with.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Overwrites the longitude value of LocationFix to passed in value.
     *
     * @param longitude new longitude value to be updated in LocationFix.
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * This method returns the latitude value of underline LocationFix.
     *
     * @return latitude of underline LocationFix
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * This method returns the longitude value of underline LocationFix.
     *
     * @return longitude of underline LocationFix
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * This method returns the bearing value of underline LocationFix.
     *
     * @return bearing of underline LocationFix
     */
    public Float getBearing() {
        return bearing;
    }

    /**
     * This method returns the time value of underline LocationFix.
     *
     * @return time in millis of underline LocationFix
     */
    public long getTime() {
        // 0 if no location was ever applied, for example after constructing with null.
        return time != null ? time : 0;
    }

    /**
     * This method updates the time in milli second for this Location.
     *
     * @param time time in millis which location has been created.
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * This method returns the altitude value of underline LocationFix.
     *
     * @return altitude of underline LocationFix
     */
    public Double getAltitude() {
        return altitude;
    }

    /**
     * This method updates current bearing/heading of LocationFix with specified value.
     *
     * @param bearing new bearing to be set for this LocationFix.
     */
    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    /**
     * This method returns the accuracy value of underline LocationFix.
     *
     * @return accuracy of underline LocationFix
     */
    public Float getAccuracy() {
        return accuracy;
    }

    /**
     * Set new speed/velocity for this {@link com.aldezo.main.device.LocationFix} instance.
     *
     * @param speed speed to be set for this LocationFix instance.
     */
    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    /**
     * This method returns the speed value of underline LocationFix.
     *
     * @return speed of underline LocationFix
     */
    public Float getSpeed() {
        return speed;
    }

    /**
     * Updates LocationFix instance with specified location instance.
     *
     * @param location new location instance to be updated for this LocationFix instance.
     */
    public void updateFromLocation(Location location) {
        // A null location leaves every field unchanged.
        if (location != null) {
            setTime(location.getTime());
            setLatitude(location.getLatitude());
            setLongitude(location.getLongitude());
            // Optional values missing from this location keep the value from an earlier update
            // rather than being cleared, so one fix can mix fields from different locations.
            if (location.hasAccuracy()) {
                setAccuracy(location.getAccuracy());
            }
            if (location.hasAltitude()) {
                setAltitude(location.getAltitude());
            }
            if (location.hasBearing()) {
                setBearing(location.getBearing());
            }
            if (location.hasSpeed()) {
                setSpeed(location.getSpeed());
            }
        }
    }

    /**
     * Updates accuracy associated with this LocationFix instance.
     *
     * @param accuracy new accuracy to be updated into this LocationFix instance.
     */
    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }
}
