/*
 * Plain data holder for one session: start, end and scheduled end times, a state, a description, a
 * location (building, floor, room), an id and an authorization attempt count. formatDuration turns
 * the span between start and end into readable text.
 */
package com.aldezo.main.dialogs;

import java.util.Date;
import java.util.Locale;

public class Session {

    private Date startTime, endTime, scheduledEndTime;
    private int authorizationAttempts, id;
    private String description, state, floor, room;
    private Building building;

    public int getAuthorizationAttempts() {
        return authorizationAttempts;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getScheduledEndTime() {
        return scheduledEndTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getFloor() {
        return floor;
    }

    public String getDescription() {
        return description;
    }

    public String getRoom() {
        return room;
    }

    public int getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public void setAuthorizationAttempts(int authorizationAttempts) {
        this.authorizationAttempts = authorizationAttempts;
    }

    public void setScheduledEndTime(Date scheduledEndTime) {
        this.scheduledEndTime = scheduledEndTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public Building getBuilding() {
        return building;
    }

    public void setBuilding(Building building) {
        this.building = building;
    }

    /**
     * Returns "unknown" when there is no end time; otherwise the start time must be non-null too.
     * The span is truncated to whole minutes, so 89 seconds count as 1 minute.
     */
    static String formatDuration(Session session) {
        if (session.getEndTime() == null) {
            return "unknown";
        }
        long durationInSeconds = (session.getEndTime().getTime() - session.getStartTime().getTime()) / 1000;
        // Total duration in whole minutes
        long durationInMinutes = durationInSeconds / 60;
        // Hours as a fraction; for example, 150 minutes gives 2.5, whose integer part 2 becomes
        // wholeHours.
        double hours = durationInMinutes / 60.0F;
        int wholeHours = (int) hours;
        // The remainder in whole minutes, e.g. 100 minutes gives 40.
        int minutes = (int) (durationInMinutes - wholeHours * 60);
        // Worked cases: 45 minutes gives "45 minutes", 120 gives "2 hours", 90 gives "1 hour and
        // 30 minutes", and 150 gives "2 hours and 30 minutes".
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
