package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory{
	private HandleTask handleTask;
	private Timer handleTimer;
	//直播间
    private ImageView[] ivOnlinePlayerImage=new ImageView[3];
    private ImageView[] ivOnlinePlayerTag=new ImageView[3];
    private RelativeLayout[] rlOnlinePlayerImage=new RelativeLayout[3];
    /**
     * Slot 0 holds the user who was given the mic and slots 1 and 2 hold linked listeners. A live
     * id of 0 marks an empty slot. These arrays are static, so their contents outlive this
     * activity instance.
     */
    private static short[] onlineLiveId=new short[3];
    private static int[] onlineUserId=new int[3];
    private static short[] onlineUserType=new short[3];
    private LinearLayout ll_mic;
    
    private RadioInfo radio;
    private String errMsg;
    
    private String setFavTip="";
    private ImageView iv_handleIcon;//处理图标
    
    private Dialog micGrantDialog;
    

	private Activity mActivity;
	private int radioId;//传递过来的Id
	
	private ImageSwitcher radioImgSwitcher;
	private Animation push_out_ans;
	private ProgressBar image_progressbar;
	private HashMap<Integer,Object> radioImageMap=new HashMap<Integer, Object>();
	private ArrayList<Animation> animations=new ArrayList<Animation>();
	private Timer raidoImageTimer=new Timer();
	private int imgSwither_index=0;
	private String moreActions[]={"退出直播","分享给大家","收藏该频道"};

	Runnable mPublishFailed=new Runnable() {
		@Override
		public void run() {
			try{
				Toast.makeText(mActivity, "失败: "+errMsg, Toast.LENGTH_LONG).show();
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
	};

	private void processSetupLineReq(short liveId,String image,String nick,int userId) {
		try{
			ILiveEngine le=LhbApplication.getInstance().getLiveEngine();
			if(le.getLiveId()==le.getLineLiveId()){//正在挂麦
				ll_mic.setVisibility(View.VISIBLE);
			}
			// The loop starts at 1 because slot 0 is reserved for the mic holder. It fills the
			// first empty slot only. When both slots are taken, the request is dropped without
			// showing anything.
			for(int i=1;i<3;i++){
				if(onlineLiveId[i]==0){//还有空位置
				   rlOnlinePlayerImage[i].setVisibility(View.VISIBLE);
				   rlOnlinePlayerImage[i].setOnClickListener(new onLinePortraitClick(userId,liveId,nick));
				   MyImageLoader.getInstance().DisplayRoundImage(image, ivOnlinePlayerImage[i],getClass().getName()); 
		
				   ivOnlinePlayerTag[i].setImageResource(R.drawable.ic_live_link_green);
				   // The green tag is set first so that any network state other than 2 or 3 keeps
				   // the green one.
				   if(le.getLineNetworkStat()==2){
					   ivOnlinePlayerTag[i].setImageResource(R.drawable.ic_live_link);
				   }
				   else if(le.getLineNetworkStat()==3){
					   ivOnlinePlayerTag[i].setImageResource(R.drawable.ic_live_link_red);
				   }
				 
				   // Marking the slot occupied before the break keeps the next request from
				   // landing in the same slot.
				   onlineLiveId[i]=liveId;
				   onlineUserType[i]=1;
				   onlineUserId[i]=userId;
			       break;
				}
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	
	/**
	 * This clears slot 0 back to the empty state (id 0) so a later give-mic can refill it.
	 */
	private void processTakebackMicReq() {
		try{
			rlOnlinePlayerImage[0].setVisibility(View.GONE);
			onlineLiveId[0]=0;
			onlineUserType[0]=0;
			onlineUserId[0]=0;
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private short giveMicLiveId=0;
	private int giveMicUserId=0;
	private String giveMicImage="";
	/**
	 * The giveMic fields must already be set before this runs. Slot 0 is tagged with type 2 to
	 * tell it apart from linked listeners, which use type 1.
	 */
	private void processGiveMicReq() {
		try{
				rlOnlinePlayerImage[0].setVisibility(View.VISIBLE);
				//如果是主持人
				if(LhbApplication.getInstance().getLiveStatus()==3){
					rlOnlinePlayerImage[0].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final String[] options={"查看用户信息","收麦"};
							new AlertDialog.Builder(LhbPlayerActivity.this).setTitle("选项").setItems(options, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(which==0){
										Intent intent=new Intent();
						    	    	intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
						    	    	intent.putExtra("userId", onlineUserId[0]+"");
						    	    	intent.putExtra("isClickable", true);
						    	    	intent.putExtra("tabType", "friendTab");
						    			startActivity(intent); 
						    			overridePendingTransition(0, 0);
									}
									else if(which==1){
										new AlertDialog.Builder(LhbPlayerActivity.this).setTitle("提示").setMessage("确认取回主持权？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												try{
													LhbApplication.getInstance().getLiveEngine().takeBackMic();
												}catch(Exception e){
													LogUtil.d(getClass().getName(),"",e);
												}
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
									}
								}
							}).show();
						}
					});
				}
				else{//不是主持人
					rlOnlinePlayerImage[0].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent=new Intent();
			    	    	intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
			    	    	intent.putExtra("userId", onlineUserId[0]+"");
			    	    	intent.putExtra("isClickable", true);
			    	    	intent.putExtra("tabType", "friendTab");
			    			startActivity(intent); 
			    			overridePendingTransition(0, 0);
						}
					});
				}
				
			   MyImageLoader.getInstance().DisplayRoundImageWithDefaultPortrait(giveMicImage, ivOnlinePlayerImage[0], getClass().getName()); 
			   ivOnlinePlayerTag[0].setImageResource(R.drawable.ic_live_givemic_green);
			   onlineLiveId[0]=giveMicLiveId;
			   onlineUserId[0]=giveMicUserId;
			   onlineUserType[0]=2;
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}		
	}

	/**
	 * Status 2 is used for a delegated live and status 1 for an own live.
	 */
	private void switch2DJMode(boolean isDelegateDJ,boolean isInRock){
		try{
			// The activity is finished first. On the early return below it stays finished and no
			// LiveActivity is opened.
			finish();
			if(isDelegateDJ){//如果是被转移直播
				// If the delegated live is already running, a second LiveActivity is not started.
				if(2==LhbApplication.getInstance().getLiveStatus()){
					return;
				}
				LhbApplication.getInstance().setLiveStatus((byte)2);
			}
			else{
				LhbApplication.getInstance().setLiveStatus((byte)1);
			}
			
			Intent intent=new Intent();
			if(isDelegateDJ){
					intent.putExtra("isDelegateDJ", "1");
			}
			if(isInRock){
				intent.putExtra("inRock", true);
			}
			intent.setClass(mActivity, LiveActivity.class);
			startActivity(intent);
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
	}
	
	/**
	 * While live, the user's own live id cannot be kicked out, so the confirmation dialog is never
	 * shown for it.
	 */
	private void checkKickOut(String nickname,final short liveId){
		try{
			//自己不能把自己请出直播
			if(LhbApplication.getInstance().isLiving()&&liveId==LhbApplication.getInstance().getLiveEngine().getDjLiveId()){
				Toast.makeText(getApplicationContext(), "不能把自己请出直播", Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("你确定将‘"+nickname+"’请出直播？");        
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	kickOut(liveId);
		        }  
		    }); 
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	
		        }  
		    });
			builder.show();
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	/**
	 * This does nothing unless the user is live. The engine call runs on a background thread, so
	 * it stays off the UI thread.
	 */
	private void kickOut(final short liveId) {
		if(LhbApplication.getInstance().isLiving()){
	      	new Thread() {  
	      		public void run() {
	                   try{
	                   	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	                   }catch(Exception e){
	                	   LogUtil.d(getClass().getName(),"",e);
	                   }
	                   try{
	                	   LhbApplication.getInstance().getLiveEngine().kickOut(liveId);
	                   	
	                   }catch(Exception e){
	                   	LogUtil.d(getClass().getName(),"",e);
	                   }
	      		}
	      	}.start();
		}
	}
	
	private void showMicGrantDialog() {
		try{
			try{
				// Any earlier grant dialog is dismissed first, so that only one of these prompts
				// is visible at a time.
				if(micGrantDialog!=null&&micGrantDialog.isShowing()){
					micGrantDialog.dismiss();
				}
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    			builder.setMessage("DJ要把直播的麦交给你，接受吗？\n拿麦时请戴耳机，并调低手机音量");        
    			// The dialog cannot be cancelled, so the user has to answer. Declining still
    			// reports false to the engine.
    			builder.setCancelable(false);
    			builder.setPositiveButton("接受",new DialogInterface.OnClickListener() {  
    		        @Override  
    		        public void onClick(DialogInterface dialog, int which) {
    		      	    try{
    		      	    	LhbApplication.getInstance().getLiveEngine().aceeptMic(true);
    		      	    }catch(Exception e){
    		      	    	LogUtil.d(getClass().getName(), "",e);
                       	Toast.makeText(mActivity, "接麦失败，请稍候再试",Toast.LENGTH_SHORT).show();
    		      	    }
    		        }  
    		    }); 
    			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
    		        @Override  
    		        public void onClick(DialogInterface dialog, int which) { 
    		      	    try{
    		      	    	LhbApplication.getInstance().getLiveEngine().aceeptMic(false);
    		      	    }catch(Exception e){
    		      	    	LogUtil.d(getClass().getName(), "",e);
                       	Toast.makeText(mActivity, "接麦失败，请稍候再试",Toast.LENGTH_SHORT).show();
    		      	    }
    		        }  
    		    });
    			micGrantDialog=builder.show();
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"", e);
		}
	}
	private void initPlayerBar(){
    	try{
    		// While this activity's own radio is playing or live, the handle icon and its timer
    		// are not needed.
    		if(isPlayingRadio()||isLivingRadio()){
    			if(isLivingRadio()){
    				hidePlayerView(false);
    				showLiveView();
    				mHandler.post(mInitGiveMicViews);
    			}
        		iv_handleIcon.setVisibility(View.GONE);
            	cancelHandleTimer();
        	}else{
        		// Nothing is playing and the user is not live, so there is nothing for the handle
        		// icon to return to.
        		if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()==null&&!LhbApplication.getInstance().isLiving()){//停止的
        			iv_handleIcon.setVisibility(View.GONE);
                	cancelHandleTimer();
        		}else{
        			iv_handleIcon.setVisibility(View.VISIBLE);
        			// The null check keeps the task from being scheduled twice. It first runs
        			// after 1 s and then repeats every 1 s.
        			if(handleTimer == null){
        				handleTimer = new Timer();
        				if(handleTask == null){
        					handleTask = new HandleTask();
        				}
        				handleTimer.schedule(handleTask, 1000,1000);
        			}
        		}
        	}
        }catch(Exception e){
        	LogUtil.d(getClass().getName(), "", e);
        }
    }
	
	public void onClickShare(View target){
		ShareUtil.shareTheRadio(mActivity, radio);
	}
	
	private void collectTheRadio(){
		// A network status of 0 means there is no connection, so no request is sent.
		if(LhbApplication.getInstance().getNetworkStatus()==0){
    		Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
    	}
    	else{
    		add2Fav();
    	}
	}
	
	public void add2Fav(View v){
		collectTheRadio();
	}
	/**
	 * If the radio is already a favourite, this shows the cancel dialog instead of adding it
	 * again. The request runs on a background thread, and every UI update goes through mHandler.
	 */
	public void add2Fav(){
		if(radio == null){
			Toast.makeText(getApplicationContext(), "该频道不存在或者已经删除", Toast.LENGTH_SHORT).show();
		}else if(radio.isFaved()){
			showCancelFavDialog();
		}else{
			new Thread(){
				public void run() {
		           try{
		           	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		           }catch(Exception e){
		        	   LogUtil.d(getClass().getName(), "",e);
		           }
		           try{
		               	int result = LhbApplication.getInstance().getPersonalRadioApi().addRadioFav(LhbApplication.getInstance().getUserId(), radio.getRadioId());
		               	// A result of 0 or more counts as success.
		               	if(result >= 0){
		               		radio.setFaved(true);
		               		setFavTip="收藏成功";
		               		mHandler.post(showRadioInfo);
		               		Intent in = new Intent("refresh_favorite_list");
				   			in.putExtra("radioId", radio.getRadioId());
				   			in.putExtra("fav",radio.isFaved());
				   			// The action count is raised locally by one before it is broadcast, so
				   			// listeners get the new total without a refetch.
				   			radio.setComment(radio.getComment()+1);
		               		in.putExtra("actionCount", radio.getComment());
				   			sendBroadcast(in);
				   			// Index 2 of moreActions is the favourite toggle label. It is updated
				   			// only while this radio is live.
				   			if(isLivingRadio()){
				   				moreActions[2]="取消收藏";
				   			}
		               	}else{
		               		radio.setFaved(false);
		               		errMsg = "收藏失败";
		               		mHandler.post(mPublishFailed);
		               		if(isLivingRadio()){
			   				  moreActions[2]="收藏该频道";
			   			    }
		               	}
		           	}catch(LhbException e){
		           		errMsg = e.getDesc();
		           		mHandler.post(mPublishFailed);
		           	}catch(Exception e){
		           		errMsg = "网络不给力，请稍候再试";
		           		mHandler.post(mPublishFailed);
		           	}
			}
		}.start();
		}
	}
	
	/**
	 * On success the local flag is cleared and the UI is refreshed through mHandler.
	 */
	private void showCancelFavDialog(){
		try{
			new AlertDialog.Builder(this).setTitle("取消收藏确认").setMessage("你已经收藏了《"+radio.getTitle()+"》,是否要取消收藏?").setCancelable(true).setPositiveButton("确定",new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int whichButton) { 
					new Thread(){
						  public void run() {
						           try{
						           	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						           }catch(Exception e){
						        	   LogUtil.d(getClass().getName(), "",e);
						           }
						           try{
						               	int result = LhbApplication.getInstance().getPersonalRadioApi().removeRadioFav(LhbApplication.getInstance().getUserId(), radio.getRadioId());
						               	if(result >= 0){
						               		radio.setFaved(false);
						               		setFavTip="取消收藏成功";
						               		mHandler.post(showInfoAfterUnCollect);
						               		Intent in = new Intent("refresh_favorite_list");
								   			in.putExtra("radioId", radio.getRadioId());
								   			in.putExtra("fav",radio.isFaved());
								   			if(isLivingRadio()){
								   				moreActions[2]="收藏该频道";
								   			}
						               	}
						           	}catch(LhbException e){
						           		errMsg = e.getDesc();
						           		mHandler.post(mPublishFailed);
						           	}catch(Exception e){
						           		errMsg = "网络不给力，请稍候再试";
						           		mHandler.post(mPublishFailed);
						           	}
						  }
						 }.start();
			    }  
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {  
			    @Override  
			    public void onClick(DialogInterface dialog, int which) {  
			        
			    }  
			}).show();
		}catch(Exception e){
			
		}
	}
	
	
	

	public void toReport(View view){
		if(LhbApplication.getInstance().getNetworkStatus()==0){
    		Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
    	}else if(radio!=null){
			Intent intent = new Intent();
			intent.putExtra("radioId", radio.getRadioId());
			intent.putExtra("tUserId", radio.getCreatorId());
			intent.setClass(this, ReportBadMessageActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
    	}
	}
	
    /**
     * The two checks below compare against the radioId this activity was opened with.
     */
    private boolean isPlayingRadio(){
    	return LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()!=null&&LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId()==radioId;
    }
	private boolean isLivingRadio(){
		return LhbApplication.getInstance().isLiving()&&LhbApplication.getInstance().getLiveEngine().getLiveInfo()!=null&&LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId()==radioId;
	}
    /**
	 * 显示频道图片
	 */
	public void selectRadioImageSwitcher() {
		try {
			// The progress bar is hidden as soon as key 0 holds a loaded Bitmap.
			if(radioImageMap.get(0) instanceof Bitmap){
				image_progressbar.setVisibility(View.GONE);
			}
			Object obj = radioImageMap.get(imgSwither_index);
		   if(obj instanceof Integer){
			 radioImgSwitcher.setImageResource(((Integer)obj).intValue());
		   }else if(obj instanceof Bitmap){
			 radioImgSwitcher.setImageDrawable(new BitmapDrawable((Bitmap)obj));
			 // With a single Bitmap there is nothing to rotate. Animations are removed and the
			 // timer is cancelled. A cancelled Timer cannot be scheduled again.
			 if(radioImageMap.size() == 1){
				 radioImgSwitcher.setInAnimation(null); 
				 radioImgSwitcher.setOutAnimation(null);
				 if(raidoImageTimer != null){
					raidoImageTimer.cancel();
				 }
				 return;
			 }
		   }
		   
		   // Indices 1 to 4 use the animation at the same position, so the animations list needs
		   // an entry for each of them. Index 0 and indices of 5 or more pick a random animation
		   // instead.
		   if(imgSwither_index < 5 && imgSwither_index > 0){
		       radioImgSwitcher.setInAnimation(animations.get(imgSwither_index));  
		   }else{
			   // Random.nextInt needs a positive bound, so an empty list is skipped.
			   if(animations.size() > 0){
				   Random r = new Random();
				   int ans_index = r.nextInt(animations.size());
				   radioImgSwitcher.setInAnimation(animations.get(ans_index)); 
			    }
		   }
		   if(push_out_ans != null){
			   radioImgSwitcher.setOutAnimation(push_out_ans);
		   }else{
			   push_out_ans = AnimationUtils.loadAnimation(mActivity, R.anim.push_out);
			   radioImgSwitcher.setOutAnimation(push_out_ans); 
		   }
		   // The index wraps after the last image. With 3 images it cycles 0, 1, 2, 0.
		   if(imgSwither_index >= radioImageMap.size()-1){
			   imgSwither_index = 0;
		   }else{
			   imgSwither_index++;
		   }
		} catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
    
    @Override
	protected void onPause() {
		// The timer is stopped and the player listener is cleared before the activity leaves the
		// foreground, so neither keeps calling into a paused activity.
		cancelHandleTimer();
		LhbApplication.getInstance().getPlayerEngineInterface().setListener(null);
		super.onPause();
	}

}
