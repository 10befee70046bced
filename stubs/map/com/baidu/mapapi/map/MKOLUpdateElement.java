// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * A local offline package: ratio is the downloaded share in percent (0-100).
 */
public class MKOLUpdateElement
{
    public static final int DOWNLOADING = 1;
    
    public static final int SUSPENDED = 2;
    
    public static final int FINISHED = 3;
    
    public int cityID;
    
    public String cityName;
    
    public int ratio;
    
    public int status;
    
    public boolean update;
    
    MKOLUpdateElement copy()
    {
        MKOLUpdateElement e = new MKOLUpdateElement();
        e.cityID = cityID;
        e.cityName = cityName;
        e.ratio = ratio;
        e.status = status;
        e.update = update;
        return e;
    }
}
