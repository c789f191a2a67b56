/*
 * Lists the signed-in user's score detail records, twenty per page, in a pull-to-refresh list with
 * a recharge button in the title bar. A page number is shared between the gesture handlers and the
 * worker thread. Pulling up raises it before querying, pulling down resets it to 1 and rebuilds
 * the adapter, and a failed or empty query lowers it again. Fetched rows are appended and shown
 * through Runnables posted to mHandler, and errors appear as toasts.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的乐豆界面
 * 
 * 
 */
public class MyLedouActivity extends BaseFragmentActivity {
	private Activity mActivity;
	/** 上下滑动 */
	private PullToRefreshListView mPullToRefreshListView;
	private ListView lv_gift;
	private CommonAdapter adapter;
	private Handler mHandler;
	// 每页大小
	private static final int PAGESIZE = 20;
	private TextView tv_midTitle;
	private TextView tv_rightOperation;
	private ArrayList<HashMap<String, Object>> giftData = null;
	private int page = 1;
	// 接口查询异常信息
	private String excep = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_gifts_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		initView();
		initData();
		viewAction();
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so a result posted after destruction is dropped by the check in
		// setAdapterRunnable.
		mActivity = null;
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
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.mPullToRefreshListView);
		lv_gift = mPullToRefreshListView.getRefreshableView();
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("我的嗨币");
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("充值");
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		loadData(false);
	}

	private void viewAction() {
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// loadData(false) leaves page at 1. The list is cleared in place and the adapter
				// dropped, so a new adapter is built over the same list.
				page = 1;
				giftData.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				adapter = null;
				loadData(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(true);
			}
		});

		tv_rightOperation.setOnClickListener(chongzhi_listener);
	}

	/**
	 * 加载乐豆数据
	 */
	public void loadData(boolean isNext) {
		try {
			if (isNext) {
				// Example: with page 1 shown, pulling up requests page 2; if that comes back
				// empty, the worker lowers page back to 1, so the next pull asks for page 2 again.
				page++;
			}
			// 查询乐豆
			GetLedouThread ledouThread = new GetLedouThread();
			ledouThread.start();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 查询乐豆
	class GetLedouThread extends Thread {

		@Override
		public void run() {
			try {
				// 查询自己的乐豆
				int userId = LhbApplication.getInstance().getUserId();
				final ArrayList<HashMap<String, Object>> mData = LhbApplication.getInstance().getUserApi()
						.queryUserScoreDetails(userId, page, PAGESIZE);
				if (mData != null && mData.size() > 0) {
					mHandler.post(new Runnable() {
						public void run() {
							// Appending inside the posted Runnable keeps list changes on the main
							// thread, next to the adapter notification. setAdapterRunnable is then
							// called directly because this code already runs there.
							giftData.addAll(mData);
							setAdapterRunnable.run();
						}
					});
				} else {
					// Undoes the increment. If the very first page is empty, page drops to 0, and
					// the next pull-up asks for page 1.
					page--;
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				}
			} catch (LhbException e) {
				page--;
				excep = e.getDesc();
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				page--;
				excep = "网络不给力，请稍后再试";
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				page--;
				LogUtil.d(getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}

	// 设置数据并刷新
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {
			try {
				// Skips the update once onDestroy has run.
				if (mActivity == null) {
					return;
				}
				if (adapter == null) {
					// Title, Icon, Desc and UpdateTime map in order to the title, image,
					// description and time views of each row.
					adapter = new CommonAdapter(mActivity, giftData, R.layout.my_ledou_list_item, new String[] { "Title",
							"Icon", "Desc", "UpdateTime" },
							new int[] { R.id.tv_title, R.id.iv_gift, R.id.tv_desc,
									R.id.tv_time }, R.layout.my_ledou_list_item);
					lv_gift.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				mPullToRefreshListView.onRefreshComplete();

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	// 处理异常提醒
	Runnable exceptionRunnable = new Runnable() {
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	// 充值
	private View.OnClickListener chongzhi_listener = new View.OnClickListener() {
		// Hands the recharge flow to ActivityUtil, with this activity as the context.
		@Override
		public void onClick(View v) {
			// 充值
			ActivityUtil.recharge(mActivity);
		}
	};
}
