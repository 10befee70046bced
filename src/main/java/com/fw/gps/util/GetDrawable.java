/*
 * Lazily creates one shared GetDrawable and returns it from GetInstance.
 */
package com.fw.gps.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GetDrawable
{
    private static GetDrawable _Instance;
    
    private static Lock lockHelper = new ReentrantLock();
    
    public static GetDrawable GetInstance()
    {
        // Holding the lock across the check and the create makes concurrent first calls get the
        // same object.
        lockHelper.lock();
        if (_Instance == null)
        {
            _Instance = new GetDrawable();
        }
        lockHelper.unlock();
        return _Instance;
    }
    
}
