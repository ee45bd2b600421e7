/*
 * Formats chart values as whole numbers and appends a degree-style suffix character on Lollipop
 * and newer.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RoundedValueFormatter implements IValueFormatter {

    private Context context;

    public RoundedValueFormatter(Context context){
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder strBuilder = new StringBuilder();
        // Math.round on a float rounds half up to an int: 21.5 gives 22 and -0.5 gives 0. So on
        // Lollipop 21.5 shows as 22 followed by the suffix.
        strBuilder.append(Math.round(value));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            strBuilder.append("ᵒ");

        return strBuilder.toString().trim();
    }
}
