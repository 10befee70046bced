/*
 * Wraps one private SharedPreferences file with a typed getter and setter per setting. Every
 * GetInstance call builds a new wrapper, but all of them read and write the same file, so a value
 * set through one wrapper is seen by the next. Each setter commits at once and ignores commit's
 * result; a key never written reads as "", false or 0, except SelectedDeviceName, which reads as
 * null.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application's settings, kept across runs in the "AppData" SharedPreferences file.
 */
public class AppData
{
    private static final String PREFS_NAME = "AppData";

    private final SharedPreferences prefs;

    private AppData(Context context)
    {
        // MODE_PRIVATE keeps the file to this app.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns an instance over the given context's preferences; no Context is cached.
     */
    public static AppData GetInstance(Context context)
    {
        return new AppData(context);
    }

    /**
     * Shared readers and writers for the plain settings; the defaults are "" for strings, false
     * for booleans and 0 for ints.
     */
    private String getString(String key)
    {
        return this.prefs.getString(key, "");
    }

    private void putString(String key, String value)
    {
        // commit writes to disk before returning, so the value is stored once the setter returns;
        // its success flag is dropped.
        this.prefs.edit().putString(key, value).commit();
    }

    private boolean getBoolean(String key)
    {
        return this.prefs.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value)
    {
        this.prefs.edit().putBoolean(key, value).commit();
    }

    private int getInt(String key)
    {
        return this.prefs.getInt(key, 0);
    }

    private void putInt(String key, int value)
    {
        this.prefs.edit().putInt(key, value).commit();
    }

    public String getServer()
    {
        return getString("Server");
    }

    public void setServer(String value)
    {
        putString("Server", value);
    }

    public String getServerPath()
    {
        return getString("ServerPath");
    }

    public void setServerPath(String value)
    {
        putString("ServerPath", value);
    }

    public boolean getLoginRemember()
    {
        return getBoolean("LoginRemember");
    }

    public void setLoginRemember(boolean value)
    {
        putBoolean("LoginRemember", value);
    }

    /**
     * 0 for a user login, 1 for a device login.
     */
    public long getLoginType()
    {
        // The type is held as a long, unlike the other numbers, so this key must be read with
        // getLong as here and not through getInt.
        return this.prefs.getLong("LoginType", 0);
    }

    public void setLoginType(int value)
    {
        // The int argument is widened and stored with putLong to match getLoginType.
        this.prefs.edit().putLong("LoginType", value).commit();
    }

    public String getUserName()
    {
        return getString("UserName");
    }

    public void setUserName(String value)
    {
        putString("UserName", value);
    }

    public String getUserPass()
    {
        return getString("UserPass");
    }

    public void setUserPass(String value)
    {
        putString("UserPass", value);
    }

    public int getUserId()
    {
        // 0 when the key was never written.
        return getInt("UserId");
    }

    public void setUserId(int value)
    {
        putInt("UserId", value);
    }

    public int getSelectedDevice()
    {
        return getInt("SelectedDevice");
    }

    public void setSelectedDevice(int value)
    {
        putInt("SelectedDevice", value);
    }

    /**
     * May be null: Login clears it with null.
     */
    public String getSelectedDeviceName()
    {
        // Uses null as the default instead of the "" that getString gives, so a never-written key
        // reads as null here.
        return this.prefs.getString("SelectedDeviceName", null);
    }

    public void setSelectedDeviceName(String value)
    {
        putString("SelectedDeviceName", value);
    }

    public String getTimeZone()
    {
        return getString("TimeZone");
    }

    public void setTimeZone(String value)
    {
        putString("TimeZone", value);
    }

    public boolean getAlarmAlert()
    {
        return getBoolean("AlarmAlert");
    }

    public void setAlarmAlert(boolean value)
    {
        putBoolean("AlarmAlert", value);
    }

    public boolean getAlertSound()
    {
        return getBoolean("AlertSound");
    }

    public void setAlertSound(boolean value)
    {
        putBoolean("AlertSound", value);
    }

    public boolean getAlertVibration()
    {
        return getBoolean("AlertVibration");
    }

    public void setAlertVibration(boolean value)
    {
        putBoolean("AlertVibration", value);
    }

    /**
     * The 4-character alarm filter sent as FilterWarn.
     */
    public String getAlarmSet()
    {
        // "" when never set; AlarmSet writes it together with AlarmSet2 on a successful save.
        return getString("AlarmSet");
    }

    public void setAlarmSet(String value)
    {
        putString("AlarmSet", value);
    }

    /**
     * The whole warnStr, 13 fields separated by '-'.
     */
    public String getAlarmSet2()
    {
        // AlarmSet treats the "" returned for a never-written key as its all-types-on default.
        return getString("AlarmSet2");
    }

    public void setAlarmSet2(String value)
    {
        putString("AlarmSet2", value);
    }

    /**
     * The device's sendCommand text, fields separated by '-'.
     */
    public String getCommand()
    {
        return getString("Command");
    }

    public void setCommand(String value)
    {
        putString("Command", value);
    }
}
