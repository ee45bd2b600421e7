/*
 * Holds one moment of a forecast reply as Gson reads it. Fields are filled by name, and a key
 * missing from the reply leaves a number at 0 and text at null. Nothing here converts or checks
 * units.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather;

import java.io.Serializable;

/**
 * Conditions at one moment. Humidity and cloud cover are 0-1 fractions; the precipitation
 * probability is a fraction as text and may be absent.
 */
public class Currently implements Serializable {
    /**
     * No unit is fixed here, so compare it only with other times from the same reply.
     */
    private long time;
    private String summary;
    private String icon;
    private String precipType;
    /**
     * Kept as text, so callers must parse it and handle null; for example, "0.3" is a 30% chance.
     */
    private String precipProbability;
    private double precipIntensity;
    private float temperature;
    private float apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }
}
