/*
 * Checks that a category search on the Navigation screen waits for a location fix. Once the fix
 * arrives, it opens NavigationView on a Baidu place search around that fix, titled with the
 * category.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.fw.gps.qsol.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTestBase
{
    @Test
    public void categorySearchWaitsForTheFixThenOpensThePlaceSearchAroundIt() throws Exception
    {
        next(login(0, "demo", "123456"));
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        // Before any fix, the button only shows the wait toast and starts nothing.
        navigation.findViewById(R.id.button_hospital).performClick();
        assertTrue(ShadowToast.showedToast("等待定位,请稍候再试"));
        assertNull(shadowOf(navigation).getNextStartedActivity());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.91);
        // Once a last known GPS location is set, advancing the main looper by 10 s lets delayed
        // work pick it up and toast that locating is done.
        shadowOf((LocationManager)navigation.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("定位完成", ShadowToast.getTextOfLatestToast());
        navigation.findViewById(R.id.button_hospital).performClick();
        NavigationView view = next(navigation);
        // The URL carries the query, the fix as lat,lng in bd09ll coordinates, and a 1500 m
        // radius.
        assertEquals("http://api.map.baidu.com/place/search?query=医院&location=22.5,113.91"
                + "&coord_type=bd09ll&radius=1500&output=html",
                shadowOf((WebView)view.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("医院", ((TextView)view.findViewById(R.id.textView_Title)).getText().toString());
        // the resort button searches what its label says
        navigation.findViewById(R.id.button_resort).performClick();
        assertEquals(((TextView)navigation.findViewById(R.id.button_resort)).getText().toString(),
                ((TextView)next(navigation).findViewById(R.id.textView_Title)).getText().toString());
    }
}
