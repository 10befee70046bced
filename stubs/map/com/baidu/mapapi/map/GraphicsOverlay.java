// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A layer of geometric graphics (lines); getAllGraphics reads them back.
 */
public class GraphicsOverlay extends Overlay
{
    private final List<Graphic> graphics = new ArrayList<Graphic>();
    
    private long nextId = 1;
    
    public GraphicsOverlay(MapView mapView)
    {
    }
    
    /**
     * Adds the graphic and returns its id.
     */
    public long setData(Graphic graphic)
    {
        graphics.add(graphic);
        return nextId++;
    }
    
    public void removeAll()
    {
        graphics.clear();
    }
    
    public List<Graphic> getAllGraphics()
    {
        return Collections.unmodifiableList(graphics);
    }
}
