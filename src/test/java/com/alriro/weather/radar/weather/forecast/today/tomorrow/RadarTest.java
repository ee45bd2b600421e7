/*
 * Launches the radar screen for one fixed place and drives it as a user would. It reads what the
 * WebView was last asked to load through Robolectric's shadow. One test checks the header, the map
 * address, the WebView client's page callbacks and the back button. The other opens the type menu,
 * picks entries, and checks the saved preference, the label and the script sent to the map.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.RadarActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RadarTest extends AppTest {
    /**
     * The three extras carry the place's name and coordinates, and the map address checked below
     * is built from these same latitude and longitude values.
     */
    private static RadarActivity open() {
        Intent intent = new Intent(context(), RadarActivity.class).putExtra("ADDRESS_NAME", "Oslo, Norway")
                .putExtra("ADDRESS_LAT", 59.9139).putExtra("ADDRESS_LNG", 10.7522);
        return launch(RadarActivity.class, intent);
    }

    /**
     * The shadow keeps only the most recent load, so a script sent after a page load takes the
     * page address's place in what this returns.
     */
    private static String lastUrl(RadarActivity radar) {
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    @Test
    public void radarOpensForThePlace() {
        RadarActivity radar = open();
        assertEquals("Oslo, Norway", text(radar.getWindow().getDecorView(), R.id.tv_address_radar));
        assertEquals("Radar", text(radar.getWindow().getDecorView(), R.id.tv_type_radar));
        assertEquals("https://radar.weatherapp.example/en/radar-mobile?lat=59.9139&lng=10.7522&overlay=radar", lastUrl(radar));
        // Each page the map loads, a redirect included, is shown when it finishes.
        WebView map = radar.findViewById(R.id.web_view_radar);
        WebViewClient client = shadowOf(map).getWebViewClient();
        // The two rounds stand for a page and the redirect it leads to. Each start is paired with
        // its finish, and idle() drains the main looper before visibility is read.
        for (int load = 0; load < 2; load++) {
            client.onPageStarted(map, lastUrl(radar), null);
            client.onPageFinished(map, lastUrl(radar));
            idle();
            assertEquals(View.VISIBLE, map.getVisibility());
        }
        radar.findViewById(R.id.btn_back_radar).performClick();
        idle();
        assertEquals(true, radar.isFinishing());
    }

    @Test
    public void aPickInTheMenuSavesTheTypeAndSendsItsScripts() {
        RadarActivity radar = open();
        radar.findViewById(R.id.iv_drop_menu).performClick();
        idle();
        ViewGroup menu = radar.findViewById(R.id.fr_drop_menu_radar);
        assertEquals(View.VISIBLE, menu.getVisibility());
        RecyclerView types = menu.findViewById(R.id.rv_drop_menu);
        // A detached RecyclerView has no children until it is measured and laid out. The 320 by
        // 400 bounds give it room to bind its rows, so findViewHolderForAdapterPosition returns a
        // holder rather than null.
        types.measure(0, 0);
        types.layout(0, 0, 320, 400);
        assertEquals(4, types.getAdapter().getItemCount());
        // Position 3 of the four rows is the wind type, as the saved value and the label checked
        // below show.
        types.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("wind", PreferenceHelper.getRadarType(context()));
        assertEquals("javascript:W.overlays.wind.setMetric('km/h')", lastUrl(radar));
        assertEquals("Wind", text(radar.getWindow().getDecorView(), R.id.tv_type_radar));
        assertEquals(View.GONE, menu.getVisibility());

        radar.findViewById(R.id.iv_drop_menu).performClick();
        idle();
        // The list is laid out again inside the same menu container before the second pick.
        // Position 0 switches back to radar, and the last script sent sets the overlay.
        RecyclerView again = menu.findViewById(R.id.rv_drop_menu);
        again.measure(0, 0);
        again.layout(0, 0, 320, 400);
        again.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("javascript:W.store.set('overlay', 'radar')", lastUrl(radar));
    }
}
