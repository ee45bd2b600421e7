/*
 * Shows a list of widget entries, each as a card with a name, a preview image and a background
 * image, and reports a tap on any card to one listener. The adapter keeps the caller's list and
 * context. onBindViewHolder only passes the position on to the holder, whose setPosition reads
 * that entry and fills its views through loadPreviewImage. The listener learns only that some card
 * was tapped, not which one.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.base.BaseViewHolder;
import com.utility.DebugLog;

import java.util.List;

/**
 * Populates the list of available app widgets.
 * @see AppWidgetPreviewAdapter.ViewHolder
 */
public class AppWidgetPreviewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private Context context;
    private WidgetSelectListener listener;
    private List<GuideStep> widgets;

    public interface WidgetSelectListener {
        void onWidgetSelected();
    }

    public AppWidgetPreviewAdapter(Context context, List<GuideStep> widgets, WidgetSelectListener listener) {
        this.context = context;
        this.widgets = widgets;
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the item take the grid's layout params
        // while leaving attachment to the RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.item_app_widgets, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // All per-item work happens in the holder's setPosition override.
        holder.setPosition(position);

    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    /**
     * Loads a drawable by resource id with Glide at immediate priority, with no animation and the
     * same resource as placeholder, so the image appears at once. Any exception is logged and the
     * view is left as it was.
     */
    public void loadPreviewImage(Context mContext, final int resId, ImageView iv) {
        try {
            Glide.with(mContext)
                    .load(Integer.valueOf(resId))
                    .dontAnimate()
                    .placeholder(resId)
                    .priority(Priority.IMMEDIATE)
                    .into(iv);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public class ViewHolder extends BaseViewHolder {
        @BindView(R.id.iv_widget_preview)
        AppCompatImageView ivWidgetPreview;
        @BindView(R.id.iv_background_preview)
        AppCompatImageView ivBackgroundPreview;
        @BindView(R.id.tv_widget_name)
        TextView tvWidgetName;
        @BindView(R.id.card_view)
        CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void setPosition(int position) {
            super.setPosition(position);
            GuideStep widget = widgets.get(position);
            tvWidgetName.setText(widget.title);
            loadPreviewImage(context, widget.previewRes, ivWidgetPreview);
            loadPreviewImage(context, widget.backgroundRes, ivBackgroundPreview);
            // Each rebind replaces the card's previous listener, and with a null listener a tap
            // does nothing.
            cardView.setOnClickListener(view -> {
                if (listener != null)
                    listener.onWidgetSelected();
            });
        }

        @Override
        protected void bindData() {

        }
    }
}
