/*
 * Supplies a view pager with one PagerWidgetGuideItem per entry of the GuidePage list.
 * FragmentStatePagerAdapter builds each page from its index and may destroy and rebuild pages
 * during swiping.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {
    List<GuidePage> guides;

    public GuidePagerAdapter(FragmentManager fm, List<GuidePage> guides) {
        super(fm);
        this.guides = guides;
    }

    @Override
    public Fragment getItem(int position) {
        return PagerWidgetGuideItem.newInstance(guides.get(position));
    }


    @Override
    public int getCount() {
        return guides.size();
    }
}
