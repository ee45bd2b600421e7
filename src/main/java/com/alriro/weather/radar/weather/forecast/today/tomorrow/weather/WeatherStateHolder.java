/*
 * Process-wide static state shared across screens: a fade animation from full to 20% opacity, a
 * counter, one instance of each forecast formatter, fragment and graph tag strings, a support
 * contact string, a feature flag that starts false, and four AdView slots. Every field but the
 * animation reference is public and reassignable, and nothing synchronizes access to them.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather;

import android.view.animation.AlphaAnimation;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.summary.SummaryFormatter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.card.CardFormatter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.chart.ChartFormatter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.detail.DetailFormatter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.hour.HourFormatter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.day.DayFormatter;
import com.google.android.gms.ads.AdView;

public class WeatherStateHolder {


    public static final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0F, 0.2F);
    public static int counter = 0;

    /**
     * Single shared instances, so any state a formatter keeps is seen by every caller.
     */
    public static DayFormatter dayFormatter = new DayFormatter();
    public static HourFormatter hourFormatter = new HourFormatter();
    public static CardFormatter cardFormatter = new CardFormatter();
    public static DetailFormatter detailFormatter = new DetailFormatter();
    public static SummaryFormatter summaryFormatter = new SummaryFormatter();
    public static ChartFormatter chartFormatter = new ChartFormatter();

    public static String dayFragmentTag = "WeatherListDayFragment";

    public static String hourFragmentTag = "WeatherListHourFragment";


    public static String graphTag = "graphweather";
    public static String supportEmail = "support@weather.example";
    public static boolean featureEnabled = false;


    public static AdView pageBanner, adTwo, dialogBanner, radarBanner;
}
