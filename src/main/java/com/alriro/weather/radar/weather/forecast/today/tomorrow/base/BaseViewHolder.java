/*
 * RecyclerView holder whose setPosition stores the adapter position and then immediately calls the
 * subclass's bindData, so the position is always set before binding.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View v) {
        super(v);
    }

    public void setPosition(int position) {
        this.position = position;
        bindData();
    }

    protected abstract void bindData();
}
