package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase
{
    @Test
    public void accountLoginFetchesServerPathAndOpensMainWithDevices() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        assertEquals("http://127.0.0.1:" + server.getPort() + "/ws", AppData.GetInstance(main).getServerPath());
        assertEquals(3, Application.deviceListArray.length());
        assertEquals(101, AppData.GetInstance(main).getSelectedDevice());
        assertEquals(1, AppData.GetInstance(main).getUserId());
    }

    @Test
    public void plateLoginOpensHome() throws Exception
    {
        Home home = next(login(1, "B12345", "123456"));
        assertEquals(102, AppData.GetInstance(home).getSelectedDevice());
        assertEquals(0, AppData.GetInstance(home).getUserId());
    }
}
