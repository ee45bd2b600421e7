package com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.MainActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.custom.UnitSettingsDialog;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Event;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Settings;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.news.WeatherNewsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.ServiceLockScreen;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AlarmHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AppOpsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.PermissionHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.StoreHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ResultListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide.AppWidgetsGuideActivity;
import com.cryptoveedev.lib.FeedbackSender;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, ResultListener {
    private NavigationDrawerFragment.NavigationDrawerCallbacks callbacks;
    public static DrawerLayout drawerLayout;
    private static ActionBarDrawerToggle drawerToggle;
    private boolean navigationDrawerLearned;
    private int selectedPosition = 1;
    public static View drawerView;
    private View rootView, fullVersionLayout;
    private AppOpsHelper notificationHelper;
    private ToggleButton notificationToggle, ongoingNotificationToggle, temperatureToggle, lockScreenToggle,timeFormatToggle,
    hideBackgroundToggle, weatherNewsToggle;
    private ResultListener settingsListener;
    private MainActivity mainActivity2;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private String lockSource;
    /**
     * Only the lock-screen listener reads this flag. When it sees the flag set, it clears it and
     * returns, so one raise swallows one lock-toggle change. setChecked fires no listener if the
     * state is already equal, so the flag can stay raised until the next lock change or an
     * explicit reset.
     */
    private boolean suppressToggleChanges = false;
    public void setSettingsListener(ResultListener resultListener) {
        this.settingsListener = resultListener;
    }

    /**
     * Reloads the toggles from stored preferences. Only the lock-screen toggle is shielded by the
     * flag. The other toggles run their listeners here whenever the stored value differs from what
     * is shown.
     */
    @Override
    public void v() {
        super.v();
        suppressToggleChanges = true;
        // Stored as the string "true" or "false". parseBoolean yields false for null or any other
        // text.
        notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", m())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", m()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", m()));
        weatherNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(k()));
        hideBackgroundToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", m()));
        suppressToggleChanges = false;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        notificationHelper = new AppOpsHelper(k());
        navigationDrawerLearned = PreferenceManager.getDefaultSharedPreferences(m())
                .getBoolean("navigation_drawer_learned", false);

        // Keeps the default of 1, the position used by the Home entry, when there is no saved
        // state.
        if (savedInstanceState != null)
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        mainActivity2 = (MainActivity) m();
        // Must stay paired with unregisterReceiver in x(). Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        mainActivity2.registerReceiver(unlockReceiver,
                new IntentFilter("com.alriro.weather.radar.weather.forecast.today.tomorrow.unlock"));
        d(true);

        // Subscribes to onMessageEvent; the matching unregister is in x().
        EventBus.a().a(this);
    }

    @Override
    public void x() {
        mainActivity2.unregisterReceiver(unlockReceiver);
        EventBus.a().b(this);
        super.x();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // The event can arrive before initViews has created the toggle, hence the null check.
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && weatherNewsToggle != null) {
            weatherNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(k()));
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        d(true);
        initViews();
        // Lets the activity report lock-screen outcomes back through onResult.
        mainActivity2.setResultListener(this);
        return rootView;
    }

    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = k().getPackageManager()
                    .getPackageInfo(k().getPackageName(), 0);
            tvVersion.setText(n().getString(R.string.app_version) + " " +
                    pInfo.versionName);
        } catch (Exception e) {
        }
        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llFeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        hideBackgroundToggle = rootView.findViewById(R.id.tg_hide_bg);

        if(Build.VERSION.SDK_INT<19)
        {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);

        // The anonymous TypeToken subclass captures the Settings type for Gson deserialisation.
        java.lang.reflect.Type listType = new TypeToken<Settings>() {
        }.getType();
        Settings settings = (Settings) preferenceHelper.getObjectSPR("KEY_SETTINGS", listType,k());
        // Nothing stored yet, so fall back to the defaults of a fresh Settings.
        if (settings == null)
            settings = new Settings();
        // Chooses where the initial toggle states come from. It is captured once: the temperature
        // and time-format listeners persist changes only if this was true when the views were
        // built.
        final boolean rememberSettings = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", m()));

        // The daily-notification toggle can only be clicked while app notifications are allowed by
        // the system.
        if (notificationHelper.isNotificationEnabled()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", m())));
            temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", m())));
            notificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION", m()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", m())));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", m()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            notificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }
        // Persists the unit, then refreshes the cached unit settings before the formatter. A
        // running ongoing notification is restarted so it shows the new unit.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (rememberSettings) {
                if (isChecked)
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", m());
                else
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", m());
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmHelper.startNotificationService(k());
                }
                WeatherUtils.refreshUnitSettings(k());
                WeatherStateHolder.hourFormatter.refresh();
            }
        });
        // Same order as the temperature toggle: persist, refresh units, update the formatter,
        // restart the ongoing notification if it is on.
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (rememberSettings) {
                if (isChecked)
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", m());
                else
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", m());
                WeatherUtils.refreshUnitSettings(k());
                WeatherStateHolder.dayFormatter.update();
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmHelper.startNotificationService(k());
                }
            }
        });
        // Turning off is not saved here; confirmDisableLockScreen decides. Turning on needs the
        // lock-screen permission. Without it the flag is raised so the next lock-toggle change is
        // swallowed, and the permission is requested instead.
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (suppressToggleChanges) {
                suppressToggleChanges = false;
                return;
            }
            if (!isChecked) {
                confirmDisableLockScreen();
            } else {
                if (WeatherUtils.canShowLockScreen(m())) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, m());
                    // settingsListener must have been set through setSettingsListener before the
                    // user can toggle this.
                    settingsListener.onResult(true, "LOCK_SETTINGS");
                    enableLockScreen();
                } else {
                    suppressToggleChanges = true;
                    WeatherUtils.requestLockScreenPermission(m());
                }
            }
        });

        // While notifications are blocked system-wide, alarms and the stored value are left as
        // they were and only a toast is shown.
        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (notificationHelper.isNotificationEnabled()) {
                if (isChecked) {
                    AlarmHelper.scheduleWeatherAlarms(k());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", m());
                } else {
                    AlarmHelper.cancelDailyAlarms(k());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", m());
                }
            } else
                Toast.makeText(m(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        });
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (notificationHelper.isNotificationEnabled()) {
                if (isChecked) {
                    AlarmHelper.startNotificationService(k());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, m());
                } else {
                    AlarmHelper.cancelNotification(k());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, m());
                }
            } else
                Toast.makeText(m(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        });

        hideBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, m());
            }else{
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, m());
            }
            WeatherStateHolder.summaryFormatter.refresh();
        });

        // The enabled checks make repeated or programmatic setChecked calls do nothing. That is
        // what keeps the dialog and onMessageEvent from looping back through this listener.
        weatherNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsHelper.isWeatherNewsEnabled(k())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(k(), true);
                    ((MainActivity) k()).updateWeatherNews(false);
                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(k())) {
                    // skipWeatherNewsConfirm lets the activity turn news off once without the
                    // dialog. It is cleared as soon as it is used.
                    if (((MainActivity) k()).skipWeatherNewsConfirm) {
                        WeatherNewsHelper.setWeatherNewsEnabled(k(), false);
                        weatherNewsToggle.setChecked(false);
                        ((MainActivity) k()).skipWeatherNewsConfirm = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });
        hideFullVersionButton();
    }

    /**
     * Re-checks the toggle first so it shows "on" until the user confirms. News is still enabled
     * at that point, so the listener's checked branch does nothing. On "turn off", news is
     * disabled before unchecking, so the listener's unchecked branch finds it disabled and skips
     * the dialog. "Keep" leaves everything on.
     */
    public void showTurnOffNewsDialog() {
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(k())
                .a(R.string.lbl_daily_weather_news)
                .b(R.string.lbl_confirm_turn_off_weather_news)
                .d(R.string.txt_turn_off)
                .b((dialog, which) -> {
                    WeatherNewsHelper.setWeatherNewsEnabled(k(), false);
                    weatherNewsToggle.setChecked(false);
                })
                .c(R.string.txt_keep)
                .b()
                .show();
    }

    public void hideFullVersionButton() {
        // In debug builds the full-version entry is hidden.
        if (BuildFlags.debugMode) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resyncs the lock-screen and daily-notification toggles from stored values when the unlock
     * broadcast arrives. The flag shields only the lock toggle.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            suppressToggleChanges = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_LOCK_SCREEN", m())));
            notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", m())));
        }
    };

    /**
     * Starts the lock-screen service, then asks for phone-state permission only if it is not
     * already granted.
     */
    private void enableLockScreen() {
        Toast.makeText(k(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(m(), ServiceLockScreen.class);
        m().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(k()))
            PermissionHelper.getInstance().requestPhoneStatePermission(k());
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons always settles the toggle state.
     */
    private void confirmDisableLockScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(k());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(k().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m().stopService(new Intent(m(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, m());
                settingsListener.onResult(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(k().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores the checked state without the listener reopening this dialog.
                suppressToggleChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Removes any fragment already tagged "dialog" so only one unit dialog exists, and adds the
     * transaction to the back stack.
     */
    private void showUnitSettingsDialog(){
        android.support.v4.app.FragmentTransaction transaction = o().a();
        android.support.v4.app.Fragment prev = o().a("dialog");
        if (prev != null) {
            transaction.a(prev);
        }
        transaction.a((String) null);


        // Create and show the dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog newFragment = UnitSettingsDialog.newInstance();
                newFragment.a(transaction, "dialog");
            }

        }, 500);
    }

    /**
     * drawerLayout is static and only set in setUp, so it can still be null.
     */
    private void closeDrawer()
    {
        if (drawerLayout != null) {
            drawerLayout.i(drawerView);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.llShare:
                closeDrawer();
                StoreHelper.shareApp(m());
                break;
            case R.id.llRate:
                closeDrawer();
                WeatherUtils.rateApp(k());
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                StoreHelper.openDeveloperPage(k());
                break;
            case R.id.llfeedback: {
                closeDrawer();
                String dialogTitle = a(R.string.feedback_mail_sub_str) + " " + WeatherStateHolder.graphTag;
                String dialogMsg = a(R.string.feedback_hint_str);
                FeedbackSender.sendFeedback(k(),WeatherStateHolder.supportEmail, dialogTitle, dialogMsg);
                break;
            }
            case R.id.ll_report_problem: {
                closeDrawer();
                String dialogTitle = a(R.string.report_incorrect_st) + " " + WeatherStateHolder.graphTag;
                String dialogMsg = a(R.string.report_hint_str);
                FeedbackSender.sendFeedback(k(),WeatherStateHolder.supportEmail, dialogTitle, dialogMsg);
                break;
            }
            case R.id.llMoreApp:
                closeDrawer();
                StoreHelper.openMoreApps(k());
                break;
            case R.id.llLocation:
                closeDrawer();
                // The drawer is locked closed before switching to position 0.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0,true);
                break;
            case R.id.llHome:
                // selectItem already closes the drawer when isForward is true.
                selectItem(1,true);
                closeDrawer();
                break;
            case R.id.ll_weather_widgets: {
                closeDrawer();
                Intent intent = new Intent(k(), AppWidgetsGuideActivity.class);
                a(intent);
                break;
            }
            case R.id.llWeatherRadar:
            {
                closeDrawer();
                if(k() instanceof MainActivity)
                    ((MainActivity)k()).openWeatherRadar();
                break;
            }
            case R.id.ll_unit_settings: {
                closeDrawer();
                showUnitSettingsDialog();
                break;
            }
        }
    }

    /**
     * drawerLayout, drawerView and drawerToggle are static, so the most recent setUp call wins for
     * every instance.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = m().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(m(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void b(View drawerView) {
                super.b(drawerView);
                if (!NavigationDrawerFragment.this.r()) return;
                NavigationDrawerFragment.this.m().d();
            }

            @Override
            public void a(View drawerView) {
                super.a(drawerView);
                if (!NavigationDrawerFragment.this.r()) return;
                // The learned flag is written to preferences only once, on the first such
                // callback.
                if (!navigationDrawerLearned) {
                    navigationDrawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.m())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }
                NavigationDrawerFragment.this.m().d();
            }
        };
        // Deferred to the UI thread's message queue instead of running inside setUp.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.a(false);
                drawerToggle.a();
            }
        });
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks. The rethrow keeps the
            // exception type and gives a clearer message.
            callbacks = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void d() {
        super.d();
        // Cleared here; selectItem checks for null before calling back.
        callbacks = null;
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
    }

    @Override
    public boolean a(MenuItem item) {
        // The drawer toggle gets the first chance to handle the item.
        return drawerToggle.a(item) || super.a(item);
    }

    /**
     * Records the position that e() saves. The drawer is closed only for forward moves once setUp
     * has run.
     */
    public void selectItem(int position,boolean isForward) {
        selectedPosition = position;
        if (drawerLayout != null && isForward) {
            drawerLayout.i(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

    }

    @Override
    public void onResult(boolean success, String result) {
        suppressToggleChanges = true;
        lockScreenToggle.setChecked(success);
        suppressToggleChanges = false;
        lockSource = result;
    }

    @Override
    public void v_() {
        super.v_();
    }

    @Override
    public void u_() {
        super.u_();
        // Not shielded by the flag. If the stored value differs, the temperature listener runs
        // and, when settings are remembered, writes the same value back and refreshes.
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", m())));
    }

    @Override
    public void y_() {
        super.y_();
        // Same as above, for the 12-hour time format.
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", m())));
    }
}
