/*
 * Tests the Login screen against the local test server. It covers an account login on tab 0 and a
 * plate login on tab 1 and what each stores in AppData. It also checks that Remember refills the
 * form on the next start, and the message for each refused login. The refusal test works through
 * one screen step by step, so each step relies on the fields the step before left behind.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase
{
    @Test
    public void accountLoginFetchesServerPathAndOpensMainWithDevices() throws Exception
    {
        Main main = next(login(0, "demo", "123456"));
        // The stored server path is the typed address plus /ws, here on the test server's port.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/ws", AppData.GetInstance(main).getServerPath());
        // The demo account has three devices, device 101 is selected and the user id is 1.
        assertEquals(3, Application.deviceListArray.length());
        assertEquals(101, AppData.GetInstance(main).getSelectedDevice());
        assertEquals(1, AppData.GetInstance(main).getUserId());
    }

    @Test
    public void plateLoginOpensHome() throws Exception
    {
        Login login = login(1, "B12345", "123456");
        // The selected tab is drawn in a different colour from the other one.
        assertNotEquals(tabColour(login.getTabHost(), 0), tabColour(login.getTabHost(), 1));
        Home home = next(login);
        assertEquals(102, AppData.GetInstance(home).getSelectedDevice());
        // A plate login stores user id 0 and selects device 102.
        assertEquals(0, AppData.GetInstance(home).getUserId());
    }

    @Test
    public void rememberedLoginFillsTheFormOnTheNextStart() throws Exception
    {
        // With Remember checked, a successful plate login keeps the tab, server, plate and
        // password.
        Login first = Robolectric.buildActivity(Login.class).setup().get();
        ((CheckBox)first.findViewById(R.id.checkBox_Remember)).setChecked(true);
        first.getTabHost().setCurrentTab(1);
        ((EditText)first.findViewById(R.id.editText_Server)).setText("127.0.0.1:" + server.getPort());
        ((EditText)first.findViewById(R.id.editText_UserName)).setText("B12345");
        ((EditText)first.findViewById(R.id.editText_Password)).setText("123456");
        first.findViewById(R.id.button_login).performClick();
        next(first);

        // A new Login instance must come up on the plate tab with all three fields filled in.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(1, again.getTabHost().getCurrentTab());
        assertEquals("B12345", ((EditText)again.findViewById(R.id.editText_UserName)).getText().toString());
        assertEquals("123456", ((EditText)again.findViewById(R.id.editText_Password)).getText().toString());
        assertEquals("127.0.0.1:" + server.getPort(), ((EditText)again.findViewById(R.id.editText_Server)).getText().toString());
    }

    @Test
    public void refusesEmptyFieldsWrongPasswordsAndAnUnreachableServer() throws Exception
    {
        // An empty user name is refused before any request is sent, so the toast is checked at
        // once rather than polled.
        Login login = login(0, "", "123456");
        assertEquals(login.getString(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
        login.getTabHost().setCurrentTab(1);
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.plate_cannot_be_null), ShadowToast.getTextOfLatestToast());
        ((EditText)login.findViewById(R.id.editText_UserName)).setText("B12345");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
        ((EditText)login.findViewById(R.id.editText_Password)).setText("wrong");
        // A wrong password is only found out from the server's reply, so the error toast is polled
        // for.
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> login.getString(R.string.plate_or_password_error).equals(ShadowToast.getTextOfLatestToast()));
        login.getTabHost().setCurrentTab(0);
        ((EditText)login.findViewById(R.id.editText_UserName)).setText("demo");
        ((EditText)login.findViewById(R.id.editText_Password)).setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> login.getString(R.string.username_or_password_error).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText)login.findViewById(R.id.editText_Server)).setText("");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.server_cannot_be_null), ShadowToast.getTextOfLatestToast());
        // With the test server stopped, its port is closed, so the request fails and the network
        // warning shows.
        server.stop();
        ((EditText)login.findViewById(R.id.editText_Server)).setText("localhost:" + server.getPort());
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> login.getString(R.string.waring_internet_error).equals(ShadowToast.getTextOfLatestToast()));

        // A server whose getapp.aspx answers with an empty body is not kept.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // sendResponseHeaders with length -1 sends a 200 reply that has no body.
        empty.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        empty.start();
        String address = "127.0.0.1:" + empty.getAddress().getPort();
        ((EditText)login.findViewById(R.id.editText_Server)).setText(address);
        // The latest toast is already the network warning, so the test waits for the toast count
        // to grow instead of for that text.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // stop(0) closes the server without waiting for open exchanges.
        empty.stop(0);
        assertEquals(login.getString(R.string.waring_internet_error), ShadowToast.getTextOfLatestToast());
        // The server that failed is not saved as the current server.
        assertNotEquals(address, AppData.GetInstance(login).getServer());
    }
}
