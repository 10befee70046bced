package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ActivityGroup, TabActivity, TabHost and TabSpec shadows stand a detached tab list in for the
 * layout's TabHost and start no tab activity; these let the real framework code run instead, and
 * start a tab's activity with Robolectric's controller where Android's ActivityThread would.
 */
public class RealTabs
{
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity
    {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity
    {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec
    {
    }

    @Implements(LocalActivityManager.class)
    public static class RealLocalActivityManager
    {
        /**
         * Controllers are kept by tab id, so going back to a tab resumes its activity instead of
         * building another.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();

        private ActivityController<? extends Activity> current;

        /** Pauses the shown tab's activity and resumes (creating it the first time) this one. */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException
        {
            ActivityController<? extends Activity> next = started.get(id);
            // Reselecting the shown tab neither pauses nor resumes it. On the first call there is
            // nothing to pause.
            if (next != current && current != null)
            {
                current.pause();
            }
            if (next == null)
            {
                // The intent must name its component by class. A new tab activity is created,
                // started and post-created here, then resumed below, in the framework's order.
                next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().start().postCreate(null);
                started.put(id, next);
            }
            if (next != current)
            {
                next.resume();
            }
            current = next;
            return next.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity()
        {
            // Null until a tab's activity has been started.
            return current == null ? null : current.get();
        }
    }
}
