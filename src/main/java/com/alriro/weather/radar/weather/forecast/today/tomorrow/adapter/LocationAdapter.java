/*
 * Lists saved addresses in two modes. Normally a row tap goes to the ItemCheckListener and the
 * row's delete icon removes that one address after a confirmation dialog. In selection mode the
 * delete icon is hidden, a tap toggles the row's formatted address in selectedAddresses and
 * highlights it, and a confirmed delete removes every selected address. Selection is kept by
 * formatted address string, so rows with the same string are selected together, and the owner
 * learns of deletions through OnDeleteListener.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemCheckListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter {
    private boolean selectionMode = false;
    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();
    private ItemCheckListener clickListener;
    private OnDeleteListener deleteListener;
    /**
     * Holds formatted address strings, not positions; the list object is shared with whoever set
     * or read it, so clearing it here clears theirs too.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, ItemCheckListener clickListener, OnDeleteListener deleteListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.clickListener = clickListener;
        this.deleteListener = deleteListener;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        // Switching mode in either direction drops the selection and rebinds every row.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = (ImageView) itemView.findViewById(R.id.ivDelete);
            container = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    public LocationViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    public void bindItem(LocationViewHolder holder, final int position) {
        // Reset to fully transparent first because holders are recycled; without it a highlight
        // from an earlier row would stay.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        // Both listeners capture the position of this bind; deleteAt calls notifyItemRangeChanged
        // so later rows are rebound with their new positions.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(position);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    toggleAddress(addresses.get(position).getFormatted_address());
                } else {
                    clickListener.onItemChecked(view, position, false);
                }
            }
        });
    }

    private void toggleAddress(String address) {
        if (selectedAddresses.contains(address))
            selectedAddresses.remove(address);
        else
            selectedAddresses.add(address);
        // A full refresh repaints the highlight on every row that shares this address.
        notifyDataSetChanged();
    }

    public void confirmDelete(final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.dialog_delete_address);
        alertDialog.setMessage(R.string.dialog_msg_delete_address);
        alertDialog.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mode is read when the delete button is pressed, not when the dialog was
                // opened.
                if (selectionMode) {
                    deleteSelected();
                } else {
                    deleteAt(position);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    private void deleteSelected() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            // Deletes from storage by address string only; this adapter's own list is not changed
            // here, only the listener is told.
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        deleteListener.onListChanged();
    }

    private void deleteAt(final int position) {
        try {
            // The same index is removed from the in-memory list and passed to
            // Preference.removeDataBase, so it must name the same entry in both; any exception
            // skips the remaining steps, including the listener call.
            addresses.remove(position);
            Preference.removeDataBase(context, position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, addresses.size());
            deleteListener.onListChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LocationViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Called after a single or bulk delete so the owner can reload or react.
     */
    public interface OnDeleteListener {
        void onListChanged();
    }
}
