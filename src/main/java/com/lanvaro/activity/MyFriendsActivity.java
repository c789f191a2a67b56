/*
 * Shows the signed-in user's friend categories with a count for each, plus a grid of visitors,
 * inside a pull-to-refresh scroll view. onCreateView builds the category rows with zero counts,
 * then after a short delay init starts two independent worker threads: one fetches category counts
 * and one fetches visitors. Each thread stores its result in a field and posts Runnables to
 * mHandler, which update the views on the main thread. A pull-down clears relationFriends and runs
 * init again. Tapping a category row or a visitor opens another activity.
 */
package com.lanvaro.activity;

import android.app.Activity;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.MyGridView;
import com.lanvaro.model.Friend;
import com.lanvaro.model.FriendCategory;
import com.lanvaro.model.FriendsList;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MyFriendsActivity extends BaseFragment{
	private Context mContext;
	private Activity mActivity;
    
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private ListView lv_youlin;// 我的友邻
	private ArrayList<FriendCategory> categoryList;
	public View view;
	/**
	 * One map per friend category, built by initCategroy and backing the list adapter; setAdapter
	 * later overwrites each row's "num" in place.
	 */
	private ArrayList<HashMap<String, Object>> categoryData = new ArrayList<HashMap<String,Object>>();
	private CommonAdapter adapter;
	
	private Handler mHandler;// 线程更新ui
	/**
	 * Written on the category worker thread and read by showMessage on the main thread.
	 */
	private String msgTip;// 确定最后的提示消息,为""或null不提示

	private ProgressBar loaddata_progressbar;

	/**
	 * 显示提示消息
	 */
	Runnable showMessage = new Runnable() {

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Runs in the finally step after every category request, whether it succeeded or
			// failed; a non-empty tip shows a toast and hides the list, and the progress bar and
			// pull refresh are always ended.
			if (msgTip.length() > 0) {
				ToastUtil.showMessage(mContext.getApplicationContext(), msgTip);
				lv_youlin.setVisibility(View.GONE);
			}
			loaddata_progressbar.setVisibility(View.GONE);
			if (mPullRefreshScrollView != null) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		}
	};
	/**
	 * Copies the fetched counts into the matching rows of categoryData by type code and shows the
	 * list; a null or empty categoryList leaves every count as it was.
	 */
	Runnable setAdapter = new Runnable() {

		@Override
		public void run() {
			if (categoryList != null && categoryList.size() > 0) {
				// Each recognised type writes a fixed row index, e.g. a category of type 15 with
				// num 3 sets row 0's "num" to 3; indexes reach 8, so categoryData needs at least
				// nine rows, and unmatched types are ignored.
				for (FriendCategory c:categoryList) {
					// 按关系类型填入对应分类的数量
					if (c.getType() == 16) {
						categoryData.get(1).put("num", c.getNum());
					} else if (c.getType() == 21) {
						categoryData.get(2).put("num", c.getNum());
					} else if (c.getType() == 19) {
						categoryData.get(3).put("num", c.getNum());
					} else if (c.getType() == 20) {
						categoryData.get(4).put("num", c.getNum());
					} else if (c.getType() == 9) {
						categoryData.get(5).put("num", c.getNum());
					} else if (c.getType() == 10) {
						categoryData.get(6).put("num", c.getNum());
					} else if (c.getType() == 8) {
						categoryData.get(7).put("num", c.getNum());
					} else if (c.getType() == 12) {
						categoryData.get(8).put("num", c.getNum());
					} else if (c.getType() == 15) {
						categoryData.get(0).put("num", c.getNum());
					}
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			lv_youlin.setVisibility(View.VISIBLE);
			if (mPullRefreshScrollView != null) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		}
	};
	
	/*************访问者***********************/
	private MyGridView visitor_gridview;//访问者列表
	private TextView tv_noVisitor;
	private int page = 1;
	private int totalSize;// 记录总的数据量
	private int totalPage;// 记录总页数
	  
	private String showVisitorError;
	public ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
	private FriendsList visitorList;
	/**
	 * Set by the visitor worker thread and read by showVisitorData; reset to null on pull-down so
	 * a failed reload adds no old entries.
	 */
	private ArrayList<Friend> relationFriends;// 服务端返回
	
	private ProgressBar pb_loadVisitor;
	private int gridWidth;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {
	    // mContext is assigned before the base class onCreate runs, so it is already set when that
	    // call receives this fragment.
	    mContext = getActivity();  
	    super.onCreate(savedInstanceState, this);  
	}  
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
	    view = inflater.inflate(R.layout.myfriend_activity, container, false);

		visitor_gridview = (MyGridView)view.findViewById(R.id.visitor_gridview);
		tv_noVisitor = (TextView)view.findViewById(R.id.tv_noVisitor);
	    mHandler = new Handler();
		// One sixth of the display width minus 6 pixels, e.g. 720 px wide gives 720 / 6 - 6 = 114.
		gridWidth = LhbApplication.getInstance().getDisplayWidth() / 6 - 6;

		// 加载数据
		loaddata_progressbar = (ProgressBar)view.findViewById(R.id.progressbar);
		loaddata_progressbar.setVisibility(View.VISIBLE);

		
		lv_youlin = (ListView)view.findViewById(R.id.lv_friend);
		// Kept hidden until initCategroy has built its rows and set its height.
		lv_youlin.setVisibility(View.GONE);
		
		mPullRefreshScrollView = (PullToRefreshScrollView)view.findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				relationFriends = null;
				init();
			}
		});
        // The rows must exist before setAdapter writes counts into them by index, so they are
        // built here, before init is scheduled.
        initCategroy();
        //延时50毫秒后加载数据
        mHandler.postDelayed(new Runnable() {
			// The delayed task is skipped if the fragment is no longer attached to an activity by
			// the time it runs.
			public void run() {
				if (getActivity() != null) {
					init();
				}
			}
		}, 50);
 
	    return view;  
	}  
	/**
	 * Releases the list adapter and the view's drawables before the base class tears the view
	 * down.
	 */
	public void onDestroyView() {
		if(adapter != null){
			adapter.release();
			adapter = null;
		}
		LhbApplication.getInstance().unbindDrawables(view);
		super.onDestroyView();
	}
	/**
	 * 初始化数据
	 */
	public void init() {
		// The two requests run on separate threads, so their results can arrive in either order.
		getCategroyValue();
		initVisitor(page);
	}
	
	/**
	 * 初始化我的友邻
	 */
	public void initCategroy(){
		try {
				// The number of titles sets the row count; DRAWABLE_FRIEND and FRIEND_TYPE are
				// read with the same index. Any exception is logged, which can leave the list with
				// only some rows.
				String[] title = getResources().getStringArray(R.array.friend_list_item_title);
				int len = title.length;
				for (int i = 0; i < len; i++) {
					HashMap<String, Object> m = new HashMap<String, Object>();
					m.put("image", LhbConstant.DRAWABLE_FRIEND[i]);
					m.put("title", title[i]);
					m.put("type", LhbConstant.FRIEND_TYPE[i]);
					m.put("num", 0);

					categoryData.add(m);
				}
				adapter = new CommonAdapter(mContext,
						categoryData, R.layout.youlin_activity_item,
						new String[] { "image", "title", "num" },
						new int[] { R.id.iv_image, R.id.tv_title, R.id.tv_num },
						R.layout.youlin_activity_item);
				lv_youlin.setAdapter(adapter);

				// 动态设置listView高度
				View viewItem = adapter.getView(0, null, lv_youlin);
				// Measuring with unspecified size gives the row's natural height. The list height
				// is that height plus the divider, times the row count, so all rows are laid out
				// inside the scroll view; e.g. 9 rows of 80 px with a 2 px divider give 738 px.
				viewItem.measure(0, 0); // 计算子项View的宽高
				int height = len * (viewItem.getMeasuredHeight() + lv_youlin.getDividerHeight());
				lv_youlin.getLayoutParams().height = height;
				lv_youlin.setVisibility(View.VISIBLE);

				lv_youlin.setOnItemClickListener(onItemClickListener);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 取得人脉数量
	 */
	public void getCategroyValue() {
		new Thread() {
			public void run() {
				// Cleared on each request so an earlier error tip is not shown again after a later
				// success.
				msgTip = "";
				int userId = LhbApplication.getInstance().getUserId();
				try {
					categoryList = LhbApplication.getInstance().getFriendApi().queryFriendCategory(userId, 2);
					// Posted before the finally block posts showMessage, and the handler runs them
					// in that order, so the counts are applied before the progress bar is hidden.
					mHandler.post(setAdapter);
				} catch (IOException e) {
					msgTip = "请求失败，网络不给力！";
				} catch (LhbException e) {
					msgTip = e.getDesc();
				} catch (Exception e) {
					// Other exceptions leave msgTip empty, so showMessage only ends the progress
					// bar and refresh.
					LogUtil.d(getClass().getName(), "", e);
				} finally {
					mHandler.post(showMessage);
				}
			};
		}.start();
	}
	
	/**
	 * 获取用户访问Visitor
	 */
	public void initVisitor(final int page) {
		// This view is found in the activity's whole view hierarchy, not in this fragment's
		// inflated view.
		pb_loadVisitor = (ProgressBar) getActivity().findViewById(R.id.pb_loadVisitor);
		pb_loadVisitor.setVisibility(View.VISIBLE);
		this.showVisitorError = "";
		
		// A network status of 0 reports the error at once and starts no thread.
		if(LhbApplication.getInstance().getNetworkStatus() == 0){
			showVisitorError = "网络不给力！";
			mHandler.post(showVisitorErrorRunnbale);
		}else{
			Thread t = new Thread() {

				@Override
				public void run() {
					try {
						int userId = LhbApplication.getInstance().getCurrentUser().getUserId();
						visitorList = LhbApplication.getInstance().getFriendApi().queryRelationFriends(userId, 2, 1, 12);
						relationFriends = visitorList .getFriendList();

						mHandler.post(showVisitorData);
					} catch (LhbException e) {
						showVisitorError = e.getDesc();
						mHandler.post(showVisitorErrorRunnbale);
					} catch (IOException e) {
						showVisitorError = "请求失败，网络不给力！";
						mHandler.post(showVisitorErrorRunnbale);
					} catch (Exception e) {
						showVisitorError = "未知错误" ;
						mHandler.post(showVisitorErrorRunnbale);
						LogUtil.e("PrivatePersonalRadioDetailActivity", "", e);
					} finally {
						// Hides the visitor progress bar after every outcome, including those that
						// also posted the error Runnable.
						mHandler.post(new Runnable() {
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
	/**
	 * 显示访问者列表
	 */
	Runnable showVisitorData = new Runnable() {
		@Override
		public void run() {
			try {
				// With no visitors, no grid adapter is set and tv_noVisitor keeps whatever it
				// showed before.
				if(relationFriends!=null && relationFriends.size()>0){
					ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < relationFriends.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", relationFriends.get(i).getUser().getImage());
						map.put("userId", relationFriends.get(i).getUser().getUserId());
						if(relationFriends.get(i).isOnline()){
							map.put("isOnline", "[visibility:]visible");
						}else{
							map.put("isOnline", "[visibility:]gone");
						}
						//会员等级1-5对应连续的图标资源
						int vipValue = relationFriends.get(i).getUser().getVip();
						// VIP levels 1 to 5 pick an icon by offset, e.g. level 3 gives vip1 + 2;
						// any other level stores "gone".
						if(vipValue>0&&vipValue<6){
							map.put("vipFlag", R.drawable.vip1+(vipValue-1));
						}else{
							map.put("vipFlag","gone");
						}
						// A null or empty equipment URL stores "gone" in place of an image.
						if(relationFriends.get(i).getUser().getEquipmentUrl()!=null&&relationFriends.get(i).getUser().getEquipmentUrl().length()>0){
							map.put("propImg", relationFriends.get(i).getUser().getEquipmentUrl());
						}else{
							map.put("propImg","gone");
						}
						visitorData.add(map);
					}
					// 将适配器加载到控件
					int gridWidth =  LhbApplication.getInstance().getDisplayWidth() / 6 - 6;
					CommonAdapter visitorDapter = new CommonAdapter(getActivity(),
							visitorData, 
							R.layout.visitorgalleryitem, 
							new String[] { "ivFriendImg", "isOnline","vipFlag","propImg" },
							new int[] { R.id.friendsPic,R.id.online,R.id.iv_vflag,R.id.iv_car}, 
							R.layout.visitorgalleryitem, true, gridWidth);
					visitor_gridview.setAdapter(visitorDapter);
					visitor_gridview.setOnItemClickListener(visitorOnItemClick);
					tv_noVisitor.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
			
		}
	};
	
	/**
	 * 展示失败信息
	 */
	Runnable showVisitorErrorRunnbale = new Runnable(){

		@Override
		public void run() {
			// An empty message leaves tv_noVisitor untouched; the progress bar is hidden in every
			// case.
			if(showVisitorError!=null&&showVisitorError.length()>0){
				tv_noVisitor.setText(showVisitorError);
				tv_noVisitor.setVisibility(View.VISIBLE);
			}
			pb_loadVisitor.setVisibility(View.GONE);
		}
		 
	};


	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
			try {
				// The item is one of the categoryData maps, so "type" holds the Integer taken from
				// FRIEND_TYPE.
				HashMap<String, Object> m = (HashMap<String, Object>)parent.getItemAtPosition(p);
				Intent it = new Intent();
				it.putExtra("title", m.get("title") + "");
				it.putExtra("type", (Integer) m.get("type"));
				it.setClass(mContext, SimpleFriendListActivity.class);
				MyFriendsActivity.this.startActivity(it);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 点击访问者,跳转到其个人信息页面
	 */
	AdapterView.OnItemClickListener visitorOnItemClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> m = (HashMap<String, Object>) parent.getItemAtPosition(p);
				// 去个人中心
				Intent it = new Intent(mContext, PersonInfoActivity_new.class);
				// The user id is put into the intent as a String, built by string concatenation.
				it.putExtra("userId", m.get("userId") + "");
				MyFriendsActivity.this.startActivity(it);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
		
	};
}
