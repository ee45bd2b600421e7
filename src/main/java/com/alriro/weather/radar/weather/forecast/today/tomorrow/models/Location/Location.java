/*
 * Holds one point; Gson fills lat and lng by name, and with no setters the values never change
 * after construction or parsing.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location;

import java.io.Serializable;

/**
 * A point as geocoding results give it: "lat" and "lng" in degrees.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
