/*
 * Offers searches for nearby places around the phone's current position, which comes from the
 * Baidu location client. The listener stores each fix in location_person. Each category button
 * calls navi with a Chinese query word. navi opens the Baidu Map app if it is installed, and
 * otherwise passes a web search URL to NavigationView. Location updates run only between onResume
 * and onPause, and a search is refused until a first fix has arrived.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.qsol.R;

/**
 * 发现
 */
public class Navigation extends Activity {

	LocationClient mLocClient;
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Stays null until the first fix arrives, and navi refuses to search while it is null.
	 */
	private GeoPoint location_person;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		// 返回按钮
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mLocClient = new LocationClient(getApplicationContext());
		// Registered before start() in onResume, so the listener is in place for the first fix.
		mLocClient.registerLocationListener(myListener);
		locData = new LocationData();

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a location fix every 10000 ms while the client is started.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);

		// 医院
		findViewById(R.id.button_hospital).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each button passes its category word unchanged as the search query.
						navi("医院");
					}
				});

		// 停车场
		findViewById(R.id.button_parkinglot).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						navi("停车场");
					}
				});

		// 加油站
		findViewById(R.id.button_stations).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						navi("加油站");
					}
				});

		// 银行
		findViewById(R.id.button_bank)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						navi("银行");
					}
				});

		// 美食
		findViewById(R.id.button_food)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						navi("美食");
					}
				});

		// 酒店
		findViewById(R.id.button_hotel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						navi("酒店");
					}
				});

		// 超市
		findViewById(R.id.button_supermarket).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						navi("超市");
					}
				});

		// 娱乐
		findViewById(R.id.button_resort).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						navi("娱乐");
					}
				});

		// 公交
		findViewById(R.id.button_bus).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navi("公交站");
			}
		});
	}
	
	@Override
	protected void onPause() {
		// Stopping on pause and starting on resume keeps location updates to the time this screen
		// is in front.
		if (mLocClient != null)
			mLocClient.stop();

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mLocClient != null)
			mLocClient.start();

		super.onResume();
	}

	private void navi(String search) {
		try {
			if (location_person == null) {
				Toast.makeText(Navigation.this, "等待定位,请稍候再试", Toast.LENGTH_LONG).show();
			} else {
				Intent intent;
				// The package check chooses between the installed map app and the web page
				// fallback.
				if (isInstalled("com.baidu.BaiduMap")) {
					// The cast applies before the division, so microdegrees become degrees in
					// floating point: 39915000 gives 39.915. The search radius is 1500.
					String path = "intent://map/place/search?query="
							+ search
							+ "&location="
							+ (double) location_person.getLatitudeE6()
							/ 1000000
							+ ","
							+ (double) location_person.getLongitudeE6()
							/ 1000000
							+ "&coord_type=bd09ll&radius=1500&referer=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

					// Parses the intent URI. A malformed URI throws, and the catch below logs it.
					intent = Intent.getIntent(path);
				} else {
					String path = "http://api.map.baidu.com/place/search?query="
							+ search
							+ "&location="
							+ (double) location_person.getLatitudeE6()
							/ 1000000
							+ ","
							+ (double) location_person.getLongitudeE6()
							/ 1000000
							+ "&coord_type=bd09ll&radius=1500&output=html";

					intent = new Intent();
					// NavigationView receives the URL and the query word through these two extras.
					intent.putExtra("url", path);
					intent.putExtra("search", search);
					intent.setClass(this, NavigationView.class);
				}

				startActivity(intent);
			}
		} catch (Exception e) {
			// Covers failures both in building the intent and in starting the activity.
			e.printStackTrace();
		}
	}

	// 通过包管理器判断是否已安装
	private boolean isInstalled(String packageName) {
		try {
			// Any installed version counts as installed, and only NameNotFoundException means the
			// package is absent.
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 定位监听，有更新位置的时候保存当前位置
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();
				locData.accuracy = location.getRadius();
				// 设置 locData的方向信息
				locData.direction = location.getDerect();
				// Stored as whole microdegrees, and the cast truncates: 39.9151237 becomes
				// 39915123.
				location_person = new GeoPoint(
						(int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6));
				
				// Shown for each fix that is received.
				Toast.makeText(Navigation.this, "定位完成", 3000).show();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
