/*
 * Assigns the activity's toolbar, app bar layout and widget list from the given root view by id
 * and type, and nulls those three fields on unbind. The required-view helper throws if a view is
 * absent or has a different type. A second unbind throws because the target has already been
 * cleared.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;

public class AppWidgetsGuideActivity_ViewBinding implements Unbinder {
    private AppWidgetsGuideActivity target;

    public AppWidgetsGuideActivity_ViewBinding(AppWidgetsGuideActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
        target.rvAppWidgets = Utils.findRequiredViewAsType(source, R.id.rv_app_widgets, "field 'rvAppWidgets'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        AppWidgetsGuideActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.appBarLayout = null;
        target.rvAppWidgets = null;
    }
}
