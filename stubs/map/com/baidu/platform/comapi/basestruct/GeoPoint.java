// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.platform.comapi.basestruct;

/**
 * An immutable position in integer microdegrees (degrees times 1e6).
 */
public class GeoPoint
{
    private final int latitudeE6;
    
    private final int longitudeE6;
    
    public GeoPoint(int latitudeE6, int longitudeE6)
    {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }
    
    public int getLatitudeE6()
    {
        return latitudeE6;
    }
    
    public int getLongitudeE6()
    {
        return longitudeE6;
    }
}
