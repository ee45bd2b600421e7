/*
 * Runs the network loaders against the server named by the weather.server system property. It
 * covers the forecast, the hourly history of a day, geocoding by name and by position, the IP
 * lookup and the more-apps link. It also checks the error codes each loader reports when nothing
 * answers. Reply records whichever callback fires, and await polls until a request type is
 * recorded, which both callbacks set. Tests that change weather.server put it back in a finally
 * block.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.os.Looper;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.LocationNetwork;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.ResultSearch;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.MoreAppsLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.UrlBuilder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import com.google.gson.Gson;
import com.utility.SharedPreference;

import org.junit.Test;

import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends AppTest {
    /**
     * Keeps what a request reports.
     */
    static class Reply implements LocationCallback {
        /**
         * Set by both callbacks, so await ends on success or on error. Body and extra are only set
         * on success, errorCode only on error, and the error message is dropped.
         */
        RequestType type;
        String body;
        String extra;
        Integer errorCode;

        @Override
        public void onSuccess(RequestType requestType, String weather, String address) {
            type = requestType;
            body = weather;
            extra = address;
        }

        @Override
        public void onError(RequestType requestType, int code, String message) {
            type = requestType;
            errorCode = code;
        }

        Reply await() {
            waitFor(() -> type != null);
            return this;
        }
    }

    /**
     * Fetches a forecast, requires that it came back as a weather request, and parses its body.
     */
    private static WeatherEntity forecast(double lat, double lng) {
        Reply reply = new Reply();
        new WeatherDataLoader(reply).fetchWeather(lat, lng, 0);
        reply.await();
        assertEquals(RequestType.WEATHER_REQUEST, reply.type);
        return JsonHelper.fromJson(reply.body, WeatherEntity.class);
    }

    @Test
    public void forecastIsComputedForThePlace() {
        WeatherEntity london = forecast(51.5074, -0.1278);
        WeatherEntity sydney = forecast(-33.8688, 151.2093);
        // Offsets come back as strings of whole hours, for example "0" for London and "10" for
        // Sydney.
        assertEquals("0", london.getOffset());
        assertEquals("10", sydney.getOffset());
        assertNotEquals(london.getCurrently().getTemperature(), sydney.getCurrently().getTemperature(), 0.5);
        // A forecast carries 49 hours and 8 days.
        assertEquals(49, london.getHourly().getData().size());
        assertEquals(8, london.getDaily().getData().size());
    }

    @Test
    public void historyGivesTheHoursOfThatDay() {
        // The third day's start time is used as the day to ask history for.
        long day = forecast(51.5074, -0.1278).getDaily().getData().get(2).getTime();
        Reply reply = new Reply();
        new WeatherDataLoader(reply).requestWeatherHourly(51.5074, -0.1278, day);
        reply.await();
        assertEquals(RequestType.WEATHER_REQUEST_HOURLY, reply.type);
        // The day's time comes back in the extra field, and its 24 hours begin at exactly that
        // time.
        assertEquals(String.valueOf(day), reply.extra);
        WeatherEntity history = JsonHelper.fromJson(reply.body, WeatherEntity.class);
        assertEquals(24, history.getHourly().getData().size());
        assertEquals(day, history.getHourly().getData().get(0).getTime());
    }

    private static ResultSearch geocode(String url) {
        Reply reply = new Reply();
        // The search request is tagged "SEARCH_ADDRESS", and the tag is sent together with the "q"
        // value.
        new RequestHelper().requestWithTag(url, "SEARCH_ADDRESS", true, reply, RequestType.LOCATION_REQUEST, "q");
        return new Gson().fromJson(reply.await().body, ResultSearch.class);
    }

    @Test
    public void geocodingFindsGazetteerPlacesAndTheNearestOne() {
        ResultSearch paris = geocode(UrlBuilder.buildAddressUrl("Paris"));
        assertEquals("Paris, Île-de-France, France", paris.getResults().get(0).getFormatted_address());
        assertEquals(2.3522, paris.getResults().get(0).getGeometry().getLocation().getLng(), 1e-9);
        // An unknown name gives an empty result list, not an error.
        assertTrue(geocode(UrlBuilder.buildAddressUrl("Atlantis")).getResults().isEmpty());
        // Reverse geocoding returns the nearest known place, so 48°N 2°E gives Paris.
        ResultSearch near = geocode(UrlBuilder.buildGeocodeUrl(48.0, 2.0));
        assertEquals("Paris, Île-de-France, France", near.getResults().get(0).getFormatted_address());
    }

    @Test
    public void ipLookupGivesTheServersPlace() {
        Reply reply = new Reply();
        new LocationLoader(reply).detectLocation(context());
        reply.await();
        assertEquals(RequestType.CURRENT_LOCATION_IP, reply.type);
        LocationNetwork place = new Gson().fromJson(reply.body, LocationNetwork.class);
        // The country code is read straight from its field and the city through its getter.
        assertEquals("GB", place.country_code);
        assertEquals("London", place.getCity());
    }

    @Test
    public void moreAppsLinkIsSaved() {
        new MoreAppsLoader(context()).loadMoreApps();
        waitFor(() -> !SharedPreference.getString(context(), "MORE_APPS_INFO", "").isEmpty());
        // The loaded link is saved under MORE_APPS_INFO.
        assertEquals("developer?id=alriro", SharedPreference.getString(context(), "MORE_APPS_INFO", ""));
    }

    @Test
    public void withoutTheServerLoadersReportErrors() {
        String serverUrl = System.getProperty("weather.server");
        // Points every loader at a local port that the test expects to refuse connections.
        System.setProperty("weather.server", "http://127.0.0.1:9");
        try {
            Reply weather = new Reply();
            new WeatherDataLoader(weather).fetchWeather(51.5, -0.12, 0);
            // The weather and IP loaders report -101, while a plain RequestHelper request reports
            // 201.
            assertEquals(-101, (int) weather.await().errorCode);
            Reply geocoding = new Reply();
            new RequestHelper().requestWithListener(UrlBuilder.buildGeocodeUrl(48.0, 2.0), "T", true, geocoding, RequestType.ADDRESS_DETAILS);
            assertEquals(201, (int) geocoding.await().errorCode);
            Reply location = new Reply();
            new LocationLoader(location).detectLocation(context());
            assertEquals(-101, (int) location.await().errorCode);
        } finally {
            System.setProperty("weather.server", serverUrl);
        }
    }

    @Test
    public void anIpLookupThatTimesOutEnds() throws Exception {
        String serverUrl = System.getProperty("weather.server");
        // Port 0 picks a free port. The socket is opened but never accepts or answers, so the
        // requests sent to it can only time out.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort());
            // First the key request, then, with a key, the lookup itself goes unanswered.
            for (int step = 0; step < 2; step++) {
                Reply reply = new Reply();
                LocationLoader loader = new LocationLoader(reply);
                loader.detectLocation(context());
                // Ten seconds on the main looper let the timeout fire, and the loader must then
                // report -101 and stop locating.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                assertEquals(-101, (int) reply.errorCode);
                assertFalse(loader.isLocating());
                PreferenceHelper.saveApiKeyFindLocation(context(), "key");
            }
        } finally {
            System.setProperty("weather.server", serverUrl);
        }
    }
}
