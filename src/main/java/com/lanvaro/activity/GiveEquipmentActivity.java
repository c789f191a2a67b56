/*
 * Lists the current user's equipment in a pull-to-refresh list and lets them give one item to a
 * target user whose id and name come from the launching intent. Worker threads fetch the list or
 * send the gift, write results and messages into shared fields, then post runnables to a Handler
 * created on the main thread, so views are only touched there. A successful gift removes the item
 * from giftData, rebuilds the adapter and broadcasts the new count. A "refresh_personal_equitment"
 * broadcast reloads the list. initView must run before initData, because the load it starts posts
 * runnables that use the list views.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.EquipmentAdapter;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 赠送装备
 */
public class GiveEquipmentActivity extends BaseFragmentActivity {
	
	// dialog
	private ProgressDialog progressDialog;
	/**
	 * Written by the gift thread and read by showTip on the main thread; it is reset to empty at
	 * the start of each gift.
	 */
	private String errorMsg;

	/**
	 * Recipient id from the "tUserId" extra, 0 when the extra is absent; it goes to the adapter
	 * and to giveEquipment.
	 */
	private int tUserId;
	private String tUserName;

	private final static int PAGESIZE = 20;
	
	private User user;

	// gv_gift-显示装备列表的控件、adapter-展示装备列表的适配器、giftData-装备数据
	private ListView gv_gift;
	private EquipmentAdapter adapter;
	/**
	 * The fetch thread replaces this reference wholesale with the API result, and the gift thread
	 * removes given items from whatever list it then holds.
	 */
	private ArrayList<HashMap<String, Object>> giftData = null;
	
	private TextView tv_midTitle, tv_rightOperation;
	
	private Handler mHandler;
	
	// 下拉刷新的监控器
	private PullToRefreshListView mPullToRefreshListView;
	// 记录页码
	private int page = 1;
	// 记录异常信息
	private String excep = "";

	// 所属Activity
	private Activity mActivity;	
	
