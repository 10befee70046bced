// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * Offline package events. For MKOfflineMap.TYPE_DOWNLOAD_UPDATE state is the city id, for
 * MKOfflineMap.TYPE_NEW_OFFLINE it is the number of packages imported.
 */
public interface MKOfflineMapListener
{
    void onGetOfflineMapState(int type, int state);
}
