/*
 * Turns accelerometer events into "bump" requests that pair this user with nearby users and then
 * show up to three of them. The registered SensorEventListener feeds sensorChanged, which asks
 * BumpDetector whether a bump happened and checks a timestamp gap and an in-flight flag. It then
 * unregisters the sensor and builds a BumpReq from cell id, IP, Wi-Fi and the current track, and
 * ThreadRequestBump sends it through IBumpApi off the UI thread. On a match, candidates become
 * ShareItems, mBumpSuccess fills the person slots, a worker loads avatars and mShowPortrait
 * re-arms the sensor; on failure the worker waits 1.5 s and re-arms it directly. Worker threads
 * write mBumpRes, mBumpResult, portrait and msg, and Runnables posted to mHandler read them on the
 * main thread.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.BumpConstant;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.api.BumpApiImpl;
import com.lanvaro.api.IBumpApi;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.ShareItem;
import com.lanvaro.model.bump.BumpReq;
import com.lanvaro.model.bump.BumpRes;
import com.lanvaro.model.bump.Candidate;
import com.lanvaro.util.AddressBookUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.BumpDetector;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HardwareInfo;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class BumpActivity extends NewCommonActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		// The parent's three-argument onCreate receives the intent extras and the bump layout and
		// reports success as a boolean; on false a short toast is shown and the screen finishes
		// without any sensor setup.
		boolean isCreated = super.onCreate(b, this,
				R.layout.bump_activity);
		if(!isCreated){
			Toast.makeText(this, 
					"出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// The Handler is created on the main thread, so every Runnable posted to it from
			// sensor or worker threads runs on the UI thread; startSensor posts to it, so it must
			// exist before prepareSensor.
			mHandler = new Handler();
			rlResult = (RelativeLayout)findViewById(R.id.rlResult);
			rlPrepare = (LinearLayout)findViewById(R.id.rlPrepare);
			loadProgress = (ProgressBar) findViewById(R.id.progressbar);
			loadProgress2 = (ProgressBar) findViewById(R.id.progressbar2);
			tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
			tv_midTitle.setText("乐摇摇");
			// A failure while building the API, detector or queue is only logged, leaving the
			// screen open without bump detection.
			try{
				mBumpApi = new BumpApiImpl();
				mBumpDetector = new BumpDetector();
				// listState is static, so each new instance replaces the queue that setState
				// appends to.
				listState =new LinkedBlockingQueue<Integer>();
				prepareSensor();
			}catch(Exception e){
				LogUtil.e("",  "", e);
			}
		}
	}
			
	@Override
	public void onDestroy() {
		try{
			// Removes this instance from ScreenManager's tracked list; onKeyDown may already have
			// done so.
			ScreenManager.getScreenManager().getActivities().remove(this);
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
		
		
		try {
			if(simpleAdapter!=null){
				simpleAdapter.release();
				simpleAdapter=null;
			}
		} catch (Exception e) {
			LogUtil.e("",  "", e); 
		}
		
		

		// Unregisters the listener so no further accelerometer events reach a destroyed activity.
		stopSensor();
		
		// Sends the "start_shake_dect" action through the application instance every time this
		// screen is destroyed.
		Intent intent = new Intent("start_shake_dect");
		LhbApplication.getInstance().sendBroadcast(intent);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here only when more than one activity is tracked: this one leaves the
		// list and finishes with no animation; otherwise the default key handling applies.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && ScreenManager.getScreenManager().getActivities().size() > 1){
			ScreenManager.getScreenManager().getActivities().remove(this);
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//events
	/**
	 * 点击头像
	 */
	public void onClickPeople(View v){
		try{
			// Maps the tapped view to a slot index 0–2; any other view leaves -1 and nothing
			// happens. An exception, for example when no bump result exists yet, is only logged.
			int index = -1;
			if(v.getId() == R.id.rlBtnPeople1){
				index = 0;
			}else if (v.getId() == R.id.rlBtnPeople2) {
				index = 1;
			}else if(v.getId() == R.id.rlBtnPeople3) {
				index = 2;
			}
			if(index != -1){
				Intent intent = new Intent();
				intent.setClass(this,PersonInfoActivity_new.class);
				// The sharer id is passed as a string, built by concatenation.
				intent.putExtra("userId", ""+mBumpResult.get(index).getSharerId());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}catch(Exception e){
			LogUtil.e("",  "", e); 
		}
	}
	
	/**
	 * 点击消息按钮
	 */
	public void onClickPeopleMessage(View v){
		try{
			int index = -1;
			if(v.getId() == R.id.ivPeople1MessageImage){
				index = 0;
			}else if (v.getId() == R.id.ivPeople2MessageImage) {
				index = 1;
			}else if(v.getId() == R.id.ivPeople3MessageImage) {
				index = 2;
			}
			if(index != -1){
				Intent intent = new Intent();
				intent.setClass(this,ChartingActivity.class);
				// Both chat ids are passed as strings; name, sex and image come from the same
				// ShareItem slot.
				intent.putExtra("target", new StringBuilder(String.valueOf(mBumpResult.get(index).getSharerId())).toString());
				intent.putExtra("source",new StringBuilder(String.valueOf(LhbApplication.getInstance().getUserId())).toString());
				intent.putExtra("senderName", mBumpResult.get(index).getSharerName());
				intent.putExtra("sex", mBumpResult.get(index).getSharerSex());
				intent.putExtra("userImgUrl", mBumpResult.get(index).getUserImg());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}catch(Exception e){
			LogUtil.e("",  "", e); 
		}
	}
	
	private void endCurrentLive(){
		try {
			ApplicationUtil.endCurrentLive();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	/**
	 * Asks before ending a live broadcast. The dialog must be built on the UI thread, which is why
	 * onClickPeoplePlay posts this call. The confirm button ends the live session and starts
	 * playback on a new thread because both steps may block; cancel does nothing.
	 */
	private void EndLiveAndPlayRadio(final int radioId,final int trackId,final String title){
		AlertDialog.Builder builder = new AlertDialog.Builder(BumpActivity.this);   
		builder.setMessage("有直播频道在播放，确定要结束直播吗？").setPositiveButton("确定",   
				new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {   
				new Thread(){
					public void run(){
						endCurrentLive();
						playCurrentRadio(radioId,trackId,title);
					}
				}.start();
			}   

		}).setNegativeButton("取消", new DialogInterface.OnClickListener(){   
			public void onClick(DialogInterface dialog, int whichButton){   
			}   
		});   
		builder.show();
	}
	
	/**
	 * Runs on a worker thread. When radioId > 0, the sharer's radio is loaded and the shared track
	 * is selected if its id is in the playlist. Otherwise the single track is fetched and wrapped
	 * in a one-item RadioInfo. Both branches pause, open and play, then open LhbPlayerActivity
	 * with CLEAR_TOP and finish this screen. Example: radioId 0 and trackId 57 take the
	 * single-track branch.
	 */
	private void playCurrentRadio(int radioId,int trackId,String title){
		try {
			LhbApplication.getInstance().showBuffProgressBar();
			if(radioId > 0){
				int userId = LhbApplication.getInstance().getUserId();
				RadioInfo info = LhbApplication.getInstance()
						.getPersonalRadioApi().queryRadioInfo(userId,radioId,0,1,50);
				
				info.setType(1);
				
				// When the track is not in the loaded playlist, the playlist's own selection is
				// left unchanged.
				PlayListItem selectItem = info.getPlayList().getPlayListeItemByTrackId(trackId);
				if(selectItem != null){
					int index = info.getPlayList().indexOf(selectItem);
					info.getPlayList().select(index);
				}
				LhbApplication.getInstance().getPlayerEngineInterface()
				.pause();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(info);
				LhbApplication.getInstance().getPlayerEngineInterface()
						.play();
				
			}else{
				RadioInfo r = new RadioInfo();
				PlayListItem item = LhbApplication.getInstance().getRadioApi().queryTrackInfo(LhbApplication.getInstance().getUserId(), trackId);
				
				LhbApplication.getInstance().showBuffProgressBar();
				
				PlayList playList = new PlayList();
				playList.addItem(item);
				
				// The wrapper radio gets fixed id, title and type values and a playlist holding
				// only the fetched item.
				r.setRadioId(-4);
				r.setTitle("单曲播放");
				r.setType(7);
				r.setPlayList(playList);
				
				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				LhbApplication.getInstance().getPlayerEngineInterface()
				.play();
				
			}
			
			Intent intent = new Intent("android.intent.action.PICK");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("radioId", ""+radioId);
			intent.setClass(BumpActivity.this, LhbPlayerActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		} catch (Exception e) {
			// Any failure hides the buffering bar and chooses the message by trackId: a negative
			// id, e.g. -3, gives the "local music cannot be played" text with the title; anything
			// else gives the network text.
			LhbApplication.getInstance().hideBuffProgressBar();
			if(trackId < 0){
				msg = "《"+ title + "》是对方的本地音乐，不能点播~";
			}else{
				msg = "网络不给力，请稍候再试~";
			}
			mHandler.post(showMessage);
		}
	}
	public void onClickPeoplePlay(View v){
		try{
			int index = -1;
			if(v.getId() == R.id.ivPeople1Play){
				index = 0;
			}else if (v.getId() == R.id.ivPeople2Play) {
				index = 1;
			}else if(v.getId() == R.id.ivPeople3Play) {
				index = 2;
			}
			if(index != -1){
				// The track id, title and radio id are read on the UI thread and captured as
				// finals, so the worker sees fixed values even if mBumpResult is replaced later.
				final int trackId = mBumpResult.get(index).getItem().getTrackId();
				final String title = mBumpResult.get(index).getItem().getTitle();
				final int radioId = mBumpResult.get(index).getRadioId();     

				new Thread(){
					public void run(){
						try {
							// When a live broadcast is active, the confirmation dialog is posted
							// to the main thread; otherwise playback starts directly on this
							// worker.
							if(LhbApplication.getInstance().isLiving()){
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										try {
											EndLiveAndPlayRadio(radioId,trackId,title);
										} catch (Exception e) {
										}
									}
								});
							}else{
								playCurrentRadio(radioId,trackId,title);
							}
						}catch (Exception e) {
							LhbApplication.getInstance().hideBuffProgressBar();
							if(trackId < 0){
								msg = "《"+ title + "》是对方的本地音乐，不能点播~";
							}else{
								msg = "网络不给力，请稍候再试~";
							}
							mHandler.post(showMessage);
						}
					}
				}.start();
			}
		}catch(Exception e){
			LogUtil.e("",  "", e); 
		}
	}
	
	/**
	 * Reads msg when it runs, not when it is posted, so msg must be assigned before the post; a
	 * later failure overwrites it.
	 */
	Runnable showMessage = new Runnable (){
		@Override
		public void run() {
			try {
				Toast.makeText(BumpActivity.this, "失败: "+msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("",  "", e); 
			}
		}
	};
	
	/**
	 * Builds the bump request on the calling thread. It stamps the current time, cell id and IP
	 * and, when the player has a radio with a playlist, the radio id and the selected track's
	 * title, singer, small image and id. When nothing is loaded, it sends empty strings and music
	 * id 0.
	 */
	private BumpReq initBumpReq() {
		BumpReq req = new BumpReq();
		req.setEndTime(System.currentTimeMillis());
		req.setCellId(HardwareInfo.getCellId(this));
		req.setClientIP(HardwareInfo.getIPAddress());
		
		if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null && 
				LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList() != null ){
			
			req.setRadioId(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId());
			PlayListItem currentSong = LhbApplication
					.getInstance().getPlayerEngineInterface().getRadioInfo()
					.getPlayList().getSelectedTrack();
			String musicName = currentSong.getTitle();
			String singer = currentSong.getCreator();
			String imageUrl = currentSong.getSmallImageUrl();
			int musicId = currentSong.getTrackId();
			req.setImageUrl(imageUrl);
			req.setMusicId(musicId);
			req.setMusicName(musicName);
			req.setSinger(singer);
		}else{
			req.setImageUrl("");
			req.setMusicId(0);
			req.setMusicName("");
			req.setSinger("");
		}
		
		req.setWifiAPMac(HardwareInfo.getWifiInfo(this,1));
		LogUtil.d(TAG,"BumpProcessor.getBumpReq.req="+req.getClientIP());
		return req;
	}
	
	/**
	 * Rebuilds mBumpResult from mBumpRes in server order, one ShareItem per candidate. The
	 * candidate's single image URL fills both the track's small image and the user image, which
	 * the avatar loader later reads.
	 */
	private void setResult(){
		mBumpResult = new ArrayList<ShareItem>();
		ShareItem shareItem;
		PlayListItem item;
		Candidate cand;
		for(int i=0;i<mBumpRes.getCandidate().length;i++){
			cand = mBumpRes.getCandidate()[i];
			shareItem = new ShareItem();
			item = new PlayListItem();
			item.setTrackId(cand.getMusicId());
			item.setTitle(cand.getMusicName());
			item.setCreator(cand.getSinger());
			item.setSmallImageUrl(cand.getImageUrl());
			shareItem.setItem(item);
			shareItem.setSharerId(cand.getUserId());
			shareItem.setSharerTel(cand.getPhone());
			shareItem.setDistance(cand.getDistance());
			shareItem.setUserImg(cand.getImageUrl());
			shareItem.setSharerSex(cand.getSex());
			shareItem.setRadioId(cand.getRadioId());
			
			
			// Display name order: a non-blank nick; else the contact name for the phone number,
			// looked up only from ECLAIR_MR1 on; else the user id as text. Example: nick "  ",
			// phone present but not in contacts → "12345" for user id 12345.
			String dispName = null;
			if(cand.getNick() != null && !cand.getNick().trim().equals("")){
				dispName = cand.getNick();
			}else{
				if(cand.getPhone() != null){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
						dispName = AddressBookUtil.queryNameByTel(BumpActivity.this, cand.getPhone());
					}
				}
				if(dispName == null || dispName.trim().equals("")){
					dispName = String.valueOf(cand.getUserId());
				}
			}
			shareItem.setSharerName(dispName);
			LogUtil.d(TAG,"setResult,phone="+cand.getPhone());
			mBumpResult.add(shareItem);
		}
	}
	
	// values
	private String msg;							//返回失败弹出消息
	/**
	 * Unbounded queue of state codes; setState appends, and mBumpMessage peeks at the head without
	 * removing anything.
	 */
	public static LinkedBlockingQueue<Integer> listState;	//状态队列
	
	/**
	 * Avatar bitmaps by slot index, matching mBumpResult; each loading pass replaces the whole
	 * array on a worker thread, and mShowPortrait reads it on the UI thread.
	 */
	Bitmap[] portrait = new Bitmap[3];	//头像
	
	private String TAG = "BUMP";
	
	/**
	 * Runs on the UI thread after setResult and swaps the prepare panel for the result panel. Each
	 * of the three slots is shown only when a ShareItem exists at that index, so two candidates
	 * show slots 1 and 2 and hide slot 3. Track title and play button are hidden when the track id
	 * is 0, which is what a peer sends when nothing is playing.
	 */
	Runnable mBumpSuccess = new Runnable() {

		@Override
		public void run() {
			try {
				rlPrepare.setVisibility(View.GONE);
				rlResult.setVisibility(View.VISIBLE);
				final TextView name1 = (TextView)findViewById(R.id.tvPeople1Name);
				final TextView name2 = (TextView)findViewById(R.id.tvPeople2Name);
				final TextView name3 = (TextView)findViewById(R.id.tvPeople3Name);
				final TextView title1 = (TextView)findViewById(R.id.tvPeople1TrackName);
				final TextView title2 = (TextView)findViewById(R.id.tvPeople2TrackName);
				final TextView title3 = (TextView)findViewById(R.id.tvPeople3TrackName);
				final TextView distance1 = (TextView)findViewById(R.id.tvPeople1Distance);
				final TextView distance2 = (TextView)findViewById(R.id.tvPeople2Distance);
				final TextView distance3 = (TextView)findViewById(R.id.tvPeople3Distance);
				final ImageView ivPeople1Play = (ImageView)findViewById(R.id.ivPeople1Play);
				final ImageView ivPeople2Play = (ImageView)findViewById(R.id.ivPeople2Play);
				final ImageView ivPeople3Play = (ImageView)findViewById(R.id.ivPeople3Play);
				final ImageView image1 = (ImageView)findViewById(R.id.ivPeople1Image);
				final ImageView image2 = (ImageView)findViewById(R.id.ivPeople2Image);
				final ImageView image3 = (ImageView)findViewById(R.id.ivPeople3Image);
				if(mBumpResult.size()>0&&mBumpResult.get(0)!=null){
					findViewById(R.id.rlBtnPeople1).setVisibility(View.VISIBLE);
					name1.setText(mBumpResult.get(0).getSharerName());
					if(mBumpResult.get(0).getItem().getTrackId() == 0){
						title1.setVisibility(View.GONE);
						ivPeople1Play.setVisibility(View.GONE);
					}else{
						title1.setVisibility(View.VISIBLE);
						ivPeople1Play.setVisibility(View.VISIBLE);
						title1.setText("正在听: "+mBumpResult.get(0).getItem().getTitle());
					}
					String distance = LhbApplication.getInstance().formatdDistance(mBumpResult.get(0).getDistance(),true);
					distance1.setText("距离你:"+distance);
					// Both sex branches set the same default avatar; the real image, if any,
					// arrives later through mShowPortrait.
					if("0".equals(mBumpResult.get(0).getSharerSex())){
						image1.setImageResource(R.drawable.default_avatar_sml);
					}else{
						image1.setImageResource(R.drawable.default_avatar_sml);
					}
				}else{
					findViewById(R.id.rlBtnPeople1).setVisibility(View.GONE);
				}
				if(mBumpResult.size()>1&&mBumpResult.get(1)!=null){
					findViewById(R.id.rlBtnPeople2).setVisibility(View.VISIBLE);
					name2.setText(mBumpResult.get(1).getSharerName());
					if(mBumpResult.get(1).getItem().getTrackId() == 0){
						title2.setVisibility(View.GONE);
						ivPeople2Play.setVisibility(View.GONE);
					}else{
						title2.setVisibility(View.VISIBLE);
						ivPeople2Play.setVisibility(View.VISIBLE);
						title2.setText("正在听: "+mBumpResult.get(1).getItem().getTitle());
					}
					String distance = LhbApplication.getInstance().formatdDistance(mBumpResult.get(1).getDistance(),true);
					distance2.setText("距离你:"+distance);
					if("0".equals(mBumpResult.get(1).getSharerSex())){
						image2.setImageResource(R.drawable.default_avatar_sml);
					}else{
						image2.setImageResource(R.drawable.default_avatar_sml);
					}
				}else{
					findViewById(R.id.rlBtnPeople2).setVisibility(View.GONE);
				}
				if(mBumpResult.size()>2&&mBumpResult.get(2)!=null){
					findViewById(R.id.rlBtnPeople3).setVisibility(View.VISIBLE);
					name3.setText(mBumpResult.get(2).getSharerName());
					if(mBumpResult.get(2).getItem().getTrackId() == 0){
						title3.setVisibility(View.GONE);
						ivPeople3Play.setVisibility(View.GONE);
					}else{
						title3.setVisibility(View.VISIBLE);
						ivPeople3Play.setVisibility(View.VISIBLE);
						title3.setText("正在听: "+mBumpResult.get(2).getItem().getTitle());
					}
					String distance = LhbApplication.getInstance().formatdDistance(mBumpResult.get(2).getDistance(),true);
					distance3.setText("距离你:"+distance);
					if("0".equals(mBumpResult.get(2).getSharerSex())){
						image3.setImageResource(R.drawable.default_avatar_sml);
					}else{
						image3.setImageResource(R.drawable.default_avatar_sml);
					}
				}else{
					findViewById(R.id.rlBtnPeople3).setVisibility(View.GONE);
				}
				new Thread(){
					public void run(){
						try {
							portrait = new Bitmap[3];
							for(int i=0;i<3;i++){
								if(mBumpResult.size() > i && mBumpResult.get(i).getUserImg()!=null && mBumpResult.get(i).getUserImg().contains("http://")){
									String url = mBumpResult.get(i).getUserImg();
									if(url!=null&&url.length()>0){
										try {
											String fileName = ImageUtil.getLocalImagePath(url);
											File f = new File(fileName);
											if(f.exists()){
												portrait[i]=FileUtil.getLocalAlbumImg(fileName,0);
												if(portrait[i]==null){
													f.delete();
													boolean result = ImageUtil.downloadFile(url);
													if(result){ 										
														try{
															portrait[i]=FileUtil.getLocalAlbumImg(fileName,0);
														}catch(OutOfMemoryError ooe){
															LogUtil.e(getClass().getName(),  "", ooe);
														}
													}else{
														try{
															File file = new File(fileName);
															if(file.exists()){
																file.delete();
															}
														}catch(Exception e){
															LogUtil.e(getClass().getName(),  "", e);
														}
													}
												}
											}else{
												boolean result = ImageUtil.downloadFile(url);
												if(result){ 										
													try{
														portrait[i]=FileUtil.getLocalAlbumImg(fileName,0);
													}catch(OutOfMemoryError ooe){
														LogUtil.e(getClass().getName(),  "", ooe);
													}
												}else{
													try{
														File file = new File(fileName);
														if(file.exists()){
															file.delete();
														}
													}catch(Exception e){
														LogUtil.e(getClass().getName(),  "", e);
													}
												}
											}
										} catch (Exception e) {
											LogUtil.e(getClass().getName(),  "", e);
										}catch(OutOfMemoryError ooe){
											LogUtil.e(getClass().getName(),  "", ooe);
										}
									}
								}else{
									// A non-URL, non-empty image value is parsed as an integer
									// resource id and decoded from resources; a parse or lookup
									// failure is logged and leaves the slot null.
									if(mBumpResult.size() > i && mBumpResult.get(i).getUserImg()!=null  && mBumpResult.get(i).getUserImg().length()>0){
										try {
											portrait[i] = BitmapFactory.decodeResource(getResources(), Integer.valueOf(mBumpResult.get(i).getUserImg()));
										} catch (Exception e) {
											LogUtil.e(getClass().getName(),  "", e);
										}
									}
								}
							}
							//显示头像
							mHandler.post(mShowPortrait);
						} catch (Exception e) {
							LogUtil.e(getClass().getName(),  "", e);
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),  "", e);
			}
		}
	};
	
	/**
	 * Sets only the non-null bitmaps, so a failed download keeps the default avatar. prepareSensor
	 * reuses the existing listener, and on the success path detection resumes only after this
	 * step.
	 */
	Runnable mShowPortrait = new Runnable(){

		@Override
		public void run() {
			try {
				ImageView image1 = (ImageView)findViewById(R.id.ivPeople1Image);
				ImageView image2 = (ImageView)findViewById(R.id.ivPeople2Image);
				ImageView image3 = (ImageView)findViewById(R.id.ivPeople3Image);
				if(portrait[0]!=null){
					image1.setImageBitmap(portrait[0]);
				}
				if(portrait[1]!=null){
					image2.setImageBitmap(portrait[1]);
				}
				if(portrait[2]!=null){
					image3.setImageBitmap(portrait[2]);
				}
				//图片加载完成再启动
				prepareSensor();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),  "", e);
			}
		}
		
	};
	
	Runnable mBumpFail = new Runnable(){
		
		@Override
		public void run() {
			try {
				Toast.makeText(BumpActivity.this, "碰撞无法匹配，请重新尝试", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),  "", e);
			}
		}
	};
	
	/**
	 * Logs the queue head, which is the oldest state still queued, not necessarily the one just
	 * added.
	 */
	Runnable mBumpMessage = new Runnable(){
		
		@Override
		public void run() {
			try {
				LogUtil.d(TAG,"mBumpMessage.run.BumpProcessor.state=:"+listState.peek());
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),  "", e);
			}
		}
	};
	
	/**
	 * Posted by startSensor, so the bars hide whenever detection restarts, whatever thread called
	 * it.
	 */
	Runnable invisiableProgressbar = new Runnable(){
		
		@Override
		public void run() {
			loadProgress.setVisibility(View.GONE);
			loadProgress2.setVisibility(View.GONE);
		}
	};

	/**
	 * Posted from sensorChanged when a bump is accepted, while the request is under way.
	 */
	Runnable visiableProgressbar = new Runnable(){
		
		@Override
		public void run() {
			loadProgress.setVisibility(View.VISIBLE);
			loadProgress2.setVisibility(View.VISIBLE);
			
		}
	};	
	
	/**
	 * Posted when the bump request throws IOException.
	 */
	Runnable errorRunnable = new Runnable() {
		
		@Override
		public void run() {
			ToastUtil.showMessage(BumpActivity.this, "你的网络不给力，请稍后再试");
		}
	};
	
	/**
	 * Posted for failures other than IOException and LhbException.
	 */
	Runnable exceptionRunnable = new Runnable() {
		
		@Override
		public void run() {
			ToastUtil.showMessage(BumpActivity.this, "亲，您的RP还不够高哦，请稍后再试一下");
		}
	};
	
	/**
	 * Sends the blocking bump request off the UI thread. A match queues the success state, builds
	 * the result list, posts a double vibration and the result view, and leaves the sensor off
	 * until mShowPortrait. No match, a network error, an LhbException or any other exception each
	 * post their own feedback, queue a state, wait 1500 ms and re-register the sensor.
	 * mIsLastBumpEnd becomes true on every exit.
	 */
	class ThreadRequestBump extends Thread {
		private BumpReq req;

		public ThreadRequestBump(BumpReq req) {
			this.req = req;
		}

		@Override
		public void run() {
			try {
				mBumpRes = mBumpApi.requestBump(req);
				boolean bump = analyBumpRes(mBumpRes);
				if(bump){
					setState(BumpConstant.STATE_BUMP_VARIFY_SUCCESS);
					setResult();
					// VibrateThread is posted as a Runnable, so its run() executes on the main
					// thread instead of starting a new thread.
					mHandler.post(new VibrateThread(VibrateThread.TYPE_TWICE));
					mHandler.post(mBumpSuccess);
				}else{
					setState(BumpConstant.STATE_BUMP_VARIFY_FAILED);
					try{
						Thread.sleep(1500);
					}catch(Exception e){
						LogUtil.e(getClass().getName(),  "", e);
					}
					startSensor();
				}
				mIsLastBumpEnd = true;
			} catch (IOException e) {
				mHandler.post(errorRunnable);
				setState(BumpConstant.STATE_NETWORK_FAILED);
				try{
					Thread.sleep(1500);
				}catch(Exception ex){
					LogUtil.e(getClass().getName(),  "", ex);
				}
				startSensor();
				mIsLastBumpEnd = true;
			} catch(final LhbException le){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtil.showMessage(BumpActivity.this, le.getDesc());
					}
				});
				setState(BumpConstant.STATE_EXCEPTION);
				try{
					Thread.sleep(1500);
				}catch(Exception ex){
					LogUtil.e(getClass().getName(),  "", ex);
				}
				startSensor();
				mIsLastBumpEnd = true;
			}catch(Exception e){
				mHandler.post(exceptionRunnable);
				setState(BumpConstant.STATE_EXCEPTION);
				try{
					Thread.sleep(1500);
				}catch(Exception ex){
					LogUtil.e(getClass().getName(),  "", ex);
				}
				startSensor();
				mIsLastBumpEnd = true;
			}
		}
	}

	/**
	 * Returns true only when the response is non-null, its bumpId is positive and its candidate
	 * array is non-null; an empty array still counts, and mBumpSuccess then hides all three slots.
	 * Example: bumpId 0 → false, with the id written to the debug log.
	 */
	private boolean analyBumpRes(BumpRes tmpBumpRes) {
		boolean bump = false;
		if (tmpBumpRes != null) {
			StringBuilder sb = new StringBuilder();
			int miBumpId;
			if (tmpBumpRes.getBumpId() > 0) {
				miBumpId = tmpBumpRes.getBumpId();
				sb.append("bumpId=").append(miBumpId);

				if (tmpBumpRes.getCandidate() != null) {
					sb.append(getCandidates(tmpBumpRes.getCandidate()));
					bump = true;
				}

			} else {
				sb.append("handleBumpRes,Exception!bumpid error.bumpid="+tmpBumpRes.getBumpId());
			}
			LogUtil.d(TAG,"handleBumpRes:"+ sb.toString());

		} else {
			LogUtil.d(TAG,"handleBumpRes,BumpRes is null.");
		}
		return bump;
	}

	/**
	 * Builds one debug line per candidate, with the phone included only when present.
	 */
	private StringBuilder getCandidates(Candidate[] candidates) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < candidates.length; i++) {
			Candidate cand = candidates[i];
			sb.append("No." + i + ",");
			sb.append("bumpId=").append(cand.getBumpId());
			if (cand.getPhone() != null) {
				sb.append(", phone=").append(cand.getPhone());
			}
			sb.append(", musicId=").append(cand.getMusicId());
			sb.append(", title=").append(cand.getMusicName());
			sb.append(", singer=").append(cand.getSinger());
			sb.append(", imageUrl=").append(cand.getImageUrl());
		}
		return sb;
	}
	

	/**
	 * Called from sensorChanged after the sensor is unregistered. It queues the detected and
	 * verifying states, builds the request and starts the worker. If building the request throws,
	 * the in-flight flag is cleared and the sensor restarted so detection is not left off.
	 */
	private void varifyBump() {
		try {
			setState(BumpConstant.STATE_BUMP_DETECTED);
			BumpReq bumpReq = initBumpReq();
			setState(BumpConstant.STATE_BUMP_VARIFYING);
			(new ThreadRequestBump(bumpReq)).start();
			LogUtil.d(TAG,"threadRequestBump running.");
		} catch (Exception e) {
			mIsLastBumpEnd = true;
			startSensor();
			LogUtil.e("",  "", e); 
		}
	}
	
	/**
	 * Haptic feedback, selected by type: a 100 ms pulse when a bump is accepted, and a two-pulse
	 * pattern on a match.
	 */
	class VibrateThread extends Thread {
		private int mType = -1;
		public static final int TYPE_SHORT = 1;
		public static final int TYPE_TWICE = 2;

		VibrateThread(int type) {
			this.mType = type;
		}

		@Override
		public void run() {
			// 1.get Vibrator
			Vibrator vibrator = (Vibrator) BumpActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
			switch (mType) {
			case TYPE_SHORT:
				// 2.vibration once
				vibrator.vibrate(100);
				break;
			case TYPE_TWICE:
				// 2.vibration twice
				long[] pattern = { 100, 100, 100, 350 };
				vibrator.vibrate(pattern, -1);
				break;
			default:
				LogUtil.d(TAG,"BumpProcessor.mVibrate.error type="+mType);
				break;
			}
		}
	}
	
	/**
	 * Created once, by prepareSensor, and reused by every register and unregister call.
	 */
	private SensorEventListener mSel ;

	private Handler mHandler;	
	
	private LinearLayout rlPrepare;
	private RelativeLayout rlResult;

	private BumpDetector mBumpDetector;
	/**
	 * Sensor timestamp of the last accepted bump, starting at 0; sensorChanged also synchronizes
	 * on it.
	 */
	private Long lastBumpActionTime = new Long(0);
	/**
	 * False while a bump request is in flight; ThreadRequestBump and varifyBump's failure path set
	 * it back to true.
	 */
	boolean mIsLastBumpEnd = true;
	/**
	 * Volatile because onStop and onResume write it on the main thread while startSensor also
	 * reads it on worker threads.
	 */
	private volatile boolean mStopped = false;
	
	private BumpRes mBumpRes;
	private IBumpApi mBumpApi;

	private ArrayList<ShareItem> mBumpResult = null;
	
	private void prepareSensor() {
		if (mSel == null) {
			mSel = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					sensorChanged(e);
				}
				public void onAccuracyChanged(Sensor s,	int accuracy) {
					
				}
			};
		}
		startSensor();
	}


	/**
	 * Accepts a bump only when the detector reports one, the event timestamp is more than
	 * 2,250,000 after the last accepted one, and no request is pending. Example: with last 0, an
	 * event at 5,000,000 passes; one 1,000,000 after an accepted bump is ignored. On acceptance it
	 * clears the flag, queues vibration and progress, unregisters, verifies, then records the
	 * timestamp.
	 */
	private synchronized void sensorChanged(SensorEvent e) {
		if (mBumpDetector.isBumpAction(e)) {
			boolean isTimeEnough = false;
			synchronized(lastBumpActionTime){
				isTimeEnough = (e.timestamp - lastBumpActionTime) > 2250000L;
				LogUtil.d(TAG,"BumpProcessor.prepareSensor:isTimeEnough="
										+ isTimeEnough + ",isLastBumpOk="+ mIsLastBumpEnd);
				if (isTimeEnough && mIsLastBumpEnd) {
					mIsLastBumpEnd = false;
					mHandler.post(new VibrateThread(VibrateThread.TYPE_SHORT));
					mHandler.post(visiableProgressbar);
					stopSensor();
					varifyBump();
					lastBumpActionTime = e.timestamp;
				}
			}
		}
	}


	/**
	 * Registers at SENSOR_DELAY_GAME unless the screen is stopped, and queues state 40, or -1 if no listener exists yet. The
	 * progress bars are hidden in either case.
	 */
	private boolean startSensor() {
		LogUtil.d(TAG,"start sensor.");
		boolean ret = false;
		if (mSel != null) {
			SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// While stopped, only the state is queued; onResume registers the listener again.
			if (!mStopped) {
				ret = sensorMgr.registerListener(mSel,sensor,SensorManager.SENSOR_DELAY_GAME);
			}
			setState(BumpConstant.STATE_BUMP_DETECTING);
		} else {
			setState(BumpConstant.STATE_EXCEPTION);
		}
		mHandler.post(invisiableProgressbar);
		return ret;
	}
	
	public void stopSensor() {
		LogUtil.d(TAG,"stop sensor.");
		// With no listener created yet there is nothing to unregister, so only the log line runs.
		if (mSel != null) {
			SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorMgr.unregisterListener(mSel);
		}
	}
	
	@Override
	public void onStop() {
		// The flag is set before unregistering, so a worker that later calls startSensor cannot
		// re-register while the screen is in the background.
		mStopped = true;
		stopSensor();
		super.onStop();
	}

	@Override
	public void onResume() {
		// Also runs right after onCreate, so detection starts on every return to the foreground.
		mStopped = false;
		startSensor();
		super.onResume();
	}

	/**
	 * Callable from any thread: the state goes onto the static queue, and a log Runnable is posted
	 * to the main thread.
	 */
	private void setState(int state) {
		LogUtil.d(TAG,"BumpProcessor.setState()"+state);
		listState.add(state);
		mHandler.post(mBumpMessage);
	}

	/**
	 * Layout click handler; removal from ScreenManager's list happens later in onDestroy.
	 */
	public void goBack(View v){
		finish();
	}
	
	private ListView  resultListView;
	
	// 活动成员底层框架
	private TextView tv_midTitle;
	private ProgressBar loadProgress;
	private ProgressBar loadProgress2;
	
	/**
	 * Released and cleared in onDestroy when set.
	 */
	private ShareDialogAdapter simpleAdapter;
}
