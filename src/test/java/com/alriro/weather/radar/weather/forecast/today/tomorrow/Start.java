/*
 * Starts the local weather server before the app runs and hands its start() result to the app
 * through the weather.server system property. It then builds whichever activity the launch intent
 * names and takes it through setup. After letting queued work settle, it walks the visible view
 * tree for its texts and renders the window to a PNG. The server is stopped in a finally block, so
 * a failed launch does not leave it running.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import weatherserver.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the weather server replacement on this machine, points the app at it and opens
 * the app as Android does, then prints what the first screen shows and saves a picture of it in
 * target/screens. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        WeatherServer server = new WeatherServer("stubs/server/gazetteer.tsv", "London");
        // Set before the activity is built, so the value is in place for everything the launch
        // starts.
        System.setProperty("weather.server", server.start());
        try {
            Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
            // The class is resolved from the launch intent's component, so the run follows
            // whatever activity is registered for launch. setup() takes it through create, start
            // and resume.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Fifty rounds of draining the main looper, each with a 20 ms pause, give background
            // threads about one second to post their results before the screen is read.
            for (int i = 0; i < 50; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View decor = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName());
            printTexts(decor);
            // The bitmap matches the decor view's laid-out size. Drawing real pixels into it
            // relies on the native graphics mode set on the class.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A depth-first walk that skips an invisible view together with all its children and prints
     * only non-empty texts.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
