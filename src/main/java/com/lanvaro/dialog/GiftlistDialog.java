/*
 * Shows a paged grid of gifts, lets the current user send one during a live session, and links to
 * recharging. onCreate binds the views, creates the Handler and starts a worker thread for page 1.
 * Each non-empty page is appended to giftData on the main thread, and the grid is then resized to
 * fit all rows. Pulling to refresh loads the next page, and a failed load rolls the page counter
 * back. Tapping an affordable gift while live broadcasts the choice, sends it on a worker thread,
 * deducts the price from the local balance and closes the dialog.
 */
package com.lanvaro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GiftlistDialog extends Dialog {
	private Context mContext;
	
	private GridView gv_gift;
	private PullToRefreshGridView mPullToRefreshGridView;
	private ArrayList<HashMap<String, Object>> giftData = null;
	private TextView tvTips;
	private TextView tv_rightOperation;
	private Handler mHandler;
	private TextView tv_midTitle;
	
	private CommonAdapter adapter;
	/**
	 * Written by the worker thread just before exceptionRunnable is posted, which shows it in a
	 * toast.
	 */
	private String excep = "";
	private static final int PAGESIZE = 20;
	/**
	 * The page number to request. The worker reads it only when it runs, after loadData has
	 * already incremented it.
	 */
	private int page = 1;
	
	private View.OnClickListener chongzhi_listener = new View.OnClickListener() {

		public void onClick(View v) {
			ActivityUtil.recharge(mContext);
		}
	};
	
	/**
	 * Refreshes the balance text once a gift's price has been deducted.
	 */
	Runnable changeMoney = new Runnable(){
		@Override
		public void run() {
			try{
				tvTips.setText("您有"+LhbApplication.getInstance().getCurrentUser().getMoney()+"嗨币");
			}catch(Exception e){
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable setAdapterRunnable = new Runnable(){
		@Override
		public void run() {
			try{
				// The adapter is built on the first page. Later pages only notify it, because new
				// rows are appended to giftData.
				if(adapter == null){
					adapter = new CommonAdapter(mContext, giftData, R.layout.gift_list_item,
							new String[] { "GiftName", "ivLedou", "SmallImg","Price","AwardScore"},
							new int[] { R.id.tv_giftName, R.id.iv_ledou, R.id.iv_gift,R.id.tv_value,R.id.tv_desc }, R.layout.gift_list_dialog_item);
					gv_gift.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				
				float scale = mContext.getResources().getDisplayMetrics().density;
				// Converts 8dp to pixels and rounds. At density 1.5 this gives 8*1.5+0.5 = 12.5,
				// truncated to 12.
				int gap = (int) (8 * scale + 0.5f);
				
				int itemHeight = 0;
		        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View v = mInflater.inflate(R.layout.gift_list_dialog_item, gv_gift, false);
		        // measure(0, 0) passes UNSPECIFIED specs, so the item reports its natural height
		        // with no parent limit.
		        v.measure(0, 0);
		        itemHeight = v.getMeasuredHeight();
		        
		        gv_gift.measure(0, 0);
		        ViewGroup.LayoutParams lp = mPullToRefreshGridView.getLayoutParams();
				// Assumes two columns. The row count rounds up, so 21 gifts give 11
				// rows of itemHeight + gap.
				lp.height = Math.round(((giftData.size()+1)/2))*(itemHeight+gap);
				mPullToRefreshGridView.setLayoutParams(lp);
				
				// Stops the pull-to-refresh indicator after a load succeeds; exceptionRunnable
				// does the same after a failure.
				mPullToRefreshGridView.onRefreshComplete();
				
				tvTips.setText("您有"+LhbApplication.getInstance().getCurrentUser().getMoney()+"嗨币");
			}catch(Exception e){
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable exceptionRunnable = new Runnable(){
		public void run(){
			try{
				Toast.makeText(mContext, excep, Toast.LENGTH_SHORT).show();
				mPullToRefreshGridView.onRefreshComplete();
			}catch(Exception e){
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	public GiftlistDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle arg0) {
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		setContentView(R.layout.gift_list_dialog);
		super.onCreate(arg0);
		initView();
		initData();
		viewAction();
	}

	@Override
	public void onBackPressed() {
		try{
			// Nulling the adapter means a page that arrives later builds a new one instead of
			// notifying the released one.
			if(adapter != null){
				adapter.release();
				adapter = null;
			}
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		try{
			// System.gc is only a hint to the runtime.
			System.gc();
			this.dismiss();
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void initView() {
		mPullToRefreshGridView = (PullToRefreshGridView) this.findViewById(R.id.mPullToRefreshGridView);
		gv_gift = mPullToRefreshGridView.getRefreshableView();
		tv_midTitle = (TextView)this.findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("礼物");
		tvTips = (TextView) this.findViewById(R.id.tvTips);
		tv_rightOperation = (TextView) this.findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("充值");
	}

	private void initData() {
		// Created on the thread running onCreate, so posted runnables run on the UI thread. It
		// must exist before loadData, because the worker posts to it.
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		loadData(false);
	}

	private void viewAction(){
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				loadData(true);
			}
		});
		
		gv_gift.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int i, long arg3) {
				try{
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(i);
					final int price  = (Integer)map.get("Price");
					int money = LhbApplication.getInstance().getCurrentUser().getMoney();
					// A balance equal to the price is enough, so money 100 and price 100 proceeds.
					// If the user is not live, nothing happens.
					if(money>=price){
						if(LhbApplication.getInstance().isLiving()){
							// The id goes through a string into a short, so an id above 32767
							// throws NumberFormatException, which ends in the error toast below.
							final short giftId = Short.parseShort(""+(Integer)map.get("GiftId"));
							String giftName = (String)map.get("GiftName");
							
							// Records the gift's name in the app's gift map, keyed by the id as a
							// string.
							LhbApplication.getInstance().getGiftMap().put(giftId+"", giftName);

							// The broadcast goes out before the network send, so receivers learn
							// of the gift whether or not sendLiveGift later succeeds.
							Intent intent = new Intent("sendGiftFromLive");
							intent.putExtra("giftId", giftId);
							String url = (String)map.get("SmallImg");
							intent.putExtra("BigImg", url);
							intent.putExtra("GiftName", giftName);
							mContext.sendBroadcast(intent);
							
							new Thread(){
								public void run(){
									try{
										LhbApplication.getInstance().getLiveEngine().sendLiveGift(giftId);
										
										// The balance is deducted only after sendLiveGift returns.
										// If it throws, the local balance stays the same.
										LhbApplication.getInstance().getCurrentUser().setMoney(LhbApplication.getInstance().getCurrentUser().getMoney() - price);
										mHandler.post(changeMoney);
									}catch(Exception e){
										LogUtil.d(getClass().getName(), "", e);
									}
								}
							}.start();
							
							GiftlistDialog.this.dismiss();
						}
					}else{
						checkRecharge();
					}
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);
					Toast.makeText(mContext, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		tv_rightOperation.setOnClickListener(chongzhi_listener);
	}

	public void loadData(boolean isNext) {
		try{
			if(isNext) page++;
			GetGiftsThread ggt = new GetGiftsThread();
			ggt.start();
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
    
	class GetGiftsThread extends Thread {
		public void run() {
			int type = 2;
			try{
				final ArrayList<HashMap<String, Object>> mData = LhbApplication.getInstance().getUserApi().queryGifts(LhbApplication.getInstance().getUserId(), 1,type,page,PAGESIZE);
				// A null or empty page appends nothing and shows a message. Unlike the catch
				// blocks, this branch does not roll page back, so the next pull requests the page
				// after it.
				if(mData!=null&&mData.size()>0){
					mHandler.post(new Runnable(){
						public void run(){
							giftData.addAll(mData);
							setAdapterRunnable.run();
						}
					});
				}else{
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				}
			}catch(LhbException e){
				// Rolls back the increment so the next pull retries the same page. If loading page
				// 2 fails, page returns to 1 and the next pull asks for page 2 again.
				page--;	
				excep = e.getDesc();
				LogUtil.d(this.getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			}catch(IOException e){
				page--;	
				excep = "网络不给力，请稍后再试";
				LogUtil.d(this.getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			}catch(Exception e){
				page--;	
				LogUtil.d(this.getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}

	/**
	 * The positive button opens recharging. The negative button does nothing beyond closing the
	 * prompt.
	 */
	private void checkRecharge() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("送礼失败，嗨币不足，要去充值吗？");
		builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityUtil.recharge(mContext);
			}
		});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}
}
