/*
 * Lets the user edit a channel's name, its description and a short voice intro, then returns to
 * the previous screen. The form is filled from the application's temporary RadioInfo. Saving
 * checks the lengths, writes the text back, and either uploads a newly recorded clip on a worker
 * thread or finishes at once. VoiceRecorder reports each state change to onStateChanged, which
 * redraws the controls through updateUi. While recording or playing, repeating Runnables on
 * mHandler refresh the volume meter or the play time. The upload and download threads post
 * Messages to mHandler, whose what codes 0, 1, 3 and 4 choose a toast, finishing, or playback.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.api.IFileUpdateApi;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.component.VoiceRecorder;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 编辑，新建频道基本信息， 声音检测
 * 
 */
public class ChannelDetailActivity extends BaseFragmentActivity implements
		VoiceRecorder.OnStateChangedListener {
	private LayoutInflater inflater;
	private Activity mActivity;
	/**
	 * Row that shows the voice clip and its play time. It is made visible when a stored clip or a
	 * fresh recording exists and hidden again in the idle state.
	 */
	private RelativeLayout ll_voice;
	private EditText et_channeldesc, et_channelname;
	private TextView tv_voicetime;
	/**
	 * Records and plays the voice clip. This activity is its state listener, so each change
	 * reaches updateUi.
	 */
	private VoiceRecorder mRecorder;
	private ImageView img_record, img_delete, img_listen, img_volume;
	private TextView tv_counter;
	private LinearLayout layout_voice_hint;
	/**
	 * Floating hint holding the volume image and the seconds countdown. It is shown on img_record
	 * while recording and dismissed in every other recorder state.
	 */
	private PopupWindow popMenu;
	private ShareDialogAdapter selectedMusicListAdapter;
	private View view;
	private ImageView homeView;
	private TextView tv_midTitle, tv_save;
	private int radioId = 0;// record radionId for request voice url
	private ArrayList<HashMap<String, Object>> selectedMusicData = new ArrayList<HashMap<String, Object>>();
	private IFileUpdateApi updateApi;
	private ProgressDialog pd;
	/**
	 * Also set by the intent extra, by pressing record or delete, and by any difference from
	 * preChannelName or preChannelDesc. confirmSave uses it to decide whether to ask before
	 * leaving.
	 */
	private boolean isChanged = false; // 是否修改过简介 ， 声音............
	/**
	 * Name and description as loaded, with null turned into "". They are compared with the current
	 * text to detect edits.
	 */
	private String preChannelName, preChannelDesc;
	private boolean isFromRadioDetail = false; // 是否从RadioDetailActivity跳转过来
	/**
	 * Length in seconds of the clip already stored on the temp info, which keeps ten times the
	 * seconds. A value of 0 makes updatePlayView fall back to the recorder's sampleLength.
	 */
	private int voiceLen = 0;
	/**
	 * Maximum recording length in seconds, read again on each startRecord. Zero or less blocks
	 * recording.
	 */
	private int voiceLimit = 0;
	/**
	 * Only a recording made on this screen is uploaded. This flag, together with a non-null
	 * sampleFile, selects the upload branch in saveEditContent.
	 */
	private boolean isNewRecord = false; // 是否是新录制的音乐
	/**
	 * Left offset that centres the recording hint popup. For example, a screen 720 wide and a hint
	 * 400 wide give (720-400)/2 = 160.
	 */
	private int xOffset = 0;
	/**
	 * Set to true only where this screen itself paused the main player. The shown code never sets
	 * it back to false.
	 */
	private boolean isPlaying = false; // 播放结束后要不要恢复试听播放
	private boolean isDeleted = false; // 是否删除了原生音频

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.new_editchanneldetail);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		mRecorder = new VoiceRecorder();
		mRecorder.setOnStateChangedListener(this);

		// A constant that is not numeric is logged and leaves newEditChannelRadioId at 0.
		try {
			newEditChannelRadioId = Integer
					.valueOf(LhbConstant.NEWEDITCHANNEL_RADIOID);
		} catch (NumberFormatException e2) {
			LogUtil.d(getClass().getName(), "", e2);
		}

		Intent intent = getIntent();
		et_channelname = (EditText) findViewById(R.id.et_channelname);
		et_channeldesc = (EditText) findViewById(R.id.et_channeldesc);
		ll_voice = (RelativeLayout) findViewById(R.id.ll_voice);
		tv_voicetime = (TextView) findViewById(R.id.tv_voicetime);
		img_record = (ImageView) findViewById(R.id.img_record);
		img_delete = (ImageView) findViewById(R.id.img_delete);
		img_listen = (ImageView) findViewById(R.id.img_listen);
		inflater = LayoutInflater.from(this);
		// The hint layout is inflated without a parent because it becomes the popup's content. Its
		// child views are therefore looked up on view, not on the activity.
		view = inflater.inflate(R.layout.voice_record_hint, null);
		img_volume = (ImageView) view.findViewById(R.id.voice_rcd_hint_anim);
		tv_counter = (TextView) view.findViewById(R.id.tv_counter);
		layout_voice_hint = (LinearLayout) view
				.findViewById(R.id.voice_rcd_hint_layout);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("基本信息");
		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("保存");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEditContent();
			}
		});
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);
		popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Uses the hint layout's declared width from its layout params to centre the popup against
		// the display width.
		ViewGroup.LayoutParams params = layout_voice_hint.getLayoutParams();
		int width = params.width;
		int screenWidth = LhbApplication.getInstance().getDisplayWidth();
		if (width < screenWidth) {
			xOffset = (screenWidth - width) / 2;
		}
		pd = new ProgressDialog(this);
		pd.setTitle("请稍后");
		pd.setMessage("正在上传中...");
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// isChanged is taken from the intent only when the key is present. Otherwise it keeps its
		// initial false.
		if (intent != null && intent.hasExtra("isChanged")) {
			isChanged = intent.getBooleanExtra("isChanged", true);
		}
		et_channeldesc.setText(LhbApplication.getInstance()
				.getTempRadioInfo().getInfo());
		RadioInfo tempInfo = LhbApplication.getInstance()
				.getTempRadioInfo();
		// A null temp info or an empty playlist throws into the catch, which only logs. In that
		// case preChannelName and preChannelDesc may stay null, and any later text comparison then
		// counts as changed.
		try {
			// When the title is empty, the title of the playlist's first track is used as the
			// default channel name.
			if (tempInfo.getTitle() != null && tempInfo.getTitle().length() > 0) {
				et_channelname.setText(tempInfo.getTitle());
			} else if (LhbApplication.getInstance()
					.getTempRadioInfo().getPlayList() != null) {
				String title = LhbApplication.getInstance()
						.getTempRadioInfo().getPlayList().getTrack(0)
						.getTitle();
				et_channelname.setText(title);
			}
			if (tempInfo.getInfo() != null && tempInfo.getInfo().length() > 0) {
				et_channeldesc.setText(tempInfo.getInfo());
			}
			// The clip row appears only when there is both a URL and a positive length. For
			// example, a stored length of 125 gives voiceLen 12 and the label 0"/12", because
			// integer division drops the remainder.
			if (tempInfo.getVoiceUrl() != null && tempInfo.getVoiceUrl().length() > 0
					&& tempInfo.getVoiceLen() > 0) {
				ll_voice.setVisibility(View.VISIBLE);
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				voiceLen = tempInfo.getVoiceLen() / 10;
				tv_voicetime.setText("0\"/" + tempInfo.getVoiceLen() / 10
						+ "\"");
			}
			preChannelName = tempInfo.getTitle() == null ? "" : tempInfo.getTitle();
			preChannelDesc = tempInfo.getInfo() == null ? "" : tempInfo.getInfo();
		} catch (Exception e1) {
			LogUtil.d(getClass().getName(), "", e1);
		}
		// Press and hold to record, release to stop. Returning true consumes the touch so
		// ACTION_UP is delivered. On API levels below GINGERBREAD_MR1 only a toast is shown.
		img_record.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
					Toast.makeText(getApplicationContext(), "您的系统版本过低，暂不支持录音功能", Toast.LENGTH_SHORT).show();
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isChanged = true;
						startRecord();
						// Set even if startRecord refused because of the limit. The save path
						// still requires sampleFile() to be non-null before it uploads.
						isNewRecord = true;
						break;
					case MotionEvent.ACTION_UP:
						try {
							mRecorder.stopRecording();
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
						break;
					}
				}
				return true;
			}
		});

		// Deleting discards the recording and marks the stored clip as deleted. saveEditContent
		// then clears the temp info's voice URL and length.
		img_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChanged = true;
				if (mRecorder != null)
					mRecorder.delete();
				isNewRecord = false;
				isDeleted = true;
				voiceLen = 0;
			}
		});

		img_listen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A local sample file takes priority and the button toggles through play, pause
				// and resume according to the recorder state. Without one, the stored clip's URL
				// is played instead.
				if (mRecorder.sampleFile() != null) {
					int state = mRecorder.state();
					if (state == VoiceRecorder.PLAY_END_STATE || state == VoiceRecorder.RECORDED_STATE) {
						mRecorder.startPlayback(mRecorder.sampleFile()
								.getAbsolutePath());
					} else if (state == VoiceRecorder.PLAYING_STATE) { // 播放中
						mRecorder.pausePlayback();
					} else if (state == VoiceRecorder.PAUSE_STATE) { // 已暂停
						mRecorder.startPlayFromPause();
					}
				} else {
					String url = LhbApplication.getInstance().getTempRadioInfo()
							.getVoiceUrl();
					if (url == null || url.equals("")) {
						Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
					} else {
						// The cache file name comes from the URL, so a clip renamed there by
						// UploadAudioThread plays from disk. A missing file is downloaded, and
						// mHandler starts playback on what 3.
						String name = ImageUtil.getImageName(url);
						String basePath = LhbConstant.BASE_PATH + "Voice/";
						File file = new File(basePath, name);
						if (file.exists()) {
							mRecorder.startPlayback(file.getAbsolutePath());
						} else {
							DownloadThread dt = new DownloadThread(basePath, name,
									url);
							dt.start();
						}
					}
				}
			}
		});
		try {
			// ChannelEditActivity passes radioId as an int; a missing one leaves radioId at 0.
			radioId = intent.getIntExtra("radioId", 0);
			isFromRadioDetail = intent.getBooleanExtra("isFromRadioDetail",
					false);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

		// Adds this activity to ScreenManager's list only once. onDestroy removes it again.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}

	}

	public void saveEditContent() {
		// Lengths are counted with StringUtils.getStrLen. The limits 30 and 80 are in those units,
		// which the toast texts equate to 15 and 40 Chinese characters.
		int nameLength = StringUtils.getStrLen(et_channelname.getText()
				.toString());
		int descLength = StringUtils.getStrLen(et_channeldesc.getText()
				.toString());
		if (nameLength > 30) {
			Toast.makeText(mActivity, "频道名称请不要超过15个汉字或30个字符", Toast.LENGTH_LONG)
					.show();
		} else if (descLength > 80) {
			Toast.makeText(mActivity, "频道介绍请不要超过40个汉字或80个字符", Toast.LENGTH_LONG)
					.show();
		} else { // 保存名字，说明等内容
			// Title and description are written to the temp info before the voice is handled, so
			// they stay stored even when the clip is too short or the upload fails.
			LhbApplication.getInstance()
					.getTempRadioInfo()
					.setTitle(et_channelname.getText().toString());
			LhbApplication.getInstance()
					.getTempRadioInfo()
					.setInfo(et_channeldesc.getText().toString());
			if (!et_channelname.getText().toString().equals(preChannelName)
					|| !et_channeldesc.getText().toString()
							.equals(preChannelDesc)) {
				isChanged = true;
			}
			// The edited flag on the temp info is only ever set to true here, never cleared.
			if(isChanged) LhbApplication.getInstance().getTempRadioInfo().setEdited(true);
			try {
				if (mRecorder.sampleFile() != null && isNewRecord) {
					// Clips shorter than 2 seconds show a toast and the screen stays open for
					// another try.
					if (mRecorder.sampleLength() < 2) {
						Toast.makeText(getApplicationContext(), "语音不能少于两秒",
								0).show();
					} else {
						// The progress dialog is dismissed in mHandler when the thread posts its
						// result.
						pd.show();
						try {
							// Stops the recorder before the worker thread reads the sample file.
							mRecorder.stop();
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
						UploadAudioThread ut = new UploadAudioThread();
						ut.start();
					}
				} else {
					// Without a new recording the text is saved as is. A deleted clip additionally
					// clears the voice URL and sets the length to 0 before leaving.
					if (isDeleted
							&& LhbApplication.getInstance().getTempRadioInfo() != null) {
						LhbApplication.getInstance().getTempRadioInfo()
								.setVoiceUrl("");
						LhbApplication.getInstance().getTempRadioInfo()
								.setVoiceLen(0);
					}
					goToPublicPreview();

				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				goToPublicPreview();
			}

		}
	}

	/**
	 * Back arrow: after confirmation, drops the temporary edit data and lets ScreenManager close
	 * the screens for the navigation key stored in the application.
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}

						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							LhbApplication.getInstance()
									.clearTempEditRadioData();
							int toMainHome = LhbApplication.getInstance().getNavigationKey();
							ScreenManager.finishNavigationActivity(toMainHome);
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};

	/**
	 * Stops the recorder. When opened from the radio detail screen it simply finishes with no
	 * transition animation; otherwise it leaves through goToPublicPreview.
	 */
	private void doBack() {
		try {
			mRecorder.stop();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		if (isFromRadioDetail) {
			overridePendingTransition(0, 0);
			finish();
		} else {
			goToPublicPreview();
		}
	}

	/**
	 * 停止录音播放，发送刷新广播并关闭页面
	 */
	private void goToPublicPreview() {
		try {
			mRecorder.stop();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		// Receivers of this action refresh the channel name and description from the temp info.
		sendBroadcast(new Intent("refresh_radio_annotation"));// 通知刷新频道描述和名称
		finish();
	}

	private void startRecord() {
		try {
			// The limit is read on every press, so a changed allowance applies to the next
			// recording.
			voiceLimit = LhbApplication.getInstance().getVoiceLimit();
			if (voiceLimit <= 0) {
				Toast.makeText(getApplicationContext(), "亲，您目前没有录音权限，赶紧去增加您的等级吧", Toast.LENGTH_SHORT).show();
			} else
				mRecorder.startRecording(1, ".aac", this);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void showRecordViews() {
		try {
			// Placed at the top left of img_record's window, shifted by xOffset and 20. A failure
			// such as a window that is not yet attached is only logged.
			popMenu.showAtLocation(img_record, Gravity.LEFT | Gravity.TOP,
					xOffset, 20);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		// Recomputes isChanged from the text fields so confirmSave sees edits typed since the last
		// save.
		if (!et_channelname.getText().toString().equals(preChannelName)
				|| !et_channeldesc.getText().toString()
						.equals(preChannelDesc)) {
			isChanged = true;
		}
		// Back is routed to confirmSave and super.onKeyDown is not called for it, so the default
		// back handling in that call is skipped. Other keys go to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			isExit = false;
			confirmSave();
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;

	}

	/**
	 * Asks before leaving only when something changed. Yes saves through saveEditContent. No
	 * deletes the recording and finishes without saving, so the temp info keeps whatever it held.
	 */
	public void confirmSave() {
		if (isChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("操作提示").setMessage("是否保存已做的修改？");// 设置标题，内容
			builder.setIcon(android.R.drawable.ic_dialog_info);// 设置图标
			builder.setPositiveButton("确定",// 确定按钮：保存修改
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isChanged = true;
							saveEditContent();
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mRecorder.delete();
							finish();
							overridePendingTransition(0, 0);
						}
					});// 取消按钮：删除录音并退出
			builder.show();
		} else {
			try {
				mRecorder.stop();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			// The transition is overridden with 0, 0 right after finish so the screen closes
			// without animation.
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * 把已填写的频道名称和介绍存入临时频道信息
	 */
	private void toSearchAddMusic() {
		// Only non-empty fields are copied, so an empty box leaves the value already stored on the
		// temp info.
		if (et_channelname.getText().toString().length() > 0) {
			LhbApplication.getInstance()
					.getTempRadioInfo()
					.setTitle(et_channelname.getText().toString());
		}
		if (et_channeldesc.getText().toString().length() > 0) {
			LhbApplication.getInstance()
					.getTempRadioInfo()
					.setInfo(et_channeldesc.getText().toString());
		}

	}

	/**
	 * Uploads the recorded sample and records the result on the temp info. Its outcome is handed
	 * to mHandler as what 1 (the URL) or what 0 (an error text).
	 */
	class UploadAudioThread extends Thread {
		/**
		 * One Message per thread instance, sent exactly once at the end of run.
		 */
		private Message msg = new Message();

		public UploadAudioThread() {
		}

		@Override
		public synchronized void run() {
			String uploadFilePath;
			try {
				// saveEditContent only starts this thread after checking that sampleFile() is not
				// null.
				uploadFilePath = mRecorder.sampleFile().getAbsolutePath();
				updateApi = LhbApplication.getInstance().getFileUpdateApi();
				String url = updateApi.uploadAudio(LhbApplication.getInstance()
						.getUserId(), uploadFilePath,
						10,
						radioId, mRecorder.sampleLength() * 10);
				if (url != null) { // 上传语音成功
					msg.what = 1;
					msg.obj = url;
					// On success the local file is moved into the Voice cache under the name
					// derived from the URL. The listen button then finds it without downloading.
					String imageName = ImageUtil.getImageName(url);
					if (imageName != null) {
						File file = new File(uploadFilePath);
						if (file.exists() && file.canWrite()) {
							String basePath = LhbConstant.BASE_PATH
									+ "Voice/";
							File fileName = new File(basePath, imageName);
							file.renameTo(fileName);
						}
					}
					if (LhbApplication.getInstance().getTempRadioInfo() != null) {
						LhbApplication.getInstance().getTempRadioInfo()
								.setVoiceUrl(url);
						LhbApplication.getInstance()
								.getTempRadioInfo()
								.setVoiceLen(mRecorder.sampleLength() * 10);
					}
				} else {
					msg.what = 0;
					msg.obj = "上传录音失败，请稍后再试";
				}
			} catch (LhbException e) {
				// The error text depends on the exception: LhbException supplies its own
				// description, IOException gets a network message, and anything else a generic
				// one.
				msgException = e.getDesc();
				msg.what = 0;
				msg.obj = msgException;
			} catch (IOException e) {
				msgException = "网络不给力，请稍后再试!";
				msg.what = 0;
				msg.obj = msgException;
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				msgException = "未知错误，请稍后再试";
				msg.what = 0;
				msg.obj = msgException;
			}
			// The handler was created on the thread that constructed the activity, so the result
			// is handled there rather than on this worker.
			mHandler.sendMessage(msg);
		}

	}

	private String msgException = "";
	private int newEditChannelRadioId;
	private ArrayList<PlayListItem> playlist = new ArrayList<PlayListItem>();
	/**
	 * Receives results from the worker threads: 0 and 4 toast the text in obj, 1 leaves the screen
	 * after a successful upload, and 3 plays the downloaded file whose path is in obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String desc = null;
				// Dismissed for every message, including download results for which the dialog was
				// never shown.
				pd.dismiss();
				switch (msg.what) {
				case 0:
					try {
						desc = (String) msg.obj;
						Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}

					break;
				case 1: // 上传文件成功
					goToPublicPreview();
					break;
				case 3:
					try {
						String path = (String) msg.obj;
						mRecorder.startPlayback(path);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				case 4:
					try {
						desc = (String) msg.obj;
						Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				}
			} catch (Exception e) {
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Downloads the stored voice clip into the cache directory, then posts what 3 with the file
	 * path, or what 4 with an error text.
	 */
	class DownloadThread extends Thread {
		private String dir, fileName, url;
		private Message msg;

		public DownloadThread(String dir, String fileName, String url) {
			this.dir = dir;
			this.fileName = fileName;
			this.url = url;
			msg = new Message();
		}

		@Override
		public void run() {
			boolean result;
			try {
				result = HttpRequest.downloadFile(dir, fileName, url);
				if (result) {
					msg.what = 3;
					// dir already ends with "/", so concatenation gives the full file path.
					msg.obj = dir + fileName;
				} else {
					// delete exist file
					File file = new File(dir + fileName);
					if (file.exists()) {
						file.delete();
					}
					msg.what = 4;
					msg.obj = "文件播放失败，请稍后再试";
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				msg.what = 4;
				msg.obj = "文件播放出错，请稍后再试";
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Every recorder state change redraws the controls.
	 */
	@Override
	public void onStateChanged(int state) {
		updateUi();
	}

	@Override
	public void onError(int error) {
		Resources res = getResources();

		String message = null;
		// Only the listed codes produce a toast; any other code is ignored.
		switch (error) {
		case VoiceRecorder.SDCARD_ACCESS_ERROR:
			message = res.getString(R.string.error_sdcard_access);
			break;
		case VoiceRecorder.INTERNAL_ERROR:
		case 3:
			message = res.getString(R.string.error_app_internal);
			break;
		case VoiceRecorder.UNKNOWN_ERROR:
			message = "未知错误";
			break;
		}

		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	private void updateUi() {
		switch (mRecorder.state()) {
		// -1 is handled the same as the idle state.
		case -1:
		case VoiceRecorder.IDLE_STATE:
			try {
				img_record.setVisibility(View.VISIBLE);
				img_delete.setVisibility(View.GONE);
				ll_voice.setVisibility(View.GONE);
				img_listen.setImageResource(R.drawable.voice_play);
				
				if(popMenu != null && popMenu.isShowing()) popMenu.dismiss();
				
				try { // 重新播放试听音乐
					// Resumes the main player only if this screen paused it and it had already
					// started, which is judged by a position above 0.
					if (LhbApplication.getInstance().getPlayerEngineInterface() != null &&
							LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0
							&& isPlaying) {
						LhbApplication.getInstance().getPlayerEngineInterface().play();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;
		// Shows the countdown popup, starts the volume polling loop and pauses the main player if
		// it is playing.
		case VoiceRecorder.RECORDING_STATE: // 录音中
			showRecordViews();
			updateVolumeView();
			try { // 暂停播放主播放器
				if (LhbApplication.getInstance().getPlayerEngineInterface() != null &&
						LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					LhbApplication.getInstance().getPlayerEngineInterface().pause();
					isPlaying = true;
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;
		case VoiceRecorder.PLAYING_STATE: // 播放中
			try {
				img_listen.setImageResource(R.drawable.voice_pause);
				// updatePlayView reschedules itself every second while the recorder stays in the
				// playing state.
				updatePlayView();
				try { // 暂停播放主播放器
					if (LhbApplication.getInstance().getPlayerEngineInterface() != null 
							&& LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
						isPlaying = true;
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;
		case VoiceRecorder.RECORDED_STATE:
		case VoiceRecorder.PLAY_END_STATE:
			try {
				if(popMenu != null && popMenu.isShowing()) popMenu.dismiss();
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				ll_voice.setVisibility(View.VISIBLE);
				img_listen.setImageResource(R.drawable.voice_play);
				// A finished recording shows 0 seconds of its full length, for example 0"/8".
				tv_voicetime.setText("0\"/" + mRecorder.sampleLength() + "\"");
				try { // 重新播放试听音乐
					if (LhbApplication.getInstance().getPlayerEngineInterface() != null &&
							LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0
							&& isPlaying) {
						LhbApplication.getInstance().getPlayerEngineInterface().play();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;
		case VoiceRecorder.PAUSE_STATE: // 已暂停
			try {
				if(popMenu != null && popMenu.isShowing()) popMenu.dismiss();
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				ll_voice.setVisibility(View.VISIBLE);
				img_listen.setImageResource(R.drawable.voice_play);
				tv_voicetime.setText(mRecorder.getCurrentTime() + "\""
						+ "/" + mRecorder.sampleLength() + "\"");
				try { // 重新播放试听音乐
					if (LhbApplication.getInstance().getPlayerEngineInterface() != null &&
							LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0
							&& isPlaying) {
						LhbApplication.getInstance().getPlayerEngineInterface().play();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;
		}
	}

	private void updateVolumeView() {
		try {
			// Polls every 250 ms while recording. Once the remaining time reaches 0, stopRecording
			// is called and the next state change redraws the controls.
			boolean ongoing = mRecorder.state() == VoiceRecorder.RECORDING_STATE;
			long time = ongoing ? mRecorder.progress() : mRecorder
					.sampleLength();
			// For example, a limit of 60 with 45 seconds recorded shows "余15秒".
			long remainTime = voiceLimit - time;
			if (remainTime > 0) {
				tv_counter.setText("余" + remainTime + "秒");
				// Scales the amplitude into an index for LhbConstant.VOLUME. For example, 16384
				// gives 16384*6/32768 = 3, and any amplitude below 32768 gives 0 to 5.
				int volume = mRecorder.getMaxAmplitude() * 6 / 32768;
				img_volume
						.setBackgroundResource(LhbConstant.VOLUME[volume]);
				if (ongoing)
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
			}else{
				mRecorder.stopRecording();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	Runnable mUpdateVolumeTimer = new Runnable() {
		@Override
		public void run() {
			updateVolumeView();
		}
	};

	private TelephonyManager mTelephonyManager;
	/**
	 * When a call rings or is answered, playback of the clip stops and the main player is paused.
	 * The IDLE call state does nothing.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			LogUtil.e(getClass().getName(), "onCallStateChanged");
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				try {
					mRecorder.stopPlayback();
					try {
						if (LhbApplication.getInstance().getPlayerEngineInterface() != null &&
								LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
							LhbApplication.getInstance().getPlayerEngineInterface().pause();
							isPlaying = true;
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}
	};

	/**
	 * Shows elapsed/total seconds, taking the total from voiceLen for a stored clip and from
	 * sampleLength for a fresh recording. It also registers for call state on each tick.
	 */
	private void updatePlayView() {
		try {
			boolean ongoing = mRecorder.state() == VoiceRecorder.PLAYING_STATE;
			long time = mRecorder.getCurrentTime();
			if (voiceLen > 0)
				tv_voicetime.setText(time + "\"" + "/" + voiceLen + "\"");
			else
				tv_voicetime.setText(time + "\"" + "/"
						+ mRecorder.sampleLength() + "\"");
			try {
				mTelephonyManager.listen(mPhoneStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			if (ongoing)
				mHandler.postDelayed(mUpdatePlayTimer, 1000);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	Runnable mUpdatePlayTimer = new Runnable() {
		@Override
		public void run() {
			updatePlayView();
		}
	};

	/**
	 * Stops the recorder, stops listening for call state and releases the adapter. Removal from
	 * ScreenManager's list happens after super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		//释放资源
		try {
			mRecorder.stop();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			if (selectedMusicListAdapter != null) {
				selectedMusicListAdapter.release();
				selectedMusicListAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

}
