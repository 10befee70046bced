package com.fw.gps.qsol.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.qsol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here: opens the launcher activity (Login), pointed
 * at the server given with -Dserver, and prints what it shows; with -Duser and -Dpass (-Dtab=1
 * for a plate) it logs in and prints the screen that opens. Not part of the test run:
 * mvn test -Dtest=StartApp -Dserver=127.0.0.1:8089 -Duser=demo -Dpass=123456
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The launcher intent is handed to Login, so it starts as a launch from the home screen
        // would start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fw.gps.qsol");
        Activity screen = Robolectric.buildActivity(Login.class, launch).setup().get();
        Login login = (Login)screen;
        if (System.getProperty("server") != null)
        {
            ((EditText)login.findViewById(R.id.editText_Server)).setText(System.getProperty("server"));
        }
        print(login);
        // Without -Duser the run ends after printing the login screen.
        if (System.getProperty("user") == null)
        {
            return;
        }
        // -Dtab defaults to 0; a value that is not a number throws.
        login.getTabHost().setCurrentTab(Integer.parseInt(System.getProperty("tab", "0")));
        ((EditText)login.findViewById(R.id.editText_UserName)).setText(System.getProperty("user"));
        ((EditText)login.findViewById(R.id.editText_Password)).setText(System.getProperty("pass", ""));
        // toasts shown before the press, such as the map key refusal, are not Login's answer
        shadowOf(Looper.getMainLooper()).idle();
        // Only a toast shown after the press ends the wait below.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.button_login).performClick();
        Intent next = null;
        // Up to 500 rounds of 20 ms, about 10 s. The sleep lets the request's background work run,
        // and idle runs what it posts back to the main looper.
        for (int i = 0; i < 500 && next == null && ShadowToast.shownToastCount() == toasts; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // Each started intent is taken off the queue by this call.
            next = shadowOf((Activity)login).getNextStartedActivity();
        }
        // With no new screen either a toast came or the wait ran out. In the second case the
        // printed toast may be an older one.
        if (next == null)
        {
            System.out.println("Login says: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Robolectric does not start the next screen itself, so it is built here from the intent's
        // class.
        screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // About 2 s for the new screen's first requests to post their results before printing.
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print(screen);
    }

    /** Prints the activity's name and the text of each shown view. */
    private static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent)
    {
        // GONE and INVISIBLE views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Buttons and EditTexts are TextViews too, so they print with their hint.
        if (view instanceof TextView)
        {
            TextView text = (TextView)view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                print(((ViewGroup)view).getChildAt(i), indent + "  ");
            }
        }
    }
}
