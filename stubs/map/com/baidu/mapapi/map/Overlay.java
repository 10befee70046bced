// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * A layer of a MapView, held in MapView.getOverlays().
 */
public abstract class Overlay
{
}
