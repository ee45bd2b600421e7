/*
 * Radar layer option: a title, a type string and two int icon values (normal and active), all set
 * by the constructor.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar;

public class RadarType {

    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    public RadarType(String title, String type, int icon, int iconActive){
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
