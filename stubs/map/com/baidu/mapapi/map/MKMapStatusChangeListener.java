// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * Told whenever the map's zoom or centre changes.
 */
public interface MKMapStatusChangeListener
{
    void onMapStatusChange(MKMapStatus status);
}
