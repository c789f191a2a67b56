/*
 * Lists gifts page by page in a pull-to-refresh grid and routes a tapped gift either into a live
 * broadcast or to a separate send screen. initData reads the recipient and the live and shake
 * flags from the intent, then loads page 1. Each pull fetches the next page on a GetGiftsThread,
 * which posts results to the main-thread handler, where they are appended to giftData and the
 * adapter is created once and then notified. A tap compares the gift price with the current user's
 * money before sending, and too little money opens a recharge prompt. The page and excep fields
 * are written by the worker thread and read on the main thread.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.User;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GiftListActivity extends BaseFragmentActivity {
	private Activity mActivity;
	private GridView gv_gift;
	private CommonAdapter adapter;
	private TextView tv_midTitle, tv_rightOperation;
	private Handler mHandler;
	private ArrayList<HashMap<String, Object>> giftData = null;
	private PullToRefreshGridView mPullToRefreshGridView;
	/**
	 * Number of gifts requested per page.
	 */
	private static final int PAGESIZE = 20;
	/**
	 * A 1-based page number that is incremented before each next-page fetch.
	 */
	private int page = 1;
	/**
	 * Set by the worker before it posts exceptionRunnable, which shows it as a toast.
	 */
	private String excep = "";
	private User user;//送礼物的下家
	private boolean isFromLive=false;//是否从直播页面过来赠送礼物的
	private boolean isFromShake=false;//是否从摇一摇页面过来赠送礼物的
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gift_list_activity);
		super.onCreate(savedInstanceState,this);
		mActivity=this;
		initView();
		initData();
		viewAction();
	}
	@Override
	protected void onDestroy() {
		// When opened from the shake screen, leaving this screen starts ShakeActivity again.
		if(isFromShake){
			Intent intent=new Intent();
			intent.setClass(mActivity, ShakeActivity.class);
			startActivity(intent);
		}
		try{
			// Pauses the calling thread for one second before the adapter is released.
			Thread.sleep(1000);
		}catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			if(adapter!=null){
				// Release errors are only logged, so super.onDestroy always runs.
				adapter.release();
				adapter=null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void initView() {
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.mPullToRefreshGridView);
		gv_gift = mPullToRefreshGridView.getRefreshableView();
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("礼物");
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(TextView.VISIBLE);
		tv_rightOperation.setText("充值");
	}

	private void initData() {
		Intent intent=this.getIntent();
		if(intent!=null){
			if(intent.hasExtra("user")){
				user=(User)intent.getSerializableExtra("user");
			}
			// The live flag needs the int extra to equal 1, but the shake flag is set by the
			// extra's mere presence, whatever its value.
			if(intent.hasExtra("sendGiftFromLive")&&intent.getIntExtra("sendGiftFromLive", 0)==1){
				isFromLive=true;
			}
			if(intent.hasExtra("isFromShake")){
				isFromShake=true;
			}
		}
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		// false keeps page at 1 for the first load.
		loadData(false);
	}

	private void viewAction() {

		mPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onRefresh(PullToRefreshBase<GridView> refreshView) {
						// Each pull requests the next page and appends it; it never reloads from
						// page 1.
						loadData(true);
					}
				});

		gv_gift
				.setOnItemClickListener(new GridView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try{
							HashMap<String, Object> map = (HashMap<String, Object>) parent
							.getItemAtPosition(position);
							// A missing or non-Integer Price throws and lands in the catch below,
							// which shows an "unknown error" toast.
							int price = (Integer)map.get("Price");
							int money=LhbApplication.getInstance().getCurrentUser().getMoney();
							// Equal amounts are enough; for example, price 10 with money 10
							// proceeds.
							if(money>=price){
								//本人需要发送礼物
								if(isFromLive&&LhbApplication.getInstance().isLiving()){
									// GiftId goes through a string to a short. An id outside the
									// short range throws NumberFormatException, which the catch
									// below handles.
									final short giftId = Short.parseShort(""+(Integer)map.get("GiftId"));
									String giftName=(String)map.get("GiftName");
									// Records the id-to-name pair in the application's gift map
									// before broadcasting.
									LhbApplication.getInstance().getGiftMap().put(""+giftId, giftName);
									Intent intent=new Intent("sendGiftFromLive");
									intent.putExtra("giftId", giftId);
									String url=(String) map.get("SmallImg");
									// The SmallImg URL is sent under the key "BigImg".
									intent.putExtra("BigImg", url);
									intent.putExtra("GiftName", giftName);
									sendBroadcast(intent);
									
									// sendLiveGift runs on its own thread and the activity
									// finishes without waiting for it. Failures are only logged.
									new Thread(){
										@Override
										public void run() {
											try{
												LhbApplication.getInstance().getLiveEngine().sendLiveGift(giftId);
											}catch(Exception e){
												LogUtil.d(getClass().getName(), "", e);
											}
										}
									}.start();
									GiftListActivity.this.finish();
								}else{
									Intent intent = new Intent();
									intent.setClass(mActivity, SendGiftActivity.class);
									// The whole gift map is passed along, and user stays null when
									// the intent had no "user" extra.
									intent.putExtra("map", map);
									intent.putExtra("user", user);
									startActivity(intent);
								}
							}else{
								checkRecharge();
							}
						}catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
							Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
						}
					}
				});
		
		tv_rightOperation.setOnClickListener(chongzhi_listener);
	}

	public void loadData(boolean isNext) {
		try {
			// The page is advanced before the fetch starts. GetGiftsThread rolls it back on
			// server, network and unknown errors.
			if (isNext)
				page++;
			GetGiftsThread ggt = new GetGiftsThread();
			ggt.start();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	Runnable setAdapterRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (adapter == null) {
					// The adapter is created on the first successful page. Keys and view ids pair
					// by position; for example, "Price" fills tv_value. Later pages only call
					// notifyDataSetChanged.
					adapter = new CommonAdapter(
							mActivity,
							giftData,
							R.layout.gift_list_item,
							new String[] { "GiftName", "ivLedou", "SmallImg",
									"Price", "AwardScore" }, new int[] {
									R.id.tv_giftName, R.id.iv_ledou,
									R.id.iv_gift, R.id.tv_value,
									R.id.tv_desc }, R.layout.gift_list_item);
					gv_gift.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
				// Ends the pull-to-refresh spinner, as exceptionRunnable does on the error path.
				mPullToRefreshGridView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	Runnable exceptionRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), excep,
						Toast.LENGTH_SHORT).show();
				mPullToRefreshGridView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	private View.OnClickListener chongzhi_listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityUtil.recharge(mActivity);
		}
	};
	
	class GetGiftsThread extends Thread {
		@Override
		public void run() {
			try {
				int type=1;
				// The gift list type is 1 normally and 2 when opened from live.
				if(isFromLive){
					type=2;
				}
				final ArrayList<HashMap<String, Object>> mData = LhbApplication.getInstance().getUserApi()
						.queryGifts(LhbApplication.getInstance().getUserId(), 1, type, page,
								PAGESIZE);
				if (mData != null && mData.size() > 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Appending happens on the main thread, after which setAdapterRunnable
							// runs directly rather than being posted.
							giftData.addAll(mData);
							setAdapterRunnable.run();
						}
					});
				} else {
					// An empty page keeps the advanced page number. LhbException, IOException
					// and other errors step it back, so the next pull retries the same page. For
					// example, failing on page 3 sets it to 2, and the next pull asks for 3 again.
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				}
			} catch (LhbException e) {
				page = page - 1;
				excep = e.getDesc();
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				page = page - 1;
				excep = "网络不给力，请稍后再试";
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				page = page - 1;
				LogUtil.d(getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}
	//嗨币不足时提示去充值或取消
	private void checkRecharge(){
		// The positive button opens recharge, the same action as the top-right button. The
		// negative button does nothing beyond the dialog's default dismissal.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("送礼失败，嗨币不足，要去充值吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				ActivityUtil.recharge(mActivity);
			}
		});
		 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			 
            public void onClick(DialogInterface dialog, int which) {
            }
 
        });
		builder.show();
	}
}
