/*
 * Checks the monitoring map. There is one marker per device at its position, and tapping a marker
 * shows a popup that is rebuilt with fresh data on the next poll. The zoom buttons disable at
 * their limits, the map type switch works, and the marker of a device left out of a reply is
 * removed. Markers and the popup are child views of the map, each placed through
 * MapView.LayoutParams, which assertPoint reads.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class MonitoringTest extends AppTestBase
{
    @Test
    public void showsAllDevicesAndThePopupOfTheTappedOneRebuiltOnEachPoll() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        main.getTabHost().setCurrentTab(2);
        Monitoring monitoring = (Monitoring)main.getCurrentActivity();
        MapView map = monitoring.findViewById(R.id.bmapsView);
        // Markers only appear after the monitor reply, so the test waits until there are three,
        // one per device.
        waitFor(() -> map.getChildCount() == 3);
        assertPoint(22549128, 113924157, map.getChildAt(0));
        assertPoint(22500000, 113910000, map.getChildAt(1));
        assertPoint(22490000, 113890000, map.getChildAt(2));
        assertEquals("Car 102", ((TextView)map.getChildAt(1).findViewById(R.id.textView_map_item)).getText().toString());

        // Tapping a marker adds the popup as a fourth child at the same point, selects that device
        // and centres the map on it.
        map.getChildAt(1).performClick();
        TextView popup = monitoring.findViewById(R.id.textcache);
        assertPoint(22500000, 113910000, map.getChildAt(3));
        // The popup starts with the name, state and stop time, and ends with the speed and heading
        // line and the stay-time line.
        assertTrue(popup.getText().toString().startsWith("Car 102   静止 15min\n"));
        assertTrue(popup.getText().toString().endsWith("\n速度:0.0Km/h  方向:西南\n停留时间:15分钟"));
        assertEquals("Car 102:Shekou Port, 1460 m", ((TextView)monitoring.findViewById(R.id.textView_address)).getText().toString());
        assertEquals(102, AppData.GetInstance(monitoring).getSelectedDevice());
        assertEquals(22500000, map.getMapCenter().getLatitudeE6());

        HashMap<String, Object> rename = new HashMap<String, Object>();
        rename.put("DeviceID", 102);
        rename.put("DeviceName", "Car 9");
        // The rename goes straight to the test server. Leaving the tab and coming back brings a
        // fresh reply, after which the popup shows the new name at the same point.
        new WebService(main, 0, false, "UpdateDevice").SyncGet(rename);
        main.getTabHost().setCurrentTab(0);
        main.getTabHost().setCurrentTab(2);
        waitFor(() -> popup.getText().toString().startsWith("Car 9   静止"));
        // The popup text sits inside the view placed on the map, so its parent carries the point.
        assertPoint(22500000, 113910000, (View)popup.getParent());

        View zoomIn = monitoring.findViewById(R.id.button_zoomin);
        View zoomOut = monitoring.findViewById(R.id.button_zoomout);
        // Each zoom button disables itself at its limit, so these loops stop exactly at the
        // maximum and minimum zoom, and zooming out must enable zoom in again.
        while (zoomIn.isEnabled())
        {
            zoomIn.performClick();
        }
        assertEquals(map.getMaxZoomLevel(), map.getZoomLevel(), 0);
        while (zoomOut.isEnabled())
        {
            zoomOut.performClick();
        }
        assertEquals(map.getMinZoomLevel(), map.getZoomLevel(), 0);
        assertTrue(zoomIn.isEnabled());
        assertFalse(map.isSatellite());
        // The map type box starts on the normal map with a satellite label, and one click switches
        // to satellite.
        assertEquals("卫星", ((CheckBox)monitoring.findViewById(R.id.checkBox_maptype)).getText().toString());
        monitoring.findViewById(R.id.checkBox_maptype).performClick();
        assertTrue(map.isSatellite());
    }

    @Test
    public void theMarkerOfADeviceGoneFromTheListIsRemoved() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        main.getTabHost().setCurrentTab(2);
        Monitoring monitoring = (Monitoring)main.getCurrentActivity();
        MapView map = monitoring.findViewById(R.id.bmapsView);
        waitFor(() -> map.getChildCount() == 3);
        View car102 = map.getChildAt(1);
        // The reply is fetched straight from the test server, so the edited copy keeps the real
        // format.
        JSONObject reply = new JSONObject(new String(new URL("http://127.0.0.1:" + server.getPort()
                + "/ws/GetMonitorByUserID?UserID=1").openStream().readAllBytes(), "UTF-8"));
        reply.getJSONArray("devices").remove(1);
        // Calling onWebServiceReceive directly delivers a reply without device 102, and idling
        // runs the work it posts.
        monitoring.onWebServiceReceive("GetMonitorByUserID", 0, reply.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, map.getChildCount());
        assertEquals(-1, map.indexOfChild(car102));
    }

    /**
     * Compares a view's map point exactly, in integer E6 degrees, as stored in its
     * MapView.LayoutParams.
     */
    private static void assertPoint(int latE6, int lngE6, View view)
    {
        GeoPoint point = ((MapView.LayoutParams)view.getLayoutParams()).point;
        assertEquals(latE6, point.getLatitudeE6());
        assertEquals(lngE6, point.getLongitudeE6());
    }
}
