// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.location;

/**
 * Receives fixes from a LocationClient.
 */
public interface BDLocationListener
{
    void onReceiveLocation(BDLocation location);
    
    void onReceivePoi(BDLocation poiLocation);
}
