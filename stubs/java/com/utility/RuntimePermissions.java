// Stand-in for the com.utility permission helper, which no registry serves: the overlay check the
// app calls.
package com.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class RuntimePermissions {
    public static boolean checkOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }
}
