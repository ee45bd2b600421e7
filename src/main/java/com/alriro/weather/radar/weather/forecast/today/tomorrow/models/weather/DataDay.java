/*
 * Holds one day of a forecast reply as Gson reads it, by field name; missing numbers read as 0 and
 * missing text as null.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast. The moon phase is a 0-1 fraction of the lunation as text.
 */
public class DataDay implements Serializable {
    private long time;
    private String summary;
    private String icon;
    /**
     * Sunrise and sunset share the unit of time, so the length of daylight is sunsetTime minus
     * sunriseTime.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Kept as text, so callers must parse it and handle null; for example, "0.5" is halfway
     * through the lunation.
     */
    private String moonPhase;
    private String precipType;
    /**
     * Null when the reply gives no probability, so callers must check before parsing.
     */
    private String precipProbability;
    private double precipIntensity;
    /**
     * Max and min come as a pair, while the apparent temperature has only its maximum here.
     */
    private float temperatureMax;
    private float temperatureMin;
    private float apparentTemperatureMax;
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

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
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

    public float getTemperatureMax() {
        return temperatureMax;
    }

    public float getTemperatureMin() {
        return temperatureMin;
    }

    public float getApparentTemperatureMax() {
        return apparentTemperatureMax;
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
