/*
 * A TextView with only the layout-inflation constructor, so it can be built from XML but not from
 * a Context alone.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The news card's large temperature text.
 */
public class TextViewIos extends TextView {
    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
