/*
 * Exercises the command screen against the test server. The first test logs in on the device tab
 * and checks which buttons start enabled. Cutting oil must show a waiting progress dialog, and a
 * second send while that wait is open must be refused with a failure toast. The answer, fetched by
 * later GetResponse polls, must close the dialog, show success and add one row to the history
 * list; refreshing with the server stopped empties the list. The second test logs in as a user and
 * picks devices whose commands the server refuses, checking each refusal toast.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommandTest extends AppTestBase
{
    @Test
    public void sentCommandWaitsForAnswerThenListReloads() throws Exception
    {
        Home home = next(login(1, "B12345", "123456"));
        // The button states checked below follow the same pattern as this command string: the
        // first and third buttons are enabled, the second and fourth disabled. Waiting here makes
        // sure Home has stored the string first.
        waitFor(() -> AppData.GetInstance(home).getCommand().equals("1-0-1-0"));
        home.findViewById(R.id.home_button_command).performClick();
        Command command = next(home);
        assertTrue(command.findViewById(R.id.button_oiloff).isEnabled());
        assertFalse(command.findViewById(R.id.button_oilon).isEnabled());
        assertTrue(command.findViewById(R.id.button_setfence).isEnabled());
        assertFalse(command.findViewById(R.id.button_removefence).isEnabled());
        ListView list = command.findViewById(R.id.listView);
        assertEquals(0, list.getCount());

        command.findViewById(R.id.button_oiloff).performClick();
        String waiting = command.getString(R.string.commandsendwaitresponse);
        // The send goes through another thread, so this waits until the latest dialog is a showing
        // ProgressDialog that carries the waiting message.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
            && waiting.equals(String.valueOf(shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A second command pressed while the first one is still waiting must be turned down with
        // the send-failed toast.
        command.findViewById(R.id.button_setfence).performClick();
        waitFor(() -> ShadowToast.showedToast(command.getString(R.string.command_send_failed)));
        // The device answers on the second GetResponse, each one asked 5 s after the last.
        waitFor(() -> {
            // Each round moves the looper's virtual clock on by five seconds, so the delayed
            // GetResponse requests run without real waiting. The loop ends once the reloaded list
            // holds one row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return list.getCount() == 1;
        });
        assertTrue(ShadowToast.showedToast(command.getString(R.string.commandsendsuccess)));
        assertFalse(dialog.isShowing());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cut oil", text(row, R.id.list_item_textView_Name));
        assertEquals(command.getString(R.string.commandsendsuccess), text(row, R.id.list_item_textView_Status));
        // The send time must be the sendtime label, then a colon, then a value beginning with 20.
        assertTrue(text(row, R.id.list_item_textView_SendTime).startsWith(command.getString(R.string.sendtime) + ":20"));
        assertEquals("Cut oil: OK", text(row, R.id.list_item_textView_Command));

        // The list is checked right after the click with no waiting, so a refresh that fails must
        // clear the rows at once.
        server.stop();
        command.findViewById(R.id.button_refresh).performClick();
        assertEquals(0, list.getCount());
    }

    @Test
    public void refusedCommandsShowTheirMessages() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        Home home = (Home)main.getCurrentActivity();
        // Waiting for the user's command string makes sure Home has finished loading before the
        // selected device is changed.
        waitFor(() -> AppData.GetInstance(home).getCommand().equals("1-1-1-1"));
        expectRefusal(home, 102, R.id.button_removefence, R.string.command_invalid);
        expectRefusal(home, 103, R.id.button_oiloff, R.string.device_offline);
        // Device 999 draws the device-not-exist message.
        expectRefusal(home, 999, R.id.button_oiloff, R.string.device_notexist);
    }

    /**
     * Stores the device as selected in AppData, opens a new Command screen from Home, presses the
     * given button and waits for the expected toast. Each call starts again from Home.
     */
    private void expectRefusal(Home home, int device, int button, int message) throws Exception
    {
        AppData.GetInstance(home).setSelectedDevice(device);
        home.findViewById(R.id.home_button_command).performClick();
        Command command = next(home);
        command.findViewById(button).performClick();
        waitFor(() -> ShadowToast.showedToast(command.getString(message)));
    }

    private static String text(View row, int id)
    {
        return ((TextView)row.findViewById(id)).getText().toString();
    }
}
