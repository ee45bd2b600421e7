/*
 * A ViewPager whose swiping can be switched off, and which logs or swallows exceptions from page
 * changes and touch handling instead of letting them propagate. Each touch reads the pagingEnabled
 * flag, so setPagingEnabled takes effect from the next event, while setCurrentItem still moves
 * pages from code when paging is off.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so a new pager swipes like a plain ViewPager.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public void setCurrentItem(int item) {
        // Exceptions thrown by the superclass page change are logged through DebugLog and not
        // rethrown.
        try {
            super.setCurrentItem(item);
        } catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e){
            DebugLog.loge(e);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Touches go to the superclass only when paging is on, there are children, and the
            // adapter is absent or has pages. Otherwise, or if the superclass throws,
            // false is returned and the event passes on.
            if (this.pagingEnabled)
                if (getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0))
                    return super.onTouchEvent(event);
        } catch (Exception ignore){

        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Uses the same guard as onTouchEvent. Returning false means the pager never takes
            // over a gesture, so its children keep receiving it.
            if (this.pagingEnabled)
                if (getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0))
                    return super.onInterceptTouchEvent(event);
        } catch (Exception ignore){

        }

        return false;
    }
}
