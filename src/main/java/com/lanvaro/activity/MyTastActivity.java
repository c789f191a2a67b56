/*
 * Shows the user's tasks in two lists, finished and unfinished, and opens a dialog with a task's
 * detail when a row is tapped. init loads the task list on a background thread and reports back
 * through mHandle. It reads from the application's cache when the cache holds tasks, and asks the
 * user API otherwise. Message 0 makes setAdapter split the tasks into row maps and size each list
 * to its full height, while -1 shows the error text in place of the lists. The two adapters are
 * built once and released in onDestroy.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.MyTast;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 晋升
 *
 */
public class MyTastActivity extends NewCommonActivity {
	private ListView lv_finish, lv_unfinish;
	public Context mContext;
	private ArrayList<HashMap<String, Object>> finish_list, unfinish_list;
	private CommonAdapter finish_adapter, unfinish_adapter;
	private ArrayList<MyTast> tastlist;
	private TextView tv_error;
	private ScrollView sv_list;
	private String msgTip;
	private TextView tv_title;
	private ProgressBar progressbar;

	/**
	 * Created with the activity, so the loader thread's messages are handled on that thread. A
	 * what of 0 means tastlist is filled, and a what of -1 carries the error text in obj.
	 */
	private Handler mHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setAdapter();
				progressbar.setVisibility(View.GONE);
				break;
			case -1:
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setText((String) msg.obj);
				sv_list.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * The layout is set before the base-class setup, which reports failure by returning false. On
	 * failure a toast is shown and the activity closes without looking up any views.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();
		setContentView(R.layout.common_activity);
		mContext = this;
		boolean isCreated = super.onCreate(b, this, R.layout.mytast_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			lv_finish = (ListView) findViewById(R.id.lv_finish);
			lv_unfinish = (ListView) findViewById(R.id.lv_unFinish);
			finish_list = new ArrayList<HashMap<String, Object>>();
			unfinish_list = new ArrayList<HashMap<String, Object>>();
			tv_error = (TextView) findViewById(R.id.tv_error);
			sv_list = (ScrollView) findViewById(R.id.sv_list);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("晋升");
			progressbar = (ProgressBar) findViewById(R.id.progressbar);
			init();
		}
	}

	@Override
	public void onDestroy() {
		// Each adapter is released and nulled. Any failure is only logged, so super.onDestroy
		// still runs.
		try {
			if (finish_adapter != null) {
				finish_adapter.release();
				finish_adapter = null;
			}
			if (unfinish_adapter != null) {
				unfinish_adapter.release();
				unfinish_adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		super.onDestroy();
	}

	/**
	 * 加载任务列表
	 */
	public void init() {
		progressbar.setVisibility(View.VISIBLE);
		// The fetch runs off the main thread, and only tastlist and one message go back to
		// mHandle.
		new Thread() {
			public void run() {
				int userId = LhbApplication.getInstance().getUserId();
				Message msg = new Message();
				try {
					// A cached list is reused only when it has at least one task. A null or empty
					// cache leads to a query for the current user, and the result is stored in the
					// cache.
					if (LhbApplication.getInstance().getMyTastList() != null
							&& LhbApplication.getInstance().getMyTastList()
									.size() > 0) {
						tastlist = LhbApplication.getInstance().getMyTastList();
					} else {
						tastlist = LhbApplication.getInstance().getUserApi()
								.queryMyTast(userId);
						LhbApplication.getInstance().setMyTastList(tastlist);
					}

					msg.what = 0;

				} catch (IOException e) {
					// Each catch sets what to -1 and returns, but the finally block still runs, so
					// every path sends exactly one message.
					msg.what = -1;
					msg.obj = "您的网络不给力，请稍后再试！";
					LogUtil.d(this.getClass().getName(), "", e);
					return;
				} catch (LhbException e) {
					msg.what = -1;
					msg.obj = e.getDesc();
					LogUtil.d(this.getClass().getName(), "", e);
					return;
				} catch (Exception e) {
					msg.what = -1;
					LogUtil.d(this.getClass().getName(), "", e);
					return;
				} finally {
					mHandle.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * 设置适配器
	 */
	public void setAdapter() {
		try {
			// Rows are appended to finish_list or unfinish_list, the lists the adapters are built
			// on. A null or empty tastlist adds no rows, but the adapters are still set.
			if (tastlist != null && tastlist.size() > 0) {
				for (MyTast mt : tastlist) {
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", mt.getTitle());
					map.put("desc", mt.getDesc());
					map.put("detail", mt.getDetail());
					try {
						// The image field is used as an index into the icon table for the task's
						// status, with entry 0 as the fallback. For a finished task with image "3"
						// and a 5-entry table, entry 3 is used, while "0", "-2" or "7" all pick
						// entry 0.
						int icon = Integer.valueOf(mt.getImage());
						if (mt.isStatus()) {
							if (icon > 0
									&& icon < LhbConstant.TASK_FINISHED.length) {
								map.put("pic", LhbConstant.TASK_FINISHED[icon]);
							} else {
								map.put("pic", LhbConstant.TASK_FINISHED[0]);
							}
						} else {
							if (icon > 0
									&& icon < LhbConstant.TASK_UNFINISHED.length) {
								map.put("pic",
										LhbConstant.TASK_UNFINISHED[icon]);
							} else {
								map.put("pic",
										LhbConstant.TASK_UNFINISHED[0]);
							}
						}
					} catch (Exception e) {
						// A non-numeric image makes Integer.valueOf throw, so the default
						// icon for the task's status is used.
						if (mt.isStatus()) {
							map.put("pic", LhbConstant.TASK_FINISHED[0]);
						} else {
							map.put("pic", LhbConstant.TASK_UNFINISHED[0]);
						}
						LogUtil.d(this.getClass().getName(), "", e);
					}
					if (mt.isStatus()) {
						finish_list.add(map);
					} else {
						unfinish_list.add(map);
					}
				}
			}
			// Adapters are created only on the first call; later calls reuse them with the same
			// backing lists.
			if (finish_adapter == null) {
				finish_adapter = new com.lanvaro.component.CommonAdapter(mContext,
						finish_list, R.layout.mytast_activity_item,
						new String[] { "title", "desc", "pic" }, new int[] {
								R.id.tv_title, R.id.tv_desc, R.id.iv_tast },
						R.layout.mytast_activity_item);
			}
			if (unfinish_adapter == null) {
				unfinish_adapter = new com.lanvaro.component.CommonAdapter(
						mContext, unfinish_list,
						R.layout.mytast_activity_item, new String[] { "title",
								"desc", "pic" }, new int[] { R.id.tv_title,
								R.id.tv_desc, R.id.iv_tast },
						R.layout.mytast_activity_item);
			}
			lv_finish.setAdapter(finish_adapter);
			lv_unfinish.setAdapter(unfinish_adapter);
			// A list with rows gets a fixed height so every row shows at once inside the scroll
			// view. The height is one measured row plus the divider, times the row count: a 60 px
			// row, 1 px divider and 4 rows give 244 px. The click listener is attached only here,
			// so an empty list gets none.
			if (finish_adapter.getCount() > 0) {
				// 需要手动测量一下列表项的高度。
				View listItem = finish_adapter.getView(0, null, lv_finish);
				// Passing 0 for both specs means unspecified size, so the row reports its natural
				// height.
				listItem.measure(0, 0);
				int listItemHeight = listItem.getMeasuredHeight();
				// 计算ListView的总高度
				int listviewHeight = (lv_finish.getDividerHeight() + listItemHeight)
						* finish_list.size();
				lv_finish.getLayoutParams().height = listviewHeight;
				lv_finish.setOnItemClickListener(onItemClickListener);
			}
			// The unfinished list is sized the same way, from its own row count.
			if (unfinish_adapter.getCount() > 0) {
				// 需要手动测量一下列表项的高度。
				View listItem = unfinish_adapter
						.getView(0, null, lv_unfinish);
				listItem.measure(0, 0);
				int listItemHeight = listItem.getMeasuredHeight();
				// 计算ListView的总高度
				int listviewHeight = (lv_unfinish.getDividerHeight() + listItemHeight)
						* unfinish_list.size();
				lv_unfinish.getLayoutParams().height = listviewHeight;
				lv_unfinish.setOnItemClickListener(onItemClickListener);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	/**
	 * Serves both lists. The tapped row's map gives the dialog title and the detail text, which is
	 * stored in the map but not bound to any row view.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				AlertDialog.Builder buidler = new AlertDialog.Builder(mContext);
				buidler.setTitle("" + map.get("title"));
				buidler.setMessage("" + map.get("detail"));
				// The button only dismisses the dialog; its listener does nothing else.
				buidler.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				buidler.show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

}
