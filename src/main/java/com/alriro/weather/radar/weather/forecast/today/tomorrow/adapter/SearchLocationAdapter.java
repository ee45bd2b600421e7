/*
 * Adapts a list of Address search results to a ListView, showing each formatted address and
 * reporting the tapped position to the ItemCheckListener. Row views are reused through a
 * SearchViewHolder stored in the view's tag.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemCheckListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private ItemCheckListener clickListener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, ItemCheckListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int pos) {
        return addresses.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids are not stable across list changes.
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder = null;
        // Only a new row looks up its child views; a reused row takes them from its tag, which
        // must be the holder set here.
        if (convertView == null) {
            holder = new SearchViewHolder();
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }
        Address info = addresses.get(position);
        holder.addressText.setText(info.getFormatted_address());
        // The listener is replaced on every call so a reused row reports its current position; the
        // third argument is always false.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemChecked(view, position, false);
            }
        });
        return convertView;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
