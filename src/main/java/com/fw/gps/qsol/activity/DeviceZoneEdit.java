/*
 * Form for adding a geofence, or for editing one passed in by DeviceZone, chosen by the New extra.
 * The coordinate and radius fields cannot be typed into: tapping any of them opens DeviceZonePoint
 * with the current values, and its result code 1 writes the chosen lat, lng and radius back. Save
 * checks the fields and sends SaveGeofence, and onWebServiceReceive finishes with result code 1
 * when the server answers with a positive number, which makes DeviceZone reload its list.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

public class DeviceZoneEdit extends Activity implements WebService.WebServiceListener {

	private EditText edtit_name;
	private EditText edtit_lng, edtit_lat, edtit_radius;
	private Button button_back;
	/**
	 * The launching intent, kept so each picker launch can pass on whether this fence is new.
	 */
	private Intent intent;
	/**
	 * Stays 0 in add mode; in edit mode it holds the id from the launching intent, and it is sent
	 * as GeofenceID on save.
	 */
	private int GeofenceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone_eidt);
		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		button_back = (Button) findViewById(R.id.button_back);
		edtit_name = (EditText) findViewById(R.id.editText_name);
		edtit_lng = (EditText) findViewById(R.id.EditText_lng);
		edtit_lat = (EditText) findViewById(R.id.EditText_lat);
		edtit_radius = (EditText) findViewById(R.id.EditText_radius);
		intent = getIntent();
		GeofenceID = 0;
		// New defaults to true, so an intent without that extra opens an empty add form.
		if (!intent.getBooleanExtra("New", true)) {
			GeofenceID = intent.getIntExtra("id", 0);
			edtit_name.setText(intent.getStringExtra("name"));
			edtit_lng.setText(intent.getStringExtra("lng"));
			edtit_lat.setText(intent.getStringExtra("lat"));
			edtit_radius.setText(intent.getStringExtra("radius"));
			textView_Title.setText(getResources().getString(
					R.string.editelEctronic));
		} else {
			textView_Title.setText(getResources().getString(
					R.string.addElectronic));
		}
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED is not 1, so DeviceZone skips its reload.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// With focus disabled no keyboard opens, so after the prefill these fields change only
		// through the picker result in onActivityResult.
		edtit_lng.setCursorVisible(false);
		edtit_lng.setFocusable(false);
		edtit_lng.setFocusableInTouchMode(false);
		edtit_lat.setCursorVisible(false);
		edtit_lat.setFocusable(false);
		edtit_lat.setFocusableInTouchMode(false);
		edtit_radius.setCursorVisible(false);
		edtit_radius.setFocusable(false);
		edtit_radius.setFocusableInTouchMode(false);
		// All three fields launch the same picker request, code 1, carrying all three current
		// values, so lng, lat and radius always travel together.
		edtit_lng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				intent.putExtra("lng", edtit_lng.getText().toString());
				intent.putExtra("lat", edtit_lat.getText().toString());
				intent.putExtra("radius", edtit_radius.getText().toString());
				intent.putExtra("New", DeviceZoneEdit.this.intent.getBooleanExtra("New", true));
				startActivityForResult(intent, 1);
			}
		});
		edtit_lat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				intent.putExtra("lng", edtit_lng.getText().toString());
				intent.putExtra("lat", edtit_lat.getText().toString());
				intent.putExtra("radius", edtit_radius.getText().toString());
				intent.putExtra("New", DeviceZoneEdit.this.intent.getBooleanExtra("New", true));

				startActivityForResult(intent, 1);
			}
		});
		edtit_radius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				intent.putExtra("lng", edtit_lng.getText().toString());
				intent.putExtra("lat", edtit_lat.getText().toString());
				intent.putExtra("radius", edtit_radius.getText().toString());
				intent.putExtra("New", DeviceZoneEdit.this.intent.getBooleanExtra("New", true));

				startActivityForResult(intent, 1);
			}
		});

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in the order name, point, radius, and the first failure shows
						// its toast and stops the save; trimming makes a name of only spaces count
						// as empty.
						if (edtit_name.getText().toString().trim() == null
								|| edtit_name.getText().toString().trim().length() == 0) {
							Toast.makeText(DeviceZoneEdit.this, R.string.name_empty, 3000).show();
							return;
						}
						if (edtit_lat.getText().toString().trim() == null
								|| edtit_lat.getText().toString().trim().length() == 0
								|| edtit_lng.getText().toString().trim() == null
								|| edtit_lng.getText().toString().trim().length() == 0) {
							Toast.makeText(DeviceZoneEdit.this, R.string.point_empty, 3000).show();
							return;
						}
						if (edtit_radius.getText().toString().trim() == null
								|| edtit_radius.getText().toString().trim().length() == 0) {
							Toast.makeText(DeviceZoneEdit.this, R.string.radius_empty, 3000).show();
							return;
						}
						double lat;
						double lng;
						try {
							lat = Double.parseDouble(edtit_lat.getText().toString());
							lng = Double.parseDouble(edtit_lng.getText().toString());
						} catch (Exception e) {
							Toast.makeText(DeviceZoneEdit.this, R.string.point_error, 3000).show();
							return;
						}
						double radius;
						try {
							radius = Double.parseDouble(edtit_radius.getText()
									.toString());
							// Radius must be at least 100: for example 99.5 is rejected with
							// radius_error_100, while 100 passes.
							if (radius < 100) {
								Toast.makeText(DeviceZoneEdit.this, R.string.radius_error_100,
										3000).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(DeviceZoneEdit.this, R.string.radius_error, 3000).show();
							return;
						}
						WebService ws = new WebService(DeviceZoneEdit.this, 0, true, "SaveGeofence");
						HashMap<String, Object> property = new HashMap<String, Object>();
						// Login type 0 sends the stored user id, and any other login type sends -1
						// as UserID.
						if (AppData.GetInstance(DeviceZoneEdit.this).getLoginType() == 0) {
							property.put("UserID", AppData.GetInstance(DeviceZoneEdit.this).getUserId());
						} else {
							property.put("UserID", -1);
						}
						property.put("DeviceID", AppData.GetInstance(DeviceZoneEdit.this).getSelectedDevice());
						property.put("GeofenceName", edtit_name.getText().toString().trim());
						// The parsed doubles are sent as text, so a typed radius of 150 goes out
						// as "150.0".
						property.put("Lat", String.valueOf(lat));
						property.put("Lng", String.valueOf(lng));
						property.put("Radius", String.valueOf(radius));
						property.put("GeofenceID", GeofenceID);
						property.put("MapType", "Baidu");

						ws.addWebServiceListener(DeviceZoneEdit.this);
						ws.SyncGet(property);
					}
				});

	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A positive integer reply counts as success, and result 1 tells DeviceZone to reload;
		// zero or a negative value keeps the form open so the user can try again.
		if (Integer.parseInt(result) > 0) {
			Toast.makeText(this, R.string.saveSucess, 3000).show();
			setResult(1);
			finish();
		} else
			Toast.makeText(this, R.string.savefailed, 3000).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns lat and lng as doubles and radius as an int, each falling back to 0
		// if missing; other result codes leave the fields untouched.
		if (1 == resultCode) {
			edtit_lat.setText(String.valueOf(data.getDoubleExtra("lat", 0)));
			edtit_lng.setText(String.valueOf(data.getDoubleExtra("lng", 0)));
			edtit_radius.setText(String.valueOf(data.getIntExtra("radius", 0)));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
