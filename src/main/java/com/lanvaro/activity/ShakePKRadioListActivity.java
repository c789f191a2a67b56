/*
 * Shows a paged list of broadcast rock PK challenges for the radio the user is hosting, and lets
 * them start, cancel or answer a challenge. onResume and the pull-to-refresh callbacks set page
 * and isRemain, then call init, which fetches one page on a background thread and posts the merge
 * back through mHandler. The merged radioList is then drawn by showData, or showNodata hides the
 * list when it is empty or a step fails. isInPK follows the first list item and decides whether
 * the right-hand button opens the settings screen or offers to cancel. mLiveReceiver closes the
 * screen when any of several live-session broadcasts arrives.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.PKRadio;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ShakePKRadioListActivity extends NewCommonActivity{
	
	private TextView tv_title;
	private ListView lvRadioList;
	private PullToRefreshScrollView mPullRefreshScrollView;		//刷新控件
	private TextView tvNodate;
	private TextView tv_rightOperation;
	/**
	 * Holds every page loaded so far. A result for page 1 replaces it, and later pages append to
	 * it.
	 */
	private ArrayList<PKRadio> radioList;
	private ProgressDialog progressDialog;
	private ShareDialogAdapter adapter;
	/**
	 * One row per radio, keyed by the same names that showData passes to the adapter, so the two
	 * must change together.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String,Object>>();
	/**
	 * Created with the activity on the main thread, so the runnables posted to it can touch views.
	 */
	private Handler mHandler = new Handler();	//在主线程刷新界面
	/**
	 * Cleared when a fetched page comes back empty, which stops further pull-up loads until a
	 * pull-down or onResume resets it.
	 */
	private boolean isRemain = true;		//判断是否之后还剩数据
	private int page = 1;
	/**
	 * Mirrors the first list item's isInPK() after each showData run, and is cleared when the list
	 * comes back empty.
	 */
	private boolean isInPK = false;
	@Override
	public void onCreate(Bundle savedInstanceState){
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The receiver is registered only when this returns true; otherwise the screen shows an
		// error toast and finishes.
		boolean isCreated = super.onCreate(b,ShakePKRadioListActivity.this, R.layout.shakepk_list_activity);
		if (isCreated) {
			ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
			iv_back.setVisibility(View.GONE);
			tv_title = (TextView)findViewById(R.id.tv_midTitle);
			tvNodate = (TextView)findViewById(R.id.tvNodate);
			lvRadioList = (ListView)findViewById(R.id.lvRadioList);
			tv_rightOperation = (TextView)findViewById(R.id.tv_rightOperation);
			tv_rightOperation.setVisibility(View.VISIBLE);
			tv_rightOperation.setText("发起");
			tv_rightOperation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// While a challenge is active the button offers to cancel it instead of
						// opening the settings screen.
						if(isInPK){
							AlertDialog.Builder builder = new AlertDialog.Builder(ShakePKRadioListActivity.this);
							builder.setMessage("您已经发起了一次挑战，是否取消挑战？");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try{
											//取消摇摇PK请求
											LhbApplication.getInstance().getLiveEngine().sendRockPKEndReq();
											// Reset so the reload below fetches page 1, which
											// replaces radioList instead of appending to it.
											page = 1;
											if(progressDialog == null){
												progressDialog = new ProgressDialog(ShakePKRadioListActivity.this);
												progressDialog.setMessage("请稍候");
												progressDialog.setCancelable(false);
												progressDialog.show();
											}else{
												progressDialog.show();
											}
											// The dialog is not cancelable, so input stays blocked
											// for the fixed 2000 ms until this runnable dismisses
											// it, resets the label and reloads.
											mHandler.postDelayed(new Runnable() {
												
												@Override
												public void run() {
													if(progressDialog != null && progressDialog.isShowing()){
														progressDialog.dismiss();
													}
													tv_rightOperation.setText("发起");
													init();
												}
											}, 2000);
											}catch(Exception e){
												
											}
										}
									});
							builder.setNegativeButton("取消", null);
							builder.show();
						}else{
							// No result is awaited here; onResume reloads page 1 when this screen
							// comes back.
							Intent intent = new Intent();
							intent.setClass(ShakePKRadioListActivity.this, ShakePKSettingActivity.class);
							startActivity(intent);
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
			});
			try {
				tv_title.setText("广播PK列表");
			} catch (Exception e) {
			}
			mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public  void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-down discards all loaded pages and starts again from page 1.
						adapter = null;
						isRemain = true;
						radioList = new ArrayList<PKRadio>();
						mData = new ArrayList<HashMap<String, Object>>();
						page = 1;
						init();
					}

					@Override
					public  void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// The cap lets page reach 7: at page 6 the check passes and page becomes
						// 7, and the next pull stops. That is at most 7 pages of 20, or 140 rows.
						if(page > 6 || !isRemain){
							//没有数据可以刷新了
							mPullRefreshScrollView.onRefreshComplete();
							return;
						}else{
							adapter = null;
							page ++;
						}
						init();
					}
				});
			// Every action added here makes mLiveReceiver call finish, for the two result actions
			// only when the result byte is at least 0.
			IntentFilter filter = new IntentFilter();	//receiver过滤器
			filter.addAction("gotMicAcceptance");	//抱麦
			filter.addAction("getMicAcceptanceRes");		//抱麦回复
			filter.addAction("leaveTheLive");		//离开广播
			filter.addAction("leaveTheCurrentLive");	//离开当前广播
			filter.addAction("gotBroadcastRockPKRes");
			filter.addAction("gotP2PRockPKRes");
			filter.addAction("startRockPK");	//发起摇摇PK，需要关闭此页面
			
			// Registration happens only on this success path, which is why the unregister in
			// onDestroy is wrapped in its own try.
			this.registerReceiver(mLiveReceiver,filter);
		} else {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	@Override
	public void onDestroy(){
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			// Dismissing here keeps a showing dialog from outliving the activity's window.
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			//onCreate失败时receiver未注册，会抛出异常
			unregisterReceiver(mLiveReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	@Override
	protected void onResume(){
		// Each return to the screen, including from the settings screen, resets paging and reloads
		// page 1.
		page = 1;
		isRemain = true;
		init();
		super.onResume();
	}
	private void init(){
		new Thread(){
			public void run() {
				try {
					// Page 1 starts a new list and later pages append to it. Only the fetch runs
					// off the main thread; the list and the UI are touched only through mHandler.
					final int curPage = page;
					// A blocking call; if it throws, the catch below posts showNodata instead of
					// merging.
					final ArrayList<PKRadio> tmpList = getData(curPage,20);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Keyed on the captured curPage rather than the field, because page
							// may change while the fetch is running.
							if(radioList==null || curPage == 1)
								radioList = new ArrayList<PKRadio>();
							if(tmpList!=null && tmpList.size()>0){
								radioList.addAll(tmpList);
							}else{
								// An empty or null page marks the end of the data, but rows loaded
								// earlier are still shown.
								isRemain = false;
							}
							if(radioList!=null && radioList.size()!=0){
								showData.run();
							}else{
								showNodata.run();
								// With no rows there is no active challenge to show, so the button
								// falls back to starting one.
								isInPK = false;
							}
						}
					});
				} catch (Exception e) {
					LogUtil.e("", "", e);
					mHandler.post(showNodata);
				}
			};
		}.start();
	}
	/**
	 * Requests one page of pageSize entries for the current user and the radio they are hosting;
	 * page counting starts at 1.
	 */
	private ArrayList<PKRadio> getData(int page,int pageSize) throws Exception{
		return LhbApplication.getInstance().getGameApi().queryBroadcastRockPKList(LhbApplication.getInstance().getUserId(), LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getRadioId(),page,pageSize);   
	}
	BroadcastReceiver mLiveReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(intent.getAction().equalsIgnoreCase("gotMicAcceptance")){		//抱麦请求
					finish();
				}else if(intent.getAction().equalsIgnoreCase("getMicAcceptanceRes")){	//抱麦请求回复
					finish();
				}else if(intent.getAction().equalsIgnoreCase("leaveTheCurrentLive")){
					//离开频道
					finish();
				}else if(intent.getAction().equalsIgnoreCase("leaveTheLive")){
					//离开广播
					finish();
				}else if(intent.getAction().equalsIgnoreCase("startRockPK")){
					//发起摇摇PK
					finish();
				}else if(intent.getAction().equalsIgnoreCase("gotBroadcastRockPKRes")){
					// A missing extra yields -1, so only a present, non-negative result closes the
					// screen.
					byte result = intent.getByteExtra("result", (byte)-1);
					if(result >= 0){
						finish();
					}
				}else if(intent.getAction().equalsIgnoreCase("gotP2PRockPKRes")){
					byte result = intent.getByteExtra("result", (byte)-1);
					if(result >= 0){
						finish();
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable showData = new Runnable() {
		@Override
		public void run() {
			try {
				tvNodate.setVisibility(View.GONE);
				lvRadioList.setVisibility(View.VISIBLE);
				// Called on every show so the pull-to-refresh indicator stops, whether the load
				// came from a pull or from onResume.
				mPullRefreshScrollView.onRefreshComplete();
				// Rebuilt from the whole radioList each time, so appending a page redraws all
				// rows.
				mData = new ArrayList<HashMap<String,Object>>();
				if(radioList!=null && radioList.size() > 0){
					// Only the first item is checked to decide the button mode.
					if(radioList.get(0).isInPK()){
						isInPK = true;
						tv_rightOperation.setText("取消");
					}else{
						isInPK = false;
						tv_rightOperation.setText("发起");
					}
					for(int i = 0 ; i<radioList.size();i++){
						PKRadio r = radioList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivRadioImage", r.getImage());
						map.put("tvRadioName", r.getTitle());
						map.put("tvFlower", r.getBet());
						map.put("tvPlayer", r.getPlayerLimit());
						map.put("tvWinrate", r.getWinRate());
						// A screen value of "1" marks a radio whose owner is away and selects the
						// leave icon; any other value shows online.
						if(r.getScreen().equals("1"))
							map.put("ivOnline", R.drawable.ic_leave);
						else
							map.put("ivOnline", R.drawable.online);
						mData.add(map);
					}
					// The key array and the view id array pair up by position: the first key fills
					// the first view id, and so on.
					adapter = new ShareDialogAdapter(ShakePKRadioListActivity.this,
							mData,R.layout.shakepk_list_item,
							new String[]{"ivRadioImage","tvRadioName","tvFlower","tvPlayer","tvWinrate","ivOnline"},
							new int[]{R.id.ivRadioImage,R.id.tvRadioName,R.id.tvFlower,R.id.tvPlayer,R.id.tvWinrate,R.id.ivOnline},R.layout.shakepk_list_item);
					lvRadioList.setAdapter(adapter);
					// The list sits inside a ScrollView, so one row is measured with unspecified
					// specs (0) to size the whole list.
					View item = adapter.getView(0, null, lvRadioList);
					item.measure(0, 0);
					lvRadioList.measure(0, 0);
					//列表嵌在ScrollView中，按条目数撑开高度
					ViewGroup.LayoutParams lp = lvRadioList.getLayoutParams();
					// Example: 5 rows measuring 80 px with a 2 px divider give 5 * (80 + 2) = 410
					// px.
					lp.height = Math.round(mData.size() * (item.getMeasuredHeight()+lvRadioList.getDividerHeight()));
					lvRadioList.setOnItemClickListener(new OnItemClick());
				}
			} catch (Exception e) {
				mHandler.post(showNodata);
			}
		}
	};
	/**
	 * Handles a tap on a row in one of three ways: on the user's own radio it offers to cancel, on
	 * a radio whose owner is away it warns first, and on any other radio it asks to confirm the
	 * challenge.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			try {
				// A row whose radio id matches the user's own live radio is the user's own
				// challenge, so it gets the same cancel flow as the right-hand button.
				if(radioList.get(position).getRadioId() == LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getRadioId()){
					//自己频道发起的挑战
					AlertDialog.Builder builder = new AlertDialog.Builder(ShakePKRadioListActivity.this);
					builder.setMessage("这是您自己发起的挑战，是否取消挑战？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										//取消摇摇PK请求
										LhbApplication.getInstance().getLiveEngine().sendRockPKEndReq();
										page = 1;
										if(progressDialog == null){
											progressDialog = new ProgressDialog(ShakePKRadioListActivity.this);
											progressDialog.setMessage("请稍候");
											progressDialog.setCancelable(false);
											progressDialog.show();
										}else{
											progressDialog.show();
										}
										mHandler.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												if(progressDialog != null && progressDialog.isShowing()){
													progressDialog.dismiss();
												}
												tv_rightOperation.setText("发起");
												init();
											}
										}, 2000);
									} catch (Exception e) {
										
									}
								}
							});
					builder.setNegativeButton("取消", null);
					builder.show();
				}else if(radioList.get(position).getScreen().equals("1")){
					//对方频道主离开了
					if(LhbApplication.getInstance().getLiveEngine().getLiveUsersInWeekRockScoreOrder().size() < radioList.get(position).getPlayerLimit()){
						// Example: with 3 users in the live ranking and a player limit of 5, 3 <
						// 5, so this toast appears and no dialog opens.
						Toast.makeText(ShakePKRadioListActivity.this, "您的频道中能参与PK的听众数不足" + radioList.get(position).getPlayerLimit() + "人，无法发起PK", Toast.LENGTH_SHORT).show();
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(ShakePKRadioListActivity.this);
						builder.setMessage("对方频道主离开了（关闭屏幕或者后台主持），可能无法响应挑战请求，是否继续？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The request goes out when the user confirms; a failure
										// to send is logged and reported with a toast, and the
										// list is left unchanged.
										try {
											// 摇摇挑战请求
											LhbApplication.getInstance().getLiveEngine().sendChallengeRockPKReq(radioList.get(position).getRadioId());
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(), "", e);
											Toast.makeText(ShakePKRadioListActivity.this, "挑战失败，请稍候再试", Toast.LENGTH_SHORT).show();
										}
									}
								});
						builder.setNegativeButton("取消", null);
						builder.show();
					}
				}else{
					// Same headcount check as the away branch, applied before asking to confirm.
					if(LhbApplication.getInstance().getLiveEngine().getLiveUsersInWeekRockScoreOrder().size() < radioList.get(position).getPlayerLimit()){
						Toast.makeText(ShakePKRadioListActivity.this, "您的频道中能参与PK的听众数不足" + radioList.get(position).getPlayerLimit() + "人，无法发起PK", Toast.LENGTH_SHORT).show();
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(ShakePKRadioListActivity.this);
						// The confirmation message names the target radio's title, its player
						// limit and its bet.
						builder.setMessage("是否确认向频道\"" + radioList.get(position).getTitle() + "\"发起挑战？本次挑战要求" + radioList.get(position).getPlayerLimit() + "人参与，赌注为嗨币" + radioList.get(position).getBet());
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// 摇摇挑战请求
											LhbApplication.getInstance().getLiveEngine().sendChallengeRockPKReq(radioList.get(position).getRadioId());
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(), "", e);
											Toast.makeText(ShakePKRadioListActivity.this, "挑战失败，请稍候再试", Toast.LENGTH_SHORT).show();
										}
									}
								});
						builder.setNegativeButton("取消", null);
						builder.show();
					}
				}
			} catch (Exception e) {
				// Any failure while handling the tap, such as a position outside radioList, hides
				// the list and shows the empty view.
				mHandler.post(showNodata);
			}
		}
		
	}
	/**
	 * Used for an empty result, for a failed fetch and for failures in showData or a tap, so it
	 * only changes view visibility and stops the refresh indicator.
	 */
	Runnable showNodata = new Runnable() {
		
		@Override
		public void run() {
			mPullRefreshScrollView.onRefreshComplete();
			tvNodate.setVisibility(View.VISIBLE);
			lvRadioList.setVisibility(View.GONE);
		}
	};
}
