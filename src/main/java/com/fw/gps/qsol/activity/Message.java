/*
 * Shows the alarm messages as a list that grows one page at a time. Each request to the
 * GetWarnList web service asks for 30 records, and the next page is appended when the user scrolls
 * to the bottom. A long press asks for confirmation and then sends ClearExceptionMessageByID for
 * that alarm. Both kinds of reply arrive in onWebServiceReceive, which tells them apart by request
 * id. The inner adapter reads the shared list directly, and the load flag stops a new page request
 * while one is pending.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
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

/**
 * 消息
 * 
 */
public class Message extends Activity implements WebService.WebServiceListener {
	
	/** 报警信息列表 */
	private List<Alarm> list;
	/** 报警信息列表持有 */
	private ListView listView;
	/** 当前显示数据页码 */
	private int pageIndex = 1;
	/** 服务器数据最大页数 */
	private int pageCount;
	/** 最后可见项位置 */
	private int lastVisibleIndex;
	/** 适配器 */
	private MyListAdapter myListAdapter;
	/** 当前选择项 */
	private int selectItem = -1;
	/** 加载状态 */
	private boolean load = false;

	/**
	 * Builds the list and wires the scroll, refresh and long-press handlers, then asks for page 1.
	 * The adapter must exist before GetData, because every reply notifies it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Called after requestWindowFeature, because Android only accepts window features before
		// content is set.
		setContentView(R.layout.message);
		
		list = new LinkedList<Alarm>();
		// 报警信息列表
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// 去列表黑色背景
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Counts rows up to one past the last visible row. With firstVisibleItem 20 and 10
				// rows visible this gives 30, which equals the adapter count only when the 30th
				// and final row is on screen.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				// 当不滚动
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到最底部
					if (lastVisibleIndex == myListAdapter.getCount() && pageIndex < pageCount && !load) {
						// Runs only when scrolling is idle at the bottom, pages remain and no
						// request is pending. For example, resSize 45 gives pageCount 2, so page 2
						// is fetched once and no further page is asked for.
						pageIndex++;							
						GetData(); 
					}
					break;
				}
			}
		});
		
		// 刷新按钮
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh drops all rows and restarts at page 1. pageCount keeps its old value
				// until the new reply replaces it.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex = 1;							
				GetData(); 
			}
		});
		// 监听长按事件
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// Kept in a field because the reply handler removes this row only after the server
				// confirms the delete.
				selectItem = position;

				// 创建删除确认对话框
				AlertDialog.Builder db = new AlertDialog.Builder(Message.this)
						.setTitle(R.string.notice)
						.setMessage(R.string.sure_to_delete);

				db.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = db.create();
				// The confirm button sends the delete request with id 1, which onWebServiceReceive
				// handles as a delete reply rather than a page of data.
				alertDialog.setButton(Message.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebService ws = new WebService(Message.this, 1,
								true, "ClearExceptionMessageByID");
						HashMap<String, Object> property = new HashMap<String, Object>();
						// Login type 0 is identified by user id, and any other login type by the
						// selected device.
						if (AppData.GetInstance(Message.this).getLoginType() == 0)
							property.put("ID", AppData.GetInstance(Message.this)
									.getUserId());
						else 
							property.put("ID", AppData.GetInstance(Message.this).getSelectedDevice());
						property.put("TypeID", AppData.GetInstance(Message.this).getLoginType());
						property.put("ExceptionID",list.get(selectItem).id);
						ws.addWebServiceListener(Message.this);
						ws.SyncGet(property);
						
						dialog.dismiss();
					}});
				
				alertDialog.setButton2(Message.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				
				alertDialog.show();
				// Returns false, so the long press is reported as not consumed.
				return false;
			}
		});
		
		// First load, with pageIndex still at its initial value of 1.
		GetData();
	}
	
	/**
	 * 获得数据
	 */
	private void GetData() {
		// Marks a request as pending, so the scroll handler asks for no further page until a reply
		// clears the flag.
		load = true;
		// 在后台获取应用数据
		WebService ws = new WebService(Message.this, 0, true, "GetWarnList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", AppData.GetInstance(Message.this).getUserId());
		property.put("PageNo", pageIndex);
		// Page size 30, which matches the divisor used to derive pageCount from resSize.
		property.put("PageCount", 30);
		property.put("TypeID", 0);
		property.put("TimeZones", AppData.GetInstance(Message.this).getTimeZone());
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(Message.this);
		ws.SyncGet(property);
	}
	
