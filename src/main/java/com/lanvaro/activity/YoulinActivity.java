/*
 * Shows a fixed menu of neighbour categories and a grid of recent visitors in one fragment. The
 * category rows come from a string array, paired by index with LhbConstant.YOULIN_ICON. The
 * visitors are fetched from the friend API on a worker thread. That worker stores its result or an
 * error message in fields and posts showVisitorData or showVisitorErrorRunnbale to mHandler, so
 * those view updates run on the thread that created the handler in onCreateView. Tapping a row
 * opens SimpleFriendListActivity with a type code or BumpActivity; tapping a visitor opens
 * PersonInfoActivity_new with that visitor's user id.
 */
package com.lanvaro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.MyGridView;
import com.lanvaro.component.MyScrollview;
import com.lanvaro.model.Friend;
import com.lanvaro.model.FriendCategory;
import com.lanvaro.model.FriendsList;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 优邻的一级界面
 */
public class YoulinActivity extends BaseFragment {
	private Context mContext;
	private TextView tv_back, tv_title;
	private LayoutInflater inflater;
	private Handler mHandler;
	public View view;
	private ArrayList<View> viewList = new ArrayList<View>();
	private ListView lv_youlin;
	private CommonAdapter adapter;
	private ProgressBar loaddata_progressbar, pb_loadVisitor;
	private TextView tv_noVisitor;
	private MyGridView visitor_gridview;
	private MyScrollview sc_maincontent;
	CommonAdapter visitorDapter;
	private int totalPage, totalSize;
	private int gridWidth;
	private String msgTip, showVisitorError;
	private ArrayList<HashMap<String, Object>> categoryData;
	private ArrayList<FriendCategory> categoryList;
	private FriendsList visitorList;
	private ArrayList<Friend> relationFriends;
	private int page = 1, pageSize = 12;
	Runnable showMessage = new Runnable() {

		@Override
		public void run() {
			if (msgTip.length() > 0) {
				ToastUtil.showMessage(mContext.getApplicationContext(), msgTip);
				lv_youlin.setVisibility(View.GONE);
			}
			loaddata_progressbar.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = _inflater.inflate(R.layout.youlin_activity, container, false);

		tv_noVisitor = (TextView) view.findViewById(R.id.tv_noVisitor);
		mHandler = new Handler();

		gridWidth = (LhbApplication.getInstance().getDisplayWidth() / 6) - 6;
		loaddata_progressbar = (ProgressBar) view
				.findViewById(R.id.progressbar);
		// The progress bar stays visible and the list hidden until initList has filled and sized
		// the list; if initList throws, both stay that way.
		loaddata_progressbar.setVisibility(View.VISIBLE);
		lv_youlin = (ListView) view.findViewById(R.id.lv_youlin);
		lv_youlin.setVisibility(View.GONE);

		pb_loadVisitor = (ProgressBar) view.findViewById(R.id.pb_loadVisitor);
		visitor_gridview = (MyGridView) view.findViewById(R.id.visitor_gridview);

		// Loading runs 100 ms later through the handler, after onCreateView has returned the
		// inflated view.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}, 100);

		return view;
	}

	@Override
	public void onDestroyView() {
		LhbApplication.getInstance().unbindDrawables(view);
		// A failure while releasing is only logged, so super.onDestroyView is still reached.
		try {
			if (visitorDapter != null) {
				visitorDapter.release();
				visitorDapter = null;
			}

			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		} catch (Exception _e) {
			LogUtil.e("", "", _e);
		}
		super.onDestroyView();
	}

	/**
	 * The category list is built on the calling thread before the visitor request starts, so the
	 * menu does not wait for the network.
	 */
	public void init() {
		initList();
		initVisitor(page);
	}

	/**
	 * 初始化优邻列表界面
	 */
	@SuppressWarnings("unchecked")
	public void initList() {
		try {
			categoryData = new ArrayList<HashMap<String, Object>>();

			String[] title = getResources().getStringArray(
					R.array.youlin_list_item_title);

			// Title i is paired with icon i, so YOULIN_ICON needs at least as many entries as the
			// string array; a shorter array throws inside the try, and the list stays hidden.
			for (int i = 0; i < title.length; i++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("image", LhbConstant.YOULIN_ICON[i]);
				m.put("title", title[i]);
				categoryData.add(m);
			}

			// The keys "image" and "title" bind, in order, to iv_image and tv_title.
			adapter = new CommonAdapter(mContext, categoryData,
					R.layout.youlin_activity_item,
					new String[] { "image", "title" }, new int[] {
							R.id.iv_image, R.id.tv_title },
					R.layout.youlin_activity_item);
			lv_youlin.setAdapter(adapter);
			lv_youlin.setOnItemClickListener(onItemClickListener);
			// One row is built and measured with unspecified width and height (a spec of 0), and
			// the list is made tall enough for every row plus its divider: 6 titles with 80-px
			// rows and 1-px dividers give 6 × 81 = 486, so the list does not scroll on its own.
			View viewItem = adapter.getView(0, null, lv_youlin);
			viewItem.measure(0, 0);
			int height = title.length
					* (viewItem.getMeasuredHeight() + lv_youlin
							.getDividerHeight());
			lv_youlin.getLayoutParams().height = height;
			lv_youlin.setVisibility(View.VISIBLE);

			loaddata_progressbar.setVisibility(View.GONE);

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 加载最新访客
	 */
	public void initVisitor(int page) {
		pb_loadVisitor.setVisibility(View.VISIBLE);
		showVisitorError = "";
		// A network status of 0 skips the request and reports the error at once through the
		// handler.
		if (LhbApplication.getInstance().getNetworkStatus() == 0) {
			showVisitorError = "网络不给力！";
			mHandler.post(showVisitorErrorRunnbale);
		} else {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						int userId = LhbApplication.getInstance().getCurrentUser()
								.getUserId();
						visitorList = LhbApplication.getInstance()
								.getFriendApi()
								.queryRelationFriends(userId, 1, 1, 12);
						// visitorList and relationFriends are written on this worker thread and
						// read by showVisitorData once it is posted.
						relationFriends = visitorList.getFriendList();
						mHandler.post(showVisitorData);
					} catch (LhbException e) {
						showVisitorError = e.getDesc();
						mHandler.post(showVisitorErrorRunnbale);
					} catch (IOException e) {
						showVisitorError = "请求失败，网络不给力！";
						mHandler.post(showVisitorErrorRunnbale);
					} catch (Exception e) {
						showVisitorError = "未知错误";
						mHandler.post(showVisitorErrorRunnbale);
						LogUtil.e("PrivatePersonalRadioDetailActivity", "", e);
					} finally {
						// This is posted from finally, after any data or error runnable, so the
						// handler runs it after them and the spinner hides whatever the outcome.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								pb_loadVisitor.setVisibility(View.GONE);
							}
						});
					}
				}
			};
			t.start();

		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();

	Runnable showVisitorData = new Runnable() {
		@Override
		public void run() {
			try {
				// 最新访客
				if (relationFriends != null && relationFriends.size() > 0) {
					ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < relationFriends.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", relationFriends.get(i).getUser()
								.getImage());
						map.put("userId", relationFriends.get(i).getUser()
								.getUserId());
						if (relationFriends.get(i).isOnline()) {
							map.put("isOnline", "[visibility:]visible");
						} else {
							map.put("isOnline", "[visibility:]gone");
						}
						int vipValue = relationFriends.get(i).getUser()
								.getVip();
						// Only levels 1 to 5 get a badge id; for example, level 3 maps to vip1 +
						// 2. Zero, negatives and 6 or more store the string "gone" instead.
						if (vipValue > 0 && vipValue < 6) {
							// consecutive VIP badge drawables, one per level
							map.put("vipFlag", R.drawable.vip1 + vipValue - 1);
						} else {
							map.put("vipFlag", "gone");
						}
						// A null or empty equipment URL stores "gone" in place of an image URL.
						if (relationFriends.get(i).getUser().getEquipmentUrl() != null
								&& relationFriends.get(i).getUser()
										.getEquipmentUrl().length() > 0) {
							map.put("propImg", relationFriends.get(i).getUser()
									.getEquipmentUrl());
						} else {
							map.put("propImg", "gone");
						}
						visitorData.add(map);
					}

					// Each visitor cell is a sixth of the display width less 6: a 720-wide display
					// gives 120 - 6 = 114.
					int gridWidth = (LhbApplication.getInstance()
							.getDisplayWidth() / 6) - 6;
					// The four keys map in order onto the picture, online marker, VIP flag and
					// equipment image views, and gridWidth is handed to the adapter as well.
					visitorDapter = new CommonAdapter(getActivity(),
							visitorData, R.layout.visitorgalleryitem,
							new String[] { "ivFriendImg", "isOnline",
									"vipFlag", "propImg" }, new int[] {
									R.id.friendsPic, R.id.online,
									R.id.iv_vflag, R.id.iv_car },
							R.layout.visitorgalleryitem, true, gridWidth);
					visitor_gridview.setAdapter(visitorDapter);
					visitor_gridview.setOnItemClickListener(visitorOnItemClick);
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable showVisitorErrorRunnbale = new Runnable() {

		@Override
		public void run() {
			// Only a non-empty message is shown; initVisitor resets the message to empty before
			// each attempt.
			if (showVisitorError != null && showVisitorError.length() > 0) {
				tv_noVisitor.setText(showVisitorError);
				tv_noVisitor.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * 列表选取事件
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long positon) {
			try {
				// The position indexes categoryData directly, so rows follow the order of the
				// title array.
				HashMap<String, Object> map = categoryData.get(position);
				Intent intent = new Intent();
				// The title is concatenated into a String; a missing value would become "null".
				intent.putExtra("title", "" + map.get("title"));
				intent.putExtra("tUserId", LhbApplication.getInstance()
						.getUserId());
				intent.setClass(mContext, SimpleFriendListActivity.class);
				// list type passed to SimpleFriendListActivity
				if (position == 0) {
					intent.putExtra("type", 1);
				} else if (position == 1) {
					intent.putExtra("type", 3);
				} else if (position == 2) {
					intent.putExtra("type", 13);
				} else if (position == 3) {
					intent.putExtra("type", 14);
				} else if (position == 4) {
					intent.putExtra("type", 15);
				} else if (position == 5) {
						// Position 5 switches the target to BumpActivity but keeps the title and
						// tUserId extras; positions above 5 open SimpleFriendListActivity with no
						// type extra.
						intent.setClass(mContext,BumpActivity.class);
				}
				startActivity(intent);
				// Passing 0 for both animations makes the switch happen without a transition.
				getActivity().overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	/**
	 * 点击九宫格中的访客
	 */
	AdapterView.OnItemClickListener visitorOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(mContext,
						PersonInfoActivity_new.class);
				// The user id is sent as a String, built by concatenation from the stored value.
				intent.putExtra("userId", "" + map.get("userId"));
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

		}
	};
}
