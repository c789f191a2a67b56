/*
 * Shows a paged list of honours that belong to the user given by the tUserId extra, as seen by the
 * signed-in user. When the two are the same, the user can pick an honour as their title.
 * getPlayList fetches one page on a worker thread and posts footer updates through mHandler;
 * setAdapterRunnable then appends that page's rows to mData, which backs a single adapter created
 * on first use. The footer reads "获取下一页" and loads another page when tapped, until a page comes
 * back empty and it shows "已经是最后一页了". Setting a title asks for confirmation, calls the user API on
 * a background thread and reports the outcome through msgTip and interfaceError.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.Honour;
import com.lanvaro.model.HonourList;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PersonHonourActivity extends NewCommonActivity {
	/**
	 * True while the last fetched page was non-empty; it decides whether a footer tap loads
	 * another page.
	 */
	private boolean isRemain = false;
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private View nextPageView = null;
	private TextView tv_honourDesc;
	private String sex,title;
	private int userId = 0;// 用户id
	private int tUserId = 0;// 访问用户id
	private ArrayList<Honour> honourList = null;
	private ListView listview;
	private ArrayList<HashMap<String, Object>> mData = null;
	private CommonAdapter shareAdapter = null;
	private ProgressBar loadDataProgressBar;
	/**
	 * The 1-based number of the last requested page. Footer taps raise it, and a failed fetch
	 * lowers it again.
	 */
	private int page = 1;
	private int pageSize = 50;
	private int totalNum;
	private Handler mHandler;
	String msgTip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle bundle = getIntent().getExtras();

		boolean isCreate = super.onCreate(bundle, this,
				R.layout.honour_activity);

		// The base setup returns false on failure; the activity then shows a toast and closes
		// without reading its extras.
		if (!isCreate) {
			Toast.makeText(this, "出错了，请稍候再试！",
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Intent intent = getIntent();
			mData = new ArrayList<HashMap<String, Object>>();
			mHandler = new Handler();
			userId = LhbApplication.getInstance().getUserId();
			tUserId = intent.getIntExtra("tUserId", 0);
			// Missing extras fall back to "0" for sex and to "TA" for the name used in the
			// heading.
			sex = intent.getStringExtra("sex") == null ? "0": intent.getStringExtra("sex");
			title = intent.getStringExtra("nickName")==null?"TA":intent.getStringExtra("nickName");
			initView();
			// The first load starts on the main thread 50 ms later, after initView has found the
			// list and progress bar that init and the row builder use.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 获取荣誉列表
					init();
				}
			}, 50);
		}

	}

	/**
	 * Resets to page 1 and fetches it off the main thread; the rows themselves are built on the
	 * main thread by setAdapterRunnable. Rows already in mData are not removed here.
	 */
	public void init() {
		loadDataProgressBar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				try {

					if (honourList != null) {
						honourList.clear();
					}
					page = 1;
					honourList = getPlayList(page, pageSize);
					mHandler.post(setAdapterRunnable);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		}.start();

	}

	/**
	 * 从网络获取数据，出错时返回null
	 *
	 * @param page
	 * @param pageSize
	 * @return
	 */
	private ArrayList<Honour> getPlayList(int page, int pageSize) {
		// Returns three possible results. It gives the page's honours, or an empty list when the
		// API returns null, or null when an exception is caught. API and network errors are shown
		// as toasts on the main thread, and other errors are only logged. On success it also
		// records totalNum and posts the matching footer state.
		ArrayList<Honour> retList = null;
		try {
			retList = new ArrayList<Honour>();
			HonourList list = LhbApplication.getInstance().getUserApi()
					.queryHonourList(userId, tUserId, page, pageSize);
			if (list != null) {
				retList = list.getHonourList();
				totalNum = list.getTotalNum();
			}
			// A null or empty page means no more data, so the footer becomes the last-page notice;
			// otherwise it offers the next page.
			this.isRemain = (retList != null && retList.size() != 0) ? true
					: false;
			if (!isRemain) {
				mHandler.post(NextPageView_Last);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						initNextPageView(NEXT_PAGE);
					}
				});
			}
			return retList;

		} catch (LhbException e) {

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(PersonHonourActivity.this,
							e.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(PersonHonourActivity.this,
							"你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return null;
	}

	/**
	 * Runs on the main thread. Each honour becomes a map appended to mData, so pages pile up in
	 * the list. A row's "iv_setHonour" value is "visible" only when the viewer owns the list. An
	 * empty first page hides the list and shows "没有数据", while an empty later page adds nothing.
	 */
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				HashMap<String, Object> map;
				if (honourList != null && honourList.size() > 0) {
					for (Honour h : honourList) {
						map = new HashMap<String, Object>();
						map.put("honourId", h.getHonourId());
						map.put("image", h.getImageUrl());
						map.put("name", h.getHonourTitle());
						map.put("time", h.getHonourTime());
						map.put("desc", h.getDesc());
						map.put("state", h.getState());
						// The listener holds this same map, so a click on it passes this row's
						// data to setHonourTitle.
						map.put("setOnClick", new SetHonourClick(map));
						if(tUserId!=userId){
							map.put("iv_setHonour", "gone");
						}else{
							map.put("iv_setHonour", "visible");
						}
						mData.add(map);
					}
				} else {
					if (page == 1) {
						listview.setVisibility(View.GONE);
						TextView tvError = (TextView) findViewById(R.id.tvErrorMsg);
						tvError.setText("没有数据");
						tvError.setVisibility(View.VISIBLE);
					}
				}

				// The adapter and item listener are set up once; later pages only tell the adapter
				// that mData grew.
				if (shareAdapter == null) {
					shareAdapter = new CommonAdapter(PersonHonourActivity.this,
							mData, R.layout.honour_listitem, new String[] {
									"image", "name", "time", "desc",
									"iv_setHonour" }, new int[] {
									R.id.iv_honour, R.id.tv_name, R.id.tv_time,
									R.id.tv_desc, R.id.iv_setHonour },
							R.layout.honour_listitem);
					listview.setVisibility(View.VISIBLE);
					listview.setAdapter(shareAdapter);
					listview.setOnItemClickListener(onItemClikcListener);
				} else {
					shareAdapter.notifyDataSetChanged();
				}
				loadDataProgressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	// 点击荣誉，设置为头衔
	private AdapterView.OnItemClickListener onItemClikcListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long arg3) {
			HashMap<String, Object> map = (HashMap<String, Object>) adapter
					.getItemAtPosition(position);
			setHonourTitle(map);
		}
	};

	/**
	 * Does nothing when viewing someone else's honours. For the owner, a row whose state is 1
	 * opens a confirmation dialog, and any other state shows a toast. honourId and state are read
	 * from the row map as Integers.
	 */
	public void setHonourTitle(final HashMap<String, Object> map) {
		if(tUserId==userId){
		if((Integer) map.get("state")==1){
		final int hounorId = (Integer) map.get("honourId");
		String title = ""+ map.get("name");
		AlertDialog.Builder buidler = new AlertDialog.Builder(
				PersonHonourActivity.this);
		buidler.setTitle("提示");
		buidler.setMessage("你确定要设置\"" + title + "\"作为你的头衔吗？");
		buidler.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The request runs on a new thread. Whatever the outcome, msgTip is set,
						// and the finally block posts interfaceError to show it on the main
						// thread.
						new Thread(){

							@Override
							public void run() {
								try {
									msgTip = "";
									LhbApplication.getInstance().getUserApi()
											.SetDefaultHonour(
													LhbApplication
															.getInstance()
															.getUserId(),
													hounorId);
									msgTip = "设置成功!";
								} catch (IOException e) {
									msgTip = "您的网络不给力";
								} catch (LhbException e) {
									msgTip = e.getDesc();
								} catch (Exception e) {
									msgTip = "未知错误";
									LogUtil.d(this.getClass().getName(), "",e);
								}finally{
									mHandler.post(interfaceError);
								}

							}
							
						}.start();
					}
				});
		buidler.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		buidler.show();
		}else{
			ToastUtil.showMessage(getApplicationContext(), "未完成的荣誉不能设置！");
		}
		}
	}

	//显示提示信息
	Runnable interfaceError = new Runnable() {
		@Override
		public void run() {
			
			// Shows the text the setting thread last stored in msgTip; it is posted after success
			// as well as after failure.
			try {
				Toast.makeText(getApplicationContext(), msgTip, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}

	};

	/**
	 * 初始化 下一页
	 */
	private void initNextPageView(String strDesc) {
		try {

			// The footer is inflated once and later removed before being added again, so the list
			// carries a single footer whose text is strDesc. A click listener is attached only for
			// the next-page text. A last-page footer keeps any listener it already had, and that
			// listener just posts the last-page state again because isRemain is then false.
			if (nextPageView == null) {// 如果nextpageview为null
				nextPageView = this.getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				listview.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							new Thread() {

								@Override
								public void run() {
									// page is raised before fetching. The old honourList is
									// cleared, but its rows stay on screen because they live in
									// mData.
									page++;
									if (honourList != null) {
										honourList.clear();
									}
									honourList = getPlayList(page, pageSize);

									mHandler.post(setAdapterRunnable);
									// A failed fetch steps back after the rows are handled, so the
									// next tap asks for the same page.
									if (honourList == null) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												page--;
											}
										});
									}

								}
							}.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			listview.addFooterView(nextPageView);// 将"获取下一页"添加到列表底部
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

	}

	/**
	 * Posted whenever no further page is expected, to switch the footer to the last-page text.
	 */
	Runnable NextPageView_Last = new Runnable() {// runnable实现
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	AdapterView.OnItemClickListener showDetailListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
				long parent) {

		}
	};
	
	
	//设置头衔
	class SetHonourClick implements View.OnClickListener{

		/**
		 * The row map this listener was made for, passed unchanged to setHonourTitle on each
		 * click.
		 */
		private HashMap<String, Object> map;

		public SetHonourClick(HashMap<String, Object> map){
			this.map = map;
		}
		@Override
		public void onClick(View arg0) {
			setHonourTitle(map);
		}
		
	}

	@Override
	public void onDestroy() {
		// 回收图片
		try {
			// Row images that are Bitmaps are recycled, and Drawables are detached from their
			// callbacks; other values are left alone. Failures are logged, so the adapter release
			// and super.onDestroy still run.
			if (mData != null && mData.size() > 0) {
				for (int i = 0; i < mData.size(); i++) {
					Object o = mData.get(i).get("image");
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		// -------adapter release
		try {
			if (shareAdapter != null) {
				shareAdapter.release();
				shareAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		super.onDestroy();
	}
	
	private void initView(){
		// Must run after userId, tUserId and title are set. The heading is "我的荣誉" for one's own
		// honours, and otherwise the nickname plus "的荣誉".
		listview = (ListView) this.findViewById(R.id.lv_honour);
		loadDataProgressBar = (ProgressBar) this.findViewById(R.id.loadDataProgressBar);
		tv_honourDesc = (TextView) this.findViewById(R.id.tv_midTitle);
		if(tUserId==userId){
			tv_honourDesc.setText("我的荣誉");
		}else{
			tv_honourDesc.setText(title+"的荣誉");
		}
	}
}
