// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * Drawing style of a Graphic; only line styles are used.
 */
public class Symbol
{
    public void setLineSymbol(Color color, int width)
    {
        // No lines are drawn by the stand-in.
    }
    
    /**
     * An RGBA colour, each part 0-255. Created through a Symbol: symbol.new Color().
     */
    public class Color
    {
        public int red;
        
        public int green;
        
        public int blue;
        
        public int alpha;
    }
}
