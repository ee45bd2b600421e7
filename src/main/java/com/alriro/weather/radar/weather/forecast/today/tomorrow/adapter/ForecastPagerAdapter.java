/*
 * Pages one HomeFragment per saved Address in circular form: with two or more addresses two mirror
 * pages are added, page 0 showing the last address and page size + 1 the first, so swiping past
 * either end can wrap. Fragments are cached in a SparseArray keyed by page position, not by
 * address index, and are created on first request.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.HomeFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;

import java.util.ArrayList;

public class ForecastPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean circular = true;


    public ForecastPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        if (this.addresses == null) this.addresses = new ArrayList<>();
        resetFragments();
    }

    /**
     * Pre-fills a null slot for every page, using the same count rule as getCount.
     */
    private void resetFragments() {
        fragments.clear();
        int size = addresses.size();
        int count = size;
        if (size > 1 && circular) {
            count = count + 2;
        }
        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        final int realPosition = toAddressIndex(position);

        if (fragments.get(position) == null) {
            // The flag passed is false only for page 1, the first real page in circular mode.
            fragments.put(position, HomeFragment.newInstance(addresses.get(realPosition) , position != 1));
        }
        return fragments.get(position);
    }

    /**
     * With 3 addresses the 5 pages map as 0 to 2, 1 to 0, 2 to 1, 3 to 2 and 4 to 0; with a single
     * address page 0 maps to 0.
     */
    public int toAddressIndex(int position) {
        int lastAddressIndex = addresses.size() - 1;
        // first page is duplicate of last address, so we return last address
        if (position == 0) {
            return lastAddressIndex;

        } else if (position == lastAddressIndex + 2) {
            // last index is duplicate of 0 address
            return 0;
        } else {
            return position - 1;
        }
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        if (size > 1 && circular) {
            size = size + 2;
        }

        return size;
    }

    public void refreshPage(int position) {
        int size = addresses.size();
        // Mirror pages are skipped in circular mode; when there is no padding every page counts as
        // real.
        boolean isRealPage = getCount() == size || (position != 0 && position != size + 1);
        if (fragments.get(position) != null && isRealPage) {
            ((HomeFragment) fragments.get(position)).updateAdLayout();
        }
    }

    public void updatePage(int position) {
        boolean isRealPage = true;
        int addressPosition = 0;
        int size = addresses.size();
        if (getCount() == size) {
            addressPosition = position;
        } else if (position == 0) { // on circular mode, this case show the last address
            addressPosition = size - 1;
            isRealPage = false;
        } else if (position == size + 1) {  // on circular mode, this case show the first address
            addressPosition = 0;
            isRealPage = false;
        } else {
            addressPosition = position - 1;
        }

        // Mirror pages and pages whose fragment was never created are left alone; the second
        // argument is true only for the first address.
        if (fragments.get(position) != null && isRealPage) {
            HomeFragment home = (HomeFragment) fragments.get(position);
            home.setAddress(addresses.get(addressPosition), addressPosition == 0);
            home.updateAdLayout();
        }
    }

    /**
     * Unlike updatePage, this also sets the address on mirror pages and leaves the ad layout
     * alone; it always uses the circular mapping, which for a single address still gives page 0
     * address 0.
     */
    public void markPrimaryPage(int position) {
        int addressPosition;
        int size = addresses.size();
        if (position == 0) { // on circular mode, this case show the last address
            addressPosition = size - 1;
        } else if (position == size + 1) {  // on circular mode, this case show the first address
            addressPosition = 0;
        } else {
            addressPosition = position - 1;
        }

        if (fragments.get(position) != null) {
            HomeFragment home = (HomeFragment) fragments.get(position);
            home.setAddress(addresses.get(addressPosition), addressPosition == 0);
        }
    }

    public int getRealCount() {
        return addresses == null ? 0 : addresses.size();
    }

}
