/*
 * Shows a Baidu map with the phone's own position and a marker for each tracked device, refreshed
 * from a web service. A thread started in onResume posts to mhandler every 15 seconds. GetData
 * then sends request id 0, onWebServiceReceive parses the reply into listDevice, and
 * refreshhandler adds, moves or removes marker views and rebuilds the popup for the selected
 * device. location_type decides what the map follows: 0 fits all points, 1 follows the phone, 2
 * follows the selected device in location_car. Tapping a marker or cycling the location button
 * goes through viewDevice, which shows the popup, stores the selection in AppData and requests the
 * address with id 1.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives replies for both request ids and handles clicks on every device marker view.
 */
public class Monitoring extends Activity implements WebService.WebServiceListener, View.OnClickListener {

	private MapView mMapView = null;  
	private MapController mMapController = null;
	/**
	 * Shared with myLocationOverlay; MyLocationListenner fills it on each location fix.
	 */
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationClient mLocClient;
	Button button_location;
	locationOverlay myLocationOverlay = null;
	private LinearLayout linearLayout_address;
	private  TextView textview_address;
	/**
	 * The last tilt and rotation seen, so the status listener can tell a tilt or rotate from a pan
	 * or zoom.
	 */
	private int overlooking, rotate;
	boolean isRequest = false;
	/**
	 * True from onCreate until the first refresh, so the first device list is fitted on screen in
	 * mode 0.
	 */
	boolean isFirstLoc = false;
	/**
	 * Replaced on each onResume and interrupted in onPause.
	 */
	private  Thread getThread=null;
	/**
	 * Whether mPopupW is currently added to the map; checked before each removeView of the popup.
	 */
	private  boolean     popV = false;
	private  View            mPopupW = null;             //加载Popwindow
	private  TextView        popupText = null;
	/**
	 * Rebuilt from scratch on every device-list reply.
	 */
	private List<Location> listDevice;	
	/**
	 * The Location last drawn for each device, keyed by String.valueOf(deviceid), used to skip
	 * redrawing unchanged markers.
	 */
	private  HashMap<String,Location> dictDevice;
	/**
	 * The marker view for each device, under the same string key as dictDevice.
	 */
	private  HashMap<String,View> dictView;
	/**
	 * Position in listDevice reached by the location button; -1 means none. onClick sets it to
	 * listDevice.size(), so the next button press takes the reset branch.
	 */
	private int selectedDeviceIndex = -1;
	/**
	 * 0 shows all points, 1 follows the phone, 2 follows the selected device.
	 */
	private int location_type = 0;
	/**
	 * True between onResume and onPause; the location listener stops the client when it is false.
	 */
	private boolean start;
	private GeoPoint location_car;
	private GeoPoint location_person;
	/**
	 * Each empty message from the polling thread sends one device-list request; exceptions are
	 * only printed.
	 */
	private  Handler mhandler = new Handler() {
		public void handleMessage (android.os.Message msg) {//此方法在ui线程运行
			try {

				super.handleMessage(msg);	
				GetData();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private boolean firstLoad = true;
	private boolean getAddressFistLoad = true;

	/**
	 * Applies the freshly parsed listDevice to the marker views, the camera and the popup.
	 */
	private  Handler refreshhandler = new Handler() {
		public void handleMessage (android.os.Message msg) {//此方法在ui线程运行
			try {
				super.handleMessage(msg);
				int selectedIndex = -1;
				// Starts with every known marker; each device still in the list is removed from
				// it, so what is left belongs to devices no longer reported.
				HashMap<String,View> staleView = new HashMap<String,View>(dictView);
				for(int i =0;i<listDevice.size();i++){
					// The selection is matched by device id, so the popup follows the device even
					// if its place in the list changes.
					if(AppData.GetInstance(Monitoring.this).getSelectedDevice() ==listDevice.get(i).deviceid){
						selectedIndex = i;
					}					
					String strDeviceID = String.valueOf(listDevice.get(i).deviceid);
					staleView.remove(strDeviceID);
					// A marker is redrawn only when status, course or coordinates differ from the
					// last drawn record.
					if(dictDevice.containsKey(strDeviceID)
							&& dictDevice.get(strDeviceID).intStatus ==listDevice.get(i).intStatus
							&& dictDevice.get(strDeviceID).intStatus ==listDevice.get(i).intStatus
							&& dictDevice.get(strDeviceID).course ==listDevice.get(i).course
							&& dictDevice.get(strDeviceID).lat ==listDevice.get(i).lat
							&& dictDevice.get(strDeviceID).lng ==listDevice.get(i).lng){
						//未改变
					}else{						
						// Coordinates become integer microdegrees by truncation, e.g. 22.5430968
						// becomes 22543096.
						GeoPoint p1 = new GeoPoint((int)(listDevice.get(i).lat*1E6), (int)(listDevice.get(i).lng*1E6));	
						// course must parse as an int; otherwise the NumberFormatException is
						// caught below and the rest of this refresh is skipped.
						Drawable marker= getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(listDevice.get(i).course),listDevice.get(i).intStatus));						
						// location_car moves only when the selected device's record has changed.
						if(AppData.GetInstance(Monitoring.this).getSelectedDevice() ==listDevice.get(i).deviceid){					
							location_car = p1;
						}
						View view;
						if(dictView.containsKey(strDeviceID)){
							view = dictView.get(strDeviceID);  
						}
						else{
							view = getLayoutInflater().inflate(R.layout.map_item, null);
							view.setOnClickListener(Monitoring.this);
						}
						TextView textView = (TextView) view.findViewById(R.id.textView_map_item);  
						ImageView imageView =  (ImageView) view.findViewById(R.id.imageView_map_item);  
						imageView.setImageDrawable(marker);
						textView.setText(listDevice.get(i).name);
						// The tag holds this device's position in listDevice; onClick parses it
						// back to select the device.
						view.setTag(i);
						// Anchored at the device point, with its top-left corner shifted 10 dp up
						// and left.
						MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, p1, -dip2px(10), -dip2px(10), MapView.LayoutParams.TOP_LEFT);
						// Stored only after a change, so the next reply is compared against what
						// is now on screen.
						dictDevice.put(String.valueOf(listDevice.get(i).deviceid),listDevice.get(i));
						if(dictView.containsKey(strDeviceID)){
							mMapView.updateViewLayout(view, params);
						}
						else{
							mMapView.addView(view,params);
							dictView.put(strDeviceID,view);
						}
					}
				

				} 
				// Markers of devices no longer in the list are taken off the map, so no tap reads
				// their stale index.
				for(String strDeviceID : staleView.keySet()){
					// removeView receives the view just taken out of dictView, so both maps stay
					// in step.
					mMapView.removeView(dictView.remove(strDeviceID));
					dictDevice.remove(strDeviceID);
				}
				// In mode 2 the map is recentered only when its centre differs from the device,
				// which avoids a redundant setCenter on every refresh.
				if(location_type==2&&location_car!=null){
					if(mMapView.getMapCenter().getLatitudeE6()!=location_car.getLatitudeE6()||
							mMapView.getMapCenter().getLongitudeE6()!=location_car.getLongitudeE6())
						mMapController.setCenter(location_car);
				}else if(location_type==0&&(isRequest||isFirstLoc))
				{
					isRequest = false;
					showAllPoint();
				}	
				// Cleared after the first pass whatever the mode, so later replies do not refit
				// the view.
				isFirstLoc = false;
				// While a popup is shown, it is rebuilt from the fresh data and the address is
				// requested again.
				if(popV){
					if(selectedIndex > -1){
						mMapView.removeView(mPopupW);
						GetAddress(listDevice.get(selectedIndex).lat,listDevice.get(selectedIndex).lng);
						String status = "";
						switch(listDevice.get(selectedIndex).intStatus){
						case 0:
							status = getResources().getString(R.string.notenabled)+" "+listDevice.get(selectedIndex).strStatus;break;
						case 1:
							status = getResources().getString(R.string.movement)+" "+listDevice.get(selectedIndex).strStatus;break;
						case 2:
							status = getResources().getString(R.string.stationary)+" "+listDevice.get(selectedIndex).strStatus;break;
						case 3:
							status = getResources().getString(R.string.offline)+" "+listDevice.get(selectedIndex).strStatus;break;
						case 4:
							status = getResources().getString(R.string.arrears)+" "+listDevice.get(selectedIndex).strStatus;break;
						}
						String viewText = listDevice.get(selectedIndex).name+"   "+status+"\n"+listDevice.get(selectedIndex).time+ "\n"+getResources().getString(R.string.speed)+":"+listDevice.get(selectedIndex).speed+"Km/h  "+getResources().getString(R.string.course)+":"+getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(selectedIndex).course)));
						if(listDevice.get(selectedIndex).isStop){
							// StopTime is in minutes. For example 1565 gives day 1, hour
							// (1565-1440)/60 = 2 and minute 1565-1440-120 = 5. The hour is printed
							// whenever day > 0, even when it is 0.
							int day = Integer.parseInt(listDevice.get(selectedIndex).StopTime)/1440;
							int hour = (Integer.parseInt(listDevice.get(selectedIndex).StopTime)-day*24*60)/60;
							int minute = Integer.parseInt(listDevice.get(selectedIndex).StopTime)-day*24*60-hour*60;
							viewText+="\n"+getResources().getString(R.string.parkingTime)+":"+(day>0?day+getResources().getString(R.string.day):"")+(hour>0||day>0?hour+getResources().getString(R.string.hour):"")+minute+getResources().getString(R.string.minute);	 
						}
						popupText.setText(viewText);//设置气泡内容
						// The popup's bottom centre sits on location_car and is lifted 10 dp by
						// glp.y.
						MapView.LayoutParams glp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,location_car, MapView.LayoutParams.BOTTOM_CENTER);
						glp.y=-dip2px(10);
						mMapView.addView(mPopupW, glp);

					}
				}

				mMapView.refresh();				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		// Makes the first device reply fit all points.
		isFirstLoc = true;
		listDevice = new LinkedList<Location>();
		dictDevice = new HashMap<String, Location>();
		dictView = new HashMap<String, View>();
		Application app = (Application) this.getApplication();
		// The map manager is created once and kept on the Application. It is initialized here,
		// before setContentView inflates the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);  
			/**  
			 * 如果BMapManager没有初始化则初始化BMapManager  
			 */  		    
			app.mBMapManager.init(new Application.MyGeneralListener());		       
		}		
		setContentView(R.layout.monitoring);	
		linearLayout_address = (LinearLayout) findViewById(R.id.linearLayout_address);//地址
		linearLayout_address.setVisibility(View.GONE);
		textview_address = (TextView) findViewById(R.id.textView_address);
		textview_address.setText("");
		mMapView = (MapView)findViewById(R.id.bmapsView);  
		//地图视图动作管理类 
		mMapController = mMapView.getController();  
		
		mMapView.getController().enableClick(true);
		//禁用用内置的缩放功能
		mMapView.setBuiltInZoomControls(false);
		// 显示比例尺
		mMapView.showScaleControl(true);
		//地图视图控制 
		mMapController.setZoom(5);//设置缩放级别

		// The starting view before any data arrives: zoom 5 centred on this fixed point.
		mMapController.setCenter(new GeoPoint((int)(35.9150*1e6), (int)(112.4035*1e6)));//设置中心点
		//创建LocationClient地位管理服务类
		mLocClient = new LocationClient( getApplicationContext() );
		//注册监听器
		mLocClient.registerLocationListener( myListener );
		locData = new LocationData();
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//打开gps
		// bd09ll gives fixes in the same coordinate system the map draws, and a scan span of 10000
		// ms asks for a fix about every 10 seconds.
		option.setCoorType("bd09ll");     //设置坐标类型
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		myLocationOverlay = new locationOverlay(mMapView);
		//设置定位数据
		myLocationOverlay.setData(locData);
		//添加定位图层
		mMapView.getOverlays().add(myLocationOverlay);
		//启用指南针
		myLocationOverlay.enableCompass();
		// Inflated once and then added or removed as the selection changes.
		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null); //生成气泡View
		popupText =(TextView) mPopupW.findViewById(R.id.textcache);     
		// Tapping the popup clears the selection, returns to mode 0 and hides the address bar, but
		// does not refit the view.
		mPopupW.setOnClickListener(new View.OnClickListener(){ 
			public void onClick(View v) { 
				selectedDeviceIndex = -1;//选中的对象）
				if(popV)
					mMapView.removeView(mPopupW);
				popV = false;
				location_type = 0;
				button_location.setBackgroundResource(R.drawable.location_normal);					
				linearLayout_address.setVisibility(View.GONE);

			} 
		}); 
		mMapView.refresh();
		//放大 
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) { 

				// Zooming in disables its own button at the maximum level and always re-enables
				// zoom out; the zoom-out button mirrors this.
				mMapController.setZoom(mMapView.getZoomLevel()+1);
				if(mMapView.getZoomLevel()>=mMapView.getMaxZoomLevel()){
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}  
		});  	
		//缩小 
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) { 
				mMapController.setZoom(mMapView.getZoomLevel()-1);
				if(mMapView.getZoomLevel()<=mMapView.getMinZoomLevel()){					
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}  
		});  	
		//显示位置

		button_location = (Button) findViewById(R.id.button_location);  
		// Cycles the modes. From 0 it goes to 1 and centres on the phone. From 1 it shows device
		// 0, and in 2 it moves to the next device. After the last device it goes back to 0 and
		// fits all points. With 3 devices the presses run: mode 1, device 0, device 1, device 2,
		// mode 0.
		button_location.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) { 				
				if(location_type==0){
					if(location_person!=null)
						mMapController.setCenter(location_person);
					location_type = 1;				
					button_location.setBackgroundResource(R.drawable.location_person);
					if(popV)
						mMapView.removeView(mPopupW);
					popV = false;
					selectedDeviceIndex = -1;
				}
				else if((location_type==1&&listDevice.size()>0)||(location_type==2&&selectedDeviceIndex<listDevice.size()-1) ){
					selectedDeviceIndex++;
					viewDevice(selectedDeviceIndex);
					// viewDevice has just set location_car for this index.
					if(location_car!=null)
						mMapController.setCenter(location_car);
					location_type = 2;
					button_location.setBackgroundResource(R.drawable.location_car);
				}else if(location_type==2||listDevice.size()==0){
					selectedDeviceIndex = -1;//选中的对象（
					if(popV)
						mMapView.removeView(mPopupW);
					popV = false;
					location_type = 0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					showAllPoint();
				}
			}  
		}); 
		// A tilt or rotate is only recorded. Any other status change, such as a pan or zoom, pulls
		// the centre back to the followed point in modes 1 and 2, so the user cannot pan away from
		// it.
		mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MKMapStatus status) {
				if(overlooking!= status.overlooking||rotate!=status.rotate){
					overlooking = status.overlooking;
					rotate= status.rotate;
				}else{
					if(location_type==1){
						if(location_person!=null&&(mMapView.getMapCenter().getLatitudeE6()!=location_person.getLatitudeE6()||
								mMapView.getMapCenter().getLongitudeE6()!=location_person.getLongitudeE6()))
							mMapController.setCenter(location_person);
					}else if(location_type==2){
						if(location_car!=null&&(mMapView.getMapCenter().getLatitudeE6()!=location_car.getLatitudeE6()||
								mMapView.getMapCenter().getLongitudeE6()!=location_car.getLongitudeE6()))
							mMapController.setCenter(location_car);
					}
				}
			}
		});	
		// Toggles between satellite and normal map imagery.
		CheckBox checkBox_maptype = (CheckBox) findViewById(R.id.checkBox_maptype);
		checkBox_maptype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
					mMapView.setSatellite(true);
				else
					mMapView.setSatellite(false);
			}			
		});

	}	
	/**
	 * Builds a bounding box in microdegrees around the phone, if known, and every device with
	 * nonzero coordinates, then zooms to fit it and centres on its midpoint. For example, devices
	 * at (30.0, 120.0) and (31.0, 121.0) with no phone fix give centre (30500000, 120500000). With
	 * no usable points, both corners stay at (0, 0).
	 */
	private void showAllPoint(){
		int latBT = 0;
		int lngBT = 0;
		int latTR = 0;
		int lngTR = 0;
		if(location_person!=null){
			latBT = location_person.getLatitudeE6();
			lngBT = location_person.getLongitudeE6();
			latTR = location_person.getLatitudeE6();
			lngTR = location_person.getLongitudeE6();
		}
		for(int i=0;i<listDevice.size();i++){
			GeoPoint p1 = new GeoPoint((int)(listDevice.get(i).lat*1E6), (int)(listDevice.get(i).lng*1E6));
			// Points with a zero latitude or longitude are left out of the box.
			if(p1.getLatitudeE6()==0||p1.getLongitudeE6()==0)
				continue;
			// Zero in both low bounds means the box is still empty, so the first usable device
			// seeds all four bounds.
			if(latBT==0&&lngBT==0){
				latBT = p1.getLatitudeE6();
				lngBT = p1.getLongitudeE6();
				latTR = p1.getLatitudeE6();
				lngTR = p1.getLongitudeE6();
			}
			if(p1.getLatitudeE6()>latTR){
				latTR = p1.getLatitudeE6();
			}
			if(p1.getLatitudeE6()<latBT){
				latBT = p1.getLatitudeE6();
			}
			if(p1.getLongitudeE6()>lngTR){
				lngTR = p1.getLongitudeE6();
			}
			if(p1.getLongitudeE6()<lngBT){
				lngBT = p1.getLongitudeE6();
			}

		}
		GeoPoint pt1 = new GeoPoint(latBT, lngBT);
		GeoPoint pt2 = new GeoPoint(latTR, lngTR);
		float zoomLevel = mMapView.getZoomToBound(pt1, pt2);
		mMapController.setZoom(zoomLevel);
		mMapController.setCenter(new GeoPoint((latBT+latTR)/2, (lngBT+lngTR)/2));
	}
	/**
	 * Sends request id 0 for this user's devices; firstLoad is passed as true only on the first
	 * call. The reply arrives in onWebServiceReceive.
	 */
	private void GetData(){
		WebService ws = new WebService(this, 0, firstLoad, "GetMonitorByUserID");   
		// 设置参数      
		HashMap<String, Object> property = new HashMap<String, Object>();  
		property.put("UserID",AppData.GetInstance(this).getUserId());  
		property.put("TimeZones",AppData.GetInstance(this).getTimeZone()); 
		property.put("MapType","Baidu"); 
		// Sends the device's language code, such as "en".
		property.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);	    	 
		ws.SyncGetReturnByThread(property);
		firstLoad = false;
	}
	/**
	 * Runs only while the address bar is visible, which viewDevice arranges on selection. The
	 * loading text is shown only on the first lookup after a selection, so later refreshes keep
	 * the previous address until the reply.
	 */
	private void GetAddress(double lat,double lng){
		if( linearLayout_address.getVisibility()==View.VISIBLE){
			if(getAddressFistLoad)//地址信息
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));  
			// Request id 1 sends the reply to the address branch of onWebServiceReceive.
			WebService ws = new WebService(this, 1, false, "GetAddressByLatlng");   
			// 设置参数      
			HashMap<String, Object> property = new HashMap<String, Object>();  
			property.put("Lat", String.valueOf(lat));
			property.put("Lng", String.valueOf(lng));
			property.put("MapType","Baidu");
			property.put("Language", this.getResources().getConfiguration().locale.getLanguage());
			ws.addWebServiceListener(this);	    	 
			ws.SyncGet(property);
			getAddressFistLoad = false;
		}
	}
	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// With start false, the next location callback stops the client. The interrupt ends the
		// polling loop through the InterruptedException from sleep.
		start = false;
		if(getThread!=null)
			getThread.interrupt();
		mMapView.onPause();
		if (mLocClient != null){
			mLocClient.stop();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		start = true;
		// A new polling thread is started on each resume; it sends the first request at once and
		// then one every 15 seconds.
		getThread = new Thread(new Runnable(){    
			@Override    
			public void run() {
				try {
					while(true){
						mhandler.sendEmptyMessage(0);
						Thread.sleep(15000);
					}			    			
				}catch (InterruptedException e) {
					e.printStackTrace();
				}		       
			}    
		});
		getThread.start(); 
		
		mMapView.onResume();
		if (mLocClient != null){
			mLocClient.start();
		}
		super.onResume();		   		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) 
			mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Location layer whose tap dispatch returns true and does nothing else.
	 */
	public class locationOverlay extends MyLocationOverlay{	    		    		
		public locationOverlay(MapView mapView) {
			super(mapView);			
		}		    	
		@Override
		protected boolean dispatchTap(){				
			return true;
		}
	}
	/**
	 * Expects a valid index into listDevice. It shows the popup for that device, makes it the
	 * followed point, records it in AppData and requests its address.
	 */
	public void viewDevice(int index){
		if(popV)
			mMapView.removeView(mPopupW);
		String status = "";
		switch(listDevice.get(index).intStatus){
		case 0:
			status = getResources().getString(R.string.notenabled)+" "+listDevice.get(index).strStatus;break;
		case 1:
			status = getResources().getString(R.string.movement)+" "+listDevice.get(index).strStatus;break;
		case 2:
			status = getResources().getString(R.string.stationary)+" "+listDevice.get(index).strStatus;break;
		case 3:
			status = getResources().getString(R.string.offline)+" "+listDevice.get(index).strStatus;break;
		case 4:
			status = getResources().getString(R.string.arrears)+" "+listDevice.get(index).strStatus;break;
		}
		String viewText = listDevice.get(index).name+"   "+status+"\n"+listDevice.get(index).time+ "\n"+getResources().getString(R.string.speed)+":"+listDevice.get(index).speed+"Km/h  "+getResources().getString(R.string.course)+":"+getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(index).course)));
		if(listDevice.get(index).isStop){
			int day = Integer.parseInt(listDevice.get(index).StopTime)/1440;
			int hour = (Integer.parseInt(listDevice.get(index).StopTime)-day*24*60)/60;
			int minute = Integer.parseInt(listDevice.get(index).StopTime)-day*24*60-hour*60;
			viewText+="\n"+getResources().getString(R.string.parkingTime)+":"+(day>0?day+getResources().getString(R.string.day):"")+(hour>0||day>0?hour+getResources().getString(R.string.hour):"")+minute+getResources().getString(R.string.minute);	 
		}
		popupText.setText(viewText);//设置气泡内容
		// Set here so callers can centre on location_car right after this call.
		location_car = new GeoPoint((int)(listDevice.get(index).lat*1E6), (int)(listDevice.get(index).lng*1E6));
		MapView.LayoutParams glp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, location_car, MapView.LayoutParams.BOTTOM_CENTER);
		glp.y=-dip2px(10);
		mMapView.addView(mPopupW, glp);
		// The address bar is made visible before GetAddress runs, because GetAddress does nothing
		// while the bar is hidden.
		getAddressFistLoad = true;
		popV = true;
		textview_address.setText("");
		linearLayout_address.setVisibility(View.VISIBLE);

		AppData.GetInstance(Monitoring.this).setSelectedDevice(listDevice.get(index).deviceid);
		AppData.GetInstance(Monitoring.this).setSelectedDeviceName(listDevice.get(index).name);
		GetAddress(listDevice.get(index).lat,listDevice.get(index).lng);
	}
	/**
	 * Id 0 carries the device list and any other id carries an address.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		if(id==0){
			try {
				JSONObject jsonObject = new JSONObject(result);
				// The list is cleared before parsing, so a JSONException partway through leaves a
				// partial list and posts no refresh.
				listDevice.clear();
				JSONArray jsonArray = jsonObject.getJSONArray("devices"); 
				int arrayLength = jsonArray.length();
				for (int k = 0; k < arrayLength; k++) {		
					JSONObject obj = jsonArray.getJSONObject(k);
					Location l = new Location();
					l.deviceid = obj.getInt("id");
					l.name = obj.getString("name");
					l.time =obj.getString("positionTime");
					l.lng =Double.parseDouble(obj.getString("lng"));
					l.lat =Double.parseDouble(obj.getString("lat"));
					l.course =obj.getString("course");
					l.speed = Double.parseDouble(obj.getString("speed"));
					l.isStop = obj.getInt("isStop")==1;
					l.StopTime = obj.getString("stm");
					l.strStatus = "";
					// A status such as "2-xyz" gives intStatus 2 and strStatus "xyz"; a plain "1"
					// gives 1 and an empty strStatus.
					if(obj.getString("status").indexOf("-")>=0)
					{
						String[] sl = obj.getString("status").split("-");
						l.intStatus = Integer.parseInt(sl[0]);
						if(sl.length>1)
							l.strStatus = sl[1];
					}else{
						l.intStatus = obj.getInt("status");
					}
					listDevice.add(l);
				}

				// The map update is posted to refreshhandler rather than done here.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// An empty address reply hides the address text.
			if(result.length()>0){
				textview_address.setVisibility(View.VISIBLE);
				textview_address.setText(AppData.GetInstance(Monitoring.this).getSelectedDeviceName()+":"+result);  
			}else{
				textview_address.setVisibility(View.GONE);
			}
		}	

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key opens an exit confirmation instead of leaving; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { //监控/拦截/屏蔽返回键
			dialog();
		} 
		// True for every back-key event, repeats included, so the default back action never runs.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event); //return true时会屏蔽返回键
	} 
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming ends the whole process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}		
	/**
	 * Overlay whose tap on the map clears the popup and the selection and returns to mode 0.
	 */
	class MyOverlay extends ItemizedOverlay<OverlayItem> {  
		public MyOverlay(Drawable mark,MapView mapView) {  
			super(mark,mapView);  		
		}  
		@Override  
		protected boolean onTap(int index) {				    
			return true;  
		}  
		@Override  
		public boolean onTap(GeoPoint pt, MapView mapView) {
			super.onTap(pt,mapView);
			mMapView.removeView(mPopupW);
			popV = false;
			location_type = 0;
			button_location.setBackgroundResource(R.drawable.location_normal);					
			linearLayout_address.setVisibility(View.GONE);
			return false;  
		}  
	} 
	/**
	 * For example, at density 2.0, 10 dp gives 20.5, which truncates to 20; adding 0.5 rounds
	 * positive values to the nearest pixel.
	 */
	public int dip2px(float dipValue) { 
		final float scale = this.getResources().getDisplayMetrics().density; 
		return (int) (dipValue * scale + 0.5f); 
	} 

	public int px2dip(float pxValue) { 
		final float scale = this.getResources().getDisplayMetrics().density; 
		return (int) (pxValue / scale + 0.5f); 
	} 
	/**
	 * Marker tap: selects the device from the view's tag and follows it. selectedDeviceIndex is
	 * then set to listDevice.size(), so the next location-button press returns to mode 0.
	 */
	@Override
	public void onClick(View v) {
		int index = Integer.parseInt(v.getTag().toString());
		location_type = 2;
		button_location.setBackgroundResource(R.drawable.location_car);
		viewDevice(index);
		mMapController.setCenter(location_car);
		selectedDeviceIndex = listDevice.size();
	}
	/**
	 * Updates the phone's position and the location layer on each fix. While the activity is
	 * running it recentres in mode 1 and redraws; after onPause it stops the client.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return ;			

			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();			
			locData.accuracy = location.getRadius();			
			locData.direction = location.getDerect();
			location_person = new GeoPoint((int)(location.getLatitude() * 1E6), 
					(int)(location.getLongitude() * 1E6));
			myLocationOverlay.setData(locData);
			if(start){
				if(location_type==1)
					mMapController.setCenter(location_person);

				mMapView.refresh();
			}else{
				if (mLocClient != null){
					mLocClient.stop();
				}
			}		


		}
		/**
		 * POI results are received and ignored.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return ;
			}

		}
	}

}
