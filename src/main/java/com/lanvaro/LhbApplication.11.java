package com.lanvaro;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Vibrator;
import android.view.WindowManager;
import com.lanvaro.activity.ChartingActivity;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import java.util.ArrayList;
import java.util.TimerTask;

public class LhbApplication extends Application {
  	private ArrayList<com.lanvaro.model.Message> mDialogMessages;
  	private ArrayList<com.lanvaro.model.Message> mLiveInvitedMsg;
  	private ArrayList<com.lanvaro.model.Message> mSendMusicMsg;

  	private com.lanvaro.model.Message familyMsg;

    private User mUser;
    private boolean isVibrator;
    int timeoutTrackId;

    private ArrayList<com.lanvaro.model.Message> unReadMessage;
    private ArrayList<com.lanvaro.model.Message> mMessages;
    private int unReadMessageCount = 0;
    private boolean fetchLocalMessageCount = false;

	class QueryMessageThread implements Runnable{
	
		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			while(true){
				try {
					if(LhbApplication.getInstance().getNetworkStatus()==0 || LhbApplication.getInstance().getUser_2()==null){
						Thread.sleep(2000);
						continue;
					}else{
						//查看是否需要记录会话信息
						if(!LhbApplication.this.getDatabaseInterface().queryBooleanSetting("message_record")) {
							//隔2秒再查询
							Thread.sleep(2000);
							continue;
						}

						if(LhbApplication.getInstance().getProperties()==null || LhbApplication.getInstance().getProperties().getImServer()==null || LhbApplication.getInstance().getProperties().getImServer().length()==0){
							SystemProperties p = null;
							try{
								p = LhbApplication.getInstance().getSystemApi().querySystemProperties(0);
								LhbApplication.getInstance().setProperties(p);
							}catch(Exception e){
								//获取失败时再取一次
								p = LhbApplication.getInstance().getSystemApi().querySystemProperties(1);
								LhbApplication.getInstance().setProperties(p);
							}
						}
						
					if(LhbApplication.this.mUser != null && LhbApplication.this.mUser.getUserId()>0){
						ArrayList<com.lanvaro.model.Message> messages=LhbApplication.this.getUserApi().queryMessages(LhbApplication.this.getUserId());
						boolean hasMusicMsg=false;
						boolean refreshMessageRecord = false;
						if(messages!=null && messages.size()>0){
						boolean needVibrator = false;
			    		for(int i=0;i<messages.size();i++){
				    			com.lanvaro.model.Message msg=messages.get(i);
				    			mMessages.add(0, msg);
				    			if("0,6,8,16".contains(String.valueOf(msg.getMsgType()))){
				    				msg.setRead(false);
				    				unReadMessage.add(msg);
				    				needVibrator = true;
				    				refreshMessageRecord = true;
				    				if(msg.getFlowers()>0 && LhbApplication.this.getUser_2()!=null){
				    					LhbApplication.this.getUser_2().setFlowers(msg.getFlowers());
				    					if(msg.getUserScore()>0){
				    						LhbApplication.this.getUser_2().setMoney(msg.getUserScore());
				    					}
				    					
				    					if(msg.getContent()!=null && msg.getContent().length()>0){
				    						LhbApplication.this.whenLoginShowFollowerTips(msg.getContent());
				    					}
				    				}
				    			}else if("1,7,9".contains(String.valueOf(msg.getMsgType()))){
				    				hasMusicMsg=true;
				    				if(LhbApplication.this.isShowMusicDialog()){
				    					msg.setRead(true);
				    					mSendMusicMsg.add(msg);
				    				}else{
				    					msg.setRead(false);
				    				}
				    				unReadMessage.add(msg);
				    				needVibrator = true;
				    				refreshMessageRecord = true;
				    			}else if(msg.getMsgType() == 13){
				    				mLiveInvitedMsg.add(msg);
				    				needVibrator = true;
				    			}else if(msg.getMsgType()==2){
				    				msg.setRead(false);
				    				newFansNotify(msg);
				    				unReadMessage.add(msg);
				    				needVibrator = true;
				    				refreshMessageRecord = true;
				    			}else if(msg.getMsgType()==3){
				    				needVibrator = true;
				    			}else if(msg.getMsgType()==4){
			    					newActionNotify(msg);
				    			}else if(msg.getMsgType() == 5){
				    				mDialogMessages.add(msg);
				    				Intent intent = new Intent("show_message_dialog");
				    				sendBroadcast(intent);
				    			}
				    			//设置相关的用户积分
				    			else if(msg.getMsgType()==10){
				    				User u = LhbApplication.getInstance().getUser_2();
				    				u.setFlowers(msg.getFlowers());
				    				u.setEggs(msg.getEggs());
				    				u.setMoney(msg.getUserScore());
				    				
				    				whenLoginShowFollowerTips(msg.getContent());
				    			//14为确认登陆消息
				    			}else if(msg.getMsgType()==14){
				    				 //弹出登陆确认框
				    				mHandler.post(new ShowLoginReqDialog(msg));
				    				
				    			}
				    			else if(msg.getMsgType()==15){
				    				msg.setRead(false);
				    				msg.setMsgType(0);
				    				refreshMessageRecord = true;
				    				unReadMessage.add(msg);
				    				familyMsg = msg;
				    				mHandler.post(mProcessFamilyJoin);
				    			}
				    			
				    			
				    			if(refreshMessageRecord){
				    				//正在和发送者聊天时，直接把消息交给聊天界面
				    				//这个方法不能导致程序出错，所以全部使用catch Exception
				    				try {
				    					if(ScreenManager.getScreenManager().getCurrentActivity()!=null
				    							&& (msg.getSender()==LhbApplication.this.getChartingUserId() && msg.getMsgType()==0 || msg.getFamilyId()==LhbApplication.this.getChartingUserId() && msg.getMsgType()==16)
				    							&& ChartingActivity.class.equals(ScreenManager.getScreenManager().getCurrentActivity().getClass())){
				    						msg.setRead(true);
				    						Intent intent = new Intent("add_message");
											intent.putExtra("msg", msg);
											sendBroadcast(intent);
				    					}else{

				    						//此变量用于判断是否已经从本地数据获取过信息数量
				    						if(fetchLocalMessageCount && ("0,6,8,16".contains(String.valueOf(msg.getMsgType())) || msg.getMsgType()==2 || "1,7,9".contains(String.valueOf(msg.getMsgType())))){
				    							int unReadedCount=LhbApplication.getInstance().getUnReadMessageCount();
				    							
				    							if(!"1,7,9".contains(String.valueOf(msg.getMsgType())) || !msg.isRead()){
				    								//未读计数+1
				    								unReadedCount=unReadedCount+1;
				    								msg.setRead(false);
				    							}
				    							
				    	    					LhbApplication.getInstance().setUnReadMessageCount(unReadedCount);
				    						}
				    						
				    					}
				    					refreshMessageRecord = false;
				    				} catch (Exception e) {
				    					LogUtil.e("", "", e);
				    				}
				    			}

				    		}
			    			if(mLiveInvitedMsg != null && mLiveInvitedMsg.size() > 0){
			    				mHandler.post(mShowLiveInvitationDialog);
			    			}
			    			if(hasMusicMsg){
			    				mHandler.post(mShowMusicGiftDialog);
			    			}
			    			if(needVibrator && isVibrator){
			    				Vibrator vibrator= (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);//震动
		    					vibrator.vibrate(300);
			    			}
			    			if(unReadMessage.size()>0){
			    				LhbApplication.getInstance().getDatabaseInterface().logYouLinReceivedMessage(unReadMessage);
			    				Intent intent = new Intent("refresh_message");
			    				sendBroadcast(intent);
			    			}
			    			try {
			    				if(!LhbApplication.this.fetchLocalMessageCount && unReadMessage.size()>0){
			    					int unReadMessageCount = LhbApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
				    					LhbApplication.getInstance().setUnReadMessageCount(unReadMessageCount);
				    					
				    					Intent intent = new Intent("refresh_message");
				    					sendBroadcast(intent);
			    				}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}finally{
								LhbApplication.this.fetchLocalMessageCount = true;
							}
							
							unReadMessage.clear();
						}
					}
					LhbApplication.this.fetchLocalMessageCount = true;
					Thread.sleep(2000);
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
					try {
						Thread.sleep(2000);
					} catch (Exception e2) {
						LogUtil.e(getClass().getName(), "", e2);
					}
				}catch(OutOfMemoryError e){
					System.gc();
					LogUtil.e(getClass().getName(), "", e);
					try {
						Thread.sleep(2000);
					} catch (Exception e2) {
						LogUtil.e(getClass().getName(), "", e2);
					}
				}
			}
		}
	}
	
