/*
 * Checks and requests the phone state and location runtime permissions through the support
 * library, from one lazily created shared instance.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    private static PermissionHelper instance;

    /**
     * Created on first call and reused after that; the instance holds no state.
     */
    public static PermissionHelper getInstance() {
        if(instance == null)
            instance = new PermissionHelper();
        return instance;
    }

    @TargetApi(23)
    public boolean hasPhoneStatePermission(Context context) {
        // @TargetApi only silences lint; the check runs on every release.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPhoneStatePermission(Context context) {
        // Only an Activity can show the permission dialog, so for other contexts nothing happens;
        // the result arrives in the activity's onRequestPermissionsResult.
        if (context instanceof Activity) {
            // 1010: request code for the phone state permission
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.READ_PHONE_STATE
            }, 1010);
        }
    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        int fineResult = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse location must be granted; coarse alone gives false.
        return fineResult == PackageManager.PERMISSION_GRANTED && coarseResult == PackageManager.PERMISSION_GRANTED;
    }

}
