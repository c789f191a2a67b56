/*
 * Static helpers that turn UI events (AdvItem clicks, web tab taps, quit and network prompts,
 * recharge) into intents, dialogs and player calls on the LhbApplication singleton.
 * processAdvClick dispatches on the item's action type. Its radio and track paths may first
 * confirm ending a live broadcast, then fetch info on a new thread, drive the player engine and
 * open LhbPlayerActivity. Those threads share msgActivity, which processAdvClick sets, and msg,
 * which they fill from an LhbException before posting showMessage to mHandler for a long toast.
 * showQuitDialog leads to safeQuit, which tears down playback, services and state before killing
 * the process; the rest are small layout and formatting helpers.
 */
package com.lanvaro.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.f;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.WebviewItem;
import com.lanvaro.service.DownloadService2;
import com.lanvaro.service.PlayerService;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityUtil {
	/**
	 * Created when the class is first initialized, so it posts to that thread's looper; the
	 * playback threads post showMessage here rather than making a toast on the worker thread.
	 */
	public static Handler mHandler = new Handler();

	public static boolean isProcessTabClick = false;
	public static boolean isProcessTopTabClick = false;
	private static final String TAG = "ActivityUtil";

	/**
	 * 布局容器控件高度，目前固定返回0
	 * @param context
	 * @return
	 */
	public static int getContainerHeight(Activity context){
		int containerHeight = 0;
		return containerHeight;
	}
	
	/**
	 * 获取内容区域高度（屏幕显示高度）
	 * @param context
	 * @return
	 */
	public static int getContentHeight(Activity context){
		return LhbApplication.getInstance().getDisplayHeight();
	}
	
	/**
	 * 处理网页Tab跳转
	 * @param webViewItem
	 */
	public static void processWebViewForward(WebviewItem webViewItem , Activity activity) {
		try {
			// A null item, or one with an empty target, starts nothing; the title and url extras
			// are added only when a target is present.
			if (webViewItem != null) {
				String target = webViewItem.getTarget();
				String title = webViewItem.getTitle();
				String url = webViewItem.getUrl();
				if(target!=null && target.length()>0){
					// The target string becomes the data URI, so the system picks an activity that
					// handles its scheme; the url extra is the server base from LhbApplication
					// followed by the relative path.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(target));
					if(title!=null && title.length()>0){
						intent.putExtra("title", "邀请好友");
					}
					if(url!=null && url.length()>0){
						intent.putExtra("url", LhbApplication.getInstance().getServer()+url);
					}
					activity.startActivity(intent);
				}
			}
		} catch (Exception e) {
			// Any failure, such as no activity matching the URI, is only logged at debug level.
			LogUtil.d(TAG, "", e);
		}
	}
	
	/**
	 * Shared by the playback threads and showMessage: processAdvClick sets msgActivity before any
	 * thread starts, and a thread sets msg just before posting, so a later click can replace both
	 * while a toast is still pending.
	 */
	private static String msg;
	private static Activity msgActivity;
	/**
	 * Reads whatever msg and msgActivity hold at the moment it runs on mHandler's thread, not at
	 * the moment it was posted.
	 */
	static Runnable showMessage = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(msgActivity, msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}

	};
	
	/**
	 * 处理广告点击事件
	 * @param advItem
	 */
	public static void processAdvClick(AdvItem advItem , final Activity mActivity) {
		// A null item is ignored; msgActivity is set before the switch so playRadio and playTrack,
		// which run later on their own threads, have an activity to start LhbPlayerActivity from.
		if (advItem != null) {
			msgActivity = mActivity;
			try {
				// 1 opens a web page, 2 a radio, 3 a single track, 4 an activity in
				// com.lanvaro.activity, 6 an update check and 7 a login prompt. Any other value, 5
				// included, does nothing.
				switch(advItem.getActionType()){
				case 1:
					//打开网页
					try {
						Intent advIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(advItem.getTarget()));
						mActivity.startActivity(advIntent);
						// The report is sent only after startActivity returns, so a failed launch
						// is logged but not reported.
						LhbApplication.getInstance().report("RelativeLayout", advItem.getTarget());
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
					break;
				case 2:
					// While a live broadcast is on, the user must confirm ending it first;
					// cancelling leaves both the live and the radio as they were.
					if(LhbApplication.getInstance().isLiving()){
						EndLiveAndPlayRadio(mActivity, advItem);
					}else{
						//打开频道
						playRadio(advItem);	
					}
					break;
				case 3:
					if(LhbApplication.getInstance().isLiving()){
						EndLiveAndPlayTrack(mActivity, advItem);
					}else{
						//打开单曲
						playTrack(advItem);
					}
					break;
				case 4:
					//打开com.lhb.activity下的Activity，目标格式：类名|参数名==值;参数名==值
					try{
						// For example, "LhbPlayerActivity|radioId==123;from==adv" opens
						// com.lanvaro.activity.LhbPlayerActivity with radioId "123", isLiveFromIndex
						// true and from "adv". Pairs without "==" are skipped.
						String[] activitySegments = advItem.getTarget().split("\\|");
						String[] parameterNameAndValues = null;
						// Without a '|' there are no parameters, and the intent carries only the
						// class name.
						if(activitySegments.length>1){
							parameterNameAndValues = activitySegments[1].split(";");
						}
						String activityName = "com.lanvaro.activity."+activitySegments[0];
							Intent intent = new Intent();
							intent.setClassName(mActivity.getApplicationContext(), activityName);
		
							if (parameterNameAndValues != null
									&& parameterNameAndValues.length > 0) {
								for (int i = 0; i < parameterNameAndValues.length; i++) {
									String[] parameterItem = parameterNameAndValues[i].split("==");
									if(parameterItem.length>1){
										// radioId is the only key with typed handling: for
										// LhbPlayerActivity (matched ignoring case) it stays a
										// string plus the isLiveFromIndex flag, and for every
										// other activity it becomes an Integer, so a non-numeric
										// value throws NumberFormatException and nothing is
										// started.
										if (parameterItem[0].equals("radioId")) {
											if(activitySegments[0].equalsIgnoreCase("LhbPlayerActivity")){
												//LhbPlayerActivity的radioId以字符串传递
												intent.putExtra(parameterItem[0],
														parameterItem[1]);
												intent.putExtra("isLiveFromIndex", true);
											}else{
												intent.putExtra(parameterItem[0],
														Integer.valueOf(parameterItem[1]));
											}
										} else {
											intent.putExtra(parameterItem[0],
													parameterItem[1]);
										}
									}
								}
							}
							// overridePendingTransition(0,0) right after starting turns off the
							// window animation; an unknown class name throws here and lands in the
							// catch below, skipping the report.
							mActivity.startActivity(intent);
							mActivity.overridePendingTransition(0,0);
							LhbApplication.getInstance().report("RelativeLayout", advItem.getTarget());
						
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}

					break;
				case 6:
					LhbApplication.getInstance().processUpdate();
					break;
				case 7:
					// The prompt appears when either check fails; the negative button is the one
					// that goes to login, and the positive one only dismisses.
					if (!LoginCheckUtil.isRegisterUser()
							|| !LoginCheckUtil.isOtherCountLoginUser()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setTitle("要先登录哦").setMessage(
								"登录之后才能创建频道").setIcon(android.R.drawable.ic_dialog_info)
								.setNegativeButton("马上登录",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												LhbApplication.getInstance()
														.toLoginActivity(
																mActivity);
												mActivity.overridePendingTransition(0,0);
											}
										}).setPositiveButton("以后再说",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
					break;
				}

			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}
	}
	

	
	/**
	 * Only the confirm button acts: it ends the live and then plays the radio. Cancel just closes
	 * the dialog.
	 */
	private static void EndLiveAndPlayRadio(Context mActivity,
			final AdvItem advItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationUtil.endCurrentLive();
						playRadio(advItem);
					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();

	}

	private static void playRadio(final AdvItem advItem) {
		// The progress bar and report happen on the calling thread before any network work, so
		// they occur even if the lookup later fails.
		LhbApplication.getInstance().showBuffProgressBar();
		LhbApplication.getInstance().report("RelativeLayout",
				advItem.getTarget());
		new Thread() {
			public void run() {
				try {
					int userId = LhbApplication.getInstance().getUserId();
					// The target must be a decimal int; anything else throws
					// NumberFormatException, which the generic catch only logs, so no toast is
					// shown.
					int radioId = Integer.parseInt(advItem.getTarget());

					// Ids below 1000000000 are queried through the radio API, and larger ones
					// through the personal radio API with arguments 0, 1 and 50 and then marked
					// type 1; for example target "42" takes the first branch and "1000000005" the
					// second.
					if (radioId < 1000000000) {
						RadioInfo currentRadio = LhbApplication.getInstance()
								.getRadioApi().queryRadioInfo(userId, radioId);
						// The engine is paused before the new radio is opened, and play is called
						// only after openRadio returns.
						LhbApplication.getInstance().getPlayerEngineInterface()
								.pause();
						LhbApplication.getInstance().getPlayerEngineInterface()
								.openRadio(currentRadio);
						LhbApplication.getInstance().getPlayerEngineInterface()
								.play();
					} else {
						RadioInfo personalRadioInfo = LhbApplication
								.getInstance().getPersonalRadioApi()
								.queryRadioInfo(userId, radioId, 0, 1, 50);
						personalRadioInfo.setType(1);
						LhbApplication.getInstance().getPlayerEngineInterface()
								.pause();
						LhbApplication.getInstance().getPlayerEngineInterface()
								.openRadio(personalRadioInfo);
						LhbApplication.getInstance().getPlayerEngineInterface()
								.play();
					}

					Intent intent = new Intent();
					// Started from this worker thread using the shared msgActivity, which must
					// already have been set by processAdvClick.
					intent.setClass(msgActivity, LhbPlayerActivity.class);
					msgActivity.startActivity(intent);
					msgActivity.overridePendingTransition(0,0);
				} catch (LhbException e) {
					// LhbException carries a user-facing description, which is shown as a long
					// toast through mHandler.
					msg = e.getDesc();
					mHandler.post(showMessage);
				} catch (final Exception e) {
					LogUtil.e("", "", e);
				}
			};
		}.start();
	}

	/**
	 * Same confirmation flow as EndLiveAndPlayRadio, except that confirming plays a single track.
	 */
	private static void EndLiveAndPlayTrack(Context mActivity,
			final AdvItem advItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationUtil.endCurrentLive();
						playTrack(advItem);
					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();

	}

	private static void playTrack(final AdvItem advItem) {
		LhbApplication.getInstance().showBuffProgressBar();
		LhbApplication.getInstance().report("RelativeLayout",
				advItem.getTarget());
		new Thread() {
			public void run() {
				try {
					int userId = LhbApplication.getInstance().getUserId();
					// Parsed the same way as a radio id; with a non-numeric target nothing is
					// queried and the error is only logged.
					int trackId = Integer.parseInt(advItem.getTarget());
					PlayListItem currentPlayListItemTrack = LhbApplication
							.getInstance().getRadioApi()
							.queryTrackInfo(userId, trackId);

					LhbApplication.getInstance().getPlayerEngineInterface()
							.playSingle(currentPlayListItemTrack);
					// Runs after playSingle, so type 0 is set on the radio info the engine holds
					// once the single track is loaded.
					LhbApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo().setType(0);

					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// if it is
																	// present,
																	// then all
																	// activities
																	// on top
																	// of it
																	// will be
																	// closed
					intent.setClass(msgActivity, LhbPlayerActivity.class);
					msgActivity.startActivity(intent);
					msgActivity.overridePendingTransition(0,0);
				} catch (LhbException e) {
					msg = e.getDesc();
					mHandler.post(showMessage);
				} catch (final Exception e) {
					LogUtil.e("", "", e);
				}

			};
		}.start();
	}
	
	

	static class DetectThread extends Thread {
		public DetectThread() {
			
		}
		@Override
		public void run() {
			String traceName = "";
			try {
				Time t = new Time("GMT+8");
				t.setToNow();
				int date = t.year * 10000 + t.month * 100 + t.monthDay;
				// Fields are packed as decimal digits; for example 9:05:07 gives 9*10000 + 5*100 +
				// 7 = 90507, so the hour carries no leading zero.
				int time = t.hour * 10000 + t.minute * 100 + t.second;
				String timeString = date + "-" + time;
				
				traceName = "activities-" + timeString + ".txt";

				StringBuilder sb = new StringBuilder();
				// The file goes under the Temp folder of LhbConstant.BASE_PATH; an I/O error, such
				// as a missing folder, is logged at debug level.
				File tracefile = new File(LhbConstant.BASE_PATH
						+ "Temp/", traceName);
				FileOutputStream traceStream = new FileOutputStream(tracefile);
				traceStream.write(sb.toString().getBytes());
				traceStream.flush();
				traceStream.close();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	
	/**退出确认对话框*/
	public static void showQuitDialog(final Activity activity) {
		try {
			// There are three choices: quit runs safeQuit, the neutral button sends the user to
			// the home screen while the process and its services keep running, and cancel just
			// closes the dialog.
			new AlertDialog.Builder(activity)
					.setTitle("警告")
					.setMessage("您是否确定退出？")
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
							        safeQuit(activity);
								}
							})
					.setNeutralButton("后台播放", new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent MyIntent = new Intent(Intent.ACTION_MAIN);   
				            MyIntent.addCategory(Intent.CATEGORY_HOME);
				            activity.startActivity(MyIntent);
						}
					})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
							.show();
					
		} catch (final Exception e) {
			LogUtil.d(TAG, "", e);
		} catch (final OutOfMemoryError e) {
			LogUtil.d(TAG, "", e);
		}
	}
	
	/**安全模式退出*/
	public static synchronized void safeQuit(Activity activity){
		// synchronized on the class, so two quit requests run one after the other; every path ends
		// by calling killProcess and System.exit.
		try {
			// The exit flag is set before anything is stopped; lastProcessorId is reset to 0 and
			// favorites are written while the database and player are still available.
			LhbApplication.getInstance().setToExit(true);
			LhbApplication.getInstance().getDatabaseInterface().addSetting("lastProcessorId", 0);
			FileUtil.writeFavoriteCache();
			
			try {
				// Playback and download shutdown are best-effort: a failure here is logged and the
				// rest of the teardown continues.
				if (LhbApplication.getInstance().getVoicePlayerInterface().isPlaying()) {
					LhbApplication.getInstance().getVoicePlayerInterface().stop();
				}
				if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					LhbApplication.getInstance().getPlayerEngineInterface().stop();
				}
				LhbApplication.getInstance().getDownloadInterface().cancelAll();
			} catch (Exception e) {
				//没关系，非主要模块
				LogUtil.d(TAG, "", e);
			}

			if (LhbApplication.getInstance().getNotificationManager() != null) {
				LhbApplication.getInstance().getNotificationManager().cancelAll();
			    //关闭通知条
			}

			//关闭播放和下载service
			Intent pi = new Intent();
			// Services are stopped by explicit class intents; the upload service is stopped only
			// when an instant upload job exists.
			pi.setClass(activity, PlayerService.class);
			activity.stopService(pi);
			Intent di = new Intent();
			di.setClass(activity, DownloadService2.class);
			activity.stopService(di);
			//在退出程序后关闭上传服务
			if (LhbApplication.getInstance().getUploadInterface()
					.getFirstInstantUploadJob() != null) {
				LhbApplication.getInstance().stopUploadingService(LhbApplication.getInstance().getUserId());
			}

		 
			//将当前的currentuser从内存中删除掉
			LhbApplication.getInstance().setUser(null);
			try {
				// Location and live shutdown have their own try, so a failure there does not skip
				// finishing the activities and killing the process.
				LhbApplication.getInstance().stopLocation();
				Intent lo = new Intent();
				lo.setClass(activity, f.class);
				activity.stopService(lo);
				//结束当前直播
				if(LhbApplication.getInstance().isLiving()){
					ApplicationUtil.endCurrentLive();
				}
			} catch (Exception e1) {
				LogUtil.d(TAG, "", e1);
			}

			// Activities are finished first, then background processes of the com.lanvaro package
			// are killed, then this process; System.exit follows in case killProcess returns.
			ScreenManager.getScreenManager().finishAll();

			final ActivityManager activityMgr = (ActivityManager) activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityMgr.killBackgroundProcesses("com.lanvaro");
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		} catch (final Exception e) {
			// If any earlier step throws, the rest of the teardown is skipped and only finishing
			// activities and killing the process are tried; if that fails as well, the process is
			// killed alone.
			LogUtil.d(TAG, "", e);
			try {
				ScreenManager.getScreenManager().finishAll();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			} catch (Exception ex) {
				LogUtil.d(TAG, "", ex);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}
	}
	
	public static void showCheckNetworkDialog(final Activity activity) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("提示");
			builder.setMessage("要创建频道要先打开网络哦");
			// The positive button only opens the system wireless settings screen; nothing here
			// waits for the user to come back.
			builder.setPositiveButton("打开网络",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							activity.startActivity(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS));
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Any exception while building or showing the dialog is swallowed without logging.
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e1) {
		}
	}
	
	
	public static String calcPopularity(int oldPopularity){
		String retStr = String.valueOf(oldPopularity);
		// Only values strictly above 100000 are shortened to whole 万 (ten thousands), rounding
		// down: 123456 gives "12万", while 100000 stays "100000".
		if(oldPopularity>100000){
			try{
				int wan = (oldPopularity/10000);
				retStr = String.valueOf(wan)+"万";
			}catch (Exception e) {
			}
		}
		return retStr;
	}
	
	/**
	 * listview的height适配
	 * @param listView
	 * @param additionalPlus
	 *            修正值
	 */
	public static void fixListViewHeight(ListView listView, int additionalPlus) {
		// 如果没有设置数据适配器，则ListView没有子项，返回。
		ListAdapter listAdapter = listView.getAdapter();
		// Without an adapter the current height is left unchanged.
		if (listAdapter != null) {
			int totalHeight = 0;
			int len = listAdapter.getCount();
			// Each row is built anew with no convertView and measured with spec 0, which is
			// UNSPECIFIED, so every row reports its natural height and costs one fresh view.
			for (int i = 0; i < len; i++) {
				// listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				// 计算子项View 的宽高
				listItem.measure(0, 0);
				// 统计所有子项的总高度
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			int lvHeight = totalHeight + (listView.getDividerHeight() * (listView.getCount() - 1)) + additionalPlus;
			if(lvHeight<0){
				params.height = 0;
			}else{
				params.height = lvHeight;
			}
			// Setting the params again makes the new height take effect in the next layout pass.
			listView.setLayoutParams(params);
		}
	}
	
	private static class updateNowPlayingImage implements Runnable {

		Activity mContext;
		Bitmap bm;

		public updateNowPlayingImage(Activity context, Bitmap bitmap) {
			mContext = context;
			bm = bitmap;
		}

		public void run() {
		}
	};
	
	
	
	public static void recharge(Context context){
		try{
			String url = LhbApplication.getInstance().getProperties().getRechargeScoreUrl();
			// The configured URL must be non-null, non-empty and not the literal text "null".
			if(url!=null && !"".equals(url) && !"null".equals(url)){
				if (LoginCheckUtil.isRegisterUser()) {
					// Only registered users get the page; their id and nickname are appended as
					// query parameters, for example base?UserId=7&nickName=x, and the result opens
					// in an app that handles ACTION_VIEW.
					url = url+"?UserId="+LhbApplication.getInstance().getUserId()+"&nickName="+LhbApplication.getInstance().getCurrentUser().getNickName();
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW"); 
					Uri Uri = android.net.Uri.parse(url); 
					intent.setData(Uri);
					context.startActivity(intent);
				}else{
					Toast.makeText(context, "请先登录再充值", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, "请求充值配置错误，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}catch(Exception ex){
			// Any failure, including a null current user, ends in a generic error toast.
			LogUtil.d(TAG, "", ex);
			Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
		}
	}
	
}
