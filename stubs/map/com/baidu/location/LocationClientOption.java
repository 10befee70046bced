// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.location;

/**
 * Settings of a LocationClient.
 */
public class LocationClientOption
{
    boolean openGps;
    
    int scanSpan;
    
    public void setOpenGps(boolean openGps)
    {
        this.openGps = openGps;
    }
    
    public void setCoorType(String coorType)
    {
        // Fixes are not converted by the stand-in.
    }
    
    /**
     * Milliseconds between fixes; 0 or less asks for one fix only.
     */
    public void setScanSpan(int scanSpan)
    {
        this.scanSpan = scanSpan;
    }
}
