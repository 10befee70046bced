// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class DistanceUtil
{
    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;
    
    /**
     * Great-circle (haversine) distance between two points, in metres.
     */
    public static double getDistance(GeoPoint p1, GeoPoint p2)
    {
        double lat1 = Math.toRadians(p1.getLatitudeE6() / 1e6);
        double lat2 = Math.toRadians(p2.getLatitudeE6() / 1e6);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians((p2.getLongitudeE6() - (double) p1.getLongitudeE6()) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
