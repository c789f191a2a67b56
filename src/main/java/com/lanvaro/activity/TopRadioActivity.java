/*
 * Shows a ranking screen: each ranking category is a page in a ViewPager with a tab strip, and a
 * right-hand button swaps the pager for a grid of category titles used as a quick picker. initData
 * reads the requested category from the application's rank params, then a delayed init takes the
 * menu from the application cache or fetches it on a worker thread. In both cases init posts
 * initView to the main-thread Handler, which builds the pager once. onResume reads the params
 * again, picks the tab and then clears them. While something is playing, a Timer posts runnables
 * that swap the player-bar handle icon every second; the timer fields are guarded by synchronizing
 * on the activity.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TopRadioActivity extends BaseFragmentActivity{
	
	/**
	 * Keeps the activity itself so the anonymous listeners can use it as a Context.
	 */
	private Activity mInstance;
	private ImageView tv_leftOperation;
	private TextView tv_midTitle,tv_rightOperation;
	private ViewPager mPager;   
	private ProgressBar progressbar;
	private LinearLayout ll_viewpager;
	private TabPageIndicator indicator;
	private fragmentPagerAdapter adapter;
	/**
	 * Category type asked for by the rank params, with 0 meaning none; getIndexByTypeId turns it
	 * into a tab index.
	 */
	private int TypeId=0;
	/**
	 * True from onCreate until the end of the first onResume, so that pass skips the reload and
	 * tab selection already done by initData.
	 */
	private boolean isOnCreate=false;
	private Handler mHandler;
	/**
	 * Written by the loading thread and read by the runnables posted to the main thread.
	 */
	private ArrayList<HotRadio> radioMenuList;
	/**
	 * Set by the loading thread just before it posts showTip, which displays it.
	 */
	private String msgTip;
	
	//GridView list mode
	private GridView gridview_listMode;
	private ShareDialogAdapter gridview_adapter;
	/**
	 * One map per menu entry, each holding only the "title" key, in the same order as
	 * radioMenuList.
	 */
	private ArrayList<HashMap<String, Object>> gridview_data ;
	//playbar
	private ImageView iv_handleIcon;//播放控制柄
	/**
	 * handleTimer and handleTask are non-null only while the icon is flashing; they are set and
	 * cleared under the activity's lock.
	 */
	private Timer handleTimer;
	private HandleTask handleTask;
	/**
	 * Toggles between 0 and 1 to pick which handle drawable is shown.
	 */
	private long counter=0;
	private String excep="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView; Android throws if a window feature is requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.topradio_activity);
		Intent i=getIntent();
		Bundle b=i.getExtras();
		
		// The navigation key is set only when the extra is present and equals 1002.
		if (i.hasExtra("toMainHome") && i.getIntExtra("toMainHome", 1002) == 1002) {
            LhbApplication.getInstance().setNavigationKey(1002);
    	}
        
		// Passes the intent's extras, not savedInstanceState, to the base class's two-argument
		// onCreate.
		super.onCreate(b,this);
		mInstance=this;
		isOnCreate=true;
		
		//findViewById
		progressbar = ((ProgressBar) findViewById(R.id.progressbar));
		ll_viewpager=(LinearLayout)findViewById(R.id.ll_viewpager);
		tv_midTitle=(TextView)findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("排行榜");
		tv_rightOperation=((TextView) findViewById(R.id.tv_rightOperation));
		tv_leftOperation=((ImageView) findViewById(R.id.iv_back));
		tv_rightOperation.setText("快捷");
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setTextSize(13.0f);
		tv_rightOperation.setOnClickListener(onClickListener);
		tv_leftOperation.setVisibility(View.GONE);
		
		//found gridview in the activtiy for list mode
		gridview_listMode=(GridView)findViewById(R.id.listMode_gridview);
		//playbar
		iv_handleIcon=(ImageView) findViewById(R.id.iv_handleIcon);
		// Created on the main thread, so everything posted to it runs on the UI thread.
		mHandler=new Handler();
		//刷新主播放按钮的闪烁图标广播
		IntentFilter flushFilter = new IntentFilter("refresh_player_bar");
		flushFilter.addAction("change_to_pause_btn");
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, flushFilter);
		
		//load data
		initData();
		viewAction();
	}	

	/**
	 * getParams_2 runs first so TypeId is known when init selects a tab; init itself runs 100 ms
	 * later through the handler.
	 */
	private void initData(){	
		//取传过来的参数，判断产看哪一地区的排行榜
		getParams_2();
		//加载页面
		mHandler.postDelayed(new Runnable(){
	        @Override
	        public void run() {
	        	init();
	         }
	    }, 100);
	}
	
	private void viewAction(){
		try{
			//为播放控制柄增加点击事件，可以进入到播放控制页
			if(iv_handleIcon != null){
			iv_handleIcon.setOnClickListener(toPlayer_listener);
			}
		}catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	
	
	
	/**
	 * 从传来的参数列表中取需要的属性值，判断进入哪一地区排行榜
	 */
	private void getParams_2(){
		//检查传递过来的参数
		String params = LhbApplication.getInstance().getRankParams();
		// If "Type" is not numeric, Integer.valueOf throws; the exception is logged and TypeId
		// keeps its old value. For example, {"Type":"5"} sets TypeId to 5.
		if(params != null){
			try{
				params = LhbApplication.getInstance().getRankParams();
				JSONObject json = new JSONObject(params);
				if(!json.isNull("Type")){
					TypeId = Integer.valueOf(json.getString("Type"));
				}
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * <p>Description: 初始化页面信息   </p>
	 */
	public void init(){
		radioMenuList=new ArrayList<HotRadio>();
		
			//初始化应用的缓存数据
			if(LhbApplication.getInstance().getHotRadioMenu()!=null&&LhbApplication.getInstance().getHotRadioMenu().size()>0){
				radioMenuList=LhbApplication.getInstance().getHotRadioMenu();
				mHandler.post(initView);
			}else{
				
				progressbar.setVisibility(View.VISIBLE);
				//请求网上接口加载页面
				new Thread(){
					public void run(){
						// Each failure sets msgTip before posting showTip: a fixed network message
						// for IOException, the exception's description for LhbException, and a
						// generic load-failure message for anything else.
						try {
							msgTip="";
							//获取精选榜菜单
							radioMenuList = LhbApplication.getInstance().getRadioApi().queryHotRadioMenu(LhbApplication.getInstance().getUserId());
							mHandler.post(initView);
						} catch (IOException e) {
							msgTip="您的网络不给力，请稍后再试！";
							mHandler.post(showTip);
							LogUtil.d(this.getClass().getName(), "", e);
						} catch (LhbException e) {
							msgTip=e.getDesc();
							mHandler.post(showTip);
							LogUtil.d(this.getClass().getName(), "", e);
						}catch (Exception e) {
							msgTip="加载数据失败";
							mHandler.post(showTip);
						}
					};
				}.start();
				
			}
	}
	

	/**
	 * <p>Description: 进入页面主动创建viewpage及相关元素</p>
	 */
	
	public Runnable initView = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Views are built only on the first run; later posts of initView find indicator
				// set and do nothing.
				if(indicator ==null){
					//初始化菜单按钮
					
					indicator = new TabPageIndicator(TopRadioActivity.this);
					// The tab strip is inserted at child index 1 of the container, next to the
					// pager from the layout.
					ll_viewpager.addView(indicator,1);
					mPager=(ViewPager)findViewById(R.id.viewpager);
					adapter =new fragmentPagerAdapter(getSupportFragmentManager(),radioMenuList);
					// Keeps one page on each side of the current page alive.
					mPager.setOffscreenPageLimit(1);
					mPager.setAdapter(adapter);
					indicator.setViewPager(mPager);
					// Opens on the requested category's tab; with no requested type, the first
					// load opens tab 2.
					if(TypeId>0){
						int index=getIndexByTypeId(TypeId);
						indicator.setCurrentItem(index);
					}else{
						indicator.setCurrentItem(2);
					}
					progressbar.setVisibility(View.GONE);
				}
				
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	public Runnable showTip = new Runnable() {
		
		@Override
		public void run() {
			// Also hides the progress bar that init showed before the network request.
			Toast.makeText(getApplicationContext(), msgTip, Toast.LENGTH_SHORT).show();
			progressbar.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Linear search returning the first matching position, or 0 when nothing matches or the list
	 * is empty. With types [3,7,9], typeId 7 gives 1 and typeId 4 gives 0.
	 */
	public int getIndexByTypeId(int typeId){
		int index=0;
		if(radioMenuList!=null && radioMenuList.size() > 0){
			for(int i=0; i<radioMenuList.size(); i++){
				if(radioMenuList.get(i).getTypeId() == typeId){
					index=i;
					break;
				}
			}
		} 
		return index;
	}
	
	/**
	 * The right-hand "快捷"/"浏览" button toggles between pager mode and grid mode.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//设置显示的模式
			showListMode();	
		}
	};
	/**
	 * Grid positions match pager positions because gridview_data is built in radioMenuList order.
	 * After the pager moves, the grid is hidden again.
	 */
	public AdapterView.OnItemClickListener gridviewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(mPager != null){
				//查看指定类型的排行榜
				mPager.setCurrentItem(position);
			}
			adapter.notifyDataSetChanged();
			//返回主页面
			showListMode();
		}
	};
	
	
	public void showListMode(){
		try{
			// Does nothing until the menu has loaded, so the button has no effect before then.
			if(radioMenuList !=null && radioMenuList.size() != 0){
				//设置显示的模式
				if(gridview_listMode.getVisibility() == View.VISIBLE){
					//当前显示快捷列表模式，现切换为浏览主页面的模式
					//显示浏览的主页面
					gridview_listMode.setVisibility(View.GONE);
					
					mPager.setVisibility(View.VISIBLE);
					indicator.setVisibility(View.VISIBLE);
					//设置右侧图标提示用户点击此即会切换模式
					tv_rightOperation.setText("快捷");
				}else{
					//当前显示浏览的主页面模式，现切换为快捷列表模式
					//显示gridview列表数据
					gridview_listMode.setVisibility(View.VISIBLE);
					
					mPager.setVisibility(View.GONE);
					indicator.setVisibility(View.GONE);
					//设置右侧图标提示用户点击此即会切换模式
					tv_rightOperation.setText("浏览");
				}
				// The grid adapter is built once, on the first toggle, from the menu as it was at
				// that moment.
				if(gridview_adapter == null){
					//根据屏幕宽度计算gridview item的尺寸
					int width = LhbApplication.getInstance().getDisplayWidth()/3-20;
					int heigh = width/3;
					//复制填充数据
					gridview_data = new ArrayList<HashMap<String, Object>>();
					for (HotRadio hr : radioMenuList) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("title", hr.getRadioTitle());
						gridview_data.add(map);
					}
					gridview_adapter = new ShareDialogAdapter(this,
							 gridview_data,
							 R.layout.topradio_gridviewitem,
							 new String[]{"title"}, new int[]{R.id.title},
							 R.layout.topradio_gridviewitem,
							 true,
							 width,
							 heigh);
					gridview_listMode.setAdapter(gridview_adapter);
					gridview_listMode.setOnItemClickListener(gridviewOnItemClickListener);
				}
			}
		}catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	
	/**
	 * Order matters here. The params are read again, flashing restarts, and the tab is chosen only
	 * on later resumes. Then the flag and params are cleared, so a resume with no new params
	 * leaves the user's tab alone.
	 */
	@Override
	protected void onResume() {	
		super.onResume();
		//每次进入排行榜激活启动，重新检查是否有传递过来的参数
		getParams_2();
		//启动抖动任务
		startHandleTask();
		
		// Reloads when an earlier load produced no menu and the views were never built.
		if(isOnCreate == false && (radioMenuList ==null || radioMenuList.size() ==0)){
			if(indicator ==null){
				init();
			}
		}
		if(isOnCreate == false && LhbApplication.getInstance().getRankParams() != null){
			//当前切换到排行榜，告诉排行榜显示指定地区的排行榜
		   if(indicator !=null){
			   //查看指定类型的排行榜
			   /*TypeId应该在initData()方法里面给值，如果在这里给值，每一次onResume都读一遍Type
			    * 也就是说只要从别的页面跳转到热搜榜，就一定显示第TypeId条排行榜的内容，
			    * 即使已经在热搜榜里边切换了要查看的排行榜*/
			   if(TypeId>0){
					int index=getIndexByTypeId(TypeId);
					indicator.setCurrentItem(index);
				}else{
					// With params but no type, a later resume selects tab 0.
					indicator.setCurrentItem(0);
				}
		   }else{
			   //缓存数据被清空，需重新加载
			   init();
		   }
		}	
		isOnCreate=false;
		LhbApplication.getInstance().setRankParams(null);
	}
	
	/**
	 * 启动播放控制或变换基本任何handleTask
	 */
	private synchronized void startHandleTask(){
		try{
			// Starts only while audio plays or a live session runs and no timer exists yet. The
			// task first fires after 1000 ms and then every 1000 ms.
			if((LhbApplication.getInstance().getPlayerEngineInterface().isPlaying() || LhbApplication.getInstance().isLiving()) && handleTimer == null){
				handleTimer = new Timer();
				if(handleTask == null){
					handleTask = new HandleTask();
				}
				handleTimer.schedule(handleTask, 1000, 1000);
			}
		}catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	
	/**
	 * Clears both fields so the next startHandleTask creates a fresh Timer and task.
	 */
	private synchronized void cancelHandleTimer(){
		try{
			if(handleTimer != null){
				handleTimer.cancel();
				handleTimer = null;
			}
			if(handleTask != null){
				handleTask.cancel();
				handleTask = null;
			}
		}catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	@Override
	protected void onDestroy() {
		//从广播接收器中注销播放control的抖动handle广播
		try{
			// Each cleanup step has its own try block, so a failure in one does not skip the
			// others.
			cancelHandleTimer();
			unregisterReceiver(mReceiver);//注销
		}catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try{
			if(gridview_adapter != null){
				gridview_adapter.release();
				gridview_adapter = null;
			}
		}catch (Exception e) {
			LogUtil.e("", "", e);
		}
		try{
			// adapter is null if the menu never loaded; the resulting exception is caught and
			// logged.
			adapter.destoryAllItem();
		}catch (Exception e) {
			LogUtil.e("", "", e);
		}
		
		super.onDestroy();
		
	}
	
	/**
	 * 刷新主播放按钮的闪烁图标广播
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// "refresh_player_bar" restarts the flashing, for example after playback begins while
			// this screen is open.
			if(intent.getAction().equalsIgnoreCase("refresh_player_bar")){
				startHandleTask();
			}else if(intent.getAction().equalsIgnoreCase("change_to_pause_btn")){
				//切换PlayerBar的播放控制、开始或暂停
				
			}
		};
	};

	/**
	 * 主播放按钮切换显示闪烁的任务
	 */
	class HandleTask extends TimerTask{
		
		@Override
		public void run() {
			try{
				// When nothing plays or streams, the task resets the icon to its first image,
				// stops the timer and cancels itself.
				if(!LhbApplication.getInstance().getPlayerEngineInterface().isPlaying() && !LhbApplication.getInstance().isLiving()){
					//单结束下一首播放，整个专辑播放完毕，当前没有播放，取消定时任务
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							try{
								iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
							}catch(OutOfMemoryError e){
								LogUtil.d(this.getClass().getName(), "", e);
							}catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
						
					});
					synchronized(TopRadioActivity.this){
						// Clears the shared fields only if they still refer to this task, so a
						// newer timer started meanwhile is not torn down.
						if(handleTask == this){
							handleTimer.cancel();
							handleTimer = null;
							handleTask = null;
						}
					}
					cancel();
					return;
				}
				mHandler.post(mFlashHandler);
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * Runs on the main thread. From counter 0 it becomes 1 and shows handle2; on the next tick
	 * (1+1)%2 = 0 and it shows handle1.
	 */
	Runnable mFlashHandler = new Runnable() {
		
		@Override
		public void run() {
			try{
				counter +=1;
				counter = counter%2;
				if(counter == 0){
					iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
				}else{
					iv_handleIcon.setImageResource(R.drawable.playbar_handle2);
				}
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}catch(OutOfMemoryError e){
				System.gc();
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 *  TopRadioActivity进入播放界面
	 */
	private View.OnClickListener toPlayer_listener = new View.OnClickListener() {

		// Checks run in order: DJ live stream, then live stream, then no current radio, then a
		// local or cloud radio. The first match decides where the user goes.
		@Override
		public void onClick(View v) {
			//判断当前在听的，是电台还是电小二还是电大家，设置堆栈顶Activity，进入切换至
			if(LhbApplication.getInstance().isDJLiving()){
				//当前正在听电大家直播
				LiveUtil.backToDJLivingActivity(mInstance);
			}else if(LhbApplication.getInstance().isLiving()){
				//当前正在听电小二直播
				Intent intent = new Intent("android.intent.action.PICK");  
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Ids are sent as strings by appending an empty string.
				intent.putExtra("radioId", LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId()+"");
				intent.setClass(mInstance, LhbPlayerActivity.class);
				startActivity(intent);
			}else if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() == null){
				//当前没有在听任何电台
				ToastUtil.showMessage(TopRadioActivity.this, "亲，您没在听频道哦");
			}else{
				//当前正在听节目
				RadioInfo radio = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
				int type = radio.getType();
				// Types -101 and 2 open LocalMusicActivity with the radio's title and type; every
				// other type opens the player with radio and creator ids.
				if(type == -101 || type == 2){
					//当前正在听本地电台
					Intent intent=new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("title", radio.getTitle());
					intent.putExtra("type", type);
					intent.setClass(mInstance, LocalMusicActivity.class);
					startActivity(intent);
				}else{
					//当前正在听电大云台
					Intent intent = new Intent("android.intent.action.PICK");  
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("radioId", radio.getRadioId()+"");
					intent.putExtra("creatorId", radio.getCreatorId()+"");
					intent.setClass(mInstance, LhbPlayerActivity.class);
					startActivity(intent);
				}
			}
		}
	}; 
	/**
	 * fragment adapter
	 *
	 */
	 class fragmentPagerAdapter extends FragmentPagerAdapter {
		 /**
		  * The list given at construction, or an empty list if null; getCount and getPageTitle
		  * read it.
		  */
		 private ArrayList<HotRadio> list;
		 /**
		  * The last container seen in destroyItem, used later by destoryAllItem.
		  */
		 private ViewGroup mContainer;
		public fragmentPagerAdapter(FragmentManager fm,ArrayList<HotRadio> list) {
			super(fm);
			this.list=list;
			if(this.list== null){
				this.list =new ArrayList<HotRadio>();
			}
		}

		/**
		 * Removes the fragment in its own transaction through the fragment's manager before the
		 * superclass does its own handling.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try{
				FragmentManager manager = ((Fragment) object).getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();
			}catch(Exception e){
				LogUtil.d(this.getClass().getName(), "", e);
			}
			mContainer = container;
			super.destroyItem(container, position, object);
		}

		/**
		 * For each position it fetches or creates the item in the remembered container and
		 * destroys it. The first exception is logged and ends the loop.
		 */
		public void destoryAllItem(){
			try{
				for(int i = 0; i < getCount(); i++){
					Object obj = instantiateItem(mContainer, i);
					destroyItem(mContainer, i, obj);
				}
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
		
		@Override
		public Fragment getItem(int position) {
			
			// Each page is built from the activity's radioMenuList entry at that position, using
			// the entry's type id and target type.
			return RisingActivity.newInstance(R.layout.sentiment_activity,radioMenuList.get(position).getTypeId(),radioMenuList.get(position).getTargetType());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return list.get(position).getRadioTitle();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		
	}
	
	/**
	 * Asks the application to report a network failure under the key "network_fail_simple".
	 */
	Runnable networtError = new Runnable() {
		@Override
		public void run() {
			LhbApplication.getInstance().informNetworkFail("network_fail_simple");
		}
	};
	
	/**
	 * Shows the text held in excep as a short toast.
	 */
	Runnable excepRunnable = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
		}
	};
}
