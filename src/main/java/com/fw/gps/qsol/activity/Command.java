/*
 * Shows the command history of the selected device page by page and lets the user send four device
 * commands, each button enabled only by a permission flag from AppData. Every WebService reply
 * comes back through onWebServiceReceive, whose Type argument separates a list page (0), the
 * acceptance of a sent command (1) and a response poll (2). An accepted command opens a modal wait
 * dialog, starts a 50 s fallback timer and polls GetResponse up to three times through
 * getResponseHandler. A confirmed response closes the dialog and reloads the list from page 1
 * through getListHandler.
 */
package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.qsol.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command extends Activity implements WebService.WebServiceListener{

	private Button button_setfence, button_removefence, button_oilon, button_oiloff;
	/**
	 * Rows of every page loaded so far, appended in server order and read directly by the adapter;
	 * cleared before a reload from page 1.
	 */
	private List<JSONObject> list;
	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Position one past the last row on screen, refreshed on every scroll event and compared with
	 * the adapter count when scrolling stops.
	 */
	private int lastVisibleIndex;// 最后一个可见项的位置
	private int pageIndex = 1;// 页索引 从1开始
	/**
	 * Total pages, derived from resSize in the last list reply; it stays 0 until the first page
	 * arrives, which blocks paging until then.
	 */
	private int pageCount;
	private int selectItem = -1;
	/**
	 * True from GetData until the next reply of any type, so the scroll listener does not request
	 * another page while one is pending.
	 */
	private boolean load = false;
	Timer timer;// 倒计时
	/**
	 * Set when the wait dialog is built and nulled when it is dismissed; the timeout task checks
	 * it to decide whether to show its toast.
	 */
	private ProgressDialog loadingProgressDialog;// 锁屏对话框
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command);

		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);// 透明缓存色

		listView.setTextFilterEnabled(true);
		// 滚动监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible row 22 with 8 rows on screen gives 30, equal to the count
				// after one full page, so the list bottom is reached.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 滚动时
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 停止
					// Loads the next page only when the bottom row is visible, more pages remain
					// and no request is pending; with pageCount 3 this fetches pages 2 and 3 and
					// then stops.
					if (lastVisibleIndex == myListAdapter.getCount()
							&& pageIndex < pageCount && !load) {
						pageIndex++;
						GetData();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 拖动
					break;
				default:
					break;
				}
			}
		});

		findViewById(R.id.button_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Empties the rows before the reply arrives, so page 1 replaces the old
						// content instead of being appended to it.
						list.clear();
						myListAdapter.notifyDataSetChanged();
						pageIndex = 1;
						GetData();
					}
				});

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Command.this.finish();
					}
				});
		button_setfence = (Button) findViewById(R.id.button_setfence);
		button_removefence = (Button) findViewById(R.id.button_removefence);
		button_oilon = (Button) findViewById(R.id.button_oilon);
		button_oiloff = (Button) findViewById(R.id.button_oiloff);
		
		button_setfence.setEnabled(false);
		button_removefence.setEnabled(false);
		button_oilon.setEnabled(false);
		button_oiloff.setEnabled(false);	
		
		// The permission string is read as four dash-separated numeric flags, where a 1 enables
		// its button: "1-0-1-0" enables oil-off and set-fence and leaves the other two disabled.
		if (AppData.GetInstance(Command.this).getCommand().length() > 0) {
			String[] CommandPermission = AppData.GetInstance(Command.this)
					.getCommand().split("-");

			if (Integer.parseInt(CommandPermission[0]) == 1) {// 断油
				button_oiloff.setEnabled(true);
			}
			if (Integer.parseInt(CommandPermission[1]) == 1) {// 复油
				button_oilon.setEnabled(true);
			}
			if (Integer.parseInt(CommandPermission[2]) == 1) {// 设防
				button_setfence.setEnabled(true);
			}
			if (Integer.parseInt(CommandPermission[3]) == 1) {// 撤防
				button_removefence.setEnabled(true);
			}						
		}	
		
		button_setfence
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type 1 routes the reply to the command-acceptance branch of
						// onWebServiceReceive; the four command buttons build the same request and
						// differ only in the CommandType code, here "SF".
						WebService ws = new WebService(
								Command.this,
								1,Command.this.getResources().getString(R.string.command_sending),
										"SendCommandByAPP");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("SN", "");
						map.put("Paramter", "");
						map.put("DeviceID", AppData.GetInstance(Command.this)
								.getSelectedDevice());
						map.put("Model", 0);						
						map.put("CommandType", "SF");	
						ws.addWebServiceListener(Command.this);
						ws.SyncGetReturnByThread(map);

					}
				});

		button_removefence
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WebService ws = new WebService(
								Command.this,
								1,Command.this.getResources().getString(R.string.command_sending),
										"SendCommandByAPP");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("SN", "");
						map.put("Paramter", "");
						map.put("DeviceID", AppData.GetInstance(Command.this)
								.getSelectedDevice());						
						map.put("CommandType", "CF");	
						map.put("Model", 0);	
						ws.addWebServiceListener(Command.this);
						ws.SyncGetReturnByThread(map);

					}
				});

		button_oilon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebService ws = new WebService(
						Command.this,
						1,Command.this.getResources().getString(R.string.command_sending),
								"SendCommandByAPP");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("SN", "");
				map.put("Paramter", "");
				map.put("DeviceID", AppData.GetInstance(Command.this)
						.getSelectedDevice());						
				map.put("CommandType", "HFY");
				map.put("Model", 0);					
				ws.addWebServiceListener(Command.this);
				ws.SyncGetReturnByThread(map);

			}
		});

		button_oiloff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebService ws = new WebService(
						Command.this,
						1,Command.this.getResources().getString(R.string.command_sending),
								"SendCommandByAPP");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("SN", "");
				map.put("Paramter", "");
				map.put("DeviceID", AppData.GetInstance(Command.this)
						.getSelectedDevice());						
				map.put("CommandType", "DY");
				map.put("Model", 0);						
				ws.addWebServiceListener(Command.this);
				ws.SyncGetReturnByThread(map);

			}
		});	
			
		GetData();		
	}

	// 获取数据
	private void GetData() {
		// Set before the request so scroll events during it cannot start a second page fetch.
		load = true;
		WebService ws = new WebService(this,
				0, true, "GetCommandList");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SN", "");
		map.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());		
		// Pages count from 1 and hold 30 rows; the same 30 is used in onWebServiceReceive to
		// derive pageCount.
		map.put("PageNo", pageIndex);
		map.put("PageCount", 30);		
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String WebServiceMethod, int Type,
			String strResult) {
		// Cleared for every reply type, including command and poll replies, not only list pages.
		load = false;
		if (Type == 0) {
			try {				
				JSONObject jsonObject = new JSONObject(strResult);

				int State = jsonObject.getInt("state");

				if (State == 0) {
					JSONArray commandArray = jsonObject.getJSONArray("commandArr");
					// Ceiling division by the page size: resSize 61 gives (61 + 29) / 30 = 3
					// pages, 60 gives 2 and 0 gives 0, so scrolling never asks beyond the last
					// page.
					pageCount = (jsonObject.getInt("resSize") + 30 - 1) / 30;
					int length = commandArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject1 = commandArray.getJSONObject(i);
						list.add(jsonObject1);
					}
					myListAdapter.notifyDataSetChanged();

				} else if (State == 2002) {
					Toast.makeText(this, R.string.no_result,
							3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror,
							3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (Type == 1) {// 下發命令ID
			if (strResult.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist,
						3000).show();
			} else if (strResult.equals("-2")) {
				Toast.makeText(this, R.string.device_offline,
						3000).show();
			} else if (strResult.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed,
						3000).show();		
			} else if (strResult.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid,
						3000).show();
			} else {
				// The wait dialog cannot be cancelled by the user, so it stays until a poll result
				// or the timer dismisses it.
				loadingDialogHandler.sendEmptyMessage(0);
				// A timer left from an earlier command is cancelled so only one 50 s deadline
				// runs.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				timer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// 超时后取消等待回应对话框
								Looper.prepare();// 子线程
								// The task runs on the Timer thread, so it prepares a looper there
								// for the toast and the quit handler; a null dialog means a poll
								// already ended the wait, so no timeout toast is shown.
								if (loadingProgressDialog != null) {
									Toast.makeText(Command.this,
											R.string.commandsendtimeout,
											3000).show();
									loadingDialogDismissHandler.sendEmptyMessage(0);
								}
								timer = null;
								// Looper.loop blocks until this runnable quits it 3.5 s later,
								// which lets the task and its Timer thread finish.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										Looper.myLooper().quit();
									}
								}, 3500);
								Looper.loop();// 进入loop中
							}
						}, 50 * 1000);
				// Counts the poll being scheduled now; with the limit of 3 below, polls go out
				// about 5, 10 and 15 s after acceptance plus reply time, well inside the 50 s
				// timer.
				getResponseTimes = 1;
				commandId = Integer.parseInt(strResult);
				// The first status poll goes 5 s later, giving the device time to answer; no
				// thread waits for it.
				getResponseHandler.sendEmptyMessageDelayed(0, 5 * 1000);
			}
		} else if (Type == 2) {// 下發命令返回結果
			try {				
				JSONObject jsonObject = new JSONObject(strResult);

				int State = jsonObject.getInt("state");

				if (State == 0) {
					int isResponse = jsonObject.getInt("isResponse");

					if (isResponse == 0) {//未回應						
						// A count of 1 or 2 schedules another poll; at 3 the wait ends with the
						// timeout message, so at most three polls run per command.
						if (getResponseTimes < 3) {// 循环调用 不超过3次
							getResponseTimes++;
							// Same 5 s pause between polls, again as a delayed message.
							getResponseHandler.sendEmptyMessageDelayed(0, 5 * 1000);
						} else {
							Toast.makeText(this, R.string.commandsendtimeout,
									3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {
						// A response ends the wait: toast, stop the fallback timer, close the
						// dialog and reload the list so the new status shows.
						Toast.makeText(this, R.string.commandsendsuccess,
								3000).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						getListHandler.sendEmptyMessage(0);
					}
				} else if (State == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result,
							3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror,
							3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// This path closes the dialog without cancelling the timer; since the dialog is
				// then null, the timer's task shows no toast when it fires.
				loadingDialogDismissHandler.sendEmptyMessage(0);
				Toast.makeText(this, R.string.getdataerror,
						Toast.LENGTH_LONG).show();
			}			
		}
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen ends the wait: no timeout toast, no further poll.
		if (timer != null) {
			timer.cancel();
		}
		// Every poll message uses what 0, so this drops a poll still waiting in the queue.
		getResponseHandler.removeMessages(0);
		super.onDestroy();
	}

	private Handler loadingDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Command.this);
				loadingProgressDialog.setMessage(Command.this.getResources()
						.getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// 顯示
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handlers created as fields bind to the looper of the thread constructing the activity, the
	 * main thread, so the Timer task can close the dialog through this one.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The null check makes a second dismiss request, such as a poll result and the
				// timer both ending the wait, do nothing.
				if (loadingProgressDialog != null) {
					// 關閉ProgressDialog
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Polls sent for the current command; reset to 1 on each acceptance.
	 */
	private int getResponseTimes;
	private int commandId;
	// 获取回应的线程
	private Handler getResponseHandler = new Handler() {
		// Each message sends one GetResponse request with Type 2, whose reply lands in the Type 2
		// branch and may schedule the next message.
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Command.this, 2, false,
						"GetResponse");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("CommandID", commandId);
				map.put("TimeZones",
						AppData.GetInstance(Command.this).getTimeZone());
				ws.addWebServiceListener(Command.this);
				ws.SyncGetReturnByThread(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 更新命令列表
	private Handler getListHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex = 1;
				GetData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads rows straight from list; getItem and getItemId both return the position, so callers
	 * get an index, not the row.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		// 繼承BaseAdapter必須實現的四個方法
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

			RelativeLayout rl;
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				rl = (RelativeLayout) mInflater.inflate(
						R.layout.command_list_item, parent, false);
			} else {

				rl = (RelativeLayout) convertView;
			}

			TextView Name = (TextView) rl
					.findViewById(R.id.list_item_textView_Name);
			TextView Status = (TextView) rl
					.findViewById(R.id.list_item_textView_Status);
			TextView SendTime = (TextView) rl
					.findViewById(R.id.list_item_textView_SendTime);
			TextView ReTime = (TextView) rl
					.findViewById(R.id.list_item_textView_ReTime);
			TextView ReText = (TextView) rl
					.findViewById(R.id.list_item_textView_Command);
			try {
				Name.setText(list.get(position).getString("commandName"));
				SendTime.setText(Command.this.getResources().getString(
						R.string.sendtime)+":"+list.get(position).getString("sendDate"));
				// An empty responseDate clears the field so a reused row shows no old time.
				if(list.get(position).getString("responseDate").length()>0)
				{
					ReTime.setText(Command.this.getResources().getString(
							R.string.responsetime)+":"+list.get(position).getString("responseDate"));
				}
				else
				{
					ReTime.setText("");
				}
				
				// Status order: answered wins, then sent, otherwise waiting to be sent.
				if(list.get(position).getInt("isResponse")==1)
				{
					Status.setText(R.string.commandsendsuccess);
				}else
				{
					if(list.get(position).getInt("isSend")==1)
					{
						Status.setText(R.string.commandsending);
					}else
					{
						Status.setText(R.string.commandwaitsend);
					}				
				}
				
				// The response text line is removed from the layout when empty and shown
				// otherwise.
				if(list.get(position).getString("responseText").length()>0)
				{
					ReText.setVisibility(View.VISIBLE);
					ReText.setText(list.get(position).getString("responseText"));
				}else
				{
					ReText.setVisibility(View.GONE);			
				}
				
			} catch (JSONException e) {
				// A missing key stops filling at that field, and the row is returned with the
				// fields set so far.
				e.printStackTrace();			
			}		
			return rl;
		}
	}
}
