/*
 * Builds and shows three weather popups. The first shows current conditions with the day's minimum
 * and maximum temperatures. The second shows extended current details plus sunrise, sunset and
 * moon phase from the first daily entry. The third shows one daily or hourly forecast item. Each
 * show method inflates its layout once, keeps the root and child views in fields, and on later
 * calls refills those same views, detaches them from the previous dialog and places them in a new
 * Dialog that spans the screen width. Source temperatures are treated as Fahrenheit, and wind,
 * pressure and precipitation are converted using unit names stored in SharedPreference.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Pressure;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.Currently;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * Each instance caches up to three inflated layouts, so reuse only happens while the same instance
 * is kept. No Dialog is held in a field, so a shown popup can only be closed by its own close
 * control or by the system.
 */
public class DetailsDialogFragment {

    /**
     * Root of the current-conditions layout. It is null until the first showCurrentlyDialog call,
     * which also fills the text, image and container fields declared just below from it.
     */
    private View currentView;
    private TextView currentHourText, currentDateText, currentTempText, currentTempTypeText, currentMinTempText, currentMaxTempText,
            currentRainText, currentWindText, currentSummaryText;
    private ImageView currentSummaryIcon, currentCloseIcon;
    private View currentContainer;

    /**
     * Root of the extended-details layout, inflated on the first showWeatherDetailDialog call. The
     * text and image fields below are looked up inside it once and then reused.
     */
    private View detailView;
    private TextView humidityText, chanceOfRainText, precipitationText, apparentTempText, sunriseText, dewPointText, cloudCoverText,
            uvIndexText, pressureText, sunsetText, moonPhaseText;
    private ImageView weatherIcon, moonPhaseIcon, detailCloseButton;


    /**
     * Root of the forecast-item layout, shared by daily and hourly items. showItemDialog toggles
     * which rows are visible, and the visibility set by one call stays until a later call changes
     * it.
     */
    private View itemView;
    TextView  itemSummaryText, itemTimeText, itemDateText, itemHumidityText,
            itemChanceOfRainText, itemPrecipitationText, itemWindSpeedText, itemApparentTempText, itemDewPointText, itemCloudCoverText,
            itemPressureText, itemTempText, itemMinTempText, itemMaxTempText, itemWindDirectionText, itemDayText, itemTempTypeText,
            itemOzoneText, itemUvIndexText, itemSunriseText, itemSunsetText, itemMoonPhaseText;
    ImageView itemWeatherIcon;
    /**
     * Temperature containers toggled by showItemDialog. The single-value layout is used for hourly
     * items and the min/max layout for daily items.
     */
    LinearLayout itemTempLayout, itemMinMaxTempLayout;
    View itemCloseButton;

    /**
     * Fills and shows the current-conditions popup. currently supplies the live values and dataDay
     * supplies only the min and max temperatures. Any exception in the body, including one from a
     * null argument, is caught and printed. In that case no dialog appears and nothing reaches the
     * caller.
     */
    public void showCurrentlyDialog(Context context, Currently currently, int timeOffset, DataDay dataDay) {
        // Views are inflated with the Context of the first call only, and later calls reuse them
        // even when given another Context. The null root means the layout is attached only when
        // setContentView runs.
        if (currentView == null) {
            currentView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            currentDateText = currentView.findViewById(R.id.tvDate);
            currentHourText = currentView.findViewById(R.id.tvHour);
            currentTempText = currentView.findViewById(R.id.tvTemperature);
            currentTempTypeText = currentView.findViewById(R.id.tvTypeTemperature);
            currentMaxTempText = currentView.findViewById(R.id.tvMaxTemperature);
            currentMinTempText = currentView.findViewById(R.id.tvMinTemperature);
            currentRainText = currentView.findViewById(R.id.tv_rain_probability);
            currentWindText = currentView.findViewById(R.id.tvWind);
            currentSummaryText = currentView.findViewById(R.id.tvSummary);
            currentSummaryIcon = currentView.findViewById(R.id.iv_summary);
            currentCloseIcon = currentView.findViewById(R.id.iv_close_dialog);
            currentContainer = currentView.findViewById(R.id.rl_dialog_container);
        }

        try {
            // The view is reused, so detach it from the previous dialog first
            if (currentView.getParent() != null) {
                ((ViewGroup) currentView.getParent()).removeAllViews();
            }


            // The icon comes from the icon code and is then overridden when the raw, untranslated
            // summary contains "Humid" (case-sensitive). For example, "Humid and Overcast" shows
            // the humidity drawable instead.
            int iconToLoad = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconToLoad = R.drawable.humidity;
            }

            currentSummaryIcon.setImageResource(iconToLoad);
            // Timestamps are in seconds. The cast to long happens before multiplying by 1000, so
            // the milliseconds are computed in long arithmetic. The date and the hour are two
            // patterns applied to the same instant.
            currentDateText.setText(DateHelper.formatWithOffset((long) currently.getTime() * 1000, timeOffset, "EEE.MM/dd/yyyy"));
            currentHourText.setText(DateHelper.formatWithOffset((long) currently.getTime() * 1000, timeOffset, "HH:mm"));
            currentSummaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

            // In Fahrenheit mode the source numbers are only rounded, so 72.5 shows as 73.
            // Otherwise each value goes through fahrenheitToCelsius first and is then rounded. The
            // unit letter is written alongside.
            if (isFahrenheit(context)) {
                currentTempText.setText(Math.round(currently.getTemperature()) + "");
                currentMinTempText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                currentMaxTempText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                currentTempTypeText.setText("F");

            } else {
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    currentTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");

                } else {
                    currentTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                // The min and max come from dataDay, not from currently, and use the same
                // convert-then-round path as the current temperature.
                currentMinTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                currentMaxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                currentTempTypeText.setText("C");
            }

            // Builds "(label) NN%". The label comes from the precipitation type. The probability
            // string is parsed as a fraction, multiplied by 100 and truncated to int, so "0.25"
            // gives 25. A null probability is read as "0", and an unparseable one appends 0
            // instead of failing.
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(" ").append(0);
            }
            sb.append("%");
            // trim only removes outer whitespace. In this popup the bracketed label is always
            // present, so the text starts with "(".
            currentRainText.setText(sb.toString().trim());


