/*
 * Lists the current user's equipment in a pull-to-refresh list and lets the user choose one to
 * equip. onCreate sets the layout, then initView wires the title and a "商店" button that opens
 * EquipmentActivity. initData registers the refresh_personal_equitment receiver and starts the
 * first load, and viewAction hooks up pull-to-refresh. Each load runs GetGiftsThread in the
 * background; it replaces giftData and posts setAdapterRunnable or exceptionRunnable to mHandler,
 * so views are touched only on the main thread. Picking a row asks for confirmation, then excute
 * calls setEquipment on another thread, updates the UseState flags in the shared row maps and
 * posts showTip.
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

public class MyEquipmentActivity extends BaseFragmentActivity{
	private Activity mActivity;
	private Handler mHandler;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView gv_gift;
	private TextView tv_rightOperation ;
	private User user;
	
	/**
	 * Read from the "tUserId" extra and 0 when it is absent.
	 */
	private int tUserId;
	
	/**
	 * Rows shared between threads: GetGiftsThread replaces the list, while the adapter and excute
	 * read and change its maps.
	 */
	private ArrayList<HashMap<String, Object>> giftData = null;
	private EquipmentAdapter adapter; 
	/**
	 * Starts at 1, goes up on loadData(true) and down again when a load fails with IOException or
	 * an unexpected exception, so a failed pull-to-refresh goes back from 2 to 1.
	 */
	private int page = 1;
	private static final int PAGESIZE = 20;
	/**
	 * Written by the background thread just before exceptionRunnable is posted, and read by that
	 * runnable.
	 */
	private String excep = "";
	
	private ProgressDialog progressDialog;
	/**
	 * Reset and filled by excute's thread, then shown by showTip.
	 */
	private String errorMsg;
	private TextView tv_midTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.equipment_activity);	
		// The layout is set before the parent's onCreate runs; initView depends on both having
		// finished.
		super.onCreate(savedInstanceState,this);
		mActivity = this;
		initView();
		initData();
		viewAction();
	}
	@Override
	protected void onDestroy(){
		try{
			if (adapter != null){
				adapter.release();
				adapter = null;
			}
			// Inside the try, so an exception from releasing the adapter or unregistering is
			// logged and super.onDestroy still runs.
			unregisterReceiver(mEqReceiver);
		} catch(Exception e){
			LogUtil.d( this.getClass().getName(),"", e );
		}
		super.onDestroy();
	}
	private void initView(){
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_list);
		gv_gift = mPullToRefreshListView.getRefreshableView();
		tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("我的装备");
		tv_rightOperation = (TextView)findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("商店");
		tv_rightOperation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent= new Intent();
		    	intent.setClass(mActivity, EquipmentActivity.class);
		    	startActivity(intent);
			}
		});
	
	}
	private void initData(){
		mHandler = new Handler();
		giftData = new  ArrayList<HashMap<String,Object>>();
		tUserId = getIntent().getIntExtra("tUserId", 0);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_personal_equitment");
		// The receiver is registered before the first load, so a refresh broadcast reloads with
		// isNext false and leaves page unchanged.
		registerReceiver(mEqReceiver, filter);
		
		loadData(false);
	}
	
	private void viewAction(){
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Dropping the adapter makes row clicks do nothing until setAdapterRunnable builds
				// a new one over the reloaded data.
				adapter = null;
				giftData = new  ArrayList<HashMap<String,Object>>();
				loadData(true); // 是否分页
			}
			
		});
	}

	public void loadData(boolean isNext){
		try{
			if(isNext){
				page++;
			}
			GetGiftsThread ggt = new GetGiftsThread();
			ggt.start();
		}catch(Exception e){
			LogUtil.d( this.getClass().getName(),"", e );
		}
	}
	class GetGiftsThread extends Thread{
		public void run() {
			try{
				int userId = LhbApplication.getInstance().getUserId();
				// The logged-in user's id is passed for both arguments, and the result replaces
				// giftData.
				giftData = LhbApplication.getInstance().getUserApi().queryUserEquipment(userId, userId);
				
				// A null or empty result shows the "no equipment" toast and leaves the list as it
				// was.
				if (giftData != null && giftData.size() > 0){
					mHandler.post(setAdapterRunnable);
				} else {
					excep = "您没有装备，赶紧去商店购买一个吧";
					mHandler.post(exceptionRunnable);
				}
			}catch(LhbException e){
				// A server-side LhbException shows the server's description and leaves page
				// untouched; the two catches below also decrement it.
				excep = e.getDesc() ;
				LogUtil.d( this.getClass().getName(),"", e );
				mHandler.post(exceptionRunnable);
			}catch(IOException e){
				page--;
				excep = "网络不给力，请稍后再试";
				LogUtil.d( this.getClass().getName(),"", e );
				mHandler.post(exceptionRunnable);
			}catch(Exception e){
				page--;
				LogUtil.d( this.getClass().getName(),"", e );
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		
		}
	}
	
	
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
		   try{
			   
			   // A new adapter is built over the fresh giftData on each successful load, and the
			   // click listener is attached again.
			   adapter = new EquipmentAdapter(mActivity, giftData,EquipmentAdapter.TYPE_PERSONAL);
			   gv_gift.setOnItemClickListener(onItemClickListener);

			   gv_gift.setAdapter(adapter);
			   // Both this runnable and exceptionRunnable end the pull indicator, so a refresh
			   // never stays spinning.
			   mPullToRefreshListView.onRefreshComplete();
			   
		   }catch(Exception e){
			   LogUtil.d( this.getClass().getName(),"", e );
		   }
		  
		}
	};	
	Runnable exceptionRunnable = new Runnable() {
		@Override
		public void run() {
		   try{
				Toast.makeText(getApplicationContext(), 
						excep, Toast.LENGTH_SHORT).show();
			    mPullToRefreshListView.onRefreshComplete();
		   }catch(Exception e){
			   LogUtil.d( this.getClass().getName(),"", e );
		   }
		}
	};
	/**
	 * 点击事件，弹出对话框，确定是否需要装备
	 * **/
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int pos, long id) {
			try{
				// Clicks are ignored before the first adapter exists or while a refresh has set it
				// to null.
				if (adapter !=null){
					@SuppressWarnings("unchecked")
					final  HashMap<String,Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(pos);
						String desc = (String) map.get("PropName");
						String PropDesc = (String) map.get("PropDesc");
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("装备设置");
						builder.setMessage(PropDesc + "你确定要设置" + "<" + desc + ">吗？" );
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								excute(map);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		  }
	 };
	
	private void excute(final HashMap<String,Object> map){
		// One ProgressDialog is created lazily and reused for every operation.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage("正在执行...");
		progressDialog.show();
		
		Thread h = new Thread (){
			public void run(){
				errorMsg = "";
				try{
					int userId = LhbApplication.getInstance().getUserId();
					String proId = String.valueOf(map.get("PropId"));
					LhbApplication.getInstance().getUserApi().setEquipment(userId, proId+"");
					// A PropId that is not numeric or is outside the short range throws here and
					// is reported as "未知错误！".
					LhbApplication.getInstance().getCurrentUser().setEquipmentId(Short.valueOf(proId));
					errorMsg = "操作成功";
					// Only the first row marked "1" (currently equipped) is changed to "2"; the
					// break stops after that one.
					for(HashMap<String, Object> objMap : giftData){
						if("1".equals(objMap.get("UseState"))){
							objMap.put("UseState", "2");
							break;
						}
					}
					
					// The chosen row becomes "1" unless its UseState is the empty string. A
					// missing key gives null, which is not "", so it is still set to "1".
					if(!"".equals(map.get("UseState"))){
						map.put("UseState", "1");
					}
					
				} catch ( LhbException e ) {
					errorMsg = e.getDesc();
				}catch ( IOException e) {
					errorMsg = "你的网络不给力，请稍后再试！";
			    } catch ( Exception e ){
			    	errorMsg = "未知错误！";
		    		LogUtil.e("", "", e);
		    	}finally{
		    		// The finally block posts showTip on success and on every failure, so the
		    		// progress dialog is always dismissed.
		    		mHandler.post(showTip);
		    	}
			}
		};
		h.start();
	}
	
	/**
	 * 提示操作结果
	 * */
	Runnable showTip = new Runnable() {
		@Override
		public void run() {
			try{
				// Dismisses the dialog, shows the result, and redraws rows with their updated
				// UseState; any exception here, such as a null adapter after a refresh, is
				// swallowed.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
				adapter.notifyDataSetChanged();
			}catch(Exception e){
				
			}
		  
		}
	};
	
	BroadcastReceiver  mEqReceiver = new BroadcastReceiver  () {
    	public void onReceive(Context context, Intent intent) {
    		try {
	    		// A reload triggered this way starts a new GetGiftsThread without changing page.
	    		if(intent.getAction().equalsIgnoreCase("refresh_personal_equitment")){
	    			loadData(false);
	    		}
    		} catch (Exception e) {
    			LogUtil.e("", "", e );
    		}
    		
    	}
	};

}
