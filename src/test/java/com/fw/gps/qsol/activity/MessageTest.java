/*
 * Checks the alarm list on the messages tab. Alarms are listed newest first, and scrolling to the
 * end loads one more page. A row is removed by long press and confirm, a refresh keeps the
 * deletion, and the list empties when the server is down.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.qsol.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageTest extends AppTestBase
{
    @Test
    public void listsUserAlarmsNewestFirstPagesOnScrollAndDeletesOnLongPress() throws Exception
    {
        // The 25 added alarms are the newest, so they fill rows 0 to 24, ahead of the alarms the
        // server already had.
        for (int i = 0; i < 25; i++)
        {
            server.addAlarm(101, 8);
        }
        Main main = next(login(0, "demo", "123456"));
        main.getTabHost().setCurrentTab(3);
        Message message = (Message)main.getCurrentActivity();
        ListView list = message.findViewById(R.id.listView);
        // The first load shows 30 rows of the 31 alarms.
        assertEquals(30, list.getCount());
        assertEquals("Van 101 ZoneIn", row(list, 0));
        assertEquals("Car 102 Displacement", row(list, 25));
        assertEquals("Van 101 SOS", row(list, 29));

        // Selecting the last row and then reporting the scroll as idle asks for the next page,
        // which adds the one alarm left.
        list.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(31, list.getCount());
        assertEquals("Truck 103 Offline", row(list, 30));

        list.setSelection(26);
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView only holds child views for its visible rows, so the adapter position is
        // offset by the first visible position.
        View expire = list.getChildAt(26 - list.getFirstVisiblePosition());
        assertEquals("Van 101 Expire", text(expire));
        expire.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // There is one row fewer, and the row that followed the deleted one moves up to 26.
        assertEquals(30, list.getCount());
        assertEquals("Car 102 Vibration", row(list, 26));

        message.findViewById(R.id.button_refresh).performClick();
        // A refresh loads the first page again. The deleted alarm stays gone, so the former last
        // row now fits at 29.
        assertEquals(30, list.getCount());
        assertEquals("Car 102 Vibration", row(list, 26));
        assertEquals("Truck 103 Offline", row(list, 29));

        server.stop();
        message.findViewById(R.id.button_refresh).performClick();
        // A refresh that fails leaves the list empty.
        assertEquals(0, list.getCount());
    }

    private static String row(ListView list, int position)
    {
        return text(list.getAdapter().getView(position, null, list));
    }

    /**
     * A row's text is its name and status joined by a space, for example "Van 101 SOS".
     */
    private static String text(View row)
    {
        return ((TextView)row.findViewById(R.id.list_item_textView_Name)).getText() + " "
            + ((TextView)row.findViewById(R.id.list_item_textView_Status)).getText();
    }
}
