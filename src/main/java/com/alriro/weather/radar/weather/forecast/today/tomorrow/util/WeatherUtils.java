/*
 * Static helpers shared by screens and widgets. They convert the forecast's US units into the
 * units chosen in preferences, give labels and icons for forecast values, and format times in a
 * place's own time zone. They also show dialogs, ask for permissions, check services and location,
 * and redraw widgets. Settings are read on every call, so a changed preference shows on the next
 * format. The only state kept is the single progress dialog that showProgress opens and
 * hideProgress clears.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Pressure;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProviderTrans;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_4x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_4x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_4x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_5x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_5x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_5x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly.WidgetProvider_4x4;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x4;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x4;
import com.utility.SharedPreference;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers. Forecast data comes in US units (°F, mph, inches, mbar); every screen converts
 * through the methods here.
 */
public class WeatherUtils {
    /**
     * Callers compare these codes in onRequestPermissionsResult and onActivityResult; the two
     * codes must differ so the results can be told apart.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 1102;
    public static final int REQUEST_LOCK_SCREEN_PERMISSION = 1103;
    /**
     * updateWidgets notifies exactly these providers, so a widget class left out of this array is
     * never redrawn by it.
     */
    private static final Class[] WIDGET_PROVIDERS = {WidgetProvider_4x1.class, WidgetProvider_4x2.class,
            WidgetProvider_4x3.class, WidgetProvider_4x4.class, WidgetProvider_5x1.class, WidgetProvider_5x2.class,
            WidgetProvider_5x3.class, WidgetProviderTrans.class, WidgetTransparentProvider_4x1.class,
            WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class,
            WidgetTransparentProvider_5x4.class};
    /**
     * Sixteen compass points clockwise from north, 22.5° apart; getWindDirection indexes by
     * position, so the order and the count must stay.
     */
    private static final String[] WIND_DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /**
     * The one dialog showProgress opened, or null; it is static, so any screen can close it.
     */
    private static ProgressDialog progressDialog;

    /* WEATHER SERVER PROTOCOL: the request and reply are URL-encoded text, nothing more. */
    public static String encodeParam(String plain) {
        // Goes through encodeQuery so every request part uses the same encoding.
        return encodeQuery(plain);
    }