	/**
	 * 触发器：设置数据
	 */
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			// Builds a fresh adapter over the list giftData currently references instead of
			// notifying the old one, and stops the pull indicator.
			try{
				adapter = new EquipmentAdapter(mActivity, giftData, tUserId, tUserName);
				gv_gift.setOnItemClickListener(onItemClickListener);
				gv_gift.setAdapter(adapter);		
				mPullToRefreshListView.onRefreshComplete();
			}catch(Exception e){
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 触发器：异常操作
	 */
	Runnable exceptionRunnable = new Runnable() {
		public void run() {
			// Also ends the refresh indicator so a failed or empty load does not leave it
			// spinning.
			try{
				Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
				mPullToRefreshListView.onRefreshComplete();
			}catch(Exception e){
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 获取装备列表的子线程
	 */
	class GetGiftsThread extends Thread {
		@Override
		public void run() {
			// Both arguments of queryUserEquipment receive the logged-in user's id, and page is
			// not passed to the call.
			try {
				int userId;
				userId = LhbApplication.getInstance().getUserId();
				
				giftData = LhbApplication
						.getInstance().getUserApi().queryUserEquipment(userId, userId);
				// A null or empty result takes the error path and shows the prompt to buy
				// equipment instead of an empty list.
				if (giftData != null && giftData.size() > 0) {
					// 通过触发器添加数据
					mHandler.post(setAdapterRunnable);
				} else {
					excep = "您没有装备，赶紧去商店购买一个吧";
					mHandler.post(exceptionRunnable);
				}
			} catch (LhbException e) {
				excep = e.getDesc();
				LogUtil.d(this.getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				// Undoes the increment made by loadData(true) so the count stays as it was: page
				// 1, pull to refresh gives 2, a network failure brings it back to 1. The
				// LhbException branch keeps the increment.
				page = page - 1;
				excep = "网络不给力，请稍后再试";
				LogUtil.d(this.getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				page = page - 1;
				LogUtil.d(this.getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}

	/**
	 * 列表点击监听器（赠送）
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			try{
				// onRefresh sets adapter to null, so taps made while a reload is in progress are
				// ignored.
				if (adapter != null) {
					@SuppressWarnings("unchecked")
					final HashMap<String, Object> map = (HashMap<String, Object>) arg0
							.getItemAtPosition(arg2);
					// PropName is shown in the confirmation text together with tUserName.
					String name = (String) map.get("PropName");
					String desc = (String) map.get("PropDesc");
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("装备赠送");
					builder.setMessage("你确定要赠送<"+name+">给"+tUserName+"吗？");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the positive button sends the gift; the negative one
									// just closes the dialog.
									excute(map);
								}
							});

					builder.setNegativeButton("取消",	new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.show();	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * 定义触发器，用来显示提示
	 */
	Runnable showTip = new Runnable() {
		public void run() {
			try{
				// The dialog is dismissed only when it exists and is showing, so this also runs
				// after an early failure.
				if (progressDialog != null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
				}				

				Toast.makeText(mActivity, errorMsg,
						Toast.LENGTH_SHORT).show();
				// On success setAdapterRunnable was posted before this runnable, so the rebuilt
				// adapter is notified. If adapter is null, the empty catch swallows the exception.
				adapter.notifyDataSetChanged();								
			}catch(Exception e){}
		}
	};		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.equipment_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		initView();
		initData();
		viewAction();
	}
	
	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		try{
			// The receiver registered in initData is removed here. The try block keeps a failed
			// unregister from skipping the adapter release and super.onDestroy.
			unregisterReceiver(mEqReceiver);
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try{
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}			
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();	
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_list);
		gv_gift = mPullToRefreshListView.getRefreshableView();	
		
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("赠送装备");;		
		
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("商店");
		tv_rightOperation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, EquipmentActivity.class);
				startActivity(intent);				
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		// tUserName is null when its extra is missing, and it then appears as "null" in the
		// confirmation text.
		tUserId = getIntent().getIntExtra("tUserId", 0);
		tUserName = getIntent().getStringExtra("tUserName");
		
		IntentFilter eqFilter = new IntentFilter();
		eqFilter.addAction("refresh_personal_equitment");
		// Registered here and unregistered in onDestroy, so reloads triggered by other screens
		// reach this activity while it exists.
		registerReceiver(mEqReceiver, eqFilter);
		
		// Passing false leaves page at 1 for the first load.
		loadData(false);
	}

	private void viewAction() {
		// 下拉刷新业务
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing adapter blocks item taps, and the fresh list drops the old rows, until
				// the reload posts a new adapter.
				adapter = null;
				// 初始化装备列表
				giftData = new ArrayList<HashMap<String, Object>>();
				// 加载装备数据
				loadData(true);
			}
		});
	}	
	
	/**
	 * 加载装备数据
	 * 
	 * @param isNext
	 */
	public void loadData(boolean isNext) {
		
		try{
			if (isNext) {
				// Only pull-to-refresh passes true; the initial load and broadcast reloads leave
				// page unchanged.
				page += 1;
			}
			// 获得装备列表的子线程
			GetGiftsThread ggt = new GetGiftsThread();
			ggt.start();
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void excute(final HashMap<String, Object> map) {
		// A single progress dialog is created lazily and reused for every later gift.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		// 3、提示信息
		progressDialog.setMessage("正在执行...");
		progressDialog.show();

		// 4、执行
		new Thread() {
			public void run() {
				// Every outcome, including an exception, ends by posting showTip from the finally
				// block, which closes the progress dialog and toasts errorMsg.
				errorMsg = "";
				try {				
					int userId = LhbApplication.getInstance()
							.getUserId();
					// PropId is stored as a String in the row map. A non-numeric value throws
					// NumberFormatException, which the generic catch turns into "未知错误！".
					int propId=Integer.parseInt((String)map.get("PropId"));
					int res = LhbApplication.getInstance().getUserApi().giveEquipment(userId, tUserId, propId);

					// Any positive res counts as success and is also sent as the eqCount extra of
					// the "send_equipment_count" broadcast. A result of 0 or less with no
					// exception leaves errorMsg empty.
					if (res > 0) {
						errorMsg = "赠送成功！";
						//更新
						giftData.remove(map);	// 从集合中删除	
						mHandler.post(setAdapterRunnable);
						Intent intent = new Intent("send_equipment_count");
						intent.putExtra("userId", tUserId);
						intent.putExtra("eqCount", res);
						sendBroadcast(intent);
					}
				}catch (LhbException e) {
					errorMsg = e.getDesc();
				}catch (IOException e) {
					errorMsg = "你的网络不给力，请稍后再试！";
				} catch (Exception e) {
					errorMsg = "未知错误！";
					LogUtil.e("", "", e);
				}finally {
					// 5、完成，取消提示
					mHandler.post(showTip);
				}				
			}
		}.start();
	}		

	BroadcastReceiver mEqReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// The action is compared case-insensitively, and only this action triggers a
				// reload.
				if (intent.getAction().equalsIgnoreCase("refresh_personal_equitment")) {
					loadData(false);
				}					
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
}
