// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A shape on the map; only polylines are used.
 */
public class Geometry
{
    private GeoPoint[] polyLine;
    
    public void setPolyLine(GeoPoint[] points)
    {
        polyLine = points;
    }
    
    public GeoPoint[] getPolyLine()
    {
        return polyLine;
    }
}
