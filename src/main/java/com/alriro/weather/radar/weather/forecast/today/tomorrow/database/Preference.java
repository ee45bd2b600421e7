/*
 * Reads and writes the saved place list through PreferenceHelper as Gson JSON; every change loads
 * the whole list, edits that copy and writes all of it back.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.database;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The places the user saved, in the order they were added, stored as one JSON list.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // Nothing stored, or JSON that no longer fits, reads as an empty list, and the next save
        // then overwrites it.
        return list == null ? new ArrayList<>() : list;
    }

    private static void saveAddressList(Context context, ArrayList<Address> list) {
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void addDataBase(Context context, Address address) {
        ArrayList<Address> list = getAddressList(context);
        // There is no duplicate check, so adding the same place twice stores it twice.
        list.add(address);
        saveAddressList(context, list);
    }

    public static void removeDataBase(Context context, int position) {
        ArrayList<Address> list = getAddressList(context);
        // position indexes the saved list, not the pager, whose first page may be the current
        // place; an out-of-range position throws before anything is saved.
        list.remove(position);
        saveAddressList(context, list);
    }

    /**
     * Removes every saved place with this formatted address.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> list = getAddressList(context);
        for (int i = list.size() - 1; i >= 0; i--) {
            // formattedAddress must not be null; stored places without a name never match.
            if (formattedAddress.equals(list.get(i).getFormatted_address())) {
                list.remove(i);
            }
        }
        saveAddressList(context, list);
    }
}