    public static String encodeQuery(String text) {
        try {
            // Form encoding: a space becomes '+', and reserved characters become %XX in UTF-8,
            // e.g. "a b&c" gives "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not expected to run; rethrowing
            // unchecked spares callers a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reply body as it came, or null when it is empty.
     */
    public static String processResponse(String response) {
        // Both null and "" map to null, so callers test only for null.
        return TextUtils.isEmpty(response) ? null : response;
    }

    /* UNITS */
    public static double fahrenheitToCelsius(double fahrenheit) {
        // Double arithmetic, so nothing is truncated: 212 °F gives 180 × 5 / 9 = 100 °C, and 32 °F
        // gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double toKmh(double mph) {
        // Miles to kilometres: 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        // 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnot(double mph) {
        // 10 mph gives 8.69 knots.
        return mph * 0.868976;
    }

    public static double toFts(double mph) {
        // 10 mph gives 14.67 ft/s.
        return mph * 1.466667;
    }

    public static double toMillimeters(double inches) {
        // 0.5 in gives 12.7 mm.
        return inches * 25.4;
    }

    public static double toMmHg(double mbar) {
        // 1013 mbar gives about 759.8 mmHg.
        return mbar * 0.750062;
    }

    public static double toInHg(double mbar) {
        // 1013 mbar gives about 29.91 inHg.
        return mbar * 0.0295300;
    }

    public static String getUnitLabel(Context context, WindSpeed unit) {
        // Mph and any other constant get the mile label; a null unit throws, as a Java enum switch
        // does.
        switch (unit) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getUnitLabel(Context context, Pressure unit) {
        // hPa and mbar are equal in value, so no converter exists for hPa and only the label
        // changes.
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getUnitLabel(Context context, Precipitation unit) {
        // Anything but in, null included, gets the millimetre label.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /**
     * A speed in mph shown in the chosen unit (km/h when none is chosen), e.g. "16 km/h".
     */
    public static String formatWindSpeed(Context context, double mph) {
        // The preference stores the enum name. A missing key gives Kmh, but stored text that names
        // no WindSpeed constant makes valueOf throw IllegalArgumentException.
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        // Mph and any constant not listed keep the raw value.
        double speed = unit == WindSpeed.Kmh ? toKmh(mph) : unit == WindSpeed.Ms ? toMs(mph)
                : unit == WindSpeed.Knot ? toKnot(mph) : unit == WindSpeed.Fts ? toFts(mph) : mph;
        // Math.round gives a long, so no decimals show: 10 mph gives 16.09, shown as "16 km/h".
        return Math.round(speed) + " " + getUnitLabel(context, unit);
    }

    public static String getWindDirection(double bearing, Context context) {
        // The bearing is first brought into 0–360, so -10 becomes 350. It is then divided by the
        // 22.5° sector width and rounded to the nearest point, and % 16 folds 360 back to N.
        // Example: 350 gives 15.56, rounded to 16, which is index 0, "N"; 100 gives 4.44, which is
        // index 4, "E".
        return WIND_DIRECTIONS[(int) Math.round(((bearing % 360) + 360) % 360 / 22.5) % 16];
    }

    public static boolean isFahrenheit(Context context) {
        // The value is stored as text; parseBoolean gives false for null or anything but "true" in
        // any case, so a missing setting means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // As with the temperature unit, a missing or other value means the 24-hour clock.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /**
     * Current-location names use the short form (region, country); the full street address is not
     * offered in this build.
     */
    public static boolean isFullAddress(Context context) {
        return false;
    }

    /* TEXTS AND ICONS FOR FORECAST VALUES */
    public static String translateSummary(String summary, Context context) {
        // The summary comes back as the server sent it; only null is replaced, so views never
        // receive null.
        return summary == null ? "" : summary;
    }

    public static String formatTemperature(long temperature) {
        // Plain digits with no unit sign; a negative value keeps its minus sign: -3 gives "-3".
        return String.valueOf(temperature);
    }

    /**
     * True when no precipitation type is given.
     */
    public static boolean isNoPrecipType(Context context, String precipType) {
        // "none" in any letter case also counts as no type.
        return TextUtils.isEmpty(precipType) || precipType.equalsIgnoreCase("none");
    }

    public static boolean isRain(Context context, String precipType) {
        // Everything but "snow" counts as rain, including null, "" and "sleet".
        return !"snow".equalsIgnoreCase(precipType);
    }

    public static String getPrecipTypeLabel(Context context, String precipType) {
        if (isNoPrecipType(context, precipType)) return "";
        // substring(0, 1) cannot fail here, because the check above rules out null and "". The
        // capital follows the device locale: "rain" gives "Rain".
        return precipType.substring(0, 1).toUpperCase(Locale.getDefault()) + precipType.substring(1);
    }

    public static int getPrecipIcon(String precipType) {
        // Only snow gets the snow icon; sleet and a missing type get the rain icon.
        return "snow".equalsIgnoreCase(precipType) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    public static String getUvIndexLevel(Context context, double uvIndex) {
        String[] levels = context.getResources().getStringArray(R.array.uv_index_levels);
        // Bands: below 3 is 0, below 6 is 1, below 8 is 2, below 11 is 3, and 11 or more is 4. The
        // string array needs at least five entries. Example: 7.5 gives index 2.
        return levels[uvIndex < 3 ? 0 : uvIndex < 6 ? 1 : uvIndex < 8 ? 2 : uvIndex < 11 ? 3 : 4];
    }

    public static String formatUvIndex(Context context, double uvIndex) {
        // The cast truncates and the bands sit on whole numbers, so the number and the level
        // agree: 7.9 gives "7" with band 2.
        return (int) uvIndex + " (" + getUvIndexLevel(context, uvIndex) + ")";
    }

    /**
     * phase is the part of the lunation gone, 0 new moon, 0.5 full moon.
     */
    public static String getMoonPhaseName(double phase, Context context) {
        // The moon_phases array must have eight names in the same order as the icons below.
        return context.getResources().getStringArray(R.array.moon_phases)[moonPhaseIndex(phase)];
    }

    public static int getMoonPhaseIcon(double phase) {
        // The icons run new, waxing, full and waning, matching the index from moonPhaseIndex.
        int[] icons = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent, R.drawable.ic_moon_first_quarter,
                R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full, R.drawable.ic_moon_waning_gibbous,
                R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
        return icons[moonPhaseIndex(phase)];
    }

    private static int moonPhaseIndex(double phase) {
        // Expects a phase from 0 to 1. Multiplying by 8 and rounding picks the nearest of eight
        // phases, and % 8 folds values near 1 back to new. Example: 0.5 gives 4, full; 0.2 gives
        // 1.6, rounded to 2, first quarter; 0.95 gives 7.6, rounded to 8, which folds to 0.
        return (int) Math.round(phase * 8) % 8;
    }

    /**
     * The icon for a forecast icon name ("clear-day", "rain", ...); ic_cloudy_max for an unknown
     * or missing name.
     */
    public static int getWeatherIcon(String icon) {
        // The cases match IconResolver.getBackgroundResource name for name, so a screen's icon and
        // background agree.
        if (icon == null) return R.drawable.ic_cloudy_max;
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
            case "sleet":
                return R.drawable.ic_snow;
            case "fog":
            case "wind":
            case "cloudy":
                return R.drawable.ic_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    /**
     * As getWeatherIcon, but a humid summary takes the humidity icon.
     */
    public static int getWeatherIcon(String summary, String icon) {
        // contains is case-sensitive: "Humid and Partly Cloudy" takes the humidity icon, but
        // "humid" does not. A null summary falls back to the icon name.
        return summary != null && summary.contains("Humid") ? R.drawable.humidity : getWeatherIcon(icon);
    }

    public static int getWidgetBackgroundRes() {
        // Always the same drawable, whatever the weather.
        return R.drawable.partly_cloudy_day_widget_bg;
    }

    /* DATES */
    public static String formatTime(long millis, String timeZoneId, String pattern) {
        // A new format is made on each call, so no SimpleDateFormat instance is shared between
        // threads. Day and month names follow the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone returns GMT for an ID it does not know, so a bad zone shifts the
        // time instead of failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /**
     * The weekday of a time in seconds, in the place's time zone, e.g. "Monday".
     */
    public static String formatDay(long seconds, String timeZoneId, Context context) {
        // The forecast gives times in seconds and formatTime needs milliseconds, hence the × 1000.
        return formatTime(seconds * 1000L, timeZoneId, "EEEE");
    }

    /**
     * The date pattern the user chose, else the device's medium date pattern.
     */
    public static String getDateFormat(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // An empty value, or the stored SYSTEM_DATE_FORMAT marker in any case, selects the device
        // pattern. The cast expects the platform to return a SimpleDateFormat whose pattern can be
        // read back.
        if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            pattern = ((SimpleDateFormat) android.text.format.DateFormat.getMediumDateFormat(context)).toPattern();
        }
        return pattern;
    }

    public static String toSearchKey(String text) {
        // Builds a comparison key. It trims, splits accented letters (NFD) and drops the marks,
        // squeezes runs of whitespace to one space, and lower-cases in the ROOT locale so the
        // result does not depend on the device language. "  São   Paulo " gives "sao paulo"; null
        // text throws.
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /* SCREENS */
    public static void showProgress(Context context, String message) {
        // Any earlier dialog is closed first, so at most one is open and the static reference is
        // never overwritten while one shows.
        hideProgress();
        // Indeterminate and cancelable; if the user backs out, the field keeps the reference until
        // hideProgress runs.
        progressDialog = ProgressDialog.show(context, null, message, true, true);
    }

    public static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // dismiss can throw once the dialog's window is detached; the error is swallowed so
            // hiding always finishes and the field is cleared.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        // Cleared even when nothing is showing, so a dialog the user cancelled is also forgotten.
        progressDialog = null;
    }

    public static boolean isTextTruncated(TextView textView) {
        Layout layout = textView.getLayout();
        // Only the last line is checked for an ellipsis. A null layout, before the view is
        // measured, counts as not truncated.
        return layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * In right-to-left layouts the lists start at their end.
     */
    public static boolean shouldScrollToEnd(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void resizeDialog(Context context, View view, int widthPercent, int height) {
        // The minimum width is a percentage of the screen width: 80 on a 1080-pixel screen gives
        // 864.
        view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100);
    }

    public static MaterialDialog createMaterialDialog(Context context) {
        // A spinner with the loading text, built but not shown; the caller calls show().
        return new MaterialDialog.Builder(context).content(R.string.alert_loading_data).progress(true, 0).build();
    }

    /**
     * The first-run screen opens with the open-app interstitial.
     */
    public static void openStartScreen(Activity activity) {
        AdHelper.createOpenAppInterstitial(activity, null);
    }

    public static void requestLocationPermission(Activity activity) {
        // Asks for both fine and coarse location, so either grant can be used. The answer comes
        // back to onRequestPermissionsResult with REQUEST_LOCATION_PERMISSION.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Opens the system screen where the app may be allowed to draw over other apps; the answer
     * comes back to the activity's onActivityResult.
     */
    public static void requestLockScreenPermission(Activity activity) {
        // The package: URI opens this app's own entry, not the full list.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), REQUEST_LOCK_SCREEN_PERMISSION);
    }

    /* SERVICES AND DEVICE */
    public static void stopLockScreen(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, LockScreen.class));
    }

    public static boolean isServiceRunning(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names with each running service in the list the ActivityManager
        // returns; the first match ends the search.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, so a device with only network location on still reports true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /* WIDGETS */
    /**
     * The key of a place in the weather cache and the widgets' state: "lat,lng" as Java prints
     * the two numbers, e.g. "51.5,-0.12".
     */
    public static String buildLocationKey(double lat, double lng) {
        // Double's own text is used: 10.0 gives "10.0", and 0.0001 gives "1.0E-4". Both sides must
        // build the key this way to match.
        return lat + "," + lng;
    }

    /**
     * Asks every placed widget to draw again.
     */
    public static void updateWidgets(Context context) {
        WidgetAddressManager manager = new WidgetAddressManager();
        // One WidgetAddressManager serves every provider, which are notified in array order.
        for (Class provider : WIDGET_PROVIDERS) {
            manager.notifyWidgetUpdate(context, provider);
        }
    }

    /**
     * Tells the widget's hourly and daily lists to read their rows again.
     */
    public static void refreshWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Both list IDs are notified for the given widget ID.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }
}
