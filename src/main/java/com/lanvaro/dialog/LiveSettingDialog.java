/*
 * Dialog for choosing whether a live broadcast needs a password, and for sending that choice to
 * the server. Pressing start checks the text and then starts a RequestLiveThread that is given
 * mHandler for its reply. A reply with what 0 shows a toast and may lead to an update prompt. A
 * reply with what 1 stores the choice in LiveActivity.password and closes the dialog. The update
 * path asks for confirmation and downloads update.apk on a worker thread, which posts progress to
 * mHandler, then opens the package installer. total, downloaded and progress are shared between
 * that worker and the runnables it posts.
 */
package com.lanvaro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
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
import com.lanvaro.activity.LiveActivity;
import com.lanvaro.activity.WelcomeActivity;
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

public class LiveSettingDialog extends Dialog {

	private Context mContext;
	private TextView tvStartLive;
	private EditText etPassword;
	private CheckBox cbPassword;
	private RelativeLayout rlPasswordEdit;
	private LinearLayout rlPasswordLine;
	private ProgressDialog progress;
	private int total = 0;
	private int downloaded = 0;
	private String liveException;
	/**
	 * Static and set in onCreate from the live engine; requestLive reads its id, so a start click
	 * depends on onCreate having run first.
	 */
	private static RadioInfo radio;
	/**
	 * Kept in a field so setPassword can be called before the views exist and onCreate can still
	 * apply the value.
	 */
	private String password;

