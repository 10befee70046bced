/*
 * Drives the zone screens end to end: the zone list, the edit form and the map picker that sets a
 * centre and a radius. The first test adds a zone through the picker, renames it from the list and
 * deletes another by long press, checking the list rows after each result is handed back with
 * returnResult. The second test opens the form on its own with the New extra and walks through its
 * checks in order. The helpers read text from screens and from freshly built list rows.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.fw.gps.model.RingView;
import com.fw.gps.qsol.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceZoneTest extends AppTestBase
{
    @Test
    public void addEditAndDeleteZones() throws Exception
    {
        // The demo account login lands on the tabbed Main, whose current tab holds Home.
        Main main = next(login(0, "demo", "123456"));
        Home home = (Home)main.getCurrentActivity();
        home.findViewById(R.id.home_button_electronic).performClick();
        DeviceZone zone = next(home);
        ListView list = zone.findViewById(R.id.devicezone_listView);
        // The account starts with one stored zone, so the new one is expected at row 1 later on.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Science Park", row(list, 0, R.id.myzone_list_item_textView_name));

        zone.findViewById(R.id.button_add).performClick();
        DeviceZoneEdit edit = next(zone);
        // Tapping the radius field opens the map picker, as the next screen reached is
        // DeviceZonePoint.
        edit.findViewById(R.id.EditText_radius).performClick();
        DeviceZonePoint point = next(edit);
        MapView map = point.findViewById(R.id.bmapsView);
        // The map's first child is the ring drawn around the centre. Its radius is in pixels,
        // which is why the expected metres are divided by metresPerPixel.
        RingView ring = (RingView)map.getChildAt(0);
        // The ring's pixel size depends on the centre latitude, so the checks wait until the map
        // has moved to the starting centre.
        waitFor(() -> map.getMapCenter().getLatitudeE6() == 22549128);
        // These checks expect 100 m steps: increase gives 200 m, seek-bar progress 5 gives 600 m,
        // and reduce then gives 500 m. The 0.5 px tolerance covers rounding of the drawn radius.
        point.findViewById(R.id.button_increase).performClick();
        assertEquals(200 / metresPerPixel(map), ring.radius, 0.5);
        ((SeekBar)point.findViewById(R.id.seekBar_Radius)).setProgress(5);
        assertEquals(600 / metresPerPixel(map), ring.radius, 0.5);
        point.findViewById(R.id.button_reduce).performClick();
        assertEquals(500 / metresPerPixel(map), ring.radius, 0.5);
        // dragging the map 40 px left and 30 px down moves the centre east and north
        double degreesPerPixel = 360 / (256 * Math.pow(2, map.getZoomLevel()));
        // The three events share down time 0 and are 10 ms apart, so they form one drag of −40 px
        // in x and +30 px in y.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 130, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 130, 0));
        point.findViewById(R.id.button_save).performClick();
        // Saving finishes the picker, and its result is passed to the form by hand.
        returnResult(point, edit);
        String lat = text(edit, R.id.EditText_lat);
        String lng = text(edit, R.id.EditText_lng);
        // One pixel spans degreesPerPixel of longitude but only degreesPerPixel × cos(latitude) of
        // latitude. For example, at zoom 15 degreesPerPixel is 360 / 8388608 ≈ 0.0000429. That
        // makes 30 px north about 0.00119° of latitude and 40 px east about 0.00172° of longitude.
        assertEquals(22.549128 + 30 * degreesPerPixel * Math.cos(Math.toRadians(22.549128)), Double.parseDouble(lat), 1e-6);
        assertEquals(113.924157 + 40 * degreesPerPixel, Double.parseDouble(lng), 1e-6);
        // The radius field keeps the picker's last value in metres.
        assertEquals("500", text(edit, R.id.EditText_radius));
        ((EditText)edit.findViewById(R.id.editText_name)).setText("Depot");
        edit.findViewById(R.id.button_save).performClick();
        // The form finishes on save, and once its result reaches the list the new zone appears at
        // row 1 with the same latitude text the form held.
        returnResult(edit, zone);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Depot", row(list, 1, R.id.myzone_list_item_textView_name));
        assertEquals(lat, row(list, 1, R.id.myzone_list_item_textView_lat));
        assertEquals("500", row(list, 1, R.id.myzone_list_item_textView_radius));

        // Clicking row 1 reopens the form filled with that zone, so saving must update the row
        // rather than add one, and the count stays 2.
        list.performItemClick(null, 1, 1);
        edit = next(zone);
        assertEquals("Depot", text(edit, R.id.editText_name));
        assertEquals(lng, text(edit, R.id.EditText_lng));
        ((EditText)edit.findViewById(R.id.editText_name)).setText("Depot East");
        edit.findViewById(R.id.button_save).performClick();
        returnResult(edit, zone);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Depot East", row(list, 1, R.id.myzone_list_item_textView_name));

        // the long press is consumed, so it shows the options and opens no form
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        // Item 1 of the options dialog leads to the delete confirmation. Idling the main looper
        // after the positive button runs the posted work that shows the toast and changes the
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(zone.getString(R.string.deleteSuccess)));
        // Row 0 was removed, so the renamed zone moves up to row 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Depot East", row(list, 0, R.id.myzone_list_item_textView_name));
    }

    @Test
    public void formRefusesIncompleteOrWrongValues() throws Exception
    {
        // After logging in, the form is built straight from an intent with New set to true,
        // without going through the list screen.
        next(login(1, "B12345", "123456"));
        DeviceZoneEdit edit = Robolectric.buildActivity(DeviceZoneEdit.class, new Intent().putExtra("New", true)).setup().get();
        // Each toast names the first check that fails, in this order: name, empty point, empty
        // radius, unparsable point, radius under 100, unparsable radius. While lat is "north" the
        // radius-empty message still comes first, so emptiness is checked before parsing. A radius
        // of 99 is refused and 100 is accepted.
        refused(edit, R.string.name_empty);
        ((EditText)edit.findViewById(R.id.editText_name)).setText("Home");
        refused(edit, R.string.point_empty);
        ((EditText)edit.findViewById(R.id.EditText_lat)).setText("north");
        ((EditText)edit.findViewById(R.id.EditText_lng)).setText("113.91");
        refused(edit, R.string.radius_empty);
        ((EditText)edit.findViewById(R.id.EditText_radius)).setText("99");
        refused(edit, R.string.point_error);
        ((EditText)edit.findViewById(R.id.EditText_lat)).setText("22.5");
        refused(edit, R.string.radius_error_100);
        ((EditText)edit.findViewById(R.id.EditText_radius)).setText("wide");
        refused(edit, R.string.radius_error);
        ((EditText)edit.findViewById(R.id.EditText_radius)).setText("100");
        edit.findViewById(R.id.button_save).performClick();
        assertEquals(edit.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    /**
     * Asserts that a single save attempt is refused: the latest toast is the expected message and
     * the form stays open.
     */
    private static void refused(DeviceZoneEdit edit, int message)
    {
        edit.findViewById(R.id.button_save).performClick();
        assertEquals(edit.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    /**
     * Checks that the sender finished, then feeds its result code and result intent to the
     * activity that started it through the shadow's receiveResult.
     */
    private static void returnResult(Activity from, Activity to)
    {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Ground metres covered by one pixel: the equator length times cos(latitude), divided by the
     * world width in pixels at this zoom (256 · 2^zoom). At 22.549128° and zoom 15 that is about
     * 40075016.686 × 0.9236 / 8388608 ≈ 4.41 m, so 500 m is about 113 px.
     */
    private static double metresPerPixel(MapView map)
    {
        return 40075016.686 * Math.cos(Math.toRadians(map.getMapCenter().getLatitudeE6() / 1e6)) / (256 * Math.pow(2, map.getZoomLevel()));
    }

    /**
     * The id must belong to a TextView or a subclass such as EditText.
     */
    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row through the adapter with no recycled view, so any position can be read
     * whether or not it is on screen.
     */
    private static String row(ListView list, int position, int id)
    {
        return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
