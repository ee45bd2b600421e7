/*
 * Reverse-geocodes a Location passed in the intent and sends the address text to the
 * ResultReceiver from the same intent, with result code 0 and an address or 1 and "No address
 * found". A geocoder hit is joined into a long and a short form, the one chosen by
 * WeatherUtils.isFullAddress is delivered, and both are saved through AddressStorage keyed by
 * coordinates rounded to four decimals. When geocoding fails or yields nothing, sendCachedAddress
 * looks up that saved entry instead.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AddressStorage;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    protected ResultReceiver resultReceiver;
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        Location location = null;

        try {
            // Get the location passed to this service through an extra.
            location = intent.getParcelableExtra("com.alriro.weather.radar.weather.forecast.today.tomorrow.LOCATION_DATA_EXTRA");

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // The receiver must be read before any deliverResult call, which uses it directly.
            resultReceiver = intent.getParcelableExtra("com.alriro.weather.radar.weather.forecast.today.tomorrow.RECEIVER");

            List<Address> addresses = null;
            try {
                // Asks for at most one result; IO or bad-coordinate errors are swallowed and leave
                // addresses null, which falls through to the cache lookup.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1);
            } catch (IOException | IllegalArgumentException ioException) {

            }

            // Four decimal places with trailing zeros dropped: a latitude of 21.028511 formats as
            // "21.0285", and the same pattern in sendCachedAddress keeps save and lookup keys
            // matching.
            DecimalFormat df = new DecimalFormat("#.####");

            // Handle case where no address was found.
            if (addresses == null || addresses.size() == 0) {
                sendCachedAddress(location);
            } else {
                Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<>();
                ArrayList<String> shortAddressFragments = new ArrayList<>();

                try {
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                } catch (Exception ignored) {

                }

                try {
                    // The short form keeps only the last two lines, and only when there are more
                    // than two, e.g. lines A, B, C give "B, C"; with one or two lines it stays
                    // empty.
                    if (addressFragments.size() > 2) {
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String longAddressString = TextUtils.join(", ", addressFragments);
                    String shortAddressString = TextUtils.join(", ", shortAddressFragments);

                    if (!WeatherUtils.isFullAddress(this)) {
                        deliverResult(0, shortAddressString);
                    } else {
                        deliverResult(0, longAddressString);
                    }

                    // The saved place lets later lookups at the same rounded coordinates work
                    // without the geocoder.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = longAddressString;
                    geoPlace.short_address_name = shortAddressString;

                    AddressStorage.saveGeoPlace(this, geoPlace);

                } catch (Exception ee) {
                    try {
                        sendCachedAddress(location);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        catch (Exception e){
            // Reached for any other failure, including a null location; sendCachedAddress then
            // fails as well and nothing is delivered.
            try {
                sendCachedAddress(location);
            } catch (Exception ignored) {
            }
        }

    }

    private void sendCachedAddress(Location location) {
        DecimalFormat df = new DecimalFormat("#.####");

        // The lookup uses the same four-decimal strings the save wrote, so it matches only
        // coordinates that round to the same values.
        GeoPlace geoPlace = AddressStorage.getGeoPlace(this, df.format(location.getLatitude())
                , df.format(location.getLongitude()));

        if (geoPlace != null) {

            if (!WeatherUtils.isFullAddress(this)) {
                deliverResult(0, geoPlace.short_address_name);
            } else {
                deliverResult(0, geoPlace.full_address_name);
            }

        } else {
            // Result code 1 tells the receiver that no address text is available.
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.alriro.weather.radar.weather.forecast.today.tomorrow.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
