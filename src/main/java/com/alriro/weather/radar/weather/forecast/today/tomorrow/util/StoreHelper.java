/*
 * Opens the app's store listing, the publisher's other apps and a share chooser. Store links first
 * try the market scheme handled by the store app. If no activity handles it, they fall back to a
 * web link in the browser, and failures of that fallback are swallowed. saveMoreAppsInfo stores
 * the path that openMoreApps later appends to both link prefixes.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class StoreHelper {

    public static void saveMoreAppsInfo(Context context, String moreAppsInfo) {
        // Stores a path that goes after the scheme; openMoreApps falls back to a developer path
        // when the value is empty.
        SharedPreference.setString(context, "MORE_APPS_INFO", moreAppsInfo);
    }


    public static void openAppPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            intent.setData(Uri.parse("market://details?id=com.example.weatherapp"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.weatherapp"));
                context.startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
        }
    }


    public static void openMoreApps(Context context) {
        String moreAppLink = SharedPreference.getString(context, "MORE_APPS_INFO", "");
        // An empty preference falls back to the default developer path.
        if(moreAppLink.isEmpty())
            moreAppLink = "developer?id=ExampleDeveloper";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // The same stored path goes after both the market and web prefixes.
            intent.setData(Uri.parse("market://" + moreAppLink));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/" + moreAppLink));
                context.startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
        }
    }


    public static void openDeveloperPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Both attempts open the same web link.
            intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                context.startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
        }
    }


    public static void shareApp(Context context) {
        if(context == null)
            return;

        List<Intent> targettedShareIntents = new ArrayList<Intent>();
        // The targets that get offered. Each is matched as a lowercase substring of the package or
        // activity name, not as an exact package.
        String[] targetPackages = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        for (String packageName : targetPackages) {
            // Filters with no matching app return null and are skipped.
            Intent shareIntent = createShareIntent(context, packageName);
            if(shareIntent != null)
                targettedShareIntents.add(shareIntent);
        }

        // With no matching share target, nothing is shown.
        if(!targettedShareIntents.isEmpty()) {
            try {
                // The first intent found becomes the chooser's main target; the ones left after
                // remove go into EXTRA_INITIAL_INTENTS, which the chooser lists first.
                Intent chooserIntent = Intent.createChooser(targettedShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targettedShareIntents.toArray(new Parcelable[targettedShareIntents.size()]));
                context.startActivity(chooserIntent);
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    private static Intent createShareIntent(Context context, String packageNameFilter) {
        boolean found = false;
        
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if(packageNameFilter.equals("gmail"))
            shareIntent.setType("*/*");
        else
            shareIntent.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // The first matching activity wins, e.g. filter "twitter" matches any package or
                // activity name that contains it.
                if (info.activityInfo.packageName.toLowerCase().contains(packageNameFilter) ||
                        info.activityInfo.name.toLowerCase().contains(packageNameFilter)) {

                    // Subject and text are added only once a match is found.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.example.weatherapp");
                    // setPackage ties the intent to the matched app, so it opens there directly.
                    shareIntent.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            // Returns null when no activity matches the filter.
            return found ? shareIntent : null;
        }
        return null;
    }

}
