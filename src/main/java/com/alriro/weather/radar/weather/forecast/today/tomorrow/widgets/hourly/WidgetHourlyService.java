/*
 * Backs the hourly widget list: each view request is answered by a new HourlyWidgetFactory given
 * this service and the calling intent.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new HourlyWidgetFactory(this, intent));
    }
}
