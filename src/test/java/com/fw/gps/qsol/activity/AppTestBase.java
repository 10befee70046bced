package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.fw.gps.qsol.R;
import com.fw.gps.util.Application;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import trackserver.TrackServer;

/**
 * Runs the app under Robolectric against the tracking server stand-in on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected TrackServer server;

    private final Set<Activity> resumed = new HashSet<Activity>();

    @Before
    public void startServer() throws Exception
    {
        // login reads the port back with getPort, so no port number is fixed here.
        server = TrackServer.start(0);
        // The device list is static. Clearing it keeps one test from seeing the list an earlier
        // test loaded.
        Application.deviceListArray = null;
        // The set holds exactly the activities between resume and pause, so stopServer can pause
        // the ones still showing.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            public void onActivityResumed(Activity activity) { resumed.add(activity); }
            public void onActivityPaused(Activity activity) { resumed.remove(activity); }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Pauses the screens still shown, which stops their polling threads, and the server. */
    @After
    public void stopServer()
    {
        // This iterates a copy, because each pause runs the callback above, which removes the
        // activity from resumed while the loop is going.
        for (Activity activity : new ArrayList<Activity>(resumed))
        {
            // Reflection is used because performPause is not public.
            ReflectionHelpers.callInstanceMethod(activity, "performPause");
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds; the requests run on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // The limit is 500 rounds of 20 ms, about ten seconds plus the idling, before the test
        // fails.
        for (int i = 0; !condition.call(); i++)
        {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The colour that a tab's background draws in its current state. */
    protected static int tabColour(TabHost host, int tab)
    {
        // This throws ClassCastException if the tab's current background is not a plain colour.
        return ((ColorDrawable)host.getTabWidget().getChildTabViewAt(tab).getBackground().getCurrent()).getColor();
    }

    /** Fills Login's form on the given tab and presses login. */
    protected Login login(int tab, String name, String pass) throws Exception
    {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // In these tests tab 0 leads to Main and tab 1 leads straight to Home.
        login.getTabHost().setCurrentTab(tab);
        ((EditText)login.findViewById(R.id.editText_Server)).setText("127.0.0.1:" + server.getPort());
        ((EditText)login.findViewById(R.id.editText_UserName)).setText(name);
        ((EditText)login.findViewById(R.id.editText_Password)).setText(pass);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Waits for the activity that from starts next and creates it as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception
    {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so each call sees the next one. The array
        // lets the lambda hand it out.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // The cast is unchecked. A caller asking for the wrong type fails where it assigns the
        // result.
        Class<T> type = (Class<T>)Class.forName(started[0].getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
