package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.a.a.a.m;
import com.a.a.n;
import com.a.a.o;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.news.WeatherNewsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.utility.DebugLog;

/**
 * Extends MultiDexApplication so the app can load more than one dex file on platforms without
 * built-in multidex.
 */
public class BaseApplication extends MultiDexApplication {
    private static boolean enabled;

    public static boolean isEnabled() {
        return BaseApplication.enabled;
    }

    public static void enable() {
        BaseApplication.enabled = true;
    }

    public static void disable() {
        BaseApplication.enabled = false;
    }
    public static final String logTag;
    private static BaseApplication instance;
    private o requestQueue;

    static {
        logTag = BaseApplication.class.getSimpleName();
    }

    /**
     * Normally returns the object stored in onCreate, so call it only after the application has
     * started.
     */
    public static synchronized BaseApplication getInstance() {
        if (BaseApplication.instance == null) {
            BaseApplication.instance = new BaseApplication();
        }
        return BaseApplication.instance;
    }

    /**
     * Created on first use and kept for the life of the process. It is built from the application
     * context, so no activity is held by the queue.
     */
    public o getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = m.a(this.getApplicationContext());
        }
        return this.requestQueue;
    }

    /**
     * A null or empty tag falls back to logTag, so every queued request carries a tag.
     */
    public <T> void addToRequestQueue(final n<T> req, final String tag) {
        req.a((Object)(TextUtils.isEmpty(tag) ? BaseApplication.logTag : tag));
        this.getRequestQueue().a(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the receivers below are registered, so code they run can reach the
        // instance.
        BaseApplication.instance = this;
        // When resources are missing, the process is killed and no receivers are registered.
        if (!this.killIfReplacing()) {
            // Unregister before registering so a repeated start in the same process does not add a
            // second receiver. Any exception from unregistering is ignored.
            try {
                WeatherNewsHelper.unregisterScreenReceiver(this);
            }
            catch (Exception ex) {}
            WeatherNewsHelper.registerScreenReceiver(this);
            WidgetPreferences.unregisterClockReceiver(this);
            WidgetPreferences.registerClockReceiver(this);
        }
    }

    /**
     * Treats null resources as a sign the app is being replaced. It kills its own process and
     * returns true in that case.
     */
    private boolean killIfReplacing() {
        if (this.getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
