// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * The layer that shows the phone's own position.
 */
public class MyLocationOverlay extends Overlay
{
    public MyLocationOverlay(MapView mapView)
    {
    }
    
    public void setData(LocationData data)
    {
        // No position mark is drawn by the stand-in.
    }
    
    public void enableCompass()
    {
        // No compass is drawn by the stand-in.
    }
    
    /**
     * Hook for a tap on the position mark; the stand-in never hit-tests the mark.
     */
    protected boolean dispatchTap()
    {
        return false;
    }
}
