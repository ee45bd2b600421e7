/*
 * Checks the app's rules with no screen involved: unit conversion and formatting in WeatherUtils,
 * the forecast cache keyed by a place's coordinates, the order and removal of saved places, and
 * the offline place search. Preferences written in one step are read back by the next, so the
 * steps inside each test depend on their order.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Pressure;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search.SearchAddress;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search.SearchAddressEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.SharedPreference;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTest {
    @Test
    public void unitsConvertFromTheForecastsUsUnits() {
        // Input is Fahrenheit, so (212 - 32) × 5 / 9 = 100. -40 is where both scales meet, so it
        // maps to itself.
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        // Speeds go in as mph: 10 × 1.609 = 16.09 km/h, 10 × 0.447 = 4.47 m/s, 10 × 0.869 = 8.69
        // kt and 10 × 1.467 = 14.67 ft/s. One inch of rain is 25.4 mm.
        assertEquals(16.09, WeatherUtils.toKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.toMs(10), 0.01);
        assertEquals(8.69, WeatherUtils.toKnot(10), 0.01);
        assertEquals(14.67, WeatherUtils.toFts(10), 0.01);
        assertEquals(25.4, WeatherUtils.toMillimeters(1), 1e-9);
        // Pressure goes in as hPa: the standard 1013.25 hPa is about 760 mmHg and 29.92 inHg.
        assertEquals(760, WeatherUtils.toMmHg(1013.25), 0.1);
        assertEquals(29.92, WeatherUtils.toInHg(1013.25), 0.01);
    }

    @Test
    public void windSpeedFollowsTheChosenUnitAndKmhWhenNoneIs() {
        // With no unit saved, the speed is shown in km/h and rounded to the nearest whole number:
        // 16.09 gives 16. The 8.69 knots below gives 9, where truncation would give 8.
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context(), 10));
        SharedPreference.setString(context(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
        assertEquals("10 mph", WeatherUtils.formatWindSpeed(context(), 10));
        SharedPreference.setString(context(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
        assertEquals("9 kt", WeatherUtils.formatWindSpeed(context(), 10));
        assertEquals("mmHg", WeatherUtils.getUnitLabel(context(), Pressure.mmHg));
        // One label per WindSpeed constant in enum order, and index 2 is the m/s label.
        assertEquals(WindSpeed.values().length, WindSpeed.getList(context()).size());
        assertEquals("m/s", WindSpeed.getList(context()).get(2));
    }

    @Test
    public void forecastValuesGetTheirTextsAndIcons() {
        // Bearings in degrees map to compass points. 355 lies in the northern sector and wraps to
        // N, and -135 is read as 225, which is SW.
        assertEquals("N", WeatherUtils.getWindDirection(0, context()));
        assertEquals("E", WeatherUtils.getWindDirection(90, context()));
        assertEquals("N", WeatherUtils.getWindDirection(355, context()));
        assertEquals("SW", WeatherUtils.getWindDirection(-135, context()));
        // A phase near 1 counts as a new moon, like 0. 0.5 is full and 0.25 is the first quarter.
        assertEquals("New moon", WeatherUtils.getMoonPhaseName(0.99, context()));
        assertEquals("Full moon", WeatherUtils.getMoonPhaseName(0.5, context()));
        assertEquals(R.drawable.ic_moon_first_quarter, WeatherUtils.getMoonPhaseIcon(0.25));
        // The UV value is cut to its whole part before it is labelled, so 5.9 prints as 5 with its
        // level in parentheses.
        assertEquals("5 (Moderate)", WeatherUtils.formatUvIndex(context(), 5.9));
        assertEquals("Extreme", WeatherUtils.getUvIndexLevel(context(), 11));
        // A missing precipitation type counts as none, and a real one such as rain does not.
        assertTrue(WeatherUtils.isNoPrecipType(context(), null));
        assertFalse(WeatherUtils.isNoPrecipType(context(), "rain"));
        assertEquals("Snow", WeatherUtils.getPrecipTypeLabel(context(), "snow"));
        assertEquals(R.drawable.ic_cloudy_max, WeatherUtils.getWeatherIcon("hurricane"));
        // In the two-argument form the summary text decides: a humid summary gets the humidity
        // drawable although the icon name is clear-day.
        assertEquals(R.drawable.humidity, WeatherUtils.getWeatherIcon("Humid and Clear", "clear-day"));
    }

    @Test
    public void weatherIsCachedUnderItsPlacesKey() {
        // The key is the latitude and longitude joined by a comma, so a cached forecast is found
        // only by exactly the same numbers. The shorter -0.1 key below misses.
        String key = WeatherUtils.buildLocationKey(51.5, -0.12);
        assertEquals("51.5,-0.12", key);
        assertNull(ApplicationModules.getInstance().getWeatherData(context(), key));
        // A numeric offset in the JSON comes back from getOffset as the string "0".
        WeatherEntity weather = JsonHelper.fromJson("{\"timezone\":\"Etc/GMT\",\"offset\":0,\"currently\":{\"temperature\":50}}", WeatherEntity.class);
        // The update time is set after parsing and must survive the save and reload along with the
        // parsed fields.
        weather.setUpdatedTime(1234);
        ApplicationModules.getInstance().saveWeatherData(context(), key, weather);
        WeatherEntity cached = ApplicationModules.getInstance().getWeatherData(context(), key);
        assertEquals(50, cached.getCurrently().getTemperature(), 1e-9);
        assertEquals(1234, cached.getUpdatedTime());
        assertEquals("0", cached.getOffset());
        assertNull(ApplicationModules.getInstance().getWeatherData(context(), "51.5,-0.1"));
    }

    @Test
    public void savedPlacesComeAfterTheLocatedCurrentPlace() {
        // London is saved twice, yet one removal by name leaves only Paris, so no London entry
        // outlives removeAddressInDB.
        savePlace("London", 51.5, -0.12);
        savePlace("Paris", 48.85, 2.35);
        savePlace("London", 51.5, -0.12);
        Preference.removeAddressInDB(context(), "London");
        assertEquals(1, Preference.getAddressList(context()).size());
        savePlace("Oslo", 59.9, 10.7);
        // This removes by index. Paris sits at 0 once London is gone, so removing 0 leaves Oslo
        // first.
        Preference.removeDataBase(context(), 0);
        assertEquals("Oslo", Preference.getAddressList(context()).get(0).getFormatted_address());

        // The located place is kept in its own preference, apart from the saved list. It joins the
        // list only once the current-location flag is true, and then it comes first.
        Address current = place("Berlin", 52.5, 13.4);
        current.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context());
        assertEquals(1, ApplicationModules.getAddressList(context()).size());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        List<Address> shown = ApplicationModules.getAddressList(context());
        assertEquals("Berlin", shown.get(0).getFormatted_address());
        // A saved place is found by the same lat,lng key form that buildLocationKey produces.
        assertEquals("Oslo", ApplicationModules.getAddressByID(context(), "59.9,10.7").getFormatted_address());
    }

    @Test
    public void localSearchFindsSavedAndSearchedPlacesOnce() {
        // The saved place and the searched result share one name, and the query differs from it in
        // case and accents. The local search must match across both differences yet return the
        // name once, while Santos, which lacks "sao p", is left out.
        savePlace("São Paulo, Brazil", -23.55, -46.63);
        SearchAddress search = new SearchAddress();
        search.key = "sao";
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = "São Paulo, Brazil";
        SearchAddressEntity other = new SearchAddressEntity();
        other.address_name = "Santos, Brazil";
        search.results = new ArrayList<>(java.util.Arrays.asList(entity, other));
        ApplicationModules.getInstance().saveAddressSearched(context(), search);
        List<Address> found = new ArrayList<>();
        // Results arrive through the callback, so idle() runs the queued main-looper work before
        // the list is read.
        ApplicationModules.getInstance().searchLocal(context(), "SAO p", (text, results) -> found.addAll(results));
        idle();
        assertEquals(Collections.singletonList("São Paulo, Brazil"), names(found));
    }

    /**
     * Reduces places to their formatted names so that whole lists compare in one assertion.
     */
    private static List<String> names(List<Address> addresses) {
        List<String> names = new ArrayList<>();
        for (Address address : addresses) names.add(address.getFormatted_address());
        return names;
    }
}
