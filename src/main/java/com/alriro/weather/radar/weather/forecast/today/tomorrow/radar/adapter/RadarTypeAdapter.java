/*
 * Shows RadarType entries as menu rows and highlights the row whose type matches selectedType.
 * Each bind chooses the active or normal icon, background and text color for its row. It also
 * attaches a click listener that hands the row's RadarType to the DropMenuListener.
 * setSelectedType moves the highlight by rebinding every row.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar.RadarType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.menu.DropMenuListener;

import java.util.List;

/**
 * Adapter that show Radar types
 */
public class RadarTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<RadarType> radarTypes;
    private DropMenuListener listener;
    /**
     * Compared case-insensitively with each RadarType.type; a null value matches no row, so
     * nothing is highlighted.
     */
    private String selectedType;
    private Context context;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, DropMenuListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String type){
        this.selectedType = type;
        // The whole list is rebound because both the old and the new highlighted rows must change
        // appearance.
        notifyDataSetChanged();
    }


    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RadarTypeViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, which is what lets onBindViewHolder cast every holder to
        // RadarTypeViewHolder.
        return 0;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    public void bindItem(RadarTypeViewHolder holder, int position) {
        final RadarType type = radarTypes.get(position);

        holder.title.setText(type.title);

        // Each branch sets icon, background and text color, so a recycled holder never keeps the
        // previous row's look; e.g. with selectedType "rain", a type "RAIN" gets the active icon
        // and black text.
        if (type.type.equalsIgnoreCase(selectedType)) {
            holder.icon.setImageResource(type.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.icon.setImageResource(type.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.title.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Replaced on every bind so a recycled holder reports the type at its current position.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTypeSelected(type);
            }
        });
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        ViewGroup container;
        public RadarTypeViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.tv_type_map_radar);
            icon = (ImageView) view.findViewById(R.id.iv_type_map_radar);
            container = (ViewGroup) view.findViewById(R.id.view_type_radar_item);

        }
    }
}
