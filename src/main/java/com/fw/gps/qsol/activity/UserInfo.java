/*
 * Shows the logged-in user's profile and lets the user edit the name, contact and phone. onCreate
 * sends a GetUserInfo request with id 0, and its reply fills both the read-only text views and the
 * hidden edit fields. The save button toggles isEdit: the first press swaps in the edit fields,
 * and the second sends UpdateUserInfo with id 1. Both replies arrive in onWebServiceReceive, which
 * uses the id to tell them apart. A successful update copies the edited values back into the text
 * views and returns to display mode.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息界面
 */
public class UserInfo extends Activity implements WebService.WebServiceListener {

	/**
	 * False while the text views are shown and true while the edit fields are shown; the save
	 * button and a successful update reply are the only places that change it.
	 */
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView( R.layout.userinfo);

		// 单击[返回键]
		findViewById( R.id.button_back).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UserInfo.this.finish();
							}
						});

		// 单击[保存]
		findViewById( R.id.button_save).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!isEdit) { // 切换到编辑状态
									UserInfo.this.findViewById(R.id.textView_customername).setVisibility(View.GONE);
									UserInfo.this.findViewById(R.id.textView_contact).setVisibility(View.GONE);
									UserInfo.this.findViewById(R.id.textView_contactphone).setVisibility(View.GONE);
									UserInfo.this.findViewById(R.id.et_customername).setVisibility(View.VISIBLE);
									UserInfo.this.findViewById(R.id.et_contact).setVisibility(View.VISIBLE);
									UserInfo.this.findViewById(R.id.et_contactphone).setVisibility(View.VISIBLE);
									isEdit = true;
									// The button's image changes to signal that the next press
									// saves.
									findViewById( R.id.button_save).setBackgroundResource(R.drawable.save);
								} else { // 保存修改
									WebService ws = new WebService(UserInfo.this, 1,(String) UserInfo.this.getResources().getText(R.string.loading),"UpdateUserInfo");
									// 构造参数
									HashMap<String, Object> property = new HashMap<String, Object>();
									property.put("UserID", AppData.GetInstance(UserInfo.this).getUserId());
									property.put("UserName", ((EditText)UserInfo.this.findViewById(R.id.et_customername)).getText().toString().trim());
									property.put("Phone", ((EditText)UserInfo.this.findViewById(R.id.et_contactphone)).getText().toString().trim());
									property.put("Contact", ((EditText)UserInfo.this.findViewById(R.id.et_contact)).getText().toString().trim());
									// Email and Address are always sent empty, since this screen
									// has no fields for them.
									property.put("Email", "");
									property.put("Address", "");
									ws.addWebServiceListener(UserInfo.this);
									ws.SyncGet(property);
								}
							}
						});

		WebService ws = new WebService(this, 0,(String) getResources().getText(R.string.loading), "GetUserInfo");
		// 构造参数
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		// The time zone goes only with the initial fetch, not with the update.
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * 得到webservice相关返回值，并对其解析
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {

			JSONObject jsonObject = null;
			// id 0 is the initial GetUserInfo reply and id 1 is the UpdateUserInfo reply.
			if (id == 0) {
				jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				// A state of 0 means the profile was found; the same values feed both the text
				// views and the edit fields, so editing starts from the current data.
				if (state == 0) {
					((TextView)this.findViewById(R.id.textView_customername)).setText(jsonObject.getString("name"));
					((TextView)this.findViewById(R.id.textView_username)).setText(jsonObject.getString("loginName"));
					((TextView)this.findViewById(R.id.textView_contact)).setText(jsonObject.getString("contact"));
					((TextView)this.findViewById(R.id.textView_contactphone)).setText(jsonObject.getString("phone"));
					((EditText)this.findViewById(R.id.et_customername)).setText(jsonObject.getString("name"));
					((EditText)this.findViewById(R.id.et_contact)).setText(jsonObject.getString("contact"));
					((EditText)this.findViewById(R.id.et_contactphone)).setText(jsonObject.getString("phone"));
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} else if (id == 1) {
				// The update reply is compared as a plain string rather than parsed as JSON, and
				// only "1" counts as success. On failure the screen stays in edit mode, so the
				// user can retry.
				if (result.equals("1")) {
					((TextView)this.findViewById(R.id.textView_customername)).setText( ((EditText)this.findViewById(R.id.et_customername)).getText().toString().trim());
					((TextView)this.findViewById(R.id.textView_contact)).setText(((EditText)this.findViewById(R.id.et_contact)).getText().toString().trim());
					((TextView)this.findViewById(R.id.textView_contactphone)).setText(((EditText)this.findViewById(R.id.et_contactphone)).getText().toString().trim());
					this.findViewById(R.id.textView_customername).setVisibility(View.VISIBLE);
					this.findViewById(R.id.textView_contact).setVisibility(View.VISIBLE);
					this.findViewById(R.id.textView_contactphone).setVisibility(View.VISIBLE);
					this.findViewById(R.id.et_customername).setVisibility(View.GONE);
					this.findViewById(R.id.et_contact).setVisibility(View.GONE);
					this.findViewById(R.id.et_contactphone).setVisibility(View.GONE);
					findViewById( R.id.button_save).setBackgroundResource(R.drawable.edit);
					isEdit = false;
					Toast.makeText(this, R.string.saveSucess, 3000).show();
				} else {
					Toast.makeText(this, R.string.savefailed, 3000).show();
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is only printed; the screen keeps whatever it was showing and gives
			// no message.
			e.printStackTrace();
		}
	}
}
