/*
 * Shows, as a pull-to-refresh grid, the equipment that queryUserEquipment returns for the
 * logged-in user and the tUserId from the intent. GetGiftsThread runs the query on a worker
 * thread, assigns giftData directly and posts setAdapterRunnable or exceptionRunnable to mHandler.
 * setAdapterRunnable derives the display keys isUsing and floor from each row's UseState before
 * binding a CommonAdapter.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class EquipmentSimpleListActivity extends BaseFragmentActivity {
	private Activity mActivity;
	private PullToRefreshGridView mPullToRefreshGridView;
	private GridView gv_gift;
	private TextView tv_midTitle;
	private Handler mHandler;
	private ArrayList<HashMap<String, Object>> giftData = null;
	private CommonAdapter adapter;
	private String excep = "";
	private int tUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.equipment_simple_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		initView();
		initData();
		viewAction();
	}

	@Override
	protected void onDestroy() {
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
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
		tv_midTitle.setText("装备");
	}

	private void initData() {
		// Defaults to 0 when the extra is missing. It is passed to the query as the second id.
		tUserId = this.getIntent().getIntExtra("tUserId", 0);
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		loadData(false);
	}

	private void viewAction() {
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Clearing adapter makes setAdapterRunnable build a new CommonAdapter for the list
				// the worker assigns, instead of notifying an adapter bound to the discarded list.
				giftData = new ArrayList<HashMap<String, Object>>();
				adapter = null;
				loadData(true);
			}
		});
	}

	public void loadData(boolean isNext) {
		try {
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
				// Only rows whose UseState is "1" get the in-use text and the orange floor. For
				// example, rows with UseState "2", "1", "2" give only the middle row the in-use
				// text, and the other two get the "[visibility:]gone" value and the white floor.
				for(HashMap<String, Object> obj : giftData){
					if("1".equals(obj.get("UseState"))){
						obj.put("isUsing", "使用中");
						obj.put("floor", R.drawable.floor_orage);
					}else{
						obj.put("isUsing", "[visibility:]gone");
						obj.put("floor", R.drawable.floor_white);
					}
				}
				if (adapter == null) {
					// The key array and the view-id array pair up by index: PropImg to iv_car,
					// PropName to tv_carname, isUsing to tv_isUsing, and floor to iv_floor.
					adapter = new CommonAdapter(
							mActivity,
							giftData,
							R.layout.equipment_simple_activity_item,
							new String[] { "PropImg", "PropName", "isUsing", "floor" },
							new int[] { R.id.iv_car, R.id.tv_carname,R.id.tv_isUsing, R.id.iv_floor },
							R.layout.equipment_simple_activity_item);
					gv_gift.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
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
				Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
				mPullToRefreshGridView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	class GetGiftsThread extends Thread {
		@Override
		public void run() {
			try {
				int userId =  LhbApplication.getInstance().getUserId();
				// giftData is replaced on the worker thread before the post, so setAdapterRunnable
				// reads the new list on the UI thread.
				giftData = LhbApplication.getInstance().getUserApi().queryUserEquipment(userId,tUserId);
				// A null or empty result shows a no-more-data toast and posts nothing that rebinds
				// the grid.
				if (giftData != null && giftData.size() > 0) {
					mHandler.post(setAdapterRunnable);
				} else {
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				}
			} catch (LhbException e) {
				excep = e.getDesc();
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				excep = "网络不给力，请稍后再试";
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}
}