	/**
	 * 接收返回数据
	 */
	@Override
	public void onWebServiceReceive(final String method, int id, final String result) {
		// Cleared for every reply, delete replies included, so any response allows paging again.
		load = false;
		// Request id 0 is the list query from GetData, and any other id is handled as the delete
		// reply.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					// Ceiling division: resSize 61 gives (61+29)/30 = 3 pages. resSize 0 gives 0,
					// so scrolling never requests another page.
					pageCount = (jsonObject.getInt("resSize") + 29) / 30;
					for (int i = 0, len = jsonArray.length(); i < len; i++) {
						JSONObject item = jsonArray.getJSONObject(i);

						Alarm alarm = new Alarm();
						alarm.id = item.getInt("id");
						alarm.time = item.getString("createDate");
						alarm.reTime = item.getString("deviceDate");
						alarm.deviceName = item.getString("name");
						alarm.alarmType = item.getString("warn");
						
						// Rows are appended, so each new page extends the list below the rows
						// already shown.
						list.add(alarm);						
					}
					myListAdapter.notifyDataSetChanged();
				} else if (state == 2002) {
					// State 2002 is shown as "no result", and the list is left as it was.
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A malformed body or a missing field ends up here and is reported the same way as
				// a server error.
				e.printStackTrace();
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		} else if (result.equals("1")) {
			// Removes the row chosen at the long press. Only the literal reply "1" counts as
			// success.
			list.remove(selectItem);
			selectItem = -1;
			myListAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, R.string.deleteFailed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 为每个列表项填充数据
	 * 
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Reads the shared list directly. Every change to list in this class is followed by
			// notifyDataSetChanged, which keeps the ListView in step with this count.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Alarm, so row data is always read from list.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 列表项
			RelativeLayout _rl;
			// Inflates a row only when no recycled one is given. A reused row has its text and
			// colour reset below, so nothing from its previous alarm stays visible.
			if (convertView == null) {
				_rl = (RelativeLayout) LayoutInflater
						.from(mContext)
						.inflate(R.layout.message_list_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}
			// 设备名称
			TextView deviceName = (TextView) _rl.findViewById(R.id.list_item_textView_Name);
			deviceName.setText(list.get(position).deviceName);
			// Read alarms are drawn in grey (96,96,96) and unread ones in black. The same rule is
			// repeated for each of the three text fields.
			if (list.get(position).read)
				deviceName.setTextColor(Color.rgb(96, 96, 96));
			else 
				deviceName.setTextColor(Color.rgb(0, 0, 0));
			// 报警类型
			TextView alarmType = (TextView) _rl.findViewById(R.id.list_item_textView_Status);
			alarmType.setText(list.get(position).alarmType);
			if (list.get(position).read)
				alarmType.setTextColor(Color.rgb(96, 96, 96));
			else 
				alarmType.setTextColor(Color.rgb(0, 0, 0));
			// 发送时间
			TextView time = (TextView) _rl.findViewById(R.id.list_item_textView_SendTime);
			time.setText(list.get(position).time);
			if (list.get(position).read)
				time.setTextColor(Color.rgb(96, 96, 96));
			else 
				time.setTextColor(Color.rgb(0, 0, 0));
			
			return _rl;
		}
	}
	
	/**
	 * Back is consumed; with no repeat it asks for confirmation, so held-down Back does not open
	 * the dialog repeatedly. Other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回事件
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Opens the exit confirmation.
			dialog();
		}
		
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 弹出对话框
	 */
	protected void dialog() {       
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);       
	    builder.setMessage(R.string.sure_to_exit);       
	    builder.setTitle(R.string.notice);        
	    builder.setPositiveButton(R.string.confirm,        
	            new android.content.DialogInterface.OnClickListener() {       
	                public void onClick(DialogInterface dialog, int which) {       
	                    dialog.dismiss();       
	                    
	                    // Ends the whole app process, not just this activity.
	                    android.os.Process.killProcess(android.os.Process.myPid());                       
	                }       
	            });       

	    builder.setNegativeButton(R.string.cancel,    
	            new android.content.DialogInterface.OnClickListener() {       
	                public void onClick(DialogInterface dialog, int which) {       
	                    dialog.dismiss();       
	                }       
	            });       
	    
	    builder.create().show();       
	}  
}
