// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A layer of tappable items. The stand-in holds no items: a tap on the MapView (with clicks
 * enabled) reaches onTap(GeoPoint, MapView) of each ItemizedOverlay, topmost first, until one
 * returns true.
 */
public class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
    public ItemizedOverlay(Drawable marker, MapView mapView)
    {
    }
    
    /**
     * Called for a tap on the item at index; as there are no items it is never reached here.
     */
    protected boolean onTap(int index)
    {
        return false;
    }
    
    /**
     * A tap on the map at pt; returns whether it was handled. No item is hit, so false.
     */
    public boolean onTap(GeoPoint pt, MapView mapView)
    {
        return false;
    }
}
