/*
 * Drives the offline map screen through a package's life against MKOfflineMap, which moves a
 * download up by 10 percent every 500 ms on the main looper. Rows and dialog buttons are clicked,
 * then the main looper's clock is advanced by set amounts so each progress check falls between two
 * steps. One city is downloaded to the end, a second is paused and removed, and a package file
 * dropped into the storage folder is imported. Elements the registry never holds are bound to a
 * row directly.
 */
package com.fw.gps.qsol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOLUpdateElement;
import com.fw.gps.qsol.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OfflineMapTest extends AppTestBase
{
    @Test
    public void downloadPauseRemoveAndImportCityMaps() throws Exception
    {
        OfflineMap offline = Robolectric.buildActivity(OfflineMap.class).setup().get();
        ListView cities = offline.findViewById(R.id.allcitylist);
        ListView local = offline.findViewById(R.id.localmaplist);
        assertEquals(6, cities.getAdapter().getCount());
        assertEquals("北京市", row(cities, 0, R.id.textView_title));
        assertEquals("50.0M", row(cities, 0, R.id.textView_size));

        cities.performItemClick(null, 0, 0);
        assertEquals("确定要下载北京市的离线地图吗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Steps fire at 500, 1000 and 1500 ms, so 1600 ms gives 30% and the package is still
        // downloading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(1, local.getAdapter().getCount());
        assertEquals("30%", row(local, 0, R.id.ratio));
        assertEquals("暂停", row(local, 0, R.id.start));
        // By 5600 ms in all, the tenth step has run at 5000 ms, so the ratio stops at 100, the
        // status becomes finished and the package file is written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("100%", row(local, 0, R.id.ratio));
        assertFalse(local.getAdapter().getView(0, null, local).findViewById(R.id.start).isEnabled());
        assertEquals("最新", row(local, 0, R.id.update));

        cities.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two steps, at 500 and 1000 ms, leave this city at 20%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // While a package downloads, this button pauses it; a fresh row is fetched because getView
        // is given no recycled view.
        local.getAdapter().getView(1, null, local).findViewById(R.id.start).performClick();
        // Pausing cancels the pending step, so three more seconds leave the ratio at 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("20%", row(local, 1, R.id.ratio));
        assertEquals("继续", row(local, 1, R.id.start));
        // remove cancels any step, deletes the city's file and drops it from the registry, so only
        // the first city is left.
        local.getAdapter().getView(1, null, local).findViewById(R.id.remove).performClick();
        assertEquals(1, local.getAdapter().getCount());
        assertEquals("北京市", row(local, 0, R.id.title));

        File folder = new File(Environment.getExternalStorageDirectory(), "BaiduMapSDK/vmp");
        // scan imports a file named as digits plus .dat for a listed city that is not local yet,
        // and never reads its contents. The first city's file is skipped because it is already
        // local, so exactly one package is imported.
        Files.write(new File(folder, "1006.dat").toPath(), "1006".getBytes());
        ((ViewGroup)offline.findViewById(R.id.localButton).getParent()).getChildAt(3).performClick();
        assertEquals("成功导入 1 个离线包，可以在下载管理查看", ShadowToast.getTextOfLatestToast());
        assertEquals(2, local.getAdapter().getCount());
        assertEquals("晋城市", row(local, 1, R.id.title));
        assertEquals("100%", row(local, 1, R.id.ratio));

        // a package not started yet, then one with an update on offer
        View item = View.inflate(offline, R.layout.offlinemap_loc_item, null);
        // A new element has status 0, which matches none of the three constants, and update false;
        // the registry never holds such an element.
        MKOLUpdateElement e = new MKOLUpdateElement();
        offline.new LocalMapAdapter().initViewItem(item, e);
        assertEquals("开始", ((TextView)item.findViewById(R.id.start)).getText().toString());
        e.update = true;
        offline.new LocalMapAdapter().initViewItem(item, e);
        assertEquals("可更新", ((TextView)item.findViewById(R.id.update)).getText().toString());
    }

    /**
     * Reads one view's text from a row built fresh by the adapter, so it shows the data at call
     * time; the id must name a TextView.
     */
    private static String row(ListView list, int position, int id)
    {
        return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
