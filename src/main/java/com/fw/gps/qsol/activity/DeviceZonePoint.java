/*
 * Lets the user pick a circular alarm zone on a Baidu map and returns the map centre and radius to
 * the calling activity. The radius comes from a SeekBar in 100 m steps and is drawn as a RingView
 * whose pixel size is recomputed from the map scale on every zoom, pan or slider change. A
 * WebService "GetTracking" call fetches the selected device's last position, which the refresh
 * Handler shows as a marker (location_car). At the same time, a LocationClient reports the phone's
 * position (location_person). The location button cycles between fitting both points, following
 * the phone and following the device.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.model.RingView;
import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePoint extends Activity implements WebService.WebServiceListener{
	private Button button_back;
    private Button button_save;
    Button button_location;
	private MapView mMapView = null;
	private MapController mMapController = null;
	LocationClient mLocClient; 
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner(); 
	locationOverlay myLocationOverlay = null;
	/**
	 * These flags make the automatic showAllPoint fit happen only for the first phone fix and the
	 * first tracking reply; they are cleared at once when the caller passes a zone centre.
	 */
	boolean isFirstLoc = true;
	boolean isFirstRequest = true;
	/**
	 * 0 = fit all known points, 1 = follow the phone, 2 = follow the device; the location button
	 * cycles 0→1→2→0.
	 */
	private int location_type = 0;
	private Location location;
	private RingView ringView;
	private TextView textView_Radius;
	private SeekBar seekBar_Radius;
	private double lat;
	private double lng;
	/**
	 * Zoom level at the last setRadius call; the map status listener compares it with the current
	 * level to decide whether the ring must be resized.
	 */
	private float zoom;
	/**
	 * True between onResume and onPause; the location listener stops the client when a fix arrives
	 * while this is false.
	 */
	private boolean start;
	private ImageView mMark;
	/**
	 * Both points are in microdegrees (E6); null until the first tracking reply or phone fix
	 * arrives.
	 */
	private GeoPoint location_car;
	private GeoPoint location_person;
	Drawable mark;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Application app = (Application)this.getApplication();
		// The map manager lives on the Application, so it is created and initialised only once and
		// later screens reuse it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
            app.mBMapManager.init(new Application.MyGeneralListener());
        }

		Intent intent = getIntent();
		// Extras arrive as strings; a missing or empty value leaves the coordinate at 0, which is
		// treated below as "no zone given".
		if(intent.getStringExtra("lat") != null && intent.getStringExtra("lat").length() > 0){
			lat = Double.parseDouble(intent.getStringExtra("lat"));
		}
		if(intent.getStringExtra("lng") != null && intent.getStringExtra("lng").length() > 0){
			lng = Double.parseDouble(intent.getStringExtra("lng"));
		}

		setContentView(R.layout.devicezonepoint);
    	textView_Radius = (TextView)findViewById(R.id.textView_radius);
    	seekBar_Radius = (SeekBar)findViewById(R.id.seekBar_Radius);
		if(intent.getStringExtra("radius") != null && intent.getStringExtra("radius").length() > 0){
			// Maps metres back to slider steps, the inverse of the save formula: "500" gives
			// 500/100-1 = 4, and saving progress 4 gives (4+1)*100 = 500.
			seekBar_Radius.setProgress((int)(Double.parseDouble(intent.getStringExtra("radius"))/100-1));
		}
    
        button_back = (Button)findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Back returns RESULT_CANCELED with no data, so the caller keeps its old zone.
                setResult(RESULT_CANCELED);
                finish();
			}
		});
        button_save = (Button)findViewById(R.id.button_save);
		button_save.setBackgroundDrawable(getResources().getDrawable(R.drawable.save));
		button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent();
        		// The saved centre is the current map centre, not the device position, converted
        		// from E6 integers to degrees (e.g. 22500000 → 22.5).
        		intent.putExtra("lat", mMapView.getMapCenter().getLatitudeE6()/1E6);
        		intent.putExtra("lng", mMapView.getMapCenter().getLongitudeE6()/1E6);
        		intent.putExtra("radius", (seekBar_Radius.getProgress()+1)*100);
                // Result code 1 marks a saved zone; the extras hold lat/lng as double and radius
                // as int metres.
                setResult(1, intent);
                finish();
			}
		});
		mMapView = (MapView)findViewById(R.id.bmapsView);
		ringView = new RingView(this);
		// The ring's x, y, width and height are filled in later by setRadius from the map's pixel
		// size.
		MapView.LayoutParams layoutParams = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, null, 1);
		mMapView.addView(ringView,layoutParams);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
        // Default view used until a passed zone centre or a location fix moves the map.
        mMapController.setZoom(5);
        mMapController.setCenter(new GeoPoint(35915000, 112403500));
        
	    mLocClient = new LocationClient(getApplicationContext());
	    mLocClient.registerLocationListener(myListener);  
	    locData = new LocationData();

	    LocationClientOption option = new LocationClientOption();

	    option.setOpenGps(true); 
	    // bd09ll gives latitude/longitude in the same coordinate system as the map's GeoPoints; a
	    // new fix is requested every 10 000 ms.
	    option.setCoorType("bd09ll"); 
	    option.setScanSpan(10000); 
	    mLocClient.setLocOption(option);

	    // 自定义图层  
	    myLocationOverlay = new locationOverlay(mMapView);
	    myLocationOverlay.setData(locData);
	    mMapView.getOverlays().add(myLocationOverlay);
	    myLocationOverlay.enableCompass();  

		// With a zone centre supplied, the first-fix and first-reply auto-fits are suppressed so
		// the existing zone stays in view.
		if(lat!=0 && lng!=0){
	        isFirstLoc = false;
	        isFirstRequest =false;

	        GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	        mMapController.setZoom(15);
	        mMapController.animateTo(p); 
		}
        
		mMark = new ImageView(this);
		// The marker is anchored by its bottom centre and stays hidden until the first tracking
		// reply places it.
		mMapView.addView(mMark, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mMark.setVisibility(View.GONE);
		
		mMapView.refresh();
		
	    //设置放大缩小按钮
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // Zooming changes metres per pixel, so the ring is resized. The buttons disable
				 // themselves at the zoom limits and re-enable the opposite button.
				 mMapController.setZoom(mMapView.getZoomLevel()+1);
				 setRadius();
				 if(mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()){
					 findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});

		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 mMapController.setZoom(mMapView.getZoomLevel()-1);
				 setRadius();
				 if(mMapView.getZoomLevel() <= mMapView.getMinZoomLevel()){
					 findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		
		findViewById(R.id.button_increase).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				    // setProgress also fires onProgressChanged, which calls setRadius as well, so
				    // the ring is recomputed in both places.
				    if(seekBar_Radius.getProgress() < seekBar_Radius.getMax()){
				    	seekBar_Radius.setProgress(seekBar_Radius.getProgress() + 1);
				    	setRadius();
				    }
			}
		});

		findViewById(R.id.button_reduce).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(seekBar_Radius.getProgress() > 0){
				    seekBar_Radius.setProgress(seekBar_Radius.getProgress() - 1);
				    setRadius();
				}
			}
		});
		
	    //设置切换模式
        button_location = (Button)findViewById(R.id.button_location);
        button_location.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
            	// Each press first jumps to the next mode's target if it is known, then switches
            	// the icon; returning to mode 0 refits all points.
            	if(location_type == 0){
            		if(location_person != null){
            			mMapController.animateTo(location_person);
            		}
            		location_type = 1;
            		button_location.setBackgroundResource(R.drawable.location_person);
                }
            	else if(location_type == 1){
            		if(location_car !=null){
            			mMapController.animateTo(location_car);
            		}
            		location_type = 2;
            		button_location.setBackgroundResource(R.drawable.location_car);
            	}
            	else if(location_type == 2){
            		location_type = 0;
            		button_location.setBackgroundResource(R.drawable.location_normal);
            		showAllPoint();
            	}
            }
        });
        
        mMapView.regMapStatusChangeListener(myMKMapStatusChangeListener);
    	
        seekBar_Radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				setRadius();
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
    	});
        
        GetData();
	}
	
    private MKMapStatusChangeListener myMKMapStatusChangeListener = new MKMapStatusChangeListener() {
        @Override
        public void onMapStatusChange(MKMapStatus status) {
        	
 	        // Pans keep the scale, so the ring is resized only when the zoom level differs from
 	        // the cached one.
 	        if(zoom != mMapView.getZoomLevel()){
 	        	setRadius();
 	        }
  	        
        	// In follow modes, any drag that moves the centre off the followed point is undone by
        	// re-centring; the E6 comparison skips re-centring when the centre already matches.
        	if(location_type == 2){
        		if(location_car !=null && (mMapView.getMapCenter().getLatitudeE6() != location_car.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_car.getLongitudeE6())){
            		mMapController.setCenter(location_car);
            	}
            }
        	else if(location_type == 1)
        	{
                if(location_person !=null && (mMapView.getMapCenter().getLatitudeE6() != location_person.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_person.getLongitudeE6())){
            		mMapController.setCenter(location_person);
            	}
        	}
        }
    };
    
    //显示所有点
    private void showAllPoint(){
    	// Builds the bounding box of both points, e.g. person (30000000, 120000000) and car
    	// (31000000, 119000000) give LB (30000000, 119000000) and RT (31000000, 120000000).
    	if(location_person !=null && location_car !=null){
 		    int ptLBLat,ptLBLng,ptRTLat,ptRTLng;
 		    ptLBLat =location_person.getLatitudeE6();
 		    ptLBLng =location_person.getLongitudeE6();
 		    ptRTLat =location_person.getLatitudeE6();
 		    ptRTLng =location_person.getLongitudeE6();
 		    if(location_car.getLatitudeE6()>ptRTLat){
 		    	ptRTLat =location_car.getLatitudeE6();
 		    }
 		    if(location_car.getLatitudeE6()<ptLBLat){
 		    	ptLBLat =location_car.getLatitudeE6();
 		    }
 		    if(location_car.getLongitudeE6()>ptRTLng){
 		    	ptRTLng =location_car.getLongitudeE6();
 		    }
 		   if(location_car.getLongitudeE6()<ptLBLng){
 		    	ptLBLng =location_car.getLongitudeE6();
 		    }
 		 //设置定位到合适的View层次
 		 GeoPoint ptLB =new GeoPoint(ptLBLat,ptLBLng);
 		    
 		 GeoPoint ptRT =new GeoPoint(ptRTLat,ptRTLng);
		   // Zooms so that the box fits, then centres on its midpoint, here (30500000, 119500000).
		   mMapController.setZoom(mMapView.getZoomToBound(ptLB,ptRT)); 
 		   mMapController.setCenter(new GeoPoint((ptLBLat+ptRTLat)/2,(ptLBLng+ptRTLng)/2)); 
 		 }else if(location_car !=null) {
 			 mMapController.setZoom(15);
 			 mMapController.setCenter(location_car); 
 		 }else if(location_person !=null) {
 			 mMapController.setZoom(15);
 			 mMapController.setCenter(location_person); 
 		 } 
    }
    
    //设置报警区域
    private void setRadius(){
        zoom = mMapView.getZoomLevel();
    	// Slider progress 0..max maps to 100 m steps, so progress 2 is 300 m.
    	int radius=(seekBar_Radius.getProgress()+1)*100;
	 	textView_Radius.setText("半径"+radius+"米");
  	    
  	    GeoPoint centerPoint =mMapView.getMapCenter(); //地图中心点    
  	    // Visible longitude span in E6 units; half of it on each side of the centre gives the left
  	    // and right edge midpoints.
  	    int lrSpan = mMapView.getLongitudeSpan();

  	    GeoPoint lcPoint =new GeoPoint(centerPoint.getLatitudeE6(),centerPoint.getLongitudeE6()-lrSpan/2);//地图左侧中点   
  	    GeoPoint rcPoint =new GeoPoint(centerPoint.getLatitudeE6(),centerPoint.getLongitudeE6()+lrSpan/2);//地图右侧中点    
   
  	    double distance =DistanceUtil.getDistance(lcPoint,rcPoint);//地图宽度对应的距离
  	    // Converts metres to pixels using the metres across the map width at the centre's
  	    // latitude: a 2000 m wide, 1000 px map with a 300 m radius gives 300/2000*1000 = 150 px.
  	    distance = radius/distance*mMapView.getWidth();
  	    ringView.radius = distance;
		MapView.LayoutParams lp = (MapView.LayoutParams)ringView.getLayoutParams();
		lp.x = mMapView.getWidth()/2;
		// The ring's box is 2r pixels square; y is set to the vertical centre minus r.
		lp.y = (int)((mMapView.getHeight()/2)-distance);
		lp.width = (int)distance*2;
		lp.height =(int) distance*2;
		mMapView.refresh();
    }
    
    
    private void GetData(){
    	// The reply is delivered to onWebServiceReceive through the registered listener.
    	WebService ws = new WebService(this,0,true,"GetTracking");
    	HashMap<String, Object> property = new HashMap<String, Object>();
    	// The request names the device currently selected in AppData and asks for Baidu-system
    	// coordinates in the user's time zone and language.
    	property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
    	property.put("Model", 0);
    	property.put("TimeZone", AppData.GetInstance(this).getTimeZone());
    	property.put("MapType", "Baidu");
    	property.put("Language", getResources().getConfiguration().locale.getLanguage());
    	ws.addWebServiceListener(this);
    	ws.SyncGetReturnByThread(property);
    } 

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// Clearing start makes the next location fix stop the client instead of moving the map.
		start =false;
		mMapView.onPause();
        if (mLocClient != null) {
                mLocClient.stop();
        } 
		super.onPause();
	}
	@Override
	protected void onResume() {
		start =true;
		mMapView.onResume();
    	if (mLocClient != null) {
                mLocClient.start();
        }
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			  JSONObject jsonObject;
			  jsonObject = new JSONObject(result);
			  int state = jsonObject.getInt("state");
			  // Only state 0 fills in a new Location; the refresh message is sent whatever the
			  // state.
			  if (state==0)
			  {
				  //取值
				   location = new Location();
				   location.deviceid = AppData.GetInstance(this).getSelectedDevice();
				   location.name = AppData.GetInstance(this).getSelectedDeviceName();
				   location.time =jsonObject.getString("positionTime");
				   location.lng = Double.parseDouble(jsonObject.getString("lng"));
				   location.lat = Double.parseDouble(jsonObject.getString("lat"));	   
				   location.course =jsonObject.getString("course");
				   location.speed =Double.parseDouble(jsonObject.getString("speed"));
				   location.isStop = (jsonObject.getInt("isStop")==1);
				   location.strStatus = "";
				   // A status like "3-abc" splits into intStatus 3 and strStatus "abc"; a plain
				   // "3" is read as an int with an empty strStatus.
				   if(jsonObject.getString("status").indexOf("-")>=0){
					   String[] status = jsonObject.getString("status").split("-");
					   location.intStatus =Integer.parseInt(status[0]);
					   if(status.length>1){
						   location.strStatus = status[1];
					   } 
				   }else{
					   location.intStatus = jsonObject.getInt("status");
				   }				   
			  }
			  refreshhandler.sendEmptyMessage(0);
		 } catch (JSONException e) {		
			  e.printStackTrace();
		 }
	}
	
	
	/**
	 * The Handler is created with the activity, so handleMessage runs on the UI thread and can
	 * touch the map views.
	 */
	private Handler refreshhandler = new Handler()
	 {
	 @Override
	 public void handleMessage(android.os.Message msg) {
		 try {
	        super.handleMessage(msg);
	        // Converts the reply's degrees to E6, e.g. 22.5 → 22500000.
	        location_car = new GeoPoint(
  	        (int) (location.lat
  	        * 1E6), (int) (location.lng * 1E6));
           //设置Marker图层
          Drawable image = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
	      mMark.setImageDrawable(image);
		  MapView.LayoutParams geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
		  geoLm.x = 0;
		  geoLm.y = 0;
		  geoLm.point = location_car;
		  // Shifts the marker by half the image's bounds width from its anchor at location_car.
		  geoLm.y += image.getBounds().width() / 2 ;
	      mMapView.updateViewLayout(mMark, geoLm);
	      mMark.setVisibility(View.VISIBLE);
		  mMapView.refresh();
               
    		  // In device-follow mode the map animates to each new position; in fit mode only the
    		  // first reply triggers a fit, and later replies just move the marker.
    		  if(location_type == 2){
    			  mMapController.animateTo(location_car);
    		  }
    		  else if(location_type == 0 && isFirstRequest){
    		     showAllPoint();
    		  }
              isFirstRequest =false;
       
		 } catch (Exception e) {
	 		 e.printStackTrace();
		 }
	 }
	};  
	

	 /**
	  * My-location overlay whose dispatchTap returns true, so taps on it are consumed.
	  */
	 public class locationOverlay extends MyLocationOverlay{  
		     public locationOverlay(MapView mapView) {  
		             super(mapView);  
		     }   
		     @Override  
		     protected boolean dispatchTap() {  
		             return true; 
		     }  
	} 
	 
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored and leaves isFirstLoc unchanged.
			if (location == null)
				return;
			// Feeds the phone fix to the my-location overlay, including accuracy radius and
			// direction.
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			myLocationOverlay.setData(locData);
	    	    
            location_person = new GeoPoint(
	  	    (int) (location.getLatitude()
	  	    * 1E6), (int) (location.getLongitude() * 1E6));
            
	        // While resumed, phone-follow mode re-centres on each fix, and fit mode fits all
	        // points only on the first fix.
	        if(start){
	        	if(location_type == 1){
	        		mMapController.setCenter(location_person);
	        	}
	        	else if(location_type == 0 && isFirstLoc){
	    			showAllPoint();
	    		}
	    	    mMapView.refresh();
			}
			else{
				 // A fix arriving after onPause stops the client again; onResume restarts it.
				 if (mLocClient != null) {
					 mLocClient.stop();
				}
			}

			// Cleared after any non-null fix, even one that arrives while paused, so a later first
			// fix never triggers the fit.
			isFirstLoc = false;
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	  }   
}
