// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

/**
 * A city whose offline package can be downloaded; size is in bytes.
 */
public class MKOLSearchRecord
{
    public int cityID;
    
    public int size;
    
    public String cityName;
}
