/*
 * Hands the launcher a list factory for the daily widget list: each view request is answered by a
 * new WidgetListFactory built from this service and the intent.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetListFactory;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new WidgetListFactory(this, intent));
    }
}
