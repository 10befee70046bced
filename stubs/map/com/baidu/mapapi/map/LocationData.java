// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * The phone's position shown by MyLocationOverlay: degrees, accuracy in metres, bearing in
 * degrees.
 */
public class LocationData
{
    public double latitude;
    
    public double longitude;
    
    public float accuracy;
    
    public float direction;
}
