/*
 * Screen for sending a song, with an optional text greeting and an optional short voice clip, to a
 * user or to a group chosen by msgType. Touching the record button starts VoiceRecorder; its state
 * callbacks drive updateUi, which switches the record, listen and delete controls and pauses or
 * resumes the app's music player. On send, a clip is uploaded first by UploadAudioThread; mHandler
 * then receives the returned URL and starts SendSongThread. The send result is posted back through
 * mSendFinish. Worker threads and UI callbacks share state through fields such as url, isSucceed,
 * errorMsg and sendMessageFail.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.api.IFileUpdateApi;
import com.lanvaro.component.VoiceRecorder;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.Privilege;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Registered as the VoiceRecorder's listener, so recorder state changes and errors arrive through
 * onStateChanged and onError.
 */
public class SendSongActivity extends Activity implements VoiceRecorder.OnStateChangedListener {

	/**
	 * Compared against the recorder's progress in updateVolumeView; recording stops once the
	 * remaining time reaches zero.
	 */
	private static final int VOICELIMIT = 20;// 录音限制20秒

	// ============界面控件=================
	private ImageView img_record;
	private ImageView img_listen;
	private ImageView img_delete;

	private ImageView img_volume;
	private LinearLayout layout_voice_hint;
	private TextView tv_counter;
	private View view;
	private EditText et_message;
	private TextView tv_song;
	private TextView tv_voicetime;
	private TextView tv_name;
	private ImageView img_person;
	private Button btn_sendSong;
	private RelativeLayout rl_voice;

	private LayoutInflater inflater;
	private PopupWindow popMenu;
	private ScrollView scrollview;

	// =========================
	private int xOffset = 0;
	/**
	 * Set when the app's music player was paused for recording or playback, so updateUi knows to
	 * resume it afterwards; the shown code never sets it back to false.
	 */
	private boolean isPlaying = false;

	// ===================
	private User user;
	private PlayListItem item;
	private VoiceRecorder mRecorder;
	private String msgException = "";
	private Bitmap personImgBm;
	private int radioId = 0;
	/**
	 * Defaults to 1 when the intent carries no msgType; it is sent unchanged as the MsgType
	 * request parameter.
	 */
	private int msgType = 1;

	// 文件更新Api，进行文件的上传下载更新工作
	private IFileUpdateApi updateApi;
	/**
	 * Voice URL returned by the last successful upload; a retry after a failed send reuses it
	 * instead of uploading again.
	 */
	private String url;
	private RadioInfo radio;

	private String errorMsg = "";
	private boolean isSucceed = false;// 发送是否成功
	/**
	 * Set by mSendFinish after a failed send and cleared on each new recording, choosing between a
	 * resend and a fresh upload.
	 */
	private boolean sendMessageFail = false;

	private ImageView iv_radio; // 电台缩略图
	private Privilege privilege; // 送歌特权
	/**
	 * True from the moment the record button is pressed until the clip is deleted; it makes the
	 * send button treat the message as a voice message.
	 */
	private boolean hasRecord = false;

	private ProgressDialog pd;

