/*
 * Lets a DJ set up and start a live broadcast for the radio passed in through the static setRadio.
 * Tapping start runs a RequestLiveThread, which reports back to mHandler: what 0 is a failure, 1
 * carries the Live result and 11 carries an incoming comment. On a usable result,
 * startLiveActivity starts the live engine, opens LiveActivity and pauses playback. A failure with
 * code -97 may offer a client update instead: an apk is downloaded on a background thread,
 * progress is posted to the handler, and the package installer is launched when the download ends.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.live.model.CommentUser;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.RequestLiveThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The radio and liveInfo fields are static, so they outlive any one instance; radio must be set
 * before the start button is tapped, because requestLive, the handler and startLiveActivity all
 * dereference it.
 */
public class LiveSettingActivity extends AbsListViewBaseActivity {
	
	private TextView tvStartLive;
	private CheckBox cbInvite;
	private CheckBox cbPassword;
	private RelativeLayout rlPasswordEdit;
	private LinearLayout rlPasswordLine;
	private EditText etPassword;
	
	//电台信息
	private static RadioInfo radio;
	
	//待升级文件大小
	private int total = 0; 
	//已下载文件大小
	private int downloaded = 0;
	//进度框
	private ProgressDialog progress;
	/**
	 * Holds the error text of the last what=0 message, or a default text when the thread sent
	 * none.
	 */
	private String liveException;
	private ProgressDialog requestLiveDialog;
	/**
	 * liveIp and livePort are copied from the Live result; both must be usable (a non-empty
	 * address and a non-zero port) before the live screen is started.
	 */
	private String liveIp;
	private int livePort;
	private static Live liveInfo;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it runs on the
	 * main thread; the download thread depends on this to update dialogs through the Runnables it
	 * posts here.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try {
					cancelRequestDialog();
					liveException = (String)msg.obj;
					int exId = msg.arg1;
					if (liveException == null) {
						liveException = "获取直播信息失败";
					}
					Toast.makeText(getApplicationContext(), liveException, Toast.LENGTH_SHORT).show();
					// Only code -97 keeps this screen open and checks for an update; any other
					// failure code closes the activity.
					if (exId == -97) {
						showUpdateTips();
					} else {
						finish();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			case 1:
				try {
					// The Live result is saved in the static field, the rock counts are copied to
					// the current user, and the DJ and radio ids are overwritten from radio so
					// that startLiveActivity compares the radio's creator with the current user.
					liveInfo = (Live)msg.obj;
					if (liveInfo != null) {
						LhbApplication.getInstance().getCurrentUser().setRockHis(liveInfo.getRockHis());
						LhbApplication.getInstance().getCurrentUser().setRockWeek(liveInfo.getRockWeek());
						liveInfo.setDjUserId(radio.getCreatorId());
						liveInfo.setRadioId(radio.getRadioId());
						liveIp = liveInfo.getServerAddr();
						livePort = liveInfo.getServerPort();
						// For example, an address of "" or a port of 0 dismisses the wait dialog
						// and shows a toast, and the activity stays open.
						if (liveIp != null && !"".equals(liveIp) && livePort != 0) {
							startLiveActivity();
						} else {
							cancelRequestDialog();
							Toast.makeText(getApplicationContext(), "获取直播信息失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			case 11:
				try {
					// Adds the comment to the application's comment data with the current time,
					// then caches the sender's profile in the live engine under its live id and
					// user id.
					CommentUser cUser = (CommentUser)msg.obj;
					LiveUser liveUser = cUser.getUser();
					String comment = cUser.getComment();
					byte msgType = cUser.getMsgType();
					LhbApplication.getInstance().addLiveCommentData(System.currentTimeMillis(), 
							comment, liveUser, false, msgType);
					LhbApplication.getInstance().getLiveEngine().putUserToCache(liveUser.getLiveId(), liveUser.getUserId(),
									liveUser.getNick(), liveUser.getSex(), liveUser.getPortraitUrl(),
									liveUser.getPropId(), liveUser.getClientType());
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			}
		}

	};
	
	/**
	 * Shows or hides the password row with the checkbox; hidden text is kept, but requestLive
	 * reads it only while the box is checked.
	 */
	CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				if (isChecked) {
					rlPasswordLine.setVisibility(View.VISIBLE);
					rlPasswordEdit.setVisibility(View.VISIBLE);
				} else {
					rlPasswordLine.setVisibility(View.GONE);
					rlPasswordEdit.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	View.OnClickListener startLiveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// Action type 1 is passed on to RequestLiveThread; the soft keyboard is hidden
				// after the request starts.
				requestLive(1);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		        imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		
		// The base class receives the extras and the inner layout; when it returns false, no view
		// fields are assigned and the activity closes.
		boolean isCreated = super.onCreate(b, this, R.layout.live_setting_activity);
		if (isCreated) {
			tvStartLive = (TextView)findViewById(R.id.tvStartLive);
			tvStartLive.setOnClickListener(startLiveListener);
			TextView tvTitle = (TextView)findViewById(R.id.tv_midTitle);
			tvTitle.setText("直播设置");
			
			cbInvite = (CheckBox)findViewById(R.id.cbInvite);
			cbInvite.setChecked(true);
			
			cbPassword = (CheckBox)findViewById(R.id.cbPassword);
			rlPasswordLine = (LinearLayout)findViewById(R.id.rlPasswordLine);
			rlPasswordEdit = (RelativeLayout)findViewById(R.id.rlPasswordEdit);
			etPassword = (EditText)findViewById(R.id.etPassword);
			cbPassword.setOnCheckedChangeListener(listener);
			// The single wait dialog is reused for each request: requestLive shows it, and
			// cancelRequestDialog or startLiveActivity closes it.
			requestLiveDialog = new ProgressDialog(this);
			requestLiveDialog.setMessage("正在进入直播 ...");
		} else {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public static void setRadio(RadioInfo radio) {
		LiveSettingActivity.radio = radio;
	}

	public static void setLiveInfo(Live info) {
		liveInfo = info;
	}
	
	private void startLiveActivity() {
		try {
			// Only the radio's creator may broadcast, because the DJ id was set from
			// radio.getCreatorId() when the result arrived.
			if (liveInfo.getDjUserId() != LhbApplication.getInstance().getCurrentUser().getUserId()) {
				cancelRequestDialog();
				Toast.makeText(getApplicationContext(), "直播频道信息还未获取", Toast.LENGTH_SHORT).show();
			} else {
				// Only a return of 0 opens the live screen; any other value just closes the wait
				// dialog below, with no toast.
				if (LhbApplication.getInstance().createLiveEngine().startLive(liveInfo,
						LhbApplication.getInstance().liveDelegate, LhbApplication.getInstance().gameDelegate) == 0) {
					LiveActivity.isDelegateDJ = false;
					
					Intent intent = new Intent();
					intent.putExtra("isFirstCome", true);
					// The invite and password extras are added only when their boxes are checked,
					// so LiveActivity finds them absent otherwise.
					if (cbInvite.isChecked()) {
						intent.putExtra("invite", cbInvite.isChecked());
					}
					if (cbPassword.isChecked()) {
						intent.putExtra("password", etPassword.getText().toString());
					}
					intent.setClass(this, LiveActivity.class);
					startActivity(intent);
					
					// finish only schedules destruction, so the steps below still run; the engine
					// is handed a clone of radio, not the static instance.
					finish();
					
					RadioInfo ri = (RadioInfo)radio.clone();
					LhbApplication.getInstance().getLiveEngine().setDJLivingRadio(ri);
					if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
					}
				}
				// Runs whether or not startLive returned 0, so the wait dialog never stays open
				// after an attempt.
				if (requestLiveDialog != null) {
					requestLiveDialog.cancel();
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			Toast.makeText(getApplicationContext(), "发起直播失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 取消请求直播间信息窗口
	 */
	private void cancelRequestDialog() {
		try {
			if (requestLiveDialog != null && requestLiveDialog.isShowing()) {
				requestLiveDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		
	}
	
	/**
	 * 显示升级提示
	 */
	private void showUpdateTips() {
		SystemProperties p = LhbApplication.getInstance().getProperties();
		if(p!=null){
			final ClientVersion ver = p.getCurrentVersion();
			if(ver!=null){
				boolean ignored = false;
				// The current version is compared case-insensitively with each ignored version,
				// and any match suppresses the prompt.
				for(int i=0;i<ver.getIgnoreVersion().length;i++){
					if(LhbApplication.getInstance().getVersion().compareToIgnoreCase(ver.getIgnoreVersion()[i])==0){
						ignored = true;
					}
				}
				
				// Three conditions must all hold: the version is not ignored, compareVersion ranks
				// the server version higher, and the current version string contains "V"; the
				// event is reported before the dialog opens.
				if(!ignored&&WelcomeActivity.compareVersion(ver.getVersion(), LhbApplication.getInstance().getVersion())>0&&LhbApplication.getInstance().getVersion().contains("V")){
					LhbApplication.getInstance().report("ShowUpdateDialog", "currentVersion="+LhbApplication.getInstance().getVersion()+" targetVersion="+ver.getVersion());
					showUpdateDialog(ver);
				}
			}
		}
	}
	
	/**
	 * 显示升级对话框
	 */
	private void showUpdateDialog(final ClientVersion newVer){
		try {
			new AlertDialog.Builder(LiveSettingActivity.this)
			.setTitle("发现新版本客户端")
			.setMessage("是否现在升级？升级内容为：\n"+newVer.getDesc())
			.setCancelable(false)
			.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int whichButton) {
					//升级
					update(newVer);
					
				}})
			.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int which) {
					
				}})
			.show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	
	// 升级
	private void update(ClientVersion ver) {
		// 进度框
		progress = new ProgressDialog(this);
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The target folder must match the path update() later hands to the installer.
		donwloadUpdate(ver.getDownloadUrl(), LhbConstant.BASE_PATH + "Update/");
	}
	
	/**
	 * 下载apk
	 */
	private void donwloadUpdate(final String url, final String path) {

		progress.show();
		new Thread() {
			
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				byte buffer[] = new byte[1024];

				/**
				 * 创建目录
				 */
				try {
					File f = new File(path);

					// A failure of mkdirs is not logged; the download then fails to open its file,
					// and the outer catch cancels the progress dialog and shows a toast.
					if (!f.exists()) {
						boolean success = new File(path).mkdirs();
						if (success) {
							LogUtil.i(getClass().getName(), "Directory: " + path + " created");
						}
					}

				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "Error creating folder", e);
				}

				// Removes any earlier update.apk before the new download is written.
				try {
					File f = new File(path, "update.apk");
					if (f.exists()) {
						f.delete();
					}
				} catch (Exception e) {
				}

				FileOutputStream f = null;
				InputStream in = null;
				HttpURLConnection c = null;
				try {
					// The counters are reset for each download; they are shared with the Runnables
					// posted to the UI thread.
					total = 0;
					downloaded = 0;

					URL u = new URL(url);
					c = (HttpURLConnection) u
							.openConnection();
					c.setRequestMethod("GET");
					c.setIfModifiedSince(0);
					c.connect();
					f = new FileOutputStream(new File(path,"update.apk"));

					in = c.getInputStream();

					// getContentLength returns -1 when the length is unknown, which the progress
					// Runnable handles by showing kilobytes.
					total = c.getContentLength();

					while (true) {
						// The loop ends once read returns -1 at the end of the stream.
						int lenght = in.read(buffer);
						if (lenght > 0) {
							f.write(buffer, 0, lenght);
							downloaded += lenght;
							// One Runnable is posted per chunk of up to 1024 bytes, and each reads
							// downloaded and total when it runs, not when it was posted.
							mHandler.post(new Runnable() {
								
								public void run() {
									if (total <= 0) {
										progress.setMessage("已下载" + downloaded / 1024 + "KB,请稍候...");
										return;
									}
									// For example, 512000 of 2048000 bytes gives 25%; with an
									// unknown length, 307200 bytes shows as 300KB.
									float process = ((float) downloaded / (float) total) * 100;
									progress.setMessage("已下载" + (int)process + "%,请稍候...");
								}
							});
						} else {
							break;
						}

					}

					// The file is closed before the installer is triggered, so the full apk is on
					// disk; the closeQuietly calls in the finally block also cover the failure
					// path.
					f.close();
					onDownloadFinish();
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
					mHandler.post(new Runnable() {
						
						public void run() {
							progress.cancel();
							Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					FileUtil.closeQuietly(f);
					FileUtil.closeQuietly(in);
					if (c != null) {
						c.disconnect();
					}
				}
			}
		}.start();
	}
	// 下载完成
	private void onDownloadFinish() {
		// Posted to the handler because the dialog and startActivity must be used on the main
		// thread.
		mHandler.post(new Runnable() {
			
			public void run() {
				progress.cancel();
				// 升级
				update();
			}
		});
	}
	// 升级
	private void update() {
		// Opens the downloaded file with the apk MIME type; FLAG_ACTIVITY_NEW_TASK starts it as a
		// separate task.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行的数据类型
		intent
				.setDataAndType(
						Uri
								.fromFile(new File(LhbConstant.BASE_PATH+"Update/"
										+ "update.apk")),
						"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	private void requestLive(int actionType) {
		String password = "";
		if (cbPassword.isChecked()) {
			password = etPassword.getText().toString();
			// When the password box is checked, the length must be 4 to 16 characters inclusive,
			// so "abc" is rejected and "abcd" passes; on rejection no dialog is shown and no
			// thread is started.
			if (password == null || password.length() < 4 || password.length() > 16) {
				Toast.makeText(this, "请重新输入大于4个及小于16个字符的密码", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		try {
			if (requestLiveDialog != null) {
				requestLiveDialog.show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		// The password is an empty string when the box is unchecked; the thread reports back only
		// through mHandler.
		RequestLiveThread rt = new RequestLiveThread(LhbApplication.getInstance().getUserId(), radio.getRadioId(), actionType, password, mHandler);
		rt.start();
	}
}
