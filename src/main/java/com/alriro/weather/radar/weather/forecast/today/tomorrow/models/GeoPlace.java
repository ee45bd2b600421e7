/*
 * Serializable place that holds its coordinates as strings defaulting to "0", plus full and short
 * address names.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {

    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
}
