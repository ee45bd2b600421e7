/*
 * Binds each BarChartItem to a daily chart cell: the min and max temperatures as text, and an
 * image whose height is scaled to the item's progress out of its progressMax.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class ChartAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BarChartItem> items;

    public ChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {
        public TextView tempMin;
        public TextView tempMax;
        public ImageView chartImage;

        public ChartViewHolder(View itemView) {
            super(itemView);
            tempMax = (TextView) itemView.findViewById(R.id.tv_temp_max);
            tempMin = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartImage = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    public ChartViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    public void bindBarItem(ChartViewHolder holder, final int position) {
        StringBuilder minTemp = new StringBuilder();
        StringBuilder maxTemp = new StringBuilder();
        minTemp.append(" ").append(items.get(position).min);

        maxTemp.append(" ").append(items.get(position).max);

        // On Lollipop and later a small raised o (U+1D52) is appended as the degree mark; the
        // leading space added above is removed again by trim.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            minTemp.append("\u1d52");
            maxTemp.append("\u1d52");
        }

        holder.tempMin.setText(minTemp.toString().trim());
        holder.tempMax.setText(maxTemp.toString().trim());

        applyBarHeight(holder.chartImage, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBarItem((ChartViewHolder) holder, position);
    }

    private void applyBarHeight(View v, BarChartItem item) {
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            // Integer arithmetic, divided before multiplied: at 2 pixels per dp, 165 dp is 330 px,
            // so progressMax 10 and progress 7 give 330 / 10 * 7 = 231 px, while progressMax 100
            // and progress 50 give 3 * 50 = 150 px, not 165.
            params.height = UtilsLib.convertDPtoPixel(context, 165) / item.progressMax * item.progress;
            v.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }
}
