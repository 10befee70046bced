/*
 * Lets the user download, pause, resume, update, remove and import Baidu offline city maps, using
 * two lists that share one tab area. onCreate makes sure the app-wide BMapManager exists, then
 * builds an MKOfflineMap bound to a hidden MapView and registers this activity as its listener.
 * allMapList holds every city the SDK offers, and localMapList holds the packages already on the
 * device. Download progress reaches onGetOfflineMapState, which calls updateView to refetch
 * localMapList and redraw the local list. Actions taken from a row go straight to mOffline, and
 * their results return through that same callback.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.qsol.R;
import com.fw.gps.util.Application;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 离线地图管理类
 */
public class OfflineMap extends Activity implements MKOfflineMapListener {

	private MapView 										mMapView 		= null;		// 地图View
	private MKOfflineMap 									mOffline 		= null;		// 离线地图模块
	private MapController 									mMapController 	= null;
	private ArrayList<MKOLUpdateElement> 					localMapList 	= null;		// 已下载离线地图
	/**
	 * Maps String.valueOf(cityID) to its update element; it is rebuilt alongside localMapList on
	 * every refresh.
	 */
	private HashMap<String, MKOLUpdateElement> 				localMapDict 	= null;
	private ArrayList<MKOLSearchRecord> 					allMapList 		= null;		// 全部离线地图
	private LocalMapAdapter 								lAdapter 		= null;		// 已下载离线地图适配器
	private AllListAdapter 									myAllListAdapter;			// 所有离线地图适配器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Application app = (Application) this.getApplication();
		// The manager lives on the Application object, so only the first screen that needs it
		// creates and initializes it. It must exist before the MapView and MKOfflineMap below are
		// built.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapManager.init(new Application.MyGeneralListener());
		}

		setContentView(R.layout.offlinemap);

		mMapView = new MapView(this);
		mMapController = mMapView.getController();
		// Passing this activity to init is what routes download events to onGetOfflineMapState.
		mOffline = new MKOfflineMap();
		mOffline.init(mMapController, this);

		/**
		 * 返回按钮的单击事件
		 */
		findViewById( R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OfflineMap.this.finish();
			}
		});

		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// 获取全部离线地图信息
		ListView allCityListView = (ListView) findViewById(R.id.allcitylist);
		allMapList = mOffline.getOfflineCityList();
		// The SDK can return null here; an empty list keeps AllListAdapter.getCount from throwing.
		if (allMapList == null)
			allMapList = new ArrayList<MKOLSearchRecord>();
		myAllListAdapter = new AllListAdapter(this);
		allCityListView.setAdapter(myAllListAdapter);
		allCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
					long arg3) {
				// 下载前确认
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OfflineMap.this);
				builder.setMessage("\u786e\u5b9a\u8981\u4e0b\u8f7d"
						+ allMapList.get(position).cityName
						+ "的离线地图吗");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// position is captured when the row is tapped, so the download
								// starts for the city the dialog named. The new package then shows
								// up in the local list through the download callback.
								mOffline.start(allMapList.get(position).cityID);
							}
						});

				builder.setNegativeButton( R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// 显示对话框
				builder.create().show();
			}
		});

		localMapDict = new HashMap<String, MKOLUpdateElement>();
		// Both lists are loaded once here; afterwards only updateView refreshes localMapList.
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null)
			localMapList = new ArrayList<MKOLUpdateElement>();

		for (MKOLUpdateElement e : localMapList) {
			localMapDict.put(String.valueOf(e.cityID), e);
		}

		// 获取已下载离线地图信息
		ListView localMapListView = (ListView) findViewById(R.id.localmaplist);
		lAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(lAdapter);

		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) findViewById(R.id.localmap_layout);
		// The screen opens on the all-cities tab with the downloaded-maps panel hidden.
		lm.setVisibility(android.view.View.GONE);
		cl.setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * 切换到全部离线地图列表
	 */
	public void clickCityListButton(View view) {
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) findViewById(R.id.localmap_layout);
		lm.setVisibility(android.view.View.GONE);
		cl.setVisibility(android.view.View.VISIBLE);

		// The active tab gets list_tab2 with white text and the other tab gets list_tab with black
		// text; clickLocalMapListButton applies the reverse.
		Button clb = ((Button) findViewById(R.id.clButton));
		clb.setBackgroundResource(R.drawable.list_tab2);
		Button llb = ((Button) findViewById(R.id.localButton));
		llb.setBackgroundResource(R.drawable.list_tab);
		clb.setTextColor(Color.rgb(255, 255, 255));
		llb.setTextColor(Color.rgb(0, 0, 0));
	}

	/**
	 * 切换到已下载离线地图列表
	 */
	public void clickLocalMapListButton(View view) {
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) findViewById(R.id.localmap_layout);
		lm.setVisibility(android.view.View.VISIBLE);
		cl.setVisibility(android.view.View.GONE);

		Button clb = ((Button) findViewById(R.id.clButton));
		clb.setBackgroundResource(R.drawable.list_tab);
		Button llb = ((Button) findViewById(R.id.localButton));
		llb.setBackgroundResource(R.drawable.list_tab2);
		clb.setTextColor(Color.rgb(0, 0, 0));
		llb.setTextColor(Color.rgb(255, 255, 255));
	}

	/**
	 * 手动导入离线地图信息
	 */
	public void importFromSDCard(View view) {
		// scan returns how many packages it picked up from storage, and 0 selects the "nothing
		// imported" message.
		int num = mOffline.scan();
		String msg = "";
		if (num == 0) {
			msg = "没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过";
		} else {
			msg = String.format("成功导入 %d 个离线包，可以在下载管理查看",
					num);
		}

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 更新状态显示
	 */
	public void updateView() {
		// Refetches from the SDK instead of patching entries, so status, ratio and update flags
		// all reflect the latest state. The empty-list fallback protects LocalMapAdapter.getCount.
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}

		localMapDict.clear();
		for (MKOLUpdateElement e : localMapList) {
			localMapDict.put(String.valueOf(e.cityID), e);
		}

		lAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Scanning here picks up any packages placed on storage while the screen was open.
		mOffline.scan();
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	/**
	 * 格式化数据大小
	 */
	public String formatDataSize(int size) {
		String ret = "";
		// Sizes under 1 MiB are shown in whole kilobytes using integer division. For example,
		// 512000 gives "500K", and anything under 1024 gives "0K". Larger sizes show one decimal
		// place, so 3145728 gives "3.0M".
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		/**
		 * 退出时，销毁离线地图模块
		 */
		mOffline.destroy();
		// The offline module is destroyed before the map view whose controller it was initialized
		// with.
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			// For progress events, state carries the city ID. The list is redrawn only when the
			// SDK still has an update record for that city.
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			// 处理下载进度更新提示
			if (update != null) {
				updateView();
			}
		}
			break;
		case MKOfflineMap.TYPE_NEW_OFFLINE:
			// 有新离线地图安装
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}

	// 全部离线地图列表
	private class AllListAdapter extends BaseAdapter {
		private Context mContext;

		public AllListAdapter(Context context) {
			super();
			mContext = context;
		}

		public int getCount() {
			return allMapList.size();
		}

		/**
		 * Returns the position rather than the record; getView reads allMapList directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			RelativeLayout _rl;
			// Reuses recycled row views and inflates a new row only when none is offered.
			if (convertView == null) {
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.offlinemap_all_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}
			((TextView) _rl.findViewById(R.id.textView_title))
					.setText(allMapList.get(position).cityName);
			((TextView) _rl.findViewById(R.id.textView_size))
					.setText(formatDataSize(allMapList.get(position).size));
			return _rl;
		}
	}

	public class LocalMapAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return localMapList.size();
		}

		@Override
		public Object getItem(int index) {
			return localMapList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int index, View view, ViewGroup arg2) {
			// Rows are rebound on every call, because the click listeners must capture the element
			// for this index rather than one left over from a recycled view.
			final MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			if (view == null) {
				view = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item,
						null);
			}
			initViewItem(view, e);
			return view;
		}

		/**
		 * 初始化列表项
		 */
		void initViewItem(View view, final MKOLUpdateElement e) {
			Button start = (Button) view.findViewById(R.id.start);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			// 显示下载进度
			ratio.setText(new StringBuilder(String.valueOf(e.ratio)).append("%").toString());
			title.setText(e.cityName);
			if (e.update) {
				update.setText("\u53ef\u66f4\u65b0");
			} else {
				update.setText("\u6700\u65b0");
			}
			// Button label by state: downloading shows pause, suspended shows continue, and
			// anything else offers update, start (below 100%), or a disabled update button once
			// complete and current.
			if (e.status == MKOLUpdateElement.DOWNLOADING) {
				start.setText("暂停");
				start.setEnabled(true);
			} else if (e.status == MKOLUpdateElement.SUSPENDED) {
				start.setText("\u7ee7\u7eed");
				start.setEnabled(true);
			} else {
				if (e.update) {
					start.setText("更新");
					start.setEnabled(true);
				} else if (e.ratio < 100) {
					start.setText("\u5f00\u59cb");
					start.setEnabled(true);
				} else {
					start.setText("更新");
					start.setEnabled(false);
				}
			}
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// After removal the list is refetched, so the removed row disappears.
					mOffline.remove(e.cityID);
					updateView();
				}
			});
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This checks ratio before the update flag, unlike the labeling above. A
					// partial package that also has an update is therefore resumed rather than
					// re-downloaded.
					if (e.status == MKOLUpdateElement.DOWNLOADING) {
						mOffline.pause(e.cityID);
					} else if (e.status == MKOLUpdateElement.SUSPENDED) {
						mOffline.start(e.cityID);
					} else {
						if (e.ratio < 100) {
							mOffline.start(e.cityID);

						} else if (e.update) {
							// An update is done by removing the old package and starting a fresh
							// download of the same city.
							mOffline.remove(e.cityID);
							mOffline.start(e.cityID);
						}
					}
					// Only redraws from the current localMapList without refetching it; the new
					// status arrives later via onGetOfflineMapState and updateView.
					lAdapter.notifyDataSetChanged();
				}
			});
		}
	};
}
