// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Offline map packages. The cities on offer come from offline_cities.txt beside this class.
 * Package files live in BaiduMapSDK/vmp under Environment.getExternalStorageDirectory(), named
 * &lt;cityID&gt;.dat (the stand-in writes a short text marker, not map data). A download steps
 * its ratio up by 10 every 500 ms on the main looper and writes the file when it reaches 100.
 * The local packages are kept in a process-wide registry, so they outlive an MKOfflineMap; the
 * registry is cleared when the storage folder changes (a new Robolectric test gets a new one).
 * scan() imports package files in the folder that are not yet in the registry.
 */
public class MKOfflineMap
{
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    
    public static final int TYPE_NEW_OFFLINE = 1;
    
    private static final int STEP = 10;
    
    private static final long STEP_MS = 500;
    
    private static final Map<Integer, MKOLUpdateElement> LOCAL = new LinkedHashMap<Integer, MKOLUpdateElement>();
    
    private static File localFolder;
    
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    private final Map<Integer, Runnable> steps = new HashMap<Integer, Runnable>();
    
    private final Map<Integer, MKOLSearchRecord> cities = new LinkedHashMap<Integer, MKOLSearchRecord>();
    
    private MKOfflineMapListener listener;
    
    private File folder;
    
    public boolean init(MapController controller, MKOfflineMapListener listener)
    {
        this.listener = listener;
        folder = new File(Environment.getExternalStorageDirectory(), "BaiduMapSDK/vmp");
        if (!folder.equals(localFolder))
        {
            LOCAL.clear();
            localFolder = folder;
        }
        cities.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                MKOfflineMap.class.getResourceAsStream("offline_cities.txt"), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String[] parts = line.split(",");
                MKOLSearchRecord r = new MKOLSearchRecord();
                r.cityID = Integer.parseInt(parts[0].trim());
                r.cityName = parts[1].trim();
                r.size = Integer.parseInt(parts[2].trim());
                cities.put(r.cityID, r);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return true;
    }
    
    public ArrayList<MKOLSearchRecord> getOfflineCityList()
    {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        for (MKOLSearchRecord c : cities.values())
        {
            MKOLSearchRecord r = new MKOLSearchRecord();
            r.cityID = c.cityID;
            r.cityName = c.cityName;
            r.size = c.size;
            list.add(r);
        }
        return list;
    }
    
    /**
     * Copies of the local packages, or null when there are none.
     */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo()
    {
        if (LOCAL.isEmpty())
        {
            return null;
        }
        ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
        for (MKOLUpdateElement e : LOCAL.values())
        {
            list.add(e.copy());
        }
        return list;
    }
    
    /**
     * A copy of the local package of the city, or null.
     */
    public MKOLUpdateElement getUpdateInfo(int cityID)
    {
        MKOLUpdateElement e = LOCAL.get(cityID);
        return e == null ? null : e.copy();
    }
    
    /**
     * Starts (or resumes) downloading a city of the list; false for an unknown city or one that
     * is already downloading or finished.
     */
    public boolean start(int cityID)
    {
        MKOLSearchRecord city = cities.get(cityID);
        if (city == null)
        {
            return false;
        }
        MKOLUpdateElement e = LOCAL.get(cityID);
        if (e == null)
        {
            e = new MKOLUpdateElement();
            e.cityID = cityID;
            e.cityName = city.cityName;
            LOCAL.put(cityID, e);
        }
        else if (e.status != MKOLUpdateElement.SUSPENDED)
        {
            return false;
        }
        e.status = MKOLUpdateElement.DOWNLOADING;
        Runnable step = new Runnable()
        {
            @Override
            public void run()
            {
                step(cityID);
            }
        };
        steps.put(cityID, step);
        handler.postDelayed(step, STEP_MS);
        notifyUpdate(cityID);
        return true;
    }
    
    private void step(int cityID)
    {
        MKOLUpdateElement e = LOCAL.get(cityID);
        e.ratio = Math.min(100, e.ratio + STEP);
        if (e.ratio == 100)
        {
            e.status = MKOLUpdateElement.FINISHED;
            steps.remove(cityID);
            writePackage(cityID);
        }
        else
        {
            handler.postDelayed(steps.get(cityID), STEP_MS);
        }
        notifyUpdate(cityID);
    }
    
    /**
     * Stops a running download and marks it SUSPENDED.
     */
    public boolean pause(int cityID)
    {
        Runnable step = steps.remove(cityID);
        if (step == null)
        {
            return false;
        }
        handler.removeCallbacks(step);
        LOCAL.get(cityID).status = MKOLUpdateElement.SUSPENDED;
        notifyUpdate(cityID);
        return true;
    }
    
    /**
     * Drops the local package and its file.
     */
    public boolean remove(int cityID)
    {
        Runnable step = steps.remove(cityID);
        if (step != null)
        {
            handler.removeCallbacks(step);
        }
        new File(folder, cityID + ".dat").delete();
        return LOCAL.remove(cityID) != null;
    }
    
    /**
     * Imports the package files in the folder for listed cities that are not local yet, as
     * FINISHED, telling the listener TYPE_DOWNLOAD_UPDATE for each and then TYPE_NEW_OFFLINE with
     * the count when there are any.
     */
    public int scan()
    {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                String name = f.getName();
                if (!name.matches("\\d{1,9}\\.dat"))
                {
                    continue;
                }
                int cityID = Integer.parseInt(name.substring(0, name.length() - 4));
                MKOLSearchRecord city = cities.get(cityID);
                if (city == null || LOCAL.containsKey(cityID))
                {
                    continue;
                }
                MKOLUpdateElement e = new MKOLUpdateElement();
                e.cityID = cityID;
                e.cityName = city.cityName;
                e.ratio = 100;
                e.status = MKOLUpdateElement.FINISHED;
                LOCAL.put(cityID, e);
                listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
                count++;
            }
        }
        if (count > 0)
        {
            listener.onGetOfflineMapState(TYPE_NEW_OFFLINE, count);
        }
        return count;
    }
    
    /**
     * Stops the running downloads of this instance; they stay local as SUSPENDED.
     */
    public void destroy()
    {
        for (int cityID : steps.keySet())
        {
            LOCAL.get(cityID).status = MKOLUpdateElement.SUSPENDED;
        }
        steps.clear();
        handler.removeCallbacksAndMessages(null);
    }
    
    private void notifyUpdate(int cityID)
    {
        listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
    }
    
    private void writePackage(int cityID)
    {
        MKOLSearchRecord city = cities.get(cityID);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, cityID + ".dat")))
        {
            out.write((city.cityID + "," + city.cityName + "," + city.size + "\n").getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
