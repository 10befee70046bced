// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * An item of an ItemizedOverlay. The app never creates items, so it carries nothing.
 */
public class OverlayItem
{
}
