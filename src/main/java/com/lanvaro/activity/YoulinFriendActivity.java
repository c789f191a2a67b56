/*
 * Shows a paged list of friends fetched for the current user, 20 per request, with a footer row
 * that loads the next page when tapped. onCreate defers init, which fetches page 1 on a worker
 * thread and posts freshFriendView to build row maps through makeData and attach the
 * CommonAdapter. Later pages go through the footer's click listener: a worker thread bumps page,
 * calls getFriendlist and sends the list to mHandler, which appends rows and restores the footer.
 * The fields page, isRemain and isException are shared between those worker threads and the main
 * thread, and view changes are routed back through mHandler.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.Friend;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class YoulinFriendActivity extends AbsListViewBaseActivity {
	private ProgressBar loadDataProgressBar;// 加载进度条
	private TextView tv_title;
	private Activity mActivity;
	private Bitmap maleBitmap;
	private Bitmap femaleBitmap;
	private ArrayList<HashMap<String, Object>> friendItem;
	private ArrayList<Friend> friendList;
	private CommonAdapter friendAdapter;
	private int heartDrawable;// 要显示的星星图片
	/**
	 * Footer labels; initNextPageView compares its argument with NEXT_PAGE to decide whether to
	 * attach the loading listener.
	 */
	private static String NEXT_PAGE = "查看更多朋友...";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private View nextPageView = null;// 下一页View

	/**
	 * Last page requested. A worker thread increments it before each next-page request, and the
	 * error path in getFriendlist steps it back, so the following tap asks for the same page
	 * again.
	 */
	private int page = 1;// 请求第几页数据
	/**
	 * Cleared when a next-page request returns null or an empty list; after that a tap on the
	 * footer only shows LAST_PAGE.
	 */
	private boolean isRemain = true; // 是否有更多数据
	private boolean isLoading = false; // 是否正在获取下一页，仅在主线程读写
	/**
	 * Bound to the main looper because the activity is constructed on the main thread; its
	 * messages carry a further page of friends. Appending relies on friendItem and friendAdapter
	 * already existing from freshFriendView, which holds because the footer that starts these
	 * requests is only added there. Exceptions are only logged.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ArrayList<Friend> list = (ArrayList<Friend>) msg.obj;
				makeData(list);
				friendAdapter.notifyDataSetChanged();
				initNextPageView(NEXT_PAGE);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Set by getFriendlist on failure and read by the loading thread to skip the LAST_PAGE footer,
	 * since the error runnable already restores NEXT_PAGE; that thread resets it in its finally
	 * block.
	 */
	private boolean isException = false;

	Runnable freshFriendView = new Runnable() {
		public void run() {
			try {
				freshFriendView();
			} catch (Exception e) {
			}
		}
	};

	Runnable Refresh = new Runnable() {
		public void run() {
			try {
				friendAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable NextPageView_Query = new Runnable() {
		public void run() {
			initNextPageView(QUERING_PAGE);
		}
	};

	Runnable NextPageView_Next = new Runnable() {
		public void run() {
			initNextPageView(NEXT_PAGE);
		}
	};

	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The base onCreate receives the intent extras rather than savedInstanceState; false means
		// the screen could not be set up, so a toast is shown and the activity finishes.
		boolean isCreated = super.onCreate(b, this, R.layout.youlinfriendactivity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mActivity = this;
			loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			listView = (ListView) findViewById(R.id.lvFriendsListView);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("和我有缘");
			heartDrawable = R.drawable.heart00;
			// Queues the first load behind onCreate, so init runs on the main thread only after
			// creation returns, at least 50 ms later.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					init();
				}
			}, 50);
		}
	}

	/**
	 * 完成界面的释放工作，回收Bitmap.
	 * */
	@Override
	public void onDestroy() {
		try {
			// Only Bitmap and Drawable values under ivFriendImg are handled; other values, such as
			// the String URLs or Integer resource ids that makeData stores, are left alone.
			if (friendItem != null && friendItem.size() > 0) {
				for (int i = 0; i < friendItem.size(); i++) {
					if (friendItem.get(i).get("ivFriendImg") instanceof Bitmap) {
						Bitmap bm = (Bitmap) friendItem.get(i).get("ivFriendImg");
						bm.recycle();
					} else if (friendItem.get(i).get("ivFriendImg") instanceof Drawable) {
						((Drawable) friendItem.get(i).get("ivFriendImg")).setCallback(null);
					}
				}
			}
			if (friendAdapter != null) {
				friendAdapter.release();
				friendAdapter = null;
			}
			if (maleBitmap != null) {
				maleBitmap.recycle();
			}
			if (femaleBitmap != null) {
				femaleBitmap.recycle();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		// Reached even when releasing throws, because the catch above only logs.
		super.onDestroy();
	}

	/**
	 * Runs on a worker thread and returns the requested page from the API, or null on any
	 * exception. On failure it posts a runnable that shows the error, restores the NEXT_PAGE
	 * footer, decrements page and hides the progress bar, and it sets isException before
	 * returning.
	 */
	private ArrayList<Friend> getFriendlist(int _page, int pagesize) {
		ArrayList<Friend> list1 = null;
		try {
			list1 = LhbApplication.getInstance().getFriendApi().queryYoulinFriends(LhbApplication.getInstance().getUserId(), _page, pagesize);

		} catch (LhbException e) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(YoulinFriendActivity.this, e.getDesc(), Toast.LENGTH_SHORT).show();
						initNextPageView(NEXT_PAGE);
						page = page - 1;
						if (loadDataProgressBar != null) {
							loadDataProgressBar.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
				}
			});
			isException = true;
			LogUtil.e(this.getClass().getName(), "", e);
		} catch (Exception e) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(YoulinFriendActivity.this, "获取数据失败，请稍后再试!", Toast.LENGTH_SHORT).show();
						initNextPageView(NEXT_PAGE);
						page = page - 1;
						if (loadDataProgressBar != null) {
							loadDataProgressBar.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
				}
			});
			isException = true;
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return list1;
	}

	/**
	 * Loads page 1 off the main thread. A non-empty result posts freshFriendView, an empty list
	 * hides the progress bar and shows a toast, and a null result leaves the UI to the error
	 * runnable posted by getFriendlist.
	 */
	private void init() {
		loadDataProgressBar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				try {
					friendList = getFriendlist(page, 20);
					if (friendList != null && friendList.size() > 0) {
						mHandler.post(freshFriendView);
					} else if (friendList != null) {
						mHandler.post(new Runnable() {
							public void run() {
								loadDataProgressBar.setVisibility(View.GONE);
								Toast.makeText(YoulinFriendActivity.this, "暂时没有和你有缘的朋友", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			}
		}.start();
	}

	/**
	 * Builds the first page on the main thread: starts a new friendItem list, fills it, adds the
	 * footer, and creates the adapter on first use.
	 */
	private void freshFriendView() {
		try {
			((ListView) listView).setVisibility(View.VISIBLE);
			loadDataProgressBar.setVisibility(View.GONE);
			friendItem = new ArrayList<HashMap<String, Object>>();
			makeData(friendList);
			initNextPageView(NEXT_PAGE);
			// The key and id arrays pair by index; ivFriendImgListener also maps to
			// R.id.ivFriendImg, so the avatar view gets both the image value and its click
			// listener, and propImg maps to R.id.iv_car.
			if (friendAdapter == null) {
				// 配置适配器
				friendAdapter = new CommonAdapter(this, friendItem, R.layout.youlin_frienditem, new String[] { "ivFriendImg", "tvFriendName", "tvFriendSigning", "tvDistance", "online",
						"ivHeartImg1", "btnSayHello", "llFriendTextLayout", "ivFriendImgListener", "propImg" }, new int[] { R.id.ivFriendImg, R.id.tvFriendName, R.id.tvFriendSigning,
						R.id.tvDistance, R.id.online, R.id.ivHeartImg1, R.id.btnSayHello, R.id.llFriendTextLayout, R.id.ivFriendImg, R.id.iv_car }, R.layout.youlin_frienditem);
				// 添加并且显示
				((ListView) listView).setAdapter(friendAdapter);
			} else {
				friendAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Appends one row map per friend to friendItem, skipping null friends and friends without a
	 * user; friendItem must already be non-null.
	 */
	private void makeData(ArrayList<Friend> list) {
		for (Friend f : list) {
			if (f != null && f.getUser() != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("tvFriendName", f.getUser().getNickName());
				map.put("tvFriendSigning", f.getTitle());
				// A null or empty image string falls back to the default avatar resource id, so
				// this key holds either a String or an Integer.
				if (f.getUser().getImage() != null && f.getUser().getImage().length() > 0) {
					map.put("ivFriendImg", f.getUser().getImage());
				} else {
					map.put("ivFriendImg", R.drawable.default_avatar_sml);
				}
				map.put("tvDistance", LhbApplication.getInstance().formatdDistance(f.getDistance(), false));
				// Picks the heart image by offsetting from heart00, relying on the following
				// drawable ids being in order; a star of 3 gives heartDrawable + 3, and a star of
				// 7 is capped to heartDrawable + 5.
				if (f.getStar() >= 5) {
					map.put("ivHeartImg1", heartDrawable + 5);
				} else {
					map.put("ivHeartImg1", heartDrawable + f.getStar());
				}
				if (f.isOnline()) {
					map.put("online", "visible");
				} else {
					map.put("online", "gone");
				}
				// Each row gets its own listener instances holding that row's friend.
				map.put("btnSayHello", new SendMessageListener(f));
				map.put("llFriendTextLayout", new ShowDetailListener(f));
				map.put("ivFriendImgListener", new ShowUserInfoListener(f));
				if (f.getPropImg() != null && f.getPropImg().length() > 0) {
					map.put("propImg", f.getPropImg());
				} else {
					map.put("propImg", "gone");
				}
				friendItem.add(map);
			}
		}
	}

	/**
	 * 初始化下一页View
	 * */
	private void initNextPageView(String strDesc) {
		try {
			// The footer is inflated once and reused; on later calls it is removed before being
			// added again, so the list keeps a single footer at its end.
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				((ListView) listView).removeFooterView(nextPageView);
			}
			final TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			// Only the NEXT_PAGE label installs a new listener; for other labels the listener set
			// earlier stays on the view, guarded by isLoading and isRemain.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blocks a second tap while a request is in flight.
						if (isLoading) {
							return;
						}
						if (isRemain) {
							isLoading = true;
							desc.setText(QUERING_PAGE);
							new Thread() {
								public void run() {
									// The increment happens before the request, so the first tap
									// asks for page 2.
									page = page + 1;
									try {
										ArrayList<Friend> newFriends = getFriendlist(page, 20);
										if (newFriends != null && newFriends.size() > 0) {
											isRemain = true;
											Message msg = new Message();
											msg.obj = newFriends;
											mHandler.sendMessage(msg);
										} else {
											// A failed request (null) and an empty page both end
											// up here and stop further loading.
											isRemain = false;
											if (!isException) {
												mHandler.post(NextPageView_Last);
											}
										}
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(), "", e);
									} finally {
										isException = false;
										// isLoading is cleared through the handler so the reset
										// runs on the main thread and, being queued after the page
										// message, only after the new rows have been appended.
										mHandler.post(new Runnable() {
											public void run() {
												isLoading = false;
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
			((ListView) listView).addFooterView(nextPageView);
		} catch (Exception e) {

		}
	}

	class SendMessageListener implements View.OnClickListener {
		private Friend f;

		SendMessageListener(Friend f) {
			this.f = f;
		}

		@Override
		public void onClick(View v) {
			if (f != null && f.getUser() != null) {
				// Hands the friend's user to ShareUtil.sendSong from the activity; a friend
				// without a user does nothing.
				ShareUtil.sendSong(mActivity, f.getUser(), 1, null);
			}
		}
	}

	class ShowDetailListener implements View.OnClickListener {
		private Friend f;

		ShowDetailListener(Friend f) {
			this.f = f;
		}

		@Override
		public void onClick(View v) {
			try {
				if (f != null && f.getUser() != null) {
					// User fields go to FriendDetailActivity as extras; the user id, online flag,
					// score and star are turned into strings with "" +, so the receiver must read
					// them as strings.
					Intent intent = new Intent();
					intent.setClass(mActivity, FriendDetailActivity.class);
					intent.putExtra("FriendBirthday", f.getUser().getBirthday());
					intent.putExtra("FriendCity", f.getUser().getCity());
					intent.putExtra("FriendImage", f.getUser().getImage());
					intent.putExtra("FriendInterest", f.getUser().getInterest());
					intent.putExtra("FriendMobileNumber", f.getUser().getMobileNumber());
					intent.putExtra("FriendNickName", f.getUser().getNickName());
					intent.putExtra("FriendOtherCountId", f.getUser().getOtherCountId());
					intent.putExtra("FriendOtherCountType", f.getUser().getOtherCountType());
					intent.putExtra("FriendSex", f.getUser().getSex());
					intent.putExtra("FriendSigning", f.getUser().getSigning());
					intent.putExtra("FriendUserId", "" + f.getUser().getUserId());
					intent.putExtra("FriendOnline", "" + f.isOnline());
					intent.putExtra("FriendScore", "" + f.getScore());
					intent.putExtra("FriendStar", "" + f.getStar());
					intent.putExtra("FriendTitle", f.getTitle());
					mActivity.startActivity(intent);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

	}

	class ShowUserInfoListener implements View.OnClickListener {
		private Friend f;

		ShowUserInfoListener(Friend f) {
			this.f = f;
		}

		@Override
		public void onClick(View v) {
			if (f != null && f.getUser() != null) {
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				// The user id is sent as a string under the key userId.
				intent.putExtra("userId", "" + f.getUser().getUserId());
				mActivity.startActivity(intent);
			}
		}
	}
}
