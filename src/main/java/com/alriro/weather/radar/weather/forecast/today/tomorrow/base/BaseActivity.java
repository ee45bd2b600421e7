/*
 * Abstract activity base that ties each instance into app-wide tracking and dialog handling.
 * onCreate builds a material dialog through WeatherUtils and registers the activity with
 * ActivityTracker and ActivityRegistry. onDestroy dismisses both dialogs, drops their references
 * and undoes both registrations. Touch dispatch is wrapped so that a touch released outside a
 * focused EditText hides the soft keyboard. Activity results go to every attached support fragment
 * before the framework handles them.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.data.listener.WeatherDataListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.data.repository.WeatherRepository;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.lifecycle.ActivityRegistry;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.lifecycle.ActivityTracker;

public abstract class BaseActivity extends AppCompatActivity implements ActivityView,
        WeatherRepository, WeatherDataListener {
    private ProgressDialog progressDialog;
    /**
     * Built once in onCreate and set to null in onDestroy after dismissal, so hideMaterialDialog
     * after teardown does nothing.
     */
    private MaterialDialog dialog;

    // Hides the soft keyboard when the user taps outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is captured before dispatch because the touch itself may move focus; the keyboard
        // logic runs only when an EditText was focused going in.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Maps the raw screen touch into the coordinate space of w's parent, the same space as
            // getLeft and getRight: with w at screen x 100 and left 20, a raw x of 150 gives 150 +
            // 20 - 100 = 70.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // Only the release of a touch outside w's bounds hides the keyboard, so taps and drags
            // inside the field keep it open.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                // Errors while hiding, such as the window losing focus before the call, are
                // ignored and the dispatch result is still returned.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception ex) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();

        // Each attach and register here is matched by a detach and unregister in onDestroy; keep
        // the pairs in step when changing lifecycle hooks.
        ActivityTracker.attach(this);
        ActivityRegistry.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null entries in the fragment list are skipped, and fragments see the result before the
        // activity's own handling.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDialog() {
        dialog = WeatherUtils.createMaterialDialog(this);
    }

    /**
     * No-op hook that BaseWidget calls when it is constructed with this activity as its context;
     * subclasses override it to react.
     */
    public void onReady() {
    }

    /**
     * Dismisses only a non-null dialog that is showing, so repeated calls do nothing.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideMaterialDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed before their references are cleared and before super.onDestroy runs,
        // while the activity is still alive.
        hideProgressDialog();
        hideMaterialDialog();
        dialog = null;
        progressDialog = null;
        ActivityTracker.detach(this);
        ActivityRegistry.unregister(this);
        super.onDestroy();
    }
}
