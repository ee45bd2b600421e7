// Stand-in for the com.utility logging helper, which no registry serves: the members the app calls,
// written to Android's log under one tag.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void loge(Object message) {
        if (message instanceof Throwable) {
            Log.e(TAG, "", (Throwable) message);
        } else {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
