/*
 * Serializable set of display and notification switches, all false by default: 12-hour time,
 * Fahrenheit, lock screen, daily and ongoing notifications.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

import java.io.Serializable;

public class Settings  implements Serializable {

    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

}
