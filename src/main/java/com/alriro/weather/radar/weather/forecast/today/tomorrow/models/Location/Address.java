/*
 * Serializable address entry that either holds a real location or marks an ad slot, chosen by
 * isAdView. The two-argument constructor sets only the formatted text and that flag, leaving
 * geometry null. isCurrentAddress, country and city are public fields that callers set directly.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;

    //Ads
    private boolean isAdView = false;

    //Location
    private String formatted_address;
    /**
     * Stays null until set; the news dialog calls getGeometry().getLocation() without checking,
     * and its catch block closes the dialog when that fails.
     */
    private Geometry geometry;
    public boolean isCurrentAddress = false;

    public String country = "";
    public String city = "";

    public Address() {
    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

}
