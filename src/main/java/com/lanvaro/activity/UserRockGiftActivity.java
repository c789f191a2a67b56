/*
 * Shows one of four gift lists taken from the live engine's user rock gift info, chosen by the
 * task field: gifts still left to grab, the user's own gives, the give records of one gift, and
 * the pick records of one give. switchTask sets the header for the current task, drops the old
 * adapter and posts setAdapterRunnable, which rebuilds mData from the engine and binds it through
 * CommonAdapter. Row and header clicks start engine queries. Their results come back as "urgData"
 * broadcasts, and the handler checks the data type, changes task and calls switchTask again.
 * doingQuery, mGiftId and mGiftName carry state from a query click to its reply and to later pick
 * clicks.
 */
package com.lanvaro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.UserRockGift;
import com.lanvaro.live.model.UserRockGiftGiveRecord;
import com.lanvaro.live.model.UserRockGiftPickRecord;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 待摇的礼包
 */
public class UserRockGiftActivity extends AbsListViewBaseActivity {
	/**
	 * Values of task; each selects a header in switchTask and a row builder in setAdapterRunnable.
	 */
	private static final byte USER_ROCK_GIFT_TASK_LEFT = 0;// 待摇礼包
	private static final byte USER_ROCK_GIFT_TASK_MY_GIVE = 1;// 我的礼包
	private static final byte USER_ROCK_GIFT_TASK_PICK_RECORD = 2;// 手气记录
	private static final byte USER_ROCK_GIFT_TASK_GIVE_RECORD = 3;// 礼包派发记录
	
    private Activity mContext;
    /**
     * Rows shared with the adapter: each map holds view values under the keys passed to
     * CommonAdapter, and the list is cleared and refilled in place on every rebuild.
     */
    private ArrayList<HashMap<String,Object>> mData= new ArrayList<HashMap<String,Object>>();//数据
    private CommonAdapter adapter;   
    private ProgressBar loadDataProgressBar;//读取数据时旋转图标
    /**
     * Current list mode; it is changed only by the intent extra, the broadcast handler and the
     * gifts-to-grab button, each followed by switchTask.
     */
    private byte task;//任务
    /**
     * Gift of the last accepted give-record query, set by checkQueryGiveRecord; it is -1 after a
     * query of the user's own gives, which makes onItemClickPick use the own-picks query.
     */
    private short mGiftId;
    /**
     * Title shown in give-record mode; it is null after a query of the user's own gives.
     */
    private String mGiftName;
    
