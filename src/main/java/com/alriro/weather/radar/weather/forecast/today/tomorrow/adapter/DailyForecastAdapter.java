/*
 * Shows one row per DataDay: the short weekday name in the location's time zone, a weather icon,
 * and a rain or snow chance with its own icon. Tapping a row's day container reports that row's
 * position to the ItemCheckListener, if one was given.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemCheckListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    /**
     * Optional; when null, taps on rows do nothing.
     */
    private ItemCheckListener clickListener;

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayOfWeekText, rainChanceText;
        public ImageView summaryIcon, rainChanceIcon;
        public RelativeLayout dayContainer;
        public LinearLayout rainChanceContainer;

        public DailyViewHolder(View itemView) {
            super(itemView);
            dayOfWeekText = (TextView) itemView.findViewById(R.id.tv_day_of_week);
            summaryIcon = (ImageView) itemView.findViewById(R.id.iv_summary);
            dayContainer = (RelativeLayout) itemView.findViewById(R.id.rl_day_of_week);
            rainChanceText = (TextView) itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) itemView.findViewById(R.id.ivIconRainChance);
            rainChanceContainer = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }
    }

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone , ItemCheckListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.clickListener = clickListener;
    }

    public DailyViewHolder createHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false));
    }

    public void bindDay(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // getTime is in seconds and is scaled to milliseconds; the EEE pattern gives the
        // abbreviated day name, such as Mon, in timeZone.
        String formatedDay = WeatherUtils.formatTime(day.getTime() * 1000L, timeZone, "EEE");
        holder.dayOfWeekText.setText(formatedDay);
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));
        try {
            // The probability is a 0 to 1 fraction held as a string: 0.35 becomes 35.0, rounds to
            // 35 and shows 35%; a null probability shows 0%.
            holder.rainChanceText.setText("" + Math.round(Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()) * 100) + "%");
            // Only a precipType of snow, in any letter case, picks the snow icon; null or any
            // other type gets the rain icon.
            if(day.getPrecipType() != null && (day.getPrecipType().toLowerCase().equals("snow"))) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // An unparseable probability throws NumberFormatException, which hides the whole
            // rain-chance block for this row instead of showing a value.
            holder.rainChanceContainer.setVisibility(View.GONE);
        }
        // The listener is set again on each bind so it carries this bind's position; the third
        // argument is always false.
        holder.dayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickListener != null) {
                    clickListener.onItemChecked(view, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDay((DailyViewHolder) holder, position);
    }
}
