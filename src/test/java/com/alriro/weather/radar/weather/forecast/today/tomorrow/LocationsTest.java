/*
 * Covers the saved-places screen, paging the main screen to a returned place, searching by name
 * against the WeatherServer, and turning a device position or an IP lookup into the current place.
 * Search replies are kept, so a later search can answer from them. Positions go straight to
 * LocationService. The address lookup it starts is then run by hand, because Robolectric records
 * started services but does not run them. The StreetGeocoder shadow replaces the geocoder for one
 * test, so that test gets a fixed three-line address.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.Manifest;
import android.location.Geocoder;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.MyLocationActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.SearchLocationActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.FetchAddressIntentService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LocationService;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationsTest extends AppTest {
    private static RecyclerView list(Activity activity) {
        // A RecyclerView has no row views until laid out, so each read measures it and lays it out
        // at 320 by 1000 pixels, and getChildAt then reaches the current rows.
        RecyclerView list = activity.findViewById(R.id.rv_my_location);
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        return list;
    }

    @Test
    public void myLocationsListsDeletesAndReturnsThePlaceChosen() {
        savePlace("London, England, United Kingdom", 51.5074, -0.1278);
        savePlace("Paris, Île-de-France, France", 48.8566, 2.3522);
        MyLocationActivity locations = launch(MyLocationActivity.class, new Intent(context(), MyLocationActivity.class));
        // Both saved places appear as rows.
        assertEquals(2, list(locations).getAdapter().getItemCount());

        ToggleButton current = locations.findViewById(R.id.tg_current_location);
        // Flipping whatever the starting state is guarantees a change, so the listener writes
        // KEY_CURRENT_LOCATION either way.
        current.setChecked(!current.isChecked());
        assertEquals(current.isChecked(), PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context()));

        list(locations).getChildAt(0).findViewById(R.id.ivDelete).performClick();
        // Deleting asks for confirmation; the positive button removes the first place from storage
        // and from the adapter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Preference.getAddressList(context()).size());
        assertEquals(1, list(locations).getAdapter().getItemCount());

        // Tapping the remaining row finishes the screen with Paris as the result.
        list(locations).getChildAt(0).findViewById(R.id.ll_my_location).performClick();
        assertTrue(locations.isFinishing());
        Intent result = shadowOf(locations).getResultIntent();
        assertEquals("Paris, Île-de-France, France", result.getStringExtra("KEY_FORMATTED_ADDRESS"));
        // The result also carries the changed-list flag, set because of the earlier delete.
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void theMainScreenPagesToTheChosenPlace() {
        rememberSettings();
        savePlace("London, England, United Kingdom", 51.5074, -0.1278);
        savePlace("Paris, Île-de-France, France", 48.8566, 2.3522);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        // onLocationClick starts the picker; receiveResult answers that started intent as if the
        // picker had returned Paris.
        main.onLocationClick();
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("KEY_FORMATTED_ADDRESS", "Paris, Île-de-France, France"));
        idle();
        // The toolbar title follows the page the main screen moved to.
        assertEquals("Paris, Île-de-France, France", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    private static SearchLocationActivity search(String query) {
        SearchLocationActivity search = launch(SearchLocationActivity.class, new Intent(context(), SearchLocationActivity.class));
        ((EditText) search.findViewById(R.id.et_search_location)).setText(query);
        return search;
    }

    @Test
    public void searchingFindsAPlaceOnTheServerAndAddsIt() {
        SearchLocationActivity search = search("Tokyo");
        ListView results = search.findViewById(R.id.lv_search_location);
        // The server answers Tokyo with exactly one place.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        // The row view is built straight from the adapter, and its item layout is clicked to pick
        // the place.
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The picked place is stored first in the list, with the server's name and longitude.
        Address added = Preference.getAddressList(context()).get(0);
        assertEquals("Tokyo, Japan", added.getFormatted_address());
        assertEquals(139.6503, added.getGeometry().getLocation().getLng(), 1e-9);

        // The server's places are kept, so the next search finds them here.
        SearchLocationActivity again = search("tok");
        ListView local = again.findViewById(R.id.lv_search_location);
        // The partial query tok is answered with one result.
        waitFor(() -> local.getAdapter() != null && local.getAdapter().getCount() == 1);
        // The recent-searches header shows, because this answer comes from the places already
        // kept.
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_recent_address_searched).getVisibility());
    }

    @Test
    public void anUnknownNameShowsNoPlace() {
        SearchLocationActivity search = search("Atlantis");
        // The server's empty answer is kept as the answer to this search.
        waitFor(() -> context().getSharedPreferences("weather_cache", 0).getString("SEARCHED_ADDRESSES", "").contains("\"atlantis\""));
        // After the reply is handled, the spinner is hidden, the list is empty and the screen
        // stays open.
        idle();
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        ListView results = search.findViewById(R.id.lv_search_location);
        assertEquals(0, results.getAdapter().getCount());
        assertFalse(search.isFinishing());
    }

    /**
     * Hands the fix to LocationService and runs the address lookup it starts, as the system would.
     */
    private static Intent locate(double latitude, double longitude) {
        // Current location is switched on before the position arrives.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Passing the position makes the service start the address lookup, which is taken from the
        // started-service queue next.
        service.onLocationChanged(fix);
        Intent lookup = shadowOf(context()).getNextStartedService();
        // The lookup intent is run by hand with startCommand, and its result is stored
        // asynchronously.
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().startCommand(0, 1);
        // Returns once a current address has been stored.
        waitFor(() -> ApplicationModules.getCurrentAddress(context()) != null);
        return lookup;
    }

    @Test
    public void aFixBecomesTheCurrentPlaceWithItsAddress() {
        Intent lookup = locate(48.0, 2.5);
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        // The current place comes first in the address list and is flagged as current.
        Address current = ApplicationModules.getAddressList(context()).get(0);
        assertTrue(current.isCurrentAddress);
        assertEquals("Île-de-France, France", current.getFormatted_address());
        // Longitude is the position's own 2.5, not a geocoded value.
        assertEquals(2.5, current.getGeometry().getLocation().getLng(), 1e-9);
        // A broadcast with the location service action is also sent.
        assertNotNull(shadowOf(context()).getBroadcastIntents().stream()
                .filter(i -> "com.droidteam.weather.location.service".equals(i.getAction())).findFirst().orElse(null));
    }

    /**
     * A geocoder that finds a street address in three lines.
     */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Returns the same street in three lines for any coordinates and any maxResults.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address street = new android.location.Address(Locale.FRANCE);
            street.setAddressLine(0, "Rue de Rivoli");
            street.setAddressLine(1, "75001 Paris");
            street.setAddressLine(2, "France");
            return Collections.singletonList(street);
        }
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void theGeocodersLastTwoLinesNameTheCurrentPlace() {
        locate(48.86, 2.34);
        // Only the last two address lines form the name, and the street line is dropped.
        assertEquals("75001 Paris, France", ApplicationModules.getCurrentAddress(context()).getFormatted_address());
    }

    @Test
    public void aFailedConnectionFallsBackToTheIpLookup() {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        // A SERVICE_MISSING failure is reported straight to a new service instance while the main
        // screen is open.
        Robolectric.buildService(LocationService.class).create().get().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        // String.valueOf turns a null title into the text null, so the wait keeps polling instead
        // of throwing.
        waitFor(() -> "London,United Kingdom".equals(String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle())));
    }

    @Test
    public void withoutAFixTheIpLookupGivesTheCurrentPlace() {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        // No position is ever supplied here, so the current place can come only from the IP
        // lookup.
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        waitFor(() -> "London,United Kingdom".equals(String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle())));
        // The place found by the IP lookup is also flagged as current.
        assertTrue(ApplicationModules.getCurrentAddress(context()).isCurrentAddress);
    }
}
