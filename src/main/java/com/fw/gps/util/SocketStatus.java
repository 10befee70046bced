/*
 * Connection states used by AsyncClient, each paired with an int code.
 */
package com.fw.gps.util;

public enum SocketStatus
{
    Padding(0),Open(1),Close(2),Stop(3),Error(4),ConnectError(5);

    private int value = 0;

    private SocketStatus(int value)
    {
        this.value = value;
    }

    /**
     * Maps a code back to its state; any value outside 0 to 5 returns null.
     */
    public static SocketStatus ValueOf(int value)
    {
        switch (value)
        {
            case 0:
                return Padding;
            case 1:
                return Open;
            case 2:
                return Close;
            case 3:
                return Stop;
            case 4:
                return Error;
             case 5:
                return ConnectError;
            default:
                return null;
        }
    }

    public int Value()
    {
        return this.value;
    }

}
