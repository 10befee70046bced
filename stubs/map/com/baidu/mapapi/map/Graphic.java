// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * A geometry drawn with a symbol.
 */
public class Graphic
{
    private final Geometry geometry;
    
    private final Symbol symbol;
    
    public Graphic(Geometry geometry, Symbol symbol)
    {
        this.geometry = geometry;
        this.symbol = symbol;
    }
    
    public Geometry getGeometry()
    {
        return geometry;
    }
}
