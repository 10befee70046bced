/*
 * Shows the selected device's geofences in a list and lets the user open, add or delete them.
 * GetData requests the fences for the device held in AppData, and onWebServiceReceive fills the
 * shared list that MyListAdapter draws. A delete request reuses the same callback and reloads the
 * list when it succeeds. A row tap, the edit choice in the long-press menu, the add button and a
 * refresh broadcast all start DeviceZoneEdit for a result, and a result code of 1 triggers another
 * GetData. selectItem records which row a pending edit or delete applies to.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Zone;
import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZone extends Activity implements WebService.WebServiceListener {

	private ListView listView;
	/**
	 * Zones from the last list reply, read by the adapter and by the click handlers through
	 * selectItem; it is cleared at the start of each successful parse, so rows from an earlier
	 * reply are dropped.
	 */
	private List<Zone> list;
	private MyListAdapter myListAdapter;
	/**
	 * Position in list of the row being edited or deleted, or -1 for none; the dialog callbacks
	 * read it after the long-press handler returns, so it must still index the same zone when they
	 * fire.
	 */
	private int selectItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		// Must exist before setAdapter, because MyListAdapter reads list directly in getCount and
		// getView.
		list = new LinkedList<Zone>();
		listView = (ListView) findViewById(R.id.devicezone_listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The zone's fields are copied into extras with New set to false, so
				// DeviceZoneEdit opens prefilled in edit mode and keeps the zone's id for its save
				// request.
				selectItem = position;
				myListAdapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("id", list.get(selectItem).id);
				intent.putExtra("New", false);
				intent.putExtra("name", list.get(selectItem).name);
				intent.putExtra("lat", list.get(selectItem).lat);
				intent.putExtra("lng", list.get(selectItem).lng);
				intent.putExtra("radius", list.get(selectItem).radius);
				intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
				startActivityForResult(intent, 0);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// Kept for the dialog callbacks below, which run only after this method has
				// returned.
				selectItem = position;
				// Only rows currently on screen have child views, so getChildAt returns null for
				// the rest; child i holds the adapter position getFirstVisiblePosition() + i.
				for (int i = 0; i < parent.getCount(); i++) {
					View v = parent.getChildAt(i);
					if (v != null) {
						if (position == parent.getFirstVisiblePosition() + i) {
							v.setBackgroundColor(Color.rgb(255, 117, 0));
						} else {
							v.setBackgroundColor(Color.WHITE);
						}
					}
				}
				// Item 0 opens the editor exactly as a tap does; item 1 replaces this menu with a
				// confirmation dialog before anything is deleted.
				AlertDialog.Builder db = new AlertDialog.Builder(DeviceZone.this)
						.setTitle(R.string.Options)
						.setItems(
								new String[] {
										getResources().getString(
												R.string.editelEctronic),
										getResources().getString(
												R.string.deleteElectronic) },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											Intent intent = new Intent();
											intent.putExtra("id", list.get(selectItem).id);
											intent.putExtra("New", false);
											intent.putExtra("name", list.get(selectItem).name);
											intent.putExtra("lat", list.get(selectItem).lat);
											intent.putExtra("lng", list.get(selectItem).lng);
											intent.putExtra("radius", list
													.get(selectItem).radius);
											intent.setClass(DeviceZone.this,
													DeviceZoneEdit.class);
											startActivityForResult(intent, 0);
										} else if (which == 1) {
											dialog.dismiss();
											AlertDialog.Builder db = new AlertDialog.Builder(
													DeviceZone.this)
													.setTitle(
															getResources()
																	.getString(
																			R.string.notice))
													.setMessage(
															R.string.sure_to_delete)
													.setOnCancelListener(
															new DialogInterface.OnCancelListener() {
																@Override
																public void onCancel(
																		DialogInterface arg0) {
																	arg0.dismiss();
																}
															});
											AlertDialog dialog2 = db.create();
											// Confirming sends the selected zone's id and the
											// current device; the reply comes back to
											// onWebServiceReceive under id 1.
											dialog2.setButton(
													getResources()
															.getString(
																	R.string.confirm),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,																
																int which) {
															// Request id 1 sends the reply to the delete branch
															// of onWebServiceReceive, apart from the id 0 list
															// reply.
															WebService ws = new WebService(
																	DeviceZone.this,
																	1, true, "DelGeofence");
															HashMap<String, Object> property = new HashMap<String, Object>();
															property.put(																	
																	"GeofenceID",																
																	list.get(
																			selectItem).id);
															property.put(																	
																	"DeviceID",																
																	AppData.GetInstance(
																			DeviceZone.this)																
																			.getSelectedDevice());
															ws.addWebServiceListener(DeviceZone.this);
															ws.SyncGet(property);
															dialog.dismiss();
														}
													});
											dialog2.setButton2(
													getResources().getString(
															R.string.cancel),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											dialog2.show();
										}
									}
								}).setNegativeButton(
								getResources().getString(R.string.cancel), null);
				AlertDialog dialog = db.create();
				dialog.show();
				// Returning true consumes the long press, so the item click listener does not also
				// open the editor.
				return true;
			}
		});
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// New true makes DeviceZoneEdit start with an empty form and GeofenceID 0.
						Intent intent = new Intent();
						intent.putExtra("New", true);
						intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
						startActivityForResult(intent, 0);
					}
				});
		GetData();
	}

	/**
	 * Reloads the fences for the device selected in AppData using request id 0, which
	 * onWebServiceReceive treats as the list reply; selectItem is reset because positions from the
	 * old list no longer apply.
	 */
	private void GetData() {
		selectItem = -1;
		WebService ws = new WebService(this, 0, true, "GetGeofence");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");

		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Id 0 is the list reply, a JSON object whose state 0 means geofences holds the fence
		// records. Any other id is the delete reply, a plain integer where 1 means success and
		// triggers a reload plus a toast.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// Clearing before the state check means a nonzero state leaves the list empty.
				list.clear();
				if (jsonObject.getInt("state") == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("geofences");
					int arrayLength = jsonArray.length();
					for (int i = 0; i < arrayLength; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Zone z = new Zone();
						z.id = item.getInt("geofenceID");
						z.name = item.getString("fenceName");
						z.lng = item.getString("lng");
						z.lat = item.getString("lat");
						z.radius = item.getString("radius");
						z.createTime = item.getString("createTime");
						list.add(z);
					}
				}
				// Runs even when state is nonzero so the cleared list is redrawn.
				myListAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				// The list keeps whatever it held at the failure: its earlier contents if the
				// reply is not a JSON object, or only the records parsed before the bad one
				// otherwise; redrawing shows exactly that.
				e.printStackTrace();
				myListAdapter.notifyDataSetChanged();
			}
		} else {
			if (Integer.parseInt(result) == 1) {
				GetData();
				Toast.makeText(this, R.string.deleteSuccess, 3000).show();
			} else {
				Toast.makeText(this, R.string.deleteFailed, 3000).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DeviceZoneEdit sets result code 1 only after a successful save; any other code,
		// including a back press, leaves the list as it is.
		if (1 == resultCode) {
			GetData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the outer list directly, so every change to list needs notifyDataSetChanged before the
	 * view reflects it; getItem and getItemId both just return the position.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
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
			// Each row shows the zone's name, lat, lng and radius strings exactly as the server
			// sent them.
			RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(
					mContext).inflate(R.layout.devicezone_list_item, parent,
					false);
			TextView name = (TextView) itemView
					.findViewById(R.id.myzone_list_item_textView_name);
			name.setText(list.get(position).name);
			TextView lat = (TextView) itemView
					.findViewById(R.id.myzone_list_item_textView_lat);
			lat.setText(list.get(position).lat);
			TextView lng = (TextView) itemView
					.findViewById(R.id.myzone_list_item_textView_lng);
			lng.setText(list.get(position).lng);
			TextView radius = (TextView) itemView
					.findViewById(R.id.myzone_list_item_textView_radius);
			radius.setText(list.get(position).radius);
			return itemView;
		}
	}
	
	/**
	 * A com.fw.gps.refresh broadcast opens DeviceZoneEdit in add mode, the same as the add button.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.refresh")) {
				Intent intent1 = new Intent();
				intent1.putExtra("New", true);
				intent1.setClass(DeviceZone.this, DeviceZoneEdit.class);
				startActivityForResult(intent1, 0);
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Registered in onResume and removed here, so broadcasts are handled only while this
		// screen is in the foreground; the two calls must stay paired, since unregistering a
		// receiver that is not registered throws.
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter_device = new IntentFilter();
		filter_device.addAction("com.fw.gps.refresh");
		registerReceiver(refreshReceiver, filter_device);
	}
}
