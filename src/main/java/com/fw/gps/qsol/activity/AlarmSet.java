/*
 * Shows the stored warnStr as thirteen check boxes and, on save, joins their states back into a
 * '-'-separated 0/1 string and sends it to the server's UpdateWarnStr method. The save click
 * builds warnStr in the field, and the reply callback splits that same field, so the callback
 * reads exactly the string that was sent. Only a reply of "1" copies the fields into AppData: the
 * three alert flags, a derived four-character filter and the whole string.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

/**
 * Edits the 13 '-'-separated 0/1 fields of the warnStr (alert, sound, vibration, then the alarm
 * types) and saves them with UpdateWarnStr.
 */
public class AlarmSet extends Activity implements WebService.WebServiceListener {

	/** One check box per warnStr field, in field order. */
	private static final int[] CHECKBOX_IDS = { R.id.checkBox_alarmAlert,
			R.id.checkBox_alertSound, R.id.checkBox_alertVibration,
			R.id.checkBox_alarmSOS, R.id.checkBox_alarmVibration,
			R.id.checkBox_alarmOffline, R.id.checkBox_alarmLowPower,
			R.id.checkBox_alarmDisPower, R.id.checkBox_alarmZoneIn,
			R.id.checkBox_alarmZoneOut, R.id.checkBox_alarmExpire,
			R.id.checkBox_alarmSpeeding, R.id.checkBox_alarmDisplacement };

	/** The warnStr last sent, stored in AppData when the server accepts it. */
	private String warnStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// An empty stored value falls back to the three alert switches off and all ten alarm types
		// on; the boxes are filled in CHECKBOX_IDS order, so field i sets box i.
		String alarmSet2 = AppData.GetInstance(this).getAlarmSet2();
		if (alarmSet2 == null || alarmSet2.length() == 0)
			alarmSet2 = "0-0-0-1-1-1-1-1-1-1-1-1-1";
		String[] warnArray = alarmSet2.split("-");
		for (int i = 0; i < CHECKBOX_IDS.length; i++)
			((CheckBox) findViewById(CHECKBOX_IDS[i])).setChecked(Integer.parseInt(warnArray[i]) == 1);

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset before the loop, which puts "-" before every field but the first; all
				// boxes checked gives "1-1-1-1-1-1-1-1-1-1-1-1-1".
				warnStr = "";
				for (int i = 0; i < CHECKBOX_IDS.length; i++)
					warnStr += (i > 0 ? "-" : "") + (((CheckBox) findViewById(CHECKBOX_IDS[i])).isChecked() ? "1" : "0");

				WebService ws = new WebService(AlarmSet.this, 0,
						(String) getResources().getText(R.string.loading), "UpdateWarnStr");
				HashMap<String, Object> property = new HashMap<String, Object>();
				// Login type 0 sends the user id, any other type sends the selected device.
				if (AppData.GetInstance(AlarmSet.this).getLoginType() == 0)
					property.put("ID", AppData.GetInstance(AlarmSet.this).getUserId());
				else
					property.put("ID", AppData.GetInstance(AlarmSet.this).getSelectedDevice());
				// getLoginType returns a long, so the query carries it as its decimal text, "0" or
				// "1".
				property.put("TypeID", AppData.GetInstance(AlarmSet.this).getLoginType());
				property.put("WarnStr", warnStr);
				ws.addWebServiceListener(AlarmSet.this);
				// SyncGet runs the request on this click's thread and calls onWebServiceReceive on
				// that thread before returning.
				ws.SyncGet(property);
			}
		});
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// The reply is plain text; only "1" counts as saved.
		if ("1".equals(result)) {
			String[] warnArray = warnStr.split("-");
			AppData.GetInstance(this).setAlarmAlert(Integer.parseInt(warnArray[0]) == 1);
			AppData.GetInstance(this).setAlertSound(Integer.parseInt(warnArray[1]) == 1);
			AppData.GetInstance(this).setAlertVibration(Integer.parseInt(warnArray[2]) == 1);
			// Builds the filter from fields 10, 4, 11 and 12 in that order, each inverted so a
			// checked type gives "0": with only box 4 unchecked the filter is "0100", and with the
			// default string it is "0000".
			AppData.GetInstance(this).setAlarmSet((Integer.parseInt(warnArray[10]) == 1 ? "0" : "1")
					+ (Integer.parseInt(warnArray[4]) == 1 ? "0" : "1")
					+ (Integer.parseInt(warnArray[11]) == 1 ? "0" : "1")
					+ (Integer.parseInt(warnArray[12]) == 1 ? "0" : "1"));
			AppData.GetInstance(this).setAlarmSet2(warnStr);
			Toast.makeText(this, R.string.saveSucess, 3000).show();
		} else {
			Toast.makeText(this, R.string.savefailed, 3000).show();
		}
	}
}
