/*
 * Drives the Alert service directly under Robolectric against the test server's alarms and reads
 * the notifications it posts under id 1. The first test checks several things in turn: a new alarm
 * gives a notification with the device, the alarm name and the server's time; a cancelled
 * notification is not posted again for the same alarm; a later alarm notifies again; and nothing
 * is posted once the service is destroyed. The second test checks that no notification appears
 * when alarm alerts are off in AppData. idleFor pumps the main looper for real time while the
 * service's requests run on other threads.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.fw.gps.qsol.service.Alert;
import com.fw.gps.util.AppData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AlertTest extends AppTestBase
{
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Test
    public void newAlarmIsNotifiedOnce() throws Exception
    {
        next(login(0, "demo", "123456"));
        // the server answers in the zone the service asks for: demo's, UTC+8, not the machine's
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        // The time is taken on both sides of addAlarm, so the text check below still passes if the
        // clock crosses a second boundary in between.
        String before = format.format(new Date());
        server.addAlarm(101, 3);
        String after = format.format(new Date());
        // Home starts the service again whenever it is created anew.
        ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1).startCommand(0, 2);
        NotificationManager nm = (NotificationManager)alert.get().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.startsWith("Van 101") && title.endsWith("SOS"));
        String time = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(time, Arrays.asList(before, after).contains(time));

        // After cancelling, six seconds of idling must leave id 1 empty, so the alarm already
        // shown is not posted again on later polls.
        nm.cancelAll();
        idleFor(6000);
        assertNull(shadowOf(nm).getNotification(1));
        server.addAlarm(102, 4);
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        title = shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.startsWith("Car 102") && title.endsWith("Vibration"));
        // After destroy, a new alarm must produce no notification, even with six seconds of
        // idling.
        alert.destroy();
        server.addAlarm(103, 5);
        idleFor(6000);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void alertsOffAskNothing() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        // Alerts are switched off before the service is created, so the one second of idling that
        // follows must not post anything.
        AppData.GetInstance(main).setAlarmAlert(false);
        server.addAlarm(101, 3);
        ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
        idleFor(1000);
        NotificationManager nm = (NotificationManager)alert.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1));
        alert.destroy();
    }

    /**
     * Pumps the main looper every 20 ms until the given real time has passed, with no condition to
     * stop early, so it suits checks that something does not happen. The milliseconds are turned
     * into nanoseconds by multiplying by 1,000,000; for example, 6000 ms becomes 6,000,000,000 ns.
     */
    private static void idleFor(long millis) throws InterruptedException
    {
        for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end; Thread.sleep(20))
        {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
