package com.lanvaro;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import com.lanvaro.activity.DownloadManagerActivity;
import com.lanvaro.activity.ShakeActivity;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.dialog.ReceiveSongDialog;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SendMusic;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;
import com.lanvaro.util.ScreenManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application-wide holder for pending song and live-invitation messages, the download progress
 * notification and the add-to-radio dialogs.
 */
public class LhbApplication extends Application{
	private NotificationManager mNotificationManager;
	private Notification status;
	private RemoteViews views;
	private ArrayList<Integer> notifictionId=new ArrayList<Integer>();
	/**
	 * Every progress update reuses this id, so notify replaces the single download notification
	 * instead of stacking new ones.
	 */
	private int notify_id=10090;
	
	// Periodically posts the download status refresh to the main thread
	class StatusTimer extends TimerTask{
		public void run() {
			mHandler.post(refreshStatus);
		}
	}
	
	private ArrayList<com.lanvaro.model.Message> mSendMusicMsg;
	
	public void setSendMusicMsg(ArrayList<com.lanvaro.model.Message> sendmusicmsg){
		this.mSendMusicMsg=sendmusicmsg;
	}
	public ArrayList<ReceiveSongDialog> createReceviedMsgDialog(Context activity){
		ArrayList<ReceiveSongDialog> receviedMusicMsgDialogs=new ArrayList<ReceiveSongDialog>();
		try{
			if(mSendMusicMsg!=null&&mSendMusicMsg.size()>0){
				if(mSendMusicMsg.size()>=1 ){
					// Only the newest message becomes a dialog, so the result holds at most one
					// entry. The stored list is then replaced with an empty one, so older messages
					// are dropped.
					String extentedStr=mSendMusicMsg.get(mSendMusicMsg.size()-1).getExtended();
					byte type=0;
					ReceiveSongDialog receiveSongDialog=new ReceiveSongDialog(activity, extentedStr,type);
					receiveSongDialog.setTitle("收歌");
					receviedMusicMsgDialogs.add(receiveSongDialog);
					mSendMusicMsg.remove(mSendMusicMsg.size()-1);
				}
			}
			LhbApplication.getInstance().setSendMusicMsg(new ArrayList<com.lanvaro.model.Message>());
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return receviedMusicMsgDialogs;
	}
	
	private ArrayList<com.lanvaro.model.Message> mLiveInvitedMsg;

	public void showLiveInvitationDialog(Context activity){
		try{
			if(mLiveInvitedMsg!=null&&mLiveInvitedMsg.size()>0){
				String extended=mLiveInvitedMsg.get(mLiveInvitedMsg.size()-1).getExtended();
				if(extended!=null&&extended.length()>0 ){
// While ShakeActivity is in front, the invitation is only toasted. Anywhere else it becomes a
// non-cancelable dialog.
if(ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equals(ShakeActivity.class.getName()) ){
						String[] str=null;
						SendMusic sm=new SendMusic();
						if(extended!=null&&extended.length()>0){
							// The extended text holds "_~-"-separated fields: track id,
							// URL-encoded name, singer and wishes, sender id, URL-encoded sender
							// name, then an optional radio id. With fewer than six fields the
							// index error is caught below and no toast appears.
							str=extended.split("_~-");
						}
						if( str!=null&&str.length>0){
							try {
								sm.setTrackId( Integer.parseInt(str[0]));
								sm.setMusicName( URLDecoder.decode(str[1]));
								sm.setSinger( URLDecoder.decode(str[2]));
								sm.setWishes( URLDecoder.decode(str[3]));
								sm.setSenderId( Integer.parseInt(str[4]));
								sm.setSenderName( URLDecoder.decode(str[5]));
								if(str.length==7){
									sm.setRadioId( Integer.parseInt(str[6]));
								}else if(str.length>7){
									sm.setRadioId( Integer.parseInt(str[6]));
								}
								Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), sm.getSenderName()+"邀请你参加他的直播频道"+"《"+sm.getMusicName()+"》", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
								LogUtil.e(this.getClass().getName(), "parse exception", e);
							}
						}
					}else{
						ReceiveSongDialog shareDialog=new ReceiveSongDialog(activity, extended,(byte)1);
						shareDialog.setTitle("直播邀请");
						shareDialog.setCancelable(false);
						shareDialog.show();
					}
				}
				// The list is emptied even when the newest message had no extended text.
				mLiveInvitedMsg.clear();
			}
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
	
	public void senThanksContent(final Context activity,final String content, final int targetId){
		new Thread(){
			public void run(){
				try{
					// The content is URL-encoded because it travels inside a form-style parameter
					// string. Extended is left empty.
					String param="FromUserId="+LhbApplication.getInstance().getUserId()+"&ToUserId="+targetId+"&Content="+URLEncoder.encode(content)+"&MsgType=0&Extended=";
					boolean b=LhbApplication.getInstance().getUserApi().sendMessage(param);
					// A false result gives no feedback. Only an LhbException produces a failure
					// toast; other exceptions are just logged.
					if(b){
						mHandler.post(new Runnable(){
							public void run(){
								Toast.makeText(activity, "答谢成功了", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch(LhbException e){
					mHandler.post(new Runnable(){
						public void run(){
							Toast.makeText(activity, "答谢失败了:"+e.getDesc(), Toast.LENGTH_SHORT).show();
						}
					});
				}catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		}.start();
	}
	
	/**
	 * Cancels every id recorded in notifictionId; any error is ignored.
	 */
	private void cancelNotification(){
		try{
			if(notifictionId.size()>0){
				for(Integer id:notifictionId){
					mNotificationManager.cancel(id);
				}
			}
		}catch(Exception e){}
	}
	
	public void reportUserAction(final String type, final String content, final String source){
		// Without a configured report URL, nothing is sent and no thread is started.
		if(getInstance().getProperties()==null||getInstance().getProperties().getReportUrl()==null||getInstance().getProperties().getReportUrl().length()==0){
			return;
		}
		new Thread(){
			public void run(){
				try{
					// Reporting runs at low priority. If lowering the priority fails, the report
					// is still sent.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				}catch(Exception e){
					try{
						LogUtil.d(this.getClass().getName(), "", e);
					}catch(Exception e2){
						LogUtil.e("", "", e2);
						return;
					}
				}
				try{
					getInstance().getSystemApi().reportUserAction(type, content, source);
				}catch(Exception e){
					LogUtil.e("", "", e);
				}
			}
		}.start();
	}

    private String mSource=null;
    private String mInviteCode=null;
    
    public String getSource(){
    	String str="";
    	try{
    		// The value is cached after the first read. An empty asset leaves mSource null, so the
    		// file is read again on every call. A missing asset or a read error yields "".
    		if(mSource==null){
    			BufferedReader br=new BufferedReader(new InputStreamReader(getAssets().open("source.txt"),"GB2312"));
    			mSource=br.readLine();
    			if(mSource!=null){
    				str=mSource;
    			}
    		}else{
    			str=mSource;
    		}
    	}catch(Exception e){
    	}
    	return str;
    }
    public String getInviteCode(){
    	String str="";
    	try{
    		// Same caching as getSource: the first line of inviteCode.txt in GB2312, or "" on any
    		// failure.
    		if(mInviteCode==null){
    			BufferedReader br=new BufferedReader(new InputStreamReader(getAssets().open("inviteCode.txt"),"GB2312"));
    			mInviteCode=br.readLine();
    			if(mInviteCode!=null){
    				str=mInviteCode;
    			}
    		}else{
    			str=mInviteCode;
    		}
    	}catch(Exception e){
    	}
    	return str;
    }
    
	public void unbindDrawables(View view){
		try{
			// Clearing the callback stops the background drawable from keeping a reference to this
			// view.
			if(view.getBackground()!=null){
				view.getBackground().setCallback(null);
			}
			if(view instanceof ViewGroup){
				// Children are visited before removeAllViews, because the child count drops to
				// zero once they are removed.
				for(int i=0;i<((ViewGroup)view).getChildCount();i++){
					unbindDrawables(((ViewGroup)view).getChildAt(i));
				}
				((ViewGroup)view).removeAllViews();
			}
		}catch(Exception e){}
	}
	
	private Timer mTimer;
	private StatusTimer mStatusmer;
	public void notifyUpdateDownLoadStatus(){
		ArrayList<DownloadJob2> downloadQueue=getInstance().getDownloadInterface().getInstantDownloadQueue();
		if(downloadQueue!=null&&downloadQueue.size()>0){
			if(mTimer==null){
				// The timer is a daemon timer, so it does not keep the process alive. The 1.5 s
				// refresh task is scheduled only while mStatusmer is null, so repeated calls add
				// no second task.
				mTimer=new Timer(true);
			}
			if(mStatusmer==null){
				mStatusmer=new StatusTimer();
				mTimer.schedule(mStatusmer, 1500, 1500);
			}
		}
	}
	public void updateDownLoadStatus(){
        new Thread(){
        	public void run(){
        		try{
        			// setDownLoadStatus builds the notification on its own thread, so on the first
        			// pass status can still be null here. The exception is caught below and the
        			// notification is cancelled until a later tick finds it built.
        			if(status==null){
        				setDownLoadStatus();
        			}
            		DownloadJob2 processingJob=getInstance().getDownloadInterface().getProcessingInstantDownloadJob();
        			if(processingJob!=null&&processingJob.getPlayListItem()!=null){

        				String waiting="";
        				// This counts the jobs waiting behind the one in progress. For example, a
        				// queue of 3 shows "(还有2首在排队)", and a queue of 1 adds nothing.
        				int num=getInstance().getDownloadInterface().getInstantDownloadQueue().size()-1;
        				if(num>0){
        					waiting="(还有"+(getInstance().getDownloadInterface().getInstantDownloadQueue().size()-1)+"首在排队)";
        				}
        				status.contentView.setTextViewText(R.id.songname, processingJob.getPlayListItem().getTitle()+waiting);
        				status.contentView.setTextViewText(R.id.pro_num,processingJob.getProgress()+"%");
        				status.contentView.setProgressBar(R.id.download_progressbar, 100, processingJob.getProgress(), false);
        				mNotificationManager.notify(notify_id,status);
        			}else{
        				if(mNotificationManager!=null){
        					mNotificationManager.cancel(notify_id);
        				}
        			}
        		}catch(Exception e){
        			LogUtil.e(this.getClass().getName(), "update notification downLoad status exception", e);
        			try{
        				if(mNotificationManager!=null){
        					mNotificationManager.cancel(notify_id);
        				}
        			}catch(Exception e2){
        				LogUtil.d(this.getClass().getName(), "", e2);
        			}
        		}
        	}
        }.start();
	}
	
    public void setDownLoadStatus(){
        new Thread(){
        	public void run(){
        		try{
		            if(mNotificationManager==null){
		            	mNotificationManager=(NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		            }
		            views=new RemoteViews(getPackageName(),R.layout.downloadstatusbar);
		            views.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_download);
		            status=new Notification();
		            status.contentView=views;
		            // The ongoing flag keeps the user from clearing the progress notification.
		            status.flags |= Notification.FLAG_ONGOING_EVENT;
		            status.icon=android.R.drawable.stat_sys_download;
		            Intent intent=new Intent().setClass(LhbApplication.getInstance(),DownloadManagerActivity.class);
		            // This flag is required because the activity is started from the application
		            // context, outside any task.
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            status.contentIntent=PendingIntent.getActivity(LhbApplication.getInstance(), 0, intent, 0);    
        		}catch(Exception e){
	    			LogUtil.e(this.getClass().getName(), "set notification downLoad status exception", e);        			
        		}
        	}
        }.start();
    } 
    
    private ShareDialogAdapter radioListAdapter;
    private AlertDialog radioListAlertDialog;
    private ListView radioListview=null;
    private ArrayList<HashMap<String, Object>> radioData;
    Context mAddCurrentMusic2RadioContext;
    public void addMusic2Radio(Context mContext,PlayListItem item){
    	// Items with source type 4 are refused with the local-music toast before any dialog opens.
    	if(item.getSourceType() == 4){
    		Toast toast = Toast.makeText(mContext, "本地音乐无法加入个人频道！", Toast.LENGTH_SHORT);
    		toast.show();
    		return;
    	}
    	boolean NotShowLoginAlert=getInstance().getDatabaseInterface().queryBooleanSetting("NotShowLoginAlert_addmusic");
    	// Unregistered users are asked first unless they ticked the checkbox earlier. The checkbox
    	// choice is saved from either button, but only "以后再说" goes on to add the track.
    	if(!LoginCheckUtil.isRegisterUser()&&!NotShowLoginAlert ){
    		try{
    			LinearLayout layout1 = new LinearLayout(mContext);
    			// 1 is LinearLayout.VERTICAL, which stacks the text above the checkbox.
    			layout1.setOrientation(1);
    			TextView textView=new TextView(mContext);
    			textView.setText("您还不是注册用户哦，非注册用户的个人频道在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧");
    			final CheckBox checkBox = new CheckBox(mContext);
    			checkBox.setText("下次不再询问");
    			layout1.addView(textView);
    			layout1.addView(checkBox);
    	        new AlertDialog.Builder(mContext)
    	            .setTitle("提示")
    	        	.setCancelable(false)
    	            .setPositiveButton("马上注册",
    	                    new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog,
    	                                int whichButton) {
    	                        	if(checkBox.isChecked()){
    	                        		getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_addmusic", true);
    	                        	}
    	                           getInstance().toLoginActivity(mContext);
    	                        }
    	                    })
    	            .setNegativeButton("以后再说",
    	                    new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog,
    	                                int which) {
                                	if(checkBox.isChecked()){
                                		getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_addmusic", true);
                                	}
    	                            addMusic(mContext,item);
    	                        }
    	                    }).setView(layout1)
    	                .show();
    		}catch(Exception e){
    			LogUtil.e(this.getClass().getName(), "", e);
    		}catch(OutOfMemoryError ee){
    			LogUtil.e(this.getClass().getName(), "", ee);
    		}
    	}else{
    		addMusic(mContext,item);
    	}
    }
    private void addMusic(Context mContext,PlayListItem item){
		try{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v=inflater.inflate(R.layout.dialog_radiolist, null);
			radioListview=(ListView)v.findViewById(R.id.lv_radio);
			// Kept for the later dialog and toasts in addNewRadio and addRadioFailed, which
			// therefore use the context of the most recent call.
			mAddCurrentMusic2RadioContext=mContext;

			final int addTrackId=item.getTrackId();
			ArrayList<RadioInfo> radioList=getInstance().getPersonalRadioList();
			// The cache is fetched only when it is empty, as the first page of up to 50 of the
			// user's radios. A null result throws on size() and is logged, so no dialog opens.
			if(radioList==null||radioList.size()==0){
				radioList=getInstance().getPersonalRadioApi().queryRadioListByUser(getInstance().getUserId(), getInstance().getUserId(), 1, 50); 			
				getInstance().setPersonalRadioList(radioList);
				}
			radioData = new ArrayList<HashMap<String, Object>>(); 
			for(int i=0;i<radioList.size();i++){
				 HashMap<String, Object> m = new HashMap<String, Object>(); 
                 m.put("title", radioList.get(i).getTitle()); 
                 // permission 9 marks a private radio
                 if(radioList.get(i).getPermission()==9){
                	m.put("permiss",R.drawable.secret);
                 }else{
                    m.put("permiss", R.drawable.open); 
                 }
                 m.put("size",radioList.get(i).getRadioTotalSize()); 
                 radioData.add(m); 
             } 
             // The "新增频道" row is always last, at position radioList.size(), after the user's
             // radios.
             HashMap<String, Object> m2 = new HashMap<String, Object>(); 
             m2.put("title", "新增频道");
             m2.put("permiss", R.drawable.add);
             m2.put("size", "[visibility:]gone"); 
             radioData.add(m2);
			
             radioListAdapter = new ShareDialogAdapter(mContext, radioData, 
             		R.layout.radioselect_item, new String[]{"title","permiss","size"}, 
             		new int[]{ R.id.tv_title, R.id.iv_permiss, R.id.tv_size },R.layout.radioselect_item);

             radioListview.setAdapter(radioListAdapter);
             String dialogTitle=item.getTitle();
             // Long titles are cut to five characters. For example, "ABCDEFG" becomes
             // "添加<ABCDE...>到我的频道".
             if(dialogTitle.length()>5){
            	 dialogTitle="添加<"+dialogTitle.substring(0, 5)+"...>到我的频道";
             }else{
            	 dialogTitle="添加<"+dialogTitle+">到我的频道";
             }
             AlertDialog.Builder b = new AlertDialog.Builder(mAddCurrentMusic2RadioContext);
             b.setTitle(dialogTitle);
             radioListAlertDialog=b.create();		
             radioListAlertDialog.setView(v,0,0,0,0);
             radioListAlertDialog.show();
						
             radioListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
             {
 				public void onItemClick(AdapterView<?> arg0, View arg1,
 						int pos, long arg3) {
 					try{
 						radioListAlertDialog.dismiss();
 						processFavClick(pos,addTrackId);					
 					}catch(Exception e) {
 						LogUtil.e(this.getClass().getName(), "", e);
 					}
 				}
             });
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}catch(OutOfMemoryError ee){
			LogUtil.e(this.getClass().getName(), "", ee);
		}
    }
    private void addNewRadio(final int trackId){
    	try{
			final EditText etRadioName= new EditText(mAddCurrentMusic2RadioContext);
			new AlertDialog.Builder(mAddCurrentMusic2RadioContext)
			.setTitle("请输入频道名称")		
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(etRadioName)			
			.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					try{
						// An empty name only shows a toast; nothing is published.
						if(etRadioName!=null&&etRadioName.getText().toString()!=null&&etRadioName.getText().toString().length()!=0){

							new Thread()
							{
								public void run() 
								{
									try{
										RadioInfo info =new RadioInfo();
										info.setTitle(etRadioName.getText().toString());
										PlayList playlist=new PlayList();
										PlayListItem item=new PlayListItem();
										item.setTrackId(trackId);
										playlist.addItem(item);
										info.setPlayList(playlist);
										// A new radio starts with permission 9 and holds only the
										// selected track.
										info.setPermission(9);
										
										int result=getInstance().getPersonalRadioApi().PublishRadio(getInstance().getUserId(), info);
										// On success the cached list is refreshed before the
										// broadcast, so receivers of "refresh_personalradio_list"
										// read the new list.
										if(result>=0){
											mHandler.post(addRadioSuccess);
											ArrayList<RadioInfo> radioList=getInstance().getPersonalRadioApi().queryRadioListByUser(getInstance().getUserId(), getInstance().getUserId(), 1, 50);									
											getInstance().setPersonalRadioList(radioList);
											
											Intent local = new Intent("refresh_personalradio_list");				
											sendBroadcast(local);
										}
									}catch(LhbException e){
										ErrMsg=e.getDesc();
										mHandler.post(addRadioFailed);
									}catch(Exception e){
										ErrMsg="添加频道失败";
										mHandler.post(addRadioFailed);
									}
								}
							}.start();
						}else{
							Toast.makeText(mAddCurrentMusic2RadioContext, "请输入频道名称", Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e) {
						ErrMsg="添加频道失败";
						mHandler.post(addRadioFailed);
						LogUtil.e(this.getClass().getName(), "", e);
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
    	}catch(Exception e){}
    }
    
    /**
     * Worker threads write this just before posting addRadioFailed, and the toast shows whichever
     * message was written last.
     */
    String ErrMsg="";
    Runnable addRadioFailed=new Runnable(){
		public void run() {
			try{
				Toast.makeText(mAddCurrentMusic2RadioContext, ErrMsg, Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
    };
	
}
