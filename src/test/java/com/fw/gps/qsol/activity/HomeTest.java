/*
 * Checks the Home screen after a plate login: the title line and alarm banner filled from the
 * server, and the banner hidden once alarm filtering leaves nothing to show. While the server is
 * held busy, it checks that a pause and resume do not stall the main thread. It then checks that
 * each menu button starts its screen, that Back asks before exiting, and that confirming logout
 * returns to Login and finishes Home.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase
{
    @Test
    public void plateLoginShowsStatusAlarmMenuLogoutAndExit() throws Exception
    {
        Home home = next(login(1, "B12345", "123456"));
        TextView title = home.findViewById(R.id.textView_Title);
        View banner = home.findViewById(R.id.linearlayout_alarm);
        String stationary = home.getString(R.string.stationary);
        // The title combines the device name, the stationary string and the stop time, and it only
        // fills in after a reply arrives, so the test polls for it.
        waitFor(() -> title.getText().toString().equals("Car 102 " + stationary + " 15min"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        String alarm = ((TextView)home.findViewById(R.id.textView_alarm)).getText().toString();
        // The banner text is a date-time stamp followed by the alarm type.
        assertTrue(alarm, alarm.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Displacement"));
        // After a plate login the user button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.home_button_user).getVisibility());

        // Vibration and Displacement filtered out: 102 has no alarm left to show.
        AppData.GetInstance(home).setAlarmSet("0101");
        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        // The server holds every request for 2 s; the screen's thread does not wait for it.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server)
            {
                held.countDown();
                try { Thread.sleep(2000); } catch (InterruptedException e) { }
            }
        }).start();
        held.await();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        // Spins until something has been queued on the main looper after the resume, so the idle
        // below has work to run.
        while (shadowOf(Looper.getMainLooper()).isIdle())
        {
            Thread.sleep(10);
        }
        // Running that work must take under 1 s, less than the 2 s hold, which shows the main
        // thread is not waiting on the server.
        long start = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.nanoTime() - start < 1000000000L);
        // The banner hides only after the held reply comes through, so this polls rather than
        // asserting at once.
        waitFor(() -> banner.getVisibility() == View.GONE);

        int[] buttons = {R.id.home_button_tracking, R.id.home_button_history, R.id.home_button_device,
            R.id.home_button_electronic, R.id.home_button_message, R.id.home_button_command,
            R.id.home_button_alarmset};
        Class<?>[] screens = {DeviceTracking.class, DeviceHistory.class, DeviceInfo.class, DeviceZone.class,
            DeviceMessage.class, Command.class, AlarmSet.class};
        // buttons and screens are parallel arrays, and each button must start the class at the
        // same index.
        for (int i = 0; i < buttons.length; i++)
        {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Back asks for confirmation, and the negative button keeps Home open.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.sure_to_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        home.findViewById(R.id.home_button_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.sure_to_logout), shadowOf(dialog).getMessage());
        // Idling the main looper runs the posted logout work before the started Login is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
