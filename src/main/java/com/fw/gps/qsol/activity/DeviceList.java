/*
 * Shows the user's devices in a list filtered into all, online or offline tabs, and lets the user
 * pick the current device. The device array is cached in the shared Application.deviceListArray.
 * setViewType rebuilds the local list from that cache and asks the server through loadData only
 * when the cache is null. The server reply in onWebServiceReceive replaces the shared array and
 * posts to refreshHandler, which reruns setViewType with the current tab. Picking a row writes the
 * selection into AppData, broadcasts it, and repaints the list so the adapter's highlight moves to
 * that row.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	private ListView listView;
	/**
	 * Rows currently shown, a filtered subset of Application.deviceListArray. The adapter and the
	 * click handler both index into it by position, so it must be rebuilt only together with
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> list;
	private MyListAdapter myListAdapter;
	private Button button_online;
	private Button button_offline;
	private Button button_all;
	private Button button_refresh;
	/**
	 * Active tab: 0 is all, 1 is online and 2 is offline. It is kept so a server refresh can
	 * reapply the same filter.
	 */
	private int viewType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);
		button_all = (Button) findViewById(R.id.button_all);
		button_online = (Button) findViewById(R.id.button_online);
		button_offline = (Button) findViewById(R.id.button_offline);
		button_refresh = (Button) findViewById(R.id.button_refresh);
		// Refresh always goes to the server, even when a cached device array exists, unlike the
		// tab buttons.
		button_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		button_all.setOnClickListener(this);
		button_online.setOnClickListener(this);
		button_offline.setOnClickListener(this);
		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The selection is stored by device id, not by position, so the highlight in
					// getView survives refiltering. The broadcast carries the same id for any
					// receiver registered for this action.
					AppData.GetInstance(DeviceList.this).setSelectedDevice(list.get(position).getInt("id"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceName(list.get(position).getString("name"));
					Intent intent = new Intent();
					intent.setAction("com.fw.gps.device");
					intent.putExtra("deviceId", list.get(position).getInt("id"));
					sendBroadcast(intent);
					// Redraw so the orange highlight moves to the newly selected row.
					myListAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		// Starts on the all tab, which also triggers the first server load when no device array is
		// cached yet.
		setViewType(0);
	}

	@Override
	public void onClick(View v) {
		if (v == button_all) {
			setViewType(0);
		} else if (v == button_online) {
			setViewType(1);
		} else if (v == button_offline) {
			setViewType(2);
		}
	}

	private void setViewType(int type) {
		// Cleared before filling so switching tabs never keeps rows from the previous filter.
		list.clear();
		viewType = type;

		// Reset all three tabs to the unselected look, then mark only the chosen one below.
		button_all.setBackgroundResource(R.drawable.list_tab);
		button_online.setBackgroundResource(R.drawable.list_tab);
		button_offline.setBackgroundResource(R.drawable.list_tab);
		button_all.setTextColor(Color.rgb(0, 0, 0));
		button_online.setTextColor(Color.rgb(0, 0, 0));
		button_offline.setTextColor(Color.rgb(0, 0, 0));

		switch (viewType) {
		case 0:
			button_all.setBackgroundResource(R.drawable.list_tab2);
			button_all.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 1:
			button_online.setBackgroundResource(R.drawable.list_tab2);
			button_online.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 2:
			button_offline.setBackgroundResource(R.drawable.list_tab2);
			button_offline.setTextColor(Color.rgb(255, 255, 255));
			break;
		default:
			break;
		}

		try {
			if (Application.deviceListArray != null) {
				for (int i = 0; i < Application.deviceListArray.length(); i++) {
					JSONObject item = Application.deviceListArray.getJSONObject(i);
					int iStatus;
					// Status is either a plain number or a number followed by a dash and text, and
					// only the number before the first dash decides the filter. For example
					// "3-abc" gives 3, which the online tab skips and the offline tab keeps.
					if (item.getString("status").indexOf("-") >= 0) {
						iStatus = Integer.parseInt(item.getString("status").split("-")[0]);
					} else {
						iStatus = item.getInt("status");
					}
					switch (type) {
					case 0:
						list.add(item);
						break;
					case 1:
						// Codes 1 and 2 count as online; every other code, including 0, 3 and 4,
						// falls to the offline tab.
						if (iStatus == 1 || iStatus == 2) {
							list.add(item);
						}
						break;
					case 2:
						if (iStatus != 1 && iStatus != 2) {
							list.add(item);
						}
						break;
					default:
						break;
					}
				}
			}else{
				// With no cached array the list stays empty for now. The reply refills it through
				// refreshHandler, which calls this method again with the same type.
				loadData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		myListAdapter.notifyDataSetChanged();
	}

	private void loadData() {
		// Request id 1 marks this call, and the reply arrives in onWebServiceReceive.
		WebService ws = new WebService(this, 1, (String) getResources().getText(R.string.loading), "GetDeviceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", AppData.GetInstance(DeviceList.this).getUserId());
		property.put("PageNo", 1);
		// Page 1 with a page size of 10000 asks for the whole device list in one reply, so this
		// screen does no paging.
		property.put("PageCount", 10000);
		property.put("TypeID", 0);
		property.put("IsAll", true);
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
	}

	/**
	 * Adapter over the outer list field; getItem returns the position itself, not the JSON object.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context Context) {
			mContext = Context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout _rl;
			if (convertView == null) {
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.devicelist_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}
			try {
				// Highlights the row whose id matches the device stored in AppData, and paints
				// every other row white.
				if (list.get(position).getInt("id") == AppData.GetInstance(DeviceList.this).getSelectedDevice()) {
					_rl.setBackgroundColor(Color.rgb(255, 117, 0));
				} else {
					_rl.setBackgroundColor(Color.WHITE);
				}
				TextView textView_name = (TextView) _rl.findViewById(R.id.devicelist_item_textView_name);
				textView_name.setText(list.get(position).getString("name"));

				TextView textView_status = (TextView) _rl.findViewById(R.id.devicelist_item_textView_status);
				int iStatus;
				String sStatus = "";
				// Splits the status as setViewType does and keeps the text after the dash as a
				// suffix to the localized status word. For a plain status the suffix stays empty,
				// so only the word and a trailing space are shown.
				if (list.get(position).getString("status").indexOf("-") >= 0) {
					String[] sl = list.get(position).getString("status").split("-");
					iStatus = Integer.parseInt(sl[0]);
					if (sl.length > 1) {
						sStatus = sl[1];
					}
				} else {
					iStatus = list.get(position).getInt("status");
				}

				// Codes outside 0 to 4 leave only the suffix text.
				switch (iStatus) {
				case 0:
					// 未启用
					sStatus = getResources().getString(R.string.notenabled) + " " + sStatus;
					break;
				case 1:
					// 行驶中
					sStatus = getResources().getString(R.string.movement) + " " + sStatus;
					break;
				case 2:
					// 静止
					sStatus = getResources().getString(R.string.stationary) + " " + sStatus;
					break;
				case 3:
					// 离线
					sStatus = getResources().getString(R.string.offline) + " " + sStatus;
					break;
				case 4:
					// 欠费
					sStatus = getResources().getString(R.string.arrears) + " " + sStatus;
					break;
				}
				textView_status.setText(sStatus);
				if (iStatus == 1 || iStatus == 2) {
					textView_name.setTextColor(Color.GREEN);
					textView_status.setTextColor(Color.GREEN);
				} else {
					textView_name.setTextColor(Color.GRAY);
					textView_status.setTextColor(Color.GRAY);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return _rl;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		// Back is always consumed, so the default handling never closes the activity. The first
		// press, without repeats, asks for confirmation instead.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming ends the whole app process, not just this screen.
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

	@Override
	public void onWebServiceReceive(String methodName, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				// State 0 means success, and the array replaces the shared cache read by every
				// later setViewType call.
				Application.deviceListArray = jsonObject.getJSONArray("arr");
				// Refiltering is posted to refreshHandler instead of being done here, so
				// setViewType runs on the thread that created the handler, the one that built this
				// activity.
				refreshHandler.sendEmptyMessage(0);
			} else {
				Toast.makeText(DeviceList.this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myListAdapter.notifyDataSetChanged();
	}

	/**
	 * Created along with the activity, so it is bound to that thread's looper. Each message
	 * reapplies the current tab to the new data.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message message) {
			try {
				super.handleMessage(message);
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
