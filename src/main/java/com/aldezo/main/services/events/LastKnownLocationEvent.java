/*
 * Carries a Location, which LocationManagerService posts on the bus after reading a last-known
 * location.
 */
package com.aldezo.main.services.events;

import android.location.Location;

public class LastKnownLocationEvent {

    private Location location;

    public LastKnownLocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

}
