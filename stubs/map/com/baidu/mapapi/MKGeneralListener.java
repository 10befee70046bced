// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi;

/**
 * Engine-wide events: network errors and key (permission) checks.
 */
public interface MKGeneralListener
{
    void onGetNetworkState(int iError);
    
    void onGetPermissionState(int iError);
}
