/*
 * Fills a RecyclerView with item_hourly rows. bindHourly sets each DataHour's weather icon, a
 * precipitation percentage with a rain or snow icon, and a time label whose width depends on the
 * clock style. The rain chance row is hidden whenever the probability cannot be read. Each row
 * reports touches to the ItemClickListener with its position and taps to the ToggleListener. Touch
 * events arrive before the click they produce, so the touch callback runs first.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyHolder> {
    private ArrayList<DataHour> hours;
    protected Context           context;
    private ItemClickListener touchListener;
    private ToggleListener clickListener;
    private   int timeZoneOffset = 0;
    public int selectedPosition=0;
    private boolean use12Hour;
    private boolean             fahrenheit;

    public class HourlyHolder extends RecyclerView.ViewHolder {

        public ImageView iconImage;
        public TextView rainValueText;
        public  TextView hourLabel;
        public LinearLayout rainChanceLayout;
        public ImageView rainIcon;
        private LinearLayout hourLayout;

        public HourlyHolder(View itemView) {
            super(itemView);

            hourLabel = itemView.findViewById(R.id.tvHourItem);
            iconImage = itemView.findViewById(R.id.ivIconHourly);
            rainValueText = itemView.findViewById(R.id.tvRainChanceValue);
            rainIcon = itemView.findViewById(R.id.ivIconRainChance);
            hourLayout = itemView.findViewById(R.id.ll_hour);
            rainChanceLayout = itemView.findViewById(R.id.llRainChance);
        }
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> dataHours, int offset, boolean fahrenheit, boolean use12Hour, ToggleListener listener, ItemClickListener touchListener) {

        this.context = context;
        this.timeZoneOffset = offset;
        this.hours   = dataHours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = listener;
        this.touchListener = touchListener;
    }

    @Override
    public HourlyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHourlyHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HourlyHolder viewHolder, int position) {
        bindHourly(viewHolder, position);
    }

    public HourlyHolder createHourlyHolder(ViewGroup parent, int type) {

        View itemView = LayoutInflater.from(parent.getContext())
                             .inflate(R.layout.item_hourly, parent, false);

        return new HourlyHolder(itemView);
    }

    public void bindHourly(HourlyHolder holder, final int position) {
        DataHour hour = hours.get(position);
        // The icon is chosen from the icon code alone. A summary that contains "humid" in any
        // letter case, such as "Humid and Overcast", then replaces it with the humidity drawable.
        int imgId = WeatherUtils.getWeatherIcon(hour.getIcon());
        if(hour.getSummary().toLowerCase().contains("humid"))
        {
            imgId=R.drawable.humidity_min;
        }
            holder.iconImage.setImageResource(imgId);

        try {
            // Math.round scales the fraction to the nearest percent, so "0.375" gives 38 because
            // 37.5 rounds up.
            int percent1 = Math.round(Float.parseFloat(hour.getPrecipProbability())*100);

            String percentage = percent1+"%";
            holder.rainValueText.setText(percentage);
            // Only a type equal to "snow", ignoring case, selects the snow icon. A null or any
            // other type gets the rain icon.
            if(hour.getPrecipType()!= null && hour.getPrecipType().toLowerCase().equals("snow"))
            {
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            }
            else {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Visibility is set on every successful bind because a recycled row may have been
            // hidden by an earlier bind.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception nfe) {
            // Any failure hides the whole rain chance row instead of showing a value. This
            // includes a null probability, which makes Float.parseFloat throw
            // NullPointerException, and a malformed one.
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The existing params object is changed in place and set back below, so the new width
        // takes effect.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.hourLabel.getLayoutParams();
        if (!use12Hour) {
            layoutParams.width =UtilsLib.convertDPtoPixel(context,50);
            holder.hourLabel.setText(DateHelper.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // The 12-hour label is longer, so it gets 70dp instead of 50dp. It is lowercased and
            // its dots are removed, so "03:00 P.M." becomes "03:00 pm".
            layoutParams.width=UtilsLib.convertDPtoPixel(context,70);
            holder.hourLabel.setText(DateHelper.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }

        holder.hourLabel.setLayoutParams(layoutParams);
        // A tap always reports false as the toggle value. If there is no ToggleListener, a tap
        // does nothing.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickListener!=null)
                {
                    clickListener.onToggled(view,false);
                }
            }
        });
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Runs for every touch event on the row, including down, move and up, with the
                // position captured at bind time. Returning false leaves the event unconsumed, so
                // the click listener above still receives the tap.
                touchListener.onItemClick(view,position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
