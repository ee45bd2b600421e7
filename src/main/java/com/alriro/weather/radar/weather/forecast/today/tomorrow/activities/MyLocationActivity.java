/*
 * Shows the saved places in a list and lets the user open one, add one through
 * SearchLocationActivity, delete a selection, and switch current-location weather on or off. The
 * place list is read from Preference at start. It is read again after a search returns, and in
 * delete mode after onListChanged. Those rereads and the toggle each refresh the widgets and, when
 * the ongoing notification is enabled, restart NotificationService. A shared changed flag is set
 * by these paths and is sent back to the caller as an extra when the screen closes.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.LocationAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.NotificationService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemCheckListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.OnDeleteListener, ItemCheckListener {

    private LinearLayout bannerLayout;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editLocationIcon;
    private ImageView deleteLocationIcon;
    private RecyclerView recyclerView;
    private LocationAdapter locationAdapter;
    private Address currentAddress;
    /**
     * The same list object is handed to LocationAdapter. When places are read again this field is
     * replaced rather than mutated, so each reread is followed by building a new adapter.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Tells whether rows offer selection for deletion. The delete icon's handler reads it, and it
     * is passed to every new LocationAdapter.
     */
    private boolean deleteMode = false;
    private boolean currentLocationEnabled = false;
    /**
     * Set by the toggle, by a returning search and by onListChanged. When it is true, the closing
     * result carries KEY_ADDRESS_LIST_BE_CHANGED.
     */
    private boolean changed = false;

    Toolbar toolbar;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is attached again on every resume, not only once in onCreate.
        refreshBanner();
    }

    private void refreshBanner() {
        if (BuildFlags.releaseMode) AdHelper.attachAdView(bannerLayout, WeatherStateHolder.dialogBanner);
    }

    private void initViews() {
        // Get data from database
        addresses = Preference.getAddressList(this);

        // A null or empty stored list is replaced by a fresh ArrayList, so the code below can call
        // size() and isEmpty() without null checks.
        if (addresses == null || addresses != null && addresses.size() ==0)
            addresses = new ArrayList<>() ;

        if (addresses.size() > 0) {
            // The first stored place becomes the current address. With no places it stays null.
            currentAddress = addresses.get(0);
        }


        // Bind views
        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editLocationIcon = findViewById(R.id.iv_edit_location);
        deleteLocationIcon = findViewById(R.id.iv_delete_location);
        recyclerView = findViewById(R.id.rv_my_location);

        locationAdapter = new LocationAdapter(this, addresses, deleteMode, this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(locationAdapter);
        locationAdapter.notifyDataSetChanged();
        // The delete icon starts hidden and appears only after the edit icon turns on delete mode.
        deleteLocationIcon.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The toggle is set from the saved KEY_CURRENT_LOCATION value before the listener is
        // attached. This setChecked therefore neither marks the list changed nor writes the
        // preference again.
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationEnabled);

        currentLocationToggle.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changed = true;
                        if (isChecked) {
                            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                            currentLocationEnabled = true;
                        } else {
                            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                            currentLocationEnabled = false;
                        }

                        // Flags current-location weather for update, then refreshes widgets and
                        // the notification so they reflect the new setting at once.
                        PreferenceHelper.markForUpdate(getContext(),
                                ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        WeatherUtils.updateWidgets(getContext());
                        startNotificationService();
                    }
                }
        );

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPress();
            }
        });

        // Edit & delete mode on click
        editLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDeleteMode();
            }
        });

        deleteLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationAdapter != null) {
                    // Tapping delete with nothing selected only leaves delete mode and hides the
                    // delete icon. With a selection, the adapter is asked to confirm the deletion.
                    if (locationAdapter.isSelectionEmpty()) {
                        deleteMode = false;
                        deleteLocationIcon.setVisibility(View.GONE);
                        locationAdapter.setSelectionMode(false);
                    } else {
                        locationAdapter.confirmDelete(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the location search screen
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the only one onActivityResult acts on.
                startActivityForResult(intent, 115);
            }
        });
        // Selecting places to delete is offered while there are places.
        editLocationIcon.setVisibility(addresses.isEmpty() ? View.GONE : View.VISIBLE);
    }


    @Override
    public synchronized void finishActivity() {
        // Goes through the same checks as the toolbar back arrow, so this path also refuses to
        // close while no place is left and current location is off.
        handleBackPress();
    }

    /**
     * Reads the current-location flag and the stored list fresh instead of using the fields. For
     * example, after every place is deleted with current location off, addresses.size() is 0 and
     * currentLocationEnable is false, so a toast is shown and the screen stays open. Otherwise it
     * finishes with RESULT_OK.
     */
    private void handleBackPress() {
        boolean currentLocationEnable = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        List<Address> storedAddresses = Preference.getAddressList(getContext());
        if ((storedAddresses == null || (addresses != null && addresses.size() ==0)) && !currentLocationEnable){
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            if (changed)
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts. SearchLocationActivity finishes without setting a result when the
        // picked place is already saved, so that path changes nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 115:
                    changed = true;
                    addresses = Preference.getAddressList(this);
                    if (addresses == null || (addresses != null && addresses.size() ==0)) {
                        addresses = new ArrayList<>();
                    }
                    // Rows checked for deletion are read from the old adapter and handed to the
                    // new one. This way a selection made before adding a place survives the
                    // reload.
                    List<String> selectedAddresses = new ArrayList<>();
                    if (locationAdapter != null) {
                        selectedAddresses = locationAdapter.getSelectedAddresses();
                    }
                    locationAdapter = new LocationAdapter(this, addresses, deleteMode, this, this);
                    locationAdapter.setSelectedAddresses(selectedAddresses);
                    recyclerView.setAdapter(locationAdapter);
                    locationAdapter.notifyDataSetChanged();

                    // With no places there is nothing to edit or delete, so both icons are hidden.
                    if (addresses == null || (addresses != null && addresses.size() ==0)) {
                        editLocationIcon.setVisibility(View.GONE);
                        deleteLocationIcon.setVisibility(View.GONE);
                    }
                    WeatherUtils.updateWidgets(getContext());
                    startNotificationService();
                    break;
            }
        }
    }

    /**
     * Restarts the service only when the ongoing notification setting is on.
     */
    private void startNotificationService() {
        boolean ongoing = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (ongoing) {
            Intent notificationIntent = new Intent(this, NotificationService.class);
            startService(notificationIntent);
        }
    }

    /**
     * Does nothing if delete mode is already on. Otherwise it swaps the edit icon for the delete
     * icon, shows a hint, and puts the adapter into selection mode, creating the adapter if it is
     * missing.
     */
    private void enterDeleteMode() {
        if (!deleteMode) {
            deleteMode = true;
            editLocationIcon.setVisibility(View.GONE);
            deleteLocationIcon.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (locationAdapter == null) {
                locationAdapter = new LocationAdapter(this, addresses, deleteMode, this, this);
                recyclerView.setAdapter(locationAdapter);
            } else {
                locationAdapter.setSelectionMode(deleteMode);
            }
            locationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opening a place: position indexes addresses, and that place's formatted address goes back to
     * the caller with RESULT_OK. The changed marker is added when anything was edited before the
     * tap.
     */
    @Override
    public void onItemChecked(View view, int position, boolean checked) {
        switch (view.getId()) {
            case R.id.ll_my_location:
                Intent intentMyForecast = new Intent();
                if (changed)
                    intentMyForecast.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                intentMyForecast.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
                setResult(RESULT_OK, intentMyForecast);
                finish();
                break;
        }
    }

    /**
     * Reloads the list from storage and rebuilds the adapter only in delete mode; outside it,
     * addresses keeps its current contents. In both cases the list counts as changed, and widgets
     * and the notification are refreshed.
     */
    @Override
    public void onListChanged() {

        if (deleteMode) {
            addresses = Preference.getAddressList(getContext());

            locationAdapter = new LocationAdapter(this, addresses, deleteMode, this, this);
            recyclerView.setAdapter(locationAdapter);

        }
        changed = true;
        // An emptied list leaves nothing to select, so the edit and delete icons are hidden.
        if (addresses.size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
            deleteLocationIcon.setVisibility(View.GONE);
        }

        WeatherUtils.updateWidgets(getContext());

        startNotificationService();
    }
}
