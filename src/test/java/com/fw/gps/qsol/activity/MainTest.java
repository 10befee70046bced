/*
 * Checks that an account login opens a four-tab Main with Home, the device list, monitoring and
 * messages in that order. It also checks that each selected tab is coloured apart from the next
 * one, and that Home's user button is shown and opens UserInfo.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fw.gps.qsol.R;

import org.junit.Test;

public class MainTest extends AppTestBase
{
    @Test
    public void accountLoginOpensFourTabsWithUserButtonOnHome() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        Class<?>[] screens = {Home.class, DeviceList.class, Monitoring.class, Message.class};
        for (int i = 0; i < screens.length; i++)
        {
            main.getTabHost().setCurrentTab(i);
            assertTrue(screens[i].isInstance(main.getCurrentActivity()));
            // (i + 1) % 4 wraps around, so when i is 3 tab 3 is compared with tab 0.
            assertNotEquals(tabColour(main.getTabHost(), (i + 1) % 4), tabColour(main.getTabHost(), i));
        }
        main.getTabHost().setCurrentTab(0);
        View user = main.getCurrentActivity().findViewById(R.id.home_button_user);
        assertEquals(View.VISIBLE, user.getVisibility());
        user.performClick();
        assertEquals(UserInfo.class.getName(), shadowOf(main.getCurrentActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
