/*
 * A dialog fragment where the user picks the temperature scale, 12- or 24-hour time, a date
 * format, and the wind speed, pressure and precipitation units. onCreateView inflates the layout,
 * wires the listeners and copies stored values into the fragment's fields and labels; onResume
 * sizes the window and reloads those values. Toggles and picker dialogs change only the fields and
 * labels, so nothing is persisted until Done runs saveSettings. saveSettings writes each value,
 * refreshes the shared formatters in WeatherStateHolder and the widgets, then leaves. Because
 * onResume reloads, any unsaved picks are replaced by the stored values whenever the fragment
 * resumes.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AlarmHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateFormats;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Pressure;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    /**
     * Views are looked up once in bindViews, and the pickers use them to show the current choice.
     */
    private View rootView, windSpeedRow, pressureRow, precipitationRow,
            dateRow, doneButton;

    private ToggleButton temperatureToggle, timeFormatToggle;
    private TextView precipitationLabel, windSpeedText, dateFormatText,
            pressureText, precipitationText;
    /**
     * Option labels for the pickers, built the first time each picker opens and reused after that.
     */
    private List<String> windSpeedOptions, pressureOptions,
            precipitationOptions;

    /**
     * The host activity, set in onCreate before any view code reads it; bindViews and
     * loadPreferences both depend on it.
     */
    private Context context;
    /**
     * Pending choices, edited by the toggles and pickers and written only by saveSettings. The
     * unit strings hold enum constant names and must be accepted by the matching valueOf in
     * loadPreferences, which otherwise throws IllegalArgumentException. dateFormat holds a
     * pattern, or is empty or "SYSTEM_DATE_FORMAT" for the system format.
     */
    boolean fahrenheit = false;
    boolean use12HourFormat = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    public static UnitSettingsDialog newInstance (){
        // The arguments bundle is empty; the dialog reads all its state from preferences.
        Bundle bundle = new Bundle();
        UnitSettingsDialog dialog = new UnitSettingsDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // Views must be bound before loadPreferences runs, because it writes into the toggles and
        // labels.
        bindViews();
        loadPreferences();
        // Requested before the returned view becomes the dialog's content, since a window feature
        // must be requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = rootView.findViewById(R.id.tv_precipitation);
        windSpeedText = rootView.findViewById(R.id.tv_distance_format);

        windSpeedRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateRow.setOnClickListener(this);
        windSpeedRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // The toggles only update the pending fields. The setChecked calls in loadPreferences fire
        // these listeners too, which write back the value just loaded.
        temperatureToggle.setOnCheckedChangeListener((compoundButton, checked) -> fahrenheit = checked);

        timeFormatToggle.setOnCheckedChangeListener((compoundButton, checked) -> use12HourFormat = checked);

        // replaceAll removes every colon, so a label such as "Precipitation:" shows as
        // "Precipitation".
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));

        // The shared dialog banner is attached only in release builds, and only when
        // WeatherStateHolder already holds one.
        if (BuildFlags.releaseMode && WeatherStateHolder.dialogBanner != null){
            AdHelper.attachAdView((LinearLayout) rootView.findViewById(R.id.ll_banner_dialog), WeatherStateHolder.dialogBanner);
        }
    }

    private void loadPreferences(){
        // Both flags are stored as strings. parseBoolean yields true only for "true" in any letter
        // case, so a missing or null value reads as false.
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        // Missing keys fall back to the system date format and to the Kmh, mbar and mm constants.
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(fahrenheit);
        // An empty value and the "SYSTEM_DATE_FORMAT" marker both show the system label. Any other
        // value is treated as a pattern and shows today's date in it.
        dateFormatText.setText(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT") ? context.getString(R.string.lbl_system)
        : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));

        windSpeedText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherUtils.getUnitLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // copyFrom keeps the window's existing attributes, so only width, height and gravity
        // change: full width, height fitted to the content, centred.
        params.copyFrom(getDialog().getWindow().getAttributes());

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        loadPreferences();
    }

    private void saveSettings(){
        // Each value is written before the formatter that reads it is refreshed. The widgets are
        // redrawn after the temperature change and again after the time format change.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        WeatherUtils.updateWidgets(getContext());
        WeatherStateHolder.hourFormatter.refresh();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourFormat), getActivity());
        WeatherUtils.updateWidgets(getContext());
        WeatherStateHolder.dayFormatter.refreshTime();

        // The ongoing notification service is restarted only when that notification is enabled,
        // and only after both the temperature and time format are written.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()))
            AlarmHelper.startNotificationService(getActivity());

        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherStateHolder.dayFormatter.refreshDate();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherStateHolder.cardFormatter.refresh();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherStateHolder.detailFormatter.refresh();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherStateHolder.chartFormatter.refresh();

        // Leaving goes through the host activity's back handling once every value is written.
        getActivity().onBackPressed();
    }

    /**
     * Returns today's date in the device's date format. It uses the pattern from system settings
     * when one is set, and otherwise the locale's medium date format from DateFormat.
     */
    private String getSystemDateFormat(){
        String systemDateFormat = Settings.System.getString(getContext().getContentResolver(),
                Settings.System.DATE_FORMAT);

        java.text.DateFormat format;
        if (TextUtils.isEmpty(systemDateFormat))
            format = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
        else
            format = new SimpleDateFormat(systemDateFormat);

        // trim drops surrounding whitespace, so the date joins cleanly with the suffix added in
        // showDateFormatDialog.
        return format.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog(){
        List<String> dateFormats = new ArrayList<>();
        // Entry 0 is today's date in the system format followed by the system label. Each later
        // entry is today's date in one pattern, followed by that pattern in brackets.
        dateFormats.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DateFormats.patterns.length; i++)
            dateFormats.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.patterns[i]) + " (" + DateFormats.patterns[i] + ")");

        // Entry 0 is the system format, so stored patterns are shifted by one
        int index = 0;
        // A stored value that matches no pattern, including empty and "SYSTEM_DATE_FORMAT", leaves
        // index at 0 and preselects the system entry. A value equal to patterns[2] gives index 3.
        for (int i = 0; i < DateFormats.patterns.length; i++){
            if (dateFormat.equals(DateFormats.patterns[i]))
                index = i+1;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(dateFormats)
                .itemsCallbackSingleChoice(index, (dialog, v, which, text) -> {
                    // Choosing the system entry stores the marker string, which loadPreferences
                    // treats like an empty value. Any other position k maps back to patterns[k -
                    // 1].
                    if (which == 0) {
                        dateFormat = "SYSTEM_DATE_FORMAT";
                        dateFormatText.setText(getContext().getString(R.string.lbl_system));
                    } else {
                        dateFormat = DateFormats.patterns[which - 1];
                        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
                    }
                    // Returning true accepts the picked item.
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private void showWindSpeedDialog(){
        if (windSpeedOptions == null)
            windSpeedOptions = WindSpeed.getList(context);

        int windSpeedIndex = 0;
        // Preselection uses the stored unit's position in WindSpeed.values() and defaults to 0
        // when nothing matches. It therefore assumes the option list follows that enum order.
        for (int i = 0; i < WindSpeed.values().length; i++){
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString()))
                windSpeedIndex = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedOptions)
                .itemsCallbackSingleChoice(windSpeedIndex, (materialDialog, view, i, charSequence) -> {
                    // Positions map to units in a fixed order (Mph, Kmh, Ms, Knot, Fts), which
                    // must match the order of the list from WindSpeed.getList. Any other position
                    // changes nothing.
                    if (i == 0){
                        windSpeedUnit = WindSpeed.Mph.toString();
                        windSpeedText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Mph));
                    } else if (i == 1){
                        windSpeedUnit = WindSpeed.Kmh.toString();
                        windSpeedText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Kmh));
                    } else if (i == 2){
                        windSpeedUnit = WindSpeed.Ms.toString();
                        windSpeedText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Ms));
                    } else if (i == 3){
                        windSpeedUnit = WindSpeed.Knot.toString();
                        windSpeedText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Knot));
                    } else if (i == 4){
                        windSpeedUnit = WindSpeed.Fts.toString();
                        windSpeedText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Fts));
                    }

                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private void showPressureDialog(){
        if (pressureOptions == null)
            pressureOptions = Pressure.getList(context);

        int pressureIndex = 0;
        // Same lookup as for wind speed: the stored pressure unit's index in Pressure.values(), or
        // 0 when nothing matches.
        for (int i = 0; i < Pressure.values().length; i++){
            if (pressureUnit.equals(Pressure.values()[i].toString()))
                pressureIndex = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureOptions)
                .itemsCallbackSingleChoice(pressureIndex, (materialDialog, view, i, charSequence) -> {
                    // Positions map in a fixed order (mmHg, inHg, hPa, mbar) that must match the
                    // list from Pressure.getList. Other positions leave the unit unchanged.
                    if (i == 0){
                        pressureUnit = Pressure.mmHg.toString();
                        pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.mmHg));
                    } else if (i == 1){
                        pressureUnit = Pressure.inHg.toString();
                        pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.inHg));
                    } else if (i == 2){
                        pressureUnit = Pressure.hPa.toString();
                        pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.hPa));
                    } else if (i == 3){
                        pressureUnit = Pressure.mbar.toString();
                        pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.mbar));
                    }

                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private void showPrecipitationDialog(){
        if (precipitationOptions == null)
            precipitationOptions = Precipitation.getList(context);

        int precipitationIndex = 0;
        // Index of the stored precipitation unit in Precipitation.values(), or 0 when it matches
        // none.
        for (int i = 0; i < Precipitation.values().length; i++){
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
                precipitationIndex = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationOptions)
                .itemsCallbackSingleChoice(precipitationIndex, (materialDialog, view, i, charSequence) -> {
                    // Only two positions are handled: 0 is mm and 1 is in.
                    if (i == 0){
                        precipitationUnit = Precipitation.mm.toString();
                        precipitationText.setText(WeatherUtils.getUnitLabel(context, Precipitation.mm));
                    } else if (i == 1){
                        precipitationUnit = Precipitation.in.toString();
                        precipitationText.setText(WeatherUtils.getUnitLabel(context, Precipitation.in));
                    }

                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    @Override
    public void onClick(View view) {
        // The four rows open their pickers and Done saves; clicks from any other view are ignored.
        int id = view.getId();

        switch (id){
            case R.id.btn_done:
                    saveSettings();
                break;

            case R.id.rl_date_format:
                    showDateFormatDialog();
                break;

            case R.id.rl_distance_format:
                    showWindSpeedDialog();
                break;

            case R.id.rl_precipitation_format:
                    showPrecipitationDialog();
                break;

            case R.id.rl_pressure_format:
                    showPressureDialog();
                break;

            default:
                break;
        }
    }
}
