// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.location;

/**
 * A position fix: degrees, accuracy radius in metres and bearing in degrees.
 */
public class BDLocation
{
    private final double latitude;
    
    private final double longitude;
    
    private final float radius;
    
    private final float derect;
    
    public BDLocation(double latitude, double longitude, float radius, float derect)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.derect = derect;
    }
    
    public double getLatitude()
    {
        return latitude;
    }
    
    public double getLongitude()
    {
        return longitude;
    }
    
    public float getRadius()
    {
        return radius;
    }
    
    public float getDerect()
    {
        return derect;
    }
}
