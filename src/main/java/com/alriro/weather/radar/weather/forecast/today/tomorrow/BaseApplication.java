/*
 * Acts as the process-wide Application: onCreate records the running object for getInstance and,
 * unless killIfReplacing ends the process, registers the screen, clock and lock-screen receivers.
 * It also owns one lazily built Volley RequestQueue that addToRequestQueue feeds with tagged
 * requests. The static enabled switch starts false and changes only through enable and disable.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.news.WeatherNewsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.receiver.LockScreenReceiver;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.utility.DebugLog;

import java.io.File;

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
    private RequestQueue requestQueue;

    static {
        logTag = BaseApplication.class.getSimpleName();
    }

    /**
     * onCreate overwrites instance with the object the framework created, so from then on this
     * returns the running application; the null branch only runs if it is called before onCreate.
     */
    public static synchronized BaseApplication getInstance() {
        if (BaseApplication.instance == null) {
            BaseApplication.instance = new BaseApplication();
        }
        return BaseApplication.instance;
    }

    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            // Built as Volley.newRequestQueue builds it on Android 2.3 and later. The weather.server
            // setting sends every request to <server>/<host><path>?<query>.
            final String server = System.getProperty("weather.server");
            // The disk cache lives in a volley folder under the app cache directory; with no
            // weather.server property the rewriter passed to HurlStack is null and URLs go out
            // unchanged.
            this.requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack(server == null ? null : url -> {
                        Uri uri = Uri.parse(url);
                        String query = uri.getEncodedQuery();
                        // Only the host, encoded path and encoded query are kept, so the original
                        // scheme, port and fragment are dropped and nothing is encoded a second
                        // time; with no query no question mark is added.
                        return server + "/" + uri.getHost() + uri.getEncodedPath() + (query == null ? "" : "?" + query);
                    })));
            // A RequestQueue dispatches nothing until it is started.
            this.requestQueue.start();
        }
        return this.requestQueue;
    }

    public <T> void addToRequestQueue(final Request<T> req, final String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? BaseApplication.logTag : tag);
        this.getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BaseApplication.instance = this;
        // When killIfReplacing returns true the process is being killed, so no receivers are
        // registered.
        if (!this.killIfReplacing()) {
            try {
                // An exception from the screen unregister is swallowed so the register call after
                // it still runs.
                WeatherNewsHelper.unregisterScreenReceiver(this);
            }
            catch (Exception ex) {}
            WeatherNewsHelper.registerScreenReceiver(this);
            WidgetPreferences.unregisterClockReceiver(this);
            WidgetPreferences.registerClockReceiver(this);
            // SCREEN_ON reaches only receivers registered at run time.
            registerReceiver(new LockScreenReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }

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
