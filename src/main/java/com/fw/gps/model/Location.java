package com.fw.gps.model;

/**
 * One position of a device, as the monitoring, tracking and history screens read it from the
 * server.
 */
public class Location
{
    public int deviceid;
    
    public String name;
    
    public String time;
    
    public double lat;
    
    public double lng;
    
    /** Degrees as sent by the server; callers parse it with Integer.parseInt. */
    public String course;
    
    public double speed;
    
    public boolean isStop;
    
    /** Minutes the device has been stopped. */
    public String StopTime;
    
    /**
     * CaseData.returnIconInt takes a status where 1 is moving, 2 stationary, 3 offline and any
     * other value alarm.
     */
    public int intStatus;
    
    public String strStatus;
}
