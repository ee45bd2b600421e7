/*
 * Lists sixteen widget previews in a two-column grid. When a card or the toolbar guide action is
 * tapped, it shows the step-by-step guide fragment in fragment_container. onCreate fills the
 * preview list before building the adapter, which holds a reference to that same list. The options
 * menu is kept once created, so the guide action can be hidden while the guide is shown and shown
 * again when back leaves it. A bottom banner is attached only when the release build flag is set.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.FragmentHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideActivity extends AppCompatActivity implements AppWidgetPreviewAdapter.WidgetSelectListener {
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv_app_widgets)
    RecyclerView rvAppWidgets;

    private Context context;
    /**
     * The adapter is given this same list object, so it reads entries from here.
     */
    private List<GuideStep> widgetPreviews = new ArrayList<>();
    private AppWidgetPreviewAdapter previewAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    private Menu menu;
    private LinearLayout bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_widget);
        context = this;
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before initViews. Nothing here calls a notify method, so entries added after the
        // adapter is set would not be announced to the RecyclerView.
        populateWidgets();
        initViews();
    }

    public void initViews() {
        previewAdapter = new AppWidgetPreviewAdapter(context, widgetPreviews, this);
        // With two columns, the sixteen entries fill eight rows.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(previewAdapter);
        bannerContainer = findViewById(R.id.ll_banner_bottom);
        loadBanner();
    }

    public void loadBanner() {
        // The banner view comes from WeatherStateHolder.dialogBanner and is attached only in
        // release builds.
        if (BuildFlags.releaseMode) {
            DebugLog.loge("");
            AdHelper.attachAdView(bannerContainer, WeatherStateHolder.dialogBanner);
        }
    }

    /**
     * Builds eight plain and eight transparent entries, each in sizes 4x1 to 4x4 and 5x1 to 5x4.
     * Each title is the label plus the size, for example the widget label followed by " [4x2]".
     * Clearing first keeps a second call from doubling the list. Each entry takes whatever
     * background resource WeatherUtils returns at that moment.
     */
    private void populateWidgets() {
        widgetPreviews.clear();
        String lblWidget = getString(R.string.lbl_widget);
        String lblTransparentWidget = getString(R.string.lbl_transparent_widget);
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x1, lblWidget + " [4x1]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x2, lblWidget + " [4x2]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x3, lblWidget + " [4x3]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_4x4, lblWidget + " [4x4]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x1, lblWidget + " [5x1]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x2, lblWidget + " [5x2]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x3, lblWidget + " [5x3]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.widget_preview_5x4, lblWidget + " [5x4]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x1, lblTransparentWidget + " [4x1]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x2, lblTransparentWidget + " [4x2]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x3, lblTransparentWidget + " [4x3]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_4x4, lblTransparentWidget + " [4x4]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x1, lblTransparentWidget + " [5x1]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x2, lblTransparentWidget + " [5x2]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x3, lblTransparentWidget + " [5x3]", WeatherUtils.getWidgetBackgroundRes()));
        widgetPreviews.add(new GuideStep(R.drawable.preview_transparent_widget_5x4, lblTransparentWidget + " [5x4]", WeatherUtils.getWidgetBackgroundRes()));
    }

    /**
     * Clears the back stack, then shows a new guide fragment tagged AppWidgetsGuideFragment in
     * fragment_container, and hides the guide action while the guide is up.
     */
    public synchronized void showGuideFragment() {
        FragmentHelper.clearBackStack(getSupportFragmentManager());
        FragmentHelper.showFragment(AppWidgetsGuideFragment.newInstance(), true, "AppWidgetsGuideFragment", getSupportFragmentManager(), R.id.fragment_container);
        if (menu != null)
            menu.findItem(R.id.action_widget_guide).setVisible(false);
    }

    @Override
    public void onWidgetSelected() {
        showGuideFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_guide_menu, menu);
        // Kept so that showGuideFragment and onBackPressed can toggle the guide action's
        // visibility.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // Only the guide action is handled here. Every other item, including up, goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_widget_guide:
                showGuideFragment();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }


    @Override
    public void onBackPressed() {
        // A back-stack entry means the guide is showing, so the action is made visible again
        // before back pops it. With an empty back stack, back leaves the activity instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && menu != null)
            menu.findItem(R.id.action_widget_guide).setVisible(true);
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so it pops the guide and restores the menu action the
        // same way the back key does.
        this.onBackPressed();
        return super.onSupportNavigateUp();
    }
}
