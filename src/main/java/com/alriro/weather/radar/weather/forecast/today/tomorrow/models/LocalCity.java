/*
 * Serializable city record with the same fields as FamousCity: names, coordinates defaulting to
 * 0,0, and a selected flag.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

import java.io.Serializable;

public class LocalCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;
}
