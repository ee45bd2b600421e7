/*
 * Gson fills this by field name; formatted_address has no setter, so only parsing sets it.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.CurrentLocation;

import java.util.ArrayList;

/**
 * One reverse-geocoding result.
 */
public class AddressLocation {
    private String formatted_address;
    public ArrayList<Components> address_components = new ArrayList<>();

    public String getFormatted_address() {
        return formatted_address;
    }
}
