/*
 * Shows a list of pending uploads, one row per map in the list. Each map holds display text under
 * "tvTrackNo", "tvTrackTitle" and "tvTrackCreator", plus "pi", "trackId", "uId", "progress" and
 * "processing". Every 1.5 seconds a daemon timer posts refreshStatus to the Handler, which copies
 * the processing job's progress into the matching row and redraws it. The row whose trackId
 * matches the head of the upload queue gets a pause/start button; every other row gets a delete
 * button. release() cancels the timer and pending posts and clears the context.
 */
package com.lanvaro.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.service.UploadService;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UploadingAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this with the caller's list reference, so removals made here also
	 * change the caller's list.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Extra key in the delete broadcast; the value sent is always 0.
	 */
	public final String DELETE_FLAG = "delete";
	
	public Context mContext;
	
	/**
	 * Reassigned on every getView call, so it refers to whichever row was bound last.
	 */
	ViewHolder holder = null;
	public Timer mTimer;
	public StatusTimer mStatusmer;
	public Handler mHandler = new Handler();
	public Runnable refreshStatus;
	/**
	 * Static, so the guard is shared by every adapter instance; the finally block resets it even
	 * after an exception.
	 */
	public static boolean isRefreshStatus = false;
	public UploadingAdapter(Context context, ArrayList<HashMap<String, Object>> items){
		this.refreshStatus = new Runnable() {
			
			public void run() {
				try{
					if(isRefreshStatus) 
					{
						return;
					}
					isRefreshStatus = true;
					
					// Stops at the first row whose "pi" trackId matches the processing job. If
					// that job lookup throws, the catch logs it and notifyDataSetChanged is
					// skipped for that tick.
					for (int i = 0; i < mData.size(); i++) 
					{
						PlayListItem pi = (PlayListItem) mData.get(i).get("pi");
						if(pi.getTrackId() == LhbApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob()
								.getPlayListItem().getTrackId()){
							// For example, a job at 42 sets this row's "progress" to 42, and the
							// next getView shows 42 in the progress text.
							mData.get(i).put("progress", LhbApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob().getProgress());
							System.out.println("上传进度："+mData.get(i).get("progress")+"%");
							break;
						}
					}
				
					isRefreshStatus = false;
					notifyDataSetChanged();
				}catch(Exception ex)
				{
					LogUtil.e(this.getClass().getName(), ex.getMessage());
				}
				finally
				{
					isRefreshStatus = false;
				}
			}
		};
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mData = items;
		
		if(mTimer == null){
			// A daemon timer thread does not keep the process alive on its own.
			mTimer = new Timer(true);
		}
		if(mTimer != null && mStatusmer == null){
			mStatusmer = new StatusTimer();
			// The first tick comes after 1500 ms, and later ticks repeat every 1500 ms.
			mTimer.schedule(mStatusmer, 1500, 1500);
		}
	}
	
	/**
	 * Cancelling the timer stops new posts, and removeCallbacks drops a refresh that was already
	 * queued. Clicks after this would use a null mContext.
	 */
	public void release(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
			mStatusmer = null;
		}
		mHandler.removeCallbacks(refreshStatus);
		this.mContext = null;
	}
	
	public int getCount() {
		return mData.size();
	}


	/**
	 * Does not call notifyDataSetChanged; the caller must redraw.
	 */
	public void removeItem(int position)
	{
		mData.remove(position);
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The id is the position, so ids shift when rows are removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			if (convertView == null) {
				holder = new ViewHolder();
				//得到各个控件的对象      
				convertView = mInflater.inflate(R.layout.uploaded_music_playlistitem, null);     
				holder.number = (TextView)convertView.findViewById(R.id.tvTrackNo);
				holder.title = (TextView) convertView.findViewById(R.id.tvTrackTitle);
				holder.singer = (TextView) convertView.findViewById(R.id.tvTrackCreator);
				holder.progress = (TextView) convertView.findViewById(R.id.progress);
				holder.upload = (TextView) convertView.findViewById(R.id.tv_upload);
				holder.iv_rightType = (ImageView)convertView.findViewById(R.id.iv_rightType);
				// Hidden only when the view is inflated; nothing here shows it again, so recycled
				// views stay hidden.
				holder.iv_rightType.setVisibility(View.GONE);
				
				convertView.setTag(holder);
			}else { 
				//得到缓存的视图  
				holder = (ViewHolder) convertView.getTag();  
			}
			
			
			HashMap<String, Object> appInfo = mData.get(position);  
			if (appInfo != null) {    
				// String concatenation turns a missing value into the text "null" rather than
				// throwing.
				holder.number.setText(appInfo.get("tvTrackNo") + "");
				holder.title.setText(appInfo.get("tvTrackTitle") + "");
				holder.singer.setText(appInfo.get("tvTrackCreator") + "");
				
				// Only the row matching the first queued job is treated as active. For example, if
				// the queue head has trackId 7, the row with "trackId" 7 gets pause/start and the
				// other rows get delete.
				if(LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() !=null && 
						LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getPlayListItem().getTrackId()  == ((Integer) appInfo.get("trackId"))){
					holder.upload.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setText("已上传" + appInfo.get("progress") + "%");
					// A "processing" value of 1 means uploading, so the button offers pause; 0
					// offers start.
					if(((Integer)appInfo.get("processing")).intValue() == 1){ holder.upload.setText("暂停"); } 
					else{ holder.upload.setText("开始"); }
					holder.upload.setOnClickListener(new StopListener(position));
				}else {
					holder.upload.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setText("等待上传");
					holder.upload.setText("删除");
					holder.upload.setOnClickListener(new DelUploadingMusic(position));
				}
			}   
		}catch (Exception ex) {
			LogUtil.d(this.getClass().getName(), "", ex);
		}
		return convertView;  
	}

	/**
	 * 
	 * 内部类 对每个Item中的Button监听
	 */
	class StopListener implements View.OnClickListener
	{
		/**
		 * The row index captured at bind time; onClick reads mData at that index when clicked.
		 */
		private int pos;
		
		StopListener(int pos){
			this.pos = pos;
		}

		public void onClick(View v) {
			try{
				HashMap<String, Object> appInfo = mData.get(pos);
				// Pausing applies only while this row is still the queue head. It marks both the
				// map and the job as 0 and saves the uploaded size to the database, then stops
				// UploadService.
				if(((Integer)appInfo.get("processing")).intValue() ==  1){
					if(LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() !=null && 
							LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getPlayListItem().getTrackId() == ((PlayListItem) appInfo.get("pi")).getTrackId()){
						appInfo.put("processing", 0);
						UploadJob job = LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob();
						job.setProcessingStatus((short)0);
						job.pause();
						
						UploadRecord ur = job.getmUploadRecord();
						ur.setUploadedSize(job.getUploadedSize());
						LhbApplication.getInstance().getDatabaseInterface().updateUploadRecord(ur);
						
						Toast.makeText(mContext, "暂停上传<"+appInfo.get("tvTrackTitle")+">", Toast.LENGTH_SHORT).show();
						
						Intent us = new Intent();
						us.setClass(mContext, UploadService.class);
						mContext.stopService(us);
					}
				} else {
					if(((Integer)appInfo.get("processing")).intValue() == 0){
						UploadJob job = LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob();
						// A network status of 0 is treated as no network, and a toast is shown
						// instead.
						if(LhbApplication.getInstance().getNetworkStatus() != 0){
							if(job!=null && job.getPlayListItem() !=null && job.getPlayListItem().getLocalUrl().length()>0){
								File f = new File(job.getPlayListItem().getLocalUrl());
								// When the local file is missing, the job is dropped from the
								// queue and the database and the next queued job is started. The
								// row itself stays in mData.
								if (!f.exists()){
									Toast.makeText(mContext, "找不到<"+appInfo.get("tvTrackTitle")+">文件", Toast.LENGTH_SHORT).show();
									LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue().remove(job);
									LhbApplication.getInstance().getDatabaseInterface().delUploadRecord(job.getmUploadRecord().getuId());
									if(LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null){
										LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().start();
									}
								}else if(LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() !=null && 
										LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getPlayListItem().getTrackId() == ((PlayListItem) appInfo.get("pi")).getTrackId()){
									// Resuming copies the row's progress back into the job and
									// sets dJSec from the application. It then starts
									// UploadService with the "instant_upload" action.
									appInfo.put("processing", 1);
									UploadJob uJob = LhbApplication.getInstance().getUploadInterface().getFirstInstantUploadJob();
									uJob.setProcessingStatus((short)1);
									uJob.setProgress((Integer)appInfo.get("progress"));
									uJob.getmUploadRecord().setdJSec(LhbApplication.getInstance().getUpload_djSec());
									Intent intent = new Intent(mContext, UploadService.class);
									intent.setAction("instant_upload");
									mContext.startService(intent);
									Toast.makeText(mContext, "开始上传<"+appInfo.get("tvTrackTitle")+">", Toast.LENGTH_SHORT).show();
								}
							}
							// Redraws so the button labels follow the updated "processing" value.
							notifyDataSetChanged();
						}else {
							Toast.makeText(mContext , "你的网络还没开启...", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}catch (Exception ex) {
				LogUtil.d(this.getClass().getName(), "", ex);
			}
		}
	}

	/**
	 * 
	 * 内部类 对每个Item中的Button监听
	 */
	class DelUploadingMusic implements View.OnClickListener{

		private int pos;
		DelUploadingMusic(int pos){
			this.pos = pos;
		}

		public void onClick(View v) {
			try{
				// Declared final so the dialog callback can use them after this method returns.
				final HashMap<String, Object> appInfo = mData.get(this.pos); 
				if (appInfo != null) { 
					final PlayListItem item = (PlayListItem) appInfo.get("pi"); 
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
					builder.setTitle("提示").setMessage("你确定要删除<"+item.getTitle() + ">吗？"); 
					builder.setIcon(android.R.drawable.ic_dialog_info); 
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
							try{
								// Deletion order: the database record by "uId", then the row, then
								// the queued job, then a redraw and a broadcast.
								LhbApplication.getInstance().getDatabaseInterface().delUploadRecord((Integer)appInfo.get("uId"));
								// Removes by equality, not by index, so it is unaffected by index
								// changes since binding.
								mData.remove(appInfo); 
								LhbApplication.getInstance().getUploadInterface().removeInstantUploadJob(item);
								notifyDataSetChanged();
								
								Intent in = new Intent("upload_adio_delete");
								in.putExtra(DELETE_FLAG, 0); 
								mContext.sendBroadcast(in); 
							}catch (Exception ex) {
								LogUtil.d(this.getClass().getName(), "", ex);
							}
						}
					}); 
					// Does nothing beyond the default dismissal of the dialog.
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
						}  
					}).show(); 
				} 
			}catch (Exception ex) {
				LogUtil.d(this.getClass().getName(), "", ex);
			}
		}
	}

	/**
	 * 
	 * 定时执行
	 */
	public class StatusTimer extends TimerTask { 
		/**
		 * Runs on the timer thread. Posting to mHandler moves the refresh onto the Handler's
		 * thread, where notifyDataSetChanged may update views.
		 */
		public void run(){
			mHandler.post(refreshStatus);
		} 

	} 

	/**
	 * Caches the row's child views in the view tag so findViewById runs only once per inflated
	 * view.
	 */
	public final class ViewHolder { 
		TextView number;
		TextView title;
		TextView singer;
		TextView progress;
		TextView upload;
		ImageView iv_rightType;
	}
}