	/**
	 * Built with the no-argument Handler constructor, so it is tied to the thread that creates the
	 * dialog; request replies and download progress are both applied on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try {
					liveException = (String) msg.obj;
					int exId = msg.arg1;
					// Falls back to a generic failure text when the reply carries no message.
					if (null == liveException) {
						liveException = "设置密码失败";
					}
					Toast.makeText(mContext, liveException, Toast.LENGTH_SHORT)
							.show();
					// Only error code -97 starts the update check; any other code just shows the
					// toast and closes the dialog.
					if (exId == -97) {
						// 提示用户当前版本已过期
						showUpdateTips();
					}
					LiveSettingDialog.this.dismiss();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

				break;
			case 1:
				try {
					Live liveInfo = (Live) msg.obj;

					// The saved value follows the checkbox at the moment the reply arrives:
					// checked stores the field's current text, unchecked stores an empty string.
					if (cbPassword.isChecked()) {
						LiveActivity.password = etPassword.getText().toString();
					} else {
						LiveActivity.password = "";
					}

					String desc = "设置密码成功！";
					// The server's description replaces the default success text only when it is
					// non-null and non-empty.
					if (liveInfo != null && liveInfo.getDesc() != null
							&& liveInfo.getDesc().length() > 0) {
						desc = liveInfo.getDesc();
					}
					Toast.makeText(mContext, desc, Toast.LENGTH_SHORT).show();
					LiveSettingDialog.this.dismiss();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

				break;
			case 11: {
				try {
					// Adds the incoming comment to the application's live comment list, stamped
					// with the current time, then caches the sender's profile fields under its
					// live id and user id.
					CommentUser cUser = (CommentUser) msg.obj;
					LiveUser liveUser = cUser.getUser();
					String text = cUser.getComment();
					byte msgType = cUser.getMsgType();
					LhbApplication.getInstance().addLiveCommentData(
							System.currentTimeMillis(), text, liveUser, false,
							msgType);

					LhbApplication
							.getInstance()
							.getLiveEngine()
							.putUserToCache(liveUser.getLiveId(),
									liveUser.getUserId(), liveUser.getNick(),
									liveUser.getSex(),
									liveUser.getPortraitUrl(),
									liveUser.getPropId(),
									liveUser.getClientType());
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

				break;
			}
			}
		}
	};

	CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				// The password field and its separator line are always shown or hidden together.
				if (isChecked) {
					rlPasswordLine.setVisibility(View.VISIBLE);
					rlPasswordEdit.setVisibility(View.VISIBLE);
				} else {
					rlPasswordLine.setVisibility(View.GONE);
					rlPasswordEdit.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	View.OnClickListener startLiveListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// requestLive can return early on a bad password, but the keyboard is hidden
				// either way.
				requestLive(4);

				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	public LiveSettingDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	public void setPassword(String pwd) {
		// If this runs before onCreate, the view fields are still null, so the calls below throw
		// and the empty catch swallows the exception; onCreate then applies the stored password.
		try {
			// 控制是否允许密码访问
			password = pwd;
			if (password != null && password.length() > 0) {
				cbPassword.setChecked(true);
				etPassword.setText(password);
			} else {
				cbPassword.setChecked(false);
				etPassword.setText("");
			}
		} catch (Exception e) {

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		setContentView(R.layout.live_setting_dialog);

		super.onCreate(savedInstanceState);

		tvStartLive = (TextView) findViewById(R.id.tvStartLive);
		tvStartLive.setOnClickListener(startLiveListener);

		TextView tvTitle = (TextView) findViewById(R.id.tv_midTitle);
		tvTitle.setText("直播设置");

		cbPassword = (CheckBox) findViewById(R.id.cbPassword);
		rlPasswordLine = (LinearLayout) findViewById(R.id.rlPasswordLine);
		rlPasswordEdit = (RelativeLayout) findViewById(R.id.rlPasswordEdit);

		etPassword = (EditText) findViewById(R.id.etPassword);
		// The listener is attached before the checkbox is set below, so the setChecked call also
		// shows or hides the password rows to match; a non-empty stored password checks the box
		// and fills the field, and anything else clears both.
		cbPassword.setOnCheckedChangeListener(listener);

		// 控制是否允许密码访问
		if (password != null && password.length() > 0) {
			cbPassword.setChecked(true);
			etPassword.setText(password);
		} else {
			cbPassword.setChecked(false);
			etPassword.setText("");
		}

		radio = LhbApplication.getInstance().getLiveEngine()
				.getDJLivingRadio();
	}

	private void requestLive(int type) {
		// 设置密码
		String pw = "";
		// The 4 to 16 character rule applies only when the box is checked; an unchecked box sends
		// an empty string.
		if (cbPassword.isChecked()) {
			pw = etPassword.getText().toString();
			if (pw == null || pw.length() < 4 || pw.length() > 16) {
				Toast.makeText(mContext, "请重新输入大于4个及小于16个字符的密码",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Runs the request off the UI thread and hands it mHandler, so the result comes back
		// through the switch above.
		RequestLiveThread rt = new RequestLiveThread(LhbApplication
				.getInstance().getUserId(), radio.getRadioId(), type, pw,
				mHandler);
		rt.start();
	}

	private void showUpdateTips() {
		SystemProperties p = LhbApplication.getInstance().getProperties();
		if (p == null) {
			return;
		}
		ClientVersion ver = p.getCurrentVersion();
		if (ver == null) {
			return;
		}
		boolean isUpdate = true;
		// Turns the prompt off if the installed version equals any entry in the ignore list,
		// ignoring case.
		for (int i = 0; i < ver.getIgnoreVersion().length; i++) {
			if (LhbApplication.getInstance().getVersion()
					.compareToIgnoreCase(ver.getIgnoreVersion()[i]) == 0) {
				isUpdate = false;
			}
		}
		// Prompts only when all three hold: the version is not ignored, compareVersion of the
		// server version against the installed one is positive, and the installed version string
		// contains "V".
		if (isUpdate
				&& WelcomeActivity.compareVersion(ver.getVersion(),
						LhbApplication.getInstance().getVersion()) > 0
				&& LhbApplication.getInstance().getVersion().contains("V")) {
			LhbApplication
					.getInstance()
					.report("ShowUpdateDialog",
							"currentVersion=" + LhbApplication.getInstance().getVersion() + " targetVersion="
									+ ver.getVersion());
			showUpdateDialog(ver);
		}
	}

	private void showUpdateDialog(final ClientVersion newVer) {
		try {
			// Not cancelable, so the user has to press a button; the negative button only closes
			// the prompt.
			new AlertDialog.Builder(mContext)
					.setTitle("发现新版本客户端")
					.setMessage("是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									update(newVer);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void update(ClientVersion ver) {
		progress = new ProgressDialog(mContext);
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Downloads into BASE_PATH + "Update/", the same folder that update() later opens.
		donwloadUpdate(ver.getDownloadUrl(), LhbConstant.BASE_PATH + "Update/");
	}

	private void donwloadUpdate(final String url, final String path) {
		progress.show();

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Background priority keeps the download from competing with the UI thread; if
					// setting it fails, the error is only logged.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e1) {
					LogUtil.d(this.getClass().getName(), "", e1);
				}

				byte[] buffer = new byte[1024];
				int lenght;

				try {
					File f = new File(path);

					// The folder tree is created when it is missing; a failure is only logged, and
					// the download still tries to open the file.
					if (!f.exists()) {
						boolean b = new File(path).mkdirs();
						if (b) {
							LogUtil.i(this.getClass().getName(), "Directory: " + path + " created");
						}
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "Error creating folder", e);
				}

				try {
					File f = new File(path, "update.apk");
					// Removes any earlier update.apk before a new one is written.
					if (f.exists()) {
						f.delete();
					}
				} catch (Exception e1) {
				}
				InputStream in = null;
				FileOutputStream f = null;
				HttpURLConnection c = null;

				try {
					total = 0;
					downloaded = 0;
					URL u = new URL(url);
					c = (HttpURLConnection) u.openConnection();
					c.setRequestMethod("GET");
					c.setIfModifiedSince(0L);
					c.connect();
					f = new FileOutputStream(new File(path, "update.apk"));
					in = c.getInputStream();
					// getContentLength returns -1 when the server gives no length, and the
					// progress runnable then shows kilobytes instead of a percentage.
					total = c.getContentLength();
					while ((lenght = in.read(buffer)) > 0) {
						f.write(buffer, 0, lenght);
						downloaded += lenght;

						// One runnable is posted for each chunk read, and each reads the shared
						// counters when it runs; for example, 524288 of 1048576 bytes shows 50%,
						// and with total -1 it shows 512KB.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (total <= 0) {
									progress.setMessage("已下载" + downloaded / 1024
											+ "KB,请稍候...");
									return;
								}
								float process = (float) downloaded
										/ (float) total * 100;
								progress.setMessage("已下载" + (int) process
										+ "%,请稍候...");
							}
						});
					}
					// The file is closed before the finish step so update.apk is complete when the
					// installer opens it.
					f.close();
					onDownloadFinish();
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
					// Any failure while connecting, reading or writing cancels the progress dialog
					// and shows a retry toast on the handler's thread.
					mHandler.post(new Runnable() {
						public void run() {
							progress.cancel();
							Toast.makeText(mContext, "下载失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Runs on success and on failure, releasing the stream, the file and the
					// connection.
					FileUtil.closeQuietly(in);
					FileUtil.closeQuietly(f);
					if (c != null) {
						c.disconnect();
					}
				}
			}
		};
		thread.start();
	}

	private void onDownloadFinish() {
		// Posted so that cancelling the progress dialog and starting the installer happen on the
		// handler's thread, not on the download thread.
		mHandler.post(new Runnable() {
			public void run() {
				progress.cancel();
				update();
			}
		});
	}

	private void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setDataAndType(Uri.fromFile(new File(LhbConstant.BASE_PATH
				+ "Update/" + "update.apk")),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
