/*
 * Fixed date patterns: dd gives a two-digit day, d gives an unpadded day, MMM gives a short month
 * name.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

/**
 * The date patterns a user can pick, valid for both SimpleDateFormat and Joda.
 */
public class DateFormats {
    public static final String[] patterns = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy",
            "MM-dd-yyyy", "yyyy-MM-dd", "dd.MM.yyyy", "MMM d, yyyy", "d MMM yyyy"};
}
