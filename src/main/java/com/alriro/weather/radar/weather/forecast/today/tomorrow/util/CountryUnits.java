/*
 * Two lists of ISO two-letter country codes, one for °F and one for mph. They overlap: US is in
 * both, while GB is only in the mph list.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

/**
 * ISO country codes of the places that use °F, and those that give wind speeds in mph.
 */
public class CountryUnits {
    public static final String[] fahrenheitCountries = {"US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH",
            "PR", "GU", "VI", "AS", "MP"};
    public static final String[] mphCountries = {"US", "GB", "LR", "MM", "BS", "BZ", "KY", "PR", "GU",
            "VI", "AS", "MP", "IM", "JE", "GG", "FK"};
}
