/*
 * Gson fills the private location field by name; it is Serializable, like Location, so it can
 * travel inside serialized places.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location;

import java.io.Serializable;

/**
 * The "geometry" object of a geocoding result.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
