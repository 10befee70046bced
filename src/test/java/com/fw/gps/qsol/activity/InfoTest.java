/*
 * Checks that device and user details shown after login can be edited in place and are kept, so a
 * reopened screen shows them. On each screen one save button toggles between text views and edit
 * fields: the first press enters editing and the second press saves. The device test also checks
 * that a non-numeric speed limit is refused without changing what is shown.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.qsol.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InfoTest extends AppTestBase
{
    @Test
    public void deviceInfoEditedSavedAndKeptButNonNumericSpeedRefused() throws Exception
    {
        // A plate login lands directly on Home, with car 102's details behind the device button.
        Home home = next(login(1, "B12345", "123456"));
        home.findViewById(R.id.home_button_device).performClick();
        DeviceInfo info = next(home);
        assertEquals("Car 102", text(info, R.id.textView_devicename));
        assertEquals("358899000000102", text(info, R.id.textView_devicesn));
        assertEquals("13900000102", text(info, R.id.textView_devicephone));
        assertEquals("100", text(info, R.id.textView_speedlimit));

        // The first press only switches to editing: the text views hide and the edit fields show.
        info.findViewById(R.id.button_save).performClick();
        assertEquals(View.GONE, info.findViewById(R.id.textView_devicename).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.et_speedlimit).getVisibility());
        ((EditText)info.findViewById(R.id.et_devicename)).setText("Car Two");
        ((EditText)info.findViewById(R.id.et_devicephone)).setText("13911112222");
        ((EditText)info.findViewById(R.id.et_speedlimit)).setText("fast");
        // "fast" is not a number, so the save fails with savefailed and the shown name stays the
        // old one, even though the name field was changed.
        info.findViewById(R.id.button_save).performClick();
        assertEquals(info.getString(R.string.savefailed), ShadowToast.getTextOfLatestToast());
        assertEquals("Car 102", text(info, R.id.textView_devicename));

        ((EditText)info.findViewById(R.id.et_speedlimit)).setText("90");
        // Only the speed field is corrected. The earlier name and phone edits are still in their
        // fields and are saved along with it.
        info.findViewById(R.id.button_save).performClick();
        assertEquals(info.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, info.findViewById(R.id.textView_devicename).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.et_speedlimit).getVisibility());
        assertEquals("Car Two", text(info, R.id.textView_devicename));
        assertEquals("90", text(info, R.id.textView_speedlimit));

        // Opening the screen again from Home creates a new instance, so these values come from
        // what was saved and not from the old views.
        home.findViewById(R.id.home_button_device).performClick();
        DeviceInfo reopened = next(home);
        assertEquals("Car Two", text(reopened, R.id.textView_devicename));
        assertEquals("13911112222", text(reopened, R.id.textView_devicephone));
        assertEquals("90", text(reopened, R.id.textView_speedlimit));
    }

    @Test
    public void userInfoEditedSavedAndKept() throws Exception
    {
        // An account login opens Main, whose current tab holds Home, where the user button is
        // shown.
        Main main = next(login(0, "demo", "123456"));
        Home home = (Home)main.getCurrentActivity();
        home.findViewById(R.id.home_button_user).performClick();
        UserInfo info = next(home);
        assertEquals("demo", text(info, R.id.textView_username));
        assertEquals("Demo Logistics", text(info, R.id.textView_customername));
        assertEquals("Li Ming", text(info, R.id.textView_contact));
        assertEquals("13800000001", text(info, R.id.textView_contactphone));

        info.findViewById(R.id.button_save).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.et_contact).getVisibility());
        ((EditText)info.findViewById(R.id.et_customername)).setText("Demo Freight");
        ((EditText)info.findViewById(R.id.et_contact)).setText("Zhang Wei");
        ((EditText)info.findViewById(R.id.et_contactphone)).setText("13800000009");
        info.findViewById(R.id.button_save).performClick();
        // showedToast passes if the success toast appeared at any point, not only if it was the
        // last one.
        assertTrue(ShadowToast.showedToast(info.getString(R.string.saveSucess)));
        assertEquals(View.GONE, info.findViewById(R.id.et_contact).getVisibility());
        assertEquals("Zhang Wei", text(info, R.id.textView_contact));

        home.findViewById(R.id.home_button_user).performClick();
        UserInfo reopened = next(home);
        assertEquals("Demo Freight", text(reopened, R.id.textView_customername));
        assertEquals("Zhang Wei", text(reopened, R.id.textView_contact));
        assertEquals("13800000009", text(reopened, R.id.textView_contactphone));
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
