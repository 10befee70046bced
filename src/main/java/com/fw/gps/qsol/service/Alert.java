/*
 * Polls a web service for new alarms every five seconds while the service runs, and posts each new
 * alarm as a status-bar notification. onStart starts a background thread that only posts an empty
 * message to mhandler. The handler, on the service's own thread, builds a GetNewWarn request whose
 * LastID is the last alarm id seen. Replies come back through onWebServiceReceive, which stores
 * the new id so the next poll asks only for later alarms. onDestroy interrupts the thread and
 * removes all the app's notifications.
 */
package com.fw.gps.qsol.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.qsol.R;
import com.fw.gps.qsol.activity.DeviceMessage;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener
{
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        
        System.out.println("Alert");
        // A second start replaces the polling thread instead of adding one beside it.
        if (getThread != null)
        {
            getThread.interrupt();
        }

        // 开启新线程,发送请求
        getThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The loop has no exit condition; it ends only when interrupt() hits the sleep
                    // and throws InterruptedException, which is caught outside the loop.
                    while (true)
                    {
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(5000);// 间隔5秒
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
    }
    
    @Override
    public void onDestroy()
    {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll(); // 删除所有通知
        if (getThread != null)
        {
            getThread.interrupt();
        }
        super.onDestroy();
    }
    
    /**
     * The polling thread; it is replaced on each start and interrupted on destroy.
     */
    private Thread getThread = null;
    
    /**
     * Id of the newest alarm received; it starts at 0, so the first poll sends LastID 0, and it
     * changes only on a reply with state 0.
     */
    private int alarmId;
    
    /**
     * Incremented per notification and used as the PendingIntent request code, so each alert gets
     * its own PendingIntent instead of reusing an earlier one.
     */
    private int alertIndex;
    
    /**
     * Built without a Looper argument, so it handles messages on the thread that created the
     * service; the request is built there, not on the sleeping thread.
     */
    private Handler mhandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            try
            {
                super.handleMessage(msg);
                // When alarm alerts are switched off a tick does nothing, but the thread keeps
                // ticking, so turning them back on takes effect within five seconds.
                if (AppData.GetInstance(Alert.this).getAlarmAlert())
                {
                    WebService ws = new WebService(Alert.this, 0, false, "GetNewWarn");
                    HashMap<String, Object> property = new HashMap<String, Object>();
                    if (AppData.GetInstance(Alert.this).getLoginType() == 0)
                    {
                        property.put("ID", AppData.GetInstance(Alert.this).getUserId()); // 用户ID
                    }
                    else
                    {
                        property.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice()); // 设备ID
                    }
                    property.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
                    property.put("LastID", alarmId); // 最后获取报警ID
                    property.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone()); // 时区
                    property.put("Language", getResources().getConfiguration().locale.getLanguage()); // 语言
                    ws.addWebServiceListener(Alert.this);
                    // The reply reaches onWebServiceReceive through the listener added just above;
                    // a new WebService object is built for each tick.
                    ws.SyncGetReturnByThread(property);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    
    public void onWebServiceReceive(String methodName, int tag, String result)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(result);
            // Any state other than 0 leaves alarmId unchanged, so the next poll repeats the same
            // LastID.
            int state = jsonObject.getInt("state");
            if (state == 0)
            {
                alarmId = jsonObject.getInt("id"); // 最新获取的报警ID
                NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n =new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
                // Auto-cancel removes the notification once the user taps it.
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                if (AppData.GetInstance(Alert.this).getAlertVibration())
                {
                    n.defaults |= Notification.DEFAULT_VIBRATE; // 振动
                }
                if (AppData.GetInstance(Alert.this).getAlertSound())
                {
                    n.defaults |= Notification.DEFAULT_SOUND; // 声音
                }
                Intent _intent = new Intent();
                String deviceName = "";
                if (AppData.GetInstance(this).getLoginType() == 0)
                {
                    _intent.setClass(this, com.fw.gps.qsol.activity.Message.class); // 用户
                    // Looks up the alarm's deviceID in the shared device list to prefix the text
                    // with the device name; with no match the name stays empty.
                    for (int i = 0; i < Application.deviceListArray.length(); i++)
                    {
                        try
                        {
                            JSONObject getobj = Application.deviceListArray.getJSONObject(i);
                            if (jsonObject.getInt("deviceID") == getobj.getInt("id"))
                            {
                                deviceName = getobj.getString("name"); // 设备名称
                                break;
                            }
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                }
                else
                {
                    _intent.setClass(this, DeviceMessage.class); // 设备
                }
                alertIndex++;
                PendingIntent pi = PendingIntent.getActivity(this, alertIndex, _intent, 0);
                n.contentIntent = pi;
                n.setLatestEventInfo(this, deviceName + jsonObject.getString("warnTxt"), jsonObject.getString("warnTime"), pi);
                // The fixed id 1 makes each new alarm replace the previous notification instead of
                // stacking, so two alarms in a row leave only the second in the status bar.
                nm.notify(1, n);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
