/*
 * Checks the message screen after a device login. It lists two alarms for Car 102, and a long
 * press followed by confirming deletes the first one. The deletion must still hold when the screen
 * is opened again from Home. Refreshing with the server stopped empties the list.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.qsol.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceMessageTest extends AppTestBase
{
    @Test
    public void listsDeviceAlarmsAndDeletesOnLongPress() throws Exception
    {
        Home home = next(login(1, "B12345", "123456"));
        home.findViewById(R.id.home_button_message).performClick();
        DeviceMessage messages = next(home);
        ListView list = messages.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("Car 102 Displacement", text(list.getChildAt(0)));
        assertEquals("Car 102 Vibration", text(list.getChildAt(1)));

        list.getChildAt(0).performLongClick();
        // The positive button confirms the delete, and idling runs the work it posts to the main
        // looper before the count is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("Car 102 Vibration", text(list.getChildAt(0)));

        // A new DeviceMessage opened from Home still shows one row, so the deletion is kept beyond
        // the screen that made it.
        home.findViewById(R.id.home_button_message).performClick();
        ListView again = ((DeviceMessage)next(home)).findViewById(R.id.listView);
        assertEquals(1, again.getCount());
        assertEquals("Car 102 Vibration", text(again.getChildAt(0)));

        server.stop();
        messages.findViewById(R.id.button_refresh).performClick();
        assertEquals(0, list.getCount());
    }

    /**
     * Joins a row's name and status with a space, for example "Car 102" and "Vibration".
     */
    private static String text(View row)
    {
        return ((TextView)row.findViewById(R.id.list_item_textView_Name)).getText() + " "
            + ((TextView)row.findViewById(R.id.list_item_textView_Status)).getText();
    }
}
