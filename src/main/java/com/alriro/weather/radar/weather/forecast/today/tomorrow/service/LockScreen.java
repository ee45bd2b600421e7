/*
 * Runs a full-screen weather lock screen as a system overlay window drawn above other apps.
 * onCreate checks the lock-screen preference and the overlay permission, attaches the inflated
 * layout, and takes the first saved address. It shows cached weather for that address at once,
 * then calls refreshWeather, whose network result returns through onSuccess, onError or
 * onErrorResponse. LockScreenAdapter builds the ViewPager pages and calls back into this service
 * for toggles, unlocking and touch handling, while the page index decides whether the unlock swipe
 * starts from the left or the right edge. The service stops itself when the feature is off, the
 * permission is missing, no usable address exists, or the user unlocks; onDestroy then detaches
 * both overlay windows.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.service;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.BaseApplication;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.MainActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.LockScreenAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AppOpsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.StoreHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ToggleListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.indicator.CirclePageIndicatorLockScreen;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.indicator.PageIndicator;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.kenburnsview.KenBurnsView;
import com.daimajia.swipe.SwipeLayout;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenAdapter.LockScreenCallback, LocationCallback, ToggleListener, PageIndicator {

    /**
     * rootView is the inflated lock screen added as a full-screen window; blankView is a zero-size
     * view added as its own overlay window, and onDestroy removes both.
     */
    private View rootView, blankView;
    private WindowManager windowManager;
    private Context context;
    private LockScreenAdapter pagerAdapter;
    /**
     * Starts as an empty Address and is replaced in onCreate by the first saved address;
     * refreshWeather and onSuccess build the "lat,lng" cache key from it.
     */
    private Address address = new Address();
    private WeatherEntity weather;
    private SwipeRefreshLayout refreshLayout;
    private KenBurnsView background;
    private AppOpsHelper helper;
    private ViewPager viewPager;
    private SwipeLayout swipeLayout;
    private CirclePageIndicatorLockScreen pageIndicator;
    /**
     * SharedPreference key set to 1 once the overlay settings page has been opened, so the request
     * is made only once.
     */
    private final String overlayPermissionFlag = "FLAG_GRANT_OVERLAY_PERMISSION";
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public LockScreen() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A missing key reads as 0, so this is false until ensureOverlayPermission has opened the
     * settings page.
     */
    private boolean hasRequestedOverlayPermission() {
        return SharedPreference.getInt(context, overlayPermissionFlag, 0) >= 1;
    }

    /**
     * Adds the overlay views when the overlay permission is granted; otherwise asks for it once,
     * and turns the lock screen off if it was already asked for.
     *
     * @return true if the overlay views were added
     */
    public boolean ensureOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23) {// From API 23 the overlay permission is granted at runtime
            if (RuntimePermissions.checkOverlayPermission(this)) {
                addOverlayViews();
                return true;
            } else if (hasRequestedOverlayPermission()) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
                    context.stopService(new Intent(context, LockScreen.class));
                }
                sendBroadcast(new Intent("com.alriro.weather.radar.weather.forecast.today.tomorrow.unlock"));
                return false;
            } else {
                // First start without the permission opens the system overlay page for this
                // package; FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                // a Service. Returning false makes onCreate stop the service, so a grant only
                // takes effect on a later start.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                SharedPreference.setInt(context, overlayPermissionFlag, 1);
                return false;
            }

        }
        // Below API 23 the overlay permission comes with installation, so the views are added
        // without asking.
        addOverlayViews();
        return true;
    }

    /**
     * Adds two windows: a zero-size blankView of TYPE_SYSTEM_OVERLAY, then rootView full-screen as
     * TYPE_SYSTEM_ALERT. Does nothing when the permission check fails, and any exception from
     * addView is only printed, so ensureOverlayPermission returns true in either case.
     */
    public void addOverlayViews() {
        if (RuntimePermissions.checkOverlayPermission(this)) {
            try {
                // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL keeps the blank window from taking
                // key focus and passes touches outside it to the windows behind.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        0,
                        0,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                WindowManager mWM = (WindowManager) getSystemService(WINDOW_SERVICE);
                mWM.addView(blankView, params);
                // MATCH_PARENT both ways, so the lock screen covers the whole screen.
                final WindowManager.LayoutParams params01 = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
                // rootView has no FLAG_NOT_FOCUSABLE, so it can take key input;
                // FLAG_WATCH_OUTSIDE_TOUCH reports touches outside it as ACTION_OUTSIDE.
                windowManager.addView(rootView, params01);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context must be set before the preference check and the views, as every later step reads
        // it.
        context = this;
        if (!preferenceHelper.isLockScreenEnable(context)) {
            this.stopSelf();
        } else {
            helper = new AppOpsHelper(context);
            blankView = new View(this);
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because it becomes the root of its own window; it must
            // exist before ensureOverlayPermission, which attaches it.
            rootView = mInflater.inflate(R.layout.activity_lock_screen, null);
            boolean granted = ensureOverlayPermission();
            if (granted) {
                // Runs only on a grant, before refreshWeather and showWeather, which use the
                // fields it fills.
                bindViews();
                // Only the first saved address is shown; an empty or missing list stops the
                // service.
                List<Address> addressArray = ApplicationModules.getAddressList(context);
                if (addressArray == null || addressArray.isEmpty())
                    this.stopSelf();
                else {
                    address = addressArray.get(0);
                    if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                        this.stopSelf();
                        return;
                    }
                    // Key format is "lat,lng": lat 21.03 and lng 105.85 give "21.03,105.85";
                    // refreshWeather and onSuccess build it the same way so cache reads and writes
                    // match.
                    String locationKey = "" + address
                            .getGeometry().getLocation().getLat() + ","
                            + address.getGeometry().getLocation().getLng();
                    // Cached weather is shown at once so the screen has content while
                    // refreshWeather decides whether to fetch new data.
                    weather = ApplicationModules.getInstance().getWeatherData(context, locationKey);
                    if (weather != null) {
                        weather.setAddressFormatted(address.getFormatted_address());
                        showWeather(weather);
                    }

                    refreshWeather();
                    // API 11 to 13 can only hide the status bar; from API 14 the layout is drawn
                    // under hidden status and navigation bars.
                    if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14) {
                        rootView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
                    } else if (Build.VERSION.SDK_INT >= 14) {
                        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            } else {
                this.stopSelf();
            }
        }
    }

    /**
     * Looks up the child views of rootView and sets up touch and swipe handling; starts with the
     * left-edge unlock swipe used on page 0.
     */
    private void bindViews() {
        swipeLayout = (SwipeLayout) rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_lock_screen);
        background = (KenBurnsView) rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) rootView.findViewById(R.id.indicator_lock);
        final float density = getResources().getDisplayMetrics().density;
        // Radius of 5 dp converted to pixels: density 2.0 gives 10 px.
        pageIndicator.setRadius(5 * density);

        // The pull gesture is off; the spinner is still driven in code by refreshWeather and the
        // result callbacks.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Returning true consumes every touch, so tapping the indicator dots never changes the
        // page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        enableLeftSwipe();
    }

    private void enableLeftSwipe() {
        // PullOut with only the left edge enabled means the unlock view can be dragged in from the
        // left alone; enableRightSwipe mirrors this for the right edge.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void onUnlockBarTouch() {
        // swipeLayout stays null when onCreate stops before bindViews, so adapter callbacks then
        // do nothing.
        if (swipeLayout != null) {
            DebugLog.loge( "");
            // Tells the ancestors of swipeLayout not to intercept the current gesture, so the
            // unlock bar keeps receiving it.
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Page 0 unlocks from the left edge and page 1 from the right; any other page keeps the
     * current setting.
     */
    private void onPageChanged() {
        if (viewPager.getCurrentItem() == 0)
            enableLeftSwipe();
        else if (viewPager.getCurrentItem() == 1)
            enableRightSwipe();
    }

    private void refreshWeather() {
        // Without a location there is no key to load or fetch, so nothing is refreshed.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) return;
        refreshLayout.setRefreshing(true);
        final double latitude = address.getGeometry().getLocation().getLat();
        final double longitude = address.getGeometry().getLocation().getLng();

        if (UtilsLib.isNetworkConnect(this)) {
            String locationKey = "" + address
                    .getGeometry().getLocation().getLat() + ","
                    + address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstance().getWeatherData(this, locationKey);
            // Cached data younger than 15 minutes is used as is
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                refreshLayout.setRefreshing(false);
                return;
            }
            // The result arrives in onSuccess as LOCK_WEATHER, or in onError or onErrorResponse.
            new WeatherDataLoader(RequestType.LOCK_WEATHER, this).fetchWeatherThirtyMin(
                    latitude,
                    longitude, 0L);
        } else {
            Toast.makeText(this, context.getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onToggled(View view, boolean on) {
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_camera_lock:
                // When no app handles the still-image camera intent, MainActivity is restarted in
                // a fresh task only if BaseApplication.isEnabled() is false; the lock screen
                // closes either way.
                Intent camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                if (camera.resolveActivity(getPackageManager()) != null) {
                    camera.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(camera);
                } else {
                    if (!BaseApplication.isEnabled()) {
                        MainActivity.getInstance().finish();
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                // The overlay is removed before the store page opens, so the page is not drawn
                // under the full-screen window.
                StoreHelper.openAppPage(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                StoreHelper.shareApp(context);
                break;
            case R.id.tvDoneLock:
                // Done closes the lock screen only when the KEY_LOCK_SCREEN preference is off;
                // otherwise it is ignored.
                if (!preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.alriro.weather.radar.weather.forecast.today.tomorrow.unlock"));
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (rootView != null && windowManager != null)
                windowManager.removeView(rootView);
            if (blankView != null && windowManager != null)
                windowManager.removeView(blankView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pagerAdapter != null) {
            pagerAdapter.unregisterTimeReceiver();
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weather = JsonHelper.fromJson(response, WeatherEntity.class);
            if (weather != null) {
                // Stamping with the current time makes refreshWeather reuse this data for the next
                // 15 minutes.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    String locationKey = "" + address
                            .getGeometry().getLocation().getLat() + ","
                            + address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstance().saveWeatherData(this, locationKey, weather);
                }
                showWeather(weather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sets the background from the current weather icon, creates the pager adapter on the first
     * call only and ties the indicator to the pager; later calls reuse the adapter and just notify
     * it, then register page and swipe listeners.
     */
    private void showWeather(final WeatherEntity weather) {
        if (weather != null) {
            int drawable = WeatherUtils.getWeatherIcon(weather.getCurrently().getIcon());
            this.background.setImageResource(drawable);
            String place = weather.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, weather, place, this, this, this, helper, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else if (pagerAdapter == null) {
            pagerAdapter = new LockScreenAdapter(this, null, null, this, this, this, helper, viewPager);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
        }
        pagerAdapter.notifyDataSetChanged();
        // Selecting a page switches the unlock edge through onPageChanged.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe unlocks the device view and closes the service.
                onUnlocked();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // The pager is made fully opaque again when the swipe falls back closed.
                LockScreen.this.viewPager.setAlpha(1);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pager as the swipe opens: an offset of 0 gives alpha 1, 150 px gives
                // 0.5, and 300 px gives 0.
                LockScreen.this.viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float x, float y) {

            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only the spinner is stopped; any weather already on screen stays.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onHourListTouch() {
        // Stops the ViewPager and its ancestors from intercepting the gesture, so horizontal
        // scrolling in the hour list does not turn pages.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlocked() {
        stopSelf();
        onDestroy();
    }
}
