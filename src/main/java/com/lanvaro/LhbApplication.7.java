package com.lanvaro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanvaro.activity.LoginActivity;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.model.User;
import com.lanvaro.service.UploadService;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LhbApplication extends Application {

	/**
	 * 表示用户暂停操作这样场景的暂停
	 */
	private boolean userPaused = false;

	private int newActionCount = 0;
	
	private int unReadMessageCount = 0;

	private AlertDialog messageDialog;

	private ArrayList<com.lanvaro.model.Message> mDialogMessages;// showMessageDialog相关

	/**
	 * 编辑电台时用到的数据
	 */
	private ArrayList<PlayListItem> editChannelPlayList;
	private ArrayList<PlayListItem> editChannelSearchMusicList;
	private String editChannelSearchText;
	private int editChannelSearchPage;
	private int editChannelSearchSelectedPos;
	private boolean isEditChannelChanged = false;
	
	private String upload_djSec;
	private RadioInfo tempRadioInfo;

	// 礼物列表
	private ArrayList<HashMap<String, Object>> giftList;
	private ArrayList<UploadRecord> ur = null;

	private int playerClickTimes;
	private boolean isVibrator;
	
	private LocationClient mLocClient;
	
	private int chartingUserId;

	String ErrMsg = "";
	Runnable addMusicFailed = new Runnable() {
		public void run() {
			try {
				// This reads the shared ErrMsg and mAddCurrentMusic2RadioContext, so both must be
				// set before this runnable is posted.
				Toast.makeText(mAddCurrentMusic2RadioContext, ErrMsg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Context mAddCurrentMusic2RadioContext;

	private void processFavClick(final int position, final int trackId) {
		try {
			final ArrayList<RadioInfo> radioList = getInstance().getPersonalRadioList();
			// The index one past the last radio is the "create new channel" entry. An empty
			// otherCountId setting means the user is unregistered, so they are asked to register
			// instead.
			if (position == radioList.size()) {
				if ("".equals(getInstance().getDatabaseInterface().queryStringSetting(
						"otherCountId"))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mAddCurrentMusic2RadioContext);
					builder.setTitle("提示")
							.setMessage("您还不是注册用户哦，只有注册用户才能创建自己的个人频道，赶紧注册一个帐号吧");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(
							"马上注册",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getInstance().toLoginActivity(mAddCurrentMusic2RadioContext);
								}

							});
					builder.setNegativeButton("以后再说",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							});
					builder.show();
				} else {
					addNewRadio(trackId);
				}
			} else if (position >= 0 && position <= radioList.size()) {

				// The network call runs off the calling thread. Results come back through
				// mHandler, and ErrMsg is set just before addMusicFailed is posted. A result below
				// zero posts nothing.
				Thread t = new Thread() {
					public void run() {
						int result;
						try {
							int radioId = radioList.get(position).getRadioId();
							
							result = getInstance().getPersonalRadioApi().addMusicToRadio(
									getInstance().getUserId(), radioId, trackId);
							if (result >= 0) {
								mHandler.post(addMusicSuccess);
							}
						} catch (LhbException e) {
							ErrMsg = e.getDesc();
							mHandler.post(addMusicFailed);
							LogUtil.e(getClass().getName(), "", e);
						} catch (Exception e) {
							ErrMsg = "添加歌曲失败";
							mHandler.post(addMusicFailed);
							LogUtil.e(getClass().getName(), "", e);
						}
					}

				};
				t.start();
			} else {
				ErrMsg = "添加歌曲失败";
				mHandler.post(addMusicFailed);
			}
		} catch (Exception e) {
			ErrMsg = "添加歌曲失败";
			mHandler.post(addMusicFailed);
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	private void newFansNotify(com.lanvaro.model.Message m) {
	}

	private void newActionNotify(com.lanvaro.model.Message m) {
		try {
			// Turning the setting off resets the counter. With the setting on, a null message
			// changes nothing.
			if (!getDatabaseInterface().queryBooleanSetting(
					"dynamic_notice_setting")) {
				newActionCount = 0;
			} else if (m != null) {
				String extended = m.getExtended();
				JSONObject exobj = new JSONObject(extended);
				int action = exobj.getInt("action");
				// The counter grows by the "action" value from the extended JSON, not by one per
				// message.
				newActionCount += action;

				Intent intent = new Intent("refresh_action_count");
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	public void showMessageDialog() {
		try {
			if (mDialogMessages == null || mDialogMessages.size() == 0) {
				return;
			}
			for (int i = 0; i < mDialogMessages.size(); i++) {
				final com.lanvaro.model.Message msg = mDialogMessages.get(i);
				// Only one dialog is shown at a time. Once show() runs, isShowing() is true, so
				// the rest of the loop does nothing. Each call therefore removes and shows at most
				// one queued message, and the rest stay in mDialogMessages for later calls.
				if (messageDialog == null || !messageDialog.isShowing()) {
					mDialogMessages.remove(i);
					AlertDialog.Builder builder = new AlertDialog.Builder(ScreenManager
							.getScreenManager().getCurrentActivity());
					builder.setTitle("提示");
					builder.setMessage(msg.getContent());
					builder.setPositiveButton("好的",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The message's extended JSON must carry tType, content,
									// target and cType. A missing key throws, which is logged, and
									// no action is taken.
									try {
										String str = msg.getExtended();
										JSONObject advObj = new JSONObject(str);
										AdvItem item = new AdvItem();
										item.setActionType(advObj.getInt("tType"));
										item.setImageUrl(advObj
												.getString("content"));
										item.setTarget(advObj
												.getString("target"));
										item.setTargetType(advObj
												.getInt("cType"));
										ActivityUtil
												.processAdvClick(
														item,
														ScreenManager
																.getScreenManager()
																.getCurrentActivity());
									} catch (Exception e) {
										LogUtil.e("", "", e);
									}
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					messageDialog = builder.create();
					messageDialog.show();
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	private void newCommentNotify(com.lanvaro.model.Message m) {
	}


	public ArrayList<PlayListItem> getEditChannelPlayList() {
		return editChannelPlayList;
	}

	public void setEditChannelPlayList(
			ArrayList<PlayListItem> editChannelPlayList) {
		this.editChannelPlayList = editChannelPlayList;
	}

	public ArrayList<HashMap<String, Object>> getGiftList() {
		// The list is created lazily. After clearGiftList() the next call returns a fresh empty
		// list.
		if (giftList == null) {
			giftList = new ArrayList<HashMap<String, Object>>();

		}
		return giftList;
	}

	public void clearGiftList() {
		if (giftList != null) {
			giftList.clear();
			giftList = null;
		}
	}

	/**
	 * This clears only the search state. The edited playlist, selection position and change flag
	 * are kept.
	 */
	public void clearEditChannelStoredData() {
		if (editChannelSearchMusicList != null) {
			editChannelSearchMusicList.clear();
			editChannelSearchMusicList = null;
		}

		editChannelSearchText = "";
		editChannelSearchPage = 0;
	}

	public void clearTempEditRadioData() {
		if (editChannelPlayList != null) {
			editChannelPlayList.clear();
			editChannelPlayList = null;
		}

		if (editChannelSearchMusicList != null) {
			editChannelSearchMusicList.clear();
			editChannelSearchMusicList = null;
		}

		editChannelSearchText = "";
		editChannelSearchPage = 0;
		isEditChannelChanged = false;
		tempRadioInfo = null;
	}

	/**
	 * This returns true even when the list is null or the item is absent. Only an exception gives
	 * false.
	 */
	public boolean removeFromEditChannelPlayList(PlayListItem pl) {
		try {
			if (editChannelPlayList != null) {
				int index = editChannelPlayList.indexOf(pl);
				if (index != -1) {
					editChannelPlayList.remove(index);
				}
			}
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	/**
	 * A null list or an out-of-range index ends up in the catch and returns false.
	 */
	public boolean removeFromEditChannelPlayList(int index) {
		try {
			editChannelPlayList.remove(index);
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	public boolean addToEditChannelPlayList(PlayListItem pl) {
		try {
			if (editChannelPlayList == null) {
				editChannelPlayList = new ArrayList<PlayListItem>();
			}

			editChannelPlayList.add(pl);
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	public boolean addToEditChannelPlayList(PlayListItem pl,
			int insertPosition) {
		try {
			if (editChannelPlayList == null) {
				editChannelPlayList = new ArrayList<PlayListItem>();
			}

			// The position is clamped. For example, with 3 items, -2 inserts at index 0 and 7
			// appends at index 3.
			if (insertPosition < 0) {
				editChannelPlayList.add(0, pl);
			} else if (insertPosition >= editChannelPlayList.size()) {
				editChannelPlayList.add(pl);
			} else {
				editChannelPlayList.add(insertPosition, pl);
			}
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	public String getEditChannelSearchText() {
		return editChannelSearchText;
	}

	public void setEditChannelSearchText(String editChannelSearchText) {
		this.editChannelSearchText = editChannelSearchText;
	}

	public ArrayList<PlayListItem> getEditChannelSearchMusicList() {
		return editChannelSearchMusicList;
	}

	public void setEditChannelSearchMusicList(
			ArrayList<PlayListItem> editChannelSearchMusicList) {
		this.editChannelSearchMusicList = editChannelSearchMusicList;
	}

	public int getEditChannelSearchPage() {
		return editChannelSearchPage;
	}

	public void setEditChannelSearchPage(int editChannelSearchPage) {
		this.editChannelSearchPage = editChannelSearchPage;
	}

	/**
	 * This creates the object lazily, so callers never get null.
	 */
	public RadioInfo getTempRadioInfo() {
		if (tempRadioInfo == null) {
			tempRadioInfo = new RadioInfo();
		}
		return tempRadioInfo;
	}

	public void setTempRadioInfo(RadioInfo tempRadioInfo) {
		this.tempRadioInfo = tempRadioInfo;
	}

	public void copyPlayListToTempRadioInfo() {
		PlayList pl = getTempRadioInfo().getPlayList();
		if (pl == null) {
			pl = new PlayList();
		}
		// An existing PlayList is reused and emptied, not replaced.
		if (pl.getItems() != null) {
			pl.getItems().clear();
		}
		if (editChannelPlayList != null) {
			for (PlayListItem item : editChannelPlayList) {
				pl.addItem(item);
			}
		}

		// tempRadioInfo is non-null here because getTempRadioInfo() was called above.
		tempRadioInfo.setPlayList(pl);
	}

	public void copyTempRadioToEditChannelPlayList() {
		if (editChannelPlayList == null) {
			editChannelPlayList = new ArrayList<PlayListItem>();
		}
		editChannelPlayList.clear();
		PlayList pl = getTempRadioInfo().getPlayList();

		if (pl != null) {
			// A non-null PlayList is assumed to return a non-null item list.
			for (PlayListItem item : pl.getItems()) {
				editChannelPlayList.add(item);
			}
		}

	}

	public void addImageItemToTempRadioInfo(ImageItem imageItem) {
		ArrayList<ImageItem> images = getTempRadioInfo().getImages();
		if (images == null) {
			images = new ArrayList<ImageItem>();
		}
		images.add(imageItem);
		tempRadioInfo.setImages(images);
	}

	public void addImageResourceToTempRadioInfo(int position) {
		ArrayList<ImageItem> images = getTempRadioInfo().getImages();
		if (images == null) {
			images = new ArrayList<ImageItem>();
		}
		ImageItem imageItem = new ImageItem();
		// Both URLs hold position - 1 as text. For example, position 3 stores "2".
		imageItem.setBigImageUrl(String.valueOf(position - 1));
		imageItem.setSmallImageUrl(String.valueOf(position - 1));
		imageItem.setImageState("1");

		images.add(imageItem);
		tempRadioInfo.setImages(images);
	}
	
	public void recordYoulinUser(User user){
	}

	public int getEditChannelSearchSelectedPos() {
		return editChannelSearchSelectedPos;
	}

	public void setEditChannelSearchSelectedPos(int editChannelSearchSelectedPos) {
		this.editChannelSearchSelectedPos = editChannelSearchSelectedPos;
	}

	public boolean isEditChannelChanged() {
		return isEditChannelChanged;
	}

	public void setEditChannelChanged(boolean isEditChannelChanged) {
		this.isEditChannelChanged = isEditChannelChanged;
	}

	public int getPlayerClickTimes() {
		return playerClickTimes;
	}

	public void setPlayerClickTimes(int playerClickTimes) {
		this.playerClickTimes = playerClickTimes;
	}

	public boolean isUserPaused() {
		return userPaused;
	}

	public void setUserPaused(boolean userPaused) {
		this.userPaused = userPaused;
	}

	public int getUnReadMessageCount() {
		return unReadMessageCount;
	}

	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}

	public void initAdvList() {
		try {
			ArrayList<AdvItem> advList = getInstance().getSystemApi()
					.queryAdvs(getInstance().getUserId());

			if (advList != null && advList.size() > 0) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < advList.size(); i++) {
					String url = advList.get(i).getImageUrl();
					String path = LhbConstant.BASE_PATH + "Temp/";
					// The cache file name is the last URL path segment plus the temp suffix.
					// Adverts that share that segment share one file.
					String fileName = url.substring(url.lastIndexOf("/") + 1)
							+ LhbConstant.TEMP_IMAGE_SUFFIX;
					JSONObject jsonObj = advList.get(i).toJSONObject();
					// Type 5 adverts are stored without downloading any image.
					if (advList.get(i).getActionType() == 5) {
						array.put(advList.get(i).toJSONObject());
						continue;
					} else if (advList.get(i).getActionType() == 4) {
						// Type 4 adverts get ShowUrl, X and Y only when a non-empty show URL
						// exists.
						if (advList.get(i).getShowUrl() != null
								&& advList.get(i).getShowUrl().length() > 0) {
							jsonObj.put("ShowUrl", advList.get(i).getShowUrl());
							jsonObj.put("X", advList.get(i).getWidth());
							jsonObj.put("Y", advList.get(i).getHeight());
						}

					}
					// 图片已缓存到本地则不再下载
					try {
						File f = new File(path + fileName);
						// An already cached image is reused and not downloaded again.
						if (f.exists()) {
							advList.get(i).setLocalImageUrl(path + fileName);
							array.put(jsonObj);
							continue;
						}
					} catch (Exception e1) {
						LogUtil.e(getClass().getName(), "", e1);
					}

					boolean result = HttpRequest.downloadFile(path, fileName, url);

					if (result) {
						array.put(jsonObj);
					} else {
						// A failed download deletes any partial file and leaves the advert out of
						// the saved array.
						try {
							File f = new File(path + fileName);
							if (f.exists()) {
								f.delete();
							}
						} catch (Exception e){
							LogUtil.e(getClass().getName(), "", e);
						}
					}
				}
				// prevAdv is overwritten only when the server returned at least one advert. An
				// empty or null list keeps the previous value.
				getInstance().getDatabaseInterface().addSetting("prevAdv",
						array.toString());
				sendBroadcast(new Intent("refresh_advs"));

			}

		} catch (LhbException e) {
			LogUtil.e("", "", e);
		} catch (IOException e) {
			LogUtil.e("", "", e);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}


	public void showWebViewDialog(final String url,final int x,final int y){
	}
	
	public void whenLoginShowFollowerTips(final String tip){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getInstance(), tip, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	public boolean isVibrator() {
		return isVibrator;
	}

	public void setVibrator(boolean isVibrator) {
		this.isVibrator = isVibrator;
	}
	

	private void setLocationOption(){
		try {
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(false);//是否打开GPS
			option.setCoorType("bd09ll");//返回百度经纬度坐标
			option.setPriority(2);//设置定位优先级
			option.setProdName("laihb"); //设置产品线名称
			// The scan interval is 3*60*1000 = 180000 ms, which is three minutes.
			option.setScanSpan(3*60*1000);
			mLocClient.setLocOption(option);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	public void stopLocation() {
		try {
			// A client that was never started is not stopped and keeps its reference.
			if (mLocClient != null && mLocClient.isStarted()) {
				mLocClient.stop();
				mLocClient = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	public ArrayList<UploadRecord> getUploadRecordList() {
		return ur;
	}

	public void setUploadRecordList(ArrayList<UploadRecord> ur) {
		this.ur = ur;
	}

	public String getUpload_djSec() {
		return upload_djSec;
	}

	public void setUpload_djSec(String upload_djSec) {
		this.upload_djSec = upload_djSec;
	}

	public void updateUploadNumber(final int userId){
		try {
			// The cached record list is refreshed before uploading is stopped.
			ArrayList<UploadRecord> uploadList = getDatabaseInterface().queryUploadRecord();
			ur = uploadList;
			stopUploadingService(userId);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}

	}

	public void stopUploadingService(final int userId) {
		try {
			if (getInstance().getUploadInterface().getFirstInstantUploadJob() != null) {
				//如果正在上传
				UploadJob job = getInstance().getUploadInterface().getFirstInstantUploadJob();
				// The uploaded size is saved before cancelAll() so the job's progress survives the
				// cancel. The service is stopped only when a job was found.
				job.setProcessingStatus((short) 0);
				job.pause();
				UploadRecord ur = job.getmUploadRecord();
				ur.setUploadedSize(job.getUploadedSize());
				
				getInstance().getDatabaseInterface().saveUploadedSize(ur , userId);
				
				getInstance().getUploadInterface().cancelAll();
				//停止上传服务
				Intent us = new Intent();
				us.setClass(this, UploadService.class);
				stopService(us);
			}
		} catch (Exception e1) {
			// Whatever failed above, pending uploads are still cancelled.
			try {
				getInstance().getUploadInterface().cancelAll();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}

	public int getChartingUserId() {
		return chartingUserId;
	}

	public void setChartingUserId(int chartingUserId) {
		this.chartingUserId = chartingUserId;
	}
	
	//距上次调用超过5分钟时返回true，并记录本次调用时间
	public boolean isShowMusicDialog(){
		long s = System.currentTimeMillis() - sendMusicTime;
		sendMusicTime = System.currentTimeMillis();
		// The timestamp is updated on every call, even when this returns false. Calls closer
		// together than 300000 ms (5*60*1000) keep returning false. The first call returns true
		// because sendMusicTime starts at 0.
		return s >= 5*60*1000L;
	}
	
	public long sendMusicTime;

	private void showLivingWarning(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("警告")
		.setMessage("当前正在直播,进行此操作会退出直播，确定吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The live session is ended before the login screen opens.
				ApplicationUtil.endCurrentLive();
				try {
					Intent intent = new Intent();
					// NEW_TASK is required because the context may not be an Activity, such as the
					// Application itself.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context, LoginActivity.class);
					context.startActivity(intent);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(),"",e);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}

	public void toLoginActivity(Context context) {
		// While a live session is running, the user must confirm before login opens.
		if(getInstance().isLiving()){
			showLivingWarning(context);
		}else{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, LoginActivity.class);
			context.startActivity(intent);
		}
	}
}