    /**
     * 当前页面的handler
     */
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
        	int what= msg.what;
            super.handleMessage(msg);
        }
    };
    
    /**
     * Receives engine results on the main thread; the finally block hides the progress bar on
     * every broadcast, including ones that change nothing.
     */
    BroadcastReceiver mBReceiver = new BroadcastReceiver(){  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	try{
	            String intenAction = intent.getAction();  
	            // "urgLeft" only redraws the left-gift list, and only while that list is shown, so
	            // a refresh never replaces another mode's rows.
	            if(intenAction.equalsIgnoreCase("urgLeft")){
	            	/*处理数据完毕，通知页面刷新*/
	            	if(task==USER_ROCK_GIFT_TASK_LEFT){
	            		mHandler.post(setAdapterRunnable);
	            	}
	            }else if(intenAction.equalsIgnoreCase("urgData")){
	            	// Any reply ends the pending query, so checkQueryGiveRecord accepts the next
	            	// click at once instead of waiting out its 9000 ms window.
	            	doingQuery = false;
	            	byte action=intent.getByteExtra("action",(byte)0);
	            	if(task==USER_ROCK_GIFT_TASK_LEFT){
	            		// From the left-gift list, action 7 with a give-record array opens one
	            		// gift's give records and action 3 opens the user's own gives; the
	            		// instanceof check lets setGiveRecord cast getData() later.
	            		if(7==action){
	            			Object data = LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo().getData();
	            			if(data!=null&&(data instanceof UserRockGiftGiveRecord[])){
	            				task = USER_ROCK_GIFT_TASK_GIVE_RECORD;
	            				switchTask();
	            			}else{
	            				Toast.makeText(mContext, "没有该礼包的派发记录", Toast.LENGTH_SHORT).show();
	            			}
	            		}else if(3==action){
	            			Object data = LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo().getData();
	            			if(data!=null&&(data instanceof UserRockGiftGiveRecord[])){
	            				task = USER_ROCK_GIFT_TASK_MY_GIVE;
	            				switchTask();
	            			}else{
	            				Toast.makeText(mContext, "没有您派发的记录", Toast.LENGTH_SHORT).show();
	            			}
	            		}
	            	}else if(USER_ROCK_GIFT_TASK_GIVE_RECORD==task||USER_ROCK_GIFT_TASK_MY_GIVE==task){
	            		// From either give list, action 4 or 5 with a pick-record array opens the
	            		// pick records; other actions leave the list as it is.
	            		if(5==action||4==action){
	            			Object data = LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo().getData();
	            			if(data!=null&&(data instanceof UserRockGiftPickRecord[])){
	            				task = USER_ROCK_GIFT_TASK_PICK_RECORD;
	            				switchTask();
	            			}else{
	            				Toast.makeText(mContext, "没有查到相关的手气记录", Toast.LENGTH_SHORT).show();
	            			}
	            		}
	            	}
	            }
        	}catch(Exception e){
        		
        	}finally{
        		loadDataProgressBar.setVisibility(View.GONE);
        	}
        }  
    }; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The content view is set before the base class onCreate, which gets the extras and the
    	// inner layout and returns whether the screen could be built; on false the activity shows
    	// a toast and closes.
    	setContentView(R.layout.common_activity);
        Intent in=getIntent();
        Bundle extras=in.getExtras();
        boolean isCreated=super.onCreate(extras,this,R.layout.rock_gift_activity);
        if(!isCreated){
        	Toast.makeText(this, "出错了，请稍候再试！",Toast.LENGTH_SHORT).show();
			finish();
			return;
        }else{
        	mContext=this;
            listView=(ListView)findViewById(R.id.lv_dynamic);
            
            //数据源
            task= in.getByteExtra("task", USER_ROCK_GIFT_TASK_LEFT);
            
            //监听特定的action,如果随机数有没派完的`处理一下，没领完的礼包`处理一下
            IntentFilter filter = new IntentFilter();  
            filter.addAction("urgData");  
            filter.addAction("urgLeft");  
            // Registered before the first switchTask so that a reply to any query started from
            // this screen is received; onDestroy unregisters it.
            registerReceiver(mBReceiver, filter);
            
            //listview读取更多显示的图标
            loadDataProgressBar=(ProgressBar)findViewById(R.id.loadDataProgressBar);

            //切换状态
            switchTask();
        }
    }

	/**
	 * Every mode first gets a right-hand button that returns to the left-gift list, and the
	 * left-gift mode then replaces it with a button that queries the user's own gives.
	 */
	private void switchTask() {
		TextView tv_title = (TextView)findViewById(R.id.tv_midTitle);
		TextView tv_note = (TextView)findViewById(R.id.tv_note);
		TextView tv_rightOperation = (TextView)findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setClickable(true);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("待抢礼包");
		tv_rightOperation.setOnClickListener(giftsClickListener);
		if(task == USER_ROCK_GIFT_TASK_LEFT){
			tv_title.setText("待枪的礼包");
			tv_note.setVisibility(View.VISIBLE);
			tv_note.setText(LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo().getNote());
			tv_rightOperation.setText("我派发的");
			tv_rightOperation.setOnClickListener(myGiveClickListener);
		}else if(USER_ROCK_GIFT_TASK_MY_GIVE == task){
			tv_title.setText("我派发的礼包");
			tv_note.setVisibility(View.GONE);
		}else if(USER_ROCK_GIFT_TASK_GIVE_RECORD == task){
			tv_title.setText(mGiftName);
			tv_note.setVisibility(View.GONE);
		}else if(USER_ROCK_GIFT_TASK_PICK_RECORD == task){
			tv_title.setText("手气记录");
			tv_note.setVisibility(View.GONE);
		}
		// Releasing the adapter makes the rebuild create a new one with the layout and keys of the
		// new mode; a kept adapter would only get notifyDataSetChanged with the old bindings.
		if(adapter!=null){
			adapter.release();
			adapter = null;
		}
		// Posted rather than run directly, so the rebuild happens on a later pass of the main
		// looper.
		mHandler.post(setAdapterRunnable);
	}
    
    /**
     * Rebuilds mData for the current task; an exception is only logged, and the progress bar is
     * hidden either way.
     */
    Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				if(mData!=null){
					// Cleared in place because the adapter holds this same list; the builders
					// below append to it and then notify or create the adapter.
					mData.clear();
				}
				if(task == USER_ROCK_GIFT_TASK_LEFT){
					setLeft();
				}else if(USER_ROCK_GIFT_TASK_MY_GIVE == task){
					setGiveRecord(true);
				}else if(USER_ROCK_GIFT_TASK_GIVE_RECORD == task){
					setGiveRecord(false);
				}else if(USER_ROCK_GIFT_TASK_PICK_RECORD == task){
					setGivePick();
				}
			}catch(Exception e){
				LogUtil.d(getClass().getName(), "", e);
			}finally{
				loadDataProgressBar.setVisibility(View.GONE);
			}
		}

		// One row per gift, with listeners for giving it and for querying its give records; the
		// image is the gift's small image string if non-empty, else the gift box drawable id.
		private void setLeft() {
			UserRockGift[] gifts = LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo().getGifts();
        	for (UserRockGift gift : gifts) {
        		HashMap<String,Object> map=new HashMap<String,Object>();
        		map.put("give", new onItemClickGive(gift.getGiftId()));
        		map.put("qgRec", new onItemClickQGiveRec(gift.getGiftId(), gift.getGiftName()));
            	map.put("name", gift.getGiftName());
            	if(gift.getSmallImg()!=null&&gift.getSmallImg().length()>0){
            		map.put("image", gift.getSmallImg());
            	}else{
            		map.put("image", R.drawable.gift_box);
            	}
            	map.put("left", gift.getLeft());
            	mData.add(map);
			}
			if(adapter==null){
        		adapter =new CommonAdapter(mContext,mData,R.layout.rock_gift_item,
        				new String[]{"give","qgRec","image","name","left"},
	        			new int[]{R.id.tv_give,R.id.tv_qRec,R.id.iv_gift,R.id.tv_giftName,R.id.tv_left},R.layout.rock_gift_item);
	        	((ListView) listView).setAdapter(adapter);
        	}else{
        		adapter.notifyDataSetChanged();
        	}
		}

		// Builds give-record rows from the engine's data, which the broadcast handler has checked
		// to be a UserRockGiftGiveRecord array; isMine shows the gift's image and name, otherwise
		// the record user's avatar and nick.
		private void setGiveRecord(boolean isMine) {
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			UserRockGift[] gifts = liveEng.getUserRockGiftInfo().getGifts();
			UserRockGiftGiveRecord[] records = (UserRockGiftGiveRecord[]) liveEng.getUserRockGiftInfo().getData();
			
        	for (int i=0;i<records.length;i++) {
        		UserRockGiftGiveRecord rec = records[i];
        		HashMap<String,Object> map=new HashMap<String,Object>();
        		if(isMine){
        			short giftId = rec.getGiftId();
            		map.put("image", R.drawable.gift_box);
                	// Linear search of the gift list by id; with no match the row keeps the gift
                	// box image and gets no name.
                	for (UserRockGift gift : gifts) {
    					if(gift.getGiftId()==giftId){
    						map.put("name", gift.getGiftName());
    						if(gift.getSmallImg()!=null&&gift.getSmallImg().length()>0){
    		            		map.put("image", gift.getSmallImg());
    		            	}
    						break;
    					}
    				}
        		}else{
        			//头像，名字(视以前存的记录或者liveUser的cache)
        			int userId = rec.getUserId();
        			// A user missing from the live engine's cache gets the small default avatar
        			// and a placeholder name.
        			LiveUser lu = liveEng.getCachedUserByUserId(userId);
        			if(lu==null){
        				map.put("image", R.drawable.default_avatar_sml);
        				map.put("name", "<已离开直播>");
        			}else{
        				String headUrl = lu.getPortraitUrl();
        				if(headUrl==null||headUrl.length()==0){
        					map.put("image", R.drawable.default_avatar_sml);
        				}else{
        					map.put("image", headUrl);
    					}
        				map.put("name", lu.getNick());
        			}
        		}
        		//TV_pick(如果还有剩余的话),剩余下标，已扣手续费
	        	if(rec.getLeft()<rec.getScore()){
	        		map.put("pick", new onItemClickPick((byte)i));
	        	}else{
	        		map.put("pick", "[visibility:]gone");
	        	}
        		map.put("left", "余: "+rec.getLeft());
            	// The fee is cast to int before it is shown.
            	map.put("score", "合: "+rec.getScore()+"\n已扣手续费"+(int)rec.getFee());
            	mData.add(map);
			}
        	if(adapter==null){
        		adapter =new CommonAdapter(mContext,mData,R.layout.rock_gift_give_item,
        				new String[]{"pick","image","name","left","score"},
	        			new int[]{R.id.tv_pick,R.id.iv_gift,R.id.tv_giftName,R.id.tv_left,R.id.tv_score},R.layout.rock_gift_give_item);
	        	((ListView) listView).setAdapter(adapter);
        	}else{
        		adapter.notifyDataSetChanged();
        	}
		}

		// Builds pick-record rows: user avatar and nick from the cache, or the same defaults as
		// the give records, plus the picked score.
		private void setGivePick() {
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			UserRockGiftPickRecord[] records = (UserRockGiftPickRecord[]) liveEng.getUserRockGiftInfo().getData();
			
        	for (int i=0;i<records.length;i++) {
        		UserRockGiftPickRecord rec = records[i];
        		HashMap<String,Object> map=new HashMap<String,Object>();
        		
        		//头像，名字(视以前存的记录或者liveUser的cache)
    			int userId = rec.getUserId();
    			LiveUser lu = liveEng.getCachedUserByUserId(userId);
    			if(lu==null){
    				map.put("image", R.drawable.default_avatar_sml);
    				map.put("name", "<已离开直播>");
    			}else{
    				String headUrl = lu.getPortraitUrl();
    				if(headUrl==null||headUrl.length()==0){
    					map.put("image", R.drawable.default_avatar_sml);
    				}else{
    					map.put("image", headUrl);
					}
    				map.put("name", lu.getNick());
    			}
        		//分数
            	map.put("score", rec.getScore());
            	mData.add(map);
			}
        	
        	if(adapter==null){
        		adapter =new CommonAdapter(mContext,mData,R.layout.rock_gift_pick_item,
        				new String[]{"image","name","score"},
	        			new int[]{R.id.iv_user,R.id.tv_nickname,R.id.tv_score},R.layout.rock_gift_pick_item);
	        	((ListView) listView).setAdapter(adapter);
        	}else{
        		adapter.notifyDataSetChanged();
        	}
		}
    };

    
	/**
	 * Returns to the left-gift list without a query, and only while isLiving reports true.
	 */
	private View.OnClickListener giftsClickListener=
			new View.OnClickListener(){
				public void onClick(View v) {
					try{
						if(LhbApplication.getInstance().isLiving()){
							task = USER_ROCK_GIFT_TASK_LEFT;
							switchTask();
						}
					}catch(Exception e){
					}
				}
			};
			
	private View.OnClickListener myGiveClickListener=
			new View.OnClickListener(){
				public void onClick(View v) {
					try{
						// Passing -1 and null marks the query as the user's own gives, so later
						// pick clicks use the own-picks query and no give-record title is stored.
						if(LhbApplication.getInstance().isLiving() && checkQueryGiveRecord((short) -1, null)){
							loadDataProgressBar.setVisibility(View.VISIBLE);
							// The query is posted so that the progress bar shows before it starts;
							// its reply comes back as an "urgData" broadcast.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									LhbApplication.getInstance().getLiveEngine().queryMyUserRockGift();
								}
							});
						}
					}catch(Exception e){
						// Clears the busy flag set by checkQueryGiveRecord, since no reply will
						// come to clear it.
						doingQuery = false;
						loadDataProgressBar.setVisibility(View.GONE);
					}
				}
			};
			
    @Override
    public void onDestroy() {
    	// Bitmap images are recycled and Drawable callbacks cleared; rows holding URL strings or
    	// resource ids are left alone.
    	if(mData!=null&&mData.size()>0){
    		for(int i=0;i<mData.size();i++){
    			try{
    				if(mData.get(i).get("image")instanceof Bitmap){
    					Bitmap bm=(Bitmap)mData.get(i).get("image");
    					bm.recycle();
    				}else if(mData.get(i).get("image") instanceof Drawable){
    					((Drawable) mData.get(i).get("image")).setCallback(null);
    				}
    			}catch(Exception e){
    				
    			}
    		}
    	}
    	// Wrapped in a try so that a failed release or unregister still reaches super.onDestroy.
    	try{
        	if(adapter!=null){
        		adapter.release();
        		adapter=null;
        	}
        	unregisterReceiver(mBReceiver);
    	}catch(Exception e1){}
    	
        super.onDestroy();
    }
    
	/**
	 * True from an accepted query until an "urgData" reply or a failed start.
	 */
	boolean doingQuery;
	private long lastQueryGiveRed;
	/**
	 * Admits a query unless one is still pending and less than 9000 ms old. If a query started at
	 * 0 ms is still unanswered, a click at 5000 ms is refused with a toast and one at 9500 ms is
	 * accepted. On acceptance it stores the gift id and name for the reply and restarts the timer.
	 */
	private boolean checkQueryGiveRecord(short giftId, String giftName) {
		boolean result = false;
		long now = System.currentTimeMillis();
		if(doingQuery&&now-lastQueryGiveRed<9000){
			Toast.makeText(mContext, "上一次查询还没完成，请稍后再查", Toast.LENGTH_SHORT).show();
		}else{
			mGiftId = giftId;
			mGiftName = giftName;
			lastQueryGiveRed = now;
			doingQuery = true;
			result = true;
		}
		return result;
	}
	
	/**
	 * Opens UserRockGiftGiveActivity for this row's gift, passing the id as the short extra "gId"
	 * that the activity reads.
	 */
	private class onItemClickGive implements View.OnClickListener {
		private short giftId;
		public onItemClickGive(short giftId) {
			this.giftId=giftId;
		}
		@Override
		public void onClick(View v) {
			try{
				Intent intent=new Intent();
				intent.setClass(mContext,UserRockGiftGiveActivity.class);
				intent.putExtra("gId", giftId);
				startActivity(intent);
			}catch(Exception e){
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * Queries one gift's give records after the same isLiving and busy checks as the own-gives
	 * button; the id and name stored by checkQueryGiveRecord later title the list.
	 */
	private class onItemClickQGiveRec implements View.OnClickListener {
		private short giftId;
		private String giftName;
		public onItemClickQGiveRec(short giftId, String giftName) {
			this.giftId=giftId;
			this.giftName=giftName;
		}
		@Override
		public void onClick(View v) {
			try{
				if(LhbApplication.getInstance().isLiving() && checkQueryGiveRecord(giftId, giftName)){
					loadDataProgressBar.setVisibility(View.VISIBLE);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							LhbApplication.getInstance().getLiveEngine().queryUserRockGiftGiveRec(giftId);
						}
					});
				}
			}catch(Exception e){
				doingQuery = false;
				loadDataProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Queries pick records for the give at this row's index; unlike the give queries it does not
	 * pass through checkQueryGiveRecord.
	 */
	private class onItemClickPick implements View.OnClickListener {
		private byte index;
		public onItemClickPick(byte index) {
			this.index=index;
		}
		@Override
		public void onClick(View v) {
			try{
				if(LhbApplication.getInstance().isLiving()){
					loadDataProgressBar.setVisibility(View.VISIBLE);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A positive mGiftId means the list came from a single gift's give
							// records, and -1 means it came from the own-gives query.
							if(mGiftId > 0){
								LhbApplication.getInstance().getLiveEngine().queryUserRockGiftPickRec(mGiftId, index);
							}else{
								LhbApplication.getInstance().getLiveEngine().queryMyUserRockGiftPickedWithIndex(index);
							}
						}
					});
				}
			}catch(Exception e){
				loadDataProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
}
