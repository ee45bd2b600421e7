/*
 * Runs the app's side navigation drawer: the menu items that close the drawer and open pages,
 * dialogs or store links, and a set of toggles that read and write settings through
 * PreferenceHelper. onCreate registers an unlock broadcast receiver and an EventBus subscription.
 * onCreateView inflates the layout, and initViews first sets each toggle's starting state and only
 * then attaches listeners, so the starting values trigger no actions. The host later calls setUp
 * to hand over the DrawerLayout and toolbar, which are kept in static fields. Outside changes (the
 * unlock broadcast, onResult, EventBus news events, the unit and time-format callbacks and
 * onResume) push saved values back into the toggles, and suppressToggleChanges separates those
 * code-driven changes from user taps on the lock-screen toggle.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import com.utility.RuntimePermissions;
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
    /**
     * Set in onAttach from the host activity and cleared in onDetach, so selectItem only notifies
     * while the fragment is attached.
     */
    private NavigationDrawerFragment.NavigationDrawerCallbacks callbacks;
    /**
     * Static, so drawerLayout and drawerView, assigned in setUp, are shared by every instance.
     * They stay null until setUp runs, which is why closeDrawer and selectItem test drawerLayout
     * first.
     */
    public static DrawerLayout drawerLayout;
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Mirrors the "navigation_drawer_learned" preference. It is read once in onCreate and set the
     * first time the drawer opens.
     */
    private boolean navigationDrawerLearned;
    /**
     * Defaults to 1, the position the home item passes to selectItem. The value survives
     * recreation through onSaveInstanceState and onCreate.
     */
    private int selectedPosition = 1;
    public static View drawerView;
    private View rootView, fullVersionLayout;
    private AppOpsHelper notificationHelper;
    private ToggleButton notificationToggle, ongoingNotificationToggle, temperatureToggle, lockScreenToggle,timeFormatToggle,
    hideBackgroundToggle, weatherNewsToggle;
    private ResultListener settingsListener;
    private MainActivity hostActivity;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Holds the result string from the latest onResult call.
     */
    private String lockSource;
    /**
     * One-shot guard that only the lock-screen listener reads. When the listener sees it raised,
     * it lowers it and ignores that change event. Code that sets the lock toggle programmatically
     * raises it first, so that setChecked call does not open the disable dialog or start the
     * service.
     */
    private boolean suppressToggleChanges = false;
    public void setSettingsListener(ResultListener resultListener) {
        this.settingsListener = resultListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        suppressToggleChanges = true;
        // The flag is raised before these calls, but only the lock-screen listener checks it. The
        // notification, ongoing, news and background listeners still run if these calls change a
        // toggle's state.
        notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        weatherNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        hideBackgroundToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        // Lowered again in case the lock toggle already matched its saved value, since no change
        // event would then have consumed the flag.
        suppressToggleChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView, because initViews and the notification listeners call
        // isNotificationEnabled on it.
        notificationHelper = new AppOpsHelper(getContext());
        navigationDrawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("navigation_drawer_learned", false);

        // Without a saved state, selectedPosition keeps its default of 1.
        if (savedInstanceState != null)
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        hostActivity = (MainActivity) getActivity();
        // Must stay paired with unregisterReceiver in onDestroy(). Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        hostActivity.registerReceiver(unlockReceiver,
                new IntentFilter("com.alriro.weather.radar.weather.forecast.today.tomorrow.unlock"));
        setHasOptionsMenu(true);

        // Subscribes to onMessageEvent; the matching unregister is in onDestroy().
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, which balances the registerReceiver call in
        // onCreate.
        hostActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // The null test covers events that arrive after the EventBus registration in onCreate but
        // before onCreateView has bound the toggle. Setting the toggle to the helper's current
        // state is harmless, because the news listener does nothing when the toggle already agrees
        // with isWeatherNewsEnabled.
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && weatherNewsToggle != null) {
            weatherNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        initViews();
        // Makes this fragment the activity's result listener, so the activity's calls reach
        // onResult and reset the lock-screen toggle.
        hostActivity.setResultListener(this);
        return rootView;
    }

    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, the exception is swallowed and the version label keeps its
        // layout text.
        try {
            PackageInfo pInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " +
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

        // The radar entry is hidden below API 19, so it cannot be clicked there.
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

        java.lang.reflect.Type settingsType = new TypeToken<Settings>() {
        }.getType();
        Settings settings = (Settings) preferenceHelper.getObjectSPR("KEY_SETTINGS", settingsType,getContext());
        // With no stored Settings object, a default-constructed Settings supplies the starting
        // toggle values.
        if (settings == null)
            settings = new Settings();
        // Controls where the toggles get their starting values. When KEY_REMEMBER parses as true,
        // the individual preference keys are used. Otherwise the fields of the Settings object are
        // used. Boolean.parseBoolean gives false for null or for any text other than "true",
        // ignoring case.
        final boolean rememberSettings = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // When system notifications are off, the daily toggle stops responding to taps. The
        // ongoing value set here is overwritten a few lines below by both branches.
        if (notificationHelper.isNotificationEnabled()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            notificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }
        // Attached only after the starting states are set, so the setChecked calls above persist
        // nothing. If remember-settings is off, the toggle changes visually but nothing is saved
        // or refreshed.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (rememberSettings) {
                if (isChecked)
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                else
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                // The ongoing notification service is restarted only when the ongoing toggle is
                // checked. Widgets and the shared hour formatter are refreshed on every change.
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmHelper.startNotificationService(getContext());
                }
                WeatherUtils.updateWidgets(getContext());
                WeatherStateHolder.hourFormatter.refresh();
            }
        });
        // Follows the same pattern as the temperature toggle for KEY_FORMAT_TIME_12H, but
        // refreshes the day formatter's time instead of the hour formatter.
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (rememberSettings) {
                if (isChecked)
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                else
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                WeatherUtils.updateWidgets(getContext());
                WeatherStateHolder.dayFormatter.refreshTime();
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmHelper.startNotificationService(getContext());
                }
            }
        });
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Consumes the one-shot flag. For example, onResult raises the flag and calls
            // setChecked(false); this branch returns without showing the disable dialog, then
            // lowers the flag.
            if (suppressToggleChanges) {
                suppressToggleChanges = false;
                return;
            }
            if (!isChecked) {
                // Unchecking does not turn the feature off by itself. The service is stopped and
                // the preference cleared only if the user confirms in the dialog.
                confirmDisableLockScreen();
            } else {
                // Enabling persists KEY_LOCK_SCREEN and notifies settingsListener only when
                // overlay permission is already granted. settingsListener must have been set
                // through setSettingsListener before this runs.
                if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    settingsListener.onResult(true, "LOCK_SETTINGS");
                    enableLockScreen();
                } else {
                    // Without overlay permission the toggle stays checked, nothing is saved, and
                    // the flag is raised so the next change event on this toggle is ignored. The
                    // permission request is then launched.
                    suppressToggleChanges = true;
                    WeatherUtils.requestLockScreenPermission(getActivity());
                }
            }
        });

        // When system notifications are disabled, only a toast is shown. No alarm is scheduled or
        // cancelled and KEY_NOTIFICATION keeps its old value, even though the toggle has moved.
        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (notificationHelper.isNotificationEnabled()) {
                if (isChecked) {
                    AlarmHelper.scheduleWeatherAlarms(getContext());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    AlarmHelper.cancelDailyAlarms(getContext());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        });
        // Uses the same guard as the daily toggle. This toggle stores a real boolean under
        // KEY_NOTIFICATION_ONGOING, while the daily toggle stores the strings "true" and "false".
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (notificationHelper.isNotificationEnabled()) {
                if (isChecked) {
                    AlarmHelper.startNotificationService(getContext());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    AlarmHelper.cancelNotification(getContext());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        });

        hideBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            }else{
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            }
            // The summary formatter is refreshed after every change, whichever way the toggle
            // moved.
            WeatherStateHolder.summaryFormatter.refresh();
        });

        weatherNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Each branch acts only when the helper's state differs from the toggle. This is
                // what makes the programmatic setChecked calls in this listener, in
                // showTurnOffNewsDialog and in onMessageEvent end without further effect.
                if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).updateWeatherNews(false);
                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    // When the activity has set skipWeatherNewsConfirm, news is disabled without a
                    // dialog and the flag is cleared, so only one turn-off skips confirmation. The
                    // setChecked(false) finds the toggle already unchecked and fires no event.
                    if (((MainActivity) getContext()).skipWeatherNewsConfirm) {
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        weatherNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).skipWeatherNewsConfirm = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });
        hideFullVersionButton();
    }

    public void showTurnOffNewsDialog() {
        // Puts the toggle back to checked while the dialog is open. This fires the listener with
        // isChecked true, and since news is still enabled it does nothing. Choosing keep leaves
        // everything as it is.
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    // News is disabled before the toggle is unchecked, so the resulting listener
                    // call sees news already off and does not open this dialog again.
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    weatherNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    public void hideFullVersionButton() {
        // The get-full-version block is hidden only when BuildFlags.debugMode is set. Otherwise it
        // keeps the visibility from the layout.
        if (BuildFlags.debugMode) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Listens for the app's custom unlock action. It resyncs the lock toggle under the guard, so
     * no dialog or service start follows. It then resyncs the daily toggle without a guard, so
     * that toggle's listener schedules or cancels alarms if its state changes.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            suppressToggleChanges = true;
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // Lowered again as in onResume, for when the toggle already matched and no change came.
            suppressToggleChanges = false;
            notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }
    };

    private void enableLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), LockScreen.class);
        getActivity().startService(intent);
        // Phone-state permission is requested after the LockScreen service has already started,
        // and only if it is not yet held.
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext()))
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
    }

    private void confirmDisableLockScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        // The confirm path stops the LockScreen service, clears KEY_LOCK_SCREEN and reports false
        // to settingsListener. The toggle is already unchecked, so no further change is made to
        // it.
        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), LockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                settingsListener.onResult(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user unchecked the toggle, so re-checking it here would otherwise look like
                // an enable request that saves the preference and starts the service again. The
                // raised flag makes the listener skip that one event.
                suppressToggleChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        // Not cancelable, so the user must choose. Dismissing the dialog would otherwise leave the
        // toggle unchecked while KEY_LOCK_SCREEN stays true.
        builder.setCancelable(false);
        builder.show();
    }

    private void showUnitSettingsDialog(){
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any fragment already tagged "dialog" is removed in the same transaction, so at most one
        // dialog with that tag is shown.
        android.support.v4.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);


        // Create and show the dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog newFragment = UnitSettingsDialog.newInstance();
                newFragment.show(transaction, "dialog");
            }

        }, 500);
    }

    private void closeDrawer()
    {
        // Does nothing until setUp has provided the layout.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(final View v) {
        // Every branch closes the drawer. Most close it before acting, while the home branch
        // selects first and then closes.
        switch (v.getId()) {
            case R.id.llShare:
                closeDrawer();
                StoreHelper.shareApp(getActivity());
                break;
            case R.id.llRate:
                closeDrawer();
                StoreHelper.openAppPage(getContext());
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                StoreHelper.openDeveloperPage(getContext());
                break;
            case R.id.llfeedback: {
                closeDrawer();
                // Feedback and problem reports use the same sender and support address and differ
                // only in the subject and hint strings. The subject is the localized label
                // followed by WeatherStateHolder.graphTag.
                String dialogTitle = getString(R.string.feedback_mail_sub_str) + " " + WeatherStateHolder.graphTag;
                String dialogMsg = getString(R.string.feedback_hint_str);
                FeedbackSender.sendFeedback(getContext(),WeatherStateHolder.supportEmail, dialogTitle, dialogMsg);
                break;
            }
            case R.id.ll_report_problem: {
                closeDrawer();
                String dialogTitle = getString(R.string.report_incorrect_st) + " " + WeatherStateHolder.graphTag;
                String dialogMsg = getString(R.string.report_hint_str);
                FeedbackSender.sendFeedback(getContext(),WeatherStateHolder.supportEmail, dialogTitle, dialogMsg);
                break;
            }
            case R.id.llMoreApp:
                closeDrawer();
                StoreHelper.openMoreApps(getContext());
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed before switching to position 0, so it cannot be swiped
                // open from that screen. selectItem also calls closeDrawer on the same view.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0,true);
                break;
            case R.id.llHome:
                selectItem(1,true);
                closeDrawer();
                break;
            case R.id.ll_weather_widgets: {
                closeDrawer();
                Intent intent = new Intent(getContext(), AppWidgetsGuideActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.llWeatherRadar:
            {
                closeDrawer();
                // The radar is opened only when the context is a MainActivity. Otherwise the click
                // just closes the drawer.
                if(getContext() instanceof MainActivity)
                    ((MainActivity)getContext()).openWeatherRadar();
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
     * Must run before the drawer can be closed from code. It stores drawerView and the layout in
     * the static fields and builds the toolbar toggle. fragmentId is looked up in the activity's
     * view tree, not in this fragment's layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can report events after this fragment has been detached. The isAdded
                // check avoids calling getActivity on a detached fragment, where it would return
                // null.
                if (!NavigationDrawerFragment.this.isAdded()) return;
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) return;
                // The learned flag is written to preferences only on the first open. After that
                // the in-memory field skips the write.
                if (!navigationDrawerLearned) {
                    navigationDrawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posting defers syncState until the layout has processed its pending work. Slide
        // animation is disabled, so the toolbar icon does not morph while the drawer is dragged.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerSlideAnimationEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The original ClassCastException is replaced by one whose message names the interface
            // the activity is missing.
            callbacks = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the item, such as the home button that
        // opens or closes the drawer. Only unhandled items fall through to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Records the position that onSaveInstanceState saves. The drawer is closed only for forward moves once setUp
     * has run.
     */
    public void selectItem(int position,boolean isForward) {
        selectedPosition = position;
        if (drawerLayout != null && isForward) {
            drawerLayout.closeDrawer(drawerView);
        }
        // After onDetach, callbacks is null, so the position is still recorded but no callback is
        // made.
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

    }

    @Override
    public void onResult(boolean success, String result) {
        // Called from the activity through the listener set in onCreateView. The toggle is set to
        // success under the guard, so no dialog or service start follows. The flag is lowered
        // again for the case where the state already matched and no event fired.
        suppressToggleChanges = true;
        lockScreenToggle.setChecked(success);
        suppressToggleChanges = false;
        lockSource = result;
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Resyncing fires the temperature listener when the state changes. With remember-settings
        // on, that listener saves the same value back and refreshes widgets and the hour
        // formatter.
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Works the same way for the time-format toggle. A change here passes through its
        // listener, which saves KEY_FORMAT_TIME_12H and refreshes widgets when remember-settings
        // is on.
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }
}
