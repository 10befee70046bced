// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Map engine manager. The stand-in engine has nothing to load, and it has no licence server to
 * check the app's key with: a stand-in for a licence server always refuses, so init reports the
 * key as refused (300) to the listener on the main looper once the call has returned.
 */
public class BMapManager
{
    public BMapManager(Context context)
    {
    }
    
    /**
     * Starts the engine, which always starts; the key check then fails.
     */
    public boolean init(final MKGeneralListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                listener.onGetPermissionState(300);
            }
        });
        return true;
    }
}
