package com.aldezo.main.dialogs;

import java.util.Date;
import java.util.Locale;

/**
 * Data holder for one session; any field may be null until set.
 */
public class Session {

    private Date startTime, endTime, arrivalTime;
    private int status, level;
    private String unit, reason, address, buildingName;
    private Building building;

    public int getStatus() {
        return status;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getAddress() {
        return address;
    }

    public String getUnit() {
        return unit;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public int getLevel() {
        return level;
    }

    public String getReason() {
        return reason;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Building getBuilding() {
        return building;
    }

    public void setBuilding(Building building) {
        this.building = building;
    }

    /**
     * Returns "unknown" without an end time; a null start time with an end time set throws.
     */
    static String formatDuration(Session session) {
        if (session.getEndTime() == null) {
            return "unknown";
        }
        // Milliseconds to seconds, truncated.
        long durationInSeconds = (session.getEndTime().getTime() - session.getStartTime().getTime()) / 1000;
        // Total duration in whole minutes
        long minutesInSeconds = durationInSeconds / 60;
        // The float divide gives fractional hours: 90 minutes → 1.5, giving 1 whole hour and 30
        // minutes.
        double hours = minutesInSeconds / 60.0F;
        int wholeHours = (int) hours;
        // The remainder in whole minutes, e.g. 100 minutes gives 40.
        int minutes = (int) (minutesInSeconds - wholeHours * 60);
        if (hours < 1) { // Less than 1 hour
            return String.format(Locale.CANADA, "%d minutes", minutes);
        } else if (minutes == 0) {
            return String.format(Locale.CANADA, "%d hours", wholeHours);
        } else if (wholeHours == 1) {
            return String.format(Locale.CANADA, "%d hour and %d minutes", wholeHours, minutes);
        } else {
            return String.format(Locale.CANADA, "%d hours and %d minutes", wholeHours, minutes);
        }
    }

}
