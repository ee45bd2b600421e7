/*
 * Binds MainActivity's mProgressLoading to the progress_loading FrameLayout in the given view,
 * failing at once if that view is missing or of another type; unbind clears both the field and the
 * target, and a second unbind throws.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(final MainActivity target, final View source) {
        this.target = target;
        target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        final MainActivity target = this.target;
        if (target != null) {
            this.target = null;
            target.mProgressLoading = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
