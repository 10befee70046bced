/*
 * Shows a tracked device's last reported position on a Baidu map next to the phone's own GPS fix,
 * joins the two with a line and shows how far apart they are. While the activity is resumed, a
 * background thread posts to mhandler every 15 seconds, and mhandler calls GetData to request
 * "GetTracking". onWebServiceReceive parses the reply into location and posts to refreshhandler,
 * which moves the marker and popup, asks for the address and recenters the map according to
 * location_type. MyLocationListenner updates location_person on its own schedule. Both paths share
 * location_car, location_person, location_type and start, and both redraw the line and distance
 * whenever both points are known.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements WebService.WebServiceListener {

	/**
	 * Compared with the selected device in onResume, so that returning after another device was
	 * chosen fetches the new one at once.
	 */
	private int deviceId = 0;
	
	private MapView mMapView = null;
	private MapController mMapController = null;
    LocationData locData = null;
    /**
     * Registered with mLocClient in onCreate; it writes location_person and locData.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    locationOverlay myLocationOverlay = null;
    LocationClient mLocClient;
    boolean isRequest = false;
    /**
     * Set in onCreate and cleared after the first tracking refresh, so in overview mode only the
     * first result fits both points on screen.
     */
    boolean isFirstLoc = false;
    /**
     * True only between onResume and onPause; the location callback reads it to choose between
     * redrawing and stopping the location client.
     */
    private boolean start;
    
   
    /**
     * Polling thread started in onResume and interrupted in onPause; a new one is created on each
     * resume.
     */
    private Thread getThread = null;
    
    private TextView popupText = null;
    private View mPopupW = null;
    
    private TextView textview_address;
    
    Button button_location;
    
    //0全局1跟人2跟车
    private int location_type = 0;
    
    /**
     * Created on the main thread, so GetData runs on the UI thread even though the messages come
     * from getThread.
     */
    private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				
				GetData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		};
	};
	
	/**
	 * Passed as the third WebService argument on the next tracking request, then cleared; the
	 * refresh button sets it again.
	 */
	private boolean firstLoad = true;
	/**
	 * While true, GetAddress first puts the loading text back in the address bar, so a manual
	 * refresh shows that an address is pending.
	 */
	private boolean getAddressFistLoad = true;
	
	/**
	 * Runs after each tracking reply and redraws everything that depends on location.
	 */
	private Handler refreshhandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				
				// The reply comes back through onWebServiceReceive with id 1 and replaces the
				// address text.
				GetAddress(location.lat,location.lng);
				
				// Degrees are scaled to E6 integers and truncated by the cast, e.g. 35.9151239
				// becomes 35915123.
				location_car = new GeoPoint(
						(int) (location.lat * 1e6),
						(int) (location.lng * 1e6));
				
				// course must be an integer string; parseInt throws on anything else, and the
				// catch below then skips the rest of this refresh.
				Drawable image = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course),location.intStatus));
				mMark.setImageDrawable(image);
				
				// The marker was added with BOTTOM_CENTER alignment, so its bottom centre sits on
				// location_car, and y is then shifted by half the icon's intrinsic width.
				MapView.LayoutParams geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
			 	geoLm.x = 0;
		        geoLm.y = 0;
		        geoLm.point = location_car;
		        geoLm.y += image.getIntrinsicWidth() / 2;
		        mMapView.updateViewLayout(mMark, geoLm);
		        mMark.setVisibility(View.VISIBLE);
		        
				// Any intStatus outside 0 to 4 leaves status empty, so the popup shows only the
				// name.
				String status = "";
				switch(location.intStatus){
				case 0:
					status = getResources().getString(R.string.notenabled) + " " + location.strStatus;
					break;
				case 1:
					status = getResources().getString(R.string.movement) + " " + location.strStatus;
					break;
				case 2:
					status = getResources().getString(R.string.stationary) + " " + location.strStatus;
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " " + location.strStatus;
					break;
				case 4:
					status = getResources().getString(R.string.arrears) + " " + location.strStatus;
					break;
				}
				
				// Builds three lines, e.g. "Name   <moving> x", then the position time, then
				// "<speed>:42.0Km/h  <course>:<direction>".
				String viewText = location.name + "   " + status + 
	                    "\n" + location.time + 
	                    "\n" + getResources().getString(R.string.speed) + ":" + location.speed + "Km/h" + "  " +
	                    getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course))); 
	            
	            popupText.setText(viewText);
	            
	            MapView.LayoutParams geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
			 	geoLp.x = 0;
		        geoLp.y = 0;
		        geoLp.point = location_car;
		        // Resetting y to 0 and then overwriting it leaves a fixed offset of -10 dip, which
		        // lifts the popup above the car point.
		        geoLp.y = -dip2px(10);
		        mMapView.updateViewLayout(mPopupW, geoLp);
		        
		        mPopupW.setVisibility(View.VISIBLE);
		      //0全局1跟人2跟车
		        if(location_type == 2){
		        	// In car-follow mode every refresh recenters on the car; in overview mode the
		        	// map is refitted only on the first load.
		        	mMapController.setCenter(location_car);
		        } else if(location_type == 0 && (isRequest || isFirstLoc)) {
		        	isRequest = false; 
		        	//移动到全图所有标注
		        	showAllPoint();
		        }
		        
		        // Cleared in every mode, so later refreshes in overview mode keep whatever zoom
		        // the user chose.
		        isFirstLoc = false;
		        
		        // Both calls do nothing or hide their views until the phone's own fix has set
		        // location_person.
		        drawLine();
		        
				setDistance();
				
				mMapView.refresh();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		};
	};
	
	/**
	 * Replaced with a new object on each reply whose state is 0; it keeps the previous value
	 * otherwise.
	 */
	private Location location;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        isFirstLoc = true;
        
        // The shared BMapManager is created once per process and initialised before setContentView
        // inflates the MapView.
        Application app = (Application)this.getApplication();
        if (app.mBMapManager == null) {
            app.mBMapManager = new BMapManager(this);
            /**
             * 如果BMapManager没有初始化则初始化BMapManager
             */
            app.mBMapManager.init(new Application.MyGeneralListener());
        }
        
        setContentView(R.layout.devicetracking);
        
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Resetting both flags makes the next tracking request and address lookup behave as a
        // first load again.
        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				firstLoad = true;
				getAddressFistLoad = true;
				GetData();
			}
		});
        
        textview_address = (TextView)findViewById(R.id.textView_address);
        textview_address.setText(
        		AppData.GetInstance(this).getSelectedDeviceName() + ":" + 
        		getResources().getString(R.string.loading));
        
        mMapView = (MapView)findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
        mMapView.setBuiltInZoomControls(false);
        mMapView.showScaleControl(true);
        // Initial zoom and centre, in E6 units, shown until the first position is known.
        mMapController.setZoom(10);
        mMapController.setCenter(new GeoPoint(35915000, 112403500));
        
        deviceId = AppData.GetInstance(this).getSelectedDevice();
        
        //定位
        mLocClient = new LocationClient( getApplicationContext() );
        mLocClient.registerLocationListener( myListener );
        
        locData = new LocationData();
		
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//打开gps
        option.setCoorType("bd09ll");     //设置坐标类型
        // Location updates are requested every 10000 ms, i.e. about every 10 seconds.
        option.setScanSpan(10000);
         
        mLocClient.setLocOption(option);
                
        graphicsOverlay=new GraphicsOverlay(mMapView);    
        
        mMapView.getOverlays().add(graphicsOverlay);
        // 添加一个位置overlay       
        myLocationOverlay = new locationOverlay(mMapView);
        myLocationOverlay.setData(locData);
        mMapView.getOverlays().add(myLocationOverlay);
        myLocationOverlay.enableCompass();
      
      //实例化一个view，它将显示在地图上
        mMark = new ImageView(this);  
        // The marker is added with no point and hidden; refreshhandler gives it location_car and
        // shows it.
        mMapView.addView(mMark, new MapView.LayoutParams(
        		MapView.LayoutParams.WRAP_CONTENT, 
        		MapView.LayoutParams.WRAP_CONTENT, 
        		null, 
        		MapView.LayoutParams.BOTTOM_CENTER));  
        
        mMark.setVisibility(View.GONE);

      //实例化一个view，它将显示在地图上
        mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null) ;
        popupText = (TextView)mPopupW.findViewById(R.id.textcache);
        mMapView.addView(mPopupW, new MapView.LayoutParams(
        		MapView.LayoutParams.WRAP_CONTENT, 
        		MapView.LayoutParams.WRAP_CONTENT, 
        		null, 
        		MapView.LayoutParams.BOTTOM_CENTER));
        mPopupW.setVisibility(View.GONE);
        
        // In follow modes any pan or zoom snaps the centre back to the followed point. The E6
        // comparison means nothing happens once the centre already matches.
        mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener(){

			@Override
			public void onMapStatusChange(MKMapStatus arg0) {
		        if(location_type == 1){
					if(location_person != null && (
						mMapView.getMapCenter().getLatitudeE6() != location_person.getLatitudeE6() || 
						mMapView.getMapCenter().getLongitudeE6() != location_person.getLongitudeE6())){
							mMapController.setCenter(location_person);
						}
				}else if(location_type == 2){
					if(location_car != null && (
							mMapView.getMapCenter().getLatitudeE6() != location_car.getLatitudeE6() || 
							mMapView.getMapCenter().getLongitudeE6() != location_car.getLongitudeE6())){
						mMapController.setCenter(location_car);
					}
				}
		        
			}
        	
        });
        
        mMapView.refresh();
        
        findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Zooming in may reach the maximum, which disables this button; the opposite
				// button is always re-enabled because a step back is then possible.
				mMapController.setZoom(mMapView.getZoomLevel() + 1);
				
				if(mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
        
        findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMapController.setZoom(mMapView.getZoomLevel() - 1);
				
				if(mMapView.getZoomLevel() <= mMapView.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
        
        // Both points are still null here, so this hides the distance row at start.
        setDistance();
        
        button_location = (Button)findViewById(R.id.button_location);
        // Each press cycles overview, follow phone, follow car and back to overview. Entering a
        // follow mode animates to that point if it is known, and returning to overview refits both
        // points.
        button_location.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//0全局1跟人2跟车
				if(location_type == 0) {
					if(location_person != null)
						mMapController.animateTo(location_person);
					location_type = 1;
					button_location.setBackgroundResource(R.drawable.location_person);
				} else if(location_type == 1) {
					if(location_car != null)
						mMapController.animateTo(location_car);
					location_type = 2;
					button_location.setBackgroundResource(R.drawable.location_car);
				} else if(location_type == 2) {
					location_type = 0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					showAllPoint();
				}
			}
		});
        
        ((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the checkbox again instead of using isChecked; both give the same state.
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()) {
				 	mMapView.setSatellite(true);
				} else {
					mMapView.setSatellite(false);
				}
			}
		});
                
    }
    
    /**
     * Device marker; its position and icon are set in refreshhandler.
     */
    private ImageView mMark;

	/**
	 * Holds only the single car-to-phone line drawn by drawLine.
	 */
	private GraphicsOverlay graphicsOverlay;
    
    /**
     * Below 1000 m the text is in metres, otherwise in whole kilometres truncated, so 1999 m shows
     * as 1 km. If either point is missing the distance row is hidden until both are known.
     */
    private void setDistance(){
    	if(location_car != null && location_person != null){
    		findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
			double distance = DistanceUtil.getDistance(location_car, location_person);
			if(distance < 1000){
				((TextView)findViewById(R.id.textView_distance)).setText("人车相距" + (int)distance + "米");
			} else {
				((TextView)findViewById(R.id.textView_distance)).setText("人车相距" + (int)(distance / 1000) + "公里");
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
    }
    
    /**
     * removeAll runs before setData so that only one line exists at a time. The line is opaque
     * green (0, 255, 51) and 5 wide, and nothing is drawn until both points are known.
     */
    public void drawLine(){
        if(location_car != null && location_person != null){
        	graphicsOverlay.removeAll();
        	Geometry lineGeometry = new Geometry() ;
        	GeoPoint[] linePoints=new GeoPoint[2];
        	linePoints[0] = location_car;
        	linePoints[1] = location_person;
        	lineGeometry.setPolyLine(linePoints) ;
        	Symbol lineSymbol = new Symbol(); 
        	Symbol.Color mylineColor = lineSymbol.new Color();
        	mylineColor.red = 0;
        	mylineColor.green = 255;
        	mylineColor.blue = 51;
        	mylineColor.alpha = 0xFF;
        	lineSymbol.setLineSymbol(mylineColor, 5);
        	
        	Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
        	graphicsOverlay.setData(lineGraphic);
        }
    }
    
	/**
	 * Builds a bounding box from the two points, zooms to fit it and centres on its midpoint. With
	 * only one point known, it centres on that point at zoom 15; with none, it does nothing.
	 */
	private void showAllPoint(){
    	if(location_person != null && location_car != null){
			// Both corners start at the phone point and are widened by the car. E.g. phone
			// (30000000, 120000000) and car (31000000, 119000000) give LB (30000000, 119000000)
			// and RT (31000000, 120000000), centred on (30500000, 119500000).
			int ptLBLat = location_person.getLatitudeE6();
			int ptLBLng = location_person.getLongitudeE6();
			
			int ptRTLat = location_person.getLatitudeE6();
			int ptRTLng = location_person.getLongitudeE6();
			
			if(location_car.getLatitudeE6() > ptRTLat){
				ptRTLat = location_car.getLatitudeE6();
			}
			
			if(location_car.getLatitudeE6() < ptLBLat){
				ptLBLat = location_car.getLatitudeE6();
			}
			
			if(location_car.getLongitudeE6() > ptRTLng){
				ptRTLng = location_car.getLongitudeE6();
			}
			
			if(location_car.getLongitudeE6() < ptLBLng){
				ptLBLng = location_car.getLongitudeE6();
			}
			
			GeoPoint ptLB = new GeoPoint(ptLBLat, ptLBLng);
			GeoPoint ptRT = new GeoPoint(ptRTLat, ptRTLng);
			
			//设置可显示的地图级别
			mMapController.setZoom(mMapView.getZoomToBound(ptLB, ptRT));
			
 			//设置地图中心点
 			mMapController.setCenter(new GeoPoint((ptLBLat + ptRTLat) / 2, (ptLBLng + ptRTLng) / 2));
 			
 		} else if(location_car != null){
 			//设置可显示的地图级别
			mMapController.setZoom(15);
		
 			//设置地图中心点
 			mMapController.setCenter(location_car);
		
 		} else if(location_person != null){				
 			//设置可显示的地图级别
			mMapController.setZoom(15);
		
 			//设置地图中心点
 			mMapController.setCenter(location_person);
		
 		}
    }
    
    /**
     * Id 0 routes the reply to the tracking branch of onWebServiceReceive. The request sends the
     * device, time zone, map type and UI language.
     */
    private void GetData(){
		WebService ws = new WebService(this,0, firstLoad,"GetTracking");
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("DeviceID", deviceId);
		property.put("Model", 0);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
		// Cleared after the request is issued, so only the first fetch, or one after a manual
		// refresh, uses the first-load flag.
		firstLoad = false;
	}
	
	/**
	 * Id 1 routes the reply to the address branch of onWebServiceReceive. Coordinates are sent as
	 * decimal strings.
	 */
	private void GetAddress(double lat, double lng){
		if(getAddressFistLoad){
			textview_address.setText(
		        		AppData.GetInstance(this).getSelectedDeviceName() + ":" + 
		        		getResources().getString(R.string.loading));
		}

		WebService ws = new WebService(this,1, false,"GetAddressByLatlng");
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("Lat", String.valueOf(lat));
		property.put("Lng", String.valueOf(lng));
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		getAddressFistLoad = false;
	}

    @Override
    protected void onDestroy() {
    	// Overlays are cleared before the MapView is destroyed.
    	mMapView.clearAnimation();
    	mMapView.getOverlays().clear();
		mMapView.destroy();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	// Cleared first so that a location callback arriving after the pause stops the client
    	// instead of redrawing.
    	start = false;
    	if(getThread != null){
    		// Interrupting wakes the thread from its sleep; the InterruptedException then ends its
    		// loop.
    		getThread.interrupt();
    	}
    	mMapView.onPause();
        if (mLocClient != null)
            mLocClient.stop();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	start = true;
    	
    	// If the selection changed while paused, the new device is fetched now. The polling thread
    	// below also fetches on its first pass, so two requests may go out.
    	if(deviceId != AppData.GetInstance(this).getSelectedDevice()){
			deviceId = AppData.GetInstance(this).getSelectedDevice();
			GetData();
		}
    	
    	getThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					while(true){
						// Posts before sleeping, so a fetch happens immediately on resume and then
						// every 15 seconds.
						mhandler.sendEmptyMessage(0);
						
						Thread.sleep(15 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		});
    	getThread.start();
    	
        mMapView.onResume();
        if (mLocClient != null)
            mLocClient.start();
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView!=null)
        	mMapView.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mMapView!=null)
        	mMapView.onRestoreInstanceState(savedInstanceState);
    }
	
	public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored and leaves the previous phone position in place.
            if (location == null )
                return;
            locData.latitude = location.getLatitude();
            locData.longitude = location.getLongitude();
            // 如果不显示定位精度圈，将accuracy赋值为0即可
            locData.accuracy = location.getRadius();
            locData.direction = location.getDerect();
            myLocationOverlay.setData(locData);
            // Same E6 truncation as for the car point.
            location_person = new GeoPoint(
					(int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6)); 
            // Callbacks that arrive while paused stop the client instead of updating the map;
            // onResume starts it again.
            if(start){
				//0全局1跟人2跟车
				if(location_type == 1){
					mMapController.setCenter(location_person);
				}
            
				drawLine();
				
				setDistance();
				
	            mMapView.refresh();
            } else {
            	if (mLocClient != null)
            		mLocClient.stop();
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
    
    /**
     * 继承MyLocationOverlay重写dispatchTap实现点击处理
     * 
     */
    public class locationOverlay extends MyLocationOverlay {

        public locationOverlay(MapView mapView) {
            super(mapView);
        }

        /**
         * Returning true consumes taps on the phone's own location marker, so they do nothing.
         */
        @Override
        protected boolean dispatchTap() {
            return true;
        }
    }

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Id 0 is the tracking reply; every other id is treated as an address reply.
		if(id == 0){
			try {
        		JSONObject jsonObject = new JSONObject(result);
        		int state = jsonObject.getInt("state");
        		// Only state 0 builds a new Location; any other state keeps the previous one for
        		// the redraw below.
        		if(state == 0){
        			
        			location = new Location();
        			location.deviceid = AppData.GetInstance(this).getSelectedDevice();
        			location.name = AppData.GetInstance(this).getSelectedDeviceName();
        			
        			location.time = jsonObject.getString("positionTime");
    				location.lng = Double.parseDouble(jsonObject.getString("lng"));
    				location.lat = Double.parseDouble(jsonObject.getString("lat"));
    				location.course = jsonObject.getString("course");
    				location.speed = Double.parseDouble(jsonObject.getString("speed"));
    				location.isStop = jsonObject.getInt("isStop") == 1;
    				
    				location.strStatus = "";
    				// A status such as "2-abc" gives intStatus 2 and strStatus "abc". "3" gives 3
    				// and an empty string. "2-" splits into one element, so strStatus stays empty.
    				if(jsonObject.getString("status").indexOf("-") >= 0){
    					String[] sl = jsonObject.getString("status").split("-");
    					location.intStatus = Integer.parseInt(sl[0]);
    					if(sl.length > 1)
    						location.strStatus = sl[1];
    				} else {
    					location.intStatus = jsonObject.getInt("status");
    				}
        			
        		}
        		
        		// Posted even when state is not 0, so the map is redrawn from whatever location
        		// currently holds.
        		refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(result.length() > 0){
			textview_address.setText(
        		AppData.GetInstance(this).getSelectedDeviceName() + ":" + 
        		result);
		}
	}
	
	/**
	 * Rounds to the nearest pixel, e.g. 10 dip at density 2.0 gives 20.5 and then 20 after
	 * truncation.
	 */
	public int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
    
	/** 
	 * ★根据手机的分辨率从 px(像素) 的单位 转成为 dip 
	 * @param pxValue 像素 
	 * @return dip 
	 */  
	public int px2dip(float pxValue) { 
	   // Same rounding in reverse, e.g. 30 px at density 1.5 gives 20.5 and then 20.
	   final float scale = getResources().getDisplayMetrics().density;
	   return (int) (pxValue / scale + 0.5f); 
     }  

	/**
	 * Set from each tracking reply; it stays null until the first position arrives.
	 */
	private GeoPoint location_car;
	/**
	 * Set from each phone GPS fix; it stays null until the first fix arrives.
	 */
	private GeoPoint location_person;

}