            // The unit preference is re-read for each comparison and defaults to the Kmh name, so
            // an unset preference shows km/h. A stored value that matches none of Kmh, Ms, Knot or
            // Fts falls to the last branch, which shows the source speed unconverted with the mile
            // label.
            StringBuilder winds = new StringBuilder();
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                winds.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
                winds.append(" ").append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                winds.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
                winds.append(" ").append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                winds.append(String.valueOf(Math.round(WeatherUtils.toKnot(currently.getWindSpeed()))));
                winds.append(" ").append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                winds.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
                winds.append(" ").append(context.getString(R.string.distance_fts));
            } else {
                winds.append(String.valueOf(Math.round(currently.getWindSpeed())));
                winds.append(" ").append(context.getString(R.string.distance_mi));
            }

            // The direction text comes from the bearing via WeatherUtils and is joined after a
            // comma, giving "speed unit, direction".
            winds.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            currentWindText.setText(winds.toString());

            // A new Dialog is built on every call while the content view is reused. Android
            // requires requestWindowFeature to be called before setContentView.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentView);
            dialog.show();

            // The attributes are copied from the shown window, so only width, height and gravity
            // change. The popup spans the screen width, fits its content in height and is centred.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // The listener is rebound on every call because currentView outlives each dialog.
            // Without rebinding, the close icon would still point at the dialog from an earlier
            // call. A failing dismiss is only logged.
            currentCloseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            // Failures here are printed through ThrowableExtension. The other two show methods log
            // through DebugLog instead.
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Fills and shows the extended-details popup from currently, taking sunrise, sunset and moon
     * phase from the first entry of weather's daily data. An empty daily list, a null field or an
     * unparseable moon phase throws before the dialog is created. The exception is logged with
     * DebugLog and no popup appears.
     */
    public void showWeatherDetailDialog(Context context, WeatherEntity weather, Currently currently, int timeOffset) {

        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            humidityText = detailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = detailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = detailView.findViewById(R.id.tvPrecipitation);
            apparentTempText = detailView.findViewById(R.id.tvWillHome);
            sunriseText = detailView.findViewById(R.id.tvSunrise);
            dewPointText = detailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = detailView.findViewById(R.id.tvCloudCover);
            uvIndexText = detailView.findViewById(R.id.tv_uv_index);
            pressureText = detailView.findViewById(R.id.tvPressure);
            sunsetText = detailView.findViewById(R.id.tvSunset);
            moonPhaseText = detailView.findViewById(R.id.tv_moon_phases);

            weatherIcon = detailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = detailView.findViewById(R.id.iv_moon_phases);
            detailCloseButton = detailView.findViewById(R.id.iv_close_dialog);
        }

        try {
            // Same detach step as in the current-conditions popup, because detailView is also
            // reused across dialogs.
            if (detailView.getParent() != null) {
                ((ViewGroup) detailView.getParent()).removeAllViews();
            }

            int iconToLoad = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconToLoad = R.drawable.humidity;
            }

            // Cloud cover and humidity are fractions scaled to percent: 0.47 becomes 47 and shows
            // as "47%". There is no space before the sign here, unlike in the item popup.
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100)) + "%");
            weatherIcon.setImageResource(iconToLoad);
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + "%");

            // Dew point and apparent temperature follow the same Fahrenheit-or-converted rule as
            // the current temperature, but no unit letter is written for them.
            if (isFahrenheit(context)) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTempText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }

            // The format allows up to six decimals and drops trailing zeros: 0.0123 shows "0.0123"
            // and 2.0 shows "2". The source intensity is treated as inches. It is converted in mm
            // mode, which is the default when unset, and shown unchanged with the inch label
            // otherwise.
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // The pressure preference defaults to mbar. mmHg and inHg are converted; hPa and the
            // fallback both show the source value rounded, with only the label differing. inHg is
            // also rounded to a whole number, so 29.92 would show as 30.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // The int cast truncates the UV value, so 6.8 shows "6". The level text is still
            // computed from the unrounded 6.8.
            StringBuilder uvi = new StringBuilder();
            uvi.append((int) (currently.getUvIndex())).append(" ");
            uvi.append("(").append(WeatherUtils.getUvIndexLevel(context, currently.getUvIndex())).append(")");
            uvIndexText.setText(uvi.toString());

            // Unlike the current-conditions popup, the bracketed label is skipped when
            // isNoPrecipType reports no type. trim then removes the leading space, leaving text
            // such as "0%".
            StringBuilder sb = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, currently.getPrecipType()))
                sb.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(" ").append(0);
            }
            sb.append("%");
            chanceOfRainText.setText(sb.toString().trim());

            // A true 12-hour flag selects "hh:mm a" with an AM/PM marker; otherwise the 24-hour
            // "HH:mm" is used. Sunrise and sunset each read the flag again.
            if (!isTwelveHour(context)) {
                sunriseText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timeOffset, "hh:mm a"));
            }

            if (!isTwelveHour(context)) {
                sunsetText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timeOffset, "HH:mm"));
            } else {
                sunsetText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timeOffset, "hh:mm a"));
            }

            // The moon phase is stored as text and parsed to a double twice, once for the name and
            // once for the icon. A null or non-numeric string throws here and is caught at the end
            // of the method.
            moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));


            final Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            // The dialog is shown before its window attributes are changed, and the width and
            // centring are then applied to the visible window.
            dialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // Rebound on every call so the close icon dismisses this call's dialog rather than an
            // earlier one.
            detailCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }


    /**
     * Shows one forecast item. A non-null dataDay takes priority and fills the daily variant;
     * otherwise a non-null dataHour fills the hourly variant. If both are null, no text is set,
     * the view keeps what the layout or an earlier call wrote, and the default cloudy icon is
     * shown. This method has no try block, so parse failures and null fields propagate to the
     * caller. timeZone is used only for the daily date and moonPhase only for hourly items.
     */
    public void showItemDialog(Context context, DataDay dataDay, DataHour dataHour, int timeOffset, String timeZone, String moonPhase) {
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            itemSummaryText = itemView.findViewById(R.id.tv_summary_item);
            itemTimeText = itemView.findViewById(R.id.tvTimeHour);
            itemDateText = itemView.findViewById(R.id.tvDateHourly);

            itemHumidityText = itemView.findViewById(R.id.tvHumidity);
            itemChanceOfRainText = itemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = itemView.findViewById(R.id.tvPrecipitation);
            itemWindSpeedText = itemView.findViewById(R.id.tvWidSpeed);
            itemApparentTempText = itemView.findViewById(R.id.tvWillChill);
            itemDewPointText = itemView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = itemView.findViewById(R.id.tvCloudCover);
            itemPressureText = itemView.findViewById(R.id.tvPressure);
            itemWeatherIcon = itemView.findViewById(R.id.ivWeather);
            itemTempText = itemView.findViewById(R.id.tvTemperature);
            itemMinTempText = itemView.findViewById(R.id.tvMinTemperature);
            itemMaxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirectionText = itemView.findViewById(R.id.tvWindDrect);
            itemDayText = itemView.findViewById(R.id.tvDay);
            itemTempTypeText = itemView.findViewById(R.id.tvTypeTemperature);

            itemTempLayout = itemView.findViewById(R.id.llTemperature);
            itemMinMaxTempLayout = itemView.findViewById(R.id.llMinMaxTemperature);
            itemOzoneText = itemView.findViewById(R.id.tv_ozone);
            itemUvIndexText = itemView.findViewById(R.id.tv_uv_index);
            itemSunriseText = itemView.findViewById(R.id.tv_sunrise);
            itemSunsetText = itemView.findViewById(R.id.tv_sunset);
            itemMoonPhaseText = itemView.findViewById(R.id.tv_moon_phases);
            itemCloseButton = itemView.findViewById(R.id.iv_close_dialog);
        }

        // Up to five decimals: 0.123456 becomes "0.12346" and 3.0 becomes "3".
        DecimalFormat decimalFormat = new DecimalFormat("#0.#####");

        // This default survives only when both data arguments are null, because each branch
        // replaces it.
        int iconToLoad = R.drawable.ic_cloudy_max;
        if (dataDay != null) {
            // The sunrise and sunset rows are looked up on every call instead of being cached.
            // They are made visible for daily items, because the hourly branch hides them and the
            // reused view keeps that state.
            LinearLayout llSunrise = itemView.findViewById(R.id.ll_sunrise);
            llSunrise.setVisibility(View.VISIBLE);
            LinearLayout llSunset = itemView.findViewById(R.id.ll_sunset);
            llSunset.setVisibility(View.VISIBLE);

            // The day label is made visible but is set to an empty string further down; the date
            // goes into itemDateText instead.
            itemDayText.setVisibility(View.VISIBLE);
            itemTempLayout.setVisibility(View.GONE);
            itemMinMaxTempLayout.setVisibility(View.VISIBLE);

            // For daily items the apparent temperature shown is the day's maximum apparent value.
            // The unit letter in itemTempTypeText is written only in the hourly branch, so it
            // keeps its previous text here.
            if (isFahrenheit(context)) {
                itemApparentTempText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTempText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTempText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                itemApparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                itemMaxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                itemMinTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }

            // Same precipitation rule as the details popup, but the format allows at most five
            // decimals.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Same pressure unit choices and fallback as the details popup, applied to the day's
            // value.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // Same wind unit choices and mile fallback as the current-conditions popup. The
            // direction is not appended here because it has its own text view.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toMs(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toKnot(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toFts(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            StringBuilder uvi = new StringBuilder();
            uvi.append((int) (dataDay.getUvIndex())).append(" ");
            uvi.append("(").append(WeatherUtils.getUvIndexLevel(context, dataDay.getUvIndex())).append(")");
            itemUvIndexText.setText(uvi.toString());

            // Item percentages have a space before the sign, so 0.47 shows as "47 %".
            itemCloudCoverText.setText(Math.round(dataDay.getCloudCover() * 100) + " %");
            // The date label comes from WeatherUtils.formatDay using the timeZone name. The time
            // row formats the same timestamp with timeOffset and the pattern returned by
            // getDateFormat.
            String day = WeatherUtils.formatDay(dataDay.getTime(), timeZone, context);

            itemSummaryText.setText(WeatherUtils.translateSummary((dataDay.getSummary()), context));
            itemDayText.setText("");
            itemDateText.setText(day);

            itemTimeText.setText(DateHelper.formatWithOffset(dataDay.getTime() * 1000, timeOffset, WeatherUtils.getDateFormat(context)));

            itemHumidityText.setText(String.valueOf(Math.round(dataDay.getHumidity() * 100)) + " %");
            // The single temperature text is hidden even though its layout is already gone. The
            // hourly branch sets it visible again explicitly.
            itemTempText.setVisibility(View.GONE);

            // Same 12-hour choice as in the details popup, applied to the day's own sunrise and
            // sunset.
            if (!isTwelveHour(context)) {
                itemSunriseText.setText(DateHelper.formatWithOffset(dataDay.getSunriseTime() * 1000, timeOffset, "HH:mm"));
            } else {
                itemSunriseText.setText(DateHelper.formatWithOffset(dataDay.getSunriseTime() * 1000, timeOffset, "hh:mm a"));
            }

            if (!isTwelveHour(context)) {
                itemSunsetText.setText(DateHelper.formatWithOffset(dataDay.getSunsetTime() * 1000, timeOffset, "HH:mm"));
            } else {
                itemSunsetText.setText(DateHelper.formatWithOffset(dataDay.getSunsetTime() * 1000, timeOffset, "hh:mm a"));
            }

            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
            // Daily items parse their own moon phase string. Nothing catches a bad value here, so
            // the method stops before any dialog is built.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));

            // Same rule as the details popup: the label is dropped when there is no type, and the
            // probability is truncated, so "0.25" shows "25%".
            StringBuilder sb = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, dataDay.getPrecipType()))
                sb.append("(").append(WeatherUtils.getPrecipTypeLabel(context, dataDay.getPrecipType())).append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(" ").append(0);
            }
            sb.append("%");
            itemChanceOfRainText.setText(sb.toString().trim());


            // Ozone is shown exactly as the getter returns it, with the Dobson label and no
            // rounding.
            itemOzoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));

            // Same "Humid" icon override as the other popups, applied to the untranslated day
            // summary.
            iconToLoad = WeatherUtils.getWeatherIcon(dataDay.getIcon());
            if (dataDay.getSummary().contains("Humid")) {
                iconToLoad = R.drawable.humidity;
            }


        } else if (dataHour != null) {
            // The hourly variant hides the sunrise, sunset and min/max rows and shows the single
            // temperature with its unit letter. This reverses whatever a daily call left visible.
            LinearLayout llSunrise = itemView.findViewById(R.id.ll_sunrise);
            llSunrise.setVisibility(View.GONE);
            LinearLayout llSunset = itemView.findViewById(R.id.ll_sunset);
            llSunset.setVisibility(View.GONE);

            itemDayText.setVisibility(View.GONE);
            itemTempLayout.setVisibility(View.VISIBLE);
            itemTempText.setVisibility(View.VISIBLE);
            itemMinMaxTempLayout.setVisibility(View.GONE);

            // The hourly values use the same Fahrenheit-or-converted rule, and the unit letter is
            // set to match.
            if (isFahrenheit(context)) {
                itemDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                itemApparentTempText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTempText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                itemTempTypeText.setText("F");

            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                itemApparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                itemTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                itemTempTypeText.setText("C");
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toKmh(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toMs(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toKnot(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.toFts(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            StringBuilder uvi = new StringBuilder();
            uvi.append((int) (dataHour.getUvIndex())).append(" ");
            uvi.append("(").append(WeatherUtils.getUvIndexLevel(context, dataHour.getUvIndex())).append(")");
            itemUvIndexText.setText(uvi.toString());

            // The time row shows only the hour. The date row below uses
            // DateHelper.formatDateWithOffset with the same millisecond timestamp and offset.
            if (!isTwelveHour(context)) {
                itemTimeText.setText(DateHelper.formatWithOffset(dataHour.getTime() * 1000, timeOffset, "HH:mm"));
            } else {
                itemTimeText.setText(DateHelper.formatWithOffset(dataHour.getTime() * 1000, timeOffset, "hh:mm a"));
            }

            itemSummaryText.setText(WeatherUtils.translateSummary((dataHour.getSummary()), context));
            itemDateText.setText(DateHelper.formatDateWithOffset(context, dataHour.getTime() * 1000, timeOffset));
            itemCloudCoverText.setText(String.valueOf(Math.round(dataHour.getCloudCover() * 100)) + " %");
            itemHumidityText.setText(String.valueOf(Math.round(dataHour.getHumidity() * 100)) + " %");
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));

            // Hourly items use the caller-supplied moonPhase string. A null or non-numeric value
            // throws out of the method.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

            // Unlike the daily branch, the bracketed label is always included, as in the
            // current-conditions popup.
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(WeatherUtils.getPrecipTypeLabel(context, dataHour.getPrecipType())).append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(" ").append(0);
            }
            sb.append("%");
            itemChanceOfRainText.setText(sb.toString().trim());

            itemOzoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
            iconToLoad = WeatherUtils.getWeatherIcon(dataHour.getIcon());

            if (dataHour.getSummary().contains("Humid")) {
                iconToLoad = R.drawable.humidity;
            }
        }

        // The icon is applied after either branch. The view is then detached from its old parent
        // before setContentView, which would fail on a view that still has one.
        itemWeatherIcon.setImageResource(iconToLoad);
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeAllViews();
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(itemView);
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        // Rebound on every call for the same reason as in the other popups: the reused close
        // control must target the newly created dialog.
        itemCloseButton.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }

        });
    }

    /**
     * The flag is stored as a string. parseBoolean returns true only for "true" (ignoring case),
     * so a missing or other value means 24-hour time. It is read on each call, so a changed
     * setting applies to the next popup.
     */
    public boolean isTwelveHour(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /**
     * Same string-stored flag. Anything other than "true" means Celsius, so temperatures are
     * converted with fahrenheitToCelsius by default.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }
}
