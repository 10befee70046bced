/*
 * Shows the selected device's details and lets the user edit its name, phone number and speed
 * limit. onCreate requests GetDeviceDetail as type 0, and onWebServiceReceive fills both the
 * read-only text views and the hidden edit fields from that reply. The save button toggles modes:
 * the first tap swaps the text views for edit fields, and the next sends UpdateDevice as type 1.
 * The reply's Type picks the branch, and for updates the state code decides whether the edits are
 * copied back and display mode restored.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements WebServiceListener {
	/**
	 * False in display mode and true while the edit fields are shown; set by the first save tap
	 * and cleared only after an update answered with state 2005.
	 */
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEdit) {
					findViewById(R.id.textView_devicename).setVisibility(View.GONE);
					findViewById(R.id.textView_devicephone).setVisibility(View.GONE);
					findViewById(R.id.textView_speedlimit).setVisibility(View.GONE);

					findViewById(R.id.et_devicename).setVisibility(View.VISIBLE);
					findViewById(R.id.et_devicephone).setVisibility(View.VISIBLE);
					findViewById(R.id.et_speedlimit).setVisibility(View.VISIBLE);
					isEdit = true;
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.save);
				} else {
					// Request id 1: update device
					WebService webService = new WebService(DeviceInfo.this,
							1, (String) getResources()
									.getText(R.string.loading),
							"UpdateDevice");
					// The edit fields were prefilled from the detail reply, so untouched values
					// are resent unchanged; CarNum, CarUserName and CellPhone are sent empty on
					// every update.
					HashMap<String, Object> propertys = new HashMap<String, Object>();
					propertys.put("DeviceID", AppData.GetInstance(
							DeviceInfo.this).getSelectedDevice());
					propertys.put("DeviceName", ((EditText) findViewById(R.id.et_devicename))
									.getText().toString().trim());
					propertys.put("PhoneNumbe", ((EditText) findViewById(R.id.et_devicephone))
									.getText().toString().trim());
					propertys.put("SpeedLimit", ((EditText) findViewById(R.id.et_speedlimit))
									.getText().toString().trim());
					propertys.put("CarNum",
							"");
					propertys.put("CarUserName", "");
					propertys.put("CellPhone", "");
					webService.addWebServiceListener(DeviceInfo.this);
					webService.SyncGet(propertys);
				}
			}
		});

		// Request id 0: load device details
		WebService webService = new WebService(this, 0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceDetail");
		HashMap<String, Object> propertys = new HashMap<String, Object>();
		propertys.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		propertys.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(this);
		webService.SyncGet(propertys);
	}

	@Override
	public void onWebServiceReceive(String methodName, int Type, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// Branches on the request type rather than the method name; any non-zero Type is
			// handled as the update reply.
			switch (Type) {
			case 0:
				if (state == 0) {
					((TextView) findViewById(R.id.textView_devicename)).setText(jsonObject.getString("name"));
					((TextView) findViewById(R.id.textView_devicesn)).setText(jsonObject.getString("sn"));
					((TextView) findViewById(R.id.textView_deviceexpreid)).setText(jsonObject.getString("hireExpireTime"));
					((TextView) findViewById(R.id.textView_activate)).setText(jsonObject.getString("activeTime"));
					((TextView) findViewById(R.id.textView_devicemodel)).setText(jsonObject.getString("type"));
					((TextView) findViewById(R.id.textView_devicephone)).setText(jsonObject.getString("phone"));
					((TextView) findViewById(R.id.textView_speedlimit)).setText(jsonObject.getString("speedLimit"));

					((EditText) findViewById(R.id.et_devicename)).setText(jsonObject.getString("name"));
					((EditText) findViewById(R.id.et_devicephone)).setText(jsonObject.getString("phone"));
					((EditText) findViewById(R.id.et_speedlimit)).setText(jsonObject.getString("speedLimit"));
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
				break;
			default:
				switch (state) {
				// 2003 leaves the screen in edit mode with no message, so the edits stay in place
				// for another save.
				case 2003:
					break;
				// 2005 counts as success: the trimmed edits become the displayed values and the
				// screen returns to display mode.
				case 2005:
					((TextView) findViewById(R.id.textView_devicename)).setText(((EditText) findViewById(R.id.et_devicename)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicephone)).setText(((EditText) findViewById(R.id.et_devicephone)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_speedlimit)).setText(((EditText) findViewById(R.id.et_speedlimit)).getText().toString().trim());
					
					findViewById(R.id.textView_devicename).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicephone).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_speedlimit).setVisibility(View.VISIBLE);

					findViewById(R.id.et_devicename).setVisibility(View.GONE);
					findViewById(R.id.et_devicephone).setVisibility(View.GONE);
					findViewById(R.id.et_speedlimit).setVisibility(View.GONE);

					Toast.makeText(this, R.string.saveSucess, 3000).show();
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.edit);

					isEdit = false;
					break;
				default:
					Toast.makeText(this, R.string.savefailed, 3000).show();
					break;
				}
				break;
			}
		} catch (JSONException e) {
			// A parse failure shows the error matching the request, a load error for type 0 and a
			// save failure otherwise, and leaves edit mode as it was.
			e.printStackTrace();
			Toast.makeText(this, Type == 0 ? R.string.getdataerror : R.string.savefailed, Toast.LENGTH_LONG).show();
		}
	}
}
