/*
 * Gson fills results by name; it stays null, not empty, when a reply has no results list.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A geocoding reply: its "results" are addresses.
 */
public class ResultSearch implements Serializable {
    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
