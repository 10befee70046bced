// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the phone's fixes from Android's LocationManager. While started it reads, right at start
 * and then every scanSpan ms on the main looper, the last known location of GPS_PROVIDER (if
 * the option opens GPS) falling back to NETWORK_PROVIDER, and hands it to every registered
 * listener.
 */
public class LocationClient
{
    private final LocationManager locationManager;
    
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    
    private LocationClientOption option = new LocationClientOption();
    
    private boolean started;
    
    private final Runnable poll = new Runnable()
    {
        @Override
        public void run()
        {
            deliver();
            if (started && option.scanSpan > 0)
            {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };
    
    public LocationClient(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    
    public void registerLocationListener(BDLocationListener listener)
    {
        listeners.add(listener);
    }
    
    public void setLocOption(LocationClientOption option)
    {
        this.option = option;
    }
    
    public void start()
    {
        if (started)
        {
            return;
        }
        started = true;
        handler.post(poll);
    }
    
    public void stop()
    {
        started = false;
        handler.removeCallbacks(poll);
    }
    
    private void deliver()
    {
        Location fix = null;
        if (option.openGps)
        {
            fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (fix == null)
        {
            fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (fix == null)
        {
            return;
        }
        BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getBearing());
        for (BDLocationListener listener : listeners)
        {
            listener.onReceiveLocation(location);
        }
    }
}
