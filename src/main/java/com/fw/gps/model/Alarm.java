package com.fw.gps.model;

/**
 * One alarm message of the alarm lists.
 */
public class Alarm
{
    public int id;
    
    public String time;
    
    public String reTime;
    
    public String deviceName;
    
    public String alarmType;
    
    /**
     * True once the alarm has been read.
     */
    public boolean read;
}
