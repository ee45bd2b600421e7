package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.support.v4.app.n;

public class FragmentHelper {

    public static void showFragment(android.support.v4.app.i fragment, boolean isDialogFragment,
                                    String tag, n fragmentManager, int layoutResId) {
        android.support.v4.app.t transaction = fragmentManager.a();
        transaction.a(layoutResId, fragment, tag);
        if(isDialogFragment)
            transaction.a(tag);
        else
            clearBackStack(fragmentManager);
        transaction.c();
    }

    public static void clearBackStack(n fm) {
        // The bound is re-read on every pass, so this loop can stop before its starting count; the
        // check below handles whatever count is still above zero afterwards.
        for (int i=0; i < fm.d(); i++) {
            fm.c();
        }
        if(fm.d() > 0)
            fm.a(null, 1); // pop inclusive
    }
}
