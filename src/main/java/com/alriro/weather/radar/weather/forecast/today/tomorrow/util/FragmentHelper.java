/*
 * Puts fragments into a container view. Dialog-style fragments are pushed onto the back stack
 * under their tag, so Back returns to the earlier screen. Any other fragment first clears the
 * whole back stack and becomes the root.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {

    public static void showFragment(Fragment fragment, boolean isDialogFragment,
                                    String tag, FragmentManager fragmentManager, int layoutResId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(layoutResId, fragment, tag);
        if(isDialogFragment)
            transaction.addToBackStack(tag);
        else
            clearBackStack(fragmentManager);
        transaction.commit();
    }

    public static void clearBackStack(FragmentManager fm) {
        // popBackStack is asynchronous, so the count does not drop during the loop; one pop is
        // queued per entry.
        for (int i=0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        // The count is still unchanged here whenever it was above zero, so an inclusive pop of
        // every entry is queued as well.
        if(fm.getBackStackEntryCount() > 0)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
