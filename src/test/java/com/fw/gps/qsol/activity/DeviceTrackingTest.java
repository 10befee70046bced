/*
 * Checks the live tracking screen. It first checks the device marker and popup at the server's
 * position, with the stop, speed and direction text, and the address line. It then feeds phone
 * fixes through the shadow LocationManager to check the line from device to phone and the distance
 * text. Next, the location button must move the map centre through three positions. Finally,
 * refresh must show a new dialog that is then dismissed.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.qsol.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DeviceTrackingTest extends AppTestBase
{
    @Test
    public void tracksTheDeviceAndThePhoneWithTheLineAndDistanceBetweenThem() throws Exception
    {
        Home home = next(login(1, "B12345", "123456"));
        home.findViewById(R.id.home_button_tracking).performClick();
        DeviceTracking tracking = next(home);
        MapView map = tracking.findViewById(R.id.bmapsView);
        TextView popup = tracking.findViewById(R.id.textcache);
        TextView address = tracking.findViewById(R.id.textView_address);
        waitFor(() -> popup.isShown());
        // Both ends of the popup text are matched literally, so its labels, spacing and units are
        // fixed by these checks.
        assertTrue(popup.getText().toString().startsWith("Car 102   静止 15min\n"));
        assertTrue(popup.getText().toString().endsWith("\n速度:0.0Km/h  方向:西南"));
        // The marker and the popup both sit at 22.5, 113.91, written in millionths of a degree.
        assertPoint(22500000, 113910000, map.getChildAt(0));
        assertPoint(22500000, 113910000, map.getChildAt(1));
        assertEquals("Car 102:Shekou Port, 1460 m", address.getText().toString());

        // The line is the first overlay, with the device at its first end and the phone at its
        // second.
        setPhone(22.505, 113.91);
        GraphicsOverlay line = (GraphicsOverlay)map.getOverlays().get(0);
        GeoPoint[] ends = line.getAllGraphics().get(0).getGeometry().getPolyLine();
        assertEquals(22500000, ends[0].getLatitudeE6());
        assertEquals(22505000, ends[1].getLatitudeE6());
        assertEquals(113910000, ends[1].getLongitudeE6());
        TextView distance = tracking.findViewById(R.id.textView_distance);
        // The fix 0.005° away is shown in metres as 555, and the one 0.02° away in whole
        // kilometres as 2. Only one line graphic remains after the move, so the line is replaced
        // rather than added to.
        assertEquals("人车相距555米", distance.getText().toString());
        assertTrue(distance.isShown());
        setPhone(22.52, 113.91);
        assertEquals(1, line.getAllGraphics().size());
        assertEquals("人车相距2公里", distance.getText().toString());

        // Three clicks centre the map on the phone at 22.52, then on the device at 22.5, then
        // midway between them: (22.52 + 22.5) / 2 = 22.51.
        View location = tracking.findViewById(R.id.button_location);
        location.performClick();
        assertEquals(22520000, map.getMapCenter().getLatitudeE6());
        location.performClick();
        assertEquals(22500000, map.getMapCenter().getLatitudeE6());
        location.performClick();
        assertEquals(22510000, map.getMapCenter().getLatitudeE6());

        Dialog before = ShadowDialog.getLatestDialog();
        tracking.findViewById(R.id.button_refresh).performClick();
        // Waits until the latest dialog is not the one from before and is no longer showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sets the GPS last-known fix, then moves the main looper on by ten seconds of virtual time,
     * so whatever the screen schedules in that time runs and can read the fix.
     */
    private void setPhone(double lat, double lng)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /**
     * Compares the exact E6 coordinates stored in the view's map layout params.
     */
    private static void assertPoint(int latE6, int lngE6, View view)
    {
        GeoPoint point = ((MapView.LayoutParams)view.getLayoutParams()).point;
        assertEquals(latE6, point.getLatitudeE6());
        assertEquals(lngE6, point.getLongitudeE6());
    }
}
