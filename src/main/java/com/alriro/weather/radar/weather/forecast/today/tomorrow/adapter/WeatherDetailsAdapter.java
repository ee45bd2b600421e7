/*
 * Binds a list of hourly or daily forecast entries to detail rows, one row per entry. The
 * constructor fixes which list is used through dataType and loads the localized labels once.
 * getCount and getItem pick days for the day tag and hours otherwise. getView reuses rows through
 * a ViewHolder and fills them from a DataHour or DataDay, with units read from shared preferences,
 * and each row gets a click handler that opens one shared DetailsDialogFragment for that entry.
 * Hourly rows take the moon phase from the value given to setMoonPhase, so it should be set before
 * rows are drawn.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.DetailsDialogFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Pressure;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
    /**
     * Created on the first row click and reused for every later click, whichever row or list the
     * click comes from.
     */
    private DetailsDialogFragment detailDialog;
    private Context context;
    /**
     * Elements are cast in getView and in the click handler, so hours must hold only DataHour
     * objects and days only DataDay objects.
     */
    private ArrayList<Object> hours;
    private ArrayList<Object> days;
    /**
     * The offset is passed to DateHelper for times and dates and to the dialog; the timezone name
     * below is used only by WeatherUtils.formatDay for the daily row title and by the dialog.
     */
    private int timezoneOffset = 0;
    /**
     * Compared with the WeatherStateHolder tags to choose the list and the branch in getView;
     * equals is called on it, so it must not be null.
     */
    private String dataType;
    /**
     * Numeric text parsed with Double.parseDouble for hourly rows; the default "0" is used until
     * setMoonPhase runs.
     */
    private String moonPhase = "0";
    private String timezone = "";
    /**
     * When true, stored temperatures are shown as they are with an F suffix; when false, each goes
     * through fahrenheitToCelsius, so the stored values are treated as Fahrenheit.
     */
    private boolean isFahrenheit;
    private boolean use12HourClock;
    /**
     * These labels are filled once in the constructor, and each is used as a prefix with its value
     * appended directly.
     */
    private String cloudCoverLabel = "";
    private String precipitationLabel = "";
    private String windChillLabel = "";
    private String moonPhasesLabel = "";
    private String windSpeedLabel = "";
    private String humidityLabel = "";
    private String dewPointLabel = "";
    private String pressureLabel = "";
    private String uvIndexLabel = "";
    private String windDirectionLabel = "";

    public WeatherDetailsAdapter(Context context, ArrayList<Object> hours, ArrayList<Object> days, String timezone, int timezoneOffset, String dataType, boolean isFahrenheit, boolean use12HourClock) {
        this.context = context;
        this.hours = hours;
        this.days = days;
        this.timezoneOffset = timezoneOffset;
        this.timezone = timezone;
        this.dataType = dataType;
        this.isFahrenheit = isFahrenheit;
        this.use12HourClock = use12HourClock;

        // Colons become spaces, so a label such as "Humidity:" reads "Humidity " and the value can
        // be appended with no extra separator.
        this.cloudCoverLabel = context.getString(R.string.lbl_cloud_cover).replace(":", " ");
        this.precipitationLabel = context.getString(R.string.details_weather_precipitation).replace(":", " ");
        this.windChillLabel = context.getString(R.string.details_weather_wind_chill).replace(":", " ");
        this.moonPhasesLabel = context.getString(R.string.lbl_moon_phases).replace(":", " ");
        this.windSpeedLabel = context.getString(R.string.details_weather_wind_speed).replace(":", " ");
        this.humidityLabel = context.getString(R.string.details_weather_humidity).replace(":", " ");
        this.dewPointLabel = context.getString(R.string.details_weather_dew_point).replace(":", " ");
        this.pressureLabel = context.getString(R.string.details_weather_pressure).replace(":", " ");
        this.uvIndexLabel = context.getString(R.string.uv_index_str).replace(":", " ");
        this.windDirectionLabel = context.getString(R.string.details_weather_wind_direct).replace(":", " ");
    }

    /**
     * Only hourly rows read this value, and rows already drawn keep their text until the list
     * binds them again.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        // The day tag selects days, and every other tag, not only the hour tag, falls back to
        // hours.
        if (dataType.equals(WeatherStateHolder.dayFragmentTag)) {
            return days.size();
        } else {
            return hours.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (dataType.equals(WeatherStateHolder.dayFragmentTag)) {
            return days.get(position);
        } else {
            return hours.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the entry, when the lists
        // change.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so getView always takes the inflate-and-bind path below.
        return 0;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // decimalFormat is created only on the bind path, and str collects the wind direction
        // label followed by the direction.
        ViewHolder holder = null;
        DecimalFormat decimalFormat = null;
        StringBuilder str = new StringBuilder();
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.backgroundContainer.setBackgroundDrawable(null);
        } else {
            // A new row is inflated and its child views are looked up once, then stored as the
            // tag; a recycled row gets its holder back from the tag instead of searching again.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_list_details_wethear, parent, false);
                holder.timeHour = (TextView) convertView.findViewById(R.id.tvTimeHour);
                holder.dateHourly = (TextView) convertView.findViewById(R.id.tvDateHourly);
                holder.humidity = (TextView) convertView.findViewById(R.id.tvHumidity);
                holder.rainChance = (TextView) convertView.findViewById(R.id.tvRainChanceValueDetail);
                holder.rainChanceIcon = (ImageView) convertView.findViewById(R.id.ivIconRainChanceDetail);
                holder.precipitation = (TextView) convertView.findViewById(R.id.tvPrecipitation);
                holder.windSpeed = (TextView) convertView.findViewById(R.id.tvWidSpeed);
                holder.windChill = (TextView) convertView.findViewById(R.id.tvWillChill);
                holder.dewPoint = (TextView) convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCover = (TextView) convertView.findViewById(R.id.tvCloudCover);
                holder.ozone = (TextView) convertView.findViewById(R.id.tv_ozone);
                holder.pressure = (TextView) convertView.findViewById(R.id.tvPressure);
                holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);
                holder.weatherIconDay = (ImageView) convertView.findViewById(R.id.ivWeatherDay);
                holder.temperature = (TextView) convertView.findViewById(R.id.tvTemperature);
                holder.minTemperature = (TextView) convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperature = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirection = (TextView) convertView.findViewById(R.id.tvWindDrect);
                holder.day = (TextView) convertView.findViewById(R.id.tvDay);
                holder.summary = (TextView) convertView.findViewById(R.id.tv_summary_item);
                holder.typeTemperature = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = convertView.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = convertView.findViewById(R.id.llMinMaxTemperature);
                holder.uvIndex = convertView.findViewById(R.id.tv_uv_index);
                holder.moonPhases = convertView.findViewById(R.id.tv_moon_phases);
                holder.backgroundImage = convertView.findViewById(R.id.img_background);
                holder.blurView = convertView.findViewById(R.id.img_blur);
                holder.detailLayout = convertView.findViewById(R.id.ll_detail_weather_item);
                holder.detailItem = convertView.findViewById(R.id.tv_detail_weather_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // These visibility settings run on every bind because a recycled row may still carry
            // state set for another entry.
            holder.blurView.setVisibility(View.GONE);
            holder.dateHourly.setVisibility(View.VISIBLE);
            // "#0.###" keeps at least one integer digit and up to three decimals, dropping
            // trailing zeros: 0.01234 gives "0.012", 2.5 gives "2.5" and 0 gives "0".
            decimalFormat = new DecimalFormat("#0.###");
            // Set again on each bind because the listener captures position, so a recycled row
            // opens the entry it now shows.
            holder.detailItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataHour hour = null;
                    DataDay day = null;
                    if (detailDialog == null) {
                        detailDialog = new DetailsDialogFragment();
                    }
                    // At most one of hour and day is non-null when the dialog opens; with a tag
                    // that matches neither, both stay null.
                    if (dataType.equals(WeatherStateHolder.hourFragmentTag)) {
                        hour = (DataHour) hours.get(position);
                    } else if (dataType.equals(WeatherStateHolder.dayFragmentTag)) {
                        day = (DataDay) days.get(position);
                    }

                    // The moonPhase field is read at click time, so a value set after binding
                    // still reaches the dialog.
                    detailDialog.showItemDialog(context, day, hour, timezoneOffset, timezone, moonPhase);
                }
            });

            // The label goes first, the direction from the wind bearing is appended in whichever
            // branch runs, and the joined text is trimmed when written.
            str.append(windDirectionLabel);
            // Both builders stay empty for a tag that matches neither branch, which leaves the
            // rain chance blank and the moon text as its label alone.
            StringBuilder rainChanceStr = new StringBuilder();
            StringBuilder moonPhaseStr = new StringBuilder();

            // The hourly branch shows one temperature, a clock time and a date, and the moon phase
            // held by the adapter.
            if (dataType.equals(WeatherStateHolder.hourFragmentTag)) {
                DataHour hour = (DataHour) hours.get(position);
                holder.day.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);

                // Precipitation other than rain shows the snow icon, rain the rain icon
                if (!WeatherUtils.isRain(context, hour.getPrecipType())) {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }
                // The probability is a fraction in text: "0.5" becomes 0.5 * 100 = 50 and then
                // "50%". The int cast truncates, so "0.257" shows 25. Null counts as "0", and
                // unparsable text gives " 0", which is trimmed to "0%" when written.
                try {
                    rainChanceStr.append((int) (Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()) * 100F));
                } catch (NumberFormatException ex) {
                    rainChanceStr.append(" 0");
                }
                rainChanceStr.append("%");
                holder.summary.setMaxLines(2);
                holder.summary.setText(WeatherUtils.translateSummary(hour.getSummary() ,context));
                // Math.round rounds half up: 21.5 shows 22 and -3.5 shows -3, with the Celsius
                // values rounded only after conversion.
                if (isFahrenheit) {
                    holder.dewPoint.setText(dewPointLabel + (String.valueOf(Math.round(hour.getDewPoint()))));
                    holder.temperature.setText(String.valueOf(Math.round(hour.getTemperature())));
                    holder.typeTemperature.setText("F");
                    holder.windChill.setText(windChillLabel + (String.valueOf(Math.round(hour.getApparentTemperature()))));
                } else {
                    holder.dewPoint.setText(dewPointLabel + (String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getDewPoint())))));
                    holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
                    holder.typeTemperature.setText("C");
                    holder.windChill.setText(windChillLabel + (String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getApparentTemperature())))));
                }
                // The preference defaults to mm. With mm, the intensity goes through
                // toMillimeters; otherwise the raw value is printed with the inch unit, so the
                // stored intensity is in inches.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitation.setText(precipitationLabel + (String.valueOf((decimalFormat.format(WeatherUtils.toMillimeters(hour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)))));
                } else {
                    holder.precipitation.setText(precipitationLabel + (decimalFormat.format(hour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in)));
                }
                holder.windSpeed.setText(windSpeedLabel + (WeatherUtils.formatWindSpeed(context, hour.getWindSpeed())));
                // The preference is read again for each comparison. mmHg and inHg convert the
                // value, while hPa and the mbar fallback print the stored number unchanged, and
                // only the unit text differs.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(WeatherUtils.toMmHg(hour.getPressure()))) + " " + context.getString(R.string.unit_mmHg)));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(WeatherUtils.toInHg(hour.getPressure()))) + " " + context.getString(R.string.unit_inHg)));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(hour.getPressure())) + " " + context.getString(R.string.unit_hPa)));
                } else {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(hour.getPressure())) + " " + context.getString(R.string.unit_mbar)));
                }
                // The cast drops the fraction, so a UV index of 6.8 shows as 6.
                int uvindex = (int) hour.getUvIndex();
                holder.uvIndex.setText(uvIndexLabel + ( uvindex + ""));
                // The time is in seconds, so it is multiplied by 1000 to get milliseconds before
                // formatting with the offset; the 12-hour pattern adds an AM/PM marker.
                if (!use12HourClock) {
                    holder.timeHour.setText(DateHelper.formatWithOffset(hour.getTime() * 1000L, timezoneOffset, "HH:mm"));
                } else {
                    holder.timeHour.setText(DateHelper.formatWithOffset(hour.getTime() * 1000L, timezoneOffset, "hh:mm a"));
                }
                holder.dateHourly.setText(DateHelper.formatStyleWithOffset(hour.getTime() * 1000L, timezoneOffset, context));
                // Cloud cover and humidity are fractions: 0.42 * 100 = 42, which is rounded and
                // shown as "42%".
                holder.cloudCover.setText(cloudCoverLabel + ((Math.round(hour.getCloudCover() * 100.0)) + "%"));
                holder.humidity.setText(humidityLabel + ((Math.round(hour.getHumidity() * 100.0)) + "%"));
                // The ozone value is printed as given, with no label and no rounding, followed by
                // the Dobson unit.
                holder.ozone.setText(hour.getOzone() + " " + context.getString(R.string.unit_dobson));
                int resId = WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon());
                str.append(WeatherUtils.getWindDirection(hour.getWindBearing(), context));
                // parseDouble throws on text that is not a number and nothing catches it here, so
                // moonPhase must hold numeric text or the bind fails.
                moonPhaseStr.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
                // Hourly rows use weatherIcon and hide weatherIconDay, and daily rows do the
                // reverse.
                holder.weatherIcon.setImageResource(resId);
                holder.weatherIconDay.setVisibility(View.GONE);
            }


            // The daily branch shows minimum and maximum temperatures instead of one, a day name,
            // and the moon phase stored on the entry itself.
            if (dataType.equals(WeatherStateHolder.dayFragmentTag)) {
                DataDay day = (DataDay) days.get(position);
                holder.day.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

                if (!WeatherUtils.isRain(context, day.getPrecipType())) {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }
                try {
                    rainChanceStr.append((int) (Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()) * 100F));
                } catch (NumberFormatException ex) {
                    rainChanceStr.append(" 0");
                }
                rainChanceStr.append("%");
                holder.summary.setText(WeatherUtils.translateSummary(day.getSummary(), context));
                if (isFahrenheit) {
                    // A day's wind chill uses its maximum apparent temperature, converted and
                    // rounded in the same way as the other values.
                    holder.windChill.setText(windChillLabel + (String.valueOf(Math.round(day.getApparentTemperatureMax()))));
                    holder.dewPoint.setText(dewPointLabel + (String.valueOf(Math.round(day.getDewPoint()))));
                    holder.maxTemperature.setText(String.valueOf(Math.round(day.getTemperatureMax())));
                    holder.minTemperature.setText(String.valueOf(Math.round(day.getTemperatureMin())));
                } else {
                    holder.windChill.setText(windChillLabel + (String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getApparentTemperatureMax())))));
                    holder.dewPoint.setText(dewPointLabel + (String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getDewPoint())))));
                    holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))));
                    holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));
                }
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitation.setText(precipitationLabel + (String.valueOf(decimalFormat.format(WeatherUtils.toMillimeters(day.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm))));
                } else {
                    holder.precipitation.setText(precipitationLabel + (decimalFormat.format(day.getPrecipIntensity()) + " " + context.getString(R.string.unit_in)));
                }
                holder.windSpeed.setText(windSpeedLabel + ((WeatherUtils.formatWindSpeed(context, day.getWindSpeed()))));
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(WeatherUtils.toMmHg(day.getPressure()))) + " " + context.getString(R.string.unit_mmHg)));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(WeatherUtils.toInHg(day.getPressure()))) + " " + context.getString(R.string.unit_inHg)));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(day.getPressure())) + " " + context.getString(R.string.unit_hPa)));
                } else {
                    holder.pressure.setText(pressureLabel + (String.valueOf(Math.round(day.getPressure())) + " " + context.getString(R.string.unit_mbar)));
                }
                // A UV index of 6.8 shows as 6, the same truncation as in hourly rows.
                int uvindex = (int) day.getUvIndex();
                holder.uvIndex.setText(uvIndexLabel + ( uvindex + ""));
                holder.cloudCover.setText(cloudCoverLabel + ((Math.round(day.getCloudCover() * 100.0)) + "%"));
                // The day name is built from the timezone name and goes into the date view, while
                // the time view shows the styled date built from the offset; the separate day view
                // is emptied and hidden.
                String dayName = WeatherUtils.formatDay(day.getTime(), timezone, context);
                holder.day.setText("");
                holder.day.setVisibility(View.GONE);
                holder.dateHourly.setText(dayName);
                holder.timeHour.setText(DateHelper.formatStyleWithOffset(day.getTime() * 1000L, timezoneOffset, context));
                holder.humidity.setText(humidityLabel + ((Math.round(day.getHumidity() * 100.0)) + "%"));
                // Only the single temperature text is hidden here; the minimum and maximum values
                // appear in the layout made visible above.
                holder.temperature.setVisibility(View.GONE);
                holder.ozone.setText(day.getOzone() + " " + context.getString(R.string.unit_dobson));
                int resId = WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon());
                str.append(WeatherUtils.getWindDirection(day.getWindBearing(), context));
                // The day's moon phase text is parsed the same way, so it must be numeric or the
                // bind throws.
                moonPhaseStr.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(day.getMoonPhase()), context));
                holder.weatherIconDay.setImageResource(resId);
                holder.weatherIcon.setVisibility(View.GONE);
            }
            // Trim removes the label's trailing space when no direction was appended, so an empty
            // result shows the bare label.
            holder.windDirection.setText(str.toString().trim());
            // Written after both branches so the trim also covers the " 0" fallback from a failed
            // parse.
            holder.rainChance.setText(rainChanceStr.toString().trim());
            // The moon label is added outside the trim, so its space from the colon replacement
            // stays between the label and the phase name.
            holder.moonPhases.setText(moonPhasesLabel + moonPhaseStr.toString().trim());
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Caches a row's child views so getView can rebind without calling findViewById; one instance
     * is stored as the tag of each inflated row and reused whenever that row is recycled.
     */
    public class ViewHolder {
        TextView typeTemperature;
        TextView timeHour;
        TextView dateHourly;
        TextView humidity;
        TextView rainChance;
        ImageView rainChanceIcon;
        TextView precipitation;
        TextView windSpeed;
        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView ozone;
        TextView pressure;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView day;
        TextView summary;
        TextView moonPhases;
        TextView uvIndex;
        ViewGroup backgroundContainer;
        ImageView weatherIcon;
        ImageView weatherIconDay;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        ImageView backgroundImage;
        View blurView;
        View detailLayout;
        View detailItem;
    }
}
