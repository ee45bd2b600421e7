/*
 * Draws a row of dots for the pages of the attached ViewPager, centred horizontally and vertically
 * in this view. The current page's dot is filled and the others are outlined. Every setter stores
 * its value and invalidates, so the change shows on the next draw. setViewPager also adds a
 * page-change listener, so each page selection causes a redraw.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager; the current page's circle is filled.
 */
public class CirclePageIndicatorLockScreen extends View {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default radius is 4 dp converted to pixels; with a density of 2 it becomes 8 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFFFFFF);
        fillPaint.setColor(0xFFFFFFFF);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until a pager with an adapter is attached, only the base view draws.
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        // Centres sit three radii apart, which leaves a gap of one radius between neighbouring
        // dots.
        float step = radius * 3;
        // Offsets the first centre so the whole row is centred: width 100, radius 4 and count 3
        // give step 12 and x = (100 - 24) / 2 = 38, so centres fall at 38, 50 and 62.
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, i == viewPager.getCurrentItem() ? fillPaint : strokePaint);
        }
    }
}
