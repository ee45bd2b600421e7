/*
 * Runs the main forecast screen: it reads the place list from ApplicationModules, builds a
 * ForecastPagerAdapter over it and keeps the pager's shown page in step with the adapter, moving
 * from the edge copies back to the real pages. The current place is found either through
 * LocationService, whose result arrives as a broadcast, or through LocationLoader's IP lookup,
 * whose reply comes back to onSuccess. Both paths end in loadAddresses, which rebuilds the
 * adapter. Detail screens are fragments added to a container over the pager, and emptying the back
 * stack restores the main toolbar. A static instance lets other classes reach the live activity
 * between onCreate and onDestroy.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.BaseActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.MyLocationActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.ForecastPagerAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.custom.CustomViewPager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.DailyFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.HourlyDayFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.HourlyFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.NavigationDrawerFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Geometry;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Location;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.LocationNetwork;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.MoreAppsLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.RadarActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LocationService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.PermissionHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ResultListener;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

import java.util.ArrayList;

/**
 * The main screen: one forecast page per place (the current place first while current location
 * is on), paged in a circle, with the navigation drawer and the detail screens pushed over it.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Request codes keep apart the results that arrive in onActivityResult; each must differ from
     * the others and from WeatherUtils.REQUEST_LOCK_SCREEN_PERMISSION.
     */
    private static final int REQUEST_MY_LOCATION = 114;
    private static final int REQUEST_NEWS_PERMISSION = 1104;
    /**
     * Null before the first onCreate and after the last instance is destroyed, so callers of
     * getInstance must handle null.
     */
    private static MainActivity instance;

    FrameLayout mProgressLoading;
    public HourlyDayFragment hourlyDayFragment;
    public DailyFragment dailyFragment;
    public HourlyFragment hourlyFragment;
    /**
     * This class only ever sets it to true; resetting it is left to whoever reads it.
     */
    public boolean skipWeatherNewsConfirm = false;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment drawer;
    private View addLocationButton;
    private ImageView background;
    private CustomViewPager pager;
    private ForecastPagerAdapter adapter;
    /**
     * The places the current adapter was built from, replaced whole by each loadAddresses; pager
     * positions map into it through adapter.toAddressIndex.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds one listener at a time; it hears the lock screen permission outcome tagged
     * "LOCK_SETTINGS".
     */
    private ResultListener resultListener;

    /**
     * A located current place reloads the pages; a failed fix falls back to the IP lookup.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as a successful fix, so it reloads the pages
            // too.
            if (intent.getBooleanExtra("DETECT_LOCATION", true)) {
                // A null selection shows the first place, so the pager jumps to the first place
                // after every fix.
                loadAddresses(null);
            } else {
                new LocationLoader(MainActivity.this).detectLocation(MainActivity.this);
            }
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the layout, because the fragments read it when they are constructed.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp binds the drawer to this toolbar; showMainToolbar runs it again when the last
        // detail screen closes.
        drawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        drawer.setSettingsListener((enabled, setting) -> DebugLog.logd(setting + ": " + enabled));
        addLocationButton = findViewById(R.id.iv_add_location);
        addLocationButton.setOnClickListener(v -> onLocationClick());
        background = findViewById(R.id.iv_background);
        pager = findViewById(R.id.view_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pages 0 and n+1 are copies of the last and the first place: settle on the real one.
                int count = adapter.getRealCount();
                // Example: with three places the adapter has five pages, so settling on page 0
                // jumps without animation to page 3, and settling on page 4 jumps to page 1; when
                // getCount equals the real count nothing moves.
                if (state == ViewPager.SCROLL_STATE_IDLE && adapter.getCount() > count) {
                    if (pager.getCurrentItem() == 0) pager.setCurrentItem(count, false);
                    else if (pager.getCurrentItem() == count + 1) pager.setCurrentItem(1, false);
                }
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Fires for every push and pop; only the pop that empties the stack restores the main
            // screen.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) showMainToolbar();
        });
        // Registered here and unregistered in onDestroy, so fixes that arrive while the activity
        // is paused still rebuild the pages.
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        // The banners live in WeatherStateHolder statics, so they are created only when none
        // exists yet and are then reused by later instances of this activity.
        if (WeatherStateHolder.pageBanner == null) WeatherStateHolder.pageBanner = AdHelper.createPageBanner(this, null);
        if (WeatherStateHolder.dialogBanner == null) WeatherStateHolder.dialogBanner = AdHelper.createDialogBanner(this, null);
        new MoreAppsLoader(getApplicationContext()).loadMoreApps();
        // When opened from a widget, the widget's place name is preselected; it must equal an
        // address's formatted address exactly, else the first place is shown.
        loadAddresses(getIntent().getBooleanExtra("KEY_HAS_WIDGET", false) ? getIntent().getStringExtra("KEY_LOCATION_WIDGET") : null);
        // The pages are built from the stored places first; a new fix rebuilds them later through
        // the receiver or onSuccess.
        detectCurrentLocation();
        if (getIntent().hasExtra("OPEN_APP_SETTINGS")) drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.enable();
        // refreshPage receives the raw pager position, which counts the leading copy page when the
        // adapter wraps.
        if (adapter != null) adapter.refreshPage(pager.getCurrentItem());
    }

    @Override
    protected void onPause() {
        BaseApplication.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(locationReceiver);
        // A newer instance may already have set instance in its own onCreate before this one is
        // destroyed; clearing it only when it still points here keeps the newer one reachable.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * While current location is on, the device is located: by its position when the app may use
     * it, else (and when no fix comes) by its IP address.
     */
    private void detectCurrentLocation() {
        // The flag reads false when never saved, so nothing is located until current location is
        // turned on.
        if (!PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) return;
        if (PermissionHelper.getInstance().hasLocationPermission(this)) {
            // The fix comes back through the locationReceiver broadcast, not as a return value.
            LocationService.enqueueLocationWork(this, new Intent(this, LocationService.class));
        } else {
            // The IP reply arrives in onSuccess with RequestType.CURRENT_LOCATION_IP.
            new LocationLoader(this).detectLocation(this);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Other request types reaching this callback are ignored.
        if (requestType == RequestType.CURRENT_LOCATION_IP) {
            LocationNetwork place = new Gson().fromJson(response, LocationNetwork.class);
            // The name is city and country joined by a comma; for example, city Paris and country
            // France give "Paris,France".
            Address current = new Address(place.getCity() + "," + place.getCountry(), false);
            current.isCurrentAddress = true;
            current.setGeometry(new Geometry(new Location(place.getLatitude(), place.getLongitude())));
            // Stored under the key getCurrentAddress reads, replacing the last fix; because it now
            // has a geometry, getAddressList lists it first while current location is on.
            PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", this);
            loadAddresses(null);
        }
    }

    /**
     * Builds the pages for the places and shows the one named selected, else the first. With no
     * place yet, one page stands for the current place until it is located.
     */
    private void loadAddresses(String selected) {
        addresses = new ArrayList<>(ApplicationModules.getAddressList(this));
        if (addresses.isEmpty()) {
            // The placeholder has no name and no geometry; openWeatherRadar copes by sending the
            // current-location string and no coordinates.
            Address current = new Address();
            current.isCurrentAddress = true;
            addresses.add(current);
        }
        int index = 0;
        // There is no break, so when two places share a name the later one wins: matches at 1 and
        // 3 give index 3. No match, or a null selection, leaves 0.
        for (int i = 0; i < addresses.size(); i++) {
            if (selected != null && selected.equals(addresses.get(i).getFormatted_address())) index = i;
        }
        adapter = new ForecastPagerAdapter(getSupportFragmentManager(), addresses);
        pager.setAdapter(adapter);
        // When the adapter wraps, page 0 is a copy, so address i sits on page i+1; for example,
        // index 0 of three places is page 1 of five.
        final int page = adapter.getCount() > addresses.size() ? index + 1 : index;
        pager.setCurrentItem(page, false);
        // After setAdapter the pager is already on page 0, so setCurrentItem(0) may report no page
        // change; the page is therefore shown explicitly once the pager has run its layout.
        pager.post(() -> showPage(page));
    }

    private void showPage(int position) {
        int count = adapter.getRealCount();
        // A copy page is on screen only until the scroll settles and onPageScrollStateChanged
        // jumps to its real page, which then gets updatePage through onPageSelected.
        if (adapter.getCount() > count && (position == 0 || position == count + 1)) {
            adapter.markPrimaryPage(position);
        } else {
            adapter.updatePage(position);
        }
    }

    private Address getCurrentPageAddress() {
        // addresses and adapter must come from the same loadAddresses call, or the mapped index
        // can point at the wrong place.
        return addresses.get(adapter.toAddressIndex(pager.getCurrentItem()));
    }

    public View getAddLocationButton() {
        return addLocationButton;
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setWeatherLoaded(boolean loaded) {
        mProgressLoading.setVisibility(loaded ? View.GONE : View.VISIBLE);
    }

    public void updateBackground(int drawable, boolean hideImage) {
        background.setImageResource(drawable);
        // INVISIBLE keeps the image's space in the layout, unlike GONE.
        background.setVisibility(hideImage ? View.INVISIBLE : View.VISIBLE);
    }

    public void onLocationClick() {
        // The result comes back in onActivityResult under REQUEST_MY_LOCATION.
        startActivityForResult(new Intent(this, MyLocationActivity.class), REQUEST_MY_LOCATION);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void openWeatherRadar() {
        Address address = getCurrentPageAddress();
        Intent intent = new Intent(this, RadarActivity.class);
        intent.putExtra("ADDRESS_NAME", address.getFormatted_address() == null ? getString(R.string.txt_current_location) : address.getFormatted_address());
        // Coordinates are sent only with a geometry, so the radar screen can receive a name
        // without lat and lng.
        if (address.getGeometry() != null) {
            intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
            intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
        }
        startActivity(intent);
    }

    /**
     * The news card draws over other apps. Without that permission it is asked for once; refused,
     * the news toggle goes off without its confirm dialog.
     */
    public void updateWeatherNews(boolean permissionAsked) {
        // If the permission is already granted there is nothing to do, and the toggle stays as it
        // is.
        if (RuntimePermissions.checkOverlayPermission(this)) return;
        if (!permissionAsked) {
            // Opens the system page for this package's overlay permission; returning from it runs
            // this method again with permissionAsked true.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_NEWS_PERMISSION);
        } else {
            // Set before setChecked, which calls any change listener at once, so the flag is
            // already true when that listener runs.
            skipWeatherNewsConfirm = true;
            ((ToggleButton) findViewById(R.id.tg_daily_weather_news)).setChecked(false);
        }
    }

    /**
     * Shows a detail screen over the pages; BACK and Up take it away again.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        // showMainToolbar hides the container again once the back stack is empty.
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment);
        // A fragment added without the back stack is not removed by popBackStack and does not by
        // itself trigger showMainToolbar.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showMainToolbar() {
        findViewById(R.id.container).setVisibility(View.GONE);
        // Run again so the main toolbar is the action bar once more and the drawer toggle is bound
        // to it.
        setSupportActionBar(toolbar);
        drawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up pops one detail screen; when none is open, the event goes to the base class.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * BACK closes the drawer, then a detail screen, then the app.
     */
    @Override
    protected synchronized void finishActivity() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.finishActivity();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens the place list; any other item closes all detail screens, and the emptied
        // back stack then restores the main toolbar.
        if (position == 0) {
            onLocationClick();
        } else {
            getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MY_LOCATION) {
            // Unlocked on every return from the place list, whether or not a place was chosen.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (resultCode == RESULT_OK && data != null) {
                // Rebuilds the pages with the chosen place shown; a missing name shows the first
                // place.
                loadAddresses(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
                // A changed list may have switched current location on, so detection runs again;
                // detectCurrentLocation does nothing while it is off.
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) detectCurrentLocation();
            }
        } else if (requestCode == WeatherUtils.REQUEST_LOCK_SCREEN_PERMISSION) {
            // The settings page's result code is not used; the permission is checked directly.
            boolean granted = RuntimePermissions.checkOverlayPermission(this);
            if (granted) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, this);
                startService(new Intent(this, LockScreen.class));
            }
            // The listener hears the outcome even when the permission was refused.
            if (resultListener != null) resultListener.onResult(granted, "LOCK_SETTINGS");
        } else if (requestCode == REQUEST_NEWS_PERMISSION) {
            // On this second pass, a permission that is still refused turns the toggle off instead
            // of asking again.
            updateWeatherNews(true);
        }
    }
}
