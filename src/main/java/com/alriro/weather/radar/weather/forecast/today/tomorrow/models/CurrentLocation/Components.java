/*
 * A long and a short name plus a list of type tags, all empty by default.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.CurrentLocation;

import java.util.ArrayList;

public class Components {

    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
