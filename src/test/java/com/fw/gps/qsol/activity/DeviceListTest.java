/*
 * Checks the device list tab of Main: that the filter buttons work, and that refresh reloads from
 * the server after the shared Application.deviceListArray has been emptied. Picking a row must
 * store that device in AppData and switch back to Home. Home's title must then show the device's
 * name, its offline state and a duration of 2d.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import org.json.JSONArray;
import org.junit.Test;

public class DeviceListTest extends AppTestBase
{
    @Test
    public void filtersRefreshAndSelectionSwitchToHome() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        Home home = (Home)main.getCurrentActivity();
        main.getTabHost().setCurrentTab(1);
        DeviceList list = (DeviceList)main.getCurrentActivity();
        ListView listView = list.findViewById(R.id.listView);
        // The demo account has three devices, two online and one offline.
        assertEquals(3, listView.getAdapter().getCount());
        list.findViewById(R.id.button_online).performClick();
        assertEquals(2, listView.getAdapter().getCount());
        list.findViewById(R.id.button_offline).performClick();
        assertEquals(1, listView.getAdapter().getCount());

        // Emptying the static array makes the all filter show nothing, so the list is built from
        // that array; refresh must then fill it with three devices again.
        Application.deviceListArray = new JSONArray();
        list.findViewById(R.id.button_all).performClick();
        assertEquals(0, listView.getAdapter().getCount());
        list.findViewById(R.id.button_refresh).performClick();
        waitFor(() -> listView.getAdapter().getCount() == 3);

        // Clicking the third row, at position 2, selects device 103.
        listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 2);
        assertEquals(103, AppData.GetInstance(list).getSelectedDevice());
        waitFor(() -> main.getCurrentActivity() == home);
        TextView title = home.findViewById(R.id.textView_Title);
        String offline = list.getString(R.string.offline);
        waitFor(() -> title.getText().toString().equals("Truck 103 " + offline + " 2d"));
    }
}
