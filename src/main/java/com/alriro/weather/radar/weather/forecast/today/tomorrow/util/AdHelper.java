/*
 * Creates banner ad views and interstitials with the Google Mobile Ads library, and puts banners
 * into container layouts. Each create method takes a unit id from string resources and passes it
 * to createLargeBanner, createSmallBanner or createInterstitial. Those methods configure the ad
 * and start loading it at once, using a request from buildAdRequest. In test builds,
 * buildAdRequest adds the value from getHashedDeviceId. attachAdView moves an existing banner into
 * a layout, or hides the layout when ads are off.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.utility.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds banners and interstitials. With testAds set, every unit id is swapped for the test
 * id and each request carries the hashed device id.
 */
public class AdHelper {

    /**
     * Every banner and interstitial created in this class loads with a request built here.
     */
    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if(BuildFlags.testAds) {
            // Only test-ad builds add the hashed device id to the request.
            builder.addTestDevice(getHashedDeviceId(context));
        }
        return builder.build();
    }

    /**
     * Moves the banner into layout as its only child when BuildFlags.releaseMode is set; otherwise
     * it hides the layout.
     */
    public static void attachAdView(ViewGroup layout, AdView adView) {
        try {
            if(BuildFlags.releaseMode && adView != null) {
                // A view can have only one parent, so it is detached from any other container
                // first; removeAllViews also drops that container's other children.
                if(adView.getParent() != null) {
                    // Already inside this layout: returning early avoids removing and re-adding
                    // the same view.
                    if(adView.getParent() == layout)
                        return;
                    ((ViewGroup)adView.getParent()).removeAllViews();
                }
                layout.setVisibility(View.VISIBLE);
                layout.removeAllViews();
                layout.addView(adView);
            } else {
                // Non-release builds, or a null adView, hide the container entirely.
                layout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed, so callers never see an exception.
            DebugLog.loge(ex);
        }
    }

    /* CREATE AD HELPER
     *****************************************************/
    public static AdView createDialogBanner(Context context, AdListener adListener) {
        String adId = context.getString(R.string.banner_medium_ad_dialog);
        if(BuildFlags.testAds)
            adId = context.getString(R.string.banner_test_id);

        // Dialog and page banners are built on the application context, while
        // createWeatherNewsBanner passes the given context through.
        return createLargeBanner(context.getApplicationContext(), adId, adListener);
    }

    public static AdView createPageBanner(Context context, AdListener adListener) {
        String adId = context.getString(R.string.banner_medium_ad_page);
        if(BuildFlags.testAds)
            adId = context.getString(R.string.banner_test_id);

        return createLargeBanner(context.getApplicationContext(), adId, adListener);
    }

    public static AdView createWeatherNewsBanner(Context context, AdListener adListener) {
        String adId = context.getString(R.string.banner_medium_ad_weather_news);
        if(BuildFlags.testAds)
            adId = context.getString(R.string.banner_test_id);

        // LARGE_BANNER size, unlike the MEDIUM_RECTANGLE used for dialog and page banners.
        return createSmallBanner(context, adId, adListener);
    }


    public static AdView createDefaultBanner(Context context, AdListener adListener) {
        AdView adView = new AdView(context);
        // BANNER is the standard 320x50 size.
        adView.setAdSize(AdSize.BANNER);
        if(BuildFlags.testAds)
            adView.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
        else
            adView.setAdUnitId(context.getResources().getString(R.string.banner_id));
        // The listener is set here without the null check that the other builders make.
        adView.setAdListener(adListener);
        // Banners start GONE while the load below runs; making them visible is left to the caller
        // or the listener.
        adView.setVisibility(View.GONE);

        adView.loadAd(buildAdRequest(context));
        return adView;
    }

    public static AdView createLargeBanner(Context context, String adUnitId, AdListener adListener) {
        AdView adView = new AdView(context);
        // MEDIUM_RECTANGLE is the 300x250 size.
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        if(adListener != null)
            adView.setAdListener(adListener);
        adView.setVisibility(View.GONE);

        adView.loadAd(buildAdRequest(context));
        return adView;
    }

    public static AdView createSmallBanner(Context context, String adUnitId, AdListener adListener) {
        AdView adView = new AdView(context);
        // LARGE_BANNER is the 320x100 size.
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(adUnitId);
        if(adListener != null)
            adView.setAdListener(adListener);
        adView.setVisibility(View.GONE);

        adView.loadAd(buildAdRequest(context));
        return adView;
    }


    public static InterstitialAd createOpenAppInterstitial(Context context, AdListener adListener) {
        String adUnitId = context.getString(R.string.interstitial_open_app);
        if(BuildFlags.testAds)
            adUnitId = context.getString(R.string.interstitial_test_id);

        return createInterstitial(context, adUnitId, adListener);
    }


    public static InterstitialAd createInterstitial(Context context, String adUnitId, AdListener adListener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        if(adListener != null)
            interstitialAd.setAdListener(adListener);

        // The returned interstitial is already loading; showing it is up to the caller.
        interstitialAd.loadAd(buildAdRequest(context));

        return interstitialAd;
    }


    /* GET HASHED DEVICE ID
     *****************************************************/
    public static String getHashedDeviceId(Context context) {
        // Stays empty when MD5 is unavailable.
        String hashedDeviceId = "";
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // MD5 yields 16 bytes, which become 32 hex characters.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(androidId.getBytes());
            byte[] hashBytes = digest.digest();

            StringBuffer hexStringBuffer = new StringBuffer();
            for (int i=0; i<hashBytes.length; i++) {
                // Masking stops sign extension: byte -1 becomes 0xFF, giving "ff" rather than
                // "ffffffff".
                String hex = Integer.toHexString(0xFF & hashBytes[i]);
                // Pads single digits, e.g. 0x0A gives "a", which becomes "0a", so every byte takes
                // two characters.
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexStringBuffer.append(hex);
            }
            hashedDeviceId = hexStringBuffer.toString();
            // The hex string is returned in upper case.
            hashedDeviceId = hashedDeviceId.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashedDeviceId;
    }
}
