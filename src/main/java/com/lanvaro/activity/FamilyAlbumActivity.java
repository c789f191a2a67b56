/*
 * Shows one family's photo album as a grid with pull-to-refresh paging, an add button and a delete
 * button on each image. onCreate reads the family id, wires the views and calls init. On a
 * background thread, init takes the next window of items from the cache allImageData, or fetches
 * it when nothing is cached, and appends it to the shown list selectedGridData. It then keeps
 * fetching later pages into the cache until a page comes back empty. Screen updates are Runnables
 * posted through mHandler, and a broadcast receiver either resets the state and reloads, or closes
 * the screen.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.ImageItem;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FamilyAlbumActivity extends NewCommonActivity {
	private static String[] addImageDialogItems = { "拍照", "从相册选择" };
	private static final String TEMP_PATH = LhbConstant.BASE_PATH
			+ "PersonalPic/";
	private ProgressBar loadDataProgressBar, pbLoading; // 进度条
	private TextView tv_midTitle, tv_rightOperation;
	/**
	 * allImageData is every item fetched so far, including pages fetched ahead; selectedGridData
	 * is the leading part of it that the grid currently shows, and both are indexed by the same
	 * grid position.
	 */
	private ArrayList<ImageItem> allImageData, selectedGridData;
	private GridView gvImages;
	private String errMsg;
	private ShareDialogAdapter adapter;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Stays 0 when the extra is missing or is not a number.
	 */
	private int familyId = 0;
	private Handler mHandler = new Handler();
	private PullToRefreshScrollView mPullRefreshScrollView;// 下拉更新控件
	/**
	 * isRemain is cleared once a load yields no items, after which pull-up only ends the refresh
	 * animation.
	 */
	private boolean isChanged = false, isRemain = true;
	private AlertDialog alertDialog;
	private TextView tvNodate;
	private int itemWidth;
	/**
	 * Set once the prefetch loop meets an empty page, so later init calls skip the loop until a
	 * reset clears it.
	 */
	private boolean allImageItemGot = false;
	/**
	 * page is the 1-based server page init asks for when its cache window is empty; pageSize is
	 * both the server page size and the width of that window.
	 */
	private int page = 1, pageSize = 18;
	/**
	 * loadLock lets only one init thread run at a time; dataLock guards cache appends from the
	 * prefetch against removals after a delete.
	 */
	private final Object loadLock = new Object();
	private final Object dataLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The base class receives the extras and inflates the album layout into the common frame;
		// false means setup failed, so the screen shows a toast and closes.
		boolean isCreated = super.onCreate(b, this, R.layout.family_album);
		if (!isCreated) {
			Toast.makeText(FamilyAlbumActivity.this, "出错了，请稍候再试！",
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// 初始化数据
			try {
				if (i.hasExtra("familyId")) {
					familyId = Integer.parseInt(i.getStringExtra("familyId"));
				}
			} catch (Exception e1) {
				familyId = 0;
			}

			loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
			tv_midTitle.setText("家族相册");
			pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
			tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
			tv_rightOperation.setText("添加");
			tv_rightOperation.setVisibility(View.VISIBLE);
			tv_rightOperation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remaining capacity, read from the first item. For example, limit 50 and
					// total 48 give 2, which is passed to the picker; total 50 gives 0 and the
					// album-full toast. With nothing loaded it falls back to 100.
					int limit = 100;
					if (allImageData != null && allImageData.size() > 0) {
						limit = allImageData.get(0).getLimit()
								- allImageData.get(0).getTotal();
					}
					if (limit <= 0) {
						Toast.makeText(FamilyAlbumActivity.this,
								"相册已满，请先删除部分相片", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						// Sent as strings, matching how this screen reads familyId with
						// getStringExtra.
						intent.putExtra("familyId", familyId + "");
						intent.putExtra("limit", limit + "");
						intent.setClass(FamilyAlbumActivity.this,
								FamilySelImgGroupActivity.class);
						startActivity(intent);
					}
				}
			});
			ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
			iv_back.setVisibility(View.GONE);
			gvImages = (GridView) findViewById(R.id.gvImages);
			tvNodate = (TextView) findViewById(R.id.tvNodate);
			// 获取pull_refresh_scrollview控件，并定义详细操作
			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ScrollView> refreshView) {
							// A full reset to page 1. The new list objects also stop a prefetch
							// that is still running, because it compares its captured cache with
							// allImageData.
							adapter = null;
							isRemain = true;
							allImageData = new ArrayList<ImageItem>();
							selectedGridData = new ArrayList<ImageItem>();
							page = 1;
							allImageItemGot = false;
							init();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ScrollView> refreshView) {
							if (!isRemain) {
								mPullRefreshScrollView.onRefreshComplete();
								return;
							} else {
								// The next window starts at selectedGridData.size(); page only
								// matters if init has to fetch.
								adapter = null;
								page += 1;
								init();
								mPullRefreshScrollView.onRefreshComplete();
							}
						}
					});
			// The spinner stays visible until init's finally block posts hideLoadingBar.
			pbLoading.setVisibility(View.VISIBLE);
			init();

			// 注册广播
			IntentFilter filter = new IntentFilter();
			filter.addAction("addFamilyAlbumSuccess");
			filter.addAction("familyKickOut");
			registerReceiver(mFamilyReceiver, filter);
		}
	}

	@Override
	public void onResume() {
		// Refreshes the total/limit counts when the user returns from the add or gallery screens.
		mHandler.post(updateTitle);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		try {
			// gvImages中的图片清空
			if (adapter != null) {
				// Lets the adapter free the images it holds for the grid.
				adapter.release();
				adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		// 注销广播（未注册时会抛出异常）
		try {
			unregisterReceiver(mFamilyReceiver);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/*
	 * 初始化 -优先从已缓存的allImageData中取当前页数据，否则通过getImageData获取
	 * -之后在后台继续获取剩余页，直到全部取完
	 */
	private void init() {
		new Thread() {
			public void run() {
				// A second init blocks here until the previous one, including its prefetch loop,
				// returns.
				synchronized (loadLock) {
					try {
						if (allImageData == null)
							allImageData = new ArrayList<ImageItem>();
						if (selectedGridData == null)
							selectedGridData = new ArrayList<ImageItem>();
						// curPage and cache are captured so that page changes or a reset made
						// during the prefetch do not shift its page numbers or its target list.
						int curPage = page;
						ArrayList<ImageItem> cache = allImageData;
						// Page window over the cached list, starting after the items already shown:
						// with pageSize 18 and nothing deleted, page 1 covers indexes 0..17 and page 2
						// covers 18..35. The page is served from allImageData when it is
						// fully cached, partly served when only its head is cached, and fetched only
						// when nothing of it is cached.
						int start = selectedGridData.size();
						int end = start + pageSize;
						List<ImageItem> tmpList;
						// Example with 18 items shown: start is 18 and end is 36. A cache of 40
						// gives subList(18, 36); a cache of 25 gives only the 7 items 18..24; a
						// cache of exactly 18 triggers a server fetch of page curPage.
						if (allImageData.size() > end - 1) {// 在已存数据范围内
							tmpList = allImageData.subList(start, end);
							selectedGridData.addAll(tmpList);
						} else if (allImageData.size() > start) {
							tmpList = allImageData.subList(start,
									allImageData.size());
							selectedGridData.addAll(tmpList);
						} else {
							tmpList = getImageData(curPage);
							allImageData.addAll(tmpList);
							selectedGridData.addAll(tmpList);
						}
						// An empty window means the album has nothing more to show.
						if (tmpList == null || tmpList.size() == 0) {
							isRemain = false;
						}
						if (selectedGridData == null
								|| selectedGridData.size() == 0) {
							// 运行错误
							errMsg = "系统错误，请稍候再试";
							mHandler.post(showNodata);
						} else {
							mHandler.post(updateTitle);
							mHandler.post(showImageData);
							// Fetches curPage+1, curPage+2 and so on into the cache while still
							// holding loadLock. An empty page ends the loop and updates the title.
							int i = 1;
							while (!allImageItemGot) {
								List<ImageItem> tmpList1 = getImageData(curPage + i);
								// A reset replaces the cache, which ends this prefetch.
								if (cache != allImageData) {
									return;
								}
								if (tmpList1 != null && tmpList1.size() > 0) {
									synchronized (dataLock) {
										cache.addAll(tmpList1);
									}
									i++;
								} else {
									allImageItemGot = true;
									mHandler.post(updateTitle);
									return;
								}
							}
						}
					} catch (LhbException e) {
						errMsg = e.getDesc();
						mHandler.post(showErrorMsg);
					} catch (Exception e) {
						// 运行错误
						errMsg = "系统错误，请稍候再试";
						mHandler.post(showErrorMsg);
					} finally {
						// Runs on every path, including the early returns from the prefetch loop.
						mHandler.post(hideLoadingBar);
					}
				}
			};
		}.start();
	}

	// 获取家族相册的一页图片
	private ArrayList<ImageItem> getImageData(int mPage) throws Exception {
		try {
			return LhbApplication
					.getInstance().getFamilyApi()
					.queryFamilyAlbum(LhbApplication.getInstance().getUserId(),
							familyId, mPage, pageSize);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Rebuilds the whole row data and a new adapter from selectedGridData each time. Each listener
	 * keeps its row index i, which must still match positions in both lists when the user clicks.
	 */
	Runnable showImageData = new Runnable() {
		@Override
		public void run() {
			try {
				tvNodate.setVisibility(View.GONE);
				gvImages.setVisibility(View.VISIBLE);
				loadDataProgressBar.setVisibility(View.GONE);
				mPullRefreshScrollView.onRefreshComplete();

				mData = new ArrayList<HashMap<String, Object>>();
				if (selectedGridData != null && selectedGridData.size() > 0) {
					for (int i = 0; i < selectedGridData.size(); i++) {
						ImageItem image = selectedGridData.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						// These keys must match the from-array passed to the adapter, and the
						// paired view ids below.
						map.put("iv_selectedimage", image.getSmallImageUrl());
						map.put("iv_selectedimageListener",
								new OnImageClickListener(i));
						if (image.isCanLeft()) {
							map.put("ib_moveimage", "visible");
						} else {
							map.put("ib_moveimage", "gone");
						}
						if (image.isCanDelete()) {
							map.put("ib_deleteimage", "visible");
							map.put("ib_deleteimageListener",
									new OnImageDeleteListener(i));
						} else {
							map.put("ib_deleteimage", "gone");
						}
						map.put("pbUpload", "gone");
						mData.add(map);
					}
				}
				// Square cells 30% of the display width, so three fit across a row.
				itemWidth = (int) (LhbApplication.getInstance()
						.getDisplayWidth() * 0.3);
				adapter = new ShareDialogAdapter(FamilyAlbumActivity.this,
						mData, R.layout.family_albumimage_item, new String[] {
								"iv_selectedimage",
								"iv_selectedimageListener",
								"ib_moveimage",
								"ib_deleteimage",
								"ib_deleteimageListener", "pbUpload" },
						new int[] { R.id.iv_selectedimage,
								R.id.iv_selectedimage, R.id.ib_moveimage,
								R.id.ib_deleteimage, R.id.ib_deleteimage,
								R.id.pbUpload }, R.layout.family_albumimage_item, true,
						itemWidth, itemWidth);
				gvImages.setAdapter(adapter);
				gvImages.setColumnWidth(itemWidth);
				// Sets the grid's height to all of its rows instead of letting it scroll. Example:
				// 19 items give ceil(19/3) = 7 rows, and with a width of 300 and spacing of 6 that
				// is 7 × 306 = 2142 px.
				gvImages.measure(0, 0);
				ViewGroup.LayoutParams lp = gvImages
						.getLayoutParams();
				double lines = Math.ceil(mData.size() / 3f);
				int height = (int) lines;
				try {
					lp.height = Math
							.round(height
									* (itemWidth + gvImages
											.getVerticalSpacing()));
				} catch (NoSuchMethodError e) {
					float scale = getResources().getDisplayMetrics().density;
					int devideHeight = (int) (2 * scale + 0.5f);
					lp.height = Math.round(height * (itemWidth + devideHeight));
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable showErrorMsg = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(FamilyAlbumActivity.this, errMsg, Toast.LENGTH_SHORT)
					.show();
		}
	};

	Runnable hideLoadingBar = new Runnable() {

		@Override
		public void run() {
			pbLoading.setVisibility(View.GONE);
		}
	};

	/**
	 * Each item carries the album totals, so the first cached item supplies total/limit; an empty
	 * cache shows "(0)".
	 */
	Runnable updateTitle = new Runnable() {
		@Override
		public void run() {
			if (allImageData != null && allImageData.size() > 0) {
				tv_midTitle.setText("家族相册(" + allImageData.get(0).getTotal() + "/"
						+ allImageData.get(0).getLimit() + ")");
			} else {
				tv_midTitle.setText("家族相册(0)");
			}
		}
	};

	/**
	 * Hides the grid and ends any pull-to-refresh in progress.
	 */
	Runnable showNodata = new Runnable() {
		@Override
		public void run() {
			gvImages.setVisibility(View.GONE);
			tvNodate.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.onRefreshComplete();
			mHandler.post(updateTitle);
		}
	};

	class OnImageClickListener implements View.OnClickListener {
		private int position;

		public OnImageClickListener(int pos) {
			position = pos;
		}

		public void onClick(View v) {
			try {
				// The gallery gets the whole cache, and position works as an index into it because
				// the shown list is the start of the cache.
				LhbApplication.getInstance().setFamilyImageItems(allImageData);
				Intent intent = new Intent();
				intent.putExtra("index", String.valueOf(position));
				intent.putExtra("familyId", String.valueOf(familyId));
				intent.setClass(FamilyAlbumActivity.this,
						FamilyAlbumGalleryActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	class OnImageDeleteListener implements View.OnClickListener {
		private int position;

		public OnImageDeleteListener(int pos) {
			position = pos;
		}

		public void onClick(View v) {
			// Skips the click while a confirmation dialog is already showing.
			if (alertDialog == null || !alertDialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FamilyAlbumActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确认删除这张图片吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread() {
									public void run() {
										try {
											// The network call runs off the main thread; a result
											// of 0 or more counts as success.
											int res = LhbApplication
													.getInstance()
													.getFamilyApi()
													.removeFamilyAlbum(
															LhbApplication
																	.getInstance()
																	.getUserId(),
															familyId,
															selectedGridData
																	.get(position)
																	.getAlbumId());
											if (res >= 0) {
												// Posted before showImageData and updateTitle, so
												// the handler runs them in that order: the three
												// lists shrink, then the grid is rebuilt and the
												// title redrawn. The total on the first item is
												// decremented because both the title and the add
												// limit read it.
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														try {
														synchronized (dataLock) {
															selectedGridData.remove(position);
															allImageData.remove(position);
														}
														mData.remove(position);
														if (allImageData != null
																&& allImageData.size() > 0) {
															allImageData
																	.get(0)
																	.setTotal(
																			allImageData
																					.get(0)
																					.getTotal() - 1);
														}
														} catch (Exception e) {
															LogUtil.e("", "", e);
														}
													}
												});
												mHandler.post(showImageData);
												mHandler.post(updateTitle);
											} else {
												errMsg = "删除失败，请稍候再试";
												mHandler.post(showErrorMsg);
											}
										} catch (LhbException e) {
											errMsg = e.getDesc();
											mHandler.post(showErrorMsg);
										} catch (Exception e) {
											errMsg = "删除失败，请稍候再试";
											mHandler.post(showErrorMsg);
										}
									};
								}.start();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}

	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			try {
				// An upload elsewhere triggers the same reset and reload as pull-down; the
				// kick-out action closes the screen.
				if (intent.getAction().equalsIgnoreCase("addFamilyAlbumSuccess")) {
					adapter = null;
					isRemain = true;
					allImageData = new ArrayList<ImageItem>();
					selectedGridData = new ArrayList<ImageItem>();
					page = 1;
					allImageItemGot = false;
					init();
				} else if (intent.getAction().equalsIgnoreCase("familyKickOut")) {
					finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
}
