/*
 * Hosts the four main screens as tabs, each running its own activity through an Intent, in this
 * order: Home, DeviceList, Monitoring, Message. While in the foreground it listens for the
 * "com.fw.gps.device" broadcast and jumps back to the first tab when it arrives. The back key asks
 * whether to exit, and confirming kills the process.
 */
package com.fw.gps.qsol.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.qsol.R;

/**
 * Registers its broadcast receiver in onResume and removes it in onPause, so device broadcasts
 * switch tabs only while this screen is visible.
 */
public class Main extends TabActivity {
	
	private TabHost tabhost;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
        setContentView(R.layout.main);

        // Tab order matters: index 0 is Home, the tab that deviceReceiver switches to.
        tabhost = getTabHost();
        
        //添加 Home 窗口
        View _view_home = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView _textView_home = (TextView) _view_home.findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_home = (ImageView) _view_home.findViewById(R.id.tab_item_view_imageview);
        _textView_home.setText(R.string.Home);
        _imageView_home.setImageResource(R.drawable.main_tab_home);
        // Giving the tab an Intent makes it host a full activity rather than a view from this
        // layout.
        Intent _intent_home = new Intent().setClass(this, Home.class);
        tabhost.addTab(tabhost.newTabSpec("tab_home")
                .setIndicator(_view_home)
                .setContent(_intent_home));
        
        //添加 List 窗口
        View _view_list = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView _textView_list = (TextView) _view_list.findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_list = (ImageView) _view_list.findViewById(R.id.tab_item_view_imageview);
        _textView_list.setText(R.string.DeviceList);
        _imageView_list.setImageResource(R.drawable.main_tab_list);
        // The list tab runs DeviceList, which can use the list that Login stored in Application.
        Intent _intent_list = new Intent().setClass(this, DeviceList.class);
        tabhost.addTab(tabhost.newTabSpec("tab_list")
                .setIndicator(_view_list)
                .setContent(_intent_list));
        
        //添加 Monitoring 窗口
        View _view_monitoring = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView _textView_monitoring = (TextView) _view_monitoring.findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_monitoring = (ImageView) _view_monitoring.findViewById(R.id.tab_item_view_imageview);
        _textView_monitoring.setText(R.string.Monitoring);
        _imageView_monitoring.setImageResource(R.drawable.main_tab_tracking);
        Intent _intent_monitoring = new Intent().setClass(this, Monitoring.class);
        tabhost.addTab(tabhost.newTabSpec("tab_monitoring")
                .setIndicator(_view_monitoring)
                .setContent(_intent_monitoring));
        
        //添加 Message 窗口
        View _view_message = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView _textView_message = (TextView) _view_message.findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_message = (ImageView) _view_message.findViewById(R.id.tab_item_view_imageview);
        _textView_message.setText(R.string.Message);
        _imageView_message.setImageResource(R.drawable.main_tab_message);
        Intent _intent_message = new Intent().setClass(this, Message.class);
        tabhost.addTab(tabhost.newTabSpec("tab_message")
                .setIndicator(_view_message)
                .setContent(_intent_message));
        
        //tab切换事件
        tabhost.setOnTabChangedListener(new android.widget.TabHost.OnTabChangeListener() {
        	// Empty handler: switching tabs needs no extra work here, since each tab's activity
        	// runs on its own.
        	@Override
            public void onTabChanged(String tagName)
            {
            }
        });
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
		// Returning true for the back key keeps the default finish from running, so only the exit
		// dialog reacts; a held back key is consumed silently.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
    @Override
	protected void onPause() {
		// The lifecycle always runs onResume before onPause, so the receiver is registered
		// whenever this unregister runs.
		super.onPause();
		//反注册
		unregisterReceiver(deviceReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter_device = new IntentFilter();
		filter_device.addAction("com.fw.gps.device");
		// Registered again on every resume to pair with the unregister in onPause.
		registerReceiver(deviceReceiver, filter_device);
	}
	
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//收到设备广播时切换到首页
			if (intent.getAction().equals("com.fw.gps.device")) {
				// Index 0 is the Home tab, the first one added in onCreate.
				tabhost.setCurrentTab(0);
			}
		}
	};
	
	/**
	 * Dialog操作，退出
	 */
	protected void dialog() {
		// Same exit dialog as the login screen: confirming kills the process, cancelling only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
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
}
