/*
 * Base activity for the app's screens. It keeps the most recently created or resumed instance in a
 * static field. It hides the soft keyboard when a touch ends outside the focused text field,
 * passes activity results on to attached fragments, and sends the back key through a finish that
 * runs once per stop. Its request, location and Volley callbacks are empty, so a subclass
 * overrides only the ones it uses.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, LocationCallback {

    /**
     * Set in both onCreate and onResume, so getInstance returns whichever subclass instance was
     * created or resumed last.
     */
    private static BaseActivity mBaseActivity;
    /**
     * Guards finishActivity so super.finish runs once; onStop clears it, which allows another
     * finish after the activity has been stopped.
     */
    private boolean finished = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard check uses the focus held before this touch was dispatched, and the bounds
        // of the focus after it; a touch that leaves no focus hides nothing.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // getRawX is a screen coordinate; adding getLeft and subtracting the view's screen x
            // moves it into the parent's frame, where getLeft and getRight apply. Example: a view
            // at screen x 100 with getLeft 20 and a touch at raw x 50 give x = -30, which is left
            // of 20, so the keyboard is hidden on ACTION_UP.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                //code to hide soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Any failure while hiding, such as the window having no focused view, is ignored
                // so the touch result is still returned.
                try {
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().
                            getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the framework restores no saved fragment
        // or view state when the activity is re-created.
        super.onCreate(null);
        mBaseActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBaseActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Forward the result to every attached fragment
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                // Null entries in the fragment list are skipped; an exception stops forwarding,
                // but super still receives the result.
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finished = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SettingActivity overrides onSuccess; the other handlers do nothing unless a subclass
     * overrides them.
     */
    @Override
    public void onError(RequestType requestType, int statusCode, String error) {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key skips super.onKeyDown and goes through finishActivity; returning false
        // reports the event as not handled here.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            result = super.onKeyDown(keyCode, event);
        } else {
            finishActivity();
            result = false;
        }
        return result;
    }

    public Context getContext() {
        return this;
    }

    public static BaseActivity getInstance() {
        return mBaseActivity;
    }

    /**
     * Together with the flag, this makes repeated back presses before onStop reach super.finish
     * only once.
     */
    protected synchronized void finishActivity() {
        if (!finished) {
            finished = true;
            super.finish();
        }

    }
}
