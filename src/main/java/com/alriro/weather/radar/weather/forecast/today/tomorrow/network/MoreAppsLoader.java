/*
 * Fetches a JSON document from a fixed URL, reads its moreapp string and stores it with
 * StoreHelper.saveMoreAppsInfo; the loader serves as its own ResponseCallback. Failures, parse
 * errors and a missing key are only logged, and nothing is stored.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.StoreHelper;
import com.utility.DebugLog;

import org.json.JSONObject;

public class MoreAppsLoader implements ResponseCallback {
    private Context context;

    public MoreAppsLoader(Context context) {
        this.context = context;
    }

    public void loadMoreApps() {
        // With a null context, no request is sent.
        if (context != null) {
            RequestHelper requestHelper = new RequestHelper();
            String url = "http://apps.example/moreapp.php?app_id=com.alriro.weather.radar.weather.forecast.today.tomorrow";
            requestHelper.requestWithContext(context, url,
                    "com.alriro.weather.radar.weather.forecast.today.tomorrowMORE_APPS_API", false, this);
        }
    }

    @Override
    public void onResult(boolean success, Object data) {
        if (context == null) return;
        if (success) {
            try {
                JSONObject json = new JSONObject(String.valueOf(data));
                // getString throws when moreapp is absent or null, and the catch below turns that
                // into a log entry.
                String moreAppsStore = json.getString("moreapp");
                DebugLog.loge(moreAppsStore);
                StoreHelper.saveMoreAppsInfo(context, moreAppsStore);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            DebugLog.loge(data);
        }
    }
}
