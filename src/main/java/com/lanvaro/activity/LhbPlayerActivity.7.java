package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.util.LogUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Player screen for one radio. It serves as the ViewFactory that creates the child views of the
 * radio image switcher.
 */
public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {

	/**
	 * Menu icons are picked by index in initView, so keep this order. Index 4 is never added to
	 * the menu there.
	 */
	private static final int[] DRAWABLES = {
			R.drawable.ic_live_gift,// 礼物
			R.drawable.ic_live_comment,// 评论
			R.drawable.ic_live_marrige,// 缔结红绳
			R.drawable.ic_live_givemic,// 授麦
			R.drawable.ic_live_givemic_red,// 收麦
			R.drawable.ic_live_link,// 连麦
	};

	private List<SatelliteMenuItem> items;
	private Button btn_sendComment;
	private GridView visitorGrid, emotion_view;
	private ScrollView scrollview;
	private ImageView iv_play,  iv_commentPlay,iv_carflag,
	iv_playing_more, iv_volume, iv_online, iv_moveImages, iv_player_collect,iv_handleIcon,
	iv_portrait, iv_giftAnim;
	private ImageView[] ivOnlinePlayerImage = new ImageView[3];
	private ImageView[] ivOnlinePlayerTag = new ImageView[3];
	private TextView tv_midTitle, tv_noVisitor, tv_flowerCount, tv_rGiftLeft,
	tv_count, tv_playtime, tv_radio_name, tv_song_name, tv_showComment,
	tv_leftTime, tv_liveListener, tv_rightOperation;
	private TextView ErrMsgLayout;
	private HorizontalScrollView ll_bless;
	private LinearLayout ll_mic, infoLayout, nowplaying, ll_playInfo;
	private RelativeLayout ll_player_bottom, rl_speech, rl_flower, rl_userRGift,
	ll_startLive, rl_joinLive,rl_giftAnim, ll_radioDesc;
	private RelativeLayout[] rlOnlinePlayerImage = new RelativeLayout[3];
	private ProgressBar ProgressLayout, pb_loadVisitor, image_progressbar;

	private EditText et_comment;
	private ImageButton ib_face;

	private int faceWidth, faceHeight;
	@SuppressWarnings("unused")
	private ProgressDialog pd;
	private ProgressDialog requestLiveDialog;
	private ProgressDialog leavingDialog;

	private RelativeLayout rl_comment_bar;

	private SeekBar seekbar;

	private long tag;

	private SatelliteMenu menu;

	@SuppressWarnings("unused")
	private SatelliteMenuItem linkSI, giveMicSI;

	private ImageSwitcher radioImgSwitcher;

	private ResizeLayout rl_player_root;

	private LinearLayout layout_djLiveGuide;

	private Activity mActivity;

	private LinearLayoutForListView list_comment;

	private ImageView iv_player_comment,iv_music_jump,iv_player_report;

	private int radioId;

	private PullToRefreshScrollView mPullRefreshScrollView;

	private TranslateAnimation titleViewAnimation;
	private boolean blessIsRunning;

	private int prePosition = 0;

	/** 离开直播后加入新的直播 */
	private ILiveDelegate leaveDelegate = new ILiveDelegate() {
		@Override
		public void startLiveResult(byte result, boolean isInRock, byte deleMode, short deleDjLiveId) {
		}

		// Leaving is the only event this delegate acts on. Every other callback is an empty no-op,
		// so its sole job is to start the next join once the current live has been left.
		@Override
		public void leaveLive(byte reason) {
			joinNewLive();
		}

		@Override
		public void abortLive(byte reason) {
		}

		@Override
		public void attendNotice(LiveUser liveUser, boolean showProp, String propWelcome) {
		}

		@Override
		public void leftTimeChanged(int leftTime) {
		}

		@Override
		public void audienceCountChanged(int aCount) {
		}

		@Override
		public void musicChanged(int musicId, String musicTitle) {
		}

		@Override
		public void updateLiveState(byte liveState) {
		}

		@Override
		public void sendGiftResult(short giftId, byte result) {
		}

		@Override
		public void sendFlowerResult(byte result) {
		}

		@Override
		public void gotGift(short giftId, short fromLiveId, LiveUser fromUser) {
		}

		@Override
		public void gotFlower(short fromLiveId, LiveUser fromUser) {
		}

		@Override
		public void textMsgCome(long timestamp, String text, short liveId, LiveUser liveUser, int atUserId,
				String atUserNick) {
		}

		@Override
		public void switchToRock() {
		}

		@Override
		public void gotExceptionMsg(String msg) {
		}

		@Override
		public void gotExceptionMsg(byte type, String msg) {
		}

		@Override
		public void gotSystemInfo(String info, byte type) {
		}

		@Override
		public void gotMicRequest(LiveUser liveUser) {
		}

		@Override
		public void gotMicRequestRes(byte result, String failMsg) {
		}

		@Override
		public void gotMicGrant() {
		}

		@Override
		public void gotMicGrantRes(byte result, String failMsg) {
		}

		@Override
		public void gotMicAcceptance(boolean isAccepted, LiveUser liveUser) {
		}

		@Override
		public void gotMicReturnRes() {
		}

		@Override
		public void gotMicTakenBackRes() {
		}

		@Override
		public void gotMicReturn(LiveUser dj) {
		}

		@Override
		public void micTakenBack(LiveUser dj) {
		}

		@Override
		public void gotMicAcceptanceRes(byte result, String failMsg) {
		}

		@Override
		public void reseat() {
		}

		@Override
		public void gotMarriageAsk(LiveUser from, LiveUser to) {
		}

		@Override
		public void marriageAskAccepted(LiveUser from, LiveUser to, String certUrl, int watiSecs, String msg) {
		}

		@Override
		public void setupLine(LiveUser lu) {
		}

		@Override
		public void gotLineRequest(LiveUser aUser) {
		}

		@Override
		public void lineAsked(LiveUser aDJ) {
		}

		@Override
		public void quitLine(LiveUser lu) {
		}

		@Override
		public void lineNetworkStateChanged(byte aState) {
		}

		@Override
		public void refreshUserRockGiftLeft(int left) {
		}

		@Override
		public void refreshUserRockGiftData(byte action) {
		}
	};

	/**
	 * Sends a bare "sayWelcomeToNewer" broadcast with no extras. Receivers must not expect any
	 * data in it.
	 */
	Runnable sayWelcomeRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent("sayWelcomeToNewer");
			sendBroadcast(intent);
		}
	};

	private boolean isCertRunning = false;
	/**
	 * Both handlers are built while the activity is constructed, so they post to that thread's
	 * looper, which is the main thread for an Activity.
	 */
	private Handler mHelicopterHandler = new Handler();
	private int currentIndex = 0;
	private boolean isInterupt = false;
	private Object lock = new Object();

	private Handler mAniHandler = new Handler();

	/** 后处理过程在需要播放动画之后要处理的过程 */
	private Runnable blessAniPostProcessor = new Runnable() {
		@Override
		public void run() {
			try {
				// Cleared first, inside the try, so the running flag is reset even if a later step
				// throws.
				blessIsRunning = false;

				if (titleViewAnimation != null) {
					titleViewAnimation.cancel();
				}

				// A null bless array ends the cycle by hiding the bar. Otherwise the next bless
				// animation is started right away.
				if (LhbApplication.getInstance().getAllBlessArray() == null) {
					ll_bless.setVisibility(View.GONE);
				} else {
					showBlessAnimation();
				}
			} catch (Exception e) {
				// Any failure is logged and swallowed, so an exception here never escapes into the
				// Handler's looper.
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.player_activity);
		super.onCreate(savedInstanceState, this);

		mActivity = this;

		prePosition = 0;
		tag = System.currentTimeMillis();
		initView();
		initData();
		viewAction();

		// This runs only after initView, initData and viewAction, so radioId is compared against
		// the value those steps leave. The engine and its live info are null-checked before their
		// radio id is read. With no engine, or with a different radio, the screen stays in
		// listener mode. Status 1 switches with a first argument of false and status 2 with true.
		// Both checks read the same status, so at most one switch runs per call.
		if ((LhbApplication.getInstance().getLiveStatus() == 1)
				&& (LhbApplication.getInstance().getLiveEngine() != null)
				&& LhbApplication.getInstance().getLiveEngine().getLiveInfo() != null
				&& LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId() == radioId) {
			switch2DJMode(false, false);
		}

		if ((LhbApplication.getInstance().getLiveStatus() == 2)
				&& (LhbApplication.getInstance().getLiveEngine() != null)
				&& LhbApplication.getInstance().getLiveEngine().getLiveInfo() != null
				&& LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId() == radioId) {
			switch2DJMode(true, false);
		}
	}

	/**
	 * 资源初始化
	 */
	private void initView() {
		iv_play = (ImageView) findViewById(R.id.iv_play);
		visitorGrid = (GridView) findViewById(R.id.visitorGallery);
		tv_noVisitor = (TextView) findViewById(R.id.tv_noVisitor);
		pb_loadVisitor = (ProgressBar) findViewById(R.id.pb_loadVisitor);
		radioImgSwitcher = (ImageSwitcher) findViewById(R.id.radioGallery);
		// The factory must be set before initImageSwitcher. ViewSwitcher.setFactory creates both
		// child views through makeView, and ImageSwitcher cannot show an image until those
		// children exist.
		radioImgSwitcher.setFactory(this);

		initImageSwitcher();
		
		ErrMsgLayout = (TextView) findViewById(R.id.tvErrorMsg);
		infoLayout = (LinearLayout) findViewById(R.id.llRadioInfo);
		ProgressLayout = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		list_comment = (LinearLayoutForListView) findViewById(R.id.list_comment);
		iv_player_comment = (ImageView) findViewById(R.id.iv_player_comment);
		getIntent();
		layout_djLiveGuide = (LinearLayout) findViewById(R.id.layout_djLiveGuide);

		rl_player_root = (ResizeLayout) findViewById(R.id.rl_player_root);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		/* 防止 进来的时候EditText获得焦点 */
		mPullRefreshScrollView.setFocusable(false);

		scrollview = mPullRefreshScrollView.getRefreshableView();

		// Starts the refreshable content scrolled to the top.
		scrollview.smoothScrollTo(0, 0);
		nowplaying = (LinearLayout) findViewById(R.id.nowplaying);
		nowplaying.setClickable(false);

		rl_comment_bar = (RelativeLayout) findViewById(R.id.rl_comment_bar);

		ll_player_bottom = (RelativeLayout) findViewById(R.id.ll_player_bottom);

		et_comment = (EditText) findViewById(R.id.et_comment);

		ib_face = (ImageButton) findViewById(R.id.ib_face);
		emotion_view = (GridView) findViewById(R.id.emotion_view);

		// getDimension returns pixels as a float, and the cast truncates. For example, 36.75px
		// becomes 36.
		faceWidth = (int) getResources().getDimension(R.dimen.ringmessage_face_width);
		faceHeight = (int) getResources().getDimension(R.dimen.ringmessage_face_height);

		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);

		iv_playing_more = (ImageView) findViewById(R.id.iv_playing_more);
		iv_playing_more.setVisibility(View.VISIBLE);
		iv_music_jump = (ImageView) findViewById(R.id.iv_music_jump);
		iv_music_jump.setVisibility(View.GONE);

		seekbar = (SeekBar) findViewById(R.id.player_seekbar);

		tv_playtime = (TextView) findViewById(R.id.tv_playtime);
		btn_sendComment = (Button) findViewById(R.id.btn_send);

		tv_radio_name = (TextView) findViewById(R.id.radio_name);
		tv_song_name = (TextView) findViewById(R.id.song_name);

		tv_flowerCount = (TextView) findViewById(R.id.tv_flowerCount);

		rl_flower = (RelativeLayout) findViewById(R.id.rl_flower);

		tv_rGiftLeft = (TextView) findViewById(R.id.tv_rGiftLeft);

		rl_userRGift = (RelativeLayout) findViewById(R.id.rl_userRGift);

		iv_moveImages = (ImageView) findViewById(R.id.iv_moveImages);

		iv_portrait = (ImageView) findViewById(R.id.iv_portrait);
		tv_count = (TextView) findViewById(R.id.tv_count);

		pd = new ProgressDialog(this);
		pd.setMessage("正在发送中，请稍等");

		requestLiveDialog = new ProgressDialog(this);
		requestLiveDialog.setMessage("正在进入直播 ...");

		leavingDialog = new ProgressDialog(this);
		leavingDialog.setMessage("正在离开直播中......");

		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("动态");

		image_progressbar = (ProgressBar) findViewById(R.id.image_progressbar);

		iv_player_collect = (ImageView) findViewById(R.id.iv_player_collect);
		iv_handleIcon = (ImageView) findViewById(R.id.iv_handleIcon);

		iv_online = (ImageView) findViewById(R.id.iv_online);
		iv_online.setVisibility(View.GONE);

		iv_carflag = (ImageView) findViewById(R.id.iv_carflag);

		iv_commentPlay = (ImageView) findViewById(R.id.iv_commentPlay);
		tv_showComment = (TextView) findViewById(R.id.tv_showComment);
		ll_radioDesc = (RelativeLayout) findViewById(R.id.ll_radioDesc);
		menu = (SatelliteMenu) findViewById(R.id.menu);
		
		// The menu holds gift and comment, then the marriage and give-mic items, then link. With
		// live status 3 the middle two are skipped, giving 3 items instead of 5. In that case
		// giveMicSI stays null, so any later use must check it. linkSI is always added, and always
		// last.
		items = new ArrayList<SatelliteMenuItem>();
		items.add(new SatelliteMenuItem(DRAWABLES[0], DRAWABLES[0]));
		items.add(new SatelliteMenuItem(DRAWABLES[1], DRAWABLES[1]));
		if (LhbApplication.getInstance().getLiveStatus() != 3) {
			items.add(new SatelliteMenuItem(DRAWABLES[2], DRAWABLES[2]));
		}
		if (LhbApplication.getInstance().getLiveStatus() != 3) {
			giveMicSI = new SatelliteMenuItem(DRAWABLES[3], DRAWABLES[3]);
			items.add(giveMicSI);
		}
		linkSI = new SatelliteMenuItem(DRAWABLES[5], DRAWABLES[5]);
		items.add(linkSI);

		menu.addItems(items);

		tv_leftTime = (TextView) findViewById(R.id.tv_leftTime);

		tv_liveListener = (TextView) findViewById(R.id.tv_liveListener);

		ll_playInfo = (LinearLayout) findViewById(R.id.ll_playInfo);

		rl_giftAnim = (RelativeLayout) findViewById(R.id.rl_giftAnim);
		iv_giftAnim = (ImageView) findViewById(R.id.iv_giftAnim);

		rl_joinLive = (RelativeLayout) findViewById(R.id.rl_joinLive);

		ll_startLive = (RelativeLayout) findViewById(R.id.ll_startLive);
		iv_player_report = (ImageView) findViewById(R.id.iv_player_report);
		ll_mic = (LinearLayout) findViewById(R.id.ll_mic);

		iv_volume = (ImageView) findViewById(R.id.iv_volume);
		rl_speech = (RelativeLayout) findViewById(R.id.rl_speech);

		// Each online-player array has exactly three slots, filled in the order of the numbered
		// view ids 1 to 3. Index i in all three arrays refers to the same on-screen slot.
		ivOnlinePlayerImage[0] = (ImageView) findViewById(R.id.ivOnlinePlayerImage1);
		ivOnlinePlayerImage[1] = (ImageView) findViewById(R.id.ivOnlinePlayerImage2);
		ivOnlinePlayerImage[2] = (ImageView) findViewById(R.id.ivOnlinePlayerImage3);
		ivOnlinePlayerTag[0] = (ImageView) findViewById(R.id.ivOnlinePlayerTag1);
		ivOnlinePlayerTag[1] = (ImageView) findViewById(R.id.ivOnlinePlayerTag2);
		ivOnlinePlayerTag[2] = (ImageView) findViewById(R.id.ivOnlinePlayerTag3);
		rlOnlinePlayerImage[0] = (RelativeLayout) findViewById(R.id.rlOnlinePlayerImage1);
		rlOnlinePlayerImage[1] = (RelativeLayout) findViewById(R.id.rlOnlinePlayerImage2);
		rlOnlinePlayerImage[2] = (RelativeLayout) findViewById(R.id.rlOnlinePlayerImage3);
	}

}
