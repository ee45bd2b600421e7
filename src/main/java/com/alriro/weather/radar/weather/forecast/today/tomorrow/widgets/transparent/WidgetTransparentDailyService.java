/*
 * Hands each list request for the transparent widget a new WidgetListFactory built from the
 * requesting intent.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(this, intent);
    }
}
