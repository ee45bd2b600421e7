/*
 * Fills a RecyclerView with hourly rows. onCreateViewHolder inflates item_hour_view into an
 * HourHolder, and bindHour writes each DataHour's weather icon, rounded temperature, time label
 * and precipitation chance with its icon. The time goes through DateHelper.formatWithOffset with
 * the offset given to the constructor, in 24-hour or 12-hour style as chosen by use12Hour.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ToggleListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemClickListener;

import java.util.ArrayList;

/**
 * Binds one row per DataHour. Each row shows the time, a summary icon, the temperature and the
 * precipitation chance. Temperatures follow the same Fahrenheit or converted rule as the daily rows.
 */
public class HourViewAdapter extends RecyclerView.Adapter<HourViewAdapter.HourHolder> {

    private ArrayList<DataHour> hours;
    protected Context           context;
    private boolean use12Hour;
    private boolean             fahrenheit;
    private ToggleListener      listener;
    /**
     * The constructor always overwrites this zero default. The value is passed to
     * DateHelper.formatWithOffset for every time label.
     */
    private   int timeZoneOffset = 0;
    private ItemClickListener hourListener;

    /**
     * Caches the child views of one inflated item_hour_view row, so a recycled row is rebound
     * without new lookups.
     */
    public class HourHolder extends RecyclerView.ViewHolder {

        public  TextView  hourLabel;

        public  TextView  temperatureText;
        public  ImageView summaryIcon;
        public  TextView  rainPercentText;
        public  ImageView rainIcon;
        private LinearLayout hourLayout;

        public HourHolder(View itemView) {
            super(itemView);

            hourLabel = (TextView)itemView.findViewById(R.id.tvHourItem);
            temperatureText = (TextView)itemView.findViewById(R.id.tvTemperature);
            summaryIcon = (ImageView)itemView.findViewById(R.id.iv_hourly_summary);
            rainPercentText = (TextView)itemView.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = (ImageView)itemView.findViewById(R.id.iv_hourly_rain_probability);
            hourLayout = (LinearLayout)itemView.findViewById(R.id.ll_hour);
        }
    }

    public HourViewAdapter(Context context, ArrayList<DataHour> dataHours, int offset, boolean fahrenheit, boolean use12Hour, ToggleListener listener, ItemClickListener hourListener) {

        this.context = context;
        this.timeZoneOffset = offset;
        this.hours   = dataHours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.listener = listener;
        this.hourListener = hourListener;
    }

    @Override
    public HourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHourHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HourHolder viewHolder, int position) {
        bindHour(viewHolder, position);
    }

    public HourHolder createHourHolder(ViewGroup parent, int type) {

        View itemView = LayoutInflater.from(parent.getContext())
                             .inflate(R.layout.item_hour_view, parent, false);

        HourHolder holder = new HourHolder(itemView);
        return holder;
    }

    public void bindHour(HourHolder holder, int position) {

        DataHour hour = hours.get(position);
        final int imgId = WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon());
        holder.summaryIcon.setImageResource(imgId);

        if (fahrenheit) {
            // In Fahrenheit mode the stored value is shown as is. Otherwise it is converted, then
            // rounded to a whole number.
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            // Conversion happens before rounding, so the label is the nearest whole converted
            // degree, not a conversion of an already rounded value.
            holder.temperatureText.setText(String.valueOf(Math.round(
                        WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }

        if (!use12Hour) {
            // getTime is scaled by 1000L from seconds to milliseconds. The long literal keeps the
            // product in long arithmetic.
            holder.hourLabel.setText(DateHelper.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // hh is the hour from 01 to 12 padded to two digits and a is the AM/PM marker, so
            // 15:05 prints as 03:05 PM in an English locale.
            holder.hourLabel.setText(DateHelper.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }
        StringBuilder builder    = new StringBuilder();
        int           percentage = 0;
        try {
            // This follows the daily rows: null counts as 0, and the fraction is scaled by 100 and
            // truncated, so "0.25" gives 25.
            percentage = (int)(Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()) * 100);
            builder.append(percentage);
        } catch (NumberFormatException nfe) {
            // A probability that does not parse shows as 0% rather than leaving the old text of a
            // recycled row.
            builder.append("0");
        }
        builder.append("%");
        // The icon comes from the precipitation type alone, whether or not the probability parsed.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(hour.getPrecipType()));

        holder.rainPercentText.setText(builder.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
