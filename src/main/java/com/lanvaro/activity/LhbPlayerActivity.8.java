package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ParseMsgUtil;
import com.lanvaro.util.TimeUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LhbPlayerActivity extends BaseFragmentActivity implements
		ViewSwitcher.ViewFactory {

	private RelativeLayout ll_player_bottom;
	private List<HashMap<String, Object>> commentData = null;
	private PullToRefreshScrollView mPullRefreshScrollView;

	private ImageView iv_portrait, iv_play, iv_player_comment, iv_playing_more;
	private TextView tv_rightOperation, tv_rGiftLeft;
	private RadioInfo radio;
	private Activity mActivity;
	private boolean playRadio = false;

	private User user;
	private MessageParser mParser;

	private ResizeLayout rl_player_root;

	private GridView emotion_view;
	private EditText et_comment;
	private SatelliteMenu menu;
	private RelativeLayout rl_comment_bar, rl_flower, rl_userRGift;

	private ImageSwitcher radioImgSwitcher;

	private SeekBar seekbar;
	private ImageButton ib_face;
	private Button btn_sendComment;
	private ProgressDialog pd;
	private ImageView iv_commentPlay, iv_handleIcon;
	private String tips = "";
	private boolean isLiveFromIndex = false;
	private boolean isInvited = false;

	// 评论间隔及文字长度限制
	private int msgInterval = 0;
	private int msgStartSec;
	/**
	 * This counts Chinese characters. The byte limit used in the check is twice this value.
	 */
	private int msgLengthLimit = 30;
	private int radioId;
	private boolean isLive = false;

	private int faceWidth, faceHeight;

	private LinearLayout layout_djLiveGuide;
	private RelativeLayout rl_joinLive, rl_speech;
	private RelativeLayout ll_startLive;
	private EmotionGridAdapter adapter;

	private HashMap<String, Object> liveCommentIds = null;
	/**
	 * A value of 0 means there is no pending give-mic live id.
	 */
	private short giveMicLiveId = 0;
	private int giveMicUserId = 0;
	private String giveMicImage = "";
	private String giveMicNick = "";
	private String toUserId;
	private String toNickName;

	/**
	 * This is static, so its value outlives one instance of the activity and is seen by the next.
	 */
	private static boolean isDJ = false;

	private InputMethodManager imm;

	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			onClickInsertFace(pos);
		}

	};

	private View.OnClickListener comment_listener = new View.OnClickListener() {

		public void onClick(View v) {
			showCommentViews();
		}
	};

	@SuppressWarnings("deprecation")
	private void initData() {
		// The synchronized wrapper makes single calls thread-safe. Iterating over the list still
		// needs a lock on it.
		commentData = Collections
				.synchronizedList(new ArrayList<HashMap<String, Object>>());
		liveCommentIds = new HashMap<String, Object>();

		// These action strings must match the ones broadcast by senders. A name that differs is
		// silently never received.
		IntentFilter filter = new IntentFilter();
		filter.addAction("change_to_pause_btn");
		filter.addAction("startPlayRadioDesc");
		filter.addAction("liveTextMessage");
		filter.addAction("sendGiftFromLive");
		filter.addAction("leaveTheLive");
		filter.addAction("startLiveResult");
		filter.addAction("addLiveCommentData");
		filter.addAction("showLiveLeftTime");
		filter.addAction("showAudienceCount");
		filter.addAction("urgLeft");
		filter.addAction("showChangedMusic");
		filter.addAction("updateLiveState");
		filter.addAction("sendGiftResult");
		filter.addAction("sendFlowerResult");
		filter.addAction("leaveTheCurrentLive");
		filter.addAction("showGiftAnim");
		filter.addAction("gotFlowerInLive");
		filter.addAction("switchToRock");
		filter.addAction("abortLive");
		filter.addAction("liveExceptionMsg");
		filter.addAction("refresh_advs");
		filter.addAction("showEquiment");
		filter.addAction("gotMicRequestRes");
		filter.addAction("gotMicGrant");
		filter.addAction("gotMicAcceptance");
		filter.addAction("gotMicReturn");
		filter.addAction("micTakenBack");
		filter.addAction("getMicAcceptanceRes");
		filter.addAction("gotMicTakenBackRes");
		filter.addAction("LiveReseat");
		filter.addAction("gotMarriage");
		filter.addAction("setupLine");
		filter.addAction("quitLine");
		filter.addAction("lineNetworkStateChanged");
		this.registerReceiver(mReceiver, filter);
		mParser = MessageParser.getInstance(mActivity);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		user = LhbApplication.getInstance().getUser_2();

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("radioId")) {
				try {
					radioId = Integer.valueOf(intent
							.getStringExtra("radioId"));
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}

			// This runs after the radioId extra, so a RadioId inside "params" overrides it. On a
			// parse failure the earlier value stays (0 if none).
			if (intent.hasExtra("params")) {
				try {
					String params = intent.getStringExtra("params");

					JSONObject json = new JSONObject(params);

					if (!json.isNull("RadioId")) {
						radioId = Integer.valueOf(json
								.getString("RadioId"));
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}

			if (intent.hasExtra("playRadio")) {
				try {
					playRadio = intent.getBooleanExtra(
							"playRadio", false);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}

			if (intent.hasExtra("isLiveFromIndex")) {// 判断是否从首页直播按钮跳转过来
				isLiveFromIndex = intent.getBooleanExtra("isLiveFromIndex",
						false);
			}
			isInvited = intent.getBooleanExtra("isInvited", false);

			if (intent.hasExtra("isLive")) {
				isLive = intent.getBooleanExtra("isLive", false);
			}

			// A liveId that is not numeric or does not fit in a short falls back to 0. A value of
			// 0 means no give-mic request is processed.
			if (intent.hasExtra("liveId")) {
				try {
					giveMicLiveId = Short.valueOf(intent
							.getStringExtra("liveId"));
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					giveMicLiveId = 0;
				}
			}

			if (intent.hasExtra("image")) {
				try {
					giveMicImage = intent.getStringExtra("image");
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}

			if (intent.hasExtra("nick")) {
				try {
					giveMicNick = intent.getStringExtra("nick");
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}

			if (giveMicLiveId != 0) {
				processGiveMicReq();
			}
		}

		if (LhbApplication.getInstance().getLiveStatus() == 6
				|| LhbApplication.getInstance().getLiveStatus() == 7) {// 排麦节目
			// This only applies when the radio shown here is the one the engine's DJ is living on.
			if (radioId == LhbApplication.getInstance().getLiveEngine()
					.getDJLivingRadio().getRadioId()) {// 当前电台有排麦
				LiveUser lu = LhbApplication
						.getInstance()
						.getLiveEngine()
						.getCachedUser(
								LhbApplication.getInstance().getLiveEngine()
										.getLineLiveId());

				if (lu != null) {
					processSetupLineReq(lu.getLiveId(), lu.getPortraitUrl(),
							lu.getNick(), lu.getUserId());
				}
			}
		}

		// This runs after the intent extras. When the live engine holds a cached delegated DJ
		// user, that user replaces the image, id, nick and user id taken from the intent.
		if (LhbApplication.getInstance().getLiveStatus() != 2) {
			if (LhbApplication.getInstance().getLiveEngine() != null
					&& LhbApplication.getInstance().getLiveEngine()
							.getDeleDjLiveId() >= 0) {
				LiveUser lu = LhbApplication
						.getInstance()
						.getLiveEngine()
						.getCachedUser(
								LhbApplication.getInstance().getLiveEngine()
										.getDeleDjLiveId());

				if (lu != null) {
					giveMicImage = lu.getPortraitUrl();
					giveMicLiveId = lu.getLiveId();
					giveMicNick = lu.getNick();
					giveMicUserId = lu.getUserId();
					processGiveMicReq();
				}
			}

		}

		// This must come after the intent is read, because radioId decides between the local
		// player description and loading the radio.
		loadData(true);

		// isDJ is static and shared by every instance of this activity. It is reset here whenever
		// this activity is not on the radio currently being lived.
		if (LhbApplication.getInstance().isLiving()
				&& LhbApplication.getInstance().getLiveEngine().getLiveInfo()
						.getRadioId() == radioId) {
			mHandler.post(mInitGiveMicViews);
		} else {
			isDJ = false;
		}

		adapter = new EmotionGridAdapter(this, LhbConstant.EMOTION_RES, faceWidth,
				faceHeight);

		emotion_view.setAdapter(adapter);
	}

	/**
	 * A radioId of 0 or less means no radio was given. The description then comes from the player
	 * engine, and only if something is playing.
	 */
	private void loadData(boolean shouldReqLive) {
		if (radioId <= 0) {// 本地播放的电台描述
			try {
				if (isPlayingRadio()) {
					radio = LhbApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo();
					mHandler.post(setAdapterRunnable);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

		} else {
			init(shouldReqLive);// 电台描述
		}
	}

	/**
	 * The switcher is made square at the screen width. OutOfMemoryError is an Error rather than an
	 * Exception, so it needs its own catch.
	 */
	private void initImageSwitcher() {
		try {
			int screenWidth = LhbApplication.getInstance().getDisplayWidth();

			ViewGroup.LayoutParams galleryParam = radioImgSwitcher.getLayoutParams();
			galleryParam.height = screenWidth;
			galleryParam.width = screenWidth;
			radioImgSwitcher.setLayoutParams(galleryParam);

			try {
				radioImgSwitcher.setImageResource(R.drawable.ic_radio);
			} catch (OutOfMemoryError e) {
				LogUtil.d(getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	private void viewAction() {
		iv_play.setOnClickListener(play_listener);
		iv_player_comment.setOnClickListener(comment_listener);
		rl_player_root.setOnResizeListener(resizeListener);
		ib_face.setOnClickListener(emotion_listener);
		iv_playing_more.setOnClickListener(playing_more_listener);
		seekbar.setOnSeekBarChangeListener(seekbar_listener);
		btn_sendComment.setOnClickListener(send_listener);
		rl_flower.setOnClickListener(flowerListener);
		rl_userRGift.setOnClickListener(userRGiftListener);
		iv_portrait.setOnClickListener(person_listener);
		emotion_view.setOnItemClickListener(itemclicklistener);
		tv_rightOperation.setOnClickListener(dynamic_listener);
		iv_handleIcon.setOnClickListener(handle_listener);
		et_comment.setOnClickListener(editor_listener);
		iv_commentPlay.setOnClickListener(voice_listener);
		menu.setOnItemClickedListener(menu_listener);
		rl_joinLive.setOnClickListener(joinLiveListener);
		et_comment.addTextChangedListener(watcher);
		ll_startLive.setOnClickListener(startLiveListener);
		mPullRefreshScrollView.setOnRefreshListener(refreshListener);
		layout_djLiveGuide.setOnClickListener(djLiveGuideListener);
		rl_speech.setOnClickListener(clickLineMic);
	}

	/**
	 * This is the factory for the image switcher's children. Each child fills its parent and is
	 * center-cropped.
	 */
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/**
	 * The bottom bar stays hidden during a live or when there is no radioId. The start-live entry
	 * is shown only to the radio's creator, and only when not living.
	 */
	private void hideCommentBar() {
		try {
			et_comment.setText("");

			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			if (isLivingRadio()) {
				ll_player_bottom.setVisibility(View.GONE);
			} else {
				if (radioId <= 0) {
					ll_player_bottom.setVisibility(View.GONE);
				} else {
					ll_player_bottom.setVisibility(View.VISIBLE);
				}
			}
			emotion_view.setVisibility(View.GONE);
			if (isLivingRadio()) {
				ll_startLive.setVisibility(View.GONE);
			} else {
				if (radio != null
						&& radio.getCreatorId() == LhbApplication.getInstance()
								.getUserId()) {
					ll_startLive.setVisibility(View.VISIBLE);
				} else {
					ll_startLive.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void hideLiveCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			ll_player_bottom.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
			ll_startLive.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * An emotion position outside EMOTION_TEXT throws and is only logged, leaving the text
	 * unchanged.
	 */
	private void onClickInsertFace(int pos) {
		try {
			String emotion = LhbConstant.EMOTION_TEXT[pos];
			et_comment.append(emotion);
			int index = et_comment.getSelectionStart();
			et_comment.setSelection(index);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	private void doComment(String userId, String nickName) {
		try {
			String content = et_comment.getText().toString().trim();
			if (null != content && content.length() > 0) {
				// The same GBK byte rule applies here. 280 bytes is 140 Chinese characters or 280
				// ASCII characters, which is where the 140 in the message comes from.
				if (content.getBytes("gbk").length > 280) {
					Toast.makeText(getApplicationContext(),
							"输入文字不能超过140个，请重新输入", Toast.LENGTH_SHORT).show();
				} else {
					if (ParseMsgUtil.isEmotionOverFlow(content)) {
						Toast.makeText(getApplicationContext(),
								"亲，表情不能多于5个哦!", Toast.LENGTH_SHORT).show();
					} else {
						try {
							pd.show();
							JSONObject json = new JSONObject();
							json.put("msg", content);

							// A null or "0" userId sends the comment without an "at" entry.
							// Otherwise the one mentioned user is sent as an array of a single
							// object.
							if (null != userId
									&& Integer.valueOf(userId) != 0) {
								JSONObject obj = new JSONObject();
								obj.put("userid", Integer.valueOf(userId));
								obj.put("nickname", nickName);

								JSONArray array = new JSONArray();
								array.put(obj);
								json.put("at", array);
							}

							String baseUrl = "share.do?cmd=Comment&";
							String param = "Type=1&Id="
									+ radioId
									+ "&Content="
									+ URLEncoder.encode(json.toString());

							CommentThread ct = new CommentThread(baseUrl, param);
							ct.start();
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				}

			} else {
				Toast.makeText(getApplicationContext(), "评论的内容不能为空",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * The checks run in a fixed order: emoticon count, then the delay after the live started, then
	 * the interval since the last comment, then length. The timing checks return early, so the bar
	 * and its text stay open for a retry.
	 */
	private void doLiveComment() {
		try {
			String content = et_comment.getText().toString().trim();
			if (null != content && content.length() > 0) {
				if (ParseMsgUtil.isEmotionOverFlow(content)) {
					Toast.makeText(getApplicationContext(),
							"亲，表情不能多于5个哦!", Toast.LENGTH_SHORT).show();
				} else {
					long lastTime = LhbApplication.getInstance()
							.getDatabaseInterface()
							.queryLongSetting("lastLiveComentTime");
					long startLiveTime = LhbApplication.getInstance()
							.getDatabaseInterface()
							.queryLongSetting("startLiveTime");

					if (!TimeUtil.canStartComment(startLiveTime, msgStartSec)) {
						Toast.makeText(
								getApplicationContext(),
								(TimeUtil.getStartCommentTime(startLiveTime,
										msgStartSec)
										+ "秒后才能开始评论，请稍等").toString(),
								Toast.LENGTH_SHORT).show();
						return;
					}

					if (!TimeUtil.canComment(lastTime, msgInterval)) {
						Toast.makeText(
								getApplicationContext(),
								(TimeUtil.getNextCommentTime(lastTime,
										msgInterval)
										+ "秒后才能发布下一次评论，请稍等")
										.toString(), Toast.LENGTH_SHORT).show();
						return;
					}

					// GBK stores a Chinese character in two bytes and an ASCII character in one,
					// so the byte limit is twice msgLengthLimit. With the default of 30, that is
					// 60 bytes: 30 Chinese characters or 60 English characters, as the toast says.
					if (content.getBytes("gbk").length > msgLengthLimit * 2) {
						Toast.makeText(
								getApplicationContext(),
								"文字不能超过" + msgLengthLimit + "个汉字或"
										+ (msgLengthLimit * 2)
										+ "个英文字符，请重新输入",
								Toast.LENGTH_SHORT).show();
					} else {
						// The bar is hidden and the text cleared before the send thread starts.
						// content was read before this point and is unaffected.
						hideLiveCommentBar();

						LhbApplication.getInstance().setSendingContent(null);

						new Thread() {
							public void run() {
								try {
									android.os.Process
											.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}

								// The last-comment timestamp is written only while living. It is
								// still written if sendText threw, because that exception is
								// caught above, so the interval check counts failed sends too.
								if (LhbApplication.getInstance().isLiving()) {
									try {
										LhbApplication.getInstance()
												.getLiveEngine()
												.sendText(content);
									} catch (Exception e) {
										LogUtil.d(getClass().getName(), "", e);
									}

									LhbApplication.getInstance()
											.getDatabaseInterface()
											.addSetting(
													"lastLiveComentTime",
													System.currentTimeMillis());
								}

								LiveUser liveUser = new LiveUser();
								User user = LhbApplication.getInstance()
										.getUser_2();
								liveUser.setNick(user.getNickName());
								liveUser.setUserId(user.getUserId());
								liveUser.setPortraitUrl(user.getImage());
								liveUser.setSex(user.getSex());
								// The equipment id goes through its string form into a short, so
								// it must fit in the short range.
								liveUser.setPropId(Short.valueOf(user
										.getEquipmentId() + ""));

								if (LhbApplication.getInstance().isLiving()) {
									liveUser.setLiveId(LhbApplication
											.getInstance().getLiveEngine()
											.getLiveId());
								}

								// The local echo is added even when not living. In that case
								// liveUser keeps its default live id.
								LhbApplication
										.getInstance()
										.addLiveCommentData(
												System.currentTimeMillis(),
												content, liveUser, true,
												(byte) 0);
							}
						}.start();

					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "评论的内容不能为空",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * In the server reply, a non-null exId takes precedence and its exDesc is shown. Otherwise
	 * result 0 means success. A null msg.obj means the request produced no response.
	 */
	private void handleSendComment(Message msg) {
		try {
			pd.dismiss();
			String result = (String) msg.obj;
			if (result == null) {
				Toast.makeText(getApplicationContext(), "发送失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj = new JSONObject(result);
				if (!obj.isNull("exId")) {
					String exDesc = obj.getString("exDesc");
					Toast.makeText(getApplicationContext(), exDesc,
							Toast.LENGTH_SHORT).show();
				} else {
					int status = obj.getInt("result");
					if (status == 0) {
						// The @ target is cleared only after a successful send, so a failed send
						// keeps the mention for a retry.
						toUserId = null;
						toNickName = null;

						Toast.makeText(getApplicationContext(), "发送成功",
								Toast.LENGTH_SHORT).show();
						if (!obj.isNull("extDesc")) {
							String tips = obj.getString("extDesc");

							Toast.makeText(getApplicationContext(), tips,
									Toast.LENGTH_SHORT).show();
						}
						initComments();
						hideCommentBar();
					} else {
						String ex = "";
						if (!obj.isNull("exDesc")) {
							ex = obj.getString("exDesc");
						} else {
							ex = "发送失败，请稍后再试";
						}
						Toast.makeText(getApplicationContext(), ex,
								Toast.LENGTH_SHORT).show();
					}

				}

			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	private void showLiveCommentView(String nickname, String userId) {
		showCommentViews();
		if (nickname != null && !"".equals(nickname)) {
			String at = "@" + nickname + " ";
			et_comment.setText(at);
			et_comment.setSelection(at.length());
			toNickName = nickname;
		}

		if (userId != null && !"".equals(userId)) {
			toUserId = userId;
		}
	}

	/**
	 * A negative count is shown as "0". The update is posted so it runs on mHandler's thread
	 * whatever the caller's thread.
	 */
	private void showUserRockGiftLeft(final int left) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					tv_rGiftLeft.setText(left > 0 ? String.valueOf(left) : "0");
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});

	}

}
