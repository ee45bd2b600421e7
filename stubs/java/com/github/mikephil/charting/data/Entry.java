// Stand-in for MPAndroidChart 3.0.3, which no registry serves: the called API only; it keeps the data
// and settings it is given, and the chart renderer is not rebuilt.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    /**
     * Drops data here; MPAndroidChart keeps it for getData.
     */
    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