	private TelephonyManager mTelephonyManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_song_activity);

		// The listener must be registered before any recording starts, because updateUi runs only
		// from the recorder's callbacks.
		mRecorder = new VoiceRecorder(); // 创建录音工具类并实现OnStateChangedListener接口
		mRecorder.setOnStateChangedListener(this);// 注册VoiceRecorder中的监听器为当前类对象

		// initView must run before initData, because initData writes into tv_name, tv_song,
		// img_person and iv_radio.
		initView();
		initData();

		viewAction();
		ScreenManager.getActivities().add(this);

	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// onCreate has already added the activity to the same list, so each resume adds it
			// again.
			ScreenManager.getScreenManager().setCurrentActivity(this);
			ScreenManager.getActivities().add(this);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}

	private void initData() {
		// Radio info from the player engine supplies the thumbnail shown here and an image URL
		// appended to the message sent later.
		radio = LhbApplication.getInstance().getPlayerEngineInterface()
				.getRadioInfo();
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("user")) {
				user = (User) intent.getSerializableExtra("user");
			}
			if (intent.hasExtra("PlayListItem")) {
				item = (PlayListItem) intent.getSerializableExtra("PlayListItem");
			}
			if (intent.hasExtra("msgType")) {
				msgType = intent.getIntExtra("msgType", 1);
			}
			if (intent.hasExtra("radioId")) {
				radioId = intent.getIntExtra("radioId", 0);
			}
			if (intent.hasExtra("privilege")) {
				privilege = (Privilege) intent.getSerializableExtra("privilege");
			}
		}

		if (user != null) {
			tv_name.setText(user.getNickName());
			setPersonPortrait(user);
		}
		if (item != null) {
			tv_song.setText(item.getTitle());
		}

		// The tag getClass().toString() is the same key that onDestroy uses to release these
		// images.
		if (radio != null && radio.getSmallImageUrl() != null) {
			MyImageLoader.getInstance().DisplayImage(radio.getSmallImageUrl(),
					iv_radio, getClass().toString());
		}

		// 发送给所有粉丝
		if (msgType == 7) {
			img_person.setVisibility(View.GONE);
			tv_name.setText("我的粉丝们");
		}

		// 发送给新来的朋友
		if (msgType == 9) {
			img_person.setVisibility(View.GONE);
			tv_name.setText("新来的朋友们");
		}

	}

	private void initView() {
		img_record = (ImageView) findViewById(R.id.img_record);
		img_delete = (ImageView) findViewById(R.id.img_delete);
		img_listen = (ImageView) findViewById(R.id.img_listen);
		et_message = (EditText) findViewById(R.id.et_message);
		// Places the cursor after any text already in the layout's edit box.
		int index = et_message.getText().toString().length();
		et_message.setSelection(index);
		tv_song = (TextView) findViewById(R.id.tv_song);
		tv_name = (TextView) findViewById(R.id.tv_name);
		img_person = (ImageView) findViewById(R.id.img_person);
		btn_sendSong = (Button) findViewById(R.id.btn_send);
		rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
		tv_voicetime = (TextView) findViewById(R.id.tv_voicetime);
		scrollview = (ScrollView) findViewById(R.id.sv_container);
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.voice_record_hint, null);
		img_volume = (ImageView) view.findViewById(R.id.voice_rcd_hint_anim);
		tv_counter = (TextView) view.findViewById(R.id.tv_counter);
		layout_voice_hint = (LinearLayout) view
				.findViewById(R.id.voice_rcd_hint_layout);
		popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centers the hint popup horizontally. For example, a 720 px screen and a 400 px layout
		// width give xOffset = (720 - 400) / 2 = 160.
		ViewGroup.LayoutParams params = layout_voice_hint.getLayoutParams();

		// 让录音提示框水平居中
		int width = params.width;
		int screenWidth = LhbApplication.getInstance().getDisplayWidth();
		if (width < screenWidth) {
			xOffset = (screenWidth - width) / 2;
		}
		pd = new ProgressDialog(this);
		pd.setTitle("请稍后");
		pd.setMessage("正在送歌中...");
		// Used later to listen for call state while a recorded clip plays back, and to stop
		// listening in onDestroy.
		mTelephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		iv_radio = (ImageView) findViewById(R.id.iv_radio);

	}

	private void viewAction() {
		img_record.setOnTouchListener(record_listener);
		img_delete.setOnClickListener(delete_listener);
		img_listen.setOnClickListener(listen_listener);
		btn_sendSong.setOnClickListener(sendSong_listener);
	}

	private void setPersonPortrait(User user) {

		String url = user.getImage();
		if ((url != null) && (url.length() > 0)
				&& (url.contains("http://"))) {
			SetPortraitThread spt = new SetPortraitThread();
			spt.start();
		} else if (url != null && url.length() > 0) {
			try {
				int resId = Integer.valueOf(url);
				img_person.setImageResource(resId);
			} catch (Exception e) {
				setDefaultPortrait(user);
			}

		} else {
			setDefaultPortrait(user);
		}

	}

	private void setDefaultPortrait(User user) {
		try {
			if (new StringBuilder(String.valueOf(user.getSex()))
					.toString().equalsIgnoreCase("0")) {
				img_person.setImageResource(R.drawable.default_avatar_sml);
			} else {
				img_person.setImageResource(R.drawable.default_avatar_sml);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private View.OnTouchListener record_listener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Devices below this API level only get a toast, and no recorder call is made.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD_MR1){
				Toast.makeText(getApplicationContext(), "您的系统版本过低，暂不支持录音功能", Toast.LENGTH_SHORT).show();
			}else{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new recording invalidates any earlier failed send, so the next send
					// uploads this clip instead of reusing the old url.
					sendMessageFail = false;
					startRecord();
					hasRecord = true;
					// Stops the ScrollView from taking over the gesture. Otherwise the button
					// would receive a cancel instead of ACTION_UP, and the recording would not be
					// stopped here.
					scrollview.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					try {
						mRecorder.stopRecording();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				default:
					break;
				}
				}
			// Returning true consumes every event, which is required for ACTION_UP to reach this
			// listener after ACTION_DOWN.
			return true;
		}
	};

	private View.OnClickListener listen_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Does nothing until a sample file exists.
			if (mRecorder.sampleFile() == null) {
				return;
			}
			// Acts as a toggle: finished or freshly recorded starts playback from the start,
			// playing pauses, and paused resumes.
			int state = mRecorder.state();
			if ((state == VoiceRecorder.PLAY_END_STATE)
					|| (state == VoiceRecorder.RECORDED_STATE)) {
				mRecorder.startPlayback(mRecorder.sampleFile().getAbsolutePath());
			} else if (state == VoiceRecorder.PLAYING_STATE) {
				mRecorder.pausePlayback();
			} else if (state == VoiceRecorder.PAUSE_STATE) {
				mRecorder.startPlayFromPause();
			}
		}
	};

	private View.OnClickListener delete_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clearing hasRecord lets the send button fall back to a text-only message.
			mRecorder.delete();
			hasRecord = false;
		}
	};
	private View.OnClickListener sendSong_listener = new View.OnClickListener() {
		public void onClick(View v) {
			String message = et_message.getText().toString();
			try {
				// Counts GBK bytes, so the limit is about 30 Chinese characters (2 bytes each) or
				// 60 ASCII characters. For example, 31 Chinese characters give 62 bytes and are
				// rejected.
				if (message.getBytes("gbk").length > 60) {
					Toast.makeText(getApplicationContext(), "祝福语太长了哦",
							Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				// If GBK encoding throws, the check falls back to a plain limit of 30 characters.
				if (message.length() > 30) {
					Toast.makeText(getApplicationContext(), "祝福语太长了哦",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// The greeting is rejected if it contains '%'.
			if (message.toString().contains("%")) {
				Toast.makeText(getApplicationContext(), "祝福语不能包含%",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// 如果没有语音留言，只有文字留言
			if ((mRecorder.sampleFile() == null || mRecorder.sampleLength() == 0)
					&& !hasRecord) {
				pd.show();
				SendSongThread sst = new SendSongThread(null);
				sst.start();
			} else {
				// After a failed send the stored url is reused, so the clip is not uploaded again.
				if (sendMessageFail) {// 发送失败
					pd.show();
					SendSongThread sst = new SendSongThread(url);
					sst.start();
				} else {// 第一次点歌
					// Clips shorter than 2 by sampleLength() are refused, and nothing is uploaded.
					if (mRecorder.sampleLength() < 2) {
						Toast.makeText(getApplicationContext(), "语音不能少于两秒",
								Toast.LENGTH_SHORT).show();
					} else {
						pd.show();
						// The dialog shown here is dismissed either by mHandler on an upload error
						// or by mSendFinish after the send.
						UploadAudioThread ut = new UploadAudioThread();
						ut.start();
					}

				}
			}
		}
	};

	// ===================================

	private void startRecord() {
		try {
			// Failures are only logged, and then the hint popup is not shown.
			mRecorder.startRecording(1, ".aac", SendSongActivity.this);
			showRecordViews();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void showRecordViews() {
		try {
			// Shown at the top-left of the window, shifted right by the centering offset from
			// initView and 20 px down.
			popMenu.showAtLocation(img_record, Gravity.LEFT | Gravity.TOP,
					xOffset, 20);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public void onStateChanged(int state) {
		updateUi();
	}

	/**
	 * Maps recorder error codes to a toast; codes not listed produce no message.
	 */
	public void onError(int error) {
		Resources res = getResources();
		String message = null;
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
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void updateUi() {
		// Each state sets which controls are visible. While the recorder uses audio the app's
		// player is paused, and it is resumed afterwards when isPlaying is set and the player
		// position is greater than zero.
		switch (mRecorder.state()) {
		case VoiceRecorder.IDLE_STATE:
		case -1:
			try {
				img_record.setVisibility(View.VISIBLE);
				img_delete.setVisibility(View.GONE);
				rl_voice.setVisibility(View.GONE);
				img_listen.setImageResource(R.drawable.voice_play);
				if (popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
				try {
					if (LhbApplication.getInstance()
							.getPlayerEngineInterface() != null
							&& LhbApplication.getInstance()
									.getPlayerEngineInterface()
									.getCurrentPosition() > 0 && isPlaying) {
						LhbApplication.getInstance()
								.getPlayerEngineInterface().play();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;

		case VoiceRecorder.RECORDING_STATE:
			// Starts the 250 ms volume and countdown loop that keeps itself going while the state
			// stays RECORDING_STATE.
			updateVolumeView();
			try {
				if (LhbApplication.getInstance().getPlayerEngineInterface() != null
						&& LhbApplication.getInstance()
								.getPlayerEngineInterface().isPlaying()) {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.pause();
					isPlaying = true;
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;

		case VoiceRecorder.PLAYING_STATE:
			try {
				// The listen icon becomes pause while playing, and updatePlayView starts the
				// one-second progress loop.
				img_listen.setImageResource(R.drawable.voice_pause);
				updatePlayView();
				try {
					if (LhbApplication.getInstance()
							.getPlayerEngineInterface() != null
							&& LhbApplication.getInstance()
									.getPlayerEngineInterface().isPlaying()) {
						LhbApplication.getInstance()
								.getPlayerEngineInterface().pause();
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
				if (popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				rl_voice.setVisibility(View.VISIBLE);
				img_listen.setImageResource(R.drawable.voice_play);
				// Shows zero progress against the clip length, for example 0"/5" for a five-second
				// clip.
				tv_voicetime.setText("0\"/" + mRecorder.sampleLength() + "\"");
				tv_voicetime.setVisibility(View.VISIBLE);

				try {
					if (LhbApplication.getInstance()
							.getPlayerEngineInterface() != null
							&& LhbApplication.getInstance()
									.getPlayerEngineInterface()
									.getCurrentPosition() > 0 && isPlaying) {
						LhbApplication.getInstance()
								.getPlayerEngineInterface().play();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			break;

		case VoiceRecorder.PAUSE_STATE:
			try {
				if (popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				rl_voice.setVisibility(View.VISIBLE);
				img_listen.setImageResource(R.drawable.voice_play);
				// Shows the position where playback was paused, for example 3"/5".
				tv_voicetime.setText(mRecorder.getCurrentTime() + "\"/"
						+ mRecorder.sampleLength() + "\"");

				try {
					if (LhbApplication.getInstance()
							.getPlayerEngineInterface() != null
							&& LhbApplication.getInstance()
									.getPlayerEngineInterface()
									.getCurrentPosition() > 0 && isPlaying) {
						LhbApplication.getInstance()
								.getPlayerEngineInterface().play();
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

	Runnable mUpdateVolumeTimer = new Runnable() {
		public void run() {
			updateVolumeView();
		}
	};

	private void updateVolumeView() {
		try {
			boolean ongoing = mRecorder.state() == VoiceRecorder.RECORDING_STATE;
			// While recording, elapsed time comes from progress(); otherwise the full sample
			// length is used.
			long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
			// For example, a progress of 17 leaves 20 - 17 = 3 and shows 余3秒; at 20 or more the
			// recording is stopped instead.
			long remainTime = VOICELIMIT - time;
			if (remainTime > 0) {
				tv_counter.setText("余" + remainTime + "秒");
				// Scales the amplitude into a level index. For example, an amplitude of 16384
				// gives 6 * 16384 / 32768 = 3.
				int volume = (6 * mRecorder.getMaxAmplitude()) / 32768;
				img_volume.setBackgroundResource(LhbConstant.VOLUME[volume]);

				// Reposts itself every 250 ms only while recording, so the loop ends on its own
				// when the state changes.
				if (ongoing)
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
			} else {

				// Stopping the recording fires a state change, which runs updateUi again and hides
				// the popup.
				mRecorder.stopRecording();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	Runnable mUpdatePlayTimer = new Runnable() {
		public void run() {
			updatePlayView();
		}
	};

	private void updatePlayView() {
		try {
			// Progress is redrawn once a second while playing; the last call shows the final
			// position.
			boolean ongoing = mRecorder.state() == VoiceRecorder.PLAYING_STATE;
			long time = mRecorder.getCurrentTime();
			tv_voicetime.setText(time + "\"/" + mRecorder.sampleLength() + "\"");
			tv_voicetime.setVisibility(View.VISIBLE);

			try {
				// Registers the call listener on each tick, so an incoming or active call stops
				// clip playback.
				mTelephonyManager.listen(mPhoneStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			if (ongoing) {
				mHandler.postDelayed(mUpdatePlayTimer, 1000);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			LogUtil.e(getClass().getName(), "onCallStateChanged");
			// Any state other than idle, meaning ringing or off-hook, stops the clip and pauses
			// the music player.
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				try {
					mRecorder.stopPlayback();
					try {
						if (LhbApplication.getInstance()
								.getPlayerEngineInterface() != null
								&& LhbApplication.getInstance()
										.getPlayerEngineInterface()
										.isPlaying()) {
							LhbApplication.getInstance()
									.getPlayerEngineInterface().pause();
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
	 * Created with the activity, so messages and posted runnables run on the UI thread. It also
	 * drives the volume and progress loops.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Upload failure: closes the progress dialog and shows the message text carried in
			// obj.
			case 0:
				try {
					pd.dismiss();
					String desc = (String) msg.obj;
					Toast.makeText(getApplicationContext(), desc,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;

			// Upload success: obj holds the voice URL, which is stored for retries and passed on
			// to the send thread.
			case 1:// 语音上传成功后，开始发送点歌请求
				try {
					url = (String) msg.obj;
					SendSongThread sst = new SendSongThread(url);
					sst.start();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs only when user is non-null with an http image URL. It decodes the cached file first; if
	 * that fails, it deletes the file and downloads again, and if the download fails it decodes
	 * straight from the network.
	 */
	class SetPortraitThread extends Thread {
		public void run() {

			try {
				// Cleared first so a failed load leaves null, which setPersonBmRunnable turns into
				// the default avatar.
				personImgBm = null;
				String url = user.getImage();

				if (url.length() > 0) {
					String fileName = ImageUtil.getLocalImagePath(url);
					File file = new File(fileName);
					if (file.exists()) {
						personImgBm = FileUtil.getLocalAlbumImg(fileName, 0);
					}

					if (personImgBm == null) {

						if (file.exists()) {

							file.delete();
						}
						boolean result = ImageUtil.downloadFile(url);
						if (result) {

							personImgBm = FileUtil.getLocalAlbumImg(fileName, 0);
						} else {

							personImgBm = FileUtil.getNetAlbumImg(url, 0);
						}
					}
				}
			} catch (Exception e) {
				personImgBm = null;
				LogUtil.e(getClass().getName(), "", e);
			} finally {
				// Posted in finally so the image view is always updated on the UI thread, even
				// after an exception.
				mHandler.post(setPersonBmRunnable);
			}
		}
	}

	Runnable setPersonBmRunnable = new Runnable() {

		public void run() {

			try {

				// A null bitmap from the loader thread falls back to the default avatar.
				if (personImgBm != null) {

					img_person.setImageBitmap(personImgBm);
				} else {

					setDefaultPortrait(user);
				}
			} catch (Exception e) {

				LogUtil.e(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {

				LogUtil.e(getClass().getName(), "", e);
			}

		}
	};

	/**
	 * 
	 * 类名称：UploadAudioThread<br>
	 * 类描述：上传语音文件，读取本地语音文件，并调用API上传文件<br>
	 */
	class UploadAudioThread extends Thread {
		// 用于给Handler返回数据的Msg
		private Message msg = new Message();

		/**
		 * On success it sends what 1 with the returned URL; any failure sends what 0 with a
		 * message for the toast.
		 */
		@Override
		// 同步方法，同一时刻只有一个线程执行上传
		public synchronized void run() {
			try {
				String path = mRecorder.sampleFile().getAbsolutePath();

				// The last argument is sampleLength() multiplied by 10, the same value
				// SendSongThread later puts into the extended field.
				updateApi = LhbApplication.getInstance().getFileUpdateApi();
				// 执行上传Api
				String result = updateApi.uploadAudio(LhbApplication
						.getInstance().getUserId(), path,
						12, radioId,
						mRecorder.sampleLength() * 10);
				if (result != null) {
					msg.what = 1;
					msg.obj = result;

					// 上传成功之后，把录音文件转移到本地语音目录
					String imageName = ImageUtil.getImageName(result);

					// After the upload, the recording is moved into the Voice folder under
					// BASE_PATH, named from the returned result.
					if (imageName != null) {
						File file = new File(path);
						if (file.exists() && file.canWrite()) {

							String basePath = LhbConstant.BASE_PATH
									+ "Voice/";
							File newFile = new File(basePath, imageName);

							file.renameTo(newFile);

						}
					}
				} else {
					msg.what = 0;
					msg.obj = "上传录音失败，请稍后再试";
				}
			} catch (LhbException e) {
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
			// Always sent, so the progress dialog is closed on every path.
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds the request from the song item, greeting, sender, radio and optional voice URL, and
	 * stores the outcome in isSucceed or errorMsg for mSendFinish. It needs item to be non-null.
	 */
	class SendSongThread extends Thread {
		private String url;

		public SendSongThread(String url) {

			this.url = url;
		}

		@Override
		public void run() {
			try {

				// An empty nickname is replaced by 用户 followed by the user id.
				String nickName = LhbApplication.getInstance().getNickName();
				if (nickName == null || nickName.length() == 0) {
					nickName = "用户" + LhbApplication.getInstance().getUserId();
				}
				// The extended field joins URL-encoded parts with "_~-" in a fixed order: track
				// id, title, creator, greeting, user id, nickname and radio id.
				StringBuffer sb = new StringBuffer("");
				sb.append(item.getTrackId()).append("_~-")
						.append(URLEncoder.encode(item.getTitle()))
						.append("_~-")
						.append(URLEncoder.encode(item.getCreator()))
						.append("_~-")
						.append(URLEncoder
								.encode(et_message.getText().toString()))
						.append("_~-")
						.append(LhbApplication.getInstance().getUserId())
						.append("_~-").append(URLEncoder.encode(nickName));

				sb.append("_~-").append(radioId);
				// The two voice parts are appended only when a URL exists, so text-only messages
				// have fewer fields.
				if (url != null) {
					sb.append("_~-").append(mRecorder.sampleLength() * 10);
					sb.append("_~-").append(URLEncoder.encode(url));
				}
				// The radio thumbnail URL, when present, is always the last part.
				if (radio != null && radio.getSmallImageUrl() != null) {
					sb.append("_~-").append(
							URLEncoder.encode(radio.getSmallImageUrl()));
				}
				String text = nickName + "送了一首" + item.getCreator() + "的《"
						+ item.getTitle() + "》给您";
				// Stays 0 when no target user was passed in the intent.
				int toUserId = 0;
				if (user != null) {
					toUserId = user.getUserId();
				}
				String param = "FromUserId=" + LhbApplication.getInstance().getUserId()
						+ "&ToUserId=" + toUserId + "&Content="
						+ URLEncoder.encode(text) + "&MsgType=" + msgType
						+ "&Extended=" + sb.toString();
				if (url != null) {
					param += "&VoiceUrl=" + url
							+ "&VoiceLen="
							+ mRecorder.sampleLength();
				}
				// Only a true result counts as success; a false result without an exception leaves
				// errorMsg as it was.
				isSucceed = LhbApplication.getInstance().getUserApi()
						.sendMessage(param);

			} catch (LhbException e) {

				errorMsg = e.getDesc();
			} catch (IOException e) {

				errorMsg = "你的网络不给力，请稍后再试！";
			} catch (Exception e) {
				errorMsg = "未知错误";
			} finally {
				// Posted in finally so the dialog is closed and the result is shown on the UI
				// thread on every path.
				mHandler.post(mSendFinish);
			}

		}

	}

	/**
	 * 类描述：送歌发送消息完成之后，进行的操作<br>
	 */
	public Runnable mSendFinish = new Runnable() {
		public void run() {
			try {

				try {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

				// On success it updates the privilege counter, if one was passed in, and closes
				// the screen.
				if (isSucceed) {
					Toast.makeText(getApplicationContext(), "点歌完成",
							Toast.LENGTH_SHORT).show();
					if (privilege != null) {
						recordSendTime(privilege.getSendCount(),
								privilege.getType(), privilege.getLimitCount());
					}
					finish();
				} else {
					if (errorMsg != null && errorMsg.length() > 0) {
						Toast.makeText(getApplicationContext(),
								"点歌失败:" + errorMsg, Toast.LENGTH_SHORT).show();
						// Makes the next send press resend with the stored url instead of
						// uploading again.
						sendMessageFail = true;
					}

					return;
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}
	};

	/**
	 * Saves a privilege record with the current time and the next send count. The count wraps:
	 * with a limit of 3, a count of 3 is reset to 0 and stored as 1, while a count of 1 is stored
	 * as 2.
	 */
	public void recordSendTime(int sendTimer, int type, int limitCount) {
		Privilege p = new Privilege();
		long currentTime = System.currentTimeMillis();
		p.setSendTime(currentTime);

		if (sendTimer >= limitCount) {// 超过限制条数后重新计算
			sendTimer = 0;
		}
		sendTimer++;
		p.setSendCount(sendTimer);
		p.setType(type);
		p.setLimitCount(limitCount);
		LhbApplication.getInstance().getDatabaseInterface()
				.updatePrivilege(p);

	}

	// =========================

	@Override
	protected void onDestroy() {
		// Frees the images loaded under this class's tag in initData.
		try {
			MyImageLoader.getInstance().releaseImageResource(
					getClass().toString());
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			// Stops the call-state listening that updatePlayView registered.
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();

		try {

			// Removes this activity from the shared list that onCreate and onResume add it to.
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {

			LogUtil.d(getClass().getName(), "", e);
		}

	}
}
