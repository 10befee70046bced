/*
 * Checks what the application sets up when it starts: the map manager, the result of the map key
 * check, the manifest's target SDK and permissions, and the crash handler. The crash part
 * reinstalls CrashHandler over a recording handler. It then shows that an exception thrown on
 * another thread is both logged and passed on to the handler that was the default before.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fw.gps.qsol.activity.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ApplicationTest extends AppTestBase
{
    @Test
    public void startsMapAndCrashHandlerWhichLogsAndHandsOn() throws Exception
    {
        Application app = (Application)RuntimeEnvironment.getApplication();
        assertNotNull(app.mBMapManager);
        // the map key check stays in force: the stand-in engine reports the key refused
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("可能因为某些原因导致地图key错误，请联系开发人员修正！"));
        assertFalse(app.m_bKeyRight);
        // targets SDK 10, so the first commit's requests on the main thread are allowed on a phone
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertEquals(10, info.applicationInfo.targetSdkVersion);
        assertTrue(Arrays.asList(info.requestedPermissions).containsAll(List.of(Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        // Running onCreate again makes CrashHandler take the recording lambda as the handler it
        // passes exceptions on to.
        app.onCreate();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        RuntimeException boom = new RuntimeException("boom");
        Thread worker = new Thread(() ->
        {
            // The thread has no handler of its own, so this exception reaches the default handler.
            throw boom;
        });
        worker.start();
        worker.join();
        assertSame(boom, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
        assertEquals(List.of(boom), handed);
        // back to the chain the test run started with
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Reinstalling while no default is set stops CrashHandler from handing exceptions to this
        // test's list.
        CrashHandler.getInstance().init(app);
    }
}
