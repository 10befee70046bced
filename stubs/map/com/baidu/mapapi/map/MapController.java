// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Moves and zooms the MapView it belongs to.
 */
public class MapController
{
    private final MapView mapView;
    
    MapController(MapView mapView)
    {
        this.mapView = mapView;
    }
    
    public void setCenter(GeoPoint point)
    {
        mapView.setCenterInternal(point);
    }
    
    /**
     * There is no animation: the centre is set at once.
     */
    public void animateTo(GeoPoint point)
    {
        mapView.setCenterInternal(point);
    }
    
    /**
     * Clamped to the view's min and max zoom levels.
     */
    public void setZoom(float level)
    {
        mapView.setZoomInternal(level);
    }
    
    /**
     * Whether taps on the map reach its ItemizedOverlays.
     */
    public void enableClick(boolean enabled)
    {
        mapView.clickEnabled = enabled;
    }
}
