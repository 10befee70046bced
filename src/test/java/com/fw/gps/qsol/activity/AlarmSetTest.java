/*
 * Runs the app against the test server and checks the alarm settings flow in one pass: it opens
 * the settings from Home, unchecks two boxes and saves. It then checks the success toast and the
 * three values written to AppData, and that the Home banner moves to another alarm. A second login
 * checks that the saved choices come back. The same Home instance and banner view are reused
 * across every step, so the steps must run in this order.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlarmSetTest extends AppTestBase
{
    @Test
    public void savedSettingsAreStoredKeptByServerAndFilterHomeBanner() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        Home home = (Home)main.getCurrentActivity();
        TextView banner = home.findViewById(R.id.textView_alarm);
        // Waiting for the " Expire" banner first means the later change to " Speeding" can only
        // come from the saved filter, not from the first load.
        waitFor(() -> banner.getText().toString().endsWith(" Expire"));

        home.findViewById(R.id.home_button_alarmset).performClick();
        AlarmSet set = next(home);
        CheckBox sound = set.findViewById(R.id.checkBox_alertSound);
        assertTrue(sound.isChecked());
        assertTrue(((CheckBox)set.findViewById(R.id.checkBox_alarmSpeeding)).isChecked());
        sound.setChecked(false);
        ((CheckBox)set.findViewById(R.id.checkBox_alarmExpire)).setChecked(false);
        set.findViewById(R.id.button_save).performClick();
        assertEquals(set.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
        assertFalse(AppData.GetInstance(set).getAlertSound());
        // Both stored forms are compared as exact strings, so any change to their layout or
        // separators fails here.
        assertEquals("1000", AppData.GetInstance(set).getAlarmSet());
        assertEquals("1-0-1-1-1-1-1-1-1-1-0-1-1", AppData.GetInstance(set).getAlarmSet2());

        set.findViewById(R.id.button_back).performClick();
        // Leaving the home tab and coming back gives Home a chance to load its banner again with
        // the new settings.
        main.getTabHost().setCurrentTab(3);
        main.getTabHost().setCurrentTab(0);
        waitFor(() -> banner.getText().toString().endsWith(" Speeding"));

        // Logging in again must not reset the settings: the sound flag stays off, and the reopened
        // screen shows the boxes as they were saved.
        next(login(0, "demo", "123456"));
        assertFalse(AppData.GetInstance(home).getAlertSound());
        home.findViewById(R.id.home_button_alarmset).performClick();
        AlarmSet reopened = next(home);
        assertFalse(((CheckBox)reopened.findViewById(R.id.checkBox_alertSound)).isChecked());
        assertFalse(((CheckBox)reopened.findViewById(R.id.checkBox_alarmExpire)).isChecked());
        assertTrue(((CheckBox)reopened.findViewById(R.id.checkBox_alarmSpeeding)).isChecked());
    }
}
