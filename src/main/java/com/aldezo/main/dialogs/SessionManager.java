/*
 * Holds one process-wide store of the current session, the session list, building groups, frequent
 * buildings, the user key and the latest session and PIN events, and publishes changes on an Otto
 * bus. getInstance attaches the bus from BusProvider and registers the instance when it finds no
 * bus set, so the @Produce methods hand the latest stored event to each subscriber as it
 * registers. Each event setter stores a new event and then posts it through the matching producer,
 * so live and late subscribers receive the same object.
 */
package com.aldezo.main.dialogs;

import com.aldezo.main.app.BusProvider;
import com.aldezo.main.services.events.SessionCreatedEvent;
import com.aldezo.main.services.events.PinVerifiedEvent;
import com.aldezo.main.services.events.SessionEndedEvent;
import com.aldezo.main.services.events.SessionModifiedEvent;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import java.util.ArrayList;

public class SessionManager {
    /**
     * Created eagerly in the static block; the bus is attached later, by getInstance.
     */
    private static SessionManager       instance;

    private Bus                         bus;

    private Session                     session;
    private ArrayList<Building>         frequentBuildings;
    private ArrayList<BuildingGroup>    buildingGroups;

    private ArrayList<Session>          sessions;

    private String                      userKey;

    private PinVerifiedEvent            pinVerified;
    private long                        sessionCreatedAt;
    private SessionEndedEvent           sessionEnded;
    private SessionModifiedEvent        sessionModified;

    static {
        instance = new SessionManager();
    }

    private SessionManager() {}

    public static SessionManager getInstance() {
        // The null check makes registration happen once; a later setBus(null) would make the next
        // getInstance fetch and register again.
        if(instance.getBus() == null) {
            instance.setBus(BusProvider.getInstance());
            instance.getBus().register(instance);
        }

        return instance;
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }

    public Bus getBus() {
        return this.bus;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Returns "none" when no session is set, so callers always get a non-null string.
     */
    public String getSessionState() {
        if (session != null) {
            return session.getState();
        }

        return "none";
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public ArrayList<BuildingGroup> getBuildingGroups() {
        // Each list getter creates an empty list on first use, so it never returns null, even
        // after a setter stored null.
        if (buildingGroups == null) {
            buildingGroups = new ArrayList<>();
        }
        return buildingGroups;
    }

    public void setBuildingGroups(ArrayList<BuildingGroup> buildingGroups) {
        this.buildingGroups = buildingGroups;
    }

    public void setSessionModified(boolean value, long timestamp) {
        sessionModified = new SessionModifiedEvent(value, timestamp);
        // Posting through the producer sends exactly the event a later subscriber would receive;
        // this relies on bus having been set by getInstance.
        bus.post(sessionModifiedEvent());
    }

    public void setSessionCreatedAt(long timestamp) {
        sessionCreatedAt = timestamp;
        bus.post(sessionCreatedEvent());
    }

    public ArrayList<Session> getSessions() {
        if (sessions == null) {
            sessions = new ArrayList<>();
        }

        return sessions;
    }

    public void setSessions(ArrayList<Session> sessions) {
        this.sessions = sessions;
    }

    public ArrayList<Building> getFrequentBuildings() {
        if(frequentBuildings == null) {
            frequentBuildings = new ArrayList<>();
        }

        return frequentBuildings;
    }

    public void setFrequentBuildings(ArrayList<Building> frequentBuildings) {
        this.frequentBuildings = frequentBuildings;
    }

    @Produce
    public PinVerifiedEvent pinVerifiedEvent() {
        if (pinVerified != null) {
            return pinVerified;
        }

        // Before any setPinVerified call, subscribers receive a default event of (false, false, 0)
        // instead of null.
        return new PinVerifiedEvent(false, false, 0);
    }

    public void setPinVerified(boolean value, boolean can_open_pin_activity, long timestamp) {
        pinVerified = new PinVerifiedEvent(value, can_open_pin_activity, timestamp);
        bus.post(pinVerifiedEvent());
    }

    @Produce
    public SessionCreatedEvent sessionCreatedEvent() {
        // Unlike the other producers this builds a new event on every call; before
        // setSessionCreatedAt runs, the timestamp is the long default 0.
        return new SessionCreatedEvent(sessionCreatedAt);
    }

    @Produce
    public SessionEndedEvent sessionEndedEvent() {
        if (sessionEnded != null) {
            return sessionEnded;
        }

        return new SessionEndedEvent(false, 0);
    }

    @Produce
    public SessionModifiedEvent sessionModifiedEvent() {
        if (sessionModified != null) {
            return sessionModified;
        }

        return new SessionModifiedEvent(false, 0);
    }

    public void setSessionEnded(boolean value, long timestamp) {
        sessionEnded = new SessionEndedEvent(value, timestamp);
        bus.post(sessionEndedEvent());
    }

    /**
     * Searches only the buildings inside groups, not the frequent list; returns the first
     * match or null.
     */
    public Building findBuilding(int buildingId) {
        if (getBuildingGroups().isEmpty()) {
            return null;
        }

        // Reading the field directly is safe because the getBuildingGroups call above has already
        // replaced a null field with an empty list.
        for(BuildingGroup group : buildingGroups) {
            for(Building building : group.getBuildings()) {
                if (building.getId() == buildingId) {
                    return building;
                }
            }
        }

        return null;
    }
}
