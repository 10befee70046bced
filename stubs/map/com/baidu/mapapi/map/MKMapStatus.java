// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * Map state handed to MKMapStatusChangeListener. The stand-in map is never tilted or rotated, so
 * overlooking and rotate stay 0.
 */
public class MKMapStatus
{
    public int overlooking;
    
    public int rotate;
}
