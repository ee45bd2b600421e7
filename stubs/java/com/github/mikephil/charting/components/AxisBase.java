// Stand-in for MPAndroidChart 3.0.3, which no registry serves: the called API only; it keeps the data
// and settings it is given, and the chart renderer is not rebuilt.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private float axisMaximum;
    private float axisMinimum;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setAxisLineColor(int color) {
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /**
     * Unset bounds read 0 here; MPAndroidChart computes them from the data.
     */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }
}
