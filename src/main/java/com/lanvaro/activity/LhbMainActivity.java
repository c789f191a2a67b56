/*
 * Drives the home screen: a rotating advertisement gallery, a list of home modules inside a
 * pull-to-refresh scroll view, and a scrolling ticker of queued blessing messages. Login, the
 * module fetch and ad image decoding or downloading run on background threads. Their results
 * return to the main thread as Runnables posted through mHandler, and only those Runnables touch
 * the views. Ads come from the stored "prevAdv" JSON setting, or from one built-in item when that
 * setting is empty. The "refresh_advs" and "refresh_radio" broadcasts act at once while this
 * activity is in front; otherwise they set flags that onResume acts on later.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.api.IRadioApi;
import com.lanvaro.component.AdapterForLinearLayout;
import com.lanvaro.component.AdvertiseAdapter;
import com.lanvaro.component.DetailGallery;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The base class supplies the listView field and a three-argument onCreate that reports success as
 * a boolean.
 */
public class LhbMainActivity extends AbsListViewBaseActivity {
	/**
	 * Fetched lazily on the first GetRadioItemThread run, so it is written from a background
	 * thread.
	 */
	private IRadioApi radioApi;
	/** 底部Gallery数据源 **/
	private ArrayList<HashMap<String, Object>> imgList = new ArrayList<HashMap<String, Object>>();

	/** 首页模块数据源 **/
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private AdapterForLinearLayout adapter;
	private AdvertiseAdapter adv_sAdapter;
	/**
	 * Null until the application already holds a user or login succeeds. refreshRadio re-reads it.
	 */
	private User user;
	/** 界面上的控件 */
	private ImageView btn_search, btn_more;
	/** 异常消息 */
	private String excMsg = "";
	private Activity mActivity;
	/** 轮播广告图片消息 */
	private static final int SWIPE_IMAGE = 10;
	/** 滑动广告图片定时器 */
	private Timer autoGallery = null;
	/** 自定义图片轮播 */
	private DetailGallery gl_adver;
	private LinearLayout advsView;
	private ProgressBar progressBar;
	private PullToRefreshScrollView mPullRefreshScrollView;

