/*
 * A SeekBar that acts on release: reaching the maximum calls the unlock listener, and anything
 * less snaps back to 0. It registers itself as its own change listener, so a later
 * setOnSeekBarChangeListener call replaces this behaviour.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide to unlock: letting go at the end of the bar unlocks, anywhere else slides it back.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private OnUnlockListener listener;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // With no listener set, even a full slide resets the bar.
        if (getProgress() >= getMax() && listener != null) {
            listener.onUnlock();
        } else {
            reset();
        }
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
