/*
 * Serializable search result set: a key string and a list of matching entities, which is null
 * until assigned.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
