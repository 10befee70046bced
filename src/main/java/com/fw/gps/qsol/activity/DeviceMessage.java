/*
 * Shows the alarm messages for the selected device in pages of 30, loading the next page when the
 * list is scrolled to its end, and lets a long press delete one message on the server. GetData
 * sends the list request with id 0 and the delete sends id 2, and onWebServiceReceive tells the
 * replies apart by that id. The load flag keeps a second page request from starting while one is
 * pending. selectItem carries the long-pressed position from the dialog to the delete reply.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Alarm;
import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements WebService.WebServiceListener {

	private ListView listView;
	private List<Alarm> list;
	/**
	 * One-based page number sent as PageNo; scrolling raises it and refresh resets it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Index just past the last visible row, updated on every scroll so the idle check can tell
	 * whether the end of the list is on screen.
	 */
	private int lastVisibleIndex;
	private MyListAdapter myListAdapter;
	/**
	 * Total pages from the last list reply. It is zero until the first reply arrives, which blocks
	 * paging before then.
	 */
	private int pageCount;
	/**
	 * Position of the row being deleted, or -1 when none is.
	 */
	private int selectItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);
		list = new LinkedList<Alarm>();

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Load the next page once the list has been scrolled to its end
					if (lastVisibleIndex == myListAdapter.getCount() && pageIndex < pageCount && !load) {
						pageIndex++;
						GetData();
					}

					break;
				default:
					break;
				}
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh throws away all loaded pages and starts again from page 1. The list is
				// emptied first so the new results are not appended after the old ones.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex = 1;
				GetData();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem = position;
				AlertDialog.Builder db = new AlertDialog.Builder(DeviceMessage.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				final AlertDialog dialog = db.create();
				dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						WebService ws = new WebService(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> property1 = new HashMap<String, Object>();
						// Login type 0 sends the user id and any other type sends the selected
						// device id; the login type itself goes along as TypeID.
						if (AppData.GetInstance(DeviceMessage.this).getLoginType() == 0) {
							property1.put("ID", AppData.GetInstance(DeviceMessage.this).getUserId());
						} else {
							property1.put("ID", AppData.GetInstance(DeviceMessage.this).getSelectedDevice());
						}
						property1.put("TypeID", AppData.GetInstance(DeviceMessage.this).getLoginType());
						// Uses the server id of the message, not its row position.
						property1.put("ExceptionID", list.get(selectItem).id);
						ws.addWebServiceListener(DeviceMessage.this);
						ws.SyncGet(property1);
						dialog.dismiss();
					}
				});
				dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return false;
			}
		});
		GetData();
	}

	/**
	 * True between sending a list request and getting its reply; the scroll handler checks it
	 * before loading another page.
	 */
	private boolean load = false;

	private void GetData() {
		load = true;
		WebService ws = new WebService(this, 0, true, "GetWarnList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", AppData.GetInstance(this).getSelectedDevice());
		property.put("PageNo", pageIndex);
		// Page size 30 must match the 30 used to compute pageCount from resSize in the reply.
		property.put("PageCount", 30);
		property.put("TypeID", 1);
		property.put("TimeZones", AppData.GetInstance(DeviceMessage.this).getTimeZone());
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String methodName, int id, String result) {
		// Cleared for any reply, including delete replies and failures, so scrolling can request a
		// page again.
		load = false;
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					// Ceiling division by the page size: resSize 61 gives (61 + 29) / 30 = 3
					// pages, and resSize 60 gives 2.
					pageCount = (jsonObject.getInt("resSize") + 29) / 30;

					int arrayLength = jsonArray.length();
					for (int i = 0; i < arrayLength; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Alarm a = new Alarm();
						a.id = item.getInt("id");
						a.time = item.getString("createDate");
						a.reTime = item.getString("deviceDate");
						a.deviceName = item.getString("name");
						a.alarmType = item.getString("warn");
						// Rows are appended, so each new page extends the list instead of
						// replacing it.
						list.add(a);
					}
					myListAdapter.notifyDataSetChanged();

				} else if (state == 2002) {
					// State 2002 is reported as no result, separately from the generic error.
					Toast.makeText(DeviceMessage.this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(DeviceMessage.this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(DeviceMessage.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		} else if (id == 2 && result.equals("1")) {
			// A delete the server confirms removes the row locally without fetching the list
			// again.
			list.remove(selectItem);
			// Reset so a later reply cannot reuse the stale position.
			selectItem = -1;
			myListAdapter.notifyDataSetChanged();
		} else if (id == 2) {
			// Any delete reply other than the string "1" counts as a failure.
			Toast.makeText(DeviceMessage.this, R.string.deleteFailed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Adapter over the outer alarm list; getItem returns the position, not the Alarm.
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
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.message_list_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}
			TextView deviceName = (TextView) _rl.findViewById(R.id.list_item_textView_Name);
			deviceName.setText(list.get(position).deviceName);
			// The read flag only changes the text colour, grey for read and black for unread. The
			// same rule repeats for the type and time fields.
			if (list.get(position).read) {
				deviceName.setTextColor(Color.rgb(96, 96, 96));
			} else {
				deviceName.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView alarmType = (TextView) _rl.findViewById(R.id.list_item_textView_Status);
			alarmType.setText(list.get(position).alarmType);
			if (list.get(position).read) {
				alarmType.setTextColor(Color.rgb(96, 96, 96));
			} else {
				alarmType.setTextColor(Color.rgb(0, 0, 0));
			}
			// Shows the createDate value stored in time; the deviceDate kept in reTime is not
			// displayed.
			TextView time = (TextView) _rl.findViewById(R.id.list_item_textView_SendTime);
			time.setText(list.get(position).time);
			if (list.get(position).read) {
				time.setTextColor(Color.rgb(96, 96, 96));
			} else {
				time.setTextColor(Color.rgb(0, 0, 0));
			}

			return _rl;
		}
	}
}
