/*
 * Lets the user pick a track span and starts DeviceHistoryView with its start and end as text.
 * Today and yesterday cover a whole day, 00:00 to 23:59, taken from the phone's default calendar.
 * The custom choice joins four picker-filled fields and rejects the span when any field is empty
 * or the start is later than the end. The fields can only be filled by the pickers, which write
 * zero-padded text, and that fixed width is what lets a plain string comparison stand in for
 * comparing times.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.qsol.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks the span of the selected device's track (today, yesterday or a custom span) and opens
 * DeviceHistoryView with "start" and "end" as "yyyy-MM-dd HH:mm".
 */
public class DeviceHistory extends Activity {

	private RadioButton radioButton_today, radioButton_yesterday, radioButton_customer;
	private EditText editText_startdate, editText_starttime, editText_enddate, editText_endtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
		radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
		radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer);
		// Today is preselected, so pressing the button without another choice shows today's track.
		radioButton_today.setChecked(true);

		editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		editText_starttime = (EditText) findViewById(R.id.mychildhistory_editText_starttime);
		editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
		editText_endtime = (EditText) findViewById(R.id.mychildhistory_editText_endtime);
		// The fields cannot take focus, so a tap only opens the date or time picker.
		setDateField(editText_startdate);
		setTimeField(editText_starttime);
		setDateField(editText_enddate);
		setTimeField(editText_endtime);

		findViewById(R.id.mychildhistory_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String start, end;
				// Checked first; when the custom choice is off, the span is today unless yesterday
				// is checked.
				if (radioButton_customer.isChecked()) {
					if (editText_startdate.getText().length() == 0
							|| editText_starttime.getText().length() == 0
							|| editText_enddate.getText().length() == 0
							|| editText_endtime.getText().length() == 0) {
						Toast.makeText(DeviceHistory.this, R.string.waring_time, 3000).show();
						return;
					}
					start = editText_startdate.getText().toString() + " " + editText_starttime.getText().toString();
					end = editText_enddate.getText().toString() + " " + editText_endtime.getText().toString();
					// Both are fixed-width "yyyy-MM-dd HH:mm", so text order is time order.
					if (start.compareTo(end) > 0) {
						Toast.makeText(DeviceHistory.this, R.string.waring_start_time_is_after_end, 3000).show();
						return;
					}
				} else {
					Calendar calendar = Calendar.getInstance();
					if (radioButton_yesterday.isChecked())
						calendar.add(Calendar.DATE, -1);
					String day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
					start = day + " 00:00";
					end = day + " 23:59";
				}
				Intent intent = new Intent();
				intent.setClass(DeviceHistory.this, DeviceHistoryView.class);
				intent.putExtra("start", start);
				intent.putExtra("end", end);
				startActivity(intent);
			}
		});
	}

	private void setDateField(final EditText editText) {
		editText.setCursorVisible(false);
		// With focus off in both modes a tap delivers a click instead of opening the keyboard, so
		// the text only ever comes from the picker.
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(DeviceHistory.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months count from zero, hence the +1; the padding keeps every
						// date ten characters wide.
						editText.setText(String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private void setTimeField(final EditText editText) {
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each picker opens at the current date or time, not at the value already in the
				// field.
				Calendar calendar = Calendar.getInstance();
				new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// The true above selects a 24-hour picker, so hours run 0 to 23 and sort
						// correctly as two-digit text.
						editText.setText(String.format("%02d:%02d", hourOfDay, minute));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		});
	}
}
