/*
 * Application subclass that keeps a static reference to itself, installs the crash handler and
 * starts the map SDK's BMapManager when the process starts. The nested listener turns map network
 * and permission errors into toasts. deviceListArray holds the device list shared with other
 * classes, such as the alert service.
 */
package com.fw.gps.util;

import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import org.json.JSONArray;

public class Application extends android.app.Application
{
    
    /**
     * Set in onCreate; getInstance returns null before that, and the listener's toasts depend on
     * it being set.
     */
    private static Application mInstance = null;

    public void onCreate()
    {
        super.onCreate();

        mInstance = this;
        
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        // 百度地图
        initEngineManager(this);
    }
    
    public static Application getInstance()
    {
        return mInstance;
    }
    
    // 百度地图  begin
    public BMapManager mBMapManager = null;
    public boolean m_bKeyRight = true; // 授权Key正确，验证通过
    
    /**
     * Reuses an existing manager; a failed init only shows a toast and leaves mBMapManager
     * non-null.
     */
    public void initEngineManager(Context context)
    {
        if (mBMapManager == null)
        {
            mBMapManager = new BMapManager(context);
        }
        
        if (!mBMapManager.init(new MyGeneralListener()))
        {
            Toast.makeText(Application.getInstance().getApplicationContext(), "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
        }
    }
    
    // 常用事件监听，用来处理通常的网络错误，授权验证错误等
    public static class MyGeneralListener implements MKGeneralListener
    {
        @Override
        public void onGetNetworkState(int iError)
        {
            // Only codes 2 and 3 show a toast; any other code is ignored.
            if (iError == 2)
            {
                // 网络错误
                Toast.makeText(Application.getInstance().getApplicationContext(), "您的网络出错啦！", Toast.LENGTH_LONG).show();
            }
            else if (iError == 3)
            {
                // 输入正确的检索条件
                Toast.makeText(Application.getInstance().getApplicationContext(), "输入正确的检索条件！", Toast.LENGTH_LONG).show();
            }
        }
        
        @Override
        public void onGetPermissionState(int iError)
        {
            // 300 表示key验证未通过
            if (iError == 300)
            {
                // 授权Key错误：
                Toast.makeText(Application.getInstance().getApplicationContext(), "可能因为某些原因导致地图key错误，请联系开发人员修正！", Toast.LENGTH_LONG).show();
                // Once cleared, the flag is never set back to true in this class.
                Application.getInstance().m_bKeyRight = false;
            }
        }
    }
    // 百度地图  end
    
    public static JSONArray deviceListArray; // 设备集合
    
}
