// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi;

import android.content.Context;

/**
 * Map engine manager. The stand-in engine has nothing to load: init only records the listener
 * and marks the engine as started.
 */
public class BMapManager
{
    private final Context context;
    
    private MKGeneralListener listener;
    
    private boolean started;
    
    public BMapManager(Context context)
    {
        this.context = context;
    }
    
    /**
     * Starts the engine and keeps the listener; always succeeds.
     */
    public boolean init(MKGeneralListener listener)
    {
        this.listener = listener;
        started = true;
        return true;
    }
}
