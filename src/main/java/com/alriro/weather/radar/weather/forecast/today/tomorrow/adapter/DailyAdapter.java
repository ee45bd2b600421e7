/*
 * Fills a RecyclerView with daily forecast rows. onCreateViewHolder inflates item_day into a
 * DayHolder that caches its views, and onBindViewHolder hands each position to bindDay. bindDay
 * reads the DataDay at that position and writes the day label, weather icon, rounded minimum and
 * maximum, and precipitation chance. Temperatures appear as stored when fahrenheit is set and go
 * through WeatherUtils.fahrenheitToCelsius otherwise. When an ItemCheckListener is supplied, the
 * day label is underlined and a tap on it reports the row position.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ToggleListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemCheckListener;

import java.util.ArrayList;

/**
 * Binds one row per DataDay. Each row shows a day label, a summary icon, the minimum and maximum
 * temperature in the unit chosen by fahrenheit, and the precipitation chance with its icon.
 */
public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DayHolder> {

    /**
     * Stored as passed, not copied. bindDay indexes it by adapter position and getItemCount
     * returns its size.
     */
    private ArrayList<DataDay> days;
    protected Context         context;
    private String            timeZone;
    private boolean           fahrenheit;
    private ToggleListener    callback;
    private ItemCheckListener itemClickListener;

    /**
     * Looks up the row's child views once per inflated item_day layout, so rebinding a recycled
     * row does not search the view tree again.
     */
    public class DayHolder extends RecyclerView.ViewHolder {

        public TextView  dayLabel;
        public TextView  minTempText;
        public TextView  maxTempText;

        public TextView  rainPercentText;
        public ImageView rainIcon;
        public ImageView dayIcon;
        public RelativeLayout dayLayout;

        public DayHolder(View itemView) {
            super(itemView);

            dayLabel = (TextView)itemView.findViewById(R.id.tvDayItem);

            minTempText = (TextView)itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView)itemView.findViewById(R.id.tvMaxTemperature);
            rainPercentText = (TextView)itemView.findViewById(R.id.tv_rain_probability);
            rainIcon = (ImageView)itemView.findViewById(R.id.iv_rain_probability);
            dayIcon = (ImageView)itemView.findViewById(R.id.ivIconDay);
            dayLayout = (RelativeLayout)itemView.findViewById(R.id.rl_day);
        }
    }

    public DailyAdapter(Context context, ArrayList<DataDay> dataDays, String timeZone, boolean fahrenheit, ToggleListener callback, ItemCheckListener itemClickListener) {

        this.context = context;
        this.days    = dataDays;
        this.timeZone = timeZone;
        this.fahrenheit = fahrenheit;
        this.callback = callback;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createDayHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DayHolder viewHolder, int position) {

        bindDay(viewHolder, position);
    }

    public DayHolder createDayHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout parameters of the row resolve against it.
        View itemViewDay = LayoutInflater.from(parent.getContext())
                             .inflate(R.layout.item_day, parent, false);
        DayHolder dayHolder = new DayHolder(itemViewDay);
        return dayHolder;
    }

    public void bindDay(DayHolder dayHolder, final int position) {

        DataDay day = days.get(position);
        // The weekday is taken in the place's time zone.
        String label = WeatherUtils.formatDay(day.getTime(), timeZone, context);
        // The underline marks the label as tappable only when a listener exists, matching the
        // click handler added at the end of bindDay. Both paths set the text on every bind, so a
        // recycled row never keeps stale text.
        if (itemClickListener != null) {
            // The overload that takes a flag exists from API 24 (N); older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayHolder.dayLabel.setText(Html.fromHtml("<u>" + label + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                dayHolder.dayLabel.setText(Html.fromHtml("<u>" + label + "</u>"));
            }
        } else {
            dayHolder.dayLabel.setText(label);
        }

        final int imgId = WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon());
        dayHolder.dayIcon.setImageResource(imgId);

        // Math.round rounds halves upward, so 71.5 becomes 72 and -3.5 becomes -3.
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());

        // Fahrenheit mode shows the raw values unchanged, as the stored temperatures are in
        // Fahrenheit. fahrenheitToCelsius supplies the Celsius figures.
        long maxTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // Pick the degree unit according to the fahrenheit flag.
        if (fahrenheit) {
            // ---------------------------------------------------------------- Fahrenheit Info Col
            dayHolder.minTempText.setText(maxTemp >= 10 || maxTemp < 0 ? "" + Math.round(day.getTemperatureMin())
                        : "" + Math.round(day.getTemperatureMin()));
            // Whichever way the condition goes, the label gets the rounded stored maximum, so 48.6
            // shows as 49, written as a bare number with no degree sign.
            dayHolder.maxTempText.setText(minTemp >= 10 || minTemp < 0 ? "" + Math.round(day.getTemperatureMax())
                        : "" + Math.round(day.getTemperatureMax()));
        } else {
            // ---------------------------------------------------------------- Celsius Info Col
            dayHolder.maxTempText.setText(maxTempC >= 10 || maxTempC < 0 ? "" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())) : "" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            // The raw minimum is converted first and rounded once at the end, so no rounding error
            // carries into the conversion.
            dayHolder.minTempText.setText(minTempC >= 10 || minTempC < 0 ? "" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())) : "" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
        }
        dayHolder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(day.getPrecipType()));
        StringBuilder builder    = new StringBuilder();
        int           percentage = 0;
        try {
            // The probability arrives as a fractional string, is scaled to percent and is
            // truncated by the int cast, so "0.5" gives 50. A null value is treated as "0".
            percentage = (int)((Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability())) * 100);
            builder.append(percentage);
        } catch (NumberFormatException nfe) {
            // Text that does not parse as a float shows as 0%. The exception is thrown before
            // anything is appended, so the builder holds only this zero.
            builder.append("0");
        }
        builder.append("%");
        dayHolder.rainPercentText.setText(builder.toString());
        // The lambda captures the position from bind time and passes it with false as the third
        // argument.
        if (itemClickListener != null) {
            dayHolder.dayLabel.setOnClickListener(view -> {
                if (itemClickListener!=null)
                itemClickListener.onItemChecked(view, position, false);
            });
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
