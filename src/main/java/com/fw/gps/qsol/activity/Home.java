/*
 * Home screen for the selected device. It shows a flipper page of buttons, most of which open
 * other screens, and it starts the Alert service on creation. While the screen is in the
 * foreground, it polls the server for the device's status every ten seconds. onResume starts a
 * loop thread that posts an empty message to gethandler whenever a device is selected. The handler
 * builds a GetDeviceStatus request from AppData, and the reply reaches onWebServiceReceive on the
 * main thread, which updates the title and the alarm strip. onPause interrupts the loop,
 * horizontal flings change flipper pages, and Back asks before ending the process.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.qsol.R;
import com.fw.gps.qsol.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements WebService.WebServiceListener,
        OnGestureListener {
    
/**手势*/
    private GestureDetector detector;  
    /**
     * Gets the home_left page added in onCreate, after whatever children the home layout already
     * gives it; flings step through these children.
     */
    private ViewFlipper flipper;  
    /**
     * Minimum horizontal travel in pixels between the down and up points of a fling for a page
     * change; velocity is not checked. Example: down at x=300 and up at x=180 gives 120 > 100, so
     * the next page is shown.
     */
    private final static int FLING_MIN_DISTANCE = 100;
    
    /**
     * A new thread is created on each onResume and overwrites this reference, so onPause
     * interrupts only the latest one.
     */
    private Thread getThread = null;
    TextView textView_Title,textView_alarm;
    LinearLayout linearlayout_alarm;
    /**
     * Runs on the thread that created the Handler, the main thread. The request runs on its own
     * thread and the reply is handed back to the main thread, so the callback can touch views.
     * Any exception is only printed, so one failed poll does not stop later ones.
     */
    private Handler gethandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // onWebServiceReceive reads neither the method name nor this id, so every reply
                // goes through the same parsing.
                WebService ws = new WebService(Home.this,0,null,"GetDeviceStatus");
                HashMap<String,Object> property = new HashMap<String,Object>();
                // All parameters are read from AppData on each poll, so a device or alarm setting
                // changed on another screen is used from the next tick.
                property.put("DeviceID", AppData.GetInstance(Home.this).getSelectedDevice());
                property.put("TimeZones", AppData.GetInstance(Home.this).getTimeZone());
                property.put("FilterWarn", AppData.GetInstance(Home.this).getAlarmSet()); 
                // Locale.getLanguage gives the lowercase language code of the current
                // configuration, such as "en".
                property.put("Language", getResources().getConfiguration().locale.getLanguage());
                ws.addWebServiceListener(new WebService.WebServiceListener() {
                    public void onWebServiceReceive(final String method, final int id, final String result) {
                        // runOnUiThread queues the Runnable when called off the main thread and
                        // runs it at once when already on it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Home.this.onWebServiceReceive(method, id, result);
                            }
                        });
                    }
                });
                ws.SyncGetReturnByThread(property); 
                
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A window feature must be requested before content is set, or Android throws, so this
            // call has to stay ahead of setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
            setContentView(R.layout.home);
            detector = new GestureDetector(this);
            flipper = (ViewFlipper) findViewById(R.id.viewFlipper);  
            // Inflated with no parent, so the root's layout parameters from XML are not applied
            // until addView gives it flipper defaults. The buttons below are looked up in this
            // page, not through the activity.
            LinearLayout rootHome = (LinearLayout) getLayoutInflater().inflate(R.layout.home_left, null);
            flipper.addView(rootHome);

            textView_Title = (TextView)findViewById(R.id.textView_Title);
            linearlayout_alarm = (LinearLayout)findViewById(R.id.linearlayout_alarm);
            // Hidden until a status reply carries non-empty warning text.
            linearlayout_alarm.setVisibility(View.GONE);
            textView_alarm = (TextView)findViewById(R.id.textView_alarm);
            
            // A user id of 0 hides the user button and its label; the click listener set further
            // down is still attached but cannot be reached.
            if(AppData.GetInstance(Home.this).getUserId() == 0){
                findViewById(R.id.home_button_user).setVisibility(View.GONE);
                findViewById(R.id.home_button_user_text).setVisibility(View.GONE);
            }
            
            Button btn = (Button)rootHome.findViewById(R.id.home_button_tracking);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,DeviceTracking.class);
                    startActivity(_intent);
                }
            });

            btn = (Button)rootHome.findViewById(R.id.home_button_history);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,DeviceHistory.class);
                    startActivity(_intent);
                }
            }); 

            btn = (Button)rootHome.findViewById(R.id.home_button_device);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,DeviceInfo.class);
                    startActivity(_intent);
                }
            }); 

            btn = (Button)rootHome.findViewById(R.id.home_button_user);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,UserInfo.class);
                    startActivity(_intent);
                }
            }); 

            btn = (Button)rootHome.findViewById(R.id.home_button_electronic);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,DeviceZone.class);
                    startActivity(_intent);
                }
            }); 

            btn = (Button)rootHome.findViewById(R.id.home_button_message);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,DeviceMessage.class);
                    startActivity(_intent);
                }
            }); 
            
            btn = (Button)rootHome.findViewById(R.id.home_button_command);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,Command.class);
                    startActivity(_intent);
                }
            }); 
            
            // The alarm strip itself is clickable and opens the same DeviceMessage screen as the
            // message button.
            findViewById(R.id.linearlayout_alarm).setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,DeviceMessage.class);
                    startActivity(_intent);
                }
            });
            
            btn = (Button)rootHome.findViewById(R.id.home_button_alarmset);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent _intent = new Intent();
                    _intent.setClass(Home.this,AlarmSet.class);
                    startActivity(_intent);
                }
            });
            
            // When confirmed, logout opens Login and finishes this activity, whose onDestroy then
            // stops the Alert service. Cancel only closes the dialog.
            btn = (Button)rootHome.findViewById(R.id.home_button_logout);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                    builder.setMessage(R.string.sure_to_logout);
                    builder.setTitle(R.string.notice);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent _intent = new Intent();
                            _intent.setClass(Home.this,Login.class);
                            startActivity(_intent);
                            Home.this.finish();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
            
            // The Alert service is started on every creation of this activity. It is stopped in
            // onDestroy and in the exit dialog.
            Intent sIntent = new Intent(Home.this, Alert.class);
            startService(sIntent);
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the title to the bare device name, so a stale status stays hidden until the first
        // reply appends a fresh one.
        textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
        // get timer
        getThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The loop's only exit is the InterruptedException from sleep. An interrupt
                    // that arrives between sleeps leaves the flag set, and the next sleep throws
                    // at once.
                    while(true) {
                        // A device id of 0 or less means no device is selected. Nothing is sent,
                        // but the loop keeps ticking, so polling begins within ten seconds of a
                        // selection. The first poll is sent immediately on resume.
                        if(AppData.GetInstance(Home.this).getSelectedDevice()>0){
                        gethandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    // Reaching here is the normal way the loop ends after onPause's interrupt.
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("onDestroy", "onDestroy");
        Intent sIntent = new Intent(Home.this, Alert.class);
        stopService(sIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
            // A message already posted to gethandler still runs after the interrupt, so one
            // request can follow the pause.
            if(getThread != null)
                getThread.interrupt();
    }

    @Override
    public void onWebServiceReceive(String method, int id, String resultJSON) {
        try
        {
        	JSONObject jsonObject = new JSONObject(resultJSON);
            // Only state 0 updates the views. Any other state leaves the title and alarm strip as
            // they were.
            int state = jsonObject.getInt("state");
            if(state == 0)
            {
                final String separator = "-";
                int intStatus;
                String strStatus = "";
                // Status is either a plain number or "code-text". Example: "1-30" gives intStatus
                // 1 and strStatus "30". "2-" splits to just ["2"], so strStatus stays "". For
                // "1-a-b", only "a" is kept.
                if(jsonObject.getString("status").indexOf(separator)>=0){
                    String [] sl = jsonObject.getString("status").split(separator);
                    intStatus = Integer.parseInt(sl[0]);
                    if(sl.length>1)
                        strStatus = sl[1];
                }else
                    intStatus = jsonObject.getInt("status");
                
                String status = "";
                // Codes 0 to 4 map to localized labels. Any other code leaves status empty, so the
                // title shows the device name followed by a space.
                switch (intStatus) {
                case 0:
                    status = getResources().getString(R.string.notenabled) + " " + strStatus;
                    break;
                case 1:
                    status = getResources().getString(R.string.movement) + " " + strStatus;
                    break;
                case 2:
                    status = getResources().getString(R.string.stationary) + " " + strStatus;
                    break;
                case 3:
                    status = getResources().getString(R.string.offline) + " " + strStatus;
                    break;
                case 4:
                    status = getResources().getString(R.string.arrears) + " " + strStatus;
                    break;
                default:
                    break;
                }
                
                // The server's sendCommand value is stored in AppData on every successful poll,
                // overwriting the previous one.
                AppData.GetInstance(Home.this).setCommand(jsonObject.getString("sendCommand"));
                textView_Title.setText(AppData.GetInstance(Home.this).getSelectedDeviceName() + " " + status);
                // Non-empty warning text shows the strip with the warning time in front; empty
                // text hides it again, so the strip tracks the latest poll.
                if(jsonObject.getString("warnTxt")!=null && jsonObject.getString("warnTxt").length()>0){
                    linearlayout_alarm.setVisibility(View.VISIBLE);
                    textView_alarm.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
                }else{
                    linearlayout_alarm.setVisibility(View.GONE);
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit dialog once per press instead of finishing. Other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialog();
        }
        // Returning true consumes Back, including its auto-repeat events, so holding the key shows
        // just one dialog and never finishes the activity by default.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Confirm stops the Alert service before killing the process. Once the process ends, no
     * onDestroy runs to stop it. Cancel only closes the dialog.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent sIntent = new Intent(Home.this, Alert.class);
                        stopService(sIntent);
                        Process.killProcess(Process.myPid());    
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)  
    {  
        // Every touch reaching the activity goes to the detector, and its result is returned as
        // this method's result.
        return detector.onTouchEvent(event);  
    }  

    @Override  
    public boolean onDown(MotionEvent e)  
    {  
        // Reports the down event as handled, which the detector passes back through onTouchEvent.
        return true;  
    }  

    // 用户轻触触摸屏  

    @Override  
    public void onShowPress(MotionEvent e)  
    {  
    }  

    /* 

     * 单击确认，即轻触一下屏幕立刻拿起来，而且没有移动和长按的时候触发。包括双击中的第一次轻触 

     * 由一个Down\Up动作触发 

     */  

    @Override  
    public boolean onSingleTapUp(MotionEvent e)  
    {  
        // Taps are not handled here; the buttons inside the flipper page take their own clicks.
        return false;  
    }  

    /* 

     * 用户按下触摸屏，并拖动，由1个MotionEvent ACTION_DOWN, 

     * 多个ACTION_MOVE触发 

     */  

    @Override  
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)  
    {  
        // Scrolling is ignored. Only the completed fling changes pages.
        return false;  
    }  
    /* 

     * 用户长按触摸屏，由多个MotionEvent ACTION_DOWN触发 

     */  

    public void onLongPress(MotionEvent e)  
    {  
    }  
    /* 

     * 用户按下触摸屏、快速移动后松开即快速滑动 

     * 由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE, 1个ACTION_UP触发 

     */  

    @Override  
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)  
    {  
        // e1 is the down point and e2 the up point. A finger moving right to left by more than 100
        // pixels shows the next page with the push-left animations. Example: 400 to 250 gives 150.
        if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE){  
            // 设置动画  
            flipper.setInAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_left_in));  
            flipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_left_out));  
            flipper.showNext();  
            return true; }  

            else if(e1.getX() - e2.getX() < -FLING_MIN_DISTANCE)  
        {  
            // 设置动画  
            flipper.setInAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_right_in));  
            flipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_right_out));  
            flipper.showPrevious();  

            return true;  

        }  

        // Shorter horizontal flings are reported as unhandled and leave the current page in place.
        return false;  

    } 
}
