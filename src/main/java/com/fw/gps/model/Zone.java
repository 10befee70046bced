package com.fw.gps.model;

/**
 * One geofence. The values are only displayed and handed on, so they are kept as strings.
 */
public class Zone
{
    public int id;
    
    public String name;
    
    public String lat;
    
    public String lng;
    
    /**
     * Kept as text; parse it before any arithmetic.
     */
    public String radius;
    
    public String createTime;
}
