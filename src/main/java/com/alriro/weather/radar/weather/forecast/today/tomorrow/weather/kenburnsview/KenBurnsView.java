/*
 * An ImageView that adds only the constructor used when it is inflated from XML attributes.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The lock screen's background picture.
 */
public class KenBurnsView extends ImageView {
    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
