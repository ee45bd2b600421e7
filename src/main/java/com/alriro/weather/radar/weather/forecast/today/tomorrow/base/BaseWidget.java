/*
 * FrameLayout base for widgets: the constructor keeps the context and calls its onReady when it is
 * a BaseActivity. For any other context, getBaseActivity returns null. Subclasses supply
 * refreshView.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseWidget extends FrameLayout implements WidgetView {
    private BaseActivity activity;

    public BaseWidget(Context context) {
        super(context);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        // A context that merely wraps an activity, rather than being one, fails this check.
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
            activity.onReady();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void refreshView();
}
