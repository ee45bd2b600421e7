package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.s;

import java.util.List;

/**
 * One page per entry in guides. The list is kept by reference, not copied.
 */
public class GuidePagerAdapter extends s {
    List<GuideStep2> guides;

    public GuidePagerAdapter(FragmentManager fm, List<GuideStep2> guides) {
        super(fm);
        this.guides = guides;
    }

    @Override
    public Fragment a(int position) {
        // A new page fragment is built for the step at position.
        return PagerWidgetGuideItem.newInstance(guides.get(position));
    }


    @Override
    public int b() {
        return guides.size();
    }
}
