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
    
    public GraphicsOverlay(MapView mapView)
    {
    }
    
    /**
     * Adds the graphic.
     */
    public void setData(Graphic graphic)
    {
        graphics.add(graphic);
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
