// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * A geometry drawn with a symbol.
 */
public class Graphic
{
    private final Geometry geometry;
    
    public Graphic(Geometry geometry, Symbol symbol)
    {
        this.geometry = geometry;
    }
    
    public Geometry getGeometry()
    {
        return geometry;
    }
}
