/*
 * Lets the user edit the track list of a channel being built, which LhbApplication holds as the
 * edit-channel playlist. Each list row is a HashMap whose keys ShareDialogAdapter binds to row
 * views. Each row carries click listeners that capture its index, so every reorder renumbers them
 * through resetAdapter and applies the same move to the shared playlist. Deletes and refresh
 * broadcasts rebuild the rows from that playlist instead. Saving copies the playlist into the temp
 * radio info, and discarding restores the playlist from it; both broadcast a refresh and close the
 * screen.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelPickMusicActivity extends BaseFragmentActivity{
	/**
	 * Read from the int extra "radioId" (0 when absent), and passed on as a string extra to the
	 * add screen.
	 */
	private int radioId = 0;
	private TextView tv_errorview;// 响应状态信息
	private ListView lv_addedcontent;// 添加中曲目列表(可删除)
	
	private ArrayList<HashMap<String, Object>> addMusicListData;// 添加中曲目数据
	private ShareDialogAdapter addMusicListAdapter;// 添加中曲目适配器
	private ScrollView sv_addedcontent;// 添加中ScrollView
	/**
	 * Shown in place of rl_belowtip once the list reaches limitMusicNum; the two are always
	 * toggled together.
	 */
	private TextView tv_tracklistfull;// Track contains 50 songs already提示
	private View rl_belowtip;// Drag to delete提示
	
	// title
	private TextView tv_midTitle;// 标题
	private TextView tv_save;// 保存
	// home
	private ImageView homeView;

	
	/**
	 * Only drives the tip toggle here, which is checked in init, after a delete and on a refresh
	 * broadcast. With 50 or more rows the full notice shows; with 49 the drag tip shows.
	 */
	private static int limitMusicNum = 50; //参加电台的音乐数量限制
	private Activity mActivity;

	private Handler mHandler;
	/**
	 * Keyed by trackId; the value 1 means that row's operate panel is open, and a missing key
	 * means closed. Entries are dropped when their track is deleted.
	 */
	private HashMap<Integer, Integer> isOpenMap; //用来储存，Track操作面板是否弹出
	/**
	 * Set by moves, deletes and refresh broadcasts. confirmSave only asks before leaving when this
	 * is true, and saveEditContent then marks the temp radio as edited.
	 */
	private boolean isChanged = false; //歌单是否修改过
	
	/**
	 * drawable_01 is the normal row background and drawable_02 highlights the row just moved or
	 * toggled. Both go under the "color" key, which is bound to ll_root.
	 */
	private Drawable drawable_01=null;
	private Drawable drawable_02=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.channel_pickmusic);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		
		Intent intent = getIntent();
		try{
			// getIntExtra already yields 0 when the extra is missing, so the catch only logs.
			radioId = intent.getIntExtra("radioId", 0);
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
		try{
			lv_addedcontent = (ListView) findViewById(R.id.lv_addedcontent);
			tv_errorview = (TextView) findViewById(R.id.tv_errorview);
			sv_addedcontent = (ScrollView) findViewById(R.id.sv_addedcontent);
			tv_tracklistfull = (TextView) findViewById(R.id.tv_tracklistfull);
			rl_belowtip = findViewById(R.id.rl_belowtip);
			
			tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
			tv_midTitle.setText("歌单编辑");
			tv_save = (TextView) findViewById(R.id.tv_rightOperation);
			tv_save.setText("保存");
			tv_save.setVisibility(View.VISIBLE);
			tv_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveEditContent();
				}
			});
			
			// These must load before init runs below, because the rows built there store them as
			// backgrounds.
			drawable_01=getResources().getDrawable(R.drawable.song_list_bg);
			drawable_02=getResources().getDrawable(R.drawable.song_list_high_bg);
			
			//init homeView
			homeView = (ImageView) findViewById(R.id.iv_back);
			homeView.setOnClickListener(homeClick);
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
		
		// Needs the views found above. Any exception inside is caught and logged, leaving the list
		// unset.
		init();
		
		// Registered here and unregistered in onDestroy. Each "refresh_temp_radio_list" broadcast
		// rebuilds the rows from the shared playlist.
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_temp_radio_list");
		registerReceiver(bcReceiver, filter);
		
		LhbApplication.getInstance().reportUserAction("StartActivity", getClass().getName(), getClass().getName());
	}
	
	private void init() {
		try{
			mHandler = new Handler();
			isOpenMap = new HashMap<Integer, Integer>();
			addMusicListData = new ArrayList<HashMap<String, Object>>();
			// Filled before the adapter is built, so the adapter starts with the current rows.
			readDataFromEditChannelPlayList();
			// Keys pair with view ids by index: "ibToOperateImage" and "ibToOperateListener" both
			// target ibToOperate, and "color" targets ll_root. The same two arrays are repeated at
			// every rebuild site and must stay in step.
			addMusicListAdapter = new ShareDialogAdapter(mActivity,// 数据
					addMusicListData,
					R.layout.editchannel_list_item_quick,
					// 格式
					new String[] { "tvTrackNum", "llOperateBox",
							"tvTrackTitle", "tvSingerName", "ibToOperateImage",
							"ibToOperateListener", "ibToSearchAddMusic",
							"ibDeleteMusic", "ibToUp", "ibToDown", "color" },// gone
					// visible
					new int[] { R.id.tvTrackNum, R.id.llOperateBox,
							R.id.tvTrackTitle, R.id.tvSingerName,
							R.id.ibToOperate, R.id.ibToOperate,
							R.id.ibToSearchAddMusic, R.id.ibDeleteMusic,
							R.id.ibToUp, R.id.ibToDown ,R.id.ll_root
							},// 显示控件
					R.layout.editchannel_list_item_quick);
			lv_addedcontent.setAdapter(addMusicListAdapter);
			resetListView();
			if(addMusicListData.size() >= limitMusicNum){
				rl_belowtip.setVisibility(View.GONE);
				tv_tracklistfull.setVisibility(View.VISIBLE);
			}else{
				rl_belowtip.setVisibility(View.VISIBLE);
				tv_tracklistfull.setVisibility(View.GONE);
			}
			tv_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveEditContent();
				}
			});
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
	}
	
	//重新计算列表高度及ScrollView可滚动的偏移量
	private void resetListView(){
		// Deferred through the Handler so the heights are read on a later pass of the main loop,
		// not in the middle of the current change.
		ActivityUtil.fixListViewHeight(lv_addedcontent,0);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			if(sv_addedcontent != null && lv_addedcontent != null){
				// For example, a list measured at 1800 px inside a 1200 px scroll view gives 600,
				// the scroll needed to show the bottom. A list shorter than the view clamps to 0.
				offset = lv_addedcontent.getMeasuredHeight() - sv_addedcontent.getHeight();
				if(offset < 0){
					offset = 0;
				}
			}
			}
		});
	}
	
	// 添加中删除和上下移
	class OnDeleteMusicListener implements View.OnClickListener {
		/**
		 * pos is the playlist index when the row was built; trackId clears the row's entry in
		 * isOpenMap.
		 */
		private int pos;
		private int trackId;
		
		public OnDeleteMusicListener(int pos,int trackId) {
			this.pos = pos;
			this.trackId = trackId;
		}
		@Override
		public void onClick(View v) {
			// Removes by index from the shared playlist, then rebuilds every row from it, so
			// numbers and listener indices come out current. No row is highlighted afterwards,
			// since new rows all get drawable_01.
			LhbApplication.getInstance().removeFromEditChannelPlayList(pos);
			isOpenMap.remove(trackId);
			addMusicListData = new ArrayList<HashMap<String, Object>>();
			readDataFromEditChannelPlayList();
			if(addMusicListData.size() >= limitMusicNum){
				rl_belowtip.setVisibility(View.GONE);
				tv_tracklistfull.setVisibility(View.VISIBLE);
			}else{
				rl_belowtip.setVisibility(View.VISIBLE);
				tv_tracklistfull.setVisibility(View.GONE);
			}
			isChanged = true;
			addMusicListAdapter = new ShareDialogAdapter(mActivity,// 数据
					addMusicListData,
					R.layout.editchannel_list_item_quick,
					// 格式
					new String[] { "tvTrackNum", "llOperateBox",
							"tvTrackTitle", "tvSingerName", "ibToOperateImage",
							"ibToOperateListener", "ibToSearchAddMusic",
							"ibDeleteMusic", "ibToUp", "ibToDown" ,"color"},// gone
					// visible
					new int[] { R.id.tvTrackNum, R.id.llOperateBox,
							R.id.tvTrackTitle, R.id.tvSingerName,
							R.id.ibToOperate, R.id.ibToOperate,
							R.id.ibToSearchAddMusic, R.id.ibDeleteMusic,
							R.id.ibToUp, R.id.ibToDown,R.id.ll_root
							},// 显示控件
					R.layout.editchannel_list_item_quick);
			lv_addedcontent.setAdapter(addMusicListAdapter);
			
			resetListView();
		}
	}
	
	/**
	 * Written only by the runnable in resetListView and read when a top row wraps to the bottom.
	 * It stays 0 until that runnable has run once.
	 */
	int offset = 0;
	
	/**
	 * 将歌单中的内容放到tempRadioInfo 并通知刷新收音机页面
	 */
	public void saveEditContent(){
		try{
			// Must come first, because the edited flag and title below are set on the temp radio
			// info this fills.
			LhbApplication.getInstance().copyPlayListToTempRadioInfo();
			if(isChanged){
				LhbApplication.getInstance().getTempRadioInfo().setEdited(true);
			}
			// With no title and a first track titled "Song A", the channel is titled "Song A".
			// With an empty playlist the title stays empty.
			if(LhbApplication.getInstance().getTempRadioInfo().getTitle() == null || LhbApplication.getInstance().getTempRadioInfo().getTitle().length() == 0){
				PlayList playList = LhbApplication.getInstance().getTempRadioInfo().getPlayList();
				if(playList != null && playList.getSize() > 0){
					String title = playList.getTrack(0).getTitle();
					LhbApplication.getInstance().getTempRadioInfo().setTitle(title);
				}
			}
			// Sent before finish so the radio screen refreshes from the saved data.
			sendBroadcast(new Intent("refresh_radio_image"));
			finish();			
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
	}
	
	/**
	 * 点击后退 复原为原来的tempradioInfo数据
	 */
	private void doBack(){
		// Clears first, then copies the temp radio back, so edits since the last save are dropped.
		LhbApplication.getInstance().clearEditChannelStoredData();
		LhbApplication.getInstance().copyTempRadioToEditChannelPlayList();
		sendBroadcast(new Intent("refresh_radio_image"));
		finish();
	}
	
	/**
	 * 读取编辑中的歌单 放到列表数据
	 */
	private void readDataFromEditChannelPlayList(){
		// A null or empty playlist adds no rows and leaves the list empty.
		ArrayList<PlayListItem> addedList = LhbApplication.getInstance().getEditChannelPlayList();// 取得准备参加此电台的歌曲列表
		if (addedList != null && addedList.size() > 0) {
			for ( int i = 0; i < addedList.size(); i++ ) {
				PlayListItem item = addedList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Pads to two digits: i = 0 gives "01", i = 8 gives "09", i = 9 gives "10".
				if (i < 9) {
					map.put("tvTrackNum", "0" + (i + 1));
				} else {
					map.put("tvTrackNum", (i + 1) + "");
				}
				map.put("trackId", item.getTrackId());// 放入歌曲ID
				map.put("llOperateBox", "gone");
				map.put("tvTrackTitle", item.getTitle());// 放入歌曲名
				map.put("tvSingerName", item.getCreator());// 放入歌手
				map.put("ibToOperateImage", R.drawable.edit_arrow);
				// Each listener keeps this index i, which goes stale after a reorder until
				// resetAdapter recreates the listeners.
				map.put("ibToOperateListener", new OnToOperateListener(i,item.getTrackId()));
				map.put("ibToSearchAddMusic", new OnToSearchAddMusicListener(i));
				map.put("ibDeleteMusic", new OnDeleteMusicListener(i,item.getTrackId()));
				map.put("ibToUp", new OnToUpListener(i));
				map.put("ibToDown", new OnToDownListener(i));
				map.put("color", drawable_01);
				addMusicListData.add(map);
			}
		}
	}
	
	// 点击箭头箱子显示
	class OnToOperateListener implements View.OnClickListener {
		private int pos;
		private int trackId;

		public OnToOperateListener(int pos,int trackId) {
			this.pos = pos;
			this.trackId = trackId;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			try {
				// A tap on an open row closes it and restores the plain arrow; otherwise it opens
				// with the pressed arrow.
				HashMap<String, Object> map = addMusicListData.get(pos);
				if (isOpenMap.get(trackId) != null && 1 == isOpenMap.get(trackId)) {
					isOpenMap.remove(trackId);
					map.put("llOperateBox", "gone");
					map.put("ibToOperateImage", R.drawable.edit_arrow);
				} else {
					isOpenMap.put(trackId, 1);
					map.put("llOperateBox", "visible");
					map.put("ibToOperateImage", R.drawable.edit_arrow_pressed);
				}
				addMusicListData.set(pos, map);
				// Highlights the tapped row. The fresh adapter built after it resets the scroll,
				// hence setSelection(pos) at the end.
				resetAdapter(pos);
				addMusicListAdapter = new ShareDialogAdapter(mActivity,
						addMusicListData,
						R.layout.editchannel_list_item_quick,
						new String[] { "tvTrackNum", "llOperateBox",
								"tvTrackTitle", "tvSingerName",
								"ibToOperateImage", "ibToOperateListener",
								"ibToSearchAddMusic", "ibDeleteMusic", "ibToUp", "ibToDown","color" },
						// gone visible
						new int[] { R.id.tvTrackNum, R.id.llOperateBox,
								R.id.tvTrackTitle, R.id.tvSingerName,
								R.id.ibToOperate, R.id.ibToOperate,
								R.id.ibToSearchAddMusic, R.id.ibDeleteMusic,
								R.id.ibToUp, R.id.ibToDown,R.id.ll_root
								},// 显示控件
						R.layout.editchannel_list_item_quick);
				lv_addedcontent.setAdapter(addMusicListAdapter);
				resetListView();
				lv_addedcontent.setSelection(pos);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}

	// 跳转到搜索添加歌曲页面
	class OnToSearchAddMusicListener implements View.OnClickListener {
		private int pos;

		public OnToSearchAddMusicListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			toSearchAddMusic(pos);
		}
	}
	
	/**
	 * Passes the list size, which is never less than the size, so the add screen receives it
	 * unchanged and appends after the last track.
	 */
	public void changeToSearchAddMusic(View v){
		toSearchAddMusic(addMusicListData.size());
	}

	/**
	 * 跳转到music search界面
	 * @param position 要插入的位置
	 */
	private void toSearchAddMusic(int position){
		Intent intent1 = new Intent(mActivity,ChannelAddMusicActivity.class);
		intent1.putExtra("radioId", radioId+"");
		// Passes the insert index on to the add screen. A row's position is shifted by one, so
		// the songs go in after that row; the size itself passes unchanged. With 10 tracks, row 3
		// sends 4, row 0 sends 1, and the add button sends 10 to append.
		intent1.putExtra("insertPosition", position >= 0 && addMusicListData != null && position < addMusicListData.size() ? position + 1 : position);
		startActivityForResult(intent1,0);
		// Passing 0 for both animations switches off the transition.
		overridePendingTransition(0, 0);	
	}
	

	// 上移
	class OnToUpListener implements View.OnClickListener {
		private int pos;

		public OnToUpListener(int pos) {
			this.pos = pos;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			try{
				// Needs at least two rows. Row 0 wraps to the end: with 5 rows it becomes row 4,
				// is highlighted, and the scroll view jumps to offset.
				if (addMusicListAdapter != null && addMusicListData.size() > 1) {
					isChanged = true;
					if (pos == 0) {
						HashMap<String, Object> up_map = (HashMap<String, Object>) addMusicListAdapter
								.getItem(pos);
						addMusicListData.remove(up_map);
						addMusicListData.add(addMusicListData.size(), up_map);
						resetAdapter(addMusicListData.size() - 1);
						sv_addedcontent.scrollTo(0, offset);
						
						// Applies the same move to the shared playlist, so a save keeps the order
						// shown on screen.
						ArrayList<PlayListItem> addedList = LhbApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(addedList.size(), item);
						
					} else {
						HashMap<String, Object> up_map = (HashMap<String, Object>) addMusicListAdapter
								.getItem(pos);
						addMusicListData.remove(up_map);
						// Any other row swaps with the one above it, for example row 3 becomes row
						// 2 and is selected and highlighted.
						addMusicListData.add(pos - 1, up_map);
						lv_addedcontent.setSelection(pos - 1);
						resetAdapter(pos - 1);
						
						ArrayList<PlayListItem> addedList = LhbApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(pos - 1, item);
					}
				}
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}

	// 下移
	class OnToDownListener implements View.OnClickListener {
		private int pos;

		public OnToDownListener(int pos) {
			this.pos = pos;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			try{
				isChanged = true;
				if (addMusicListAdapter != null && addMusicListData.size() > 1) {
					// The last row wraps to the top. With 5 rows, row 4 becomes row 0 and the
					// scroll returns to the start.
					if (pos == addMusicListData.size() - 1) {
						HashMap<String, Object> down_map = addMusicListData
								.get(pos);
						addMusicListData.remove(down_map);
						addMusicListData.add(0, down_map);
						resetAdapter(0);
						sv_addedcontent.scrollTo(0, 0);
						
						ArrayList<PlayListItem> addedList = LhbApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(0, item);
					} else {
						HashMap<String, Object> down_map = addMusicListData
								.get(pos);
						addMusicListData.remove(down_map);
						// Any other row swaps with the one below it, for example row 1 becomes row
						// 2.
						addMusicListData.add(pos + 1, down_map);
						lv_addedcontent.setSelection(pos + 1);
						resetAdapter(pos + 1);
						// Moved in step with the display list, so indices in both still match.
						ArrayList<PlayListItem> addedList = LhbApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(pos + 1, item);
					}
				}
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}
	/**
	 * 重新编号并刷新监听器，高亮指定位置的背景
	 */
	private void resetAdapter(int pos) {
		// Renumbers every row and recreates its listeners with the current index. trackId is read
		// back from the map, so moved rows keep their open-panel state. Only row pos gets
		// drawable_02. The existing adapter is reused through notifyDataSetChanged.
		if (addMusicListData != null && addMusicListData.size() > 0) {
			for (int i = 0; i < addMusicListData.size(); i++) {
				HashMap<String, Object> map = addMusicListData.get(i);
				if (i < 9) {
					map.put("tvTrackNum", "0" + (i + 1));
				} else {
					map.put("tvTrackNum", (i + 1) + "");
				}
				map.put("ibToOperateListener", new OnToOperateListener(i,(Integer)map.get("trackId")));
				map.put("ibToSearchAddMusic", new OnToSearchAddMusicListener(i));
				map.put("ibDeleteMusic", new OnDeleteMusicListener(i,(Integer)map.get("trackId")));
				map.put("ibToUp", new OnToUpListener(i));
				map.put("ibToDown", new OnToDownListener(i));
				
				if(pos == i){
					map.put("color", drawable_02);
				}else{
					map.put("color", drawable_01);
				}
			}
			addMusicListAdapter.notifyDataSetChanged();
		}
	}
	
	public View.OnClickListener homeClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The confirm choice drops all temp edit-radio data, then passes the stored navigation
			// key to ScreenManager; cancel just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LhbApplication.getInstance().clearTempEditRadioData();
					int toMainHome = LhbApplication.getInstance().getNavigationKey();
					ScreenManager.finishNavigationActivity(toMainHome);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};
	
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("refresh_temp_radio_list")) {
				// Rebuilt from the shared playlist because its length and order may have changed,
				// so the old rows and their listener indices no longer apply.
				addMusicListData = new ArrayList<HashMap<String, Object>>();
				readDataFromEditChannelPlayList();
				if(addMusicListData.size() >= limitMusicNum){
					rl_belowtip.setVisibility(View.GONE);
					tv_tracklistfull.setVisibility(View.VISIBLE);
				}else{
					rl_belowtip.setVisibility(View.VISIBLE);
					tv_tracklistfull.setVisibility(View.GONE);
				}
				addMusicListAdapter = new ShareDialogAdapter(mActivity,// 数据
						addMusicListData,
						R.layout.editchannel_list_item_quick,
						// 格式
						new String[] { "tvTrackNum", "llOperateBox",
								"tvTrackTitle", "tvSingerName", "ibToOperateImage",
								"ibToOperateListener", "ibToSearchAddMusic",
								"ibDeleteMusic", "ibToUp", "ibToDown", "color" },// gone
						// visible
						new int[] { R.id.tvTrackNum, R.id.llOperateBox,
								R.id.tvTrackTitle, R.id.tvSingerName,
								R.id.ibToOperate, R.id.ibToOperate,
								R.id.ibToSearchAddMusic, R.id.ibDeleteMusic,
								R.id.ibToUp, R.id.ibToDown,R.id.ll_root
								},// 显示控件
						R.layout.editchannel_list_item_quick);
				lv_addedcontent.setAdapter(addMusicListAdapter);
				resetListView();
				// Marked as changed so that leaving offers to save the refreshed list.
				isChanged = true;
			}
		}
	};
	
	/**
	 * 按返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Back goes through confirmSave, which closes the screen or asks to save first.
	   if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
		   confirmSave();
		   return true;
	   }
	   return super.onKeyDown(keyCode, event);
	}
	
	public void confirmSave(){
		// Only edited lists prompt. Confirm saves; cancel restores from the temp radio through
		// doBack.
		if(isChanged){//编辑过才提示是否保存
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("是否保存已做的修改？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveEditContent();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cleared before doBack, so the list no longer counts as edited once the
					// discard runs.
					isChanged = false;
					doBack();
				}
			});
			builder.create().show();
		}else{
			// An unedited list just closes, with no restore or refresh broadcast.
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		try{
			// Wrapped so that a failed unregister is only logged and the rest of the teardown
			// still runs.
			unregisterReceiver(bcReceiver);
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
		try{
			if (addMusicListAdapter != null) {
				// Released and then nulled, so later code can see that no adapter is held.
				addMusicListAdapter.release();
				addMusicListAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroy();
	}
	
}