	private class ShowLoginReqDialog implements Runnable {
		private com.lanvaro.model.Message msg;
		public ShowLoginReqDialog(com.lanvaro.model.Message msg){
			this.msg=msg;
		}
		@Override
		public void run() {
			try {
				Intent intent =new Intent("show_loginrequest");
				intent.putExtra("msg",msg.getContent());
				sendBroadcast(intent);
			} catch (WindowManager.BadTokenException e) {
				Intent intent =new Intent("show_loginrequest");
				intent.putExtra("msg",msg.getContent());
				sendBroadcast(intent);
			}catch (Exception e) {
				LogUtil.e("", "mShowMusicGiftDialog Error", e);
			}
		}
		
	};

	Runnable mTimeout = new Runnable() {
	@Override
	public void run() {
		LhbApplication.getInstance().onBufferingTimeout();
	};
	};
	Runnable refreshStatus = new Runnable() {
		@Override
		public void run() {
			try {
			  LhbApplication.this.updateDownLoadStatus();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		};
	};
	class StatusTimer extends TimerTask{
		@Override
		public void run() {
			mHandler.post(refreshStatus);
		}
		
	};
	class TimeoutDetectTimerTask extends TimerTask{

		@Override
		public void run() {
			try {
				LogUtil.d(getClass().getName(), "超时检测开启!");
				if(LhbApplication.getInstance().isUserPaused()){
					LogUtil.d(getClass().getName(), "超时检测isUserPaused!");
					return;
				}
				if(timeoutTrackId != LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId()){
					LogUtil.d(getClass().getName(), "超时检测线程关闭1!");
					return;
				}
				if (!LhbApplication.getInstance().getPlayerEngineInterface().isPlaying())
				{
					LogUtil.d(getClass().getName(), "缓冲超时!");
					//关闭缓冲动画
					LhbApplication.this.hideBuffProgressBar();
					mHandler.post(mTimeout);
					return;
				}
			} catch (Exception e) {
			}
			
		}
		
	}
	
	//更新DJ消息的用户id
	class UpdateOldMessageOfDJ implements Runnable{

		@Override
		public void run() {
			LhbApplication.this.getDatabaseInterface().updateDJMessageUserId();
		}
		
	}
}
