/*
 * Shows a two-part ranking grid that loads pages of TopRadio results in an AsyncTask and refreshes
 * them through a pull-to-refresh scroll view. The first two entries of page 1 go to a two-column
 * grid and every later entry to a three-column grid. A shared stopExecute flag set on stop makes a
 * running load bail out, and loadDropped tells onResume to reload from page 1. Pull-down resets
 * all lists and adapters before reloading; pull-up advances page, and a failed later page steps
 * page back so the next pull retries it.
 */
package com.lanvaro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.MyGridView;
import com.lanvaro.model.TopRadio;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used as a Fragment; create it through newInstance so layoutId, type and targetType arrive as
 * arguments.
 */
public class RisingActivity extends Fragment {
	private MyGridView gv_fst_list = null;
	private MyGridView gv_sec_list = null;
	public int page = 1;
	/**
	 * With 17 rows, page 1 yields 2 entries for the top grid and 15 for the lower grid, which fill
	 * exactly five rows of three.
	 */
	private int pageSize = 17;
	private CommonAdapter fstAdapter = null;
	private CommonAdapter secAdapter = null;
	private ArrayList<HashMap<String, Object>> fstData = null;
	private ArrayList<HashMap<String, Object>> secData = null;
	/**
	 * Holds the trailing entries of secData that do not fill a row of three; they are added back
	 * before the next page's entries.
	 */
	private ArrayList<HashMap<String, Object>> tempData = null;
	private GetDataTask getDataTast;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private View view = null;
	private int fstWidth = 0;
	private Handler mHandler = new Handler();
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	private ProgressBar loadDataProgressBar;
	private TextView tvErrorMsg;
	public int layoutId;
	private int type;
	private Context mContext;
	private int targetType;//区分排行榜是电台还是个人，1：个人，2：电台
	/**
	 * Set when the fragment stops; checked in both background and UI phases of GetDataTask so an
	 * in-flight load stops filling the lists.
	 */
	private boolean stopExecute;
	/**
	 * Records that a load finished while stopped, so onResume knows to reload everything.
	 */
	private boolean loadDropped;

