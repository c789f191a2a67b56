/*
 * A fragment that shows a paged list of friends' activity records. On view creation, and on each
 * "refresh_dynamic_action" broadcast, init starts a worker thread that fetches page 1 through
 * getDynamicList and stores it in the shared dynamicList field. It then posts setAdapterRunnable
 * to the main-thread handler, which turns each record into a map for DynamicAdapter and toggles
 * the empty-state view. A footer view loads further pages on click and appends them to the same
 * mData list. The isLoading and refreshPending flags keep loads from overlapping: a refresh that
 * arrives mid-load is replayed after the current result is shown.
 */
package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.DynamicAdapter;
import com.lanvaro.model.Dynamic;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FriendsDynamicActivity extends BaseFragment{
	
	/**
	 * Footer labels; NEXT_PAGE is also compared in initNextPageView to decide whether the footer
	 * gets a click listener.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private View menu_top;
	private ListView lv_dynamic;
	private ArrayList<HashMap<String, Object>> mData;
	private DynamicAdapter adapter;
	
	private ProgressBar loadDataProgressBar;
	private TextView tvNoData;
	private Context mContext;
	private Handler mHandler = new Handler();
	private View nextPageView = null;
	/**
	 * A 1-based page counter: init resets it to 1, a footer click increments it, and it is rolled
	 * back when that fetch returns null.
	 */
	private int page = 1;
	private ArrayList<Dynamic> dynamicList  = new ArrayList<Dynamic>();
	private int pageSize = 20;
	/**
	 * Set by getDynamicList, true when the last fetch returned at least one record; it picks the
	 * footer label.
	 */
	private boolean isRemain = false;
	/**
	 * Stays true from the start of a fetch until setAdapterRunnable runs; refreshPending records
	 * any init call made in that window.
	 */
	private boolean isLoading = false;
	private boolean refreshPending = false;
	
	ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
	ForegroundColorSpan span2 = new ForegroundColorSpan(Color.GRAY);
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	public void onCreate(Bundle savedInstanceState) {
		mContext = this.getActivity();
		super.onCreate(savedInstanceState,this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dynamic_inner, container, false);
		lv_dynamic = (ListView) view.findViewById(R.id.lv_dynamic);
		loadDataProgressBar = (ProgressBar) view.findViewById(R.id.loadDataProgressBar);
		tvNoData = (TextView)view.findViewById(R.id.tvNoData);
	
		loadDataProgressBar.setVisibility(View.VISIBLE);
		mData = new ArrayList<HashMap<String,Object>>();
		adapter = null;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_dynamic_action");
		// The registration is undone in onDestroy.
		mContext.registerReceiver(mReceiver, filter);
		
		// Runs the first load 200 ms later on the main thread, after this method has returned the
		// view.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				init();
			}
		}, 200);
		
		return view;
	}
	
	public void init() {
		// A load is in flight; setAdapterRunnable calls init again once that load's result is
		// shown.
		if (isLoading) {
			refreshPending = true;
			return;
		}
		isLoading = true;
		new Thread() {
			public void run() {
				try {
					if (dynamicList!=null) {
						dynamicList = new ArrayList<Dynamic>();
					}

					page = 1;
					// Runs on the worker thread and yields null on any failure, in which case
					// setAdapterRunnable keeps the old rows.
					dynamicList = getDynamicList(page,pageSize);//第一页
					mHandler.post(setAdapterRunnable);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}.start();
	}
	
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {			
			try {
				// Cleared before any other work, so an exception below cannot leave later loads
				// blocked.
				isLoading = false;
				if (dynamicList!=null&&dynamicList.size()>0) {

					// Page 1 replaces the rows and later pages append; an empty or null fetch
					// clears nothing, so old rows stay visible.
					if (page == 1&&mData != null) {
						mData.clear();
					}
					
					for (Dynamic d:dynamicList) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						
						map.put("image", d.getToImageUrl());
						map.put("nickName", d.getUserName());
						map.put("headProtrail", d.getHeadProtrail());
						map.put("toId", d.getToId());
						map.put("title", d.getToTitle());
						map.put("subTitle", d.getToSunTitle());
						map.put("content", d.getActionDesc());
						map.put("typeName", d.getActionName());
						map.put("time", d.getActionTime());
						map.put("type", d.getActionType());
						map.put("userId", d.getUserId());
						map.put("distance", d.getDistance());
						map.put("toType", d.getToType());
						// "0" maps to the male drawable; any other value, including null, maps to
						// female.
						if ("0".equals(d.getSex())) {
							map.put("sex", R.drawable.male);
						} else {
							map.put("sex", R.drawable.female);
						}
						if(d.getIsFollowed()){
							map.put("isFollowed", 1);
						} else {
							map.put("isFollowed", 0);
						}
						
						if (d.isOnline()) {
							map.put("online", 1);
						} else {
							map.put("online", 0);
						}
						
						map.put("vip", d.getVip());
						map.put("propImg", d.getPropImg());
						mData.add(map);
					}
				}	
				
				// The adapter gets square thumbnails a third of the display width, e.g. 1080 px
				// gives 360 x 360.
				int imageSize = LhbApplication.getInstance().getDisplayWidth()/3;
				initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);
				// The adapter keeps the mData reference, so after it is created once only a change
				// notification is needed.
				if (adapter==null) {
					adapter = new DynamicAdapter(FriendsDynamicActivity.this
							.getActivity(), mData,imageSize,imageSize);
					lv_dynamic.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				lv_dynamic.setOnItemClickListener(onItemClickListener);
				loadDataProgressBar.setVisibility(View.GONE);
				if (mData!=null&&mData.size() == 0) {
					tvNoData.setVisibility(View.VISIBLE);
					lv_dynamic.setVisibility(View.GONE);
				} else {
					tvNoData.setVisibility(View.GONE);
					lv_dynamic.setVisibility(View.VISIBLE);
				}
				
			} catch (Exception e) {
				loadDataProgressBar.setVisibility(View.GONE);
				LogUtil.d(getClass().getName(), "", e);
			}
			// Replays a deferred refresh after both success and failure.
			if (refreshPending) {
				refreshPending = false;
				init();
			}
		}
	};
	
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}
	};
	
	/**
	 * The footer is inflated once and removed before being re-added, so the list never holds two
	 * copies of it.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getActivity().getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				lv_dynamic.removeFooterView(nextPageView);
			}

			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE)==0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Ignores clicks while any load is running.
						if (isLoading) {
							return;
						}
						if(isRemain){
							isLoading = true;
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							new Thread() {
								public void run() {
									// The counter moves before the fetch; a null result moves it
									// back. For example, page 2 becomes 3, the fetch fails, and it
									// returns to 2, so the next click retries page 3; an empty
									// list keeps 3.
									page++;
									dynamicList = getDynamicList(page, pageSize);
									if (dynamicList == null) {
										page--;
									}
									mHandler.post(setAdapterRunnable);
								}
							}.start();
						}else{
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
					
			lv_dynamic.addFooterView(nextPageView);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns the API list, or null on any exception. An empty or null list sets isRemain false
	 * and posts the last-page footer; after an exception isRemain keeps its previous value.
	 */
	private ArrayList<Dynamic> getDynamicList(int page,int pageSize) {
		try {
			ArrayList<Dynamic> list = new ArrayList<Dynamic>();
			int userId = LhbApplication.getInstance().getUserId();
			list = LhbApplication.getInstance().getUserApi().queryFriendDynamic(userId,page,pageSize);
			if(list == null || list.size() == 0){
				isRemain = false;
				mHandler.post(NextPageView_Last);
			}else {
				isRemain = true;
			}
			return list;
		} catch (LhbException e) {
			// Toasts must run on the main thread, so both error messages are posted through the
			// handler.
			mHandler.post(new Runnable(){  
			    public void run() {  
			        ToastUtil.showMessage(mContext, e.getDesc());  
			    }  
			}); 
		} catch (IOException io) {
			mHandler.post(new Runnable(){  
			    public void run() {  
			        ToastUtil.showMessage(mContext, "你的网络不给力，请稍后再试！");  
			    }  
			}); 
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {
        	// The action is matched ignoring case.
        	if(intent.getAction().equalsIgnoreCase("refresh_dynamic_action")){
        		init();
        	}
        }
    };
    
    @Override  
    public void onDestroy() {
    	// These two steps and the adapter release use separate try blocks, so a failed unregister
    	// still lets the adapter be released.
    	try {
    		mContext.unregisterReceiver(mReceiver);  
    		ScreenManager.getActivities().remove(this);  
    	} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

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
}
