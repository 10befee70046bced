/*
 * Replays a device's recorded track on a Baidu map. onCreate wires the controls and calls GetData.
 * Its web-service reply arrives in onWebServiceReceive, which fills the shared list of Location
 * points, draws the whole path with drawLine and sizes seekBar_play so each progress step is one
 * list index. Every progress change, whether dragged or automatic, goes through moveToPoint, which
 * centers the map and places the marker and info popup. Automatic playback comes from a background
 * thread started in onResume that posts ticks to mhandler at a speed-dependent interval; the
 * handler advances the bar only while checkBox_play is checked, and onPause unchecks it and
 * interrupts the thread.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements
		WebServiceListener {
	private ImageView mMark;
	private MapView mMapView = null;
	private MapController mMapController = null;
	private MapView.LayoutParams geoLp, geoLm;
    private CheckBox checkBox_play;
    private SeekBar seekBar_play, seekBar_speed;
    private TextView pop_textView;
    private View mPopupW;

	private Button button_back;

	private String start;
	private String end;
	/**
	 * Track points in server order; cleared on each request and reply, and read by drawLine,
	 * moveToPoint and the seek bar range.
	 */
	private List<Location> list;
	private GraphicsOverlay graphicsOverlay;
	/**
	 * Set when fresh data arrives so the next moveToPoint zooms to 15 once; later moves keep
	 * whatever zoom the user has chosen.
	 */
	boolean isRequest=false;
	private Thread playThread=null;
	private boolean AcvitityStart;
	Drawable drawable;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Application app = (Application) this.getApplication();
		// The map manager is kept on the Application, created only once and initialized before
		// setContentView inflates the layout holding the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		Intent i = this.getIntent();
		start = i.getStringExtra("start");
		end = i.getStringExtra("end");
		list = new LinkedList<Location>();
		setContentView(R.layout.devicehistoryview);

        button_back = (Button) findViewById(R.id.mylocation_button_back);
        button_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
        });
        LayoutInflater inflater = LayoutInflater.from(this);
		mPopupW = inflater.inflate(R.layout.pop_view, null);
		mMark = new ImageView(this);

		pop_textView = (TextView) mPopupW.findViewById(R.id.textcache);

        mMapView = (MapView) findViewById(R.id.bmapsView);
        mMapController = mMapView.getController();
        mMapView.getController().enableClick(true);
        mMapView.setBuiltInZoomControls(false);
        mMapView.showScaleControl(true);

        mMapController.setZoom(5);
        mMapController.setCenter(new GeoPoint(35915000, 112403500));
        // Marker and popup are child views positioned by a geographic point; both start hidden
        // until moveToPoint sets their point and offsets.
        mMapView.addView(mMark,
				new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mMark.setVisibility(View.GONE);

		mMapView.addView(mPopupW, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mPopupW.setVisibility(View.GONE);

        mMapView.refresh();
        checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
        checkBox_play.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Starting playback from the end rewinds to the first point, and the bar is locked
				// against dragging while playing; unchecking by the user, by onPause or by
				// mhandler at the last point unlocks it.
				if(checkBox_play.isChecked()){
					if(seekBar_play.getProgress()>=seekBar_play.getMax()){
						seekBar_play.setProgress(0);
					}
					seekBar_play.setEnabled(false);
				}else{
					seekBar_play.setEnabled(true);
				}
			}
        });
        seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
        seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);

        seekBar_play.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Fires for programmatic changes too, so mhandler's one-step increments and the
				// reset after loading also move the marker.
				moveToPoint(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        graphicsOverlay=new GraphicsOverlay(mMapView);
        mMapView.getOverlays().add(graphicsOverlay);

        findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After each step the button is disabled once the map's zoom limit is reached and
				// the opposite button re-enabled, so zooming in to the maximum leaves only
				// zoom-out active.
				mMapController.setZoom(mMapView.getZoomLevel()+1);
				if(mMapView.getZoomLevel()>=mMapView.getMaxZoomLevel()){
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
        findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.setZoom(mMapView.getZoomLevel()-1);
				if(mMapView.getZoomLevel()<=mMapView.getMinZoomLevel()){
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
        ((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()){
					mMapView.setSatellite(true);
				}else{
					mMapView.setSatellite(false);
				}
			}
        });
		GetData();
	}
	/**
	 * Converts each point's degrees to integer microdegrees (22.543210 becomes 22543210, the cast
	 * truncating) and drops a point only when it equals the one just kept, so a parked device's
	 * repeated fixes collapse to one vertex while revisits later in the track stay.
	 */
	public Graphic drawLine() {
		// Build the track geometry, skipping consecutive duplicate points
		Geometry lineGeometry = new Geometry();
		List<GeoPoint> list2 = new LinkedList<GeoPoint>();
		GeoPoint gp;
		for(int i=0;i<list.size();i++)
		{
			gp = new GeoPoint((int)(list.get(i).lat * 1e6), (int)(list.get(i).lng * 1e6));
			if(!(list2.size()>0&&(list2.get(list2.size()-1).getLatitudeE6()==(gp.getLatitudeE6())&&(list2.get(list2.size()-1).getLongitudeE6()==(gp.getLongitudeE6()))))){
				list2.add(gp);
			}
		}
		GeoPoint[] geoPoint = new GeoPoint[list2.size()];
		for (int i = 0; i < list2.size(); i++) {
			geoPoint[i] = list2.get(i);
		}
		lineGeometry.setPolyLine(geoPoint);
		// Line style: green, width 5
		Symbol lineSymbol = new Symbol();
		Symbol.Color color = lineSymbol.new Color();
		color.red = 0;
		color.green = 255;
		color.blue = 51;
		color.alpha = 255;
		lineSymbol.setLineSymbol(color, 5);
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		return lineGraphic;
	}

	/**
	 * Sends the history query as request type 0 for the selected device, using the start and end
	 * strings from the launching intent; the reply comes back through onWebServiceReceive.
	 */
	private void GetData() {
		list.clear();
		WebService webService = new WebService(this, 0,
				true, "GetDevicesHistory");
		HashMap<String, Object> propertys = new HashMap<String, Object>();
		propertys.put("DeviceID", AppData.GetInstance(this)
				.getSelectedDevice());
		propertys.put("StartTime", start);
		propertys.put("EndTime", end);
		propertys.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		propertys.put("ShowLBS", 1);
		propertys.put("MapType", "Baidu");
		propertys.put("SelectCount", 10000);
		webService.addWebServiceListener(this);
		webService.SyncGet(propertys);
	}

	@Override
	protected void onDestroy() {
		mMapView.clearAnimation();
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AcvitityStart=false;
		// Unchecking stops mhandler from advancing even if an already queued tick arrives; the
		// interrupt ends the thread by breaking its sleep with InterruptedException.
		checkBox_play.setChecked(false);
		if(playThread!=null){
			playThread.interrupt();	
		}
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		AcvitityStart=true;
		// A new thread is started on every resume, the previous one having been interrupted in
		// onPause; it only posts ticks and leaves all view changes to mhandler.
		playThread=new Thread(new Runnable(){
			public void run() {
				try {
					for(;;){
						// One tick per loop; for example, speed progress 50 gives 2^2.5 × 20 ≈ 113
						// ms between steps.
						mhandler.sendEmptyMessage(0);
						// Delay ranges from 20 ms (full speed) to 640 ms (zero speed)
						Thread.sleep((long) (Math.pow(2, 5 * ((100 - seekBar_speed.getProgress()) / 100.0))*20));	
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
		mMapView.onResume();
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
	public void onWebServiceReceive(String methodName, int Type, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The list is rebuilt from scratch; any state other than 0 leaves it empty, which
			// closes the activity below with the no-result message.
			list.clear();
			int state = jsonObject.getInt("state");
			switch (state) {
			case 0:
				JSONArray jsonArray = jsonObject.getJSONArray("devices");
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					Location l = new Location();
					l.deviceid = AppData.GetInstance(this).getSelectedDevice();
					l.name = AppData.GetInstance(this).getSelectedDeviceName();
					l.time = object.getString("pt");
					l.lng = Double.parseDouble(object.getString("lng"));
					l.lat = Double.parseDouble(object.getString("lat"));
					l.course = object.getString("c");
					l.speed = Double.parseDouble(object.getString("s"));
					l.isStop = object.getInt("stop") == 1;
					l.StopTime = object.getString("stm");
					// intStatus 2 marks a parked point and 1 a moving one; moveToPoint passes it
					// with the course to CaseData.returnIconInt to pick the icon.
					if (l.isStop) {
						l.intStatus = 2;
					} else {
						l.intStatus = 1;
					}
					list.add(l);
				}
				break;
			}
			if (list.size() == 0) {
				Toast.makeText(this, R.string.no_result,
						3000).show();
				this.finish();
			} else {
				graphicsOverlay.setData(drawLine());
				isRequest=true;
				seekBar_play.setProgress(0);
				// Max is size-1 so progress 0..max indexes the list directly; with a single point
				// max is 0, so starting playback unchecks play on the first tick.
				seekBar_play.setMax(list.size()-1);
				mMapView.refresh();
			} 
		} catch (JSONException e) {
			// Malformed JSON or a missing field empties the list and closes the screen with the
			// data-error toast.
			e.printStackTrace();
			list.clear();
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	/**
	 * Relies on position being a valid list index, which seekBar_play's 0..size-1 range gives;
	 * course and StopTime must be integer strings because both go through Integer.parseInt.
	 */
	private void moveToPoint(int position){
		if(list.size()>0){
			if(isRequest){
				mMapController.setZoom(15);
				isRequest=false;
			}
			GeoPoint ge=new GeoPoint((int) (list.get(position).lat * 1E6),(int) (list.get(position).lng * 1E6));
			mMapController.setCenter(ge);
			Drawable drawable = getResources().getDrawable(
					CaseData.returnIconInt(
							Integer.parseInt(list.get(position).course),
							list.get(position).intStatus));
			
			mMark.setImageDrawable(drawable);
			geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
			geoLm.x = 0;
			geoLm.y = 0;
			geoLm.point = ge;
			// Both views anchor BOTTOM_CENTER at the point, and half the icon's intrinsic width is
			// added to the marker's y and subtracted from the popup's, so a 40-pixel icon shifts
			// them 20 pixels each in opposite vertical directions.
			geoLm.y += (drawable.getIntrinsicWidth() / 2);
			mPopupW.setVisibility(View.VISIBLE);
			mMapView.updateViewLayout(mMark, geoLm);

			geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
			geoLp.x = 0;
			geoLp.y = 0;
			geoLp.point = ge;
			geoLp.y -= (drawable.getIntrinsicWidth() / 2);

			String PopStr = list.get(position).name;
			PopStr += "\n" + list.get(position).time;
			PopStr += "\n" + getResources().getString(R.string.speed) + ":"
					+ list.get(position).speed + "Km/h";
			PopStr += "  " + getResources().getString(R.string.course) + ":"
					+ getResources().getString(CaseData.returnCourse(Integer.parseInt(list.get(position).course)));
			if (list.get(position).isStop) {
				// StopTime is in minutes
				int Day = Integer.parseInt(list.get(position).StopTime) / 1440;
				// For example, StopTime 1500 gives Day 1, Hourse (1500 - 1440) / 60 = 1 and Minute
				// 0; a StopTime of 45 shows minutes only, since days appear only when nonzero and
				// hours only when they or days are nonzero.
				int Hourse = (Integer.parseInt(list.get(position).StopTime) - (Day * 24 * 60)) / 60;
				int Minute = Integer.parseInt(list.get(position).StopTime)
						- (Day * 24 * 60) - (Hourse * 60);
				PopStr += "\n"
						+ getResources().getString(R.string.parkingTime) + ":"
						+ (Day>0 ? Day + getResources().getString(R.string.day) : "")
						+ ((Hourse>0||Day>0) ? Hourse + getResources().getString(R.string.hour) : "")
						+ Minute + getResources().getString(R.string.minute);
			}
			pop_textView.setText(PopStr);
			mMark.setVisibility(View.VISIBLE);
			mMapView.updateViewLayout(mPopupW, geoLp);
		}
	}
	/**
	 * Location overlay whose tap dispatch always reports the tap as handled.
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
	/**
	 * Created with the activity, so it handles messages on the thread that built the activity and
	 * may touch views; each message moves one point forward while playing, and at the last point
	 * unchecks play, which unlocks the bar.
	 */
	private Handler mhandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				if(checkBox_play.isChecked()){
					if(seekBar_play.getProgress()<seekBar_play.getMax()){
						seekBar_play.setProgress(seekBar_play.getProgress()+1);
					}else{
						checkBox_play.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
}
