/*
 * Serializable search hit: address and country names plus latitude and longitude, both defaulting
 * to 0.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
