package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.fw.gps.qsol.activity.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ApplicationTest extends AppTestBase
{
    @Test
    public void startsMapAndCrashHandlerWhichLogsAndHandsOn() throws Exception
    {
        Application app = (Application)RuntimeEnvironment.getApplication();
        assertNotNull(app.mBMapManager);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        app.onCreate();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        RuntimeException boom = new RuntimeException("boom");
        Thread worker = new Thread(() ->
        {
            throw boom;
        });
        worker.start();
        worker.join();
        assertSame(boom, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
        assertEquals(List.of(boom), handed);
        // back to the chain the test run started with
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashHandler.getInstance().init(app);
    }
}