	@Override
	protected void onCreate(Bundle arg0) {
		// The outer layout is set here, and the base setup below is handed the inner layout id.
		setContentView(R.layout.common_activity);

		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The navigation key is set only when the extra is actually present and equals 1003.
		// hasExtra is needed because the default of getIntExtra is also 1003.
		if (i.hasExtra("toMainHome")
				&& i.getIntExtra("toMainHome", 1003) == 1003)
			LhbApplication.getInstance().setNavigationKey(1003);
		// The base setup receives the launch extras and returns false on failure. A toast is then
		// shown and the activity finishes before any view lookup or receiver registration.
		boolean isCreated = super.onCreate(b, this, R.layout.main_activity);
		if (!isCreated) {
			Toast.makeText(LhbMainActivity.this, "出错了，请稍候再试！",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {

			mActivity = this;
			// Tells the onResume that follows onCreate not to reload a second time. onResume
			// clears it afterwards.
			isOnCreate = true;
			initView();
			IntentFilter filter = new IntentFilter();
			filter.addAction("refresh_radio");
			filter.addAction("refresh_advs");
			// Registered only on the success path and unregistered in onDestroy.
			this.registerReceiver(bReceiver, filter);
			// Loading is deferred to a later main-thread message so that onCreate returns first.
			// initData and viewAction still run on the main thread.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initData();
					viewAction();
				}
			}, 10);
		}
	}

	private void initView() {
		// listView is inherited. It must be set here, because setRadioRunnable and the height
		// calculation cast it to ListView.
		listView = (ListView) findViewById(android.R.id.list);
		progressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		findViewById(R.id.iv_back).setVisibility(View.GONE);
		btn_search = (ImageView) findViewById(R.id.btn_search);// 搜索
		btn_more = (ImageView) findViewById(R.id.btn_more);// 更多
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		advsView = (LinearLayout) findViewById(R.id.advsView);

	}

	/**
	 * advList is reset here, and getAdvFromSetting inside loadData replaces it again.
	 */
	private void initData() {
		user = LhbApplication.getInstance().getCurrentUser();
		advList = new ArrayList<AdvItem>();
		loadData();

	}

	/**
	 * Runs from initData and on every pull-to-refresh. It clears both lists, shows the progress
	 * bar, posts the ad display, and then either logs in or starts the module fetch. Exceptions
	 * are only logged.
	 */
	private void loadData() {

		try {

			imgList.clear();
			mData.clear();
			progressBar.setVisibility(View.VISIBLE);
			getAdvFromSetting();
			// user is null until a login succeeds; a login is then started, and it loads again
			// once it succeeds.
			if (user == null) {
				login();
			} else {
				GetRadioItemThread grt = new GetRadioItemThread(user.getUserId());
				grt.start();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/** 隐藏所有的View */
	private void hideAllViews() {
		progressBar.setVisibility(View.GONE);
		mPullRefreshScrollView.onRefreshComplete();
		mHandler.post(showError);
	}

	/** 加载页面中各个控件响应动作 */
	private void viewAction() {
		// May run several times (after onCreate, after login, and from onResume). Each call
		// replaces the listeners rather than adding more.
		btn_search.setOnClickListener(search_listener);
		btn_more.setOnClickListener(more_listener);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						loadData();
					}
				});

	}

	/**
	 * <p/>
	 * 重新计算ListView的高度 m解决ListView和ScrollView的嵌套显示 * listView:ListView *
	 */
	public void setListViewHeightBasedOnChildren(AbsListView listView) {
		// 获取ListView对应的Adapter
		AdapterForLinearLayout listAdapter = (AdapterForLinearLayout) ((ListView) listView)
				.getAdapter();
		// The cast below requires the adapter to be an AdapterForLinearLayout. A null adapter
		// leaves the height unchanged.
		if (listAdapter == null) {
			return;
		}
		// 设置listViewItems的高度
		int totalHeight = 0;
		// The row count comes from mData, not from the adapter, so the two must match.
		// setRadioRunnable builds the adapter from mData just before calling this.
		int theSize = mData.size();
		for (int i = 0; i < theSize; i++) {
			totalHeight += listAdapter.getRowHeight(i);
		}
		// /**** 计算出总的高度，现在设置ListView的高度 */
		ViewGroup.LayoutParams params = ((ListView) listView).getLayoutParams();
		// Example: three rows of 100 px with a 2 px divider give 300 + 2*2 + 5 = 309. An empty
		// mData gives 5 minus one divider height.
		params.height = totalHeight
				+ (((ListView) listView).getDividerHeight() * (theSize - 1))
				+ 5;
		((ListView) listView).setLayoutParams(params);
	}

	/**
	 * 创建listview的广告头部
	 * 
	 * @return
	 */
	public View createAdvertiseHead() {
		// The header height is the display width / 2.5, rounded; a 1080 px width gives 432. This
		// also assigns gl_adver and ll_page, which mShowAdvs and changePageDot use, so it must run
		// before mShowAdvs.
		Display display = this.getWindowManager().getDefaultDisplay();
		View advHeadView = this.getLayoutInflater().inflate(
				R.layout.advertisehead, null);
		advLayout = new LinearLayout(mActivity);
		advLayout.addView(advHeadView);
		advLayout.setBackgroundColor(getResources().getColor(
				R.color.index_bg));
		ViewGroup.LayoutParams headParam = advHeadView.getLayoutParams();
		headParam.height = (int) Math.round(display.getWidth() / 2.5);
		headParam.width = display.getWidth();
		gl_adver = (DetailGallery) advHeadView.findViewById(R.id.gallery);
		ViewGroup.LayoutParams advParam = gl_adver.getLayoutParams();
		advParam.height = (int) Math.round(display.getWidth() / 2.5);
		advParam.width = display.getWidth();
		gl_adver.setLayoutParams(advParam);
		// The alpha byte is zero, so this colour is fully transparent.
		gl_adver.setBackgroundColor(0x00f5fee7);
		ll_page = (LinearLayout) advHeadView.findViewById(R.id.ll_page);
		return advLayout;
	}

	/** 显示页面数据 */
	private void showData() {
		try {
			// The header is rebuilt only when ads exist; otherwise the earlier views stay in
			// place.
			if (advList != null && advList.size() > 0) {
				advsView.removeAllViews();
				advsView.addView(createAdvertiseHead());
				// initAdv must follow createAdvertiseHead, because the mShowAdvs it posts at the
				// end reads gl_adver and ll_page.
				initAdv();
			}
		} catch (Exception e) {
			mHandler.post(showError);
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			mHandler.post(showError);
			LogUtil.e("", "", e);
		}
	}

	private void initAdv() {
		// The thread works on the list current at start; later loads assign a new list.
		final ArrayList<AdvItem> advList = this.advList;
		// Fills in each AdvItem in place (bitmap, local path, parsed fields) and then posts
		// mShowAdvs to build the gallery on the main thread.
		new Thread() {
			public void run() {
				try {
					try {
						// Background priority keeps decoding and downloading below the UI thread.
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Exception ex) {
						LogUtil.d(this.getClass().getName(), "", ex);
					}
					for (int i = 0; i < advList.size(); i++) {

						// For action type 5, the target holds at least eight pipe-separated fields
						// in the order userId, nickname, sex, portrait, trackId, title, distance,
						// radioId. For example, "12|nick|0|pic|34|song|500|7". Shorter targets
						// leave the item unchanged. A non-numeric field throws, which ends the
						// whole loop in the outer catch.
						if (advList.get(i).getActionType() == 5) {
							String[] params = advList.get(i).getTarget()
									.split("\\|");
							if (params != null && params.length > 7) {
								advList.get(i).setUserId(
										Integer.valueOf(params[0]));
								advList.get(i).setNickname(params[1]);
								advList.get(i).setSex(params[2]);
								advList.get(i).setHeadPortrait(params[3]);
								advList.get(i).setTrackId(
										Integer.valueOf(params[4]));
								advList.get(i).setTitle(params[5]);
								advList.get(i).setDistance(
										Integer.valueOf(params[6]));
								advList.get(i).setRadioId(
										Integer.valueOf(params[7]));
								// A portrait URL is served from the local cache first. A cached
								// file that fails to decode is deleted so the download below
								// replaces it.
								if (advList.get(i).getHeadPortrait()
										.contains("http://")
										|| advList.get(i).getHeadPortrait()
												.contains("https://")) {
									String url = advList.get(i)
											.getHeadPortrait();
									if (url != null && url.length() > 0) {
										try {
											String fileName = ImageUtil
													.getLocalImagePath(url);

											Bitmap bm = null;

											File f = new File(fileName);
											if (f.exists()) { // 存在
												bm = FileUtil.getLocalAlbumImg(
														fileName, 0);
												if (bm == null) {
													f.delete();
												}
												advList.get(i).setBm(bm);
												advList.get(i)
														.setLocalHeadPortrait(
																fileName);
											}
											if (bm == null) {
												boolean result = ImageUtil
														.downloadFile(url);
												// On a failed download, any file at that path is
												// removed so a later pass does not treat it as
												// cached.
												if (result) {
													bm = FileUtil
															.getLocalAlbumImg(
																	fileName, 0);
													advList.get(i).setBm(bm);
													advList.get(i)
															.setLocalHeadPortrait(
																	fileName);
												} else {
													try {
														File file = new File(
																fileName);
														if (file.exists()) {
															file.delete();
														}
													} catch (Exception e) {
														LogUtil.e(
																mActivity
																		.getClass()
																		.getName(),
																"", e);
													}
												}
											}
										} catch (Exception e) {
											LogUtil.e(mActivity.getClass()
													.getName(), "", e);

										} catch (OutOfMemoryError e) {
											LogUtil.e(mActivity.getClass()
													.getName(), "", e);
										}
									}
								} else if (advList.get(i).getHeadPortrait()
										.length() > 0) {
									// A non-URL, non-empty portrait is parsed as a drawable
									// resource id. Non-numeric text throws and aborts the loop.
									Bitmap bm = BitmapFactory.decodeResource(
											getResources(),
											Integer.valueOf(advList.get(i)
													.getHeadPortrait()));
									advList.get(i).setBm(bm);
								} else {
									// An empty portrait gets the default small avatar.
									Bitmap bm;
									if (advList.get(i).getSex()
											.equalsIgnoreCase("0")) {
										bm = BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.default_avatar_sml);
									} else {
										bm = BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.default_avatar_sml);
									}
									advList.get(i).setBm(bm);
								}
							}
						} else {
							String url = advList.get(i).getImageUrl();
							String path = LhbConstant.BASE_PATH + "Temp/";
							String fileName = "";
							if (url.substring(url.lastIndexOf("/") + 1)
									.indexOf(".") == -1) {
								fileName = (url + LhbConstant.TEMP_IMAGE_SUFFIX)
										.replaceAll(":|/", "");
							} else {
								fileName = url.substring(url.lastIndexOf("/") + 1)
										+ LhbConstant.TEMP_IMAGE_SUFFIX;
							}
							if (url.contains("http://")) {
								try {
									File f = new File(path + fileName);
									if (f.exists()) {// 存在
										Bitmap bmp = null;
										try {
											bmp = FileUtil.getLocalAlbumImg(
													path + fileName, 0);

											if (bmp != null) {

												advList.get(i).setLocalImageUrl(
														path + fileName);
												advList.get(i).setBm(bmp);
												continue;
											} else {
												f.delete();
												continue;
											}
										} catch (OutOfMemoryError e) {
											LogUtil.d(this.getClass().getName(),
													"", e);
											continue;
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(),
													"", e);
											continue;
										}
									}
								} catch (Exception e) {
									LogUtil.e(mActivity.getClass().getName(),
											"", e);

								}

							} else { // 本地图片
								try {
									// 本地广告图片的资源id从该基准id起按序号递增
									int id = R.drawable.adv_local_0
											+ Integer.parseInt(url);
									Bitmap bm = BitmapFactory.decodeResource(
											getResources(), id);
									advList.get(i).setBm(bm);
								} catch (Exception ex) {

								} catch (OutOfMemoryError e) {

								}
							}
							// Reached when no cached file existed. On success, the downloaded file
							// is decoded into the item.
							boolean result = HttpRequest.downloadFile(path,
									fileName, url);
							if (result) {
								advList.get(i)
										.setBm(FileUtil.getLocalAlbumImg(
												path + fileName, 0));

							} else {
								try {
									File f = new File(path + fileName);
									if (f.exists()) {
										f.delete();
									}
								} catch (Exception e) {
									LogUtil.e(mActivity.getClass().getName(),
											"", e);
								}
							}

						}
					}
					// Posted only when every item has been processed without an exception
					// escaping.
					mHandler.post(mShowAdvs);
				} catch (Exception e) {
					// advList is cleared only if it is still the list this thread started with, so
					// a newer list set by refreshAdv is kept.
					if (LhbMainActivity.this.advList == advList)
						LhbMainActivity.this.advList = null;
					mHandler.post(showError);
					return;
				}
			}
		}.start();
	}

	/**
	 * 结束当前直播
	 */
	private void EndLiveAndPlayTrack(final RadioInfo radio,
			final PlayListItem item) {
		// Posted to the main thread because the caller runs on a background thread, and dialogs
		// must be built on the UI thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("有直播频道在播放，确定要结束直播吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming ends the live session and then plays. Cancelling does
								// nothing.
								ApplicationUtil.endCurrentLive();
								playTrack(radio, item);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				builder.show();
			}
		});
	}

	/**
	 * 播放歌曲
	 * 
	 * @param item
	 */
	private void playTrack(RadioInfo radio, PlayListItem item) {
		// Called from the play thread or from the dialog's click. It opens the radio, queues the
		// single item, and then opens the player with the radio id as a string.
		try {
			LhbApplication.getInstance().showBuffProgressBar();
			LhbApplication.getInstance().getPlayerEngineInterface()
					.openRadio(radio);
			LhbApplication.getInstance().getPlayerEngineInterface()
					.playSingle(item);
			Intent intent = new Intent(Intent.ACTION_PICK);
			// With CLEAR_TOP, an existing player activity in the task is brought forward and the
			// activities above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mActivity, LhbPlayerActivity.class);
			intent.putExtra("radioId", "" + radio.getRadioId());
			startActivity(intent);
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/* 控制轮播广告图片下部得小圆点动态变化方法 */
	public void changePageDot(int index) {
		// Dots are ll_page's children in order. An index of -1, sent when a type-5 card is
		// selected, matches no dot, so every dot turns white.
		try {
			if (dot_black == null)
				dot_black = getResources().getDrawable(R.drawable.dot_black);
			if (dot == null)
				dot = getResources().getDrawable(R.drawable.dot_white);
			int count = ll_page.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = ll_page.getChildAt(i);
				if (i == index) {
					v.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.dot_black));
				} else {
					v.setBackgroundDrawable(dot);
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		}
	}

	/** 子线程获取电台歌单的数据 『内部类』 */
	class GetRadioItemThread extends Thread {
		/**
		 * Captured at construction, so a later change of user does not affect a running fetch.
		 */
		private int userId;

		public GetRadioItemThread(int userId) {
			super();
			this.userId = userId;
		}

		public void run() {
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			if (radioApi == null)
				radioApi = LhbApplication.getInstance().getRadioApi();
			try {
				// mData is replaced, not filled, so the list cleared in loadData is not the one
				// the adapter will show. The list runnable is posted only for a non-empty result;
				// otherwise only the progress indicators are cleared.
				mData = radioApi.GetHomeModules(userId, "", "", "");
				// A null or empty result skips the list update and only stops the progress
				// indicators.
				if (mData != null && mData.size() > 0) {
					mHandler.post(setRadioRunnable);
				} else {
					mHandler.post(new Runnable() {
						public void run() {
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
							mPullRefreshScrollView.onRefreshComplete();
						}
					});
				}
			} catch (IOException e) {
				LogUtil.d(getClass().getName(), "", e);
				// 提示网络不给力
				excMsg = "网络不给力";
				mHandler.post(showException);
			} catch (LhbException e) {
				LogUtil.d(getClass().getName(), "", e);
				// 提示异常描述
				excMsg = e.getDesc();
				mHandler.post(showException);
			}

		}
	}

	/** 更新电台列表数据 */
	private Runnable setRadioRunnable = new Runnable() {
		public void run() {

			// The adapter is built from mData as it stands when this runs on the main thread.
			adapter = new AdapterForLinearLayout(mActivity, mData);
			((ListView) listView).setAdapter(adapter);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// The height must be computed after setAdapter, because it reads row heights from this
			// adapter.
			setListViewHeightBasedOnChildren(listView);
			mPullRefreshScrollView.onRefreshComplete();

		}
	};

	/** 显示异常提示 */
	private Runnable showException = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), excMsg, Toast.LENGTH_SHORT)
					.show();

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			mPullRefreshScrollView.onRefreshComplete();
		}
	};
	/**
	 * Posted by getAdvFromSetting. After showing the ads, it starts the application's data refresh
	 * timer.
	 */
	Runnable showData = new Runnable() {

		@Override
		public void run() {
			try {
				showData();
				LhbApplication.getInstance().startDataRefreshTimer();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Hides only the ad area; the module list is unaffected.
	 */
	Runnable showError = new Runnable() {

		@Override
		public void run() {
			try {
				advsView.setVisibility(View.GONE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mShowAdvs = new Runnable() {

		@Override
		public void run() {
			try {
				if (advList != null && advList.size() != 0) {
					// 小圆点只为图片广告添加，单独计数
					int index = 0;
					// Dots are rebuilt along with imgList, so stale dots from an earlier ad set do
					// not remain.
					imgList.clear();
					ll_page.removeAllViews();
					for (int i = 0; i < advList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (advList.get(i).getActionType() == 5) {
							// The placeholder View marks this entry as a card. The selection
							// listener and refreshAdv both test for it with instanceof View.
							map.put("ResourId", new View(mActivity));
							map.put("title",
									"在听:" + advList.get(i).getTitle());
							map.put("name", advList.get(i).getNickname());
							String distance = LhbApplication.getInstance()
									.formatdDistance(
											advList.get(i).getDistance(), false);
							map.put("distance", distance);
							map.put("bm", advList.get(i).getBm());
							map.put("infoListener", new OnShowInfoClickListenner(
									advList.get(i)));
							map.put("shakeListener", new OnShakeClickListenner());
							map.put("playListener", new OnPlayClickListenner(
									advList.get(i).getTrackId(),
									advList.get(i).getTitle(), advList.get(i)
											.getRadioId()));
							map.put("messageListener",
									new OnMessageClickListenner(advList.get(i)));
							map.put("userId", advList.get(i).getUserId());
							imgList.add(map);
						} else {
							map.put("ResourId", advList.get(i).getBm());
							imgList.add(map);
							ImageView img = new ImageView(mActivity);
							img.setId(i);
							DisplayMetrics metrics = getResources()
									.getDisplayMetrics();
							// At density 2.0, viewWidth is 20 px. The layout params below use it
							// for both dimensions, so each dot cell is square, with equal side
							// padding.
							int viewWidth = (int) Math.ceil(10 * metrics.density);
							int viewHeight = (int) Math.ceil(5 * metrics.density);

							ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
									viewWidth, viewWidth);

							img.setPadding(viewWidth, 0, viewWidth, 0);

							img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

							try {
								img.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.dot_white));
							} catch (OutOfMemoryError e) {
								System.gc();
								LogUtil.d("", "", e);
							}
							// Inserted at the running index, so the k-th dot belongs to the k-th
							// image ad.
							ll_page.addView(img, index, lp);
							index++;
						}
					}
					adv_sAdapter = new AdvertiseAdapter(mActivity, imgList,
							(int) Math.round(LhbApplication.getInstance()
									.getDisplayWidth() / 2.5), LhbApplication
									.getInstance().getDisplayWidth(),
							R.drawable.adv1);

					// The out/in animation plays only when refreshAdv set isRefresh and the
					// gallery already had an adapter. The in animation follows 500 ms later, and
					// the flag is reset so the animation plays once.
					if (gl_adver.getAdapter() != null && isRefresh) {
						isRefresh = false;
						gl_adver.setAnimation(AnimationUtils.loadAnimation(
								mActivity, R.anim.youlin_adv_out));
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								gl_adver.setAnimation(AnimationUtils
										.loadAnimation(mActivity,
												R.anim.youlin_adv_in));
							}
						}, 500);
					}
					gl_adver.setAdapter(adv_sAdapter);
					gl_adver.setBackgroundColor(0x00f5fee7);

					gl_adver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long arg3) {
							try {
								// The bounds check covers advList being replaced or nulled after
								// the gallery was built. The position indexes advList directly,
								// because imgList has one entry per advList item in the same
								// order.
								if (advList != null
										&& advList.size() > position
										&& position >= 0) {
									AdvItem item = advList.get(position);
									ActivityUtil.processAdvClick(item,
											mActivity);
									LhbApplication.getInstance()
											.reportUserAction(
													"onClickAdv",
													(new StringBuilder(String
															.valueOf(position)))
															.toString(),
													mActivity.getClass()
															.getName());
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}
						}
					});

					/** 滑动广告图片设置监听 */
					gl_adver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Example: with imgList [image, card, image, image], position 3 counts
							// the non-View entries before it and gives dot 2. Position 1 is a card
							// and gives -1.
							int dotIndex = -1;
							if (position >= 0 && position < imgList.size()
									&& !(imgList.get(position).get("ResourId") instanceof View)) {
								dotIndex = 0;
								for (int k = 0; k < position; k++) {
									if (!(imgList.get(k).get("ResourId") instanceof View))
										dotIndex++;
								}
							}
							changePageDot(dotIndex);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					advsView.setVisibility(View.VISIBLE);
					advsView.setFocusable(true);
					advsView.setFocusableInTouchMode(true);
					advsView.requestFocus();

					/** 轮播广告图片 定时器动作 */
					if (autoGallery == null) {
						autoGallery = new Timer();
						autoGallery.schedule(new TimerTask() {
							// 记住上一次的索引
							int gallerypisition = 0;

							@Override
							public void run() {
								try {
									// Runs on the Timer thread every 5000 ms, with no initial
									// delay, so it only computes the next position and hands
									// selection to mHandler. Example: with four entries, a last
									// visible position of 3 wraps to 0, and a last visible
									// position of 1 gives 2.
									gallerypisition = gl_adver
											.getLastVisiblePosition();
									if (gallerypisition < imgList.size() - 1) {
										gallerypisition++;
									} else {
										gallerypisition = 0;
									}

									Message msg = new Message();
									Bundle date = new Bundle();
									date.putInt("pos", gallerypisition);
									msg.setData(date);
									msg.what = SWIPE_IMAGE;
									mHandler.sendMessage(msg);

								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}, 0, 5000);
					}

				} else {
					advsView.removeAllViews();
					advsView.setVisibility(View.GONE);

				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/** 轮播广告图片消息 */
	private Handler mHandler = new Handler() {
		// Created as a field on the main thread, so it is bound to the main looper. Only
		// SWIPE_IMAGE messages reach this method; Runnables posted through it are run directly.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SWIPE_IMAGE:
				try {
					int index = msg.getData().getInt("pos");
					gl_adver.setSelection(index);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

				break;
			}
		};
	};

	/**
	 * Cached lazily by changePageDot.
	 */
	@SuppressWarnings("deprecation")
	private Drawable dot_black = null;

	@SuppressWarnings("deprecation")
	private Drawable dot = null;
	/**
	 * Prevents overlapping ticker runs. It is set when a run starts and cleared by the delayed
	 * callback or on an exception.
	 */
	private boolean blessIsRunning;

	/**
	 * Reads msg, which the play thread sets before posting this.
	 */
	Runnable showMessage = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(mActivity, "失败: " + msg, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	private LinearLayout advLayout;
	private LinearLayout ll_page;
	private String msg;
	private TextView tv_bless;
	private HorizontalScrollView ll_bless;
	/**
	 * Reassigned by initData, getAdvFromSetting and refreshAdv, and nulled by a failed initAdv
	 * pass. Each initAdv thread keeps its own reference.
	 */
	private ArrayList<AdvItem> advList;

	/** 更多按钮的监听 */
	private View.OnClickListener more_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("tabType", "homeTab");
			i.putExtra("hideTabBar", true);
			i.putExtra("hasPlayerBar", false);
			i.setClass(mActivity, MoreActivity.class);
			startActivity(i);
		}
	};
	/** 搜索按钮的监听 */
	private View.OnClickListener search_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("tabType", "homeTab");
			i.putExtra("hideTabBar", true);
			i.putExtra("hasPlayerBar", false);
			i.setClass(mActivity, SearchResultActivity.class);
			startActivity(i);
		}
	};

	/** 广播接收者 */
	BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新广告的广播
			if (intent.getAction()
					.equalsIgnoreCase("refresh_advs")) {
				try {

					if (ScreenManager.getScreenManager().getCurrentActivity() != null
							&& mActivity != null) {
						if (ScreenManager.getScreenManager()
								.getCurrentActivity()
								.getClass()
								.getName()
								.equalsIgnoreCase(
										mActivity.getClass().getName())) {
							refreshAdv();
							// The flag is cleared after the refresh, so onResume does not refresh
							// again.
							refreshAdv = false;
							showBlessAnimation();
						} else {
							refreshAdv = true;
						}
					}
				} catch (Exception ex) {
				}
			} else if (intent.getAction().equalsIgnoreCase(
					"refresh_radio")) {
				// 刷新电台信息列表的广播
				try {

					if (ScreenManager.getScreenManager().getCurrentActivity() != null
							&& mActivity != null) {
						if (ScreenManager.getScreenManager()
								.getCurrentActivity()
								.getClass()
								.getName()
								.equalsIgnoreCase(
										mActivity.getClass().getName())) {
							refreshRadio();
						} else {
							refreshRadio = true;
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}
	};
	/**
	 * isOnCreate skips the first resume. isRefresh requests the gallery swap animation. refreshAdv
	 * and refreshRadio hold pending broadcast work.
	 */
	private boolean isOnCreate;
	private boolean isRefresh = false;
	private boolean refreshAdv = false;
	private boolean refreshRadio = false;

	/** 好友说话点击事件 */
	class OnMessageClickListenner implements View.OnClickListener {
		private AdvItem item;

		OnMessageClickListenner(AdvItem i) {
			item = i;
		}

		/**
		 * Opens the chat with this card's user as target and the current user as source, both sent
		 * as decimal strings.
		 */
		public void onClick(View v) {
			try {
				LhbApplication.getInstance().reportUserAction(
						"onClickYoulinAdvMore",
						(new StringBuilder(String.valueOf(item.getUserId())))
								.toString(), mActivity.getClass().getName());
				Intent intent = new Intent();
				intent.setClass(mActivity, ChartingActivity.class);
				intent.putExtra("target", (new StringBuilder(String
						.valueOf(item.getUserId()))).toString());
				intent.putExtra("source",
						(new StringBuilder(String.valueOf(LhbApplication
								.getInstance().getUserId()))).toString());
				intent.putExtra("senderName", item.getNickname());
				intent.putExtra("sex", item.getSex());
				intent.putExtra("userImgUrl", item.getHeadPortrait());
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	/** 好友动态点击事件 */
	class OnShakeClickListenner implements View.OnClickListener {

		/**
		 * Opens the dynamic list screen with type 3 and the resource title.
		 */
		public void onClick(View v) {
			try {
				LhbApplication.getInstance().reportUserAction(
						"onClickYoulinAdvMore", "",
						mActivity.getClass().getName());
				Intent i = new Intent();
				i.putExtra("dynamicType", 3);
				i.putExtra("title", getResources().getString(R.string.index_youlin_kankan));
				i.setClass(mActivity, PersoninfoDynamicActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}
	}

	/** 用户头像点击事件 */
	class OnShowInfoClickListenner implements View.OnClickListener {
		private AdvItem item;

		OnShowInfoClickListenner(AdvItem i) {
			item = i;
		}

		/**
		 * Opens the profile of the card's user, with the user id sent as a string.
		 */
		public void onClick(View v) {
			try {
				LhbApplication.getInstance().reportUserAction(
						"onClickYoulinAdvImage",
						(new StringBuilder(String.valueOf(item.getUserId())))
								.toString(), mActivity.getClass().getName());
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				intent.putExtra("userId", "" + item.getUserId());
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	/** 播放按钮点击事件 */
	class OnPlayClickListenner implements View.OnClickListener {
		private int trackId, radioId;
		private String trackTitle;

		OnPlayClickListenner(int id, String trackTitle, int radioId) {
			trackId = id;
			this.radioId = radioId;
		}

		public void onClick(View v) {
			try {
				// The radio query runs off the main thread. Its results reach the UI through
				// posted Runnables or the dialog.
				new Thread() {
					public void run() {
						try {
							LhbApplication.getInstance().reportUserAction(
									"onClickYoulinAdvListen",
									(new StringBuilder(String
											.valueOf(trackId))).toString(),
									mActivity.getClass().getName());
							RadioInfo r = LhbApplication.getInstance()
									.getPersonalRadioApi()
									.queryRadioInfo(
											LhbApplication.getInstance()
													.getUserId(), radioId, 1,
											1, 50);
							// A null radio or an empty playlist hides the buffering indicator and
							// shows a toast, and nothing plays.
							if (r == null) {
								LhbApplication.getInstance()
										.hideBuffProgressBar();
								msg = "网络不给力，请稍候再试";
								mHandler.post(showMessage);
							} else {
								if (r.getType() == -101) {
									r.setType(7);
								}
								PlayList list = r.getPlayList();
								if (list == null || list.isEmpty()) {
									LhbApplication.getInstance()
											.hideBuffProgressBar();
									msg = "该频道没有歌单";
									mHandler.post(showMessage);
								} else {
									PlayListItem item = list
											.getPlayListeItemByTrackId(trackId);
									// While a live session is running, the user is asked to
									// confirm first.
									if (LhbApplication.getInstance().isLiving()) {
										EndLiveAndPlayTrack(r, item);
									} else {
										playTrack(r, item);
									}
								}
							}
						} catch (Exception e) {
							// Any failure hides the buffering indicator and shows the network
							// toast.
							LhbApplication.getInstance().hideBuffProgressBar();
							msg = "网络不给力，请稍候再试";
							mHandler.post(showMessage);
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	/**
	 * 刷新广告数据源
	 */
	public void refreshAdv() {
		// Rebuilds the ads only when the stored set differs from what is shown. That is the case
		// when nothing is shown, when the first gallery entry is not a card, or when the first
		// stored user id differs. Example: stored user 12, shown user 12, first entry a card, so
		// there is no reload. An empty stored array throws at getJSONObject(0) and is only logged.
		try {
			String prevAdvs = LhbApplication.getInstance()
					.getDatabaseInterface().queryStringSetting("prevAdv");
			if (prevAdvs != null && prevAdvs.length() > 0) {
				JSONArray array = new JSONArray(prevAdvs);
				int userId = 0;
				if (advList != null && advList.size() > 0)
					userId = advList.get(0).getUserId();
				AdvItem tmpItem = new AdvItem(array.getJSONObject(0));
				if (imgList == null || imgList.size() <= 0 ||(!(imgList.get(0).get("ResourId")instanceof View))|| advList == null || advList.size() <= 0 || userId != tmpItem.getUserId()) {
					advList = new ArrayList<AdvItem>();
					for (int i = 0; i < array.length(); i++) {
						AdvItem item = new AdvItem(array.getJSONObject(i));
						advList.add(item);
					}
					// Makes mShowAdvs play the swap animation.
					isRefresh = true;
					initAdv();
				}
			}
		} catch (JSONException e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Builds advList from the stored JSON. If that is empty, it uses one fallback item with image
	 * "0", action type 4 and a named target. It then posts showData. A JSON error posts showError,
	 * and advList may keep the items parsed so far.
	 */
	public void getAdvFromSetting() {
		try {
			advList = new ArrayList<AdvItem>();
			String prevAdvs = LhbApplication.getInstance()
					.getDatabaseInterface().queryStringSetting("prevAdv");
			if (prevAdvs != null && prevAdvs.length() != 0) {
				JSONArray array = new JSONArray(prevAdvs);
				for (int i = 0; i < array.length(); i++) {
					AdvItem item = new AdvItem(array.getJSONObject(i));
					advList.add(item);
				}
			} else {
				AdvItem[] advs = new AdvItem[3];
				advs[0] = new AdvItem();
				advs[0].setImageUrl("0");
				advs[0].setActionType(4);
				advs[0].setTarget("PersonalMusicActivity");
				advList.add(advs[0]);
			}
			mHandler.post(showData);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			mHandler.post(showError);
		}
	}

	/**
	 * With no user, nothing happens and the pending flag stays set, so a later resume tries again.
	 */
	private void refreshRadio() {
		user=LhbApplication.getInstance().getCurrentUser();
		if(user!=null){
			if(progressBar==null){
				progressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			}
			progressBar.setVisibility(View.VISIBLE);
			GetRadioItemThread grt = new GetRadioItemThread(user.getUserId());
			grt.start();
			refreshRadio = false;
		}
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which is the case after a failed onCreate.
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			if (autoGallery != null) {
				autoGallery.cancel();
				autoGallery = null;
			}
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			if (adv_sAdapter != null) {
				adv_sAdapter.release();
				adv_sAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// On later resumes, existing modules mean only pending work runs, with ads taking priority
		// over radio in a single resume. With no modules, the screen logs in or reloads.
		showBlessAnimation();
		if (!isOnCreate) {

			if (mData != null && mData.size() > 0) {
				if (refreshAdv) {
					refreshAdv();
					refreshAdv = false;
				}else if (refreshRadio) {
					refreshRadio();
				}
			} else {

				if (user == null) {
					login();
				} else {
					initData();
					viewAction();
				}
			}

		}
		isOnCreate = false;
		// Sends the user to the login screen whenever the application asks for it, including on
		// the first resume.
		if (LhbApplication.getInstance().isShouldLogin()) {
			toLoginActivity();
		}
	}

	/**
	 * 用户登陆
	 */
	private void login() {
		new Thread() {
			@Override
			public void run() {
				try {

					report("login");
					// Tries the stored alternate account first. If that fails or returns a user id
					// of 0 or less, it logs in with the IMSI instead and clears the stored
					// alternate account.
					String otherCountId = LhbApplication.getInstance()
							.getDatabaseInterface().queryStringSetting(
									"otherCountId");
					if (!"".equals(otherCountId)) {
						user = LhbApplication
								.getInstance()
								.getUserApi()
								.login2(
										otherCountId,
										LhbApplication
												.getInstance()
												.getDatabaseInterface()
												.queryStringSetting(
														"otherCountType"),
										LhbApplication.getInstance().getImsi(),
										0);
					}
					if (user == null || user.getUserId() <= 0) {
						user = LhbApplication.getInstance().getUserApi()
								.login(LhbApplication.getInstance().getImsi());
						LhbApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountId", "");
						LhbApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountType", "");
					}
				} catch (Exception e) {
					try {
						user = LhbApplication
								.getInstance()
								.getUserApi()
								.login(LhbApplication.getInstance().getImsi());
						LhbApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountId", "");
						LhbApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountType", "");
					} catch (Exception e1) {
						LogUtil.d(getClass().getName(), "", e1);
					}
				}
				// A failed login is only reported; the next resume with no modules tries again. On
				// success, the user is saved and initData reruns loadData on the main thread, this
				// time with a user.
				if (user == null || user.getUserId() <= 0) { // 失败
					report("login failed");

				} else {
					LhbApplication.getInstance().setUser(user);
					LhbApplication.getInstance().getDatabaseInterface()
							.addSetting("location_setting",
									user.isLF());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							initData();
							viewAction();
						}
					});

				}
			}
		}.start();
	}

	/**
	 * 由祝福语产生的动画
	 */
	public synchronized void showBlessAnimation() {
		try {

			int defaultSpeed = 8;
			// Returns early while a run is active or when another activity is in front.
			if (blessIsRunning
					|| !ApplicationUtil
							.isCurrentActivity(LhbMainActivity.class.getName())) {
				return;
			}
			if (ll_bless == null) {
				ll_bless = (HorizontalScrollView) findViewById(R.id.ll_bless);
			}
			// Drains the pending messages, so each message scrolls only once.
			ArrayList<String> blessArray = LhbApplication.getInstance()
					.getAllBlessArrayAndClear();
			if (blessArray == null || blessArray.size() == 0) {
				ll_bless.setVisibility(View.GONE);
			} else {
				blessIsRunning = true;
				int width = LhbApplication.getInstance().getDisplayWidth();
				if (tv_bless == null) {
					tv_bless = (TextView) findViewById(R.id.tv_bless);
					// The extra 30 px is added only on the call that first finds tv_bless.
					width += 30;
				}
				ll_bless.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				final int lastIndex = blessArray.size() - 1;
				for (int i = 0; i <= lastIndex; i++) {
					sb.append(blessArray.get(i));
					if (i < lastIndex)
						sb.append("　　　　　");
				}

				tv_bless.setText(sb.toString());
				// Measuring with unspecified specs gives the text's natural single-line width.
				tv_bless.measure(0, 0);
				int toXDelta = tv_bless.getMeasuredWidth();
				// The speed is in ms per pixel: over 1000 px it is 8, 601–1000 px gives 13,
				// 300–600 px gives 20, and under 300 px gives 26. Example: a 720 px width with
				// 1200 px of text gives (1200 + 720) * 13 = 24960 ms, moving from x = 720 to x =
				// -1200.
				int speed = defaultSpeed;
				if (width > 1000)
					speed = defaultSpeed;
				else if (width > 600)
					speed = 13;
				else if (width < 300)
					speed = 26;
				else
					speed = 20;
				int duration = (toXDelta + width) * speed;
				final TranslateAnimation titleViewAnimation = new TranslateAnimation(
						width, -toXDelta, 0.0f, 0.0f);
				titleViewAnimation.setFillAfter(false);
				titleViewAnimation.setDuration(duration);
				titleViewAnimation.setInterpolator(new LinearInterpolator());
				tv_bless.startAnimation(titleViewAnimation);

				// Fires when the animation ends. It clears the flag and, if the application still
				// returns a message list, calls this method again, which hides the ticker when
				// that list turns out empty.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							blessIsRunning = false;
							/* 去掉移动视图 */
							if (titleViewAnimation != null)
								titleViewAnimation.cancel();
							if (LhbApplication.getInstance()
									.getAllBlessArray() == null) {
								ll_bless.setVisibility(View.GONE);
							} else {
								showBlessAnimation();
							}
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				}, duration);
			}
		} catch (Exception e) {
			blessIsRunning = false;
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Reporting failures are logged, so login continues regardless.
	 */
	private void report(String content) {
		try {
			LhbApplication.getInstance().getSystemApi()
					.report("StartupReport", content);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
}
