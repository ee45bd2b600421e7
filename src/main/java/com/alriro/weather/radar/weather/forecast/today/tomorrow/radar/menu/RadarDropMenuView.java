/*
 * Drop-down widget that lists radar types in a two-column grid and records the user's choice.
 * Construction inflates the layout, loads the types from WeatherRepository, restores the stored
 * selection and builds the adapter. The adapter reports clicks back through onTypeSelected. That
 * method persists the choice, moves the highlight and forwards the type to the RadarTypeListener.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.base.BaseWidget;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar.RadarType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.RadarTypeListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.adapter.RadarTypeAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.data.WeatherRepository;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Radar type drop menu
 */
public class RadarDropMenuView extends BaseWidget implements DropMenuListener {

    private RecyclerView recyclerView;
    private View menuView;
    private List<RadarType> radarTypes = new ArrayList<>();
    private RadarTypeAdapter adapter;
    private RadarTypeListener listener;
    private String selectedType = "";
    private Context context;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        // context must be assigned before setUp, which reads this field rather than the
        // constructor argument.
        this.context = context;
        setUp();
    }

    public void setUp() {
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);

        // refreshView needs menuView, radarTypes and selectedType, so it must follow both the
        // inflate and the load.
        loadRadarTypes();
        refreshView();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(WeatherRepository.getRadarTypes(context));

        selectedType = PreferenceHelper.getRadarType(context);
        // With no stored choice the first type becomes the default and is saved; an empty type
        // list makes radarTypes.get(0) throw IndexOutOfBoundsException.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void refreshView() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = (RecyclerView) menuView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTypeSelected(RadarType type) {
        // When offline only a toast is shown: the stored choice, the highlight and the listener
        // all stay as they were.
        if(!UtilsLib.isNetworkConnect(context)){
            UtilsLib.showToast(context,
                    context.getString(R.string.network_not_found));
        }else {
            // Picking the type that is already selected still saves it and notifies the listener
            // again.
            selectedType = type.type;
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            listener.onRadarTypeSelected(type);
        }

    }
}
