/*
 * Covers history playback: DeviceHistory picks either today or a custom span, and
 * DeviceHistoryView draws the track as the first polyline on its map and plays it along a seek
 * bar. The first test fetches the same day straight from the server to build the expected line,
 * then checks a 30-minute custom span, play, pause, the stop-time popup, seeking and zoom. The
 * other tests feed a broken reply to onWebServiceReceive, and check that an incomplete, reversed
 * or empty span is refused or closes the view. Every test runs with the default zone set to UTC+8
 * and gets the machine's zone back afterwards.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.qsol.R;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceHistoryTest extends AppTestBase
{
    /**
     * This is captured when the test object is built, before phoneInTheAccountsZone changes the
     * default, so machineZoneBack can restore the real zone.
     */
    private final TimeZone machine = TimeZone.getDefault();

    /** The phone keeps the time of the account's zone, UTC+8, which the app sends with each request. */
    @Before
    public void phoneInTheAccountsZone()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void machineZoneBack()
    {
        TimeZone.setDefault(machine);
    }

    /**
     * Logs in on the device tab, which leads straight to Home without Main, then opens the history
     * screen from there.
     */
    private DeviceHistory openHistory() throws Exception
    {
        Home home = next(login(1, "B12345", "123456"));
        home.findViewById(R.id.home_button_history).performClick();
        return next(home);
    }

    @Test
    public void todayAndCustomSpanPlayBackTheServerTrack() throws Exception
    {
        DeviceHistory history = openHistory();
        history.findViewById(R.id.mychildhistory_button).performClick();
        DeviceHistoryView view = next(history);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONArray points = serverTrack(today + " 00:00", today + " 23:59");
        List<String> expected = new ArrayList<>();
        // Neighbouring points with the same position are merged for the expected line, but the
        // seek bar still counts every point. For example, four points where two neighbours match
        // give three line vertices but a seek maximum of 3.
        for (int i = 0; i < points.length(); i++)
        {
            String p = point(points.getJSONObject(i).getDouble("lat"), points.getJSONObject(i).getDouble("lng"));
            if (expected.isEmpty() || !expected.get(expected.size() - 1).equals(p))
            {
                expected.add(p);
            }
        }
        assertEquals(expected, track(view));
        assertEquals(points.length() - 1, ((SeekBar)view.findViewById(R.id.seekBar_play)).getMax());

        // The latest point is at the server's start; 30 minutes back covers the points 30, 15, 0 min ago.
        Calendar end = Calendar.getInstance();
        // The newest point's pt is parsed in the UTC+8 default zone; the custom span then runs
        // from 30 minutes before it up to it.
        end.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(points.getJSONObject(points.length() - 1).getString("pt")));
        Calendar start = (Calendar)end.clone();
        start.add(Calendar.MINUTE, -30);
        history.findViewById(R.id.radioButton_customer).performClick();
        pick(history, R.id.mychildhistory_editText_startdate, R.id.mychildhistory_editText_starttime, start);
        pick(history, R.id.mychildhistory_editText_enddate, R.id.mychildhistory_editText_endtime, end);
        history.findViewById(R.id.mychildhistory_button).performClick();
        view = next(history);
        // Three points fall in the span, since the seek maximum is 2, but the last two share a
        // position, so the line has only two vertices.
        assertEquals(Arrays.asList(point(22.502, 113.911), point(22.5, 113.91)), track(view));
        SeekBar seek = view.findViewById(R.id.seekBar_play);
        CheckBox play = view.findViewById(R.id.checkBox_play);
        MapView map = view.findViewById(R.id.bmapsView);
        // The map's first child is the moving marker and its second is the popup holding
        // textcache.
        View marker = map.getChildAt(0);
        TextView pop = map.getChildAt(1).findViewById(R.id.textcache);
        assertEquals(2, seek.getMax());

        ((SeekBar)view.findViewById(R.id.seekBar_Speed)).setProgress(0);
        play.performClick();
        waitFor(() -> seek.getProgress() == 1);
        assertEquals(point(22.5, 113.91), at(marker));
        // The second click pauses playback: after 1.5 s of real time and an idle, the progress
        // must still be 1.
        play.performClick();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seek.getProgress());
        // The third click resumes playback, and playback clears the box by itself once it reaches
        // the last point.
        play.performClick();
        waitFor(() -> !play.isChecked());
        assertEquals(2, seek.getProgress());
        assertTrue(pop.getText().toString().contains(view.getString(R.string.parkingTime) + ":15" + view.getString(R.string.minute)));

        // Seeking back to 0 must move both the marker and the popup to the first point. The popup
        // then shows that point's time, which equals the span's start.
        seek.setProgress(0);
        assertEquals(point(22.502, 113.911), at(marker));
        assertEquals(point(22.502, 113.911), at(map.getChildAt(1)));
        assertTrue(pop.getText().toString().contains(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start.getTime())));
        view.findViewById(R.id.button_zoomin).performClick();
        // Zoom must go up one step to 16 and back down to 15; a delta of 0 makes the float
        // comparison exact.
        assertEquals(16, map.getZoomLevel(), 0);
        view.findViewById(R.id.button_zoomout).performClick();
        assertEquals(15, map.getZoomLevel(), 0);
    }

    @Test
    public void aReplyBrokenPartwayShowsTheErrorAndKeepsNoPoint() throws Exception
    {
        DeviceHistory history = openHistory();
        history.findViewById(R.id.mychildhistory_button).performClick();
        DeviceHistoryView view = next(history);
        SeekBar seek = view.findViewById(R.id.seekBar_play);
        // The first entry is complete, while the second holds only pt, so the reply breaks after
        // one good point. Seeking to the maximum then runs the seek handler on whatever was kept,
        // before the error toast and finishing are checked.
        String first = "{\"pt\":\"2001-01-01 00:00:00\",\"lat\":\"22.5\",\"lng\":\"113.91\",\"c\":\"0\",\"s\":\"0\",\"stop\":0,\"stm\":\"0\"}";
        view.onWebServiceReceive("GetDevicesHistory", 0, "{\"state\":0,\"devices\":[" + first + ",{\"pt\":\"2001-01-01 00:01:00\"}]}");
        seek.setProgress(seek.getMax());
        assertTrue(ShadowToast.showedToast(view.getString(R.string.getdataerror)));
        assertTrue(view.isFinishing());
    }

    @Test
    public void customSpanMustBeCompleteAndInOrderAndAnEmptyOneClosesThePlayback() throws Exception
    {
        DeviceHistory history = openHistory();
        history.findViewById(R.id.radioButton_customer).performClick();
        // Only the start is picked, so pressing the button must give the incomplete-time toast.
        pick(history, R.id.mychildhistory_editText_startdate, R.id.mychildhistory_editText_starttime, new GregorianCalendar(2001, 0, 2, 0, 0));
        history.findViewById(R.id.mychildhistory_button).performClick();
        assertEquals(history.getString(R.string.waring_time), ShadowToast.getTextOfLatestToast());
        // The end, 23:59 on 1 January, falls before the start on 2 January, so the span is refused
        // and no activity starts.
        pick(history, R.id.mychildhistory_editText_enddate, R.id.mychildhistory_editText_endtime, new GregorianCalendar(2001, 0, 1, 23, 59));
        history.findViewById(R.id.mychildhistory_button).performClick();
        assertEquals(history.getString(R.string.waring_start_time_is_after_end), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(history).getNextStartedActivity());

        // Moving the start to 00:00 on 1 January makes the span valid, but the server has nothing
        // then, so the view opens, shows no_result and finishes.
        pick(history, R.id.mychildhistory_editText_startdate, R.id.mychildhistory_editText_starttime, new GregorianCalendar(2001, 0, 1, 0, 0));
        history.findViewById(R.id.mychildhistory_button).performClick();
        DeviceHistoryView view = next(history);
        assertTrue(ShadowToast.showedToast(history.getString(R.string.no_result)));
        assertTrue(view.isFinishing());
    }

    /**
     * Asks the server directly over HTTP for device 102's history, URL-encoding the times so the
     * space survives. It returns the devices array that the app's drawn track is compared with.
     */
    private JSONArray serverTrack(String start, String end) throws Exception
    {
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/ws/GetDevicesHistory?DeviceID=102&StartTime="
            + URLEncoder.encode(start, "UTF-8") + "&EndTime=" + URLEncoder.encode(end, "UTF-8"));
        return new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8")).getJSONArray("devices");
    }

    /**
     * Fills a date field and a time field through the dialogs they open. The main looper is idled
     * after confirming the date, so that result is handled before the time dialog opens. Calendar
     * months start at 0, the same as updateDate, so GregorianCalendar(2001, 0, 2) sets 2 January.
     */
    private static void pick(DeviceHistory history, int dateField, int timeField, Calendar c)
    {
        history.findViewById(dateField).performClick();
        DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        history.findViewById(timeField).performClick();
        TimePickerDialog time = (TimePickerDialog)ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Rounds to millionths of a degree to match GeoPoint's E6 values; for example, 22.502 and
     * 113.911 give "22502000,113911000". Rounding instead of truncating keeps a product like
     * 22501999.99 from becoming one too low.
     */
    private static String point(double lat, double lng)
    {
        return Math.round(lat * 1e6) + "," + Math.round(lng * 1e6);
    }

    private static String at(View child)
    {
        GeoPoint p = ((MapView.LayoutParams)child.getLayoutParams()).point;
        return p.getLatitudeE6() + "," + p.getLongitudeE6();
    }

    /**
     * Reads the vertices of the first graphic in the map's first overlay as E6 pairs, in drawing
     * order.
     */
    private static List<String> track(DeviceHistoryView view)
    {
        MapView map = view.findViewById(R.id.bmapsView);
        List<String> list = new ArrayList<>();
        for (GeoPoint p : ((GraphicsOverlay)map.getOverlays().get(0)).getAllGraphics().get(0).getGeometry().getPolyLine())
        {
            list.add(p.getLatitudeE6() + "," + p.getLongitudeE6());
        }
        return list;
    }
}
