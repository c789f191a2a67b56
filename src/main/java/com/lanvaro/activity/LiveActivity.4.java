package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.ext.SatelliteAnimationCreator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.component.UndragableSeekBar;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;

/**
 * This is the live broadcast screen, and it also serves as the view factory for its own radio
 * image switcher.
 */
public class LiveActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	
	private Live liveInfo;
	private Activity mActivity;
	private View view;
	private PopupWindow popMenu;
	private static String[] moreActions = null;
	private String[] moreActionC = { "还麦，并退出直播", "分享给大家" };
	private MessageParser mParser;
	private ProgressDialog leavingDialog;
	// 运营数据
	private LiveUser[] sitAudiences = new LiveUser[5];// 旁听麦序
	// 直播大图
	private ImageSwitcher radioImgSwitcher;
	private RadioInfo radio;
	private int radioId;

	// 直播表情
	/**
	 * 表情图标
	 */
	private ImageButton ib_face;
	private GridView emotion_view;
	private EmotionGridAdapter adapter;
	//表情宽高
	private int faceWidth;
	private int faceHeight;
	
	// 直播评论
	private LinearLayoutForListView list_comment;
	private Button btn_sendComment;
	private ScrollView scrollview;
	private InputMethodManager imm;
	private RelativeLayout rl_comment_bar;
	private RelativeLayout rl_returnLive;
	private LinearLayout ll_clap, ll_laugh, ll_screech, ll_whistle, ll_vote,
			ll_liveComment, ll_liveGift, ll_liveMarriage,ll_liveRock,ll_liveRockPK;
	private static int[] DRAWABLES = { R.drawable.ic_live_gift,
			R.drawable.ic_live_comment };
	private EditText et_comment;
	private RelativeLayout rl_giftAnim;
	private ImageView iv_giftAnim;
	private ImageView iv_moveImages;
	private ImageView iv_menu;
	private RelativeLayout rl_speech;
	private TextView tv_leftTime;
	private TextView tv_liveListener;
	private TextView tv_rGiftLeft;
	private ImageView iv_volume;
	private SeekBar sb_volume;
	private UndragableSeekBar live_seekbar;
	private TextView tv_startTime;
	private TextView tv_totalTime;

	private GridView visitorGrid;

	private ResizeLayout rl_player_root;
	private ProgressBar image_progressbar;
	private TextView tv_midTitle;
	private TextView ErrMsgLayout;
	private ImageView iv_playList;
	private ImageView iv_playBgMusic;
	private RelativeLayout rl_linkLive;
	private RelativeLayout rl_giveLive;
	private LinearLayout layout_djLiveGuide;
	
	private RelativeLayout rl_userRGift;

	private TextView tv_rightOperation;
	private Animation mainRotateRight;
	private Animation mainRotateLeft;

	public static boolean isDelegateDJ = false;
	private TextView tv_linkLive;
	private LayoutInflater inflater;
	public static String password;// 直播密码

	private boolean isFirstCome = false;
	private int yOffset = 0;
	private int x = 0;
	private int y = 0;

	/**
	 * The byte codes passed to playSound follow its own mapping: 1 is laughter, 2 clapping, 3
	 * screech and 4 whistle.
	 */
	private View.OnClickListener whistleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playSound((byte) 4);
		}
	};

	private View.OnClickListener screechListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playSound((byte) 3);
		}
	};

	private View.OnClickListener laughListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playSound((byte) 1);
		}
	};

	private View.OnClickListener clapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playSound((byte) 2);
		}
	};

	private View.OnClickListener commentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCommentViews();
			hidePopupMenu();
		}
	};

	private View.OnClickListener giftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mActivity, MyLiveGiftActivity.class);
			startActivity(intent);
			hidePopupMenu();
		}
	};

	private View.OnClickListener menuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// popMenu is created in initView, so after creation this simply toggles the menu
			// between shown and hidden.
			if (popMenu != null && !popMenu.isShowing()) {
				showPopupMenu();
			} else {
				hidePopupMenu();
			}
		}
	};

	private View.OnClickListener send_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doLiveComment();
		}
	};

	private View.OnClickListener startRockPKListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startRockPK();
		}
	};

	private View.OnClickListener more_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			moreForLive();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.live_activity);
		mActivity = this;
		super.onCreate(savedInstanceState, this);
		mParser = MessageParser.getInstance(mActivity);
		
		// initView must run first, because initData and viewAction both use the views it finds.
		initView();
		initData();
		viewAction();
		// The player is switched in only for live status 0 or 3.
		if (LhbApplication.getInstance().getLiveStatus() == 0
				|| LhbApplication.getInstance().getLiveStatus() == 3) {
			switch2Player(false, (short) 0, "", "", 0);
		}
	}

	private void initView() {
		radioImgSwitcher = (ImageSwitcher) findViewById(R.id.radioGallery);
		radioImgSwitcher.setFactory(this);
		visitorGrid = (GridView) findViewById(R.id.visitorGallery);
		image_progressbar = (ProgressBar) findViewById(R.id.image_progressbar);
		initImageSwitcher();
		iv_menu = (ImageView) findViewById(R.id.iv_menu);
		et_comment = (EditText) findViewById(R.id.et_comment);
		// "input_method" is the name of the input method manager system service.
		imm = (InputMethodManager) getSystemService("input_method");
		rl_comment_bar = (RelativeLayout) findViewById(R.id.rl_comment_bar);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		emotion_view = (GridView) findViewById(R.id.emotion_view);
		faceWidth = (int) getResources().getDimension(R.dimen.ringmessage_face_width);
		faceHeight = (int) getResources().getDimension(R.dimen.ringmessage_face_height);
		list_comment = (LinearLayoutForListView) findViewById(R.id.list_comment);
		scrollview = (ScrollView) findViewById(R.id.scrollView);
		ErrMsgLayout = (TextView) findViewById(R.id.tvErrorMsg);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		rl_player_root = (ResizeLayout) findViewById(R.id.rl_player_root);
		
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setBackgroundResource(R.drawable.ic_livemore);
		tv_rightOperation.setText("");
		leavingDialog = new ProgressDialog(this);
		leavingDialog.setMessage("正在离开直播中......");
		iv_playList = (ImageView) findViewById(R.id.iv_playList);
		iv_playBgMusic = (ImageView) findViewById(R.id.iv_playBgMusic);
		rl_speech = (RelativeLayout) findViewById(R.id.rl_speech);
		tv_leftTime = (TextView) findViewById(R.id.tv_leftTime);
		tv_liveListener = (TextView) findViewById(R.id.tv_liveListener);
		tv_rGiftLeft = (TextView) findViewById(R.id.tv_rGiftLeft);
		iv_moveImages = (ImageView) findViewById(R.id.iv_moveImages);
		rl_giftAnim = (RelativeLayout) findViewById(R.id.rl_giftAnim);
		iv_giftAnim = (ImageView) findViewById(R.id.iv_giftAnim);
		rl_linkLive = (RelativeLayout) findViewById(R.id.rl_linkLive);
		rl_userRGift = (RelativeLayout) findViewById(R.id.rl_userRGift);
		rl_giveLive = (RelativeLayout) findViewById(R.id.rl_giveLive);
		tv_linkLive = (TextView) findViewById(R.id.tv_linkLive);
		rl_returnLive = (RelativeLayout) findViewById(R.id.rl_returnLive);
		Intent intent=getIntent();
		
		// The static password is reset to an empty string when the intent has no extra, so a
		// password from an earlier live never carries over.
		password = intent.hasExtra("password") ? intent
				.getStringExtra("password") : "";
				
		// Status 2 selects the delegate layout; the static moreActions and DRAWABLES are
		// reassigned on every creation, so all instances see the values of the most recent screen.
		if (LhbApplication.getInstance().getLiveStatus() == 2) {
			isDelegateDJ = true;
			rl_giveLive.setVisibility(View.GONE);
			rl_returnLive.setVisibility(View.VISIBLE);
			moreActions = moreActionC;
			DRAWABLES = new int[] { R.drawable.ic_live_comment,
					R.drawable.ic_live_marrige 
			};
		} else {
			isDelegateDJ = false;
			moreActions = null;
			rl_giveLive.setVisibility(View.VISIBLE);
			// The pending mic request is shown once as a green background and then cleared on the
			// engine, so the next creation shows the normal background.
			if (LhbApplication.getInstance().getLiveEngine() != null
					&& LhbApplication.getInstance().getLiveEngine()
							.isRequestMicNotProcessed()) {
				rl_giveLive.setBackgroundResource(R.drawable.ic_givemic_green_bg);
				LhbApplication.getInstance().getLiveEngine()
						.setRequestMicNotProcessed(false);
			}
			rl_returnLive.setVisibility(View.GONE);
			DRAWABLES = new int[] { R.drawable.ic_live_gift,
					R.drawable.ic_live_comment
			};
		}

		iv_volume = (ImageView) findViewById(R.id.iv_volume);
		btn_sendComment = (Button) findViewById(R.id.btn_send);
		sb_volume = (SeekBar) findViewById(R.id.sb_volume);
		((RelativeLayout.LayoutParams) sb_volume.getLayoutParams()).width = LhbApplication
				.getInstance().getDisplayWidth() * 5 / 12;

		live_seekbar = (UndragableSeekBar) findViewById(R.id.live_seekbar);
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		tv_totalTime = (TextView) findViewById(R.id.tv_totalTime);
		
		inflater = LayoutInflater.from(this);
		// Status 1 inflates the DJ menu and every other status inflates the delegate menu; the two
		// layouts differ, so some items found below can be null.
		if (LhbApplication.getInstance().getLiveStatus() == 1) {
			view = inflater.inflate(R.layout.djlive_popupmenu, null);
		} else {
			view = inflater.inflate(R.layout.delegatedjlive_popupmenu, null);
		}
		popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		x = getResources().getDimensionPixelSize(R.dimen.live_menu_margin);
		// The popup is offset by the menu icon's height plus one margin; for example, a 48 px icon
		// with an 8 px margin gives 56 px.
		y = iv_menu.getLayoutParams().height
				+ getResources().getDimensionPixelSize(R.dimen.live_menu_margin);

		ll_liveMarriage = (LinearLayout) view
				.findViewById(R.id.ll_liveMarriage);
		ll_liveRock = (LinearLayout) view
				.findViewById(R.id.ll_liveRock);
		ll_liveGift = (LinearLayout) view.findViewById(R.id.ll_liveGift);
		ll_liveComment = (LinearLayout) view.findViewById(R.id.ll_liveComment);
		ll_clap = (LinearLayout) view.findViewById(R.id.ll_clap);
		ll_laugh = (LinearLayout) view.findViewById(R.id.ll_laugh);
		ll_whistle = (LinearLayout) view.findViewById(R.id.ll_whistle);
		ll_vote = (LinearLayout) view.findViewById(R.id.ll_vote);
		ll_screech = (LinearLayout) view.findViewById(R.id.ll_screech);
		mainRotateLeft = SatelliteAnimationCreator
				.createMainButtonAnimation(mActivity);
		mainRotateRight = SatelliteAnimationCreator
				.createMainButtonInverseAnimation(mActivity);

		layout_djLiveGuide = (LinearLayout) findViewById(R.id.layout_djLiveGuide);
	}

	public void initData() {
		yOffset = getResources().getDimensionPixelSize(R.dimen.topbar_height);
		if (LhbApplication.getInstance().isLiving()) {
			liveInfo = LhbApplication.getInstance().getLiveEngine()
					.getLiveInfo();
			radio = LhbApplication.getInstance().getLiveEngine()
					.getDJLivingRadio();
		}
		Intent intent = getIntent();
		if (null != intent) {
			isFirstCome = intent.getBooleanExtra("isFirstCome", false);
		}
		if (radio != null) {
			radioId = radio.getRadioId();
			mHandler.post(setAdapterRunnable);
		}
		// Everything below, including the broadcast receiver registration, depends on liveInfo,
		// which is set only when the application reports it is living.
		if (liveInfo != null) {
			initLiveConfig();
			// 填充运营数据
			boolean showVisitor = false;
			LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine()
					.getSitAudiences();
			if (liveUsers != null && liveUsers.length > 0) {
				// Copies the engine's first five sit-audience slots into sitAudiences, and the
				// visitor data is posted only if at least one of those slots is filled.
				for (int i = 0; i < 5; i++) {
					if (liveUsers[i] != null) {
						showVisitor = true;
					}
					if (liveUsers[i] != sitAudiences[i]) {
						sitAudiences[i] = liveUsers[i];
					}
				}
				if (showVisitor) {
					mHandler.post(showVisitorData);
				}
			}

			boolean isNotFirstDJLive = LhbApplication.getInstance()
					.getDatabaseInterface()
					.queryBooleanSetting("isNotFirstDJLive");
			boolean isNotFirstDelegateDJLive = LhbApplication.getInstance()
					.getDatabaseInterface()
					.queryBooleanSetting("isNotFirstDelegateDJLive");

			if ((!isNotFirstDJLive && !isDelegateDJ)
					|| (!isNotFirstDelegateDJLive && isDelegateDJ)) {
			}

			// The right side of the || is evaluated only when the live status is 4 or 5; then a
			// white link icon shows unless this screen's radioId equals the engine's current radio
			// id.
			if ((LhbApplication.getInstance().getLiveStatus() != 5 && LhbApplication
					.getInstance().getLiveStatus() != 4)
					|| (radioId != LhbApplication.getInstance().getLiveEngine()
							.getDJLivingRadio().getRadioId())) {
				rl_linkLive.setBackgroundResource(R.drawable.ic_link_white_bg);
			} else {
				// Green is the default for a matching radio in status 4 or 5; a line network state
				// of 2 turns it yellow and 3 turns it red.
				rl_linkLive.setBackgroundResource(R.drawable.ic_link_green_bg);
				if (LhbApplication.getInstance().getLiveEngine()
						.getLineNetworkStat() == 2) {
					rl_linkLive
							.setBackgroundResource(R.drawable.ic_link_yellow_bg);
				} else if (LhbApplication.getInstance().getLiveEngine()
						.getLineNetworkStat() == 3) {
					rl_linkLive.setBackgroundResource(R.drawable.ic_link_red_bg);
				}
			}

			adapter = new EmotionGridAdapter(this,LhbConstant.EMOTION_RES, faceWidth, faceHeight);
			emotion_view.setAdapter(adapter);

			IntentFilter filter = new IntentFilter();
			filter.addAction("leaveTheLive");
			filter.addAction("startLiveResult");
			filter.addAction("addLiveCommentData");
			filter.addAction("showLiveLeftTime");
			filter.addAction("showAudienceCount");
			filter.addAction("urgLeft");
			filter.addAction("showChangedMusic");
			filter.addAction("updateLiveState");
			filter.addAction("leaveTheCurrentLive");
			filter.addAction("showGiftAnim");
			filter.addAction("gotFlowerInLive");
			filter.addAction("switchToRock");
			filter.addAction("abortLive");
			filter.addAction("liveExceptionMsg");
			filter.addAction("handleDJExceptionMsg");
			filter.addAction("handleDJPlayingItem");
			filter.addAction("handleDJCacheItem");
			filter.addAction("pauseLiveWhenHeadsetPlugOut");
			filter.addAction("refresh_advs");
			filter.addAction("showEquiment");
			filter.addAction("gotMicRequest");
			filter.addAction("gotMicGrantRes");
			filter.addAction("gotMicAcceptance");
			filter.addAction("gotMicReturnRes");
			filter.addAction("gotMicReturn");
			filter.addAction("micTakenBack");
			filter.addAction("LiveReseat");
			//marriage
			filter.addAction("gotMarriage");
			//line
			filter.addAction("gotLineRequest");
			filter.addAction("dealLineRequest");
			filter.addAction("setupLine");
			filter.addAction("quitLine");
			filter.addAction("lineNetworkStateChanged");
			registerReceiver(mReceiver, filter);
			// This runs after the receiver is registered, so broadcasts sent while switching into
			// the shake live are already received.
			if (intent.getBooleanExtra("inRock", false)) {//是否是在摇一摇直播中
				switchToRock();
			}
		} else {
			// Without live info the screen cannot run, so it shows a toast and finishes; the
			// static isDelegateDJ is reset so the next screen does not inherit the delegate state.
			Toast.makeText(mActivity, "发起直播失败，请稍后再试",
					Toast.LENGTH_SHORT).show();
			isDelegateDJ = false;
			finish();
		}

	}

	private void viewAction() {
		tv_rightOperation.setOnClickListener(more_listener);
		ib_face.setOnClickListener(emotion_listener);
		rl_player_root.setOnResizeListener(resizeListener);
		emotion_view.setOnItemClickListener(itemclicklistener);
		iv_playList.setOnClickListener(toPlayListListener);
		iv_playBgMusic.setOnClickListener(playBgMusicListener);
		rl_speech.setOnClickListener(speechListener);
		iv_menu.setOnClickListener(menuListener);
		rl_linkLive.setOnClickListener(linkLiveListener);
		rl_userRGift.setOnClickListener(userRGiftListener);
		rl_giveLive.setOnClickListener(giveLiveListener);
		rl_returnLive.setOnClickListener(returnLiveListener);
		btn_sendComment.setOnClickListener(send_listener);
		sb_volume.setOnSeekBarChangeListener(volumeSeekBarListener);

		ll_liveComment.setOnClickListener(commentListener);
		// The gift, marriage, rock and rock PK items are null-checked because they can be missing
		// from the inflated menu layout.
		if (null != ll_liveGift) {
			ll_liveGift.setOnClickListener(giftListener);
		}
		ll_clap.setOnClickListener(clapListener);
		ll_laugh.setOnClickListener(laughListener);
		ll_screech.setOnClickListener(screechListener);
		ll_whistle.setOnClickListener(whistleListener);
		ll_vote.setOnClickListener(voteListener);
		layout_djLiveGuide.setOnClickListener(djLiveGuideListener);
		et_comment.addTextChangedListener(watcher);

		if (null != ll_liveMarriage) {
			ll_liveMarriage.setOnClickListener(marriageListener);
		}
		if (null != ll_liveRock) {
			ll_liveRock.setOnClickListener(startRockListener);
		}
		if (null != ll_liveRockPK) {
			ll_liveRockPK.setOnClickListener(startRockPKListener);
		}
	}

	/**
	 * 界面特效播放
	 * 
	 * @param soundType
	 *            1表示笑声,2表示鼓掌,3表示尖叫,4表示口哨
	 */
	private void playSound(byte soundType) {

		// A sound effect is mixed in only while the mixer is playing or recording; with no mixer
		// nothing happens, and the popup menu is hidden in every case.
		ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();

		if (liveEng != null) {
			IAudioMixer mixer = liveEng.getLiveMixer();
			if (mixer != null) {
				if (mixer.isPlaying() || mixer.isReocrding()) {
					mixer.playSound(soundType);
				} else {
					Toast.makeText(getApplicationContext(), "直播暂停中",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "直播停止了，无法播放音效",
					Toast.LENGTH_SHORT).show();
		}
		hidePopupMenu();
	}

	/**
	 * Each call plays the opposite rotation of the previous call and then flips rotated.
	 */
	private void startMenuAnimation() {
		if (!rotated) {
			iv_menu.startAnimation(mainRotateLeft);
		} else {
			iv_menu.startAnimation(mainRotateRight);
		}
		rotated = !rotated;
	}

	/**
	 * 开始PK
	 */
	private void startRockPK(){
		Intent intent = new Intent();
		intent.setClass(mActivity, ShakePKRadioListActivity.class);
		startActivity(intent);
	}
	
	private void onClickInsertFace(int pos) {
		// An out-of-range emotion index is caught and logged, and the comment text is left as it
		// was before the failed insert.
		try {
			String emotion = LhbConstant.EMOTION_TEXT[pos];
			et_comment.append(emotion);
			int index  =  et_comment.getSelectionStart();  
			et_comment.setSelection(index);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	/**
	 * Makes the image switcher a square as wide as the screen; for example, a 1080 px wide display
	 * gives a 1080 x 1080 switcher.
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
			}catch (Exception e2) {
				LogUtil.d(getClass().getName(), "", e2);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
}