	public static RisingActivity newInstance(int layout_id, int type,
			int targetType) {
		RisingActivity f = new RisingActivity();
		Bundle args = new Bundle();
		args.putInt("layoutId", layout_id);
		args.putInt("type", type);
		args.putInt("targetType", targetType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fragment falls back to layout 0, type 0 and targetType 1.
		layoutId = getArguments() != null ? getArguments().getInt("layoutId")
				: 0;
		type = getArguments() != null ? getArguments().getInt("type") : 0;
		targetType = getArguments() != null ? getArguments().getInt(
				"targetType") : 1;
		mContext = getActivity();
		fstData = new ArrayList<HashMap<String, Object>>();
		secData = new ArrayList<HashMap<String, Object>>();
		tempData = new ArrayList<HashMap<String, Object>>();

		// Display size is cached once in the application object; the grid cell widths in
		// onPostExecute are derived from this width.
		if (LhbApplication.getInstance().getDisplayWidth() == 0) {
			// 获得屏幕宽度
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			// 设置全局 H W
			LhbApplication.getInstance().setDisplayHeight(
					display.getHeight());
			LhbApplication.getInstance().setDisplayWidth(display.getWidth());

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater.inflate(layoutId, container, false);
			gv_fst_list = (MyGridView) view.findViewById(R.id.gv_fst_list);
			gv_sec_list = (MyGridView) view.findViewById(R.id.gv_sec_list);
			loadDataProgressBar = (ProgressBar) view
					.findViewById(R.id.loadDataProgressBar);
			tvErrorMsg = (TextView) view.findViewById(R.id.tvErrorMsg);
			loadDataProgressBar.setVisibility(android.view.View.VISIBLE);
			
			mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
	        // The listener relies on the views found above, so it must be set after inflation
	        // succeeds.
	        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					//刷新
					fstAdapter = null;
					secAdapter = null;
					fstData = null;
					secData = null;
					tempData = null;
					page = 1;
					tempData = new ArrayList<HashMap<String, Object>>();
					fstData = new ArrayList<HashMap<String, Object>>();
					secData = new ArrayList<HashMap<String, Object>>();
					getDataTast = new GetDataTask();
					getDataTast.execute();
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					//加载更多
					if(RisingActivity.this.page >6){
						mPullRefreshScrollView.onRefreshComplete();
					}else{
						page ++;
						getDataTast = new GetDataTask();
						getDataTast.execute();
					}
				}
			});
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			Toast.makeText(getActivity(), "加载数据失败，请稍候再试", Toast.LENGTH_SHORT)
					.show();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first load is started 200 ms later on mHandler rather than directly here.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				getDataTast = new GetDataTask();
				getDataTast.execute();
			}
		}, 200);

	}

	/**
	 * Offsets from the close_button resource id by the numeric value, e.g. "3" gives close_button
	 * + 3; a non-numeric or null value falls back to color_icon01.
	 */
	public int getDrawable(String value) {
		int drawable = R.drawable.close_button;
		try {
			drawable += Integer.valueOf(value);
		} catch (Exception e) {
			drawable = R.drawable.color_icon01;
		}

		return drawable;
	}

	// 获取list数据
	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<TopRadio>> {
		@Override
		protected ArrayList<TopRadio> doInBackground(Void... params) {
			try {
				// A stopped fragment skips the network call and returns null, which onPostExecute
				// then treats like a failure.
				if(stopExecute){
					return null;
				}
				int userId = LhbApplication.getInstance().getUserId();
				return LhbApplication.getInstance().getRadioApi()
						.queryRadioTopList(userId, type, page, pageSize);
			} catch (final LhbException e) {
				// Errors are toasted by posting to mHandler instead of from the background thread;
				// all three catch paths end with a null result.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						ToastUtil.showMessage(getActivity(), e.getDesc());
					}
				});
			} catch (final IOException e) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						ToastUtil.showMessage(getActivity(), "你的网络不给力，请稍后再试！");
					}
				});
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getActivity(), "加载数据失败，请稍候再试",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<TopRadio> result) {
			// A stopped load is marked dropped; otherwise a failed page after the first steps page
			// back, e.g. a failure on page 3 leaves page at 2 so the next pull-up asks for 3
			// again.
			if (stopExecute) {
				loadDropped = true;
			} else if (result == null && page > 1) {
				page--;
			}
			try {
				int size = result == null ? 0 : result.size();
				// On page 1 indexes 0 and 1 get the big image and go to fstData; all others get
				// the small image and go to secData.
				if (page == 1 && result != null && size > 0) {
					for (int i = 0; i < size; i++) {
						if(stopExecute){
							return;
						}
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (i < 2) {
							map.put("protrail", result.get(i).getBigImage());
						} else {
							map.put("protrail", result.get(i).getSmallImage());
						}
						map.put("val1", result.get(i).getValue1());
						map.put("icon1", getDrawable(result.get(i).getImage1()));
						map.put("val2", result.get(i).getValue2());
						map.put("icon2", getDrawable(result.get(i).getImage2()));
						map.put("title", result.get(i).getValue3());
						map.put("radioId", result.get(i).getRadioId());
						map.put("userId", result.get(i).getUserId());
						int vipValue = result.get(i).getVip();// 0：不显示，1-5：vip等级
						if(vipValue > 0 && vipValue < 6){
							// VIP levels 1 to 5 map to consecutive drawables, e.g. level 3 gives
							// vip1 + 2; any other value stores the string "gone" instead of a
							// drawable id.
							map.put("vip", R.drawable.vip1 + vipValue - 1);
						}else{
							map.put("vip", "gone");
						}
						if (result.get(i).getOnline() == 1) {
							map.put("online", R.drawable.online);
						} else {
							map.put("online", "gone");
						}
						if (i < 2) {
							fstData.add(map);
						} else {
							secData.add(map);
						}
					}

				} else {
					// This branch handles later pages, and also page 1 when the result is null or
					// empty, in which case nothing is added.
					if (result != null && size > 0) {
						// 吧tmpdata内容加入secData
						try {
							// Held-back entries were removed from the end of secData, so adding
							// them back first keeps the original order ahead of the new page.
							if (tempData != null && tempData.size()>0) {
								ArrayList<HashMap<String, Object>> adds = new ArrayList<HashMap<String, Object>>();
								for (HashMap<String, Object> item : tempData) {
									secData.add(item);
								}
							}
							tempData.removeAll(tempData);
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
						for (int i = 0; i < result.size(); i++) {
							if(stopExecute){
								return;
							}
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("protrail", result.get(i).getSmallImage());
							map.put("val1", result.get(i).getValue1());
							map.put("icon1", getDrawable(result.get(i).getImage1()));
							map.put("val2", result.get(i).getValue2());
							map.put("icon2", getDrawable(result.get(i).getImage2()));
							map.put("title", result.get(i).getValue3());
							map.put("radioId", result.get(i).getRadioId());
							map.put("userId", result.get(i).getUserId());
							int vipValue = result.get(i).getVip();// 0：不显示，1-5：vip等级
							if(vipValue > 0 && vipValue < 6){
								map.put("vip", R.drawable.vip1 + vipValue - 1);
							}else{
								map.put("vip", "gone");
							}
							
							if (result.get(i).getOnline() == 1) {
								map.put("online", R.drawable.online);
							} else {
								map.put("online", "gone");
							}
							secData.add(map);
						}
					}
				}
				if(stopExecute){
					return;
				}

				// 处理secData除以3的余数到tempData，不画出来
				try {
					// Trims secData to a multiple of three. Example: page 2 brings 17 more,
					// secData goes from 15 to 32, 32 % 3 = 2, so the last two move to tempData and
					// 30 remain shown.
					int i = secData == null ? 0 : secData.size() % 3;
					if (i > 0) {
						// Taking index size - (i - p + 1) after each removal walks the tail front
						// to back, so tempData keeps the same order.
						for (int p = 1; p <= i; p++) {
							HashMap<String, Object> mp = secData.get(secData
									.size() - (i - p + 1));
							tempData.add(mp);
							secData.remove(secData.indexOf(mp));
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
					// The top grid adapter is built once per reset; each cell is half the display
					// width less 7, and fstWidth is reused for the lower grid's margin.
					if (fstAdapter == null) {
						fstWidth = (LhbApplication.getInstance().getDisplayWidth() / 2) - 7;
						fstAdapter = new CommonAdapter(getActivity(),
								gv_fst_list, fstData, new String[] {
										"protrail", "val1", "icon1", "val2",
										"icon2", "title", "online","vip" },
								new int[] { R.id.iv_protrail, R.id.tv_val1,
										R.id.icon1, R.id.tv_val2, R.id.icon2,
										R.id.tv_radioTitle, R.id.iv_online,R.id.iv_vip},
								R.layout.sentiment_activity_item2, true,
								fstWidth);
						gv_fst_list.setAdapter(fstAdapter);
						gv_fst_list.setOnItemClickListener(fstOnItemClickListener);
					} 
					// The lower adapter is only created on page 1; later pages reuse it and just
					// notify it of the appended entries.
					if (page == 1) {
						if (secAdapter == null) {
							DisplayMetrics dm = getResources().getDisplayMetrics();
							int width = (LhbApplication.getInstance().getDisplayWidth() / 3) - 6;
							secAdapter = new CommonAdapter(getActivity(),
									gv_sec_list, secData, new String[] { "protrail",
											"val1", "icon1", "val2", "icon2", "title",
											"online","vip" }, new int[] {
											R.id.iv_protrail, R.id.tv_val1,
											R.id.icon1, R.id.tv_val2, R.id.icon2,
											R.id.tv_radioTitle, R.id.iv_online ,R.id.iv_vip},
											R.layout.sentiment_activity_item, true, width);
							gv_sec_list.setAdapter(secAdapter);
							gv_sec_list.setOnItemClickListener(secOnItemClickListener);
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gv_sec_list.getLayoutParams();
							// Pushes the three-column grid below the two-column one by the top
							// cell width plus 2 dp.
							lp.topMargin = (int) (fstWidth+ 2*dm.density);
						}
					
					} else if (page > 1 && secAdapter != null) {
					secAdapter.notifyDataSetChanged();
				}
				loadDataProgressBar.setVisibility(android.view.View.GONE);
				// An empty top grid hides both grids and shows the message; the "no data" text is
				// only set when the request succeeded with zero rows.
				if (fstData != null && fstData.size() == 0) {
					tvErrorMsg.setVisibility(View.VISIBLE);
					if(result!=null){
						if(result.size()==0){
							tvErrorMsg.setText(" 暂无榜单数据！");
						}
					}
					gv_fst_list.setVisibility(android.view.View.GONE);
					gv_sec_list.setVisibility(android.view.View.GONE);
				} else {
					tvErrorMsg.setVisibility(View.GONE);
					gv_fst_list.setVisibility(android.view.View.VISIBLE);
					gv_sec_list.setVisibility(android.view.View.VISIBLE);
				}
			} catch (Exception e) {
				loadDataProgressBar.setVisibility(android.view.View.GONE);
				LogUtil.d(getClass().getName(), "", e);
			}
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
		
		

		@Override
		protected void onCancelled() {
			// Setting stopExecute here is what makes the checks in doInBackground and
			// onPostExecute abort.
			stopExecute = true;
			super.onCancelled();
		}

		
	}

	@Override
	public void onDestroyView() {
		// Releases drawables, adapters and lists; after this the list fields are null until
		// onResume or a pull-down rebuilds them.
		LhbApplication.getInstance().unbindDrawables(gv_fst_list);
		LhbApplication.getInstance().unbindDrawables(gv_sec_list);
		LhbApplication.getInstance().unbindDrawables(view);
		if (fstAdapter != null) {
			fstAdapter.release();
			fstAdapter = null;
		}
		if (secAdapter != null) {
			secAdapter.release();
			secAdapter = null;
		}
		if (fstData != null) {
			fstData.clear();
			fstData = null;
		}
		if (secData != null) {
			secData.clear();
			secData = null;
		}
		if (tempData != null) {
			tempData.clear();
			tempData = null;
		}
		super.onDestroyView();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		if (getDataTast != null) {
			// Calls onCancelled directly, which only sets stopExecute; the running task is not
			// interrupted but returns early at its next check.
			getDataTast.onCancelled();
		}
		
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		// Cleared before the reload below so the new task is not aborted at once.
		this.stopExecute = false;
		super.onResume();
		// A load cut off while stopped is redone from scratch, with page 1 and fresh lists and
		// adapters.
		if (loadDropped) {
			loadDropped = false;
			page = 1;
			fstAdapter = null;
			secAdapter = null;
			tempData = new ArrayList<HashMap<String, Object>>();
			fstData = new ArrayList<HashMap<String, Object>>();
			secData = new ArrayList<HashMap<String, Object>>();
			getDataTast = new GetDataTask();
			getDataTast.execute();
		}
		try {
			// Registers the hosting activity with ScreenManager each time the fragment resumes.
			ScreenManager.getScreenManager().setCurrentActivity(getActivity());
			ScreenManager.getActivities().add(getActivity());
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private AdapterView.OnItemClickListener fstOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> grid, View item, int position,
				long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> selectedItem = (HashMap<String, Object>) grid
						.getItemAtPosition(position);
				Intent intent = new Intent();
				// targetType 1 opens the person screen with the userId; targetType 2 opens the
				// player with the radioId, but only when LiveUtil.checkDJLiving returns false.
				if(targetType == 1){
					intent.putExtra("userId", selectedItem.get("userId")+"");
					intent.setClass(mContext,PersonInfoActivity_new.class);
					startActivity(intent);
				}else if(targetType == 2){
					if (!LiveUtil.checkDJLiving(mContext, Integer.valueOf(selectedItem.get("radioId")+""))){
						intent.putExtra("radioId", selectedItem.get("radioId")+"");
						intent.setClass(mContext, LhbPlayerActivity.class);
						startActivity(intent);
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	private AdapterView.OnItemClickListener secOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> grid, View item, int position,
				long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> selectedItem = (HashMap<String, Object>) grid
						.getItemAtPosition(position);
				Intent intent = new Intent();
				// Same routing as the top grid, except the radio case opens the player without the
				// live check.
				if(targetType == 1){
					intent.putExtra("userId", selectedItem.get("userId")+"");
					intent.setClass(mContext,PersonInfoActivity_new.class);
				}else if(targetType ==2){
					intent.putExtra("radioId", selectedItem.get("radioId")+"");
					intent.setClass(mContext, LhbPlayerActivity.class);
				}
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
}
