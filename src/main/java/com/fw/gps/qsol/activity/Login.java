/*
 * Shows a two-tab login screen where the user signs in either by account name or by plate, against
 * a server address typed in by hand. onClick checks the three fields, then either sends the Login
 * request at once when the server equals the stored one, or first starts a background thread that
 * fetches the server's path, stores both, and then sends the same request. Replies return through
 * onWebServiceReceive, told apart by id: 0 is the login reply and 1 is the device list. An account
 * login with state 0 fetches the device list and then opens Main, while a plate login opens Home
 * directly. AppData holds the shared state: remember flag, credentials, login type, user, selected
 * device and alarm settings.
 */
package com.fw.gps.qsol.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the login button and as listener for WebService replies, so
 * both request paths end in onWebServiceReceive.
 */
public class Login extends TabActivity implements android.view.View.OnClickListener, 
												WebService.WebServiceListener {
	
	private TabHost tabhost;
	private EditText editText_Server, editText_UserName, editText_Password;
	private CheckBox checkBox_Remember;
	private Button button_login;
	/**
	 * Created by loadingDialogHandler and closed by loadingDialogDismissHandler; stays null until
	 * the first server path lookup.
	 */
	private ProgressDialog loadingProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
        setContentView(R.layout.login);

        // Tab order matters: index 0 is the name tab and index 1 the plate tab, and that index is
        // sent as LoginType and stored as the login type.
        tabhost = getTabHost();

        //add tab_username
        View _view_loginbyUsername = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView _textView_loginbyUsername = (TextView) _view_loginbyUsername.findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_loginbyUsername = (ImageView) _view_loginbyUsername.findViewById(R.id.tab_item_view_imageview);
        _imageView_loginbyUsername.setImageResource(R.drawable.login_tab_account);
        _textView_loginbyUsername.setText(R.string.loginbyUserName);
        tabhost.addTab(tabhost.newTabSpec("tab_username")
                .setIndicator(_view_loginbyUsername)
                .setContent(R.id.login_layout_user));

        //add tab_plate
        View _view_loginbyPlate = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView _textView_loginbyPlate = (TextView) _view_loginbyPlate.findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_loginbyPlate = (ImageView) _view_loginbyPlate.findViewById(R.id.tab_item_view_imageview);
        _imageView_loginbyPlate.setImageResource(R.drawable.login_tab_car);
        _textView_loginbyPlate.setText(R.string.loginbyPlate);
        tabhost.addTab(tabhost.newTabSpec("tab_plate")
                .setIndicator(_view_loginbyPlate)
                .setContent(R.id.login_layout_plate));
        
        // Switching tabs swaps the name field's hint and clears both fields, so a name and
        // password typed for one mode do not carry over to the other.
        tabhost.setOnTabChangedListener(new android.widget.TabHost.OnTabChangeListener() {
        	@Override
            public void onTabChanged(String tagName)
            {
                // 监听tab切换
            	if(tagName == "tab_username")
            		editText_UserName.setHint(R.string.username);
            	else
            		editText_UserName.setHint(R.string.plate);
            	
            	editText_UserName.setText("");
            	editText_Password.setText("");
            }
        });
        
        
        //find layout controls
        editText_Server = (EditText) findViewById(R.id.editText_Server);
        editText_UserName = (EditText) findViewById(R.id.editText_UserName);
        editText_Password = (EditText) findViewById(R.id.editText_Password);
        checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_Remember);
        // The remember flag is restored from AppData before the saved credentials are filled in
        // below.
        checkBox_Remember.setChecked(AppData.GetInstance(this).getLoginRemember());
        button_login = (Button) findViewById(R.id.button_login);
        
        //controls event
        button_login.setOnClickListener(this);
        
        //set default value
        if(AppData.GetInstance(this).getServer() != null && AppData.GetInstance(this).getServer().length() > 0)
        	editText_Server.setText(AppData.GetInstance(this).getServer());
        if(AppData.GetInstance(this).getLoginRemember())
        {
        	// When the stored type is 1 this switch fires the tab listener, which clears both
        	// fields, so the saved name and password must be set after it, as the next lines do.
        	tabhost.setCurrentTab((int)AppData.GetInstance(this).getLoginType());
        	editText_UserName.setText(AppData.GetInstance(this).getUserName());
        	editText_Password.setText(AppData.GetInstance(this).getUserPass());
        }
    }

	@Override
	public void onClick(View arg0) {
		
		// The remember choice is saved on every click, even when the checks below fail and nothing
		// is sent.
		AppData.GetInstance(this).setLoginRemember(checkBox_Remember.isChecked());
		
		String server = editText_Server.getText().toString().trim();
		String userName = editText_UserName.getText().toString().trim();
		String password = editText_Password.getText().toString().trim();
		
		// Fields are checked in order server, name, password; the first empty one shows a toast
		// and no request goes out. Because of trim(), text made only of spaces counts as empty.
		if(server == null || server.length() == 0)
			Toast.makeText(this, R.string.server_cannot_be_null, 3000).show();
		else if(userName == null || userName.length() == 0)
		{
			if(tabhost.getCurrentTabTag() == "tab_username")
				Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
			else
				Toast.makeText(this, R.string.plate_cannot_be_null, 3000).show();
		}
		else if(password == null || password.length() == 0)
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
		else
		{
			// An unchanged server reuses the stored server path, so the login request (id 0) is
			// sent straight away.
			if(server.equals(AppData.GetInstance(this).getServer()))
			{
				//send post
				WebService ws = new WebService(Login.this, 0, (String) this.getResources().getText(R.string.loging), "Login");
				HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();  
				paramsHashMap.put("Name", userName);  
				paramsHashMap.put("Pass", password);
				paramsHashMap.put("LoginType", tabhost.getCurrentTab()); //0:用户名 1:车牌号
				ws.addWebServiceListener(this);
				// The reply reaches onWebServiceReceive through the listener added just above.
				ws.SyncGet(paramsHashMap);
			}
			else //when server changed, get it's corresponding path first
			{
				// A new server needs its path looked up first; that network call runs on its own
				// thread, which then sends the login request itself once the lookup succeeds.
				Thread getThread = new Thread(getServerPathRunnable);
				getThread.start();
			}
		}
	}
	
	/**
	 * Looper.prepare gives this thread a message queue so Handlers can be created on it, such as
	 * the one below. getServerPath runs before the loop starts; Looper.loop then blocks until the
	 * delayed quit fires after 3500 ms, which lets the thread end.
	 */
	private Runnable getServerPathRunnable = new Runnable(){

		@Override
		public void run() {
			Looper.prepare();
            getServerPath();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Looper.myLooper().quit();
                }
            }, 3500);
            Looper.loop();
		}
		
	};
	
	/**
	 * Runs on the background thread, so it touches the UI only through the three Handlers, which
	 * were created with the activity on its main thread. It reads the first line returned by
	 * getapp.aspx on the typed server as the server path. On success it stores server and path and
	 * sends the login request; on any IOException it closes the spinner and shows a network error.
	 */
	public void getServerPath()
	{
		loadingDialogHandler.sendEmptyMessage(0); 
		try
		{	
			String getURL = "http://" + editText_Server.getText().toString().trim() + "/getapp.aspx";
			URL getUrl = new URL(getURL);
			HttpURLConnection connection = (HttpURLConnection) getUrl
					.openConnection();
			connection.connect();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			String serverPath = reader.readLine();
			// A reply with no lines is turned into an IOException so it takes the same error path
			// as a failed connection.
			if (serverPath == null)
				throw new IOException("No server path in the reply");
			Log.i("ServerPath", serverPath);

			reader.close();
			connection.disconnect();
			
			// The server is saved only after its path was read, so after a failed lookup the
			// stored server still differs and the next click tries the lookup again.
			AppData.GetInstance(this).setServer(editText_Server.getText().toString().trim());
			AppData.GetInstance(this).setServerPath(serverPath);
			
			// The spinner is closed before the login request, which is given its own loading text.
			loadingDialogDismissHandler.sendEmptyMessage(0);
			
			// Same parameters as the direct path in onClick, read again from the fields here.
			String userName = editText_UserName.getText().toString().trim();
			String password = editText_Password.getText().toString().trim();
			WebService ws = new WebService(Login.this, 0, (String) this.getResources().getText(R.string.loging), "Login");
			HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();  
			paramsHashMap.put("Name", userName);  
			paramsHashMap.put("Pass", password);
			paramsHashMap.put("LoginType", tabhost.getCurrentTab());
			ws.addWebServiceListener(this);
			ws.SyncGet(paramsHashMap);
	      
		} catch (IOException e) {
			// MalformedURLException is a subclass of IOException, so bad server text also ends
			// here.
			loadingDialogDismissHandler.sendEmptyMessage(0);
			loadingErrorHandler.sendEmptyMessage(0);
			
			e.printStackTrace();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * 按返回键时弹出退出确认框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//调用实现方法
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.dialog();//调用退出方法
		}
		// Returning true for the back key stops the default finish, so only the exit dialog
		// reacts; a held back key (repeat count above 0) is consumed without a dialog. Other keys
		// go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Dialog操作，退出
	 */
	protected void dialog() {
		// Confirming kills the whole process instead of finishing this activity; cancelling only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	//show loading progress dialog
	private Handler loadingDialogHandler = new Handler() {  
        @Override 
        public void handleMessage(android.os.Message msg) {  
            try 
            { 
                super.handleMessage(msg);  
                // Each message builds a new dialog; the field keeps only the latest one, which is
                // the one the dismiss handler closes.
                loadingProgressDialog = new ProgressDialog(Login.this); 
                loadingProgressDialog.setMessage(Login.this.getResources().getString(R.string.loading)); 
                // Not cancelable, so the user cannot close the spinner while the lookup runs.
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
                loadingProgressDialog.show();
            }
            catch(Exception e)
            {     
                    e.printStackTrace(); 
            }  
        }  
    };
    
    private Handler loadingDialogDismissHandler = new Handler() {  
        @Override 
        public void handleMessage(android.os.Message msg) {  
            try 
            {  
                super.handleMessage(msg); 
                // The null check covers a dismiss message that comes before any dialog was shown.
                if(loadingProgressDialog != null)
                	loadingProgressDialog.dismiss();
            }
            catch(Exception e)
            {     
                e.printStackTrace(); 
            }  
        }  
    };
    
    private Handler loadingErrorHandler = new Handler() {  
        @Override 
        public void handleMessage(android.os.Message msg) {  
            try 
            {  
                super.handleMessage(msg); 
                // Shown from this Handler because the lookup thread cannot show a toast on the
                // main thread itself.
                Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
            }
            catch(Exception e)
            {     
                e.printStackTrace(); 
            }  
        }  
    };

	/**
	 * A JSONException anywhere outside the inner try blocks, for example a missing userInfo or
	 * state field, lands in the outer catch and shows a data error toast.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// id 0 is the login reply; any other id is the device list reply from the request made
			// below.
			if(id == 0)
			{
				if(state == 0)
				{
					// When remember is unchecked the stored credentials are blanked, so unchecking
					// also forgets ones saved earlier. The text is stored without trim.
					if(checkBox_Remember.isChecked())
					{
						AppData.GetInstance(this).setUserName(editText_UserName.getText().toString());
						AppData.GetInstance(this).setUserPass(editText_Password.getText().toString());
					}
					else
					{
						AppData.GetInstance(this).setUserName("");
						AppData.GetInstance(this).setUserPass("");
					}
					AppData.GetInstance(this).setLoginType(tabhost.getCurrentTab());
					if(tabhost.getCurrentTab() == 0)
					{
						//获得扩充的用户信息
						String warnStr = null;
						// A missing warnStr is caught here, so the alarm settings stay as they
						// were while the login carries on.
						try {
							warnStr = new JSONObject(jsonObject.getString("userInfo")).getString("warnStr");
							if(warnStr == null || warnStr.length() == 0)
								warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
							
							// Worked example with the default string: it splits into 13 entries;
							// entries 0, 1 and 2 are "0", so alert, sound and vibration become
							// false. setAlarmSet builds four characters from entries 10, 4, 11 and
							// 12, writing "0" for an entry equal to 1 and "1" otherwise, giving
							// "0000". The whole string is kept by setAlarmSet2.
							String[] warnArray = warnStr.split("-");
									
							AppData.GetInstance(Login.this).setAlarmAlert(Integer.parseInt(warnArray[0]) == 1);
							AppData.GetInstance(Login.this).setAlertSound(Integer.parseInt(warnArray[1]) == 1);
							AppData.GetInstance(Login.this).setAlertVibration(Integer.parseInt(warnArray[2]) == 1);
							AppData.GetInstance(Login.this).setAlarmSet((Integer.parseInt(warnArray[10]) == 1 ? "0" : "1")
													+ (Integer.parseInt(warnArray[4]) == 1 ? "0" : "1")
													+ (Integer.parseInt(warnArray[11]) == 1 ? "0" : "1")
													+ (Integer.parseInt(warnArray[12]) == 1 ? "0" : "1"));
							AppData.GetInstance(Login.this).setAlarmSet2(warnStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						int userId = new JSONObject(jsonObject.getString("userInfo")).getInt("userID");
						// When the user differs from the stored one, the selection is reset to 0
						// so the device list handling below falls back to the first device.
						if(AppData.GetInstance(Login.this).getUserId() != userId)
						{
							//userID changed, reset the selected device
							AppData.GetInstance(this).setSelectedDevice(0);
							AppData.GetInstance(this).setSelectedDeviceName(null);
						}
						AppData.GetInstance(this).setUserId(userId);
						AppData.GetInstance(this).setTimeZone(new JSONObject(jsonObject.getString("userInfo")).getString("timeZone"));
						// id 1 routes the reply back into this method's second branch. A page size
						// of 10000 asks for the whole list on page 1.
						WebService ws = new WebService(Login.this, 1, (String) this.getResources().getText(R.string.loading), "GetDeviceList");
						HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();  
						paramsHashMap.put("ID", AppData.GetInstance(this).getUserId());  
						paramsHashMap.put("PageNo", 1);
						paramsHashMap.put("PageCount", 10000);
						paramsHashMap.put("TypeID", 0);
						paramsHashMap.put("IsAll", true);
						paramsHashMap.put("Language", getResources().getConfiguration().locale.getLanguage());
						ws.addWebServiceListener(this);
						ws.SyncGetReturnByThread(paramsHashMap);
					}
					else
					{						
						//获得扩充的车辆信息
						String warnStr = null;
						try {
							// Same alarm parsing as the name branch, read from deviceInfo instead
							// of userInfo.
							warnStr = new JSONObject(jsonObject.getString("deviceInfo")).getString("warnStr");
							if(warnStr == null || warnStr.length() == 0)
								warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
							
							String[] warnArray = warnStr.split("-");
									
							AppData.GetInstance(Login.this).setAlarmAlert(Integer.parseInt(warnArray[0]) == 1);
							AppData.GetInstance(Login.this).setAlertSound(Integer.parseInt(warnArray[1]) == 1);
							AppData.GetInstance(Login.this).setAlertVibration(Integer.parseInt(warnArray[2]) == 1);
							AppData.GetInstance(Login.this).setAlarmSet((Integer.parseInt(warnArray[10]) == 1 ? "0" : "1")
													+ (Integer.parseInt(warnArray[4]) == 1 ? "0" : "1")
													+ (Integer.parseInt(warnArray[11]) == 1 ? "0" : "1")
													+ (Integer.parseInt(warnArray[12]) == 1 ? "0" : "1"));
							AppData.GetInstance(Login.this).setAlarmSet2(warnStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// A plate login takes its device from deviceInfo, sets the user id to 0
						// and goes straight to Home without fetching a list; finish removes the
						// login screen from the back stack.
						int deviceId = new JSONObject(jsonObject.getString("deviceInfo")).getInt("deviceID");
						AppData.GetInstance(this).setSelectedDevice(deviceId);
						AppData.GetInstance(this).setSelectedDeviceName(new JSONObject(jsonObject.getString("deviceInfo")).getString("deviceName"));
						AppData.GetInstance(this).setUserId(0);
						AppData.GetInstance(this).setTimeZone(new JSONObject(jsonObject.getString("deviceInfo")).getString("timeZone"));
						
						Intent _intent = new Intent();
						_intent.setClass(Login.this, Home.class);
						startActivity(_intent);
						finish();
					}
				}
				else
				{				
					// Any non-zero login state shows the error that matches the current tab.
					if(tabhost.getCurrentTab() == 0)
						Toast.makeText(this, R.string.username_or_password_error, 3000).show();
					else
						Toast.makeText(this, R.string.plate_or_password_error, 3000).show();
				}
			}
			else
			{	
				if(state == 0)
				{
	            	// The list is kept in a static field on Application, where other screens can
	            	// read it.
	            	Application.deviceListArray = jsonObject.getJSONArray("arr");
	            	
	            	//已选设备在列表中时更新其名称；未选设备时默认选中第一台设备
	            	for(int i = 0; i < Application.deviceListArray.length(); i++)
	            	{
	            		// Refreshes the stored name when the selected device's id is in the list;
	            		// if it is not, the selection stays unchanged.
	            		JSONObject jsonObjectDevice = Application.deviceListArray.getJSONObject(i);
	            		if(AppData.GetInstance(this).getSelectedDevice() == jsonObjectDevice.getInt("id"))
	            		{
	            			AppData.GetInstance(this).setSelectedDevice(jsonObjectDevice.getInt("id"));
	            			AppData.GetInstance(this).setSelectedDeviceName(jsonObjectDevice.getString("name"));
	            		}
	            	}
	            	// With no selection (0, such as after a user change) the first device is
	            	// chosen, e.g. a first entry with id 5 becomes the selected device. An empty
	            	// list leaves 0.
	            	if(AppData.GetInstance(this).getSelectedDevice() == 0 && Application.deviceListArray.length() > 0)
	            	{
	            		JSONObject jsonObjectDevice = Application.deviceListArray.getJSONObject(0);
	            		AppData.GetInstance(this).setSelectedDevice(jsonObjectDevice.getInt("id"));
            			AppData.GetInstance(this).setSelectedDeviceName(jsonObjectDevice.getString("name"));
	            	}
	            	
					// A good list opens the tabbed Main screen and finishes the login screen.
					Intent _intent = new Intent();
					_intent.setClass(Login.this, Main.class);
					startActivity(_intent);
	                finish();
				}
				else if(state == 2002) //没有设备
				{
					// State 2002 means the account has no devices; the login screen stays open.
					Toast.makeText(this, R.string.nodevice, 3000).show();
				}
				else //错误
				{
					// Any other non-zero state shows a general data error.
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparsable reply text also ends here, shown with the longer toast length.
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}
}
