/*
 * Runs the screen for one radio channel. A worker thread loads the channel record, and then one of
 * two builders fills the screen. setAdapterRunnable builds the plain playback view: image gallery,
 * seek bar, paged comments and recent visitors. setLiveAdapterRunnable builds the live-room view:
 * satellite menu, live comments, seated audience, mic and line slots, and the vehicle and VIP
 * entrance animations. Worker threads store results in fields and post runnables or messages to
 * mHandler, which run on the main thread. Live events arrive as broadcasts handled by mReceiver,
 * which initData registers and onDestroy unregisters. isPlayingRadio and isLivingRadio choose the
 * builder by comparing the player and live engines' radio ids with radioId.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.ArcTranslateAnimation;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.MMAlert;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.component.TextURLSpan;
import com.lanvaro.dialog.GiftlistDialog;
import com.lanvaro.dialog.LivePasswordDialog;
import com.lanvaro.dialog.LiveSettingDialog;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.CommentUser;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.mediaplayer.IPlayerEngineListener;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.model.VipAnim;
import com.lanvaro.model.VipAnimImage;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ParseMsgUtil;
import com.lanvaro.util.RequestLiveThread;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.StringUtils;
import com.lanvaro.util.TimeUtil;
import com.lanvaro.util.ToastUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player screen for one radio. It covers the rotating image gallery, the paged comment list, play
 * progress and live co-host slots, and releases them in onDestroy. It serves as the ViewFactory
 * that creates the child views of the radio image switcher.
 * <p>
 * The comment list, the visitor and seated audience grids, the flashing play-bar handle and the
 * seek bar are changed by the runnables below, so they must run on the UI thread.
 * getDrawable(int) and setBackgroundDrawable are deprecated APIs used throughout.
 */
@SuppressWarnings("deprecation")
public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory{
	/**
	 * Message code sent by the gallery TimerTask in startMVTimer. mHandler answers it by calling
	 * selectRadioImageSwitcher, which shows the next slot of radioImageMap and advances
	 * imgSwither_index.
	 */
	private static final int SWITCH_IMAGE = 10;
	/**
	 * Footer labels for the comment list. initNextPageView compares its argument with NEXT_PAGE,
	 * ignoring case, and attaches the click listener that loads another page only on a match.
	 * These strings therefore act as state tags as well as display text, and changing one means
	 * changing the comparison too.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	/**
	 * Codes for mHandler. resizeListener sends SHOW_INPUTMETHOD or HIDE_INPUTMETHOD when the root
	 * layout changes height, and CommentThread sends SEND_COMMENT with the raw server reply in
	 * obj.
	 */
	private static final int HIDE_INPUTMETHOD = 4;
	private static final int SEND_COMMENT = 5;
	//直播时的按钮
	private static final int[] DRAWABLES = {
			R.drawable.ic_live_gift,// 礼物
			R.drawable.ic_live_comment,// 评论
			R.drawable.ic_live_marrige,// 缔结红绳
			R.drawable.ic_live_givemic,// 授麦
			R.drawable.ic_live_givemic_red,// 收麦
			R.drawable.ic_live_link,// 连麦
	};
	/**
	 * Maps gallery slot index to image. initRadioGalleryImages first puts the placeholder resource
	 * id, as an Integer, in every slot. The download thread then replaces a slot with a Bitmap
	 * once that image is decoded, so a slot holds either type. selectRadioImageSwitcher handles
	 * both, and onDestroy recycles the Bitmaps it finds.
	 */
	private HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();
	/**
	 * In-animations for the gallery. They are loaded only when the radio has more than one image,
	 * and selectRadioImageSwitcher picks one by slot index 1 to 4 or at random.
	 */
	private ArrayList<Animation> animations=new ArrayList<Animation>();
	/**
	 * Drives gallery switching. startMVTimer re-creates it if it is null and schedules one task on
	 * it; onDestroy cancels it and sets it to null.
	 */
	private Timer raidoImageTimer = new Timer();  //调度器  
	/**
	 * startMVTimer schedules a task only while this is null, so repeated calls do not stack
	 * several switch tasks on the timer.
	 */
	private TimerTask raidoImageTimerTask; 
	/**
	 * True while the emoji grid stands in for the keyboard. HIDE_INPUTMETHOD then leaves the
	 * comment bar open, because hiding the keyboard to show the grid also grows the root layout
	 * and would otherwise close the bar.
	 */
	private boolean isEmotionShowing = false;
	/**
	 * currentFrame and nextFrame are passed between the decoding thread in drawVipGeAnim and
	 * displayVipGeAmin under lock. vipDrawable and feidieDrawable are filled by worker threads and
	 * read by the runnables those threads post.
	 */
	private BitmapDrawable vipDrawable,currentFrame,nextFrame,feidieDrawable;
	/**
	 * Created lazily by showGiftAnim and set back to null by hideAndReleaseGiftAnim, so each gift
	 * animation starts from a newly inflated drawable.
	 */
	private AnimationDrawable giftAnimDrawable = null;
	/**
	 * Flower animation drawable. sendFlower loads it once and reuses it; onDestroy detaches its
	 * callback.
	 */
	private Drawable followerDrawable = null;
	/**
	 * The spinner, the error text and infoLayout are switched together so that exactly one shows.
	 * init shows the spinner, mShowErrMsg shows the error, and both adapter runnables show
	 * infoLayout.
	 */
	private ProgressBar ProgressLayout;
	private TextView ErrMsgLayout;
	/**
	 * Filled from the fourth entry of the flower feedback reply in sendFlowerToServer.
	 */
	String Msg;
	/**
	 * Pull-to-refresh wrapper around the scrolling content. initView stores its inner ScrollView
	 * in scrollview for the programmatic scrolls used by the comment runnables.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView;
	/** 直播开始引导提示 */
	private LinearLayout layout_djLiveGuide;
	/**
	 * These animation views are looked up with findViewById the first time their animation runs,
	 * so they stay null until then; the stop methods null-check them.
	 */
	private View rl_car,rl_helicopter;
	/**
	 * Custom list layout that builds one child view per row. Live rows are inserted at index 0 and
	 * trimmed so that 25 remain.
	 */
	private LinearLayoutForListView list_comment;
	/** iv_vipGeAnim: 群IP动画相关 **/
	private ImageView iv_cert, iv_vipImage, iv_vipGeAnim, iv_car,iv_carflag,iv_helicopter,iv_helicopterRoad,iv_moveImages,iv_vipBacground,iv_feidie,iv_feidieLight, iv_feidieLight1,iv_giftAnim,iv_online,iv_portrait,iv_player_collect,iv_player_report,iv_player_comment,iv_play,iv_handleIcon,iv_commentPlay,iv_music_jump,iv_volume,iv_playing_more,iv_road;
	/**
	 * iv_push_in_ans is loaded once in sendFlower. push_out_ans is the out-animation shared by
	 * every gallery switch; selectRadioImageSwitcher loads it if it is still null.
	 */
	private Animation iv_push_in_ans, push_out_ans;
	private ProgressBar image_progressbar;
	private LinearLayout nowplaying, ll_mic, ll_playInfo, infoLayout;
	private TextView tv_leftTime,tv_vipNick,tv_feidieNick,tv_helicopterNick,tv_count, tv_bless, tv_noVisitor, tv_flowerCount, tv_midTitle, tv_radio_name, tv_nick,tv_song_name, tv_liveListener, tv_showComment,tv_playtime,tv_rightOperation;
	private SeekBar seekbar;
	/**
	 * Created by startMusicJump and released by stopMusicJump. Both do their work inside a posted
	 * runnable, so a stop posted after a start runs after it.
	 */
	private AnimationDrawable musicAnimDarawable;
	private ProgressBar pb_loadVisitor;
	/**
	 * progress is built in update for the APK download. leavingDialog is shown while a live is
	 * being left; dismissLeavingTips cancels it and sets it to null, after which showLeavingTips
	 * builds a new one.
	 */
	private ProgressDialog pd, progress, leavingDialog;
	private SatelliteMenu menu;
	/**
	 * Master list of satellite menu entries. Whenever giveMicSI must disappear, it is removed from
	 * this list and the menu is rebuilt with clearItems and addItems.
	 */
	private List<SatelliteMenuItem> items;
	/**
	 * Channel creator id, copied from radio by the adapter runnables. The comment loaders compare
	 * it with the current user so that the creator gets a delete button on every row.
	 */
	private int creatorId;
	// rl_joinLive: 加入直播
	private RelativeLayout rl_speech, ll_radioDesc, ll_startLive,rl_flower,rl_vipImage,rl_vipGeAnim,rl_feidie,rl_giftAnim,rl_vipAnim,rl_userRGift,rl_comment_bar,rl_joinLive;
	private TextView tv_rGiftLeft;
	/**
	 * visitorGrid serves two data sources: recent visitors for a normal channel, built by
	 * showVisitorData, and seated audience members during this channel's live, built by
	 * showSitAudiences.
	 */
	private GridView visitorGrid,emotion_view;
	private ImageSwitcher radioImgSwitcher;
	/**
	 * Setting this to null makes the next showComment, showLiveComment or showSendedLiveComment
	 * rebuild the whole list from commentData. While it is non-null, those runnables only refresh
	 * or insert rows.
	 */
	private CommonAdapter simpleAdapter;
	//收听者
	private ShareDialogAdapter visitorDapter;
	private EmotionGridAdapter adapter;
	/**
	 * Result of the last recent-visitor query. initVisitor clears it before starting its thread,
	 * so every call fetches again.
	 */
	private ArrayList<User> visitorList;
	/**
	 * Row maps for visitorGrid. recycleSitHeaders empties it before each rebuild, and both grid
	 * builders end it with a "more" box row.
	 */
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
	//comment
	private List<HashMap<String, Object>> commentData = null;
	private EditText et_comment;
	//在线播放器timerTask
	private LhbPlayerActivity.HandleTask handleTask;
	//在线播放器Timer
	private Timer handleTimer;
	/**
	 * Guard flags that keep a second run of the same effect, or of switchToRock, from starting
	 * while one is in progress. Each is cleared when that run ends or is stopped.
	 */
	private boolean blessIsRunning,isVipRunning,isVipGeRunning,switcingToRock,isFeidieRunning,isCarRunning,isHelicopterRunning;
	private User user;
	private VipAnim anim;
	/**
	 * Live info from the last successful request (mHandler case 1). joinNewLive reuses it, and
	 * startLiveListener hands it to LiveSettingActivity.
	 */
	private Live liveInfo;
	private LiveSettingDialog liveSettingDialog;
	private ProgressDialog requestLiveDialog;
	/**
	 * Copied from liveInfo in case 1. An empty address or port 0 makes case 1 fall back to the
	 * normal view instead of starting an engine.
	 */
	private String liveIp;
	private int livePort;
	/**
	 * Parsed in initData from the "radioId" string extra, or from RadioId in the "params" JSON
	 * extra. A value of 0 or less means there is no server channel, so loadData shows the player
	 * engine's radio instead.
	 */
	private int radioId;//传递过来的Id
	private Activity mActivity;
	private GiftlistDialog giftDialog;
	/**
	 * ResizeLayout whose OnResize callbacks drive keyboard detection in resizeListener.
	 */
	private ResizeLayout rl_player_root;
	private RelativeLayout ll_player_bottom;
	private ImageButton ib_face;
	private ImageView iv_light;
	private InputMethodManager imm;
	private Button  btn_sendComment;
    /**
     * rootHeight is the root height measured at the end of an adapter runnable, when the keyboard
     * is normally hidden, and resizeListener compares new heights with it. msgStartSec is the
     * number of seconds after the live starts before comments are allowed, copied from liveInfo.
     */
    private int rootHeight = 0,msgStartSec;
    private HorizontalScrollView ll_bless;
    private ScrollView  scrollview;
    /**
     * Size of one emoji cell, read from dimensions in initView and passed to EmotionGridAdapter.
     */
    private int faceHeight ;
	 private int faceWidth ;
	 /**
	  * Gallery slot to show on the next timer tick. selectRadioImageSwitcher wraps it to 0 after
	  * the last slot.
	  */
	 private int imgSwither_index = 0;
	 private RadioInfo radio;
	 private MessageParser mParser;
	 /**
	  * From the "playRadio" extra. When true, setAdapterRunnable pauses the player engine, opens
	  * this radio and plays it.
	  */
	 private boolean playRadio = false;
	 /**
	  * From the "isLive" extra. It matters only in init, where a channel that is no longer live
	  * shows a tip to non-owners.
	  */
	 private boolean isLive = false;
	 /**
	  * Static, so this flag, currentResId, onlineUserId and the mic id arrays are shared by every
	  * instance of this activity and outlive it.
	  * It keeps its last value until mInitGiveMicViews sets it again.
	  */
	 private static boolean isDJ = false;
	/**
	 * Incremented and reduced modulo 2 by mFlashHandler, so successive ticks alternate between the
	 * two handle images.
	 */
	private long counter = 0;
	/**
	 * Set when starting the voice intro paused a playing player. Stopping the intro, by tap or by
	 * the CountDownTimer, then calls play again.
	 */
	private boolean isPlaying = false;
	/**
	 * Only entry is the placeholder drawable that fills every gallery slot until its image
	 * downloads.
	 */
	private int[] resourceId={R.drawable.ic_radio};
	/**
	 * Last play-button image posted. mPlayerEngineListener checks it so that the same state
	 * runnable is not posted again on every progress tick.
	 */
	private static int currentResId = R.drawable.ic_playerbar_play;
	/**
	 * Creation time. onDestroy passes the class name plus this value to
	 * MyImageLoader.releaseImageResource.
	 */
	private long tag;
	/**
	 * Progress second seen on the previous tick. An unchanged value while the engine reports
	 * playing switches the button to the buffering image.
	 */
	private int prePosition=0;
	/**
	 * The first comment build leaves the scroll position alone; later rebuilds scroll to the top
	 * of the list.
	 */
	private boolean isFirstTime = true;
	/**
	 * Text for showTips. Callers set it just before posting that runnable.
	 */
	private String tips = "";
	/**
	 * From the "isLiveFromIndex" extra. It lets init request the live straight away, and it makes
	 * LIVE_PWD_CLOSE finish the activity.
	 */
	private boolean isLiveFromIndex = false;
	/**
	 * Resumes the player after the voice intro's length has elapsed. voice_listener cancels it
	 * when the user stops the intro early.
	 */
	private CountDownTimer cdt;
	/**
	 * Labels for the live "more" sheet. mInitGiveMicViews replaces the whole array by role, and
	 * index 2 is rewritten between the favourite and unfavourite labels. moreForLive dispatches on
	 * the chosen index, so the order of entries matters.
	 */
	private String[] moreActions = new String[]{"退出直播","分享给大家","收藏该频道"};
	// 评论间隔及文字长度限制
	/**
	 * msgInterval stays 0 and msgLengthLimit 30 until live info replaces them.
	 * msgLengthLimit counts Chinese characters. The byte limit used in the check is twice this value.
	 */
	private boolean isInvited = false;private int msgInterval = 0,msgLengthLimit = 30;
	/**
	 * Byte counts for the update download. total is the server's content length and is 0 or less
	 * when none is given; progress then shows kilobytes instead of a percentage.
	 */
	private int total = 0,downloaded = 0;
	/**
	 * Set when the live request fails with id -97. setAdapterRunnable then stops showing the
	 * join-live button.
	 */
	private boolean needUpdate = false;
	private int currentPosition = 0;
	/**
	 * Message ids already in the live list, kept so repeated deliveries are dropped.
	 * putLiveCommentAndShow clears it when the list is rebuilt.
	 */
	private HashMap<String,Object> liveCommentIds=null;
	/**
	 * Marquee animation of the blessing bar. stopBlessAnimation and blessAniPostProcessor cancel
	 * it.
	 */
	private TranslateAnimation titleViewAnimation;
	/**
	 * True while a gift animation is on screen. New gift broadcasts are ignored until
	 * hideAndReleaseGiftAnim clears it.
	 */
	private boolean isAnimShowing  =false;
	private boolean isRefreshingVisitor = false;
	/**
	 * Set when the DJ ends the live or the live is killed. The next setAdapterRunnable then skips
	 * the join button and resets the flag, so the skip happens only once.
	 */
	private boolean hideJoinLiveView = false;
	/**
	 * Current comment page, starting at 1. The next-page loader increments it before fetching,
	 * showCommentError decrements it on failure, and showComment drops the footer once it reaches
	 * 21.
	 */
	private int page = 1;
	/**
	 * Single footer view, inflated once by initNextPageView and re-added after each page with a
	 * new label.
	 */
	private View nextPageView = null;
	/**
	 * Becomes false once a page comes back empty; later footer clicks then only show the last-page
	 * label.
	 */
	private boolean isRemain = true;
	/**
	 * Target of an @ reply for non-live comments, set by showLiveCommentView. handleSendComment
	 * clears both after a successful send.
	 */
	private String toUserId, toNickName;
	/**
	 * Error texts written by worker threads just before they post the runnable that shows them.
	 */
	private String commentExcep, deleteExcep, errMsg, showVisitorError;
	private String msgException = "";
	/**
	 * Gallery download thread; onDestroy interrupts it if it is still alive.
	 */
	private Thread downloadMVImgThread;

	//抱麦申请
	private Dialog micGrantDialog; //抱麦确认框
	//直播间
	private ImageView ivOnlinePlayerImage[] = new ImageView[3]; //第一、二、三麦图像
	private ImageView ivOnlinePlayerTag[] = new ImageView[3];   //第一、二、三麦标志：手机图标与麦图标
	private RelativeLayout rlOnlinePlayerImage[] = new RelativeLayout[3];   //第一、二、三麦图像更小容器
	/**
	 * Indexed like onlineLiveId; holds the user ids used when a slot portrait is tapped to open a
	 * profile.
	 */
	private static int[] onlineUserId = new int[3];
	/**
	 * Slot 0 holds the user who was given the mic and slots 1 and 2 hold linked listeners. A live
	 * id of 0 marks an empty slot. showViewWithoutLive zeroes them.
	 */
	private static short[] onlineLiveId = new short[3], onlineUserType = new short[3];
	private short giveMicLiveId =0 ; //主播选择的麦位liveid
	private int giveMicUserId = 0; //主播选择的麦位userId
	private String giveMicImage= "", giveMicNick  = ""; // 主播选择的麦位 image，nick
	private Dialog requestMicDialog; //飞碟／上麦申请
	/**
	 * Failure text from the live request; case 0 replaces null with a default before the toast.
	 */
	private String liveException;
	/**
	 * giveMicSI is created only when the live status was not 3 at initView. linkSI is always added
	 * to items.
	 */
	private SatelliteMenuItem giveMicSI, linkSI;
	/**
	 * Fixed five seats. Entries are read in order, and the first null ends the seated list.
	 * Five seats, matching the fixed bound of the reseat loop in mReceiver.
	 */
	private LiveUser[] sitAudiences = new LiveUser[5];

	/**
	 * Started by showSitAudiences when a seated user has a prop id above 1000 on Honeycomb or
	 * later. It ticks once a second and runs until onDestroy cancels it.
	 */
	private Timer animTimer;
	private AnimTimerTask animTimerTask;

	/**
	 * Posted one second after a live starts; the action string must match the receiver that
	 * listens for it.
	 * Sends a bare "sayWelcomeToNewer" broadcast with no extras. Receivers must not expect any
	 * data in it.
	 */
	Runnable sayWelcomeRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent =new Intent("sayWelcomeToNewer");
			sendBroadcast(intent);
		}
	};
	
	private static final int SHOW_INPUTMETHOD = 3;
	private static final int SHOW_GIFT_ANIM = 12;
	/**
	 * Message codes handled by mHandler; LIVE_PWD_OK expects the entered password as a String in
	 * obj.
	 */
	public static final int LIVE_PWD_OK = 13;
	public static final int LIVE_PWD_CLOSE = 14;
	/**
	 * Main-thread handler for deferred UI changes. what values: 3 and 4 keyboard shown or hidden,
	 * 10 gallery switch, 5 comment reply, 12 gift animation, 0 and 1 live info failure or success,
	 * 11 new live message, 13 and 14 password dialog result.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LiveUser liveUser;
			String text;
			byte msgType;
			switch (msg.what) {
			// Keyboard up: hide the bottom bars and lift the handle icon by the bottom-bar height
			// so it sits above the comment bar, then focus the text box.
			case SHOW_INPUTMETHOD:
				ll_player_bottom.setVisibility(View.GONE);
				ll_startLive.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_handleIcon.getLayoutParams();
				params.bottomMargin = (int) (getResources().getDimension(R.dimen.bottom_bar_height));
				et_comment.requestFocus();
				break;
			case HIDE_INPUTMETHOD:
				// Keyboard down: unless the emoji grid took its place, drop the handle to the
				// bottom and close the comment bar.
				if(!isEmotionShowing){
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) iv_handleIcon.getLayoutParams();
					param.bottomMargin = 0;
					hideCommentBar();
				}
				break;
			case SWITCH_IMAGE:
				selectRadioImageSwitcher();
				break;
			case SEND_COMMENT:
				handleSendComment(msg);
				break;
			case SHOW_GIFT_ANIM:
				// The bitmap is taken from MyImageLoader's local cache in mReceiver or
				// handleGotGift; a failed cast is logged.
				try {
					Bitmap bmp = (Bitmap) msg.obj;
					showGiftAnim(bmp);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "",e);
				}
				break;
			// Live info failure. arg1 carries the exception id, obj the message and arg2 the
			// request type. This activity requests with type 2, and any type other than 1 restores
			// the normal view.
			case 0: //获取直播信息失败
				try{
					cancelRequestDialog();
					liveException = (String) msg.obj;
					int exId = msg.arg1;
					// 直播未开启时改为重新请求直播
					if (exId == -114) {
						radio.setIsLive(2);
						mHandler.post(mRequestLive);
						return;
					}
					if (liveException == null) {
						liveException = "获取直播信息失败";
					}
					Toast.makeText(getApplicationContext(), liveException, Toast.LENGTH_SHORT).show();
					// Id -97 sets needUpdate, which hides the join button, and runs the version
					// check that may show the update dialog.
					if (exId == -97) {
						needUpdate = true;
						showUpdateTips();
					}
					int type = msg.arg2;
					if(type != 1){
						mHandler.post(setAdapterRunnable);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "",e);
				}
				break;
			// Live info success: copies the rock counters to the current user and the server
			// endpoint and comment limits to fields. Then type 1 starts the DJ flow; otherwise
			// this code switches lives or starts an audience live engine.
			case 1: ///////获取直播信息成功
				try {
					liveInfo = (Live) msg.obj;
					int type = msg.arg2;
					if(liveInfo==null){
						return;
					}
					LhbApplication.getInstance().getCurrentUser().setRockHis(liveInfo.getRockHis());
					LhbApplication.getInstance().getCurrentUser().setRockWeek(liveInfo.getRockWeek());
					// The returned info is stamped with this channel's creator and id, which
					// isLivingRadio and the radio-id checks compare later.
					liveInfo.setDjUserId(radio.getCreatorId());
					liveInfo.setRadioId(radio.getRadioId());
					liveIp = liveInfo.getServerAddr();
					livePort = liveInfo.getServerPort();
					msgInterval = liveInfo.getMsgInterval();
					msgLengthLimit = liveInfo.getMsgLength();
					msgStartSec = liveInfo.getMsgStartSec();
					
					// Without an address and port the live cannot start, so only the normal view
					// is restored.
					if(liveIp==null||"".equals(liveIp)||livePort==0){
						if(type != 1){
							mHandler.post(setAdapterRunnable);
						}
						return;
					}
					if(type == 1){
						startLiveActivity();
						return;
					}else{
						try {
							ILiveEngine liveEng = LhbApplication.getInstance()
									.getLiveEngine();
							// An engine already exists. If it serves another channel, offer to end
							// it and join this one; in both cases no second engine is created
							// here.
							if (liveEng != null) {
								if (liveEng.getLiveInfo().getRadioId() != liveInfo.getRadioId()) {
									EndCurrentLiveAndJoinAnother();
								}
								return;
							}
							int result = LhbApplication.getInstance().createLiveEngine().startLive(liveInfo,
									LhbApplication.getInstance().liveDelegate,
									LhbApplication.getInstance().gameDelegate);
							// A non-zero result from startLive leaves the screen unchanged.
							if (result != 0) {
								return;
							}
							// When the engine reports living, greet newcomers after one second and
							// store a clone of radio as the engine's living radio. init later
							// takes that clone instead of querying the server for the same
							// channel.
							if (LhbApplication.getInstance().isLiving()) {
								mHandler.postDelayed(sayWelcomeRunnable, 1000);
								RadioInfo ri = (RadioInfo) radio.clone();
								LhbApplication.getInstance().getLiveEngine().setDJLivingRadio(ri);
							}
							try {
								RadioInfo ri = (RadioInfo) radio.clone();
								LhbApplication.getInstance().getLiveEngine().setDJLivingRadio(ri);
							}catch (Exception e) {
								LogUtil.e("", "", e);
							}
							mHandler.post(setLiveAdapterRunnable);
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "",e);
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "",e);
				}
				break;
			// New live message: adds it to the application's live comment data as received, then
			// caches the sender's profile in the live engine under their live id.
			case 11://新消息
			try {
				CommentUser cUser = (CommentUser)msg.obj;
				liveUser = cUser.getUser();
				text = cUser.getComment();
				msgType = cUser.getMsgType();
				LhbApplication.getInstance().addLiveCommentData(System.currentTimeMillis(),
						text,liveUser, false, msgType);
				LhbApplication
				.getInstance()
				.getLiveEngine().putUserToCache(
						liveUser.getLiveId(),
						liveUser.getUserId(),
						liveUser.getNick(),
						liveUser.getSex(),
						liveUser.getPortraitUrl(),
						liveUser.getPropId(),
						liveUser.getClientType());
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "",e);
			}
				break;
			case LIVE_PWD_OK:
				// Retries the live request with the password the dialog supplied.
				String pwd = (String)msg.obj;
				RequestLiveThread rt = new RequestLiveThread(LhbApplication
						.getInstance().getUserId(), radioId, 2, pwd,
						mHandler);
				rt.start();
				break;
			case LIVE_PWD_CLOSE:
				// Closing the password dialog leaves the screen only when it was opened from the
				// home live button.
				LogUtil.s("LIVE_PWD_CLOSE");
				if(isLiveFromIndex){
					finish();
				}
				break;
			}
		}
	};

	/**
	 * During this channel's live the pull only completes, since live comments arrive by broadcast.
	 * Otherwise loadData(false) reloads the channel without requesting the live again.
	 */
	private PullToRefreshBase.OnRefreshListener <ScrollView>refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			if (isLivingRadio()) {
				mPullRefreshScrollView.onRefreshComplete();
			} else {
				loadData(false);
			}
		}
	};

	/**
	 * The grid position is the index into LhbConstant.EMOTION_TEXT used by onClickInsertFace.
	 */
	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onClickInsertFace(position);
		}

	};
	/**
	 * Top-right button: the live "more" sheet during this channel's live, otherwise the channel's
	 * dynamic page for radio's id.
	 */
	private View.OnClickListener dynamic_listener= new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (isLivingRadio()) {
				moreForLive();
			} else {
				Intent intent = new Intent();
				intent.setClass(mActivity, RadioDynamicActivity.class);
				if (!(radio == null)) {
					intent.putExtra("radioId", radio.getRadioId());
				}
				startActivity(intent);
			}
		}
	};

	/**
	 * Live comments go through the live engine; other comments are posted to the server, with the
	 * pending @ target if one is set.
	 */
	private View.OnClickListener send_listener= new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (isLivingRadio()) {
				doLiveComment();
			}else {
				doComment(toUserId, toNickName);
			}
		}
	};

	private View.OnClickListener person_listener= new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			if (radio != null) {
				Intent i = new Intent();
				i.setClass(mActivity, PersonInfoActivity_new.class);
				i.putExtra("userId",radio.getCreatorId()+"");
				startActivity(i);
			}
		}
	};

	/**
	 * Opens the rock gift screen only while living and while the engine holds gift info; otherwise
	 * a toast says there is no gift pack.
	 */
	private View.OnClickListener userRGiftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isLiving()) {
					if (LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo() != null) {
						Intent in = new Intent();
						in.setClass(mActivity, UserRockGiftActivity.class);
						startActivity(in);
					} else {
						Toast.makeText(mActivity, "没有待抢的礼包", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "",e);
			}
		}
	};
	/**
	 * Flower dialog mode: 0 sends at once, 2 offers the flower help page because the user has no
	 * flowers left.
	 */
	int sendType = 0;

	/**
	 * Checks run in order: channel loaded, network, private channel (permission 9), own channel,
	 * flower stock. Only the last decides between sending and the help dialog.
	 */
	private View.OnClickListener flowerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (radioId != 0 && radio != null) {
					if (LhbApplication.getInstance().getNetworkStatus() == 0) {
						Toast.makeText(mActivity, "没有检测到网络连接，请稍候再试",
								Toast.LENGTH_SHORT).show();
					} else if (radio != null
							&& radio.getPermission() == 9) {
						ToastUtil.showMessage(mActivity, "私密频道不能送花!",
								Toast.LENGTH_SHORT);
					} else if (radio != null
							&& radio.getCreatorId() == LhbApplication
									.getInstance().getUserId()) {
						ToastUtil.showMessage(mActivity, "不能给自己送花哦！",
								Toast.LENGTH_SHORT);
					} else {
						String dialogMsg = "";
						sendType = 0;// 默认送花
						if (LhbApplication.getInstance().getCurrentUser()
								.getFlowers() == 0) {
							dialogMsg = "你的花花已经送完了，去看看怎么获取花花吗？";
							sendType = 2;
						}

						if (sendType == 0) {
							try {
								// In this channel's live the flower goes through the live engine
								// on a background thread, and the count changes when
								// sendFlowerResult arrives.
								if (isLivingRadio()) {
									new Thread() {
										@Override
										public void run() {
											try {
												android.os.Process
														.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
											} catch (Exception e2) {
												LogUtil.d(getClass().getName(), "", e2);
											}

											try {
												LhbApplication.getInstance()
														.getLiveEngine()
														.sendLiveFlower();
											} catch (Exception e) {
												LogUtil.d(getClass().getName(), "", e);
											}
										}
									}.start();
								} else {
									// Outside a live, sendFlowerToServer plays the flower
									// animation and updates the counts from the server reply.
									sendFlowerToServer(0, true);
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mActivity);
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setTitle("送花提示");
							builder.setMessage(dialogMsg);
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											try {
												if (sendType == 2) {//尝试获取花
													// Help page URL built from the server base with
													// "../web/" plus the display size. A configured web
													// URL, when non-empty, replaces the base.
													String url = LhbApplication
															.getInstance()
															.getServer()
															 + "../web/"
															+ "help/xianhua.html?"
															+ "width=" + LhbApplication.getInstance().getDisplayWidth()
															+ "&height=" + LhbApplication.getInstance().getDisplayHeight();
													if(LhbApplication.getInstance().getProperties() != null && LhbApplication.getInstance().getProperties().getWebUrl() != null && LhbApplication.getInstance().getProperties().getWebUrl().length() > 0){
														url = LhbApplication
														.getInstance()
														.getProperties()
														.getWebUrl()
														+ "help/xianhua.html?"
														+ "width=" + LhbApplication.getInstance().getDisplayWidth()
														+ "&height=" + LhbApplication.getInstance().getDisplayHeight();
													}
													Intent intent = new Intent();
													intent.setClass(mActivity,
															PrivateWebviewActivity.class);
													intent.putExtra("title", "鲜花获取说明");
													intent.putExtra("url", url);
													startActivity(intent);
													overridePendingTransition(
															0, 0);
												}
											} catch (Exception e) {
												LogUtil.d(getClass().getName(), "",
														e);
											}

										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
							builder.show();
						}
					}
				} else {
					Toast.makeText(mActivity, "获取频道详情失败...", Toast.LENGTH_SHORT)
							.show();
				}
			}catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}catch (OutOfMemoryError e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private AnimationDrawable animationDrawable = null;

	/**
	 * Shows radio's flower count and broadcasts "send_follower". Posted after the count changes
	 * from a server reply or a live broadcast.
	 */
	Runnable mRefreshTopDownNum = new Runnable() {
		@Override
		public void run() {
			try {
				tv_flowerCount.setText(radio.getTop() + "");
				sendBroadcast(new Intent("send_follower"));
			}catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	// 更多操作
	private View.OnClickListener playing_more_listener = new View.OnClickListener() {
		// The edit screen needs a non-empty playlist; otherwise a toast says the channel has no
		// song list.
		public void onClick(View v) {
			try {
				if (radio != null && radio.getPlayList() != null
						&& !radio.getPlayList().isEmpty()) {
					Intent i = new Intent();
					i.setClass(mActivity, PlayRadioEditActivity.class);
					i.putExtra("radioId", radio.getRadioId());
					i.putExtra("radio", radio);
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), "该频道没有歌单或不存在",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	// 表情控制
	private View.OnClickListener emotion_listener = new View.OnClickListener() {
		// Toggles between the emoji grid and the keyboard. The keyboard is requested 20 ms later,
		// from a runnable posted before the grid is hidden, so the grid is gone by the time it
		// runs.
		public void onClick(View v) {
			try {
				if (emotion_view.getVisibility() == View.VISIBLE) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							et_comment.requestFocus();
							imm.showSoftInput(et_comment, 0);
						}
					}, 20);
					emotion_view.setVisibility(View.GONE);
					ib_face.setImageResource(R.drawable.btn_insert_face);
					isEmotionShowing = false;
				} else {
					imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
					emotion_view.setVisibility(View.VISIBLE);
					ib_face.setImageResource(R.drawable.btn_insert_keyboard);
					isEmotionShowing = true;
				}
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private View.OnClickListener editor_listener = new View.OnClickListener() {
		// Tapping the text box hides the emoji grid and resets the face button, so the system
		// keyboard takes over.
		public void onClick(View v) {
			try {
				emotion_view.setVisibility(View.GONE);
				ib_face.setImageResource(R.drawable.btn_insert_face);
				isEmotionShowing = false;
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (isLivingRadio() && s != null
					&& s.toString().trim().length() > 0) {// 正在直播
				LhbApplication.getInstance().setSendingContent(s.toString().trim());
			}
		}
	};
	private View.OnClickListener voice_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (radio != null && radio.getVoiceLen() > 0) {
					if (LhbApplication.getInstance().getVoicePlayerInterface()
							.isPlaying()) {
						LhbApplication.getInstance().getVoicePlayerInterface().stop();
						if (isPlaying) {
							LhbApplication.getInstance().getPlayerEngineInterface().play();
						}

						if (cdt != null) {
							cdt.cancel();
						}
						iv_commentPlay.setImageResource(R.drawable.voice_play);
					} else {
						LhbApplication.getInstance()
								.getVoicePlayerInterface().pause();
						LhbApplication.getInstance()
								.getVoicePlayerInterface().openRadio(radio);
						LhbApplication.getInstance()
								.getVoicePlayerInterface().playVoice();

						if (LhbApplication.getInstance()
								.getPlayerEngineInterface() != null
								&& LhbApplication.getInstance()
										.getPlayerEngineInterface().isPlaying()) {
							LhbApplication.getInstance()
									.getPlayerEngineInterface().pause();
							isPlaying = true;
						}
						iv_commentPlay.setImageResource(R.drawable.voice_pause);
					}
				} else {
					Toast
							.makeText(mActivity, "您播放的语音介绍不存在或者已经删除",
									Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {

		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			int change = HIDE_INPUTMETHOD;// 隐藏键盘
			Message msg = new Message();
			if (rootHeight <= 0) {
				if (h < oldh) {
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				}
			} else if (h < oldh || (h >= oldh && h < rootHeight)) {
				// Example with rootHeight 1000: 1000 to 600 shows, 600 to 800 still shows because
				// 800 is below 1000, and 800 to 1000 hides.
				change = SHOW_INPUTMETHOD;// 显示键盘
				msg.arg1 = h;
			}
			msg.what = change;
			mHandler.sendMessage(msg);
		}
	};

	View.OnClickListener startLiveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!LiveUtil.canBeDJ()){
				Toast.makeText(getApplicationContext(), "直播主持端目前只支持4.1及以上的系统", Toast.LENGTH_SHORT).show();
				return;
			}

			if (LhbApplication.getInstance().isLiving()) {// 正在直播，结束当前直播，然后开启一个新的直播
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("你要退出当前的直播现场吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 结束当前直播
								endCurrentLive();

								// Waits one second after ending the current live, then closes the
								// leaving dialog if there is one and opens the setting screen.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (leavingDialog != null) {
											leavingDialog.dismiss();
										}
										LiveSettingActivity.setLiveInfo(liveInfo);
										LiveSettingActivity.setRadio(radio);
										Intent intent = new Intent();
										intent.setClass(
												LhbPlayerActivity.this,
												LiveSettingActivity.class);
										startActivity(intent);
									}

								}, 1000);

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			} else {// 没有直播，开启新直播
				LiveSettingActivity.setLiveInfo(liveInfo);
				LiveSettingActivity.setRadio(radio);
				Intent intent = new Intent();
				intent.setClass(LhbPlayerActivity.this,
						LiveSettingActivity.class);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener play_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isLiving()) {// 正在直播
					EndLiveAndPlayRadio();
				} else {
					playCurrentRadio();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}

	};

	private View.OnClickListener djLiveGuideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().getLiveStatus() == 0) {
					LhbApplication.getInstance().getDatabaseInterface().addSetting(
							"isNotFirstAudienceLive", true);
				} else if (LhbApplication.getInstance().getLiveStatus() == 3) {
					LhbApplication.getInstance().getDatabaseInterface().addSetting(
							"isNotFirstIdelDJLive", true);
				}
				layout_djLiveGuide.setVisibility(View.GONE);
				layout_djLiveGuide.getBackground().setCallback(null);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private View.OnClickListener clickLineMic = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ILiveEngine liveEng = LhbApplication.getInstance()
						.getLiveEngine();
				if (liveEng != null) {
					if (liveEng.isPaused()) {
						liveEng.resumeLive();
					}
					IAudioMixer mixer = liveEng.getLiveMixer();
					if (mixer.isReocrding()) {
						mixer.stopRecording();
						iv_volume.setImageResource(R.drawable.mic_notstart);
					} else {
						mixer.startRecording();
						updateVolumeView();
					}
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Re-posted by updateVolumeView every 250 ms while the mixer records.
	 */
	Runnable mUpdateVolumeTimer = new Runnable() {
		@Override
		public void run() {
			updateVolumeView();
		}
	};

	/**
	 * 取回主持权
	 */
	private View.OnClickListener takebackmic_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				new AlertDialog.Builder(
						ScreenManager.getScreenManager().getCurrentActivity())
						.setTitle("提示").setMessage("确认取回主持权？")
						.setCancelable(false).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {

											LhbApplication.getInstance()
													.getLiveEngine()
													.takeBackMic();
										} catch (Exception e) {
											LogUtil.d(getClass().getName(), "", e);
										}

									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 返回播放界面现场
	 */
	private View.OnClickListener handle_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isDJLiving()) {
					LiveUtil.backToDJLivingActivity(mActivity);
				} else if (LhbApplication.getInstance().isLiving()) {// 其他直播现场
					Intent intent = new Intent();
					intent.putExtra("radioId", LhbApplication.getInstance()
							.getLiveEngine().getLiveInfo().getRadioId() + "");
					intent.setClass(mActivity, LhbPlayerActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {// 回到播放现场页面
					RadioInfo info = LhbApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo();
					if (info != null) {
						Intent intent = new Intent();
						intent.putExtra("radioId", info.getRadioId() + "");
						intent.setClass(mActivity, LhbPlayerActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	private View.OnClickListener comment_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCommentViews();
		}

	};

	/** 系统版本低于2.3的提示 **/
	Runnable showOSVersionTips = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(mActivity, "直播在系统2.3以上才能玩，您的系统版本过低，暂不支持直播功能", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Shows the join button together with the popularity count and binds it to joinLiveListener.
	 */
	Runnable showJoinLiveView = new Runnable() {
		@Override
		public void run() {

			tv_count.setVisibility(View.VISIBLE);
			rl_joinLive.setVisibility(View.VISIBLE);
			rl_joinLive.setOnClickListener(joinLiveListener);
		}
	};
	
	Runnable mRequestLive = new Runnable() {
		@Override
		public void run() {
			try {
				isDJ = false;
				// 密码频道先输入密码
				if (radio.getIsLive() == 2) {
					LivePasswordDialog pwdDialog = new LivePasswordDialog(LhbPlayerActivity.this,
							mHandler);
					pwdDialog.show();
				} else {
					// 加入新的直播
					RequestLiveThread rt = new RequestLiveThread(LhbApplication.getInstance().getUserId(),
							radioId, 2, "", mHandler);
					rt.start();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

		}
	};

	Runnable mInitGiveMicViews = new Runnable(){
		public void run(){
			// Builds the live menu and labels by role. A third-party login that can be DJ with
			// live status 3 gets the DJ labels and no flower button. Everyone else gets audience
			// labels, with two extra admin entries. The give-mic item is added for the first group
			// and removed for the rest.
			try {
				getIntent();
				if(LiveUtil.canBeDJ() && LhbApplication.getInstance().getCurrentUser().isThirdPartyLogin()){
					if(LhbApplication.getInstance().getLiveStatus() == 3){
						//直播，使得结束直播
						isDJ = true;
						// moreForLive's switch reads positions 0 to 2 of this array, so the DJ
						// array keeps the same length-3 order as the audience arrays.
						moreActions = new String[]{"收麦，并结束直播", "分享给大家", "设置密码"};
	
						rl_flower.setVisibility(View.GONE);
	
					} else{
						isDJ = false;
						if(LhbApplication.getInstance().getCurrentUser().isAdmin()){
							moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道", "关闭直播", "直播置后"};
						} else {
							moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道"};
						}
						
						// The item id and image are both the give-mic resource, which
						// menu_listener compares with DRAWABLES[3]; hasItem keeps it from being
						// added twice.
						giveMicSI.setId(DRAWABLES[3]);
						//观众，给麦
						giveMicSI.setImgResourceId(DRAWABLES[3]);
						if(!menu.hasItem(giveMicSI)){
							menu.addItem(giveMicSI);
						}
						
						rl_flower.setVisibility(View.VISIBLE);
					}
				} else {
					isDJ = false;
					if(LhbApplication.getInstance().getCurrentUser().isAdmin()){
						moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道", "关闭直播", "直播置后"};
					} else {
						moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道"};
					}
					
					items.remove(giveMicSI);
					menu.clearItems();
					menu.addItems(items);
					
					rl_flower.setVisibility(View.VISIBLE);
				}

			} catch (Exception ex){
				LogUtil.d(getClass().getName(), "", ex);
			}
		}
	};
	
	Runnable mShowErrMsg = new Runnable(){
		public void run(){
			// Replaces the info area with the error text. The layout's own text stays when
			// msgException is empty.
			try {
				if(mPullRefreshScrollView != null){
					mPullRefreshScrollView.onRefreshComplete();
				}
				
				infoLayout.setVisibility(View.GONE);
				ProgressLayout.setVisibility(View.GONE);
				//提示出现了什么异常
				if(msgException != null && msgException.length() > 0)
					ErrMsgLayout.setText(msgException);
				ErrMsgLayout.setVisibility(View.VISIBLE);
			} catch (Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mShowFlowerErrMsg = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgException, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable mShowDeleteErrMsg = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), deleteExcep, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};
	
	Runnable setLiveAdapterRunnable = new Runnable(){
		@Override
		public void run(){
			try {
		    	// 加载直播界面
		    	boolean isNotFirstAudienceLive = LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("isNotFirstAudienceLive");
		    	
		    	// The guide shows only to a first-time audience member (status 0); running out of
		    	// memory on its background just hides it.
		    	if(!isNotFirstAudienceLive && LhbApplication.getInstance().getLiveStatus() == 0){
		        	try {
		        		layout_djLiveGuide.setVisibility(View.VISIBLE);
		        		layout_djLiveGuide.setBackgroundResource(R.drawable.djlive_guide_bg4);
		        	} catch(OutOfMemoryError oe){
		        		layout_djLiveGuide.setVisibility(View.GONE);
		        	}
		    	}
				
				mHandler.post(mInitGiveMicViews);
				
    			if(mPullRefreshScrollView != null){
    				mPullRefreshScrollView.onRefreshComplete();
    			}
				
				// Tells the engine the live is in front again and stops the radio player if it is
				// playing.
				if(LhbApplication.getInstance().isLiving())
					LhbApplication.getInstance().getLiveEngine().liveComeToFront();
				
				if(LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()){
					LhbApplication.getInstance().getPlayerEngineInterface().stop();
				}
				
				iv_handleIcon.setVisibility(View.GONE);
				// Passing true also clears the comment list, so resumeLiveComment starts from an
				// empty list.
				hidePlayerView(true);
				
				showLiveView();
				if(radio.getInfo() != null && radio.getInfo().length() > 0){
					tv_showComment.setText(radio.getInfo());
				} else {
					tv_showComment.setText("暂时还没有频道简介哦.");
				}
				
				showVoiceComment();
				
				// The channel description shows for three seconds; hideRadioDesc then hides it and
				// calls initVisitor.
				mHandler.postDelayed(hideRadioDesc, 3000);
				
				if(isLivingRadio()){
					iv_online.setVisibility(View.GONE);
				} else {
					if(radio.isOnline()){
						iv_online.setVisibility(View.VISIBLE);
					}else{
						iv_online.setVisibility(View.GONE);
					}
				}
				
				creatorId = radio.getCreatorId();
				resumeLiveComment();
				
				tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
				
				setPlayerBarRadioName();
				
				tv_song_name.setText(mParser.parseHtmlMessage(new StringBuilder().append(radio.getCreatorName()).toString()));

				tv_count.setText(new StringBuilder().append(radio.getPopularity()).toString());
				// A radioId of 0 or less has no server channel, so the flower button goes and the
				// right button becomes inert.
				if(radioId <= 0){
					rl_flower.setVisibility(View.GONE);
					
					tv_rightOperation.setVisibility(View.INVISIBLE);
					tv_rightOperation.setClickable(false);
				}else{
					tv_flowerCount.setText("" + radio.getTop());
				}
				
				String creatorImg = radio.getCreatorImage();
				// The creator image is a URL when it contains "http", otherwise a numeric resource
				// id; any other text is ignored.
				if(creatorImg != null){
					if(creatorImg.contains("http")){
						MyImageLoader.getInstance().DisplayImage(creatorImg, iv_portrait
				                		, LhbPlayerActivity.this.getClass().toString());
					} else if(StringUtils.isNumeric(creatorImg)){
						iv_portrait.setImageResource(Integer.valueOf(creatorImg));
					}
				}
				
				if(radio.getEquipment() != null){
					if(radio.getEquipment().getImage() != null && 
							radio.getEquipment().getImage().length() > 0)
						MyImageLoader.getInstance().DisplayImage(radio.getEquipment().getImage(), iv_carflag
						        		, LhbPlayerActivity.this.getClass().toString());
				} else {
					iv_carflag.setVisibility(View.GONE);
				}
				
				if(radio != null){
					// With big-image download on, only the placeholder shows; otherwise the
					// gallery images load.
					if(LhbApplication.getInstance().isDownloadBigImage()){
						try {
							radioImgSwitcher.setImageResource(R.drawable.ic_radio);
						} catch(OutOfMemoryError e){
							LogUtil.d(getClass().getName(), "", e);
						} catch(Exception e){
							LogUtil.d(getClass().getName(), "", e);
						}
					} else {
						initRadioGalleryImages();
					}
				}
				
				boolean showVisitor = false;
				// Copies the engine's five seats into sitAudiences by reference and posts
				// showSitAudiences if any seat is taken.
				LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine().getSitAudiences();
				if(liveUsers != null && liveUsers.length > 0){
					
					for(int i = 0 ;i < 5; i++){
						if(liveUsers[i] != null)
							showVisitor = true;
						
						if(liveUsers[i] != sitAudiences[i]){
							sitAudiences[i] = liveUsers[i];
						}
					}
					
					if(showVisitor)
						mHandler.post(showSitAudiences);
				}
				
				infoLayout.setVisibility(View.VISIBLE);
				ProgressLayout.setVisibility(View.GONE);
				ErrMsgLayout.setVisibility(View.GONE);
				
				// Root height with the keyboard closed, kept as the reference for resizeListener.
				rootHeight = rl_player_root.getHeight();
			} catch (Exception ex) {
				LogUtil.e(getClass().getName(), "", ex);
			} catch (OutOfMemoryError o){
				System.gc();
				LogUtil.d(getClass().getName(), "", o);
			}		
		
		}
};
	
	Runnable hideRadioDesc = new Runnable(){
		@Override
		public void run() {
			try {
    			ll_radioDesc.setVisibility(View.GONE);
    			
    			initVisitor();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable setAdapterRunnable = new Runnable(){
		
		// Main screen builder. For this channel's live it defers to setLiveAdapterRunnable.
		// Otherwise it shows the player view, owner or listener controls, visitors and comments,
		// and starts playback if playRadio is set.
		@Override
		public void run() {
			try {
				if(isLivingRadio()){
					resumeLivingActivity();
					mHandler.post(setLiveAdapterRunnable);
				} else {
					if(mPullRefreshScrollView != null){
						mPullRefreshScrollView.onRefreshComplete();
					}
					
					mHandler.post(setDefaultPlayTime);
		    		
					// The owner sees the start-live button and no collect or report buttons;
					// listeners see collect and report and, for a live channel, the join button.
					if(radio.getCreatorId() == LhbApplication.getInstance().getUserId()){
						ll_startLive.setVisibility(View.VISIBLE);
						
		        		iv_player_collect.setVisibility(View.INVISIBLE);
		        		iv_player_collect.setClickable(false);
		        		iv_player_report.setVisibility(View.INVISIBLE);
		        		iv_player_report.setClickable(false);
		        		
		        		rl_joinLive.setVisibility(View.GONE);
		        		
		        		tv_count.setVisibility(View.GONE);
					} else {
						ll_startLive.setVisibility(View.GONE);
		        		
		        		iv_player_collect.setVisibility(View.VISIBLE);
		        		iv_player_collect.setClickable(true);

		        		iv_player_report.setVisibility(View.VISIBLE);
		        		iv_player_report.setClickable(true);
		        		
		        		//显示加入直播按钮
		        		if(!hideJoinLiveView){
			        		// The join button needs isLive 1 or 2, Froyo or later, and no pending
			        		// update.
			        		if((radio.getIsLive() == 1 || radio.getIsLive() == 2) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && !needUpdate)
			        			mHandler.post(showJoinLiveView);
		        		}else{
		        			hideJoinLiveView = false;
		        		}
					}
		        	
		        	hideLiveView();
					showPlayerView();
					initVisitor();
					
					// Pauses the engine, loads this radio into it and plays it.
					if(playRadio){
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
						
						LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
						LhbApplication.getInstance().getPlayerEngineInterface().play();
					}
					
					// A favourited channel shows the uncollect icon, which the user taps to remove
					// the favourite.
					if(radio.isFaved())
						iv_player_collect.setImageResource(R.drawable.ic_player_uncollect);
					else
						iv_player_collect.setImageResource(R.drawable.ic_player_collect);

		        	if(radio.getInfo() != null && radio.getInfo().length() > 0){
		        		tv_showComment.setText(radio.getInfo());
					} else {
						tv_showComment.setText("暂时还没有频道简介哦.");
					}
		        	
		        	showVoiceComment();
		        	
		            if(radio.isOnline()){
		        		iv_online.setVisibility(View.VISIBLE);
		        	}else{
		        		iv_online.setVisibility(View.GONE);
		        	}
					
					if(radio.getEquipment() != null){
						if(radio.getEquipment().getImage() != null && 
								radio.getEquipment().getImage().length() > 0)
							MyImageLoader.getInstance().DisplayImage(radio.getEquipment().getImage(), iv_carflag
			                		, LhbPlayerActivity.this.getClass().toString());
					} else {
						iv_carflag.setVisibility(View.GONE);
					}
			
					creatorId = radio.getCreatorId();
					initComments();

					tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
					
					setPlayerBarRadioName();
					
					tv_song_name.setText(mParser.parseHtmlMessage(new StringBuilder().append(radio.getCreatorName()).toString()));

					tv_count.setText(new StringBuilder().append(radio.getPopularity()).toString());
					if(radioId <= 0){
						rl_flower.setVisibility(View.GONE);
						
						tv_rightOperation.setVisibility(View.INVISIBLE);
						tv_rightOperation.setClickable(false);
					}else{
						tv_flowerCount.setText("" + radio.getTop());
					}
					
					String creatorImg = radio.getCreatorImage();
					if(creatorImg != null){
						if(creatorImg.contains("http")){
							MyImageLoader.getInstance().DisplayImage(creatorImg, iv_portrait
					                		, LhbPlayerActivity.this.getClass().toString());
						} else if(StringUtils.isNumeric(creatorImg)){
							iv_portrait.setImageResource(Integer.valueOf(creatorImg));
						}
					}
					
					if(radio != null){
						if(LhbApplication.getInstance().isDownloadBigImage()){
							try {
								radioImgSwitcher.setImageResource(R.drawable.ic_radio);
							} catch(OutOfMemoryError e){
								LogUtil.d(getClass().getName(), "", e);
							} catch(Exception e){
								LogUtil.d(getClass().getName(), "", e);
							}
						} else {
							initRadioGalleryImages();
						}
					}
					
					infoLayout.setVisibility(View.VISIBLE);
					ProgressLayout.setVisibility(View.GONE);
					ErrMsgLayout.setVisibility(View.GONE);
					
					rootHeight = rl_player_root.getHeight();
				}
			} catch (Exception ex) {
				LogUtil.e(getClass().getName(), "", ex);
			} catch (OutOfMemoryError o){
				System.gc();
				LogUtil.d(getClass().getName(), "", o);
			}		
		
		}
	};	

	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

    Runnable showComment = new Runnable() {
        @Override
        public void run() {
            try {
                if (simpleAdapter == null) {
                    simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item, new String[]{
                            "headportrait", "AvatarLongClickListener", "commentusernickname", "createtime", "Content",
                            "Sex", "iv_avatar", "ll_comment", "tv_delete", "deleteListener", "online", "propImg"}, new int[]{
                            R.id.iv_avatar, R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment,
                            R.id.iv_sex, R.id.iv_avatar, R.id.ll_comment, R.id.tv_delete, R.id.tv_delete, R.id.online, R.id.iv_car}, R.layout.comment_list_item, true);
                    try {
                        list_comment.removeAllViews();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    list_comment.setAdapter(simpleAdapter);

                    if (!isFirstTime) {
                        scrollview.smoothScrollTo(0, list_comment.getTop());
                    }
                    isFirstTime = false;
                } else {
                    list_comment.notifyDataSetChanged();
                }

                // The footer stays while page is below 21, so loading page 21 removes it and caps
                // the list at 21 pages.
                if (LhbPlayerActivity.this.page < 21) {
                    initNextPageView(NEXT_PAGE);
                } else {
                    nextPageView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    Runnable showLiveComment = new Runnable() {
        @Override
        public void run() {
            try {
                if (simpleAdapter == null) {
                    simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
                            new String[]{"headportrait", "AvatarLongClickListener", "commentusernickname", "createtime", "Content", "Sex",
                                    "iv_avatar", "ll_comment", "tv_delete", "deleteListener", "online", "propImg"}, new int[]{
                            R.id.iv_avatar, R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment,
                            R.id.iv_sex, R.id.iv_avatar, R.id.ll_comment, R.id.tv_delete, R.id.tv_delete, R.id.online, R.id.iv_car}, R.layout.comment_list_item);
                    try {
                        list_comment.removeAllViews();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    list_comment.setAdapter(simpleAdapter);
                } else {
                    if (simpleAdapter.getCount() > 0) {
                        addViewToFirst();
                    }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    Runnable showSendedLiveComment = new Runnable() {
        @Override
        public void run() {
            try {
                if (simpleAdapter == null) {
                    simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
                            new String[]{"headportrait", "AvatarLongClickListener", "commentusernickname", "createtime", "Content", "Sex",
                                    "iv_avatar", "ll_comment", "tv_delete", "deleteListener", "online", "propImg"}, new int[]{
                            R.id.iv_avatar, R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment,
                            R.id.iv_sex, R.id.iv_avatar, R.id.ll_comment, R.id.tv_delete, R.id.tv_delete, R.id.online, R.id.iv_car}, R.layout.comment_list_item);
                    try {
                        list_comment.removeAllViews();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    list_comment.setAdapter(simpleAdapter);
                    scrollview.smoothScrollTo(0, list_comment.getTop());
                } else {
                    try {
                        if (simpleAdapter != null) {
                            View v = simpleAdapter.getView(0, null, null);
                            v.setOnClickListener(list_comment.getOnclickListner());
                            list_comment.addView(v, 0);
                            scrollview.smoothScrollTo(0, list_comment.getTop());
                            // Keeps 25 rows. Example: the 26th message makes the size 26, so the
                            // last map and the child at index 25 are dropped, leaving 25.
                            if (commentData.size() > 25) {
                                commentData.remove(commentData.size() - 1);
                                list_comment.removeView(25);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    Runnable showCommentError = new Runnable() {
        @Override
        public void run() {
            try {
                Toast.makeText(getApplicationContext(), commentExcep, Toast.LENGTH_SHORT).show();
                if (commentData == null || commentData.size() == 0) {
                    list_comment.setVisibility(View.GONE);
                }
                page--;

            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    Runnable showVisitorErrorRunnbale = new Runnable() {
        @Override
        public void run() {
            // Clears the refresh flag and shows the error text in place of the grid, if there is
            // one.
            isRefreshingVisitor = false;
            if (showVisitorError != null && showVisitorError.length() > 0) {
                tv_noVisitor.setText(showVisitorError);
                tv_noVisitor.setVisibility(View.VISIBLE);
            }
        }
    };

    Runnable showSitAudiences = new Runnable() {
        @Override
        public void run() {
            // Cell width is a sixth of the screen minus 6 px. Example: a 720 px display gives 120
            // - 6 = 114 px cells.
            int aWidth = LhbApplication.getInstance().getDisplayWidth() / 6;
            try {
                aWidth -= 6;
                if (sitAudiences != null) {
                    if (visitorData != null) {
                        recycleSitHeaders();
                    }

                    for (int index = 0; index < sitAudiences.length; index++) {
                        LiveUser tempUser = sitAudiences[index];
                        if (tempUser == null) {
                            break;
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ivFriendImg", tempUser.getPortraitUrl());
                        map.put("userId", tempUser.getUserId());
                        map.put("object", tempUser);
                        map.put("isOnline", "[visibility:]gone");
                        map.put("vipFlag", "gone");
                        // The prop badge comes from EquipmentMgr; "gone" hides it when the user
                        // has no prop or no image is known.
                        if (tempUser.getPropId() != 0) {
                            map.put("propId", tempUser.getPropId());
                            String aUrl = EquipmentMgr.getInstance().getProbUrl(tempUser.getPropId());
                            if (aUrl != null && aUrl.length() > 0) {
                                map.put("propImg", aUrl);
                            } else {
                                map.put("propImg", "gone");// 前端没有找到相应的turntable图片
                            }
                        } else {
                            map.put("propImg", "gone");
                        }
                        visitorData.add(map);

                        // if use turnTable
                        if (tempUser.getPropId() > 1000) {
                            // start the car animation timer
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && animTimer == null) {
                                // Only one animation timer is created; later rebuilds keep the one
                                // already running.
                                animTimer = new Timer(true);
                                animTimerTask = new AnimTimerTask();
                                animTimer.schedule(animTimerTask, 1000, 1000);
                            }
                        }
                    }

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ivFriendImg", R.drawable.visitors_morebox);
                    map.put("userId", 0);
                    map.put("isOnline", "[visibility:]gone");
                    map.put("vipFlag", "gone");
                    map.put("propImg", "gone");
                    visitorData.add(map);

                    visitorDapter = new ShareDialogAdapter(mActivity, visitorData, R.layout.visitorgalleryitem,
                            new String[]{"ivFriendImg", "isOnline", "vipFlag", "propImg"}, new int[]{
                            R.id.friendsPic, R.id.online, R.id.iv_vflag, R.id.iv_car}, R.layout.visitorgalleryitem, true, aWidth, aWidth);
                    visitorGrid.setVisibility(View.VISIBLE);
                    visitorGrid.setColumnWidth(aWidth);
                    visitorGrid.setAdapter(visitorDapter);

                    visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                HashMap<String, Object> obj = (HashMap<String, Object>) parent.getItemAtPosition(position);
                                if (obj != null) {
                                    int userId = (Integer) obj.get("userId");
                                    // 0, the "more" box, and -1 open the listener list; any other
                                    // id opens that user's profile.
                                    if (userId != -1 && userId != 0) {
                                        Intent in = new Intent();
                                        in.putExtra("userId", userId + "");
                                        in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
                                        startActivity(in);
                                    } else {
                                        Intent in = new Intent();
                                        in.putExtra("type", 11);
                                        in.putExtra("tUserId", LhbApplication.getInstance().getUserId());
                                        in.putExtra("radioId", radioId);
                                        in.putExtra("title", "听众");
                                        in.putExtra("isFromLive", true);
                                        in.setClass(getApplicationContext(), SimpleFriendListActivity.class);
                                        startActivity(in);
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.d(getClass().getName(), "", e);
                            }
                        }
                    });
                } else {
                    visitorGrid.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                LogUtil.e("", "", e);
            } finally {
                isRefreshingVisitor = false;
            }
        }
    };

    Runnable showVisitorData = new Runnable() {

        // Recent visitors for a normal channel. Rows carry an online dot (hidden during a live), a
        // VIP badge for levels 1 to 5 and an equipment badge. The trailing "more" row has user id
        // -1.
        public void run() {
            int aWidth = LhbApplication.getInstance().getDisplayWidth() / 6;
            try {
                aWidth -= 6;
                // An empty fetch while rows already exist keeps the current grid instead of
                // showing the empty text.
                if ((visitorList != null && visitorList.size() == 0) && visitorData.size() > 0) {
                    return;
                }

                if (visitorList != null && visitorList.size() > 0) {
                    visitorDapter = null;
                    if (visitorData != null) {
                        recycleSitHeaders();
                    }

                    for (int index = 0; index < visitorList.size(); index++) {
                        User tempUser = visitorList.get(index);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ivFriendImg", tempUser.getImage());
                        map.put("userId", tempUser.getUserId());
                        map.put("object", tempUser);
                        if (isLivingRadio()) {
                            map.put("isOnline", "[visibility:]gone");
                        } else if (tempUser.isOnline()) {
                            map.put("isOnline", "[visibility:]visible");
                        } else {
                            map.put("isOnline", "[visibility:]gone");
                        }

                        int vipValue = tempUser.getVip();
                        // Levels 1 to 5 get a badge. Example: vip 3 gives R.drawable.vip1 + 2; any
                        // other level hides the badge.
                        if (vipValue > 0 && vipValue < 6) {
                            // drawable resource of the first vip mark, one per vip level
                            map.put("vipFlag", R.drawable.vip1 + vipValue - 1);
                        } else {
                            map.put("vipFlag", "gone");
                        }

                        if (tempUser.getEquipmentUrl() != null && tempUser.getEquipmentUrl().length() > 0) {
                            map.put("propImg", tempUser.getEquipmentUrl());
                        } else {
                            map.put("propImg", "gone");
                        }

                        visitorData.add(map);
                    }

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ivFriendImg", R.drawable.visitors_morebox);
                    map.put("userId", -1);
                    map.put("isOnline", "[visibility:]gone");
                    map.put("vipFlag", "gone");
                    map.put("propImg", "gone");
                    visitorData.add(map);

                    visitorDapter = new ShareDialogAdapter(mActivity, visitorData, R.layout.visitorgalleryitem,
                            new String[]{"ivFriendImg", "isOnline", "vipFlag", "propImg"}, new int[]{
                            R.id.friendsPic, R.id.online, R.id.iv_vflag, R.id.iv_car}, R.layout.visitorgalleryitem, true, aWidth, aWidth);
                    visitorGrid.setVisibility(View.VISIBLE);
                    tv_noVisitor.setVisibility(View.GONE);
                    visitorGrid.setColumnWidth(aWidth);
                    visitorGrid.setAdapter(visitorDapter);

                    visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            try {
                                HashMap<String, Object> obj = (HashMap<String, Object>) parent.getItemAtPosition(position);
                                if (obj != null) {
                                    int userId = (Integer) obj.get("userId");
                                    // -1 is the trailing "more" row, which opens the full visitor
                                    // list for this channel's creator.
                                    if (userId == -1) {
                                        Intent in = new Intent();
                                        in.putExtra("type", 11);
                                        in.putExtra("tUserId", creatorId);
                                        in.putExtra("radioId", radioId);
                                        in.putExtra("title", "访客");
                                        if (isLivingRadio()) {
                                            in.putExtra("isFromLive", true);
                                        }
                                        in.setClass(getApplicationContext(), SimpleFriendListActivity.class);
                                        startActivity(in);
                                    } else {
                                        Intent in = new Intent();
                                        in.putExtra("userId", userId + "");
                                        in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
                                        startActivity(in);
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.d(getClass().getName(), "", e);
                            }
                        }
                    });
                } else {
                    visitorGrid.setVisibility(View.GONE);
                    tv_noVisitor.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                LogUtil.e("", "", e);
            } finally {
                isRefreshingVisitor = false;
            }
        }
    };

    Bitmap creatorBmp = null;

    Runnable mFlashHandler = new Runnable() {
        @Override
        public void run() {
            try {
                counter++;
                counter = counter % 2;
                if (counter == 0) {
                    iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
                } else {
                    iv_handleIcon.setImageResource(R.drawable.playbar_handle2);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.d(getClass().getName(), "", e);
                try {
                    iv_handleIcon.getBackground().setCallback(null);
                    iv_handleIcon.setVisibility(View.GONE);
                    handleTimer.cancel();
                    handleTask.cancel();
                } catch (Exception error) {
                    LogUtil.d(getClass().getName(), "", error);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekbar_listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            if (isPlayingRadio()) {
                LhbApplication.getInstance().getPlayerEngineInterface().seekTo(seekBar.getProgress());
            }
        }
    };
	private String setFavTip = "";

	Runnable mPublishFailed = new Runnable() {

		@Override
		public void run() {

			try {
				Toast.makeText(mActivity, "失败: " + errMsg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable showRadioInfo = new Runnable() {

		// After a successful favourite: toast and switch to the uncollect icon.
		@Override
		public void run() {
			try {
				Toast.makeText(mActivity, setFavTip, Toast.LENGTH_SHORT).show();
				iv_player_collect.setImageResource(R.drawable.ic_player_uncollect);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}

		}

	};

	Runnable showInfoAfterUnCollect = new Runnable() {

		// After removing a favourite: toast and switch back to the collect icon.
		@Override
		public void run() {
			try {

				Toast.makeText(mActivity, setFavTip, Toast.LENGTH_SHORT).show();
				iv_player_collect.setImageResource(R.drawable.ic_player_collect);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Dispatches on the action name, ignoring case. Many live actions are dropped unless this
		// channel is the living one, and some also need this activity in front. A receiver
		// registered without a handler runs onReceive on the main thread, so views are touched
		// directly here.
		public void onReceive(Context context, Intent intent) {

			try {
				String intenAction = intent.getAction();
				// Seats are compared by reference, so only a changed seat triggers a grid rebuild.
				if (intenAction.equalsIgnoreCase("LiveReseat")) {

					LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine().getSitAudiences();
					boolean reseat = false;
					for (int i = 0; i < 5; i++) {
						if (liveUsers[i] != sitAudiences[i]) {
							reseat = true;
							sitAudiences[i] = liveUsers[i];
						}
					}
					if (reseat) {
						mHandler.post(showSitAudiences);
					}
				} else if (intenAction.equalsIgnoreCase("change_to_pause_btn")) {

					initPlayerBar();
					setPlayerBarRadioName();

				} else if (intent.getAction().equalsIgnoreCase("startPlayRadioDesc")) {

					/* 语音介绍播放完毕后恢复电台播放 */
					int voiceLen = LhbApplication.getInstance().getVoicePlayerInterface().getDuration();
					// Counts down the intro's duration, then restores the play icon, stops the
					// voice player and resumes a player the intro had paused.
					cdt = new CountDownTimer(voiceLen, 1000) {
						public void onTick(long millisUntilFinished) {
						}

						public void onFinish() {
							try {
								iv_commentPlay.setImageResource(R.drawable.voice_play);

								LhbApplication.getInstance().getVoicePlayerInterface().stop();
								if (isPlaying) {
									/* 之前在播放的状态，恢复播放 */
									LhbApplication.getInstance().getPlayerEngineInterface().play();
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							} catch (OutOfMemoryError e) {
								System.gc();
								LogUtil.d(getClass().getName(), "", e);
							}
						}
					};
					cdt.start();
				} else if (intenAction.equalsIgnoreCase("sendGiftFromLive")) {
					try {
						String url = intent.getStringExtra("BigImg");
						// Ignored while a gift animation is showing; only an image already in the
						// local cache is used.
						if (!isAnimShowing) {
							BitmapDrawable drawable = null;
							if (url != null && url.contains("http")) {
								drawable = MyImageLoader.getInstance().getBitmapFromLocal(url);
							}
							if (drawable != null) {
								Message msg = new Message();
								msg.what = SHOW_GIFT_ANIM;
								msg.obj = drawable.getBitmap();
								mHandler.sendMessage(msg);
							}
		
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("leaveTheLive")) {
					// Leaving the live: stop the music animation, restore the normal view and
					// close any pending mic or line request dialog.
					stopMusicJump();
					showViewWithoutLive();

					/* 关闭申请麦的对话框 */
					if (requestMicDialog != null && requestMicDialog.isShowing()) {
						requestMicDialog.dismiss();
					}
				} else if (intenAction.equalsIgnoreCase("startLiveResult")) {
					// Extras from the live delegate, with 0 or false as defaults, passed on to
					// handleStartLiveResult.
					byte result = intent.getByteExtra("result", (byte) 0);

					byte deleMode = intent.getByteExtra("deleMode", (byte) 0);
					boolean inRock = intent.getBooleanExtra("inRock", false);

					short deleLiveId = intent.getShortExtra("deleDjLiveId", (short) 0);

					handleStartLiveResult(result, deleMode, inRock, deleLiveId);
				} else if (intenAction.equalsIgnoreCase("addLiveCommentData")) {
					if (!isLivingRadio()) {
						return;
					}
					addLiveComment(intent);
				} else if (intenAction.equalsIgnoreCase("showLiveLeftTime")) {
					// Left time, audience count and live state only update when this screen is in
					// front for the living channel.
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					int leftTime = intent.getIntExtra("leftTime", 0);
					showLeftTime(leftTime);
				} else if (intenAction.equalsIgnoreCase("showAudienceCount")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					int count = intent.getIntExtra("audienceCount", 0);
					showAudienceCount(count);
				} else if (intenAction.equalsIgnoreCase("showChangedMusic")) {
					if (!isLivingRadio()) {
						return;
					}
					String music = intent.getStringExtra("musicTitle");
					showChangedMusic(music);
				} else if (intenAction.equalsIgnoreCase("updateLiveState")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					byte state = intent.getByteExtra("liveState", (byte) 1);
					handleLiveState(state);

				} else if (intenAction.equalsIgnoreCase("sendGiftResult")) {
					byte result = intent.getByteExtra("result", (byte) 1);
					// -83 offers the recharge dialog during this channel's live; any other
					// negative result shows a generic failure tip.
					if (result < 0) {
						if (result == -83) {
							if (isLivingRadio()) {
								showRechargeTips();
							}
						} else {
							tips = "送礼失败，请稍后再试吧";
							mHandler.post(showTips);
						}
					}
				} else if (intenAction.equalsIgnoreCase("sendFlowerResult")) {
					byte result = intent.getByteExtra("result", (byte) 0);
					// A non-negative result counts the flower locally and refreshes the displayed
					// count.
					if (result >= 0) {
						if (isLivingRadio() && radio != null) {
							int flowerCount = radio.getTop();
							radio.setTop(flowerCount + 1);
							mHandler.post(mRefreshTopDownNum);
						}
					} else {
						tips = "送花失败，请稍后再试吧";
						mHandler.post(showTips);
					}
				} else if (intenAction.equalsIgnoreCase("leaveTheCurrentLive")) {
					// The reason picks the message; whatever it is, leaveTheLive returns the
					// screen to the non-live view.
					byte reason = intent.getByteExtra("reason", (byte) 2);
					if (reason == ILiveDelegate.LEAVE_DJ_LEAVE) {
						// The DJ left, so the next non-live rebuild hides the join button once,
						// and a pending mic offer is closed.
						hideJoinLiveView = true;
						if (micGrantDialog != null && micGrantDialog.isShowing()) {
							micGrantDialog.dismiss();
						}
						showLeaveLiveTips("主持人退出，直播结束！");
					} else if (reason == ILiveDelegate.LEAVE_DJ_OFFLINE || reason == ILiveDelegate.LEAVE_KEEP_ALIVE_FAILED) {
						showLeaveLiveTips("直播已经断开了");
					} else if (reason == ILiveDelegate.LEAVE_NOT_ENTER_NET) {
						showLeaveLiveTips("网络不给力，进入直播失败");
					}
					leaveTheLive();

				} else if (intenAction.equalsIgnoreCase("showGiftAnim")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					handleGotGift(intent);
				} else if (intenAction.equalsIgnoreCase("gotFlowerInLive")) {
					if (isLivingRadio() && radio != null) {
						int flowerCount = radio.getTop();
						radio.setTop(flowerCount + 1);
						mHandler.post(mRefreshTopDownNum);
					}
				} else if (intenAction.equalsIgnoreCase("switchToRock")) {
					if (!isLivingRadio()) {
						return;
					}
					switchToRock();
				} else if (intenAction.equalsIgnoreCase("urgLeft")) {
					// Acted on only while LiveActivity is the current activity.
					if (!ApplicationUtil.isCurrentActivity(LiveActivity.class.getName())) {
						return;
					}
					int left = intent.getIntExtra("left", 0);
					showUserRockGiftLeft(left);
				} else if (intenAction.equalsIgnoreCase("abortLive")) {
					byte reason = intent.getByteExtra("reason", (byte) 0);
					// Being kicked keeps the join button visible (canJoin true); a killed or
					// broken live hides it, and a killed live also skips it on the next rebuild.
					if (reason == ILiveDelegate.KICKOUT_BY_DJ) {
						handleAbortMessage("您已经被主持人踢出去了", true);
					} else if (reason == ILiveDelegate.KICKOUT_BY_ADMIN) {
						handleAbortMessage("您已经被管理员踢出去了", true);
					} else if (reason == ILiveDelegate.KILL_LIVE) {
						hideJoinLiveView = true;
						handleAbortMessage("主持人退出，直播结束！", false);
					} else {
						handleAbortMessage("直播已经断开了", false);
					}
				} else if (intenAction.equalsIgnoreCase("liveExceptionMsg")) {
					if (!isLivingRadio()) {
						return;
					}
					String msg = intent.getStringExtra("msg");
					handleExceptionMsg(msg);
				} else if (intenAction.equalsIgnoreCase("refresh_advs")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					showBlessAnimation();
				} else if (intenAction.equalsIgnoreCase("showEquiment")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					String image = intent.getStringExtra("equipmentUrl");
					String nick = intent.getStringExtra("nick");
					int eqid = intent.getIntExtra("eqid", 0);
					// Entrance animation only when an image URL is given; dryCar picks the style
					// from eqid.
					if (image != null && image.length() > 0) {
						dryCar(eqid, image, nick);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicRequestRes")) {
					try {
						byte result = intent.getByteExtra("result", (byte) 0);
						if (result != 0) {
							Toast.makeText(mActivity, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicGrant")) {
					showMicGrantDialog();
				} else if (intenAction.equalsIgnoreCase("gotMicAcceptance")) {
					try {
						boolean isAccepted = intent.getBooleanExtra("isAccepted", false);
						String nick = intent.getStringExtra("user");
						// Accepted handoff: record the new mic holder's live id, image, nick and
						// user id and show them in slot 0.
						if (isAccepted) {
							if (nick != null && nick.length() > 0) {
								Toast.makeText(mActivity, "DJ将直播控制权交给了" + nick, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mActivity, "DJ将直播控制权交给了新的DJ", Toast.LENGTH_SHORT).show();
							}

							giveMicLiveId = intent.getShortExtra("liveId", (short) 0);
							giveMicImage = intent.getStringExtra("image");
							giveMicNick = intent.getStringExtra("user");
							giveMicUserId = intent.getIntExtra("userId", 0);

							processGiveMicReq();
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicReturn")) {
					try {
						Toast.makeText(mActivity, "麦已经交还给DJ", Toast.LENGTH_SHORT).show();
						// A DJ whose mic came back reopens as the DJ live screen. Slot 0 and any
						// line slot are cleared in either case.
						if (LhbPlayerActivity.isDJ) {
							switch2DJMode(false, false);
						}

						processTakebackMicReq();
						processQuitLineReq((short) 0);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("micTakenBack")) {
					try {
						Toast.makeText(mActivity, "DJ已经收回了麦", Toast.LENGTH_SHORT).show();
						processTakebackMicReq();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicTakenBackRes")) {
					switch2DJMode(false, false);
				} else if (intenAction.equalsIgnoreCase("getMicAcceptanceRes")) {
					try {
						byte result = intent.getByteExtra("result", (byte) 0);
						if (result == 0) {
							switch2DJMode(true, false);
						} else {
							Toast.makeText(mActivity, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMarriage")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}

					Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "求婚结果马上揭晓...", Toast.LENGTH_SHORT).show();

					final String url = intent.getStringExtra("url");
					final String msg = intent.getStringExtra("msg");
					// The delay extra is in seconds. Example: 3 becomes 3000 ms before the
					// certificate shows.
					int delay = intent.getIntExtra("delay", 0) * 1000;

					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							handleGotMarriage(url, msg);
						}
					}, delay);

				} else if (intenAction.equalsIgnoreCase("setupLine")) {
					// A user joined the line; processSetupLineReq puts them in the first free slot
					// of 1 and 2.
					short setupLiveId = intent.getShortExtra("liveId", (short) 0);
					String setupImage = intent.getStringExtra("image");
					String nick = intent.getStringExtra("nick");
					int userId = intent.getIntExtra("userId", 0);
					processSetupLineReq(setupLiveId, setupImage, nick, userId);
				} else if (intenAction.equalsIgnoreCase("quitLine")) {
					short setupLiveId = intent.getShortExtra("liveId", (short) 0);
					processQuitLineReq(setupLiveId);
				} else if (intenAction.equalsIgnoreCase("lineNetworkStateChanged")) {
					// Only slot 1's tag follows the network state, and only while slot 1 is
					// occupied; -1 means the extra was missing.
					byte state = intent.getByteExtra("state", (byte) -1);
					if (state != (byte) -1) {
						if (onlineLiveId[1] != 0) {
							if (state == ILiveDelegate.NETWORKD_STATE_GOOD) {
								ivOnlinePlayerTag[1].setImageResource(R.drawable.ic_live_link_green);
							} else if (state == ILiveDelegate.NETWORKD_STATE_NOTGOOD) {
								ivOnlinePlayerTag[1].setImageResource(R.drawable.ic_live_link);
							} else if (state == ILiveDelegate.NETWORKD_STATE_BAD) {
								ivOnlinePlayerTag[1].setImageResource(R.drawable.ic_live_link_red);
							}
						}
					}
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private Runnable handleFailedResult = new Runnable() {

		// Each join-failure runnable closes the request dialog, returns to the non-live view and
		// toasts its own reason.
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "加入直播失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	
	Runnable setDefaultState = new Runnable() {
		// Each state runnable sets the play image and records it in currentResId. On out-of-memory
		// the record still changes, so the listener does not post the same state again.
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_play);
				currentResId = R.drawable.ic_playerbar_play;
			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_play;
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	Runnable setBufferingState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_buffering);
				currentResId = R.drawable.ic_playerbar_buffering;
			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_buffering;
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	Runnable setPlayingState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_pause);
				currentResId = R.drawable.ic_playerbar_pause;

			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_pause;
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	Runnable setDefaultPlayTime = new Runnable() {
		@Override
		public void run() {
			try {
				if (isPlayingRadio())
					flushTimeAndProbar(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
				else {
					seekbar.setProgress(0);
					tv_playtime.setText("00:00");
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	SatelliteMenu.SateliteClickedListener menu_listener = new SatelliteMenu.SateliteClickedListener() {

		@Override
		public void eventOccured(int id) {
			try {
				if (id == DRAWABLES[1]) {
					long lastTime = LhbApplication.getInstance().getDatabaseInterface()
							.queryLongSetting("lastLiveComentTime");
					long startLiveTime = LhbApplication.getInstance().getDatabaseInterface()
							.queryLongSetting("startLiveTime");
					// Comments open only msgStartSec after the live start, and after that at most
					// once per msgInterval. A blocked try shows the seconds left, computed by
					// TimeUtil from the stored times.
					if (TimeUtil.canStartComment(startLiveTime, msgStartSec)) {
						if (TimeUtil.canComment(lastTime, msgInterval)) {
							showCommentViews();
							String sendingContent = LhbApplication.getInstance().getSendingContent();
							if(sendingContent != null && sendingContent.length() > 0)
							{
								et_comment.setText(sendingContent);
								et_comment.setSelection(sendingContent.length());
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									TimeUtil.getNextCommentTime(lastTime,
											msgInterval)
											+ "秒后才能发布下一次评论，请稍等",
									Toast.LENGTH_SHORT).show();
						}
					} else {

						Toast.makeText(getApplicationContext(),
								TimeUtil.getStartCommentTime(startLiveTime,
										msgStartSec) + "秒后才能开始评论，请稍等",
								Toast.LENGTH_SHORT).show();
					}
				} else if (id == DRAWABLES[0]) {
					// The DJ opens their received-gift list; everyone else gets the shared gift
					// dialog, created on first use.
					if (isDJ) {
						Intent intent = new Intent();
						intent.setClass(mActivity, MyLiveGiftActivity.class);
						startActivity(intent);
					} else {
						if (null == giftDialog) {
							giftDialog = new GiftlistDialog(mActivity);
						}
						giftDialog.show();
					}

				} else if (id == DRAWABLES[2]) {
					String msg = "向频道主求婚将先送TA一枚钻戒+一束我心永恒玫瑰。如果TA接受求婚，系统会向你们颁发结婚证";
					new AlertDialog.Builder(
							LhbPlayerActivity.this)
							.setTitle("提示")
							.setCancelable(false)
							.setMessage(msg)
							.setPositiveButton(
									"确定求婚",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												LhbApplication.getInstance().getLiveEngine().tryAskDJMarriage();
											} catch (Exception e) {
												LogUtil.d(this.getClass().getName(), "", e);
											}

										}
									}).setNegativeButton("取消", null).show();
				} else if (id == DRAWABLES[3]) {
						try {
							// Mic request with a one-line message. The dialog is kept in
							// requestMicDialog so the "leaveTheLive" broadcast can close it.
							final EditText et = new EditText(ScreenManager
									.getScreenManager().getCurrentActivity());
							et.setMaxLines(1);
							requestMicDialog = new AlertDialog.Builder(
									ScreenManager.getScreenManager()
											.getCurrentActivity())
									.setTitle("请输入求麦语")
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setView(et)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														String content = et
																.getText()
																.toString();
														LhbApplication.getInstance().getLiveEngine()
																.requestMic(content);
														InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(
																et.getWindowToken(),
																0);
													} catch (Exception e) {
														LogUtil.d(this.getClass().getName(), "", e);
													}
												}
											}).setNegativeButton("取消", null)
									.show();
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
				} else if (id == DRAWABLES[4]) {
						try {
							new AlertDialog.Builder(
									ScreenManager.getScreenManager()
											.getCurrentActivity())
									.setTitle("提示")
									.setMessage("确认取回主持权？")
									.setCancelable(false)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														 LhbApplication.getInstance()
														 .getLiveEngine().takeBackMic();
													} catch (Exception e) {
														LogUtil.d(this.getClass().getName(), "", e);
													}
													
												}
											})
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
				} else if (id == DRAWABLES[5]) {
						try {
							// The line request uses the same dialog field, so whichever one is
							// open is closed when the live is left.
							final EditText et = new EditText(ScreenManager
									.getScreenManager().getCurrentActivity());
							et.setMaxLines(1);
							et.setHint("说点什么吧~");
							requestMicDialog = new AlertDialog.Builder(
									ScreenManager.getScreenManager()
											.getCurrentActivity())
									.setTitle("请求连线")
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setView(et)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														String content = et
																.getText()
																.toString();
														LhbApplication.getInstance().getLiveEngine()
																.requestLineWithDJ(content);
														InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(
																et.getWindowToken(),
																0);
													} catch (Exception e) {
														LogUtil.d(this.getClass().getName(), "", e);
													}
												}
											}).setNegativeButton("取消", null)
									.show();
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	};

	private Runnable handleAnotherResult = new Runnable() {

		// START_LIE_RESULT_ANOTHER only closes the dialog and caches the current user; the view
		// stays as it is.
		@Override
		public void run() {
			cancelRequestDialog();
			putUserToCache();
		}
	};

	private Runnable handleNotOpenResult = new Runnable() {
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "直播已经结束了", Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	};

	private Runnable handleFullResult = new Runnable() {
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "该直播频道已经满人了，请去收听其他频道吧，亲",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	};

	private Runnable handlePeopleLimitResult = new Runnable() {
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "对不起，参加直播的人已太多了。",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	};

	private Runnable handleRadioLimitResult = new Runnable() {

		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "直播太多了，请稍后再开启直播",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	};

	private Runnable handleInvalidUserResult = new Runnable() {

		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "无效用户", Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	};
	Runnable showTips = new Runnable() {

		@Override
		public void run() {
			try {
				if (tips != null && tips.length() > 0) {
					Toast.makeText(getApplicationContext(), tips,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	private IPlayerEngineListener mPlayerEngineListener = new IPlayerEngineListener() {

		// Updates the play button only while the engine holds this radio. onResume registers this
		// listener and onPause clears it.
		@Override
		public void onTrackProgress(int seconds) {
			if (isPlayingRadio()) {
				currentPosition = seconds;
				// Only a changed second redraws the time and seek bar.
				if (prePosition != currentPosition) {
					flushTimeAndProbar(seconds);
				}
				try {
					if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						// an unchanged position while playing means the stream is buffering
						if (prePosition == seconds) {
							if (currentResId != R.drawable.ic_playerbar_buffering) {
								mHandler.post(setBufferingState);
							}
						} else {
							if (currentResId != R.drawable.ic_playerbar_pause) {
								mHandler.post(setPlayingState);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					LogUtil.d(this.getClass().getName(), "", e);
					currentResId = R.drawable.ic_playerbar_play;
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				// Stored after the comparison, so the next tick compares against this one.
				prePosition = currentPosition;
			}
		}

		@Override
		public void onTrackChanged(PlayListItem cur) {
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					mHandler.post(setPlayingState);
				} else {
					mHandler.post(setDefaultState);
				}
			}
		}

		@Override
		public boolean onTrackStart() {
			if (isPlayingRadio()) {
				mHandler.post(setBufferingState);
			}
			return true;
		}

		@Override
		public void onTrackPause() {
			if (isPlayingRadio()) {
				mHandler.post(setDefaultState);
			}
		}

		@Override
		public void onTrackStop() {
			if (isPlayingRadio()) {
				mHandler.post(setDefaultState);
			}
		}

		@Override
		public void onTrackBuffering(int per) {
		}

		@Override
		public void onPrev(PlayListItem cur, PlayListItem prev) {
		}

		@Override
		public void onNext(PlayListItem track) {
		}
		
		@Override
		public void onTrackStreamError() {
		}

	};
	
	private View.OnClickListener joinLiveListener = new View.OnClickListener() {

		// If an engine serves another channel, the user confirms, and that live is ended with
		// leaveDelegate installed, whose leave callback joins this channel. If the engine already
		// serves this channel nothing happens; without an engine the live request starts.
		public void onClick(View v) {
			try {
				ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
				if (liveEng != null) {
					if (liveEng.getLiveInfo().getRadioId() != radio.getRadioId()) { 
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("提示");
						builder.setMessage("是否要离开正在听的直播以便进入此直播？");
						builder.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											LhbApplication.getInstance().getLiveEngine()
													.setLiveDelegate(leaveDelegate);//添加leave delegate，在end之后会触发leave动作
											ApplicationUtil.endCurrentLive();
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(), "", e);
										}
									}
								});
						builder.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				} else {
					mHandler.post(mRequestLive);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	/** 离开直播后加入新的直播 */
	private ILiveDelegate leaveDelegate = new ILiveDelegate() {
		@Override
		public void startLiveResult(byte result, boolean isInRock, byte deleMode, short deleDjLiveId) {
		}

		// Only leaveLive does any work: once the previous live is left, joinNewLive joins this
		// channel. The other callbacks are empty.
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
	 * Guards the marriage certificate animation; stopCertRunning clears it.
	 */
	private boolean isCertRunning = false;
	/**
	 * Main-thread handler for the helicopter, VIP and flying-saucer animations; mAniHandler serves
	 * the car and the certificate.
	 */
	private Handler mHelicopterHandler = new Handler();
	/**
	 * Index of the frame the decoding thread last loaded into nextFrame.
	 */
	private int currentIndex = 0;
	/**
	 * Set by onDestroy so the frame-decoding thread stops after its wait returns.
	 */
	private boolean isInterupt = false;
	/**
	 * Monitor shared by the frame-decoding thread, displayVipGeAmin and onDestroy.
	 */
	private Object lock = new Object();

    private Handler mAniHandler = new Handler();

	/** 后处理过程在需要播放动画之后要处理的过程 */
	private Runnable blessAniPostProcessor = new Runnable() {
		// After one marquee pass, start another if the application still holds blessings,
		// otherwise hide the bar.
		@Override
		public void run() {
			try {
				blessIsRunning = false;

				if (titleViewAnimation != null) {
					titleViewAnimation.cancel();
				}

				if (LhbApplication.getInstance().getAllBlessArray() == null) {
					ll_bless.setVisibility(View.GONE);
				} else {
					showBlessAnimation();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before the base class setup. Then views are bound, data and the
		// receiver are set up (which may post work touching those views), and finally listeners
		// are attached.
		setContentView(R.layout.player_activity);
		super.onCreate(savedInstanceState, this);

		mActivity = this;

		prePosition = 0;
		tag = System.currentTimeMillis();
		initView();
		initData();
		viewAction();

		// If the engine's live is this channel at live status 1, switch2DJMode opens LiveActivity;
		// at status 2 it opens it as the delegated DJ. Either way this activity finishes.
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
		// Binds views, sizes the gallery and builds the satellite menu. The marriage and give-mic
		// items are skipped when the live status is 3.
		iv_play = (ImageView) findViewById(R.id.iv_play);
		visitorGrid = (GridView) findViewById(R.id.visitorGallery);
		tv_noVisitor = (TextView) findViewById(R.id.tv_noVisitor);
		pb_loadVisitor = (ProgressBar) findViewById(R.id.pb_loadVisitor);
		radioImgSwitcher = (ImageSwitcher) findViewById(R.id.radioGallery);
		// The switcher asks its factory for two child views, so the factory must be set before
		// initImageSwitcher sets an image.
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

		// Starts at the top so the channel header shows first.
		scrollview.smoothScrollTo(0, 0);
		nowplaying = (LinearLayout) findViewById(R.id.nowplaying);
		nowplaying.setClickable(false);

		rl_comment_bar = (RelativeLayout) findViewById(R.id.rl_comment_bar);

		ll_player_bottom = (RelativeLayout) findViewById(R.id.ll_player_bottom);

		et_comment = (EditText) findViewById(R.id.et_comment);

		ib_face = (ImageButton) findViewById(R.id.ib_face);
		emotion_view = (GridView) findViewById(R.id.emotion_view);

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

		// Dialogs are built once here and reused: sending a comment, entering a live and leaving a
		// live.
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
		
		// items keeps the item objects so giveMicSI can later be removed and the menu rebuilt from
		// the same list.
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

	/**
	 * Registers the receiver, reads intent extras, restores line or delegated mic slots from the
	 * live engine, starts loading and prepares the emoji grid. It touches views, so it runs after
	 * initView.
	 */
	@SuppressWarnings("deprecation")
	private void initData() {
		commentData = Collections
				.synchronizedList(new ArrayList<HashMap<String, Object>>());
		liveCommentIds = new HashMap<String, Object>();

		// Every action mReceiver handles is registered here; onDestroy unregisters the receiver.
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
		user = LhbApplication.getInstance().getCurrentUser();

		Intent intent = getIntent();
		if (intent != null) {
			// "radioId" arrives as a string. A "params" JSON extra with RadioId overrides it, and
			// a value that does not parse is logged and leaves the previous value.
			if (intent.hasExtra("radioId")) {
				try {
					radioId = Integer.valueOf(intent
							.getStringExtra("radioId"));
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}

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

			// A live id in the intent names the mic holder, who is shown in slot 0.
			if (giveMicLiveId != 0) {
				processGiveMicReq();
			}
		}

		// At status 6 or 7, when the engine's radio is this channel, the current line user is
		// restored to slot 1 or 2.
		if (LhbApplication.getInstance().getLiveStatus() == 6
				|| LhbApplication.getInstance().getLiveStatus() == 7) {// 排麦节目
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

		// Outside status 2, a non-negative delegated DJ live id restores that user to slot 0.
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

		// true lets init request the live at once when the screen was opened from the home live
		// button.
		loadData(true);

		// isDJ is reset unless this channel is living, in which case mInitGiveMicViews works it
		// out again.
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

	private void loadData(boolean shouldReqLive) {
		// A radioId of 0 or less shows the player engine's radio, and only if that radio has the
		// same id; otherwise init queries the channel.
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

	private void initImageSwitcher() {
		try {
			// Makes the gallery a square as wide as the screen and shows the placeholder.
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
		// Attaches every listener; runs last in onCreate, once views and data are ready.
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

	public View makeView() {
		// Called by the ImageSwitcher for each of its two children; each child fills the frame and
		// crops to it.
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	private void hideCommentBar() {
		// Clears and hides the comment bar and restores the bottom bar: hidden during this
		// channel's live or for a local radio, shown otherwise. The start-live button returns only
		// for the owner outside a live.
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
		// Live variant: after sending, the bottom bar and start-live button stay hidden, because
		// the live view has no player bar.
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

	private void onClickInsertFace(int pos) {
		try {
			// pos indexes EMOTION_TEXT. The code is appended and the cursor is moved to the
			// current selection start.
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
			// Checks length and emoji count, then posts JSON {msg, optional at} to share.do on
			// CommentThread; the reply comes back as SEND_COMMENT.
			String content = et_comment.getText().toString().trim();
			if (null != content && content.length() > 0) {
				// Length is counted in GBK bytes: a Chinese character takes 2 and an ASCII letter
				// 1. Example: 140 Chinese characters make 280 bytes and pass, while 281 letters
				// fail.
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

							// A null userId or "0" sends no @ list.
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

	private void doLiveComment() {
		try {
			// Live comment checks run in order: emoji count, start delay, interval, then length.
			// Sending and the local echo happen on a background thread.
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

					// The limit is msgLengthLimit * 2 GBK bytes. Example with 30: 30 Chinese
					// characters or 60 letters pass, and 61 letters fail.
					if (content.getBytes("gbk").length > msgLengthLimit * 2) {
						Toast.makeText(
								getApplicationContext(),
								"文字不能超过" + msgLengthLimit + "个汉字或"
										+ (msgLengthLimit * 2)
										+ "个英文字符，请重新输入",
								Toast.LENGTH_SHORT).show();
					} else {
						hideLiveCommentBar();

						// The saved draft is dropped once the message is accepted for sending.
						LhbApplication.getInstance().setSendingContent(null);

						new Thread() {
							public void run() {
								try {
									android.os.Process
											.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}

								if (LhbApplication.getInstance().isLiving()) {
									try {
										LhbApplication.getInstance()
												.getLiveEngine()
												.sendText(content);
									} catch (Exception e) {
										LogUtil.d(getClass().getName(), "", e);
									}

									// The interval clock restarts at send time, and only while
									// living.
									LhbApplication.getInstance()
											.getDatabaseInterface()
											.addSetting(
													"lastLiveComentTime",
													System.currentTimeMillis());
								}

								// Echo: builds a LiveUser for the sender and adds the message to
								// the application's live data flagged as sent by this user.
								LiveUser liveUser = new LiveUser();
								User user = LhbApplication.getInstance()
										.getCurrentUser();
								liveUser.setNick(user.getNickName());
								liveUser.setUserId(user.getUserId());
								liveUser.setPortraitUrl(user.getImage());
								liveUser.setSex(user.getSex());
								liveUser.setPropId(Short.valueOf(user
										.getEquipmentId() + ""));

								if (LhbApplication.getInstance().isLiving()) {
									liveUser.setLiveId(LhbApplication
											.getInstance().getLiveEngine()
											.getLiveId());
								}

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

	private void handleSendComment(Message msg) {
		try {
			// Server reply: a present exId means an error described by exDesc. A result of 0 is
			// success, which clears the @ target, reloads page 1 and closes the bar. Any other
			// result shows exDesc or a default message.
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
		// Opens the bar prefilled with "@nickname " and the cursor at the end, and remembers the
		// target for doComment.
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

	private void showUserRockGiftLeft(final int left) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// Negative counts show as 0.
					tv_rGiftLeft.setText(left > 0 ? String.valueOf(left) : "0");
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});

	}

	public void sendFlowerToServer(final int userScore, boolean isCombo) {
		// Flower outside a live: optional animation, then actionFeedback with action 1 on a
		// background thread.
		if (isCombo) {
			sendFlower();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e12) {
					LogUtil.d(getClass().getName(), "", e12);
				}
				try {
					int userId2 = LhbApplication.getInstance().getUserId();
					int action_Flower = 1;
					int action_Comment = 0;
					String[] times = LhbApplication.getInstance().getPersonalRadioApi().actionFeedback(userId2, radioId, action_Flower, action_Comment, userScore);
					// The reply is read by index: 0 sets top, 1 down, 4 the user's money, 5 the
					// user's flowers, and 3 goes to Msg. A non-empty reply needs at least six
					// entries.
					if (times != null && times.length > 0) {
						radio.setTop(Integer.valueOf(times[0]));
						radio.setDown(Integer.valueOf(times[1]));
						LhbApplication.getInstance().getCurrentUser().setMoney(Integer.valueOf(times[4]));
						LhbApplication.getInstance().getCurrentUser().setFlowers(Integer.valueOf(times[5]));
						radio.setComment(radio.getComment() + 1);
					}
					if (times != null) {
						try {
							Msg = times[3];
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
					// Refreshes the count, broadcasts the new top, down and action counts for this
					// radio id, then asks for a user score refresh.
					mHandler.post(mRefreshTopDownNum);
					Intent in = new Intent("and_music_to_radio");
					in.putExtra("radioId", radio.getRadioId());
					in.putExtra("top", radio.getTop());
					in.putExtra("down", radio.getDown());
					in.putExtra("actionCount", radio.getComment());
					sendBroadcast(in);
					Intent t=new Intent("refresh_user_score");
					sendBroadcast(t);
				} catch (LhbException e) {
					msgException = e.getDesc();
					mHandler.post(mShowFlowerErrMsg);
				} catch (IOException e) {
					msgException = "你的网络不给力";
					mHandler.post(mShowFlowerErrMsg);
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		}.start();
	}
	public void sendFlower() {

			// Pushes the flower image in with follower_push_in; when that ends, comtinueChange
			// runs its frames once and hides the view.
			try {
				try {
					if (followerDrawable == null) {
						followerDrawable = this.getResources().getDrawable(R.anim.follower_breaking);
					}
				} catch (OutOfMemoryError e) {
					LogUtil.d(getClass().getName(), "", e);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				if (followerDrawable == null) {
					return;
				}
				iv_moveImages.setBackgroundDrawable(followerDrawable);
				iv_moveImages.setVisibility(View.VISIBLE);
				if(iv_push_in_ans == null){
					iv_push_in_ans = AnimationUtils.loadAnimation(mActivity, R.anim.follower_push_in);
				}
				iv_moveImages.setAnimation(iv_push_in_ans);
				iv_push_in_ans.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						comtinueChange();
					}
				});
				iv_moveImages.startAnimation(iv_push_in_ans);
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
	}

	private void showGiftAnim(final Bitmap bmp) {
			// Inflates the gift frame animation once; on out-of-memory it drops the drawable and
			// gives up.
			try {
				if (giftAnimDrawable == null) {
					giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
				}
			} catch (OutOfMemoryError e) {
				try {
					LogUtil.d(getClass().getName(), "", e);
					if (giftAnimDrawable != null) {
						giftAnimDrawable.setCallback(null);
						giftAnimDrawable = null;
					}
				} catch (Exception exc) {
					LogUtil.d(getClass().getName(), "", exc);
					isAnimShowing = false;
					return;
				} catch (OutOfMemoryError exc) {
					LogUtil.e("", "", exc);
					isAnimShowing = false;
					return;
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			try {
				if (giftAnimDrawable == null) {
					isAnimShowing = false;
					return;
				}
				isAnimShowing = true;
				// The box is 5/6 of the screen wide and 7/10 of that high. Example: 720 px gives
				// 600 x 420.
				int w = LhbApplication.getInstance().getDisplayWidth() * 5 / 6;
				int h = w * 7 / 10;
				rl_giftAnim.getLayoutParams().width = w;
				rl_giftAnim.getLayoutParams().height = h;
				rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
				rl_giftAnim.setVisibility(View.VISIBLE);
				giftAnimDrawable.setOneShot(true);
				giftAnimDrawable.start();
				int duration = 0;
				// Total run time is the sum of the frame durations; the gift bitmap appears after
				// one second and everything is released at the end.
				for (int i = 0; i < giftAnimDrawable.getNumberOfFrames(); i++) {
					duration += giftAnimDrawable.getDuration(i);
				}
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						iv_giftAnim.setImageBitmap(bmp);
					}
				}, 1000);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideAndReleaseGiftAnim();
					}
				}, duration);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				isAnimShowing = false;
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
				isAnimShowing = false;
			}
	}

	private void hideAndReleaseGiftAnim() {
			// isAnimShowing is cleared after the try, so a failed release still lets later gifts
			// show.
			try {
				rl_giftAnim.setVisibility(View.GONE);
				rl_giftAnim.clearAnimation();
				if (giftAnimDrawable != null) {
					giftAnimDrawable.setCallback(null);
					giftAnimDrawable = null;
				}
				if (iv_giftAnim.getDrawable() != null) {
					iv_giftAnim.getDrawable().setCallback(null);
					iv_giftAnim.setImageDrawable(null);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		isAnimShowing = false;
	}

	public void comtinueChange() {
		// Runs the view's background frames once and hides the view after their total duration;
		// any failure stops and hides it at once.
		try {
			animationDrawable = null;
			animationDrawable = (AnimationDrawable) iv_moveImages.getBackground();
			if (animationDrawable != null) {
				animationDrawable.setOneShot(true);
				int duration = 0;
				for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
					duration += animationDrawable.getDuration(i);
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (animationDrawable != null) {
							animationDrawable.setCallback(null);
						}
						animationDrawable = null;
						iv_moveImages.clearAnimation();
						iv_moveImages.setVisibility(View.GONE);
					}
				}, duration);
				animationDrawable.start();
			} else {
				iv_moveImages.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (animationDrawable != null) {
				animationDrawable.stop();
			}
			if (animationDrawable != null) {
				animationDrawable.setCallback(null);
			}
			iv_moveImages.clearAnimation();
			iv_moveImages.setVisibility(View.GONE);
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	private void startLiveActivity() {
		try {
			// DJ path: only the channel's DJ may start. A 0 result opens LiveActivity, pauses the
			// radio player and stores a clone of radio in the engine.
			if (liveInfo.getDjUserId() != LhbApplication.getInstance().getCurrentUser().getUserId()) {
				Toast.makeText(getApplicationContext(), "直播频道信息还未获取", Toast.LENGTH_SHORT).show();
			} else {
				int res = LhbApplication.getInstance().createLiveEngine().startLive(liveInfo, LhbApplication.getInstance().liveDelegate, LhbApplication.getInstance().gameDelegate);
				if (res == 0) {
					// 切换到直播后暂停电台播放并设置直播电台
					Intent intent = new Intent();
					intent.putExtra("isFirstCome", true);
					intent.setClass(mActivity, LiveActivity.class);
					startActivity(intent);
					if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
					}
					RadioInfo mPlayRadio = (RadioInfo) radio.clone();
					LhbApplication.getInstance().getLiveEngine().setDJLivingRadio(mPlayRadio);
				}
				if (requestLiveDialog != null) {
					requestLiveDialog.cancel();
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			Toast.makeText(getApplicationContext(), "发起直播失败", Toast.LENGTH_SHORT).show();
		}
	}
	private void playCurrentRadio() {
		try {
			// If the player engine holds this radio, toggle play and pause. Otherwise, with a
			// non-empty playlist, stop the voice player, pause the engine, and open and play this
			// radio through the voice player with type 1.
			iv_handleIcon.setVisibility(View.GONE);
			cancelHandleTimer();
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) // 如果正在播放,则暂停
				{
					LhbApplication.getInstance().getPlayerEngineInterface().pause();
				} else // 如果没有播放,则播放
				{
					LhbApplication.getInstance().getPlayerEngineInterface().play();
				}
			} else {
				if (radio != null) {
					if (radio == null || radio.getPlayList() == null || radio.getPlayList().isEmpty()) {
						Toast.makeText(mActivity, "当前频道还没有歌单", Toast.LENGTH_SHORT).show();
					} else {
						radio.setType(1);
						LhbApplication.getInstance().getVoicePlayerInterface().stop();
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
						LhbApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
						LhbApplication.getInstance().getVoicePlayerInterface().play();
					}
				}
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	private void EndLiveAndPlayRadio() {
		// Confirms before ending the live; then it ends and plays this radio.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				endCurrentLive();
				playCurrentRadio();
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private void updateVolumeView() {
		try {
			// Polls the mic level while recording and re-posts itself after 250 ms; otherwise it
			// shows the idle image.
			ILiveEngine engine = LhbApplication.getInstance().getLiveEngine();
			if (engine != null) {
				IAudioMixer mixer = engine.getLiveMixer();
				boolean isRecording = mixer.isReocrding();
				if (isRecording) {
					int volume = mixer.getMICVolume();
					// Clamped to the last image. Example: with 9 images a volume of 12 shows index
					// 8.
					if (volume >= LhbConstant.MIC_VOLUME.length) {
						volume = LhbConstant.MIC_VOLUME.length - 1;
					}
					iv_volume.setImageResource(LhbConstant.MIC_VOLUME[volume]);
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
				} else {
					iv_volume.setImageResource(R.drawable.mic_notstart);
				}
			} else {
				iv_volume.setImageResource(R.drawable.mic_notstart);
			}
		} catch(Exception ex) {
			LogUtil.d(getClass().getName(), "", ex);
		} catch(OutOfMemoryError err) {
			System.gc();
			LogUtil.d(getClass().getName(), "", err);
		}
	}

	/**
	 * 显示评论框
	 */
	private void showCommentViews() {
		// Guards: network, radioId 0, login. Once the bar is visible the keyboard is requested 100
		// ms later.
		if (LhbApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
		} else if (radioId == 0) {
			Toast.makeText(getApplicationContext(), "当前的频道不能评论", Toast.LENGTH_SHORT).show();
		} else if (LhbApplication.getInstance().getCurrentUser() == null) {
			Toast.makeText(getApplicationContext(), "请先登录再评论吧", Toast.LENGTH_SHORT).show();
		} else {
			ll_player_bottom.setVisibility(View.GONE);
			rl_comment_bar.setVisibility(View.VISIBLE);
			ll_startLive.setVisibility(View.GONE);
			// Keyboard Show
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					et_comment.requestFocus();
					imm.showSoftInput(et_comment, 0);
				}
			}, 100);
		}
	}

	public int getCurrentPlayListTrackId() {
		// Returns 0 when any link of the engine, radio, playlist and selected track chain is null.
		if (LhbApplication.getInstance().getPlayerEngineInterface() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList().getSelectedTrack() != null) {
			return LhbApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo().getPlayList().getSelectedTrack()
					.getTrackId();
		} else {
			return 0;
		}
	}

	public void initVisitor() {
		// Fetches recent visitors on a background thread and posts showVisitorData. During this
		// channel's live it does nothing, because the grid then shows seated users.
		if (!this.isLivingRadio()) {
			pb_loadVisitor.setVisibility(View.VISIBLE);

			if (visitorList != null) {
				visitorList.clear();
			}
			isRefreshingVisitor = true;
			Thread t = new Thread() {

				public void run() {
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}

					try {
						if (visitorList == null || visitorList.size() == 0) {
							visitorList = LhbApplication
									.getInstance()
									.getUserApi()
									.queryResentVisitor(
											LhbApplication.getInstance()
													.getUserId(),
											1, 5,
											2,
											radioId);
						}

						mHandler.post(showVisitorData);
					} catch (LhbException e) {
						showVisitorError = e.getDesc();
						mHandler.post(showVisitorErrorRunnbale);
					} catch (IOException e) {
						showVisitorError = "请求失败，网络不给力！";
						mHandler.post(showVisitorErrorRunnbale);
					} catch (Exception e) {
						showVisitorError = "暂时获取不到数据";
						mHandler.post(showVisitorErrorRunnbale);
						LogUtil.d(this.getClass().getName(), "", e);
					} finally {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								pb_loadVisitor.setVisibility(View.GONE);
							}

						});
					}
				}
			};
			t.start();
		}
	}

	public void initComments() {
		// Reloads page 1 on a background thread. Each map gets click listeners and a delete
		// visibility. The creator can delete every comment and others only their own. An empty
		// result leaves the current list.
		Thread t = new Thread() {

			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

				try {

					page = 1;
					ArrayList<HashMap<String, Object>> data = LhbApplication
							.getInstance()
							.getRadioApi()
							.getCommentsById(
									LhbApplication.getInstance().getUserId(),
									radioId, 1, page,
									20);
					if (data != null && data.size() > 0) {

						// Nulling the adapter makes showComment rebuild from the refilled list.
						simpleAdapter = null;
						if (commentData != null) {
							commentData.clear();
						}
						for (int i = 0; i < data.size(); i++) {
							HashMap<String, Object> map = data.get(i);

							if (isDJ) {
								map.put("AvatarLongClickListener",
										new AvatarLongClickListener(map));
							}

							map.put("iv_avatar", new AvatarClickListener(map));

							String userId = "" + map.get("commentuserid");
							String nickname = "" + map.get("commentusernickname");
							map.put("commentusernickname",
									mParser.parseHtmlMessage(nickname));

							map.put("ll_comment", new ShowCommentListener(
									userId, nickname));

							if (creatorId == LhbApplication.getInstance()
									.getUserId()) {
								map.put("tv_delete", "[visibility:]visible");
								map.put("deleteListener",
										new DeleteCommentListener(map));
							} else {
								if (Integer.valueOf(userId) == LhbApplication
										.getInstance().getUserId()) {
									map.put("tv_delete", "[visibility:]visible");
									map.put("deleteListener",
											new DeleteCommentListener(map));
								} else {
									map.put("tv_delete", "[visibility:]gone");
								}

							}

							addAtUserData(map);

							commentData.add(map);
						}

						mHandler.post(showComment);
					}

				} catch (LhbException e) {
					commentExcep = e.getDesc();
					mHandler.post(showCommentError);
				} catch (IOException e) {
					commentExcep = "请求失败，网络不给力！";
					mHandler.post(showCommentError);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

			}

		};
		t.start();
	}

	private void addAtUserData(HashMap<String, Object> map) {
		// Parses "Content" as HTML. When the map names an @ user whose "@nickname" appears in the
		// text, that part becomes a span that opens their profile.
		try {
			CharSequence content = (CharSequence) map.get("Content");
			String msg = content.toString();
			boolean isContained = false;
			if (map.containsKey("atUserId")) {

				try {
					String atUserId = (String) map.get("atUserId");
					String atNickname = (String) map.get("atNickname");
					atNickname = "@" + atNickname;
					int index = 0;
					CharSequence name = "";
					if (msg.contains(atNickname)) {
						index = msg.indexOf(atNickname);
						name = mParser.parseHtmlMessage(atNickname);
						isContained = true;
					}

					content = mParser.parseHtmlMessage(msg);

					if (isContained) {
						SpannableString ss = new SpannableString(content);
						TextURLSpan span = new TextURLSpan(atUserId);
						span.setOnClickListener(new AtUserClickListener(
								atUserId));
						// the span covers the "@nickname" text starting at index
						ss.setSpan(span, index, index + name.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("Content", ss);
					} else {

						map.put("Content", content);
					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			} else {

				map.put("Content", mParser.parseHtmlMessage(msg));
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);

		}
	}

	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			// Opens the commenter's profile; a missing id (null or "null") opens user 1.
			try {
				Intent intent = new Intent();

				if (map.get("commentuserid") != null
						&& !map.get("commentuserid").equals("null")) {
					intent.putExtra("userId", map.get("commentuserid") + "");
				} else {
					intent.putExtra("userId", 1 + "");
				}
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

	class AtUserClickListener implements TextURLSpan.OnClickListener {
		private String userId;

		public AtUserClickListener(String userId) {
			this.userId = userId;
		}

		@Override
		public void onClick(String url) {
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId);

				startActivity(intent);

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

	class DeleteCommentListener implements View.OnClickListener {

		private HashMap<String, Object> map;

		public DeleteCommentListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			// Deletes on a background thread; on success the map and its row at the same index are
			// removed.
			try {

				DeleteCommentThread dct = new DeleteCommentThread(map);
				dct.start();

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	}

	private void init(final boolean shouldReqLive) {

		try {
			infoLayout.setVisibility(View.GONE);
			ProgressLayout.setVisibility(View.VISIBLE);
			ErrMsgLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		Thread t = new Thread() {
			public void run() {
				msgException = "";
				int maxSongId = 50;

				try {
					if (LhbApplication.getInstance().getLiveEngine() != null
							&& LhbApplication.getInstance().getLiveEngine()
									.getDJLivingRadio() != null
							&& LhbApplication.getInstance().getLiveEngine()
									.getDJLivingRadio().getRadioId() == radioId) {
						radio = LhbApplication.getInstance().getLiveEngine()
								.getDJLivingRadio();
					} else {
						radio = LhbApplication
								.getInstance()
								.getPersonalRadioApi()
								.queryRadioInfo(
										LhbApplication.getInstance()
												.getUserId(), radioId,
										1, 1,
										maxSongId);
					}

					// Order of cases: deleted or empty playlist, this channel living, own channel,
					// live flag set, and finally tips for invited or live links. Each of the first
					// four returns after posting its own work.
					if (radio != null && radioId != 0
							&& radio.getPlayList() != null) {
						if (radio.getState() == 0
								|| radio.getPlayList().getSize() == 0) {
							mHandler.post(new Runnable() {
								public void run() {
									if (mPullRefreshScrollView != null) {
										mPullRefreshScrollView.onRefreshComplete();
									}
									if(radio.getState() == 0) {
                                        ToastUtil.showMessage(mActivity, "该频道已经被删除了哦~");
									} else {
                                        ToastUtil.showMessage(mActivity, "该频道没有歌单哦~");
									}

									ScreenManager screenManager = ScreenManager.getScreenManager();
									// The activity finishes only if another activity remains on
									// ScreenManager's stack.
									if (screenManager.getActivities().size() > 1) {
										mActivity.finish();
									}
								}
							});
							return;
						} else if (isLivingRadio()) {
							resumeLivingActivity();
							mHandler.post(setLiveAdapterRunnable);
							return;
						} else if (radio.getCreatorId() == LhbApplication
								.getInstance().getUserId()) {
							mHandler.post(setAdapterRunnable);
							return;
						} else if (radio.getIsLive() > 0) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {

								mHandler.post(showOSVersionTips);
								mHandler.post(setAdapterRunnable);
								return;
							}

							if (isLivingRadio()) {
								resumeLivingActivity();
								mHandler.post(setLiveAdapterRunnable);
								return;
							}

							// From the home live button with shouldReqLive the live is requested
							// at once; pull refresh passes false and only shows the join button.
							if (isLiveFromIndex) {
								if (shouldReqLive) {

									mHandler.post(mRequestLive);
								} else {

									mHandler.post(showJoinLiveView);
									mHandler.post(setAdapterRunnable);
								}

							} else {

								mHandler.post(showJoinLiveView);
								mHandler.post(setAdapterRunnable);
							}
							return;
						} else {

							if (isInvited) {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {

									mHandler.post(showOSVersionTips);
								} else if (radio.getCreatorId() != LhbApplication
										.getInstance().getUserId()) {

									tips = "您来迟了一步，直播已经结束了";
									mHandler.post(showTips);
								}
							} else if (isLive) {
								if (radio.getCreatorId() != LhbApplication
										.getInstance().getUserId()) {

									tips = "直播已经结束了";
									mHandler.post(showTips);
								}
							}
						}
					} else {
						// With no playlist or no radio, an empty RadioInfo is used so the builders
						// have an object to read.
						if (radio == null) {
							radio = new RadioInfo();
						}
					}

					mHandler.post(setAdapterRunnable);
				} catch (IOException e) {
					msgException = "网络不给力，请检查您的网络连接";
					mHandler.post(mShowErrMsg);
				} catch (LhbException e) {
					msgException = e.getDesc();
					mHandler.post(mShowErrMsg);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		};

		t.start();

	}

	private void showVoiceComment() {

		// The intro button shows only when the radio has a voice intro.
		try {

			if (radio.getVoiceLen() > 0) {
				iv_commentPlay.setImageResource(R.drawable.voice_play);
			} else {
				iv_commentPlay.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);

		} catch (OutOfMemoryError e) {
		    System.gc();
		    LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void hidePlayerView(boolean resetComment) {
		// Hides the play controls; with resetComment it also empties the comment list and its
		// data.
		try {

			ll_player_bottom.setVisibility(View.GONE);
			iv_play.setVisibility(View.GONE);
			iv_playing_more.setVisibility(View.GONE);
			seekbar.setVisibility(View.GONE);
			tv_playtime.setVisibility(View.GONE);

			if (resetComment) {
				if (list_comment != null) {
					list_comment.removeAllViews();
				}
				commentData.clear();

			}
			ll_startLive.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void showLiveView() {
		// Shrinks the info bar to icon height and shows the live controls and listener count.
		try {

			ll_playInfo.getLayoutParams().height = (int) getResources()
					.getDimension(R.dimen.nowplayingicon_height);

			iv_music_jump.setVisibility(View.VISIBLE);

			menu.setVisibility(View.VISIBLE);
			tv_liveListener.setVisibility(View.VISIBLE);
			tv_leftTime.setVisibility(View.VISIBLE);
			rl_userRGift.setVisibility(View.VISIBLE);

			tv_rightOperation
					.setBackgroundResource(R.drawable.ic_livemore);
			tv_rightOperation.setText("");

			rl_joinLive.setVisibility(View.GONE);
			tv_count.setVisibility(View.GONE);

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void hideLiveView() {
		// Hides the live controls and closes the request dialog.
		try {

			menu.setVisibility(View.GONE);
			tv_liveListener.setVisibility(View.GONE);
			tv_leftTime.setVisibility(View.GONE);
			rl_userRGift.setVisibility(View.GONE);

			iv_music_jump.setVisibility(View.GONE);

			requestLiveDialog.dismiss();

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void showPlayerView() {
		// Restores the full-height info bar and the play controls, and relabels the right button.
		try {
			ll_playInfo.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			iv_play.setVisibility(View.VISIBLE);
			iv_playing_more.setVisibility(View.VISIBLE);

			ll_player_bottom.setVisibility(View.VISIBLE);

			seekbar.setVisibility(View.VISIBLE);
			tv_playtime.setVisibility(View.VISIBLE);

			tv_rightOperation.setBackgroundResource(R.drawable.topbar_button_bg);

			tv_rightOperation.setText("动态");

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void setPlayerBarRadioName() {
		// Title source: the player's selected track when it plays this radio, the live's music
		// title, or the first playlist item.
		try {

			if (isPlayingRadio()) {
				tv_radio_name.setText(mParser.parseHtmlMessage(LhbApplication
						.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList().getSelectedTrack()
						.getTitle()));
			} else if (isLivingRadio()) {

				if (LhbApplication.getInstance().getLiveEngine()
						.getMusicTitle() != null) {
					tv_radio_name.setText(mParser.parseHtmlMessage(LhbApplication
							.getInstance().getLiveEngine().getMusicTitle()));
				} else {
					tv_radio_name.setText(mParser.parseHtmlMessage(radio.getPlayList()
							.getItems().get(0).getTitle()));
				}
			} else {
				tv_radio_name.setText(mParser.parseHtmlMessage(radio.getPlayList()
						.getItems().get(0).getTitle()));
			}

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	class AvatarLongClickListener implements View.OnLongClickListener {
		private HashMap<String, Object> map;

		public AvatarLongClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public boolean onLongClick(View v) {

			String nickname = (String) map.get("nickname");
			short liveId = (Short) map.get("liveId");

			if (LhbApplication.getInstance().isDJLiving() || isDJ
					|| LhbApplication.getInstance().getCurrentUser().isAdmin()) {
				checkKickOut(nickname, liveId);
			} else {
				return false;
			}

			return true;
		}

	}

	private void initNextPageView(String strDesc) {
		// Re-adds the single footer with the given label. Only the NEXT_PAGE label gets a click
		// that loads the next page on a background thread.
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				list_comment.removeFooterView(nextPageView);
			}

			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			// 设置获取下一页点击事件
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);

							// 第一步，关闭评论框
							hideCommentBar();

							// 第二步，获取下一页
							new Thread() {
								@Override
								public void run() {
									try {
										Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
									} catch (Exception e2) {
										LogUtil.d(this.getClass().getName(), "", e2);
									}
									// Incremented before the fetch; showCommentError decrements it
									// if the fetch fails.
									page++;
									ArrayList<HashMap<String, Object>> data;
									try {
										data = LhbApplication
												.getInstance()
												.getRadioApi()
												.getCommentsById(
														LhbApplication.getInstance().getUserId(), radioId, 1,
														page,
														20);

										if (data != null && data.size() > 0) {
											// The page is walked in order, from its first entry.
											// Each map gets its click listeners and delete
											// visibility before it is appended to commentData.
											for (int i = 0; i < data.size(); i++) {
												HashMap<String, Object> map = data
														.get(i);
												map.put("iv_avatar",
														new AvatarClickListener(map));

												String userId = ""
														+ map.get("commentuserid");
												String nickname = ""
														+ map.get("commentusernickname");
												map.put("commentusernickname",
														mParser.parseHtmlMessage(nickname));

												map.put("ll_comment",
														new ShowCommentListener(
																userId,
																nickname));
												if (creatorId == LhbApplication
														.getInstance().getUserId()) {
													map.put("tv_delete",
															"[visibility:]visible");
													map.put("deleteListener",
															new DeleteCommentListener(
																	map));
												} else if (Integer
														.valueOf(userId) == LhbApplication
														.getInstance().getUserId()) {
													map.put("tv_delete",
															"[visibility:]visible");
													map.put("deleteListener",
															new DeleteCommentListener(
																	map));
												} else {
													map.put("tv_delete",
															"[visibility:]gone");
												}
												addAtUserData(map);
												commentData.add(map);
											}
											mHandler.post(showComment);
											isRemain = true;
										} else {
											// An empty page means no more pages, so the footer
											// switches to the last-page label.
											isRemain = false;
											mHandler.post(NextPageView_Last);
										}
									} catch (LhbException e) {
										commentExcep = e.getDesc();
										mHandler.post(showCommentError);
									} catch (IOException e) {
										commentExcep = "请求失败，网络不给力！";
										mHandler.post(showCommentError);
									} catch (Exception e) {
										commentExcep = "暂时获取不到数据";
										mHandler.post(showCommentError);
										LogUtil.d(this.getClass().getName(), "", e);
									}
								}
							}.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			list_comment.addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	private void addViewToFirst() {
		// Inserts the view built for row 0 at the top and trims the list to 25 rows.
		try {
			if (simpleAdapter != null) {
				View v = simpleAdapter.getView(0, null, null);
				v.setOnClickListener(list_comment.getOnclickListner());
				list_comment.addView(v, 0);

				if (commentData.size() > 25) {
					commentData.remove(commentData.size() - 1);
					list_comment.removeView(25);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	public void initRadioGalleryImages() {
		try {
			// Fills every slot with the placeholder, loads the animations when there is more than
			// one image, downloads the big images on a thread and starts the switch timer.
			if (radio == null || radio.getImages() == null
					|| radio.getImages().size() <= 0) {
				radioImageMap.put(0, resourceId[0]);

				radioImgSwitcher.setImageResource(resourceId[0]);
			} else {
				if (radioImageMap != null) {
					radioImageMap.clear();
				}
				for (int j = 0; j < radio.getImages().size(); j++) {
					radioImageMap.put(j, resourceId[0]);
				}

				if (radioImageMap.size() > 1) {
					if (animations != null) {
						animations.clear();
					}
					image_progressbar.setVisibility(View.VISIBLE);

					radioImgSwitcher.setInAnimation(AnimationUtils.loadAnimation(
							mActivity, R.anim.right_in));
					push_out_ans = AnimationUtils.loadAnimation(mActivity,
							R.anim.push_out);
					radioImgSwitcher.setOutAnimation(push_out_ans);
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.right_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.left_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.bottom_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.top_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.gallery_img_push_in01));
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		}

		downloadMVImgThread = new Thread() {
			@Override
			public void run() {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e1) {
					LogUtil.d(this.getClass().getName(), "", e1);
				}
				try {
					if (radioId == 0) {
						LhbApplication.getInstance().getTempRadioInfo()
                        		.getImages().get(0).getImageObject();
					} else if(radio.getImages() != null){
						for (int i = 0; i < radio.getImages().size(); i++) {
							try {
								Bitmap bmp = null;
								String url;
								if (radio.getImages().get(i).getBigImageUrl() != null){
									url = radio.getImages().get(i).getBigImageUrl();
								}else{
									url = "";
								}
								// An empty URL leaves the placeholder in that slot.
								if (url.length() > 0) {
									String fileName = ImageUtil.getLocalImagePath(url);
									File f = new File(fileName);
									// A cached file is tried first. A file that does not decode is
									// deleted and downloaded again, and a failed download falls
									// back to decoding straight from the network.
									if (f.exists()) {
										bmp = FileUtil.getLocalAlbumImg(fileName,
												2);
									}
									if (bmp == null) {
										if (f.exists()) {
											f.delete();
										}
										boolean result;
										//此处为电台高清大图
										result = ImageUtil.downloadFile(url);
										if (result) {
											bmp = FileUtil.getLocalAlbumImg(fileName, 2);
										} else {
											bmp = FileUtil.getNetAlbumImg(url,
													2);
										}
									}
								}
								if (bmp != null) {
									radioImageMap.put(i, bmp);
								}
								// The first image is shown as soon as it is ready, without waiting
								// for the timer.
								if (i == 0 && bmp != null) {
									final Bitmap firstBmp = bmp;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												radioImgSwitcher
														.setImageDrawable(new BitmapDrawable(
																firstBmp));
												image_progressbar
														.setVisibility(View.GONE);

											} catch (Exception e) {
												LogUtil.d(
														this.getClass().getName(),
														"", e);
											} catch (OutOfMemoryError e) {
												System.gc();
												LogUtil.d(
														this.getClass().getName(),
														"", e);
											}
										}
									});
								}
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										image_progressbar
												.setVisibility(View.GONE);
									}
								});
							}
						}
					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							image_progressbar.setVisibility(View.GONE);
						}
					});
				} catch (OutOfMemoryError e) {
					LogUtil.e("", "", e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							image_progressbar.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		downloadMVImgThread.start();
		startMVTimer();
	}

	public void startMVTimer() {
		try {
			// Schedules SWITCH_IMAGE at once and then every MV_PLAYTIME_INTERVAL, only while no
			// task exists.
			if (radioImageMap.size() > 0) {
				if (raidoImageTimer == null) {
					raidoImageTimer = new Timer();
				}
				if (raidoImageTimerTask == null) {
					raidoImageTimerTask = new TimerTask() {
						@Override
						public void run() {
							try {
								mHandler.sendEmptyMessage(SWITCH_IMAGE);
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
					};
					raidoImageTimer.schedule(raidoImageTimerTask, 0,
							LhbConstant.MV_PLAYTIME_INTERVAL);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void recycleSitHeaders() {
		// 清空收听和送礼列表的头像
		if (visitorData != null && visitorData.size() > 0) {
			for (int i = 0; i < visitorData.size(); i++) {
				Object o = visitorData.get(i).get("ivFriendImg");
				if (o instanceof Bitmap) {
					((Bitmap) o).recycle();
				} else if (o instanceof Drawable) {
					((Drawable) o).setCallback(null);
				}
				
				Object o1 = visitorData.get(i).get("propImg");
				if (o1 instanceof Bitmap) {
					((Bitmap) o1).recycle();
				} else if (o1 instanceof Drawable) {
					((Drawable) o1).setCallback(null);
				}
			}
			visitorData.clear();
		}
	}

	@Override
	public void onDestroy() {
		// Stops timers and the download thread, releases lists, adapters and bitmaps, unregisters
		// the receiver, and last wakes the VIP frame thread so it can exit.
		try {
			cancelHandleTimer();
			if (raidoImageTimer != null) {
				raidoImageTimer.cancel();
				raidoImageTimer = null;
			}
			if (raidoImageTimerTask != null) {
				raidoImageTimerTask = null;
			}
			if (animTimer != null) {
				animTimer.cancel();
				animTimer = null;
			}
			if (animTimerTask != null) {
				animTimerTask = null;
			}

			if (downloadMVImgThread != null && downloadMVImgThread.isAlive()) {
				try {
					downloadMVImgThread.interrupt();
					downloadMVImgThread = null;
				} catch (Exception e) {
				}
			}
			try {
				if (mParser != null) {
					mParser.clear();
				}

				if (list_comment != null) {
					list_comment.removeAllViews();
					list_comment = null;
				}

				if (commentData != null) {
					commentData.clear();
					commentData = null;
				}

				if (simpleAdapter != null) {
					simpleAdapter.release();
					simpleAdapter = null;
				}

				if (followerDrawable != null) {
					followerDrawable.setCallback(null);
					followerDrawable = null;
				}

				if (adapter != null) {
					adapter.release();
					adapter = null;
				}

				if (liveCommentIds != null) {
					liveCommentIds.clear();
					liveCommentIds = null;
				}

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
			recycleSitHeaders();

			visitorData = null;

			if (radioImageMap != null && radioImageMap.size() > 0) {
				for (int i = 0; i < radioImageMap.size(); i++) {
					Object o = radioImageMap.get(i);
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
				}

				radioImageMap.clear();
				radioImageMap = null;
			}

			if (creatorBmp != null) {
				creatorBmp.recycle();
				creatorBmp = null;
			}

			if (animations != null) {
				animations = null;
			}

			if (radioImgSwitcher != null) {
				radioImgSwitcher.clearAnimation();
				radioImgSwitcher = null;
			}
			MyImageLoader.getInstance().releaseImageResource(
					this.getClass().toString() + tag);
			if (iv_play != null) {
				iv_play.destroyDrawingCache();
			}

			if (visitorDapter != null) {
				visitorDapter.release();
				visitorDapter = null;
			}

			View view = findViewById(R.id.rl_player_root);
			LhbApplication.getInstance().unbindDrawables(view);
			
			if (leavingDialog != null) {
				leavingDialog.cancel();
				leavingDialog = null;
			}

			unregisterReceiver(mReceiver);
			
			synchronized (lock) {
				// Hands over a frame and notifies, then sets isInterupt. The woken thread must
				// take lock back before it reads the flag, so it sees true and exits.
				currentFrame = nextFrame;
				try {
					lock.notify();
					isInterupt = true;
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}

		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void cancelHandleTimer() {
		// Cancels and nulls both, so initPlayerBar can create a new pair.
		try {
			if (handleTimer != null) {
				handleTimer.cancel();
				handleTimer = null;
			}
			if (handleTask != null) {
				handleTask.cancel();
				handleTask = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	public void initPlayer() {
	}

	// 更新时间和progerssbar
	private void flushTimeAndProbar(int currentPosition) {
		try {
			
			// The text shows the time left. Below 90000 the bar's max is position * 100, or 100 at
			// 0, which keeps the bar near 1%; otherwise the max is the duration. Example: duration
			// 60000 and position 300 give max 30000.
			int duration = LhbApplication.getInstance().getPlayerEngineInterface().getDuration();
			tv_playtime.setText(TimeUtil
					.getTimeForint(duration - currentPosition));
			// 是否超过时延
			if (duration < 90000) {
				if (currentPosition == 0) {
					// 据最大时间的长度
					seekbar.setMax(100);
				} else {
					// 据最大时间的长度
					seekbar.setMax(currentPosition * 100);
				}
			} else {
				// 据最大时间的长度
				seekbar.setMax(duration);
			}
			// 已播时间
			seekbar.setSecondaryProgress(currentPosition);

			seekbar.setProgress(currentPosition);
		} catch (Exception e) {
			tv_playtime.setText("00:00");
		}
	}

	@Override
	protected void onResume() {

		try {
			// If the engine's living radio is this one, bring the live forward and resume the
			// blessings; otherwise listen to the player and sync the play button.
			initPlayerBar();

			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null && liveEng.getDJLivingRadio() != null && radio != null
					&& liveEng.getDJLivingRadio().getRadioId() == radio.getRadioId()) {
				liveEng.liveComeToFront();
				showBlessAnimation();

			} else {
				LhbApplication
						.getInstance()
						.getPlayerEngineInterface()
						.setListener(mPlayerEngineListener);
				
				if(isPlayingRadio()){
					mPlayerEngineListener.onTrackChanged(LhbApplication
							.getInstance().getPlayerEngineInterface()
							.getRadioInfo().getPlayList().getSelectedTrack());
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onResume();
	}

	private void processQuitLineReq(short liveId) {
		// Frees the first line slot (1 or 2) with this live id, or any line slot when liveId is 0.
		// It then stops recording and steps the live status back: 6 to 0, 5 to 2, 4 to 1, 7 to 3.
		try {

			ll_mic.setVisibility(View.GONE);
			for (int i = 1; i < 3; i++) {
				if ((onlineLiveId[i] == liveId || liveId == 0)
						&& onlineUserType[i] == 1) {
					rlOnlinePlayerImage[i].setVisibility(View.GONE);
					onlineLiveId[i] = 0;
					onlineUserType[i] = 0;
					onlineUserId[i] = 0;
					break;
				}
			}

			ILiveEngine liveEng = LhbApplication.getInstance()
			.getLiveEngine();
			if (liveEng != null) {
				IAudioMixer mixer = liveEng.getLiveMixer();
				if (mixer.isReocrding()) {
					mixer.stopRecording();
					iv_volume.setImageResource(R.drawable.mic_notstart);
				}
			}
			if (LhbApplication.getInstance().getLiveStatus() == 6) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 0);
			}else if (LhbApplication.getInstance().getLiveStatus() == 5) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 2);
			}else if (LhbApplication.getInstance().getLiveStatus() == 4) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 1);
			}else if (LhbApplication.getInstance().getLiveStatus() == 7) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 3);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void processSetupLineReq(short liveId,String image,String nick,int userId) {
		try{
			ILiveEngine le=LhbApplication.getInstance().getLiveEngine();
			// The mic bar shows when this user's live id is the line's live id.
			if(le.getLiveId()==le.getLineLiveId()){//正在挂麦
				ll_mic.setVisibility(View.VISIBLE);
			}
			// Uses the first empty slot of 1 and 2. The tag shows a line network state of 2 or 3
			// with its own image and any other state as green.
			for(int i=1;i<3;i++){
				if(onlineLiveId[i]==0){//还有空位置
				   rlOnlinePlayerImage[i].setVisibility(View.VISIBLE);
				   rlOnlinePlayerImage[i].setOnClickListener(new onLinePortraitClick(userId,liveId,nick));
				   MyImageLoader.getInstance().DisplayRoundImage(image, ivOnlinePlayerImage[i],getClass().getName()); 
		
				   ivOnlinePlayerTag[i].setImageResource(R.drawable.ic_live_link_green);
				   if(le.getLineNetworkStat()==2){
					   ivOnlinePlayerTag[i].setImageResource(R.drawable.ic_live_link);
				   }
				   else if(le.getLineNetworkStat()==3){
					   ivOnlinePlayerTag[i].setImageResource(R.drawable.ic_live_link_red);
				   }
				 
				   onlineLiveId[i]=liveId;
				   onlineUserType[i]=1;
				   onlineUserId[i]=userId;
			       break;
				}
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	
	private void processTakebackMicReq() {
		try{
			// Clears slot 0 and its records.
			rlOnlinePlayerImage[0].setVisibility(View.GONE);
			onlineLiveId[0]=0;
			onlineUserType[0]=0;
			onlineUserId[0]=0;
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	private void processGiveMicReq() {
		try{
				// Shows the mic holder in slot 0 from the giveMic fields. At status 3 a tap offers
				// the profile or taking the mic back; otherwise it opens the profile.
				rlOnlinePlayerImage[0].setVisibility(View.VISIBLE);
				//如果是主持人
				if(LhbApplication.getInstance().getLiveStatus()==3){
					rlOnlinePlayerImage[0].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final String[] options={"查看用户信息","收麦"};
							new AlertDialog.Builder(LhbPlayerActivity.this).setTitle("选项").setItems(options, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(which==0){
										Intent intent=new Intent();
						    	    	intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
						    	    	intent.putExtra("userId", onlineUserId[0]+"");
						    	    	intent.putExtra("isClickable", true);
						    	    	intent.putExtra("tabType", "friendTab");
						    			startActivity(intent); 
						    			overridePendingTransition(0, 0);
									}
									else if(which==1){
										new AlertDialog.Builder(LhbPlayerActivity.this).setTitle("提示").setMessage("确认取回主持权？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												try{
													LhbApplication.getInstance().getLiveEngine().takeBackMic();
												}catch(Exception e){
													LogUtil.d(getClass().getName(),"",e);
												}
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
									}
								}
							}).show();
						}
					});
				}
				else{//不是主持人
					rlOnlinePlayerImage[0].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent=new Intent();
			    	    	intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
			    	    	intent.putExtra("userId", onlineUserId[0]+"");
			    	    	intent.putExtra("isClickable", true);
			    	    	intent.putExtra("tabType", "friendTab");
			    			startActivity(intent); 
			    			overridePendingTransition(0, 0);
						}
					});
				}
				
			   MyImageLoader.getInstance().DisplayRoundImageWithDefaultPortrait(giveMicImage, ivOnlinePlayerImage[0], getClass().getName()); 
			   ivOnlinePlayerTag[0].setImageResource(R.drawable.ic_live_givemic_green);
			   onlineLiveId[0]=giveMicLiveId;
			   onlineUserId[0]=giveMicUserId;
			   onlineUserType[0]=2;
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}		
	}

	private void switch2DJMode(boolean isDelegateDJ,boolean isInRock){
		try{
			// Finishes this screen and opens LiveActivity with live status 1, or 2 for a delegated
			// DJ. A delegated call when the status is already 2 returns right after finish.
			finish();
			if(isDelegateDJ){//如果是被转移直播
				if(2==LhbApplication.getInstance().getLiveStatus()){
					return;
				}
				LhbApplication.getInstance().setLiveStatus((byte)2);
			}
			else{
				LhbApplication.getInstance().setLiveStatus((byte)1);
			}
			
			Intent intent=new Intent();
			if(isDelegateDJ){
					intent.putExtra("isDelegateDJ", "1");
			}
			if(isInRock){
				intent.putExtra("inRock", true);
			}
			intent.setClass(mActivity, LiveActivity.class);
			startActivity(intent);
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
	}
	
	private void checkKickOut(String nickname,final short liveId){
		try{
			//自己不能把自己请出直播
			if(LhbApplication.getInstance().isLiving()&&liveId==LhbApplication.getInstance().getLiveEngine().getDjLiveId()){
				Toast.makeText(getApplicationContext(), "不能把自己请出直播", Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("你确定将‘"+nickname+"’请出直播？");        
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	kickOut(liveId);
		        }  
		    }); 
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	
		        }  
		    });
			builder.show();
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	private void kickOut(final short liveId) {
		// Sends the kick on a background thread, and only while living.
		if(LhbApplication.getInstance().isLiving()){
	      	new Thread() {  
	      		public void run() {
	                   try{
	                   	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	                   }catch(Exception e){
	                	   LogUtil.d(getClass().getName(),"",e);
	                   }
	                   try{
	                	   LhbApplication.getInstance().getLiveEngine().kickOut(liveId);
	                   	
	                   }catch(Exception e){
	                   	LogUtil.d(getClass().getName(),"",e);
	                   }
	      		}
	      	}.start();
		}
	}
	
	private void showMicGrantDialog() {
		try{
			try{
				// Closes any grant dialog that is showing and opens a new one that cannot be
				// cancelled; the answer goes to aceeptMic.
				if(micGrantDialog!=null&&micGrantDialog.isShowing()){
					micGrantDialog.dismiss();
				}
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    			builder.setMessage("DJ要把直播的麦交给你，接受吗？\n拿麦时请戴耳机，并调低手机音量");        
    			builder.setCancelable(false);
    			builder.setPositiveButton("接受",new DialogInterface.OnClickListener() {  
    		        @Override  
    		        public void onClick(DialogInterface dialog, int which) {
    		      	    try{
    		      	    	LhbApplication.getInstance().getLiveEngine().aceeptMic(true);
    		      	    }catch(Exception e){
    		      	    	LogUtil.d(getClass().getName(), "",e);
                       	Toast.makeText(mActivity, "接麦失败，请稍候再试",Toast.LENGTH_SHORT).show();
    		      	    }
    		        }  
    		    }); 
    			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
    		        @Override  
    		        public void onClick(DialogInterface dialog, int which) { 
    		      	    try{
    		      	    	LhbApplication.getInstance().getLiveEngine().aceeptMic(false);
    		      	    }catch(Exception e){
    		      	    	LogUtil.d(getClass().getName(), "",e);
                       	Toast.makeText(mActivity, "接麦失败，请稍候再试",Toast.LENGTH_SHORT).show();
    		      	    }
    		        }  
    		    });
    			micGrantDialog=builder.show();
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"", e);
		}
	}
	private void initPlayerBar(){
    	try{
    		// When this radio plays or lives, the handle hides. Otherwise it shows and flashes
    		// while any radio or live is active.
    		if(isPlayingRadio()||isLivingRadio()){
    			if(isLivingRadio()){
    				hidePlayerView(false);
    				showLiveView();
    				mHandler.post(mInitGiveMicViews);
    			}
        		iv_handleIcon.setVisibility(View.GONE);
            	cancelHandleTimer();
        	}else{
        		if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()==null&&!LhbApplication.getInstance().isLiving()){//停止的
        			iv_handleIcon.setVisibility(View.GONE);
                	cancelHandleTimer();
        		}else{
        			iv_handleIcon.setVisibility(View.VISIBLE);
        			if(handleTimer == null){
        				handleTimer = new Timer();
        				if(handleTask == null){
        					handleTask = new HandleTask();
        				}
        				handleTimer.schedule(handleTask, 1000,1000);
        			}
        		}
        	}
        }catch(Exception e){
        	LogUtil.d(getClass().getName(), "", e);
        }
    }
	
	public void onClickShare(View target){
		ShareUtil.shareTheRadio(mActivity, radio);
	}
	
	private void collectTheRadio(){
		// Favourite toggle, blocked without a network.
		if(LhbApplication.getInstance().getNetworkStatus()==0){
    		Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
    	}
    	else{
    		add2Fav();
    	}
	}
	
	public void add2Fav(View v){
		collectTheRadio();
	}
	public void add2Fav(){
		// An existing favourite asks to remove it; otherwise the add runs on a background thread,
		// updating the icon, the favourite list broadcast and label 2 of the live sheet.
		if(radio == null){
			Toast.makeText(getApplicationContext(), "该频道不存在或者已经删除", Toast.LENGTH_SHORT).show();
		}else if(radio.isFaved()){
			showCancelFavDialog();
		}else{
			new Thread(){
				public void run() {
		           try{
		           	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		           }catch(Exception e){
		        	   LogUtil.d(getClass().getName(), "",e);
		           }
		           try{
		               	int result = LhbApplication.getInstance().getPersonalRadioApi().addRadioFav(LhbApplication.getInstance().getUserId(), radio.getRadioId());
		               	if(result >= 0){
		               		radio.setFaved(true);
		               		setFavTip="收藏成功";
		               		mHandler.post(showRadioInfo);
		               		Intent in = new Intent("refresh_favorite_list");
				   			in.putExtra("radioId", radio.getRadioId());
				   			in.putExtra("fav",radio.isFaved());
				   			// A successful favourite also counts as one more action on the
				   			// channel.
				   			radio.setComment(radio.getComment()+1);
		               		in.putExtra("actionCount", radio.getComment());
				   			sendBroadcast(in);
				   			if(isLivingRadio()){
				   				moreActions[2]="取消收藏";
				   			}
		               	}else{
		               		radio.setFaved(false);
		               		errMsg = "收藏失败";
		               		mHandler.post(mPublishFailed);
		               		if(isLivingRadio()){
			   				  moreActions[2]="收藏该频道";
			   			    }
		               	}
		           	}catch(LhbException e){
		           		errMsg = e.getDesc();
		           		mHandler.post(mPublishFailed);
		           	}catch(Exception e){
		           		errMsg = "网络不给力，请稍候再试";
		           		mHandler.post(mPublishFailed);
		           	}
			}
		}.start();
		}
	}
	
	/**
	 * Confirms, then removes the favourite on a background thread and broadcasts the new state.
	 */
	private void showCancelFavDialog(){
		try{
			new AlertDialog.Builder(this).setTitle("取消收藏确认").setMessage("你已经收藏了《"+radio.getTitle()+"》,是否要取消收藏?").setCancelable(true).setPositiveButton("确定",new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int whichButton) { 
					new Thread(){
						  public void run() {
						           try{
						           	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						           }catch(Exception e){
						        	   LogUtil.d(getClass().getName(), "",e);
						           }
						           try{
						               	int result = LhbApplication.getInstance().getPersonalRadioApi().removeRadioFav(LhbApplication.getInstance().getUserId(), radio.getRadioId());
						               	if(result >= 0){
						               		radio.setFaved(false);
						               		setFavTip="取消收藏成功";
						               		mHandler.post(showInfoAfterUnCollect);
						               		Intent in = new Intent("refresh_favorite_list");
								   			in.putExtra("radioId", radio.getRadioId());
								   			in.putExtra("fav",radio.isFaved());
								   			sendBroadcast(in);
								   			if(isLivingRadio()){
								   				moreActions[2]="收藏该频道";
								   			}
						               	}
						           	}catch(LhbException e){
						           		errMsg = e.getDesc();
						           		mHandler.post(mPublishFailed);
						           	}catch(Exception e){
						           		errMsg = "网络不给力，请稍候再试";
						           		mHandler.post(mPublishFailed);
						           	}
						  }
						 }.start();
			    }  
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {  
			    @Override  
			    public void onClick(DialogInterface dialog, int which) {  
			        
			    }  
			}).show();
		}catch(Exception e){
			
		}
	}

	public void toReport(View view){
		// Opens the report screen with the channel and creator ids.
		if(LhbApplication.getInstance().getNetworkStatus()==0){
    		Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
    	}else if(radio!=null){
			Intent intent = new Intent();
			intent.putExtra("radioId", radio.getRadioId());
			intent.putExtra("tUserId", radio.getCreatorId());
			intent.setClass(this, ReportBadMessageActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
    	}
	}
	
    private boolean isPlayingRadio(){
    	// True when the player engine's radio has this screen's radioId.
    	return LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()!=null&&LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId()==radioId;
    }
	private boolean isLivingRadio(){
		// True when a live runs and its info names this screen's radioId.
		return LhbApplication.getInstance().isLiving()&&LhbApplication.getInstance().getLiveEngine().getLiveInfo()!=null&&LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId()==radioId;
	}
    /**
	 * 显示频道图片
	 */
	public void selectRadioImageSwitcher() {
		try {
			// Shows slot imgSwither_index. A single downloaded image turns off the animations and
			// cancels the timer. Slots 1 to 4 use the animation with that index, and other slots
			// use a random one. The index then advances and wraps; with 3 slots the order is 0, 1,
			// 2, 0.
			if(radioImageMap.get(0) instanceof Bitmap){
				image_progressbar.setVisibility(View.GONE);
			}
			Object obj = radioImageMap.get(imgSwither_index);
		   if(obj instanceof Integer){
			 radioImgSwitcher.setImageResource(((Integer)obj).intValue());
		   }else if(obj instanceof Bitmap){
			 radioImgSwitcher.setImageDrawable(new BitmapDrawable((Bitmap)obj));
			 if(radioImageMap.size() == 1){
				 radioImgSwitcher.setInAnimation(null); 
				 radioImgSwitcher.setOutAnimation(null);
				 if(raidoImageTimer != null){
					raidoImageTimer.cancel();
				 }
				 return;
			 }
		   }
		   
		   if(imgSwither_index < 5 && imgSwither_index > 0){
		       radioImgSwitcher.setInAnimation(animations.get(imgSwither_index));  
		   }else{
			   if(animations.size() > 0){
				   Random r = new Random();
				   int ans_index = r.nextInt(animations.size());
				   radioImgSwitcher.setInAnimation(animations.get(ans_index)); 
			    }
		   }
		   if(push_out_ans != null){
			   radioImgSwitcher.setOutAnimation(push_out_ans);
		   }else{
			   push_out_ans = AnimationUtils.loadAnimation(mActivity, R.anim.push_out);
			   radioImgSwitcher.setOutAnimation(push_out_ans); 
		   }
		   if(imgSwither_index >= radioImageMap.size()-1){
			   imgSwither_index = 0;
		   }else{
			   imgSwither_index++;
		   }
		} catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
    
    @Override
	protected void onPause() {
		// Stops the handle flashing and detaches the player listener until onResume.
		cancelHandleTimer();
		LhbApplication.getInstance().getPlayerEngineInterface().setListener(null);
		super.onPause();
	}

	private void endCurrentLive() {
		// Ends the live and stops the blessing and car effects.
		try {
			ApplicationUtil.endCurrentLive();
			stopBlessAnimation();
			stopCarRunning();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void moreForLive() {
		// Label 2 follows the favourite state, except at status 3. Choice 0 ends the live; if the
		// leaving dialog is still showing 20 s later, the cleanup runs here.
		try {
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
			} else {
				if (moreActions.length > 2 && LhbApplication.getInstance().getLiveStatus() != 3) {
					if (this.radio.isFaved()) {
						moreActions[2] = "取消收藏";
					} else {
						moreActions[2] = "收藏该频道";
					}
				}
				MMAlert.showAlert(mActivity, null, moreActions, null, new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {

						switch (whichButton) {
						case 0:
							LiveActivity.isDelegateDJ = false;
							endCurrentLive();
							showLeavingTips();
							if (mHandler != null) {
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {

										try {
											// A dialog still showing means leaveTheLive has not
											// run, so the live data is cleared and the view reset
											// here.
											if (leavingDialog != null && leavingDialog.isShowing()) {
												LiveUtil.clear();
												leaveTheLive();
											}
										} catch (Exception e) {
											LogUtil.d(getClass().getName(), "", e);
										}
									}
								}, 20000);
							}
							break;
						case 1:
							ShareUtil.shareTheRadio(mActivity, radio);
							break;
						case 2:
							if (isDJ) {
								if (liveSettingDialog == null) {
									liveSettingDialog = new LiveSettingDialog(LhbPlayerActivity.this);
								}
								if (liveSettingDialog.isShowing()) {
									liveSettingDialog.dismiss();
								}
								liveSettingDialog.show();
							} else {
								collectTheRadio();
							}
							break;
						case 3:
							if (LhbApplication.getInstance().getCurrentUser().isAdmin()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle("警告");
								builder.setMessage("是否确认关闭此直播？");
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										try {
											LhbApplication.getInstance().getLiveEngine().killLive();
										} catch (Exception e) {
											LogUtil.e("", "", e);
										}
									}
								});
								builder.setNegativeButton("取消", null);
								builder.show();
							}
							break;
						case 4:
							if (LhbApplication.getInstance().getCurrentUser().isAdmin()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle("警告");
								builder.setMessage("是否确认将此直播排序调后？");
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										try {
											LhbApplication.getInstance().getLiveEngine().put2End();
										} catch (Exception e) {
											LogUtil.e("", "", e);
										}
									}
								});
								builder.setNegativeButton("取消", null);
								builder.show();
							}
							break;
						default:
							break;
						}
					}
				});
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	private void showLeavingTips() {
		try {
			// Rebuilds the dialog if dismissLeavingTips nulled it, then shows it unless it is
			// already showing.
			if (leavingDialog == null) {
				leavingDialog = new ProgressDialog(mActivity);
				leavingDialog.setMessage("正在离开直播中......");
			}
			if (leavingDialog != null && !leavingDialog.isShowing()) {
				leavingDialog.show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void dismissLeavingTips() {
		// Posted, so it runs after UI work already queued; nulling the dialog makes
		// showLeavingTips build a new one.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					if (leavingDialog != null) {
						leavingDialog.cancel();
						leavingDialog = null;
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void cancelRequestDialog() {
		try {
			if (requestLiveDialog != null && requestLiveDialog.isShowing()) {
				requestLiveDialog.dismiss();
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void putUserToCache() {
		// Caches the current user's profile in the live engine under their own live id.
		try {
			if (LhbApplication.getInstance().isLiving()) {
				short liveId = LhbApplication.getInstance().getLiveEngine().getLiveId();
				User user = LhbApplication.getInstance().getCurrentUser();
				if (user != null) {
					LhbApplication.getInstance().getLiveEngine().putUserToCache(liveId, user.getUserId(),
							user.getNickName(), user.getSex(), user.getImage(), user.getEquipmentId(),
							LiveUtil.getClientType());
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void handleStartLiveResult(byte result, final byte deleMode, final boolean isInRock, final short deleLiveId) {
		try {
			// Posts the runnable for the result. OK and EXISTED also finish this screen when this
			// user is the DJ of a live. initPlayerBar is posted afterwards for every result.
			switch (result) {
			case ILiveDelegate.START_LIVE_RESULT_FAILED: // 加入频道出错
				mHandler.post(handleFailedResult);
				break;
			case ILiveDelegate.START_LIVE_RESULT_OK: // 加入频道成功
				mHandler.post(new handleOKResult(deleMode, isInRock, deleLiveId));
				if (LhbApplication.getInstance().isDJLiving()) {

					finish();
				}
				break;
			case ILiveDelegate.START_LIVE_RESULT_EXISTED: // 该用户已经在直播間裡面
				mHandler.post(new handleExistedResult(deleMode, isInRock, deleLiveId));
				if (LhbApplication.getInstance().isDJLiving()) {
					finish();
				}
				break;
			case ILiveDelegate.START_LIE_RESULT_ANOTHER: // 直播間存在其他用户
				mHandler.post(handleAnotherResult);
				break;
			case ILiveDelegate.START_LIVE_RESULT_NOT_OPEN:
				mHandler.post(handleNotOpenResult);
				break;

			case ILiveDelegate.START_LIE_RESULT_FULL:
				mHandler.post(handleFullResult);
				break;

			case ILiveDelegate.START_LIE_RESULT_PEOPLE_LIMIT:
				mHandler.post(handlePeopleLimitResult);
				break;
			case ILiveDelegate.START_LIE_RESULT_RADIO_LIMIT:
				mHandler.post(handleRadioLimitResult);
				break;
			case ILiveDelegate.START_LIE_RESULT_INVALID_USER:
				mHandler.post(handleInvalidUserResult);
				break;
			default:
				break;
			}
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					initPlayerBar();
				}
			});
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void handleLiveState(final byte state) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// Playing starts the music animation, pause stops it; other states change nothing.
				if (state == ILiveDelegate.LIVE_STATE_PLAYING) {
					startMusicJump();
				} else if (state == ILiveDelegate.LIVE_STATE_PAUSE) {
					stopMusicJump();
				}

			}
		});
	}

	private void handleExceptionMsg(final String msg) {
		if (msg != null && !"".equals(msg)) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					try {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			});

		}
	}

	private void showLeftTime(final int liveLeftTime) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// Warns at 10 and 5, then formats seconds times 1000 with TimeUtil.
					if (liveLeftTime == 10 || liveLeftTime == 5) {
						Toast.makeText(mActivity, "直播快要结束了", Toast.LENGTH_SHORT).show();
					}
					if (liveLeftTime > 0) {
						tv_leftTime.setText(TimeUtil.getTimeForint(liveLeftTime * 1000));
					} else {
						tv_leftTime.setText("00:00");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});

	}

	private void showChangedMusic(final String mTitle) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					tv_radio_name.setText(mTitle);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void handleAbortMessage(final String msg, final boolean canJoin) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// Toasts the reason, shows or hides the join button by canJoin, and resets the
				// live view.
				try {
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					if (canJoin) {
						tv_count.setVisibility(View.VISIBLE);
						rl_joinLive.setVisibility(View.VISIBLE);
					} else {
						tv_count.setVisibility(View.GONE);
						rl_joinLive.setVisibility(View.GONE);
					}
					stopMusicJump();
					showViewWithoutLive();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void showViewWithoutLive() {
		try {
			// Resets the live UI: stops the blessings, rebuilds the normal screen, clears isDJ and
			// the give-mic item, and empties all three slots.
			stopBlessAnimation();
			mHandler.post(setAdapterRunnable);
			isDJ = false;
			items.remove(giveMicSI);
			menu.clearItems();
			menu.addItems(items);
			ll_mic.setVisibility(View.GONE);
			for (int i = 0; i < 3; i++) {
				rlOnlinePlayerImage[i].setVisibility(View.GONE);
				ivOnlinePlayerImage[i].setImageBitmap(null);
				onlineLiveId[i] = 0;
				onlineUserType[i] = 0;
				onlineUserId[i] = 0;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public void startMusicJump() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// The drawable is inflated once and reused until stopMusicJump releases it.
					if (musicAnimDarawable == null) {
						musicAnimDarawable = (AnimationDrawable) getResources().getDrawable(R.anim.music_jump);
					}
					iv_music_jump.setBackgroundDrawable(musicAnimDarawable);
					musicAnimDarawable.start();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	public void stopMusicJump() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// Releases the drawable only when it is running, so a stopped one is kept for
					// the next start.
					if (musicAnimDarawable != null && musicAnimDarawable.isRunning()) {
						musicAnimDarawable.stop();
						iv_music_jump.clearAnimation();
						musicAnimDarawable.setCallback(null);
						musicAnimDarawable = null;
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void joinNewLive() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// Starts an engine with the stored liveInfo, or requests a new one when none is
				// stored.
				try {
					if (liveInfo != null) {
						if (LhbApplication.getInstance().createLiveEngine()
								.startLive(liveInfo, LhbApplication.getInstance().liveDelegate,
										LhbApplication.getInstance().gameDelegate) == 0) {
							if (LhbApplication.getInstance().isLiving()) {
								mHandler.postDelayed(sayWelcomeRunnable, 1000);
								RadioInfo ri = (RadioInfo) radio.clone();
								LhbApplication.getInstance().getLiveEngine().setDJLivingRadio(ri);
							}
							mHandler.post(setLiveAdapterRunnable);
						}
					} else {
						mHandler.post(mRequestLive);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					Toast.makeText(getApplicationContext(), "参与直播失败", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	private void EndCurrentLiveAndJoinAnother() {
		// Shows the normal view first, then asks. Ending with leaveDelegate installed makes its
		// leave callback join this channel.
		mHandler.post(setAdapterRunnable);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (LhbApplication.getInstance().isLiving()) {
					LhbApplication.getInstance().getLiveEngine().setLiveDelegate(leaveDelegate);
					ApplicationUtil.endCurrentLive();
				} else {
					joinNewLive();
				}
				LhbApplication.getInstance().dissmissMicGrantDialog();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	private void showAudienceCount(final int count) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// Non-positive counts show as 0.
					if (count > 0) {
						tv_liveListener.setText(String.valueOf(count));
					} else {
						tv_liveListener.setText("0");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void resumeLivingActivity() {
		try {
			// Restores the audience count, the rock gift count and, at live stat 2, the music
			// animation.
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			showAudienceCount(liveEng.getAudienceCount());
			if (liveEng.getUserRockGiftInfo() != null) {
				showUserRockGiftLeft(liveEng.getUserRockGiftInfo().getLeft());
			}
			if (liveEng.getLiveStat() == 2) {
				startMusicJump();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void showRechargeTips() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("送礼失败，嗨币不足，要去充值吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ActivityUtil.recharge(mActivity);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
		});
	}

	private void showUpdateDialog(final ClientVersion newVer) {
		try {
			// The update prompt cannot be dismissed without choosing.
			new AlertDialog.Builder(mActivity).setTitle("发现新版本客户端").setMessage("是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							update(newVer);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void update(ClientVersion ver) {
		progress = new ProgressDialog(mActivity);
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		donwloadUpdate(ver.getDownloadUrl(), LhbConstant.BASE_PATH + "Update/");
	}

    private void donwloadUpdate(final String url, final String path) {
        progress.show();
        // Downloads into path/update.apk in 1 KB chunks after deleting any old file, posting
        // progress after each chunk.
        new Thread() {
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Exception e) {
                    LogUtil.d(getClass().getName(), "", e);
                }
                byte[] buffer = new byte[1024];
                try {
                    File f = new File(path);
                    if (!f.exists()) {
                        boolean success = new File(path).mkdirs();
                        if (success) {
                            LogUtil.i(getClass().getName(), "Directory: " + path
                                    + " created");
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.e(getClass().getName(), "Error creating folder", ex);
                }
                try {
                    File f = new File(path, "update.apk");
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception ex) {
                }
                HttpURLConnection c = null;
                FileOutputStream f = null;
                InputStream in = null;
                try {

                    total = 0;
                    downloaded = 0;

                    URL u = new URL(url);
                    c = (HttpURLConnection) u
                            .openConnection();
                    c.setRequestMethod("GET");
                    c.setIfModifiedSince(0);
                    c.connect();
                    f = new FileOutputStream(new File(path,
                            "update.apk"));

                    in = c.getInputStream();

                    total = c.getContentLength();

                    int lenght = 0;
                    while (true) {
                        lenght = in.read(buffer);
                        if (lenght > 0) {
                            f.write(buffer, 0, lenght);
                            downloaded += lenght;

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (total <= 0) {
                                        progress.setMessage("已下载" + downloaded / 1024
                                                + "KB,请稍候...");
                                        return;
                                    }
                                    // Example: 512000 of 1024000 bytes shows 50%.
                                    float per = (float) downloaded / (float) total * 100;
                                    progress.setMessage("已下载" + (int) per
                                            + "%,请稍候...");

                                }

                            });
                        } else {
                            // A read that returns nothing more ends the download; the file is
                            // closed before the install step.
                            f.close();
                            onDownloadFinish();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.e(getClass().getName(), "", ex);
                    mHandler.post(new Runnable() {
                        public void run() {
                            progress.cancel();
                            Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    FileUtil.closeQuietly(in);
                    FileUtil.closeQuietly(f);
                    if (c != null) c.disconnect();
                }
            }
        }.start();
    }

    private void onDownloadFinish() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                progress.cancel();
                update();

            }

        });
    }

    private void update() {
        // Opens the APK with the package installer as a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 执行的数据类型
        intent.setDataAndType(
                Uri.fromFile(new File(LhbConstant.BASE_PATH + "Update/"
                        + "update.apk")),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void showUpdateTips() {
        SystemProperties properties = LhbApplication.getInstance().getProperties();
        if (properties != null) {
            ClientVersion ver = properties.getCurrentVersion();
            if (ver != null) {
                boolean ignore = false;
                // Prompts only when the current version is not ignored, the server version is
                // newer and the current version string contains "V".
                for (int i = 0; i < ver.getIgnoreVersion().length; i++) {
                    if (LhbApplication.getInstance().getVersion().compareToIgnoreCase(ver.getIgnoreVersion()[i]) == 0) {
                        ignore = true;
                    }
                }
                if (!ignore && WelcomeActivity.compareVersion(ver.getVersion(), LhbApplication.getInstance().getVersion()) > 0 && LhbApplication.getInstance().getVersion().contains("V")) {
                    LhbApplication.getInstance().report("ShowUpdateDialog", "currentVersion=" + LhbApplication.getInstance().getVersion() + " targetVersion=" + ver.getVersion());
                    showUpdateDialog(ver);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back first closes an open comment bar and consumes the key.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                if (rl_comment_bar.getVisibility() == View.VISIBLE) {
                    hideCommentBar();
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showLeaveLiveTips(final String msg) {
        if (msg != null && msg.length() > 0) {
            mHandler.post(new Runnable() {

                public void run() {
                    try {
                        Toast.makeText(getApplicationContext(), msg,
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            });

        }
    }

    private void leaveTheLive() {
        // Stops the music animation, drops the leaving dialog and resets to the non-live view.
        stopMusicJump();
        dismissLeavingTips();
        showViewWithoutLive();

    }

    private synchronized void switchToRock() {
        // Runs only from the front, not as DJ, and not while a switch is already under way. It
        // opens ShakeActivity or ShakeGuideActivity, depending on the first_start_shake setting,
        // closes a guide already on top and passes the comment limits.
        if (ScreenManager.getScreenManager().getCurrentActivity() != this) {
            return;
        }
        try {
            if (LhbApplication.getInstance().isDJLiving()) {
                return;
            }
            if (switcingToRock) {
                return;
            }
            switcingToRock = true;
            try {
                Activity topAcitivity = ScreenManager.getScreenManager()
                        .getCurrentActivity();
                String acitivityName = topAcitivity.getClass().getName();
                if (acitivityName
                        .equalsIgnoreCase(ShakeGuideActivity.class.getName())) {
                    topAcitivity.finish();

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
            Intent intent = new Intent();
            intent.putExtra("radio", radio);
            if (isDJ == true) {
                intent.putExtra("isDJ", 1);
            }
            intent.putExtra("msgInterval", msgInterval);
            intent.putExtra("msgLengthLimit", msgLengthLimit);
            intent.putExtra("msgStartSec", msgStartSec);
            if (LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("first_start_shake")) {
                intent.setClass(mActivity, ShakeActivity.class);
            } else {
                intent.setClass(mActivity, ShakeGuideActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            switcingToRock = false;
            LogUtil.s("", e);
            LogUtil.d(getClass().getName(), "", e);
        } catch (OutOfMemoryError error) {
            switcingToRock = false;
            System.gc();
            LogUtil.s("", error);
            LogUtil.d(getClass().getName(), "", error);
        } finally {
            switcingToRock = false;
        }

    }

    private void resumeLiveComment() {
        // Rebuilds the live list from LiveUtil's stored data; more than 30 entries are processed
        // on a thread.
        try {
            simpleAdapter = null;
            if (commentData != null) {
                commentData.clear();
            }
            if (list_comment != null) {
                list_comment.removeAllViews();
            }
            final HashMap<String, Object>[] list = LiveUtil.getLiveDatas();
            if (list != null) {
                if (list.length <= 30) {
                    putLiveCommentAndShow(list);
                } else {
                    new Thread() {
                        public void run() {
                            putLiveCommentAndShow(list);
                        }
                    }.start();

                }

            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private synchronized void putLiveCommentAndShow(
            HashMap<String, Object>[] list) {

        // synchronized with addLiveCommentData, so both update liveCommentIds and commentData one
        // at a time. Repeated msgIds are skipped.
        try {

            simpleAdapter = null;
            if (commentData != null) {
                commentData.clear();
            }
            liveCommentIds.clear();

            for (int i = 0; i < list.length; i++) {
                HashMap<String, Object> map = list[i];
                if (map != null) {
                    String msgId = "" + map.get("msgId");
                    if (liveCommentIds.containsKey(msgId)) {
                        continue;
                    }
                    liveCommentIds.put(msgId, msgId);
                    String nickname = (String) map.get("nickname");
                    String userId = "" + map.get("commentuserid");
                    if (isDJ == true) {
                        AvatarLongClickListener avatarLongClickListener = new AvatarLongClickListener(
                                map);
                        map.put("AvatarLongClickListener",
                                avatarLongClickListener);
                    }
                    map.put("iv_avatar", new AvatarClickListener(map));
                    map.put("ll_comment", new ShowCommentListener(userId,
                            nickname));

                    if (commentData == null) {
                        commentData = Collections
                                .synchronizedList(new ArrayList<HashMap<String, Object>>());
                    }
                    commentData.add(map);

                }
            }
            mHandler.post(showLiveComment);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    public void addLiveComment(final Intent intent) {
        if (intent != null) {
            // A message with a non-zero propId looks up its equipment on a thread, and the posted
            // runnable adds it; a message without a propId key is added at once.
            try {

                final HashMap<String, Object> map = (HashMap<String, Object>) intent
                        .getSerializableExtra("map");
                if (map.containsKey("propId") == true) {
                    final short propId = Short
                            .valueOf("" + map.get("propId"));
                    if (propId != 0) {
                        new Thread() {
                            public void run() {

                                try {
                                    int commentuserid = (Integer) map
                                            .get("commentuserid");
                                    final Equipment eq = EquipmentMgr.getInstance().getEquipment(propId);
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            if (eq != null)
                                                map.put("propImg", eq.getImage());
                                            addLiveCommentData(intent, map);
                                        }
                                    });

                                } catch (Exception e) {
                                    LogUtil.e("", e.getMessage());
                                }

                            }
                        }.start();
                    }
                } else {
                    addLiveCommentData(intent, map);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    private synchronized void addLiveCommentData(Intent intent,
            HashMap<String, Object> map) {
        if (intent != null) {
            // Skips known msgIds, adds click listeners, then styles by msgType: 1 hides the nick
            // and colours brown for a prop above 1000, else blue; 4 hides the nick, orange; 2 and
            // 3 keep the nick, orange; others plain. The map goes first in commentData.
            try {

                String msgId = "" + map.get("msgId");
                if (liveCommentIds.containsKey(msgId)) {
                    return;
                }
                liveCommentIds.put(msgId, msgId);
                String nickname = (String) map.get("nickname");
                String userId = "" + map.get("commentuserid");

                String content = (String) map.get("text");
                content = mParser.parseEmotion(content);

                byte msgType = intent.getByteExtra("msgType", (byte) 0);

                map.put("iv_avatar", new AvatarClickListener(map));

                map.put("ll_comment", new ShowCommentListener(userId, nickname));

                if (isDJ == true
                        || LhbApplication.getInstance().getCurrentUser().isAdmin()) {
                    AvatarLongClickListener avatarLongClickListener = new AvatarLongClickListener(
                            map);
                    map.put("AvatarLongClickListener", avatarLongClickListener);
                }

                if (msgType == 1) {

                    map.put("commentusernickname", "[visibility:]gone");
                    CharSequence htmlContent = mParser.parseHtmlMessage(content);
                    SpannableStringBuilder ss = new SpannableStringBuilder(
                            htmlContent);
                    short propId = 0;
                    if (map.containsKey("propId")) {
                        propId = (Short) map.get("propId");
                    }
                    if (propId > 1000) {
                        ss.setSpan(LhbConstant.BROWN_SPAN, 0,
                                htmlContent.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ss.setSpan(LhbConstant.BLUE_SPAN, 0,
                                htmlContent.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    map.put("Content", ss);
                } else if (msgType == 4) {
                    map.put("commentusernickname", "[visibility:]gone");
                    CharSequence htmlContent = mParser.parseHtmlMessage(content);
                    SpannableStringBuilder ss = new SpannableStringBuilder(
                            htmlContent);
                    ss.setSpan(LhbConstant.ORANGE_SPAN, 0,
                            htmlContent.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    map.put("Content", ss);
                } else {
                    map.put("commentusernickname",
                            mParser.parseHtmlMessage(nickname));
                    if (msgType == 3
                            || msgType == 2) {
                        CharSequence htmlContent = mParser
                                .parseHtmlMessage(content);
                        SpannableStringBuilder ss = new SpannableStringBuilder(
                                htmlContent);
                        ss.setSpan(LhbConstant.ORANGE_SPAN, 0,
                                htmlContent.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        map.put("Content", ss);

                    } else {
                        map.put("Content", mParser.parseHtmlMessage(content));
                    }

                }

                if (map != null) {
                    boolean sendComment = intent.getBooleanExtra("sendComment",
                            false);
                    commentData.add(0, map);
                    // Shown at once: a row built later would show whichever comment is first by then.
                    if (sendComment == true) {
                        showSendedLiveComment.run();
                    } else {
                        showLiveComment.run();
                    }

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    private void handleGotMarriage(final String url, final String msg) {

        // Loads the certificate at 300 x 300, shows it with cert_in for 6 s, then toasts msg. A
        // missing image just stops the effect.
        if (!isCertRunning) {
            isCertRunning = true;
            if (iv_cert == null) {
                iv_cert = (ImageView) findViewById(R.id.iv_cert);
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        final BitmapDrawable drawable = MyImageLoader.getInstance()
                                .getBitmap(url, 300, 300);
                        mAniHandler.postDelayed(new Runnable() {

                            public void run() {
                                try {

                                    if (drawable == null) {
                                        stopCertRunning();
                                    } else {
                                        iv_cert.setImageDrawable(drawable);
                                        iv_cert.setVisibility(View.VISIBLE);
                                        if (iv_cert != null
                                                && iv_cert.getAnimation() != null) {
                                            iv_cert.clearAnimation();
                                        }
                                        AnimationSet animSet = (AnimationSet) AnimationUtils
                                                .loadAnimation(
                                                        LhbPlayerActivity.this,
                                                        R.anim.cert_in);
                                        animSet.setFillAfter(true);
                                        iv_cert.setAnimation(animSet);
                                        animSet.start();
                                        mHandler.postDelayed(new Runnable() {

                                            public void run() {

                                                stopCertRunning();

                                                Toast.makeText(
                                                        LhbPlayerActivity.this,
                                                        msg,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }, 6000);

                                    }
                                } catch (Exception e) {
                                    LogUtil.d(getClass().getName(), "", e);
                                } catch (OutOfMemoryError e) {
                                    System.gc();
                                    LogUtil.d(getClass().getName(), "", e);
                                }
                            }

                        }, 100);
                    } catch (OutOfMemoryError e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            }.start();
        }

    }
    
    public void stopCertRunning() {
        try {
            if (iv_cert != null) {
                if (iv_cert.getAnimation() != null) {
                    iv_cert.clearAnimation();
                }
                if (iv_cert.getDrawable() != null) {
                    iv_cert.getDrawable().setCallback(null);
                    iv_cert.setBackgroundDrawable(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isCertRunning = false;
            if (iv_cert != null) {
                iv_cert.setVisibility(View.GONE);
            }
        }
    }
    
    private void handleGotGift(Intent intent){
        // Ignored while a gift animation shows; only a locally cached image is used.
        if (!isAnimShowing) {
            String url = intent.getStringExtra("imgUrl");
            if (url != null && url.contains("http")) {
            	
            	BitmapDrawable drawable=MyImageLoader.getInstance().getBitmapFromLocal(url);
            	if(drawable!=null)
            	{
            		Bitmap bmp=drawable.getBitmap();
            		Message msg = new Message();
                    msg.what = SHOW_GIFT_ANIM;
                    msg.obj  = bmp;
                    mHandler.sendMessage(msg);
            	}
            	
            }
        }
    }
    
    public int getRadioId(){
        return this.radioId;
    }

	private void dryHelicopter(final String image, final String nick, final int animId, final boolean displayRoad){
		// Loads the vehicle image on a thread and shows it with animId, with or without the
		// railway. When the animation ends the nick is placed above the vehicle, and a 5 s timer
		// stops it.
		if(!isHelicopterRunning){
			isHelicopterRunning = true;
			if(iv_helicopter == null)
				iv_helicopter = (ImageView) findViewById(R.id.iv_helicopter);
			if(iv_light == null)
				iv_light = (ImageView) findViewById(R.id.iv_light);
			if(rl_helicopter == null)
				rl_helicopter = findViewById(R.id.rl_helicopter);
			if(tv_helicopterNick == null)
				tv_helicopterNick = (TextView) findViewById(R.id.tv_helicopterNick);
			if (iv_helicopterRoad == null) {
				iv_helicopterRoad = (ImageView) findViewById(R.id.iv_helicopterRoad);
			}
			new Thread(){
				@Override
				public void run() {
					try {
						final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(image);
						mHelicopterHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if(drawable == null){
										stopHelicopterRunning();
									} else {
									    iv_helicopter.setImageDrawable(drawable);
										iv_light.setImageDrawable(getResources().getDrawable(R.drawable.eq_light));
										if (displayRoad) {
											iv_helicopterRoad.setImageDrawable(getResources().getDrawable(R.drawable.railway));
										} else {
											iv_helicopterRoad.setVisibility(View.GONE);
										}

										rl_helicopter.setVisibility(View.VISIBLE);	
										iv_helicopter.setVisibility(View.VISIBLE);	
										iv_light.setVisibility(View.VISIBLE);	
										if(iv_helicopter != null && iv_helicopter.getAnimation()!= null)
											iv_helicopter.clearAnimation();
										final AnimationSet anim = (AnimationSet)AnimationUtils.loadAnimation(LhbPlayerActivity.this,  animId);
										anim.setFillAfter(true);
										iv_helicopter.setAnimation(anim);
										anim.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {}
											@Override
											public void onAnimationRepeat(Animation animation) {}
											@Override
											public void onAnimationEnd(Animation animation) {
												mHandler.post(new Runnable() {
													public void run() {
														try {
										    				// y is half the layout height minus the vehicle
										    				// height minus 20, floored at 0. Example: layout 400
										    				// and vehicle 120 give 200 - 120 - 20 = 60.
										    				float y = (int) Math.round(0.5 * rl_helicopter.getMeasuredHeight());
															iv_helicopter.measure(0, 0);
															float helicopter_height = (float) iv_helicopter.getMeasuredHeight();
															tv_helicopterNick.measure(0, 0);
															float f = (float) tv_helicopterNick.getMeasuredHeight();
															if ((y - helicopter_height - 20.0f) < 0.0f) {		
																y = 0.0f;
															} else {
																y = y - helicopter_height - 20.0f;
															}
															tv_helicopterNick.setY(y);
															tv_helicopterNick.invalidate();
															tv_helicopterNick.setText(nick);
															tv_helicopterNick.setVisibility(View.VISIBLE);
														} catch(Exception e) {
															LogUtil.d(getClass().getName(), "", e);
														} catch (NoSuchMethodError e) {
															LogUtil.d(getClass().getName(), "", e);
													    }
													}
												});
											}
										});
										anim.start();
										
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												stopHelicopterRunning();
											}
										}, 5000);
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								} catch (OutOfMemoryError e) {
									System.gc();
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}, 100);
					} catch (OutOfMemoryError e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				};
			}.start();
		}
	}

	public void stopHelicopterRunning(){
		// Clears animations and drawables; the finally block hides the views and releases the
		// guard.
		try {
			if(iv_helicopter != null && iv_helicopter.getAnimation()!= null)
				iv_helicopter.clearAnimation();
			
			if(iv_helicopter.getDrawable()!= null) {
				iv_helicopter.getDrawable().setCallback(null);
				iv_helicopter.setBackgroundDrawable(null);
			}
			
			if(iv_light.getDrawable()!= null) {
				iv_light.getDrawable().setCallback(null);
				iv_light.setBackgroundDrawable(null);
			}
			
			if(tv_helicopterNick != null)
				tv_helicopterNick.setVisibility(View.GONE);
				
        } catch (Exception e) {
			e.printStackTrace();
        } finally {
        	isHelicopterRunning = false;
	        if(iv_helicopter != null)
				iv_helicopter.setVisibility(View.GONE);
			if(iv_light != null)
				iv_light.setVisibility(View.GONE);
			if(rl_helicopter != null)
		         rl_helicopter.setVisibility(View.GONE);
				}
				
	}
	
	private void drawVipGeAnim(int eqId){
		// Frame animation read from Anims/<eqId>/anim.prop. The first frame is decoded here and
		// the rest one ahead by a thread. Each frame shows for its own delay, and the whole run
		// stops after the file's Duration.
		try {
			anim = getVipAnim(eqId);
			if(anim != null && !isVipGeRunning){
				isInterupt = false;
				isVipGeRunning = true;
				if(iv_vipGeAnim == null) {
					iv_vipGeAnim = (ImageView)findViewById(R.id.iv_vipGeAnim);
					if (iv_vipGeAnim != null) {
					       iv_vipGeAnim.getLayoutParams().width = LhbApplication.getInstance().getDisplayWidth();
					       iv_vipGeAnim.getLayoutParams().height = (int) Math.round(((float) LhbApplication.getInstance().getDisplayWidth()) * 1.1875);
					   }
				}
				
				if(rl_vipGeAnim == null)
					rl_vipGeAnim = (RelativeLayout)findViewById(R.id.rl_vipGeAnim);
				rl_vipGeAnim.setVisibility(View.VISIBLE);
				iv_vipGeAnim.setVisibility(View.VISIBLE);
				if(anim.getBackgroundColor() != null && anim.getBackgroundColor().length() > 0){
					rl_vipGeAnim.setBackgroundColor(Color.parseColor(anim.getBackgroundColor()));
				}
				
				currentIndex = 0;
				nextFrame =  MyImageLoader.getInstance().decodeBitmapFromFile(anim.getImages().get(0).getImageUrl(), 250, 250);
				// Preloads the next frame, then waits until the display side has taken it
				new Thread(){
					public void run() {
						// Handshake: under lock the thread loads frame currentIndex+1 into
						// nextFrame and waits. displayVipGeAmin moves it to currentFrame and
						// notifies, which wakes the thread for the next frame.
						while(anim != null && currentIndex < anim.getPicCount() ){
							try {
								synchronized (lock) {
									nextFrame = null;
									currentIndex++;
									if(currentIndex < anim.getPicCount()){
										nextFrame =  MyImageLoader.getInstance().decodeBitmapFromFile(anim.getImages().get(currentIndex).getImageUrl(), 320, 380);
										try {
											lock.wait();
											if(isInterupt)break;
										} catch (InterruptedException e) {
											LogUtil.e("", "", e);
										}
									}else{
										break;
									}
								}
							} catch (Exception e) {
								LogUtil.e("", "", e);
							}
						}
					};
				}.start();

				displayVipGeAmin();
				mHelicopterHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopVipGeAmin();
					}
				}, anim.getDuration());
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
			stopVipGeAmin();
		}
	}
	
	private void displayVipGeAmin() {
		// Shows the handed-over frame and reschedules itself with the current frame's delay until
		// the last frame.
		synchronized (lock) {
			try {
				currentFrame = nextFrame;
				try {
					lock.notify();
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
				if(currentFrame != null)
					iv_vipGeAnim.setImageDrawable(currentFrame);	
				if(currentIndex < anim.getPicCount()-1){
					mHelicopterHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							displayVipGeAmin();
						}
					}, anim.getImages().get(currentIndex).getDelay());
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}
	
	private void stopVipGeAmin(){
		// Detaches the frame drawables and hides the views; the finally block releases the guard.
		try {
			if(iv_vipGeAnim.getDrawable()!= null) {
				iv_vipGeAnim.getDrawable().setCallback(null);
				iv_vipGeAnim.setBackgroundDrawable(null);
			}
			if(nextFrame != null)
				nextFrame.setCallback(null);
			if(currentFrame != null)
				currentFrame.setCallback(null);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}finally{
			isVipGeRunning = false;
			if(iv_vipGeAnim != null)
				iv_vipGeAnim.setVisibility(View.GONE);
			if(rl_vipGeAnim != null)
				rl_vipGeAnim.setVisibility(View.GONE);
		}
	}
	
	private VipAnim getVipAnim(int eqId){
		// Reads Duration, PicCount and Background, and entries 1 to PicCount as "file;delay". Any
		// missing or unparsable entry returns null. Example: entry 2 set to "b.png;80" gives
		// Anims/<eqId>/b.png with delay 80.
		VipAnim anim = new VipAnim();
		try {
			
		    String settingFile = LhbConstant.BASE_PATH + "Anims/"+eqId+"/anim.prop";
			Properties props = new Properties();
			InputStream in = new FileInputStream(settingFile);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			int duration = Integer.parseInt((String)props.get("Duration"));
			int picCount = Integer.parseInt((String)props.get("PicCount"));
			anim.setDuration(duration);
			anim.setPicCount(picCount);
			anim.setBackgroundColor((String)props.get("Background"));
			ArrayList<VipAnimImage> images = new ArrayList<VipAnimImage>();
			
			VipAnimImage image;
			// Each frame entry has the form "fileName;delay"
			for(int i = 1; i <= picCount; i++){
				 image = new VipAnimImage();
				 String[] setting = ((String)props.get(i+"")).split(";");
				 image.setDelay(Integer.parseInt(setting[1]));
				 image.setImageUrl(LhbConstant.BASE_PATH + "Anims/"+eqId+"/"+setting[0]);
				 images.add(image);
			}
			anim.setImages(images);
			
		} catch (Exception e) {
			LogUtil.e("", "", e);
			return null;
		}
		return anim;
	}
	
	private void dryVipAnim_Niu(final String nick, final String image){
		// First stage: along an arc with the image at 0.3 scale for 500 ms, then dryVipAnim_Niu2.
		// A 7 s timer ends the whole effect.
		if(!isVipRunning){
			isVipRunning = true;
			if(iv_vipImage == null)
				iv_vipImage = (ImageView) findViewById(R.id.iv_vipImage);
			if(iv_vipBacground == null)
				iv_vipBacground = (ImageView) findViewById(R.id.iv_vipBacground);
			if(rl_vipAnim == null)
				rl_vipAnim = (RelativeLayout) findViewById(R.id.rl_vipAnim);
			if(rl_vipImage == null)
				rl_vipImage = (RelativeLayout) findViewById(R.id.rl_vipImage);
			if(tv_vipNick == null)
				tv_vipNick = (TextView) findViewById(R.id.tv_vipNick);
			
			new Thread(){
				@Override
				public void run() {
					try {
						vipDrawable = MyImageLoader.getInstance().getBitmap(image);
						mHelicopterHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if(vipDrawable == null){
										stopVipAnimRunning();
									} else {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											iv_vipImage.setPivotX(0);
											iv_vipImage.setPivotY(0);
											iv_vipImage.setRotation(0);
										}
										iv_vipImage.setImageDrawable(vipDrawable);	
										rl_vipAnim.setVisibility(View.VISIBLE);	
										iv_vipImage.setVisibility(View.VISIBLE);	
										iv_vipBacground.setVisibility(View.INVISIBLE);
										tv_vipNick.setVisibility(View.INVISIBLE);
										tv_vipNick.setText(nick);
										
										if(rl_vipImage != null && rl_vipImage.getAnimation()!= null)
											rl_vipImage.clearAnimation();
										
										if(rl_vipAnim != null)
											rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
											
										AnimationSet vipAnim = new AnimationSet(LhbPlayerActivity.this, null);

										Animation vipAnim1 = new ArcTranslateAnimation(
												Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.1f, 
												Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, 0);
										vipAnim1.setDuration(500);
										vipAnim1.setFillAfter(true);
										vipAnim.addAnimation(vipAnim1);
										Animation vipAnim3 = new ScaleAnimation(0.3f, 0.3f, 0.3f, 0.3f);
										vipAnim3.setDuration(500);
										vipAnim3.setFillAfter(true);
										vipAnim.addAnimation(vipAnim3);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											rl_vipImage.setPivotX(0);
											rl_vipImage.setPivotY(0);
											rl_vipImage.setRotation(15);
										}
										vipAnim.setAnimationListener(new Animation.AnimationListener() {
											
											@Override
											public void onAnimationStart(Animation animation) {
												
											}
											
											@Override
											public void onAnimationRepeat(Animation animation) {
												
											}
											
											@Override
											public void onAnimationEnd(Animation animation) {
												dryVipAnim_Niu2();
											}
										});
										vipAnim.setFillAfter(true);
										vipAnim.setDuration(500);
										
										rl_vipImage.setAnimation(vipAnim);
										vipAnim.start();
										
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												stopVipAnimRunning();
											}
										}, 7000);
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								} catch (OutOfMemoryError e) {
									System.gc();
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}, 100);
					} catch (OutOfMemoryError e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				};
			}.start();
		}
	}
	
	public void dryVipAnim_Niu2(){
		// Second stage: grows to full size along an arc over 2 s, then turns to -30 degrees while
		// moving for 1 s, then dryVipAnim_Niu3.
		try {
			AnimationSet vipAnim = new AnimationSet(LhbPlayerActivity.this, null);
			Animation vipAnim2 = new ArcTranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, 0.1f, 
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.5f, 0);
			vipAnim2.setDuration(2000);
			vipAnim2.setFillAfter(true);
			vipAnim.addAnimation(vipAnim2);
			Animation vipAnim3 = new ScaleAnimation(0.3f, 1, 0.3f, 1);
			vipAnim3.setDuration(2000);
			vipAnim3.setFillAfter(true);
			vipAnim.addAnimation(vipAnim3);
			rl_vipImage.clearAnimation();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				rl_vipImage.setPivotX(0);
				rl_vipImage.setPivotY(0);
				rl_vipImage.setRotation(15);
			}
			vipAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					rl_vipImage.clearAnimation();
					AnimationSet vipAnim = new AnimationSet(LhbPlayerActivity.this, null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Animation vipAnim2 = new RotateAnimation(iv_vipImage.getRotation(), -30, 0, 0);
						vipAnim2.setDuration(1000);
						vipAnim2.setFillAfter(true);
						vipAnim.addAnimation(vipAnim2);
					}
					Animation vipAnim4 = new ArcTranslateAnimation(
							Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, 0.25f, 
							Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.4f, 1);
					vipAnim4.setDuration(1000);
					vipAnim4.setFillAfter(true);
					vipAnim.addAnimation(vipAnim4);
					vipAnim.setFillAfter(true);
					
					vipAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							dryVipAnim_Niu3(animation);
						}
					});
					
					rl_vipImage.setAnimation(vipAnim);
					vipAnim.start();
				}
			});
			rl_vipImage.setAnimation(vipAnim);
			vipAnim.start();
		} catch(Exception e) {
		} catch(OutOfMemoryError e) {
			System.gc();
		}
	}

    public void dryVipAnim_Niu3(Animation animation)
    {
        // Final stage: holds for 4 s while the background flashes: fade in 300 ms, wait 300 ms,
        // fade out 500 ms, then swap to the second background and fade to 0.8.
        try
        {
            rl_vipImage.clearAnimation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                rl_vipImage.setPivotX(0);
                rl_vipImage.setPivotY(0);
                rl_vipImage.setRotation(-15);
                tv_vipNick.setPivotX(0);
                tv_vipNick.setPivotY(0);
                tv_vipNick.setRotation(15);
            }

            AnimationSet set = new AnimationSet(this, null);
            Animation vipAnim4 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.25f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.25f, TranslateAnimation.RELATIVE_TO_PARENT, 0.4f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.4f, 1);
            vipAnim4.setDuration(4000);
            vipAnim4.setFillAfter(true);
            set.addAnimation(vipAnim4);

            // 开始移动
            rl_vipImage.setAnimation(set);
            set.start();
            iv_vipBacground.setImageResource(R.drawable.vip_lightening2);
            iv_vipBacground.setVisibility(View.VISIBLE);
            tv_vipNick.setVisibility(View.VISIBLE);
            Drawable frame0 = getResources().getDrawable(R.drawable.vipbackgroud1);
            iv_vipBacground.setBackgroundDrawable(frame0);
            Animation vipAnim5 = new AlphaAnimation(0.1f, 1);
            vipAnim5.setDuration(300);
            iv_vipBacground.setAnimation(vipAnim5);

            vipAnim5.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Animation vipAnim5 = new AlphaAnimation(1, 0.1f);
                                vipAnim5.setDuration(500);
                                iv_vipBacground.setAnimation(vipAnim5);
                                vipAnim5.setAnimationListener(new Animation.AnimationListener()
                                {

                                    @Override
                                    public void onAnimationStart(Animation animation)
                                    {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation)
                                    {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                        try
                                        {
                                            Drawable frame0 = getResources().getDrawable(R.drawable.vipbackgroud2);
                                            iv_vipBacground.setBackgroundDrawable(frame0);

                                            Animation vipAnim5 = new AlphaAnimation(0.1f, 0.8f);
                                            vipAnim5.setDuration(500);
                                            iv_vipBacground.setAnimation(vipAnim5);
                                            vipAnim5.start();
                                        } catch (Exception e)
                                        {
                                        } catch (OutOfMemoryError e)
                                        {
                                        }
                                    }
                                });
                                vipAnim5.start();

                            } catch (Exception e)
                            {
                            }
                        }
                    }, 300);

                }
            });
            vipAnim5.start();

        } catch (Exception e1)
        {
        } catch (OutOfMemoryError e)
        {
            System.gc();
        }
    }

    public void stopVipAnimRunning()
    {
        // Clears animations, colour and drawables; the finally block resets the rotation, hides
        // the views and releases the guard.
        try
        {
            if (iv_vipImage != null && iv_vipImage.getAnimation() != null)
            {
                iv_vipImage.clearAnimation();
            }
            if (iv_vipBacground != null && iv_vipBacground.getAnimation() != null)
            {
                iv_vipBacground.clearAnimation();
            }
            if (tv_vipNick != null && tv_vipNick.getAnimation() != null)
            {
                tv_vipNick.clearAnimation();
            }
            if (rl_vipAnim != null)
            {
                rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
            }
            if (iv_vipImage.getDrawable() != null)
            {
                iv_vipImage.getDrawable().setCallback(null);
                iv_vipImage.setBackgroundDrawable(null);
            }
            if (iv_vipBacground.getDrawable() != null)
            {
                iv_vipBacground.getDrawable().setCallback(null);
                iv_vipBacground.setBackgroundDrawable(null);
            }

            if (tv_vipNick != null)
            {
                tv_vipNick.setText("");
                tv_vipNick.setVisibility(View.GONE);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            isVipRunning = false;
            if (rl_vipImage != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    rl_vipImage.setPivotX(0);
                    rl_vipImage.setPivotY(0);
                    rl_vipImage.setRotation(0);
                }
                iv_vipImage.setVisibility(View.GONE);
            }
            if (iv_vipBacground != null)
            {
                iv_vipBacground.setVisibility(View.GONE);
            }
            if (rl_vipAnim != null)
            {
                rl_vipAnim.setVisibility(View.GONE);
            }

        }
    }

    private void dryFeidie(final String nick)
    {
        // Flying saucer: flies in with a scale for 1.5 s, moves for 1 s, shows its beams for 1 s,
        // drops the nick for 1.5 s, then stops. A 6 s timer also stops it.
        if (!isFeidieRunning)
        {
            isFeidieRunning = true;
            if (iv_feidie == null)
            {
                iv_feidie = (ImageView) findViewById(R.id.iv_feidie);
            }
            if (iv_feidieLight == null)
            {
                iv_feidieLight = (ImageView) findViewById(R.id.iv_feidieLight);
            }
            if (rl_feidie == null)
            {
                rl_feidie = (RelativeLayout) findViewById(R.id.rl_feidie);
            }
            if (iv_feidieLight1 == null)
            {
                iv_feidieLight1 = (ImageView) findViewById(R.id.iv_feidieLight1);
            }
            if (tv_feidieNick == null)
            {
                tv_feidieNick = (TextView) findViewById(R.id.tv_feidieNick);
            }

            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        feidieDrawable = MyImageLoader.getInstance().decodeBitmapFromResource(R.drawable.feidie, 1);
                        mHelicopterHandler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    if (feidieDrawable == null)
                                    {
                                        stopFeidieRunning();
                                    }
                                    else
                                    {
                                        iv_feidie.setImageDrawable(feidieDrawable);
                                        iv_feidieLight.setImageDrawable(getResources().getDrawable(
                                                R.drawable.feidie_light));
                                        iv_feidieLight1.setImageDrawable(getResources().getDrawable(
                                                R.drawable.feidie_blue_light));
                                        rl_feidie.setVisibility(View.VISIBLE);
                                        iv_feidie.setVisibility(View.VISIBLE);
                                        iv_feidieLight.setVisibility(View.INVISIBLE);
                                        iv_feidieLight1.setVisibility(View.INVISIBLE);
                                        tv_feidieNick.setVisibility(View.INVISIBLE);
                                        if(rl_feidie!=null&&rl_feidie.getAnimation()!=null){
                                            rl_feidie.clearAnimation();
                                        }
                                        AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
                                        Animation feidieAnim1 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                                                TranslateAnimation.RELATIVE_TO_PARENT, 0.7f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                                                TranslateAnimation.RELATIVE_TO_PARENT, 0.2f, 0);
                                        feidieAnim1.setDuration(1500);
                                        feidieAnim1.setFillAfter(true);
                                        set.addAnimation(feidieAnim1);
                                        Animation feidieAnim2 = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f);
                                        feidieAnim2.setDuration(1500);
                                        feidieAnim2.setFillAfter(true);
                                        set.addAnimation(feidieAnim2);
                                        set.setFillAfter(true);
                                        set.setDuration(1500);
                                        // 开始移动
                                        rl_feidie.setAnimation(set);

                                        set.setAnimationListener(new Animation.AnimationListener()
                                        {
                                            @Override
                                            public void onAnimationStart(Animation animation)
                                            {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation)
                                            {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation)
                                            {
                                                dryFeidie2(nick);
                                            }
                                        });
                                        set.start();
                                        mHandler.postDelayed(new Runnable()
                                        {

                                            @Override
                                            public void run()
                                            {
                                                stopFeidieRunning();
                                            }
                                        }, 6000);

                                    }
                                } catch (Exception e)
                                {
                                    LogUtil.d(getClass().getName(), "", e);
                                } catch (OutOfMemoryError e)
                                {
                                    System.gc();
                                    LogUtil.d(getClass().getName(), "", e);
                                }

                            }
                        }, 100);
                    } catch (OutOfMemoryError e)
                    {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            }.start();
        }

    }

    private void dryFeidie2(final String nick)
    {
        // Moves the saucer to its hover point over 1 s, then starts the beams.
        try
        {
            rl_feidie.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidieLight.setVisibility(View.INVISIBLE);
            iv_feidieLight1.setVisibility(View.INVISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);

            AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim1 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.7f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.3f, TranslateAnimation.RELATIVE_TO_PARENT, 0.2f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(1000);
            feidieAnim1.setFillAfter(true);
            set.addAnimation(feidieAnim1);
            set.setFillAfter(true);
            set.setDuration(1000);
            rl_feidie.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    dryFeidieLight(nick, animation);
                }
            });
            set.start();

        } catch (Exception e)
        {
            LogUtil.d(getClass().getName(), "", e);
        } catch (NoSuchMethodError e)
        {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private void dryFeidieLight(final String nick, Animation animation)
    {
        // Holds the saucer in place for 3 s while the beam grows from 0.1 to full height over 1 s.
        try
        {
            rl_feidie.clearAnimation();
            AnimationSet set2 = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim1 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.3f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.3f, TranslateAnimation.RELATIVE_TO_PARENT, 0.4f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(3000);
            feidieAnim1.setFillAfter(true);
            set2.addAnimation(feidieAnim1);
            set2.setFillAfter(true);
            set2.setDuration(3000);
            
            rl_feidie.setAnimation(set2);
            set2.start();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);

            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);
            AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim2 = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f);
            feidieAnim2.setDuration(1000);
            feidieAnim2.setFillAfter(true);
            set.addAnimation(feidieAnim2);

            set.setFillAfter(true);
            set.setDuration(1000);
            // 开始移动
            iv_feidieLight.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                   
                    dryFeidieNick(nick);

                }
            });
            set.start();

        } catch (Exception e)
        {
            LogUtil.d(getClass().getName(), "", e);
        } catch (NoSuchMethodError e)
        {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private void dryFeidieNick(String nick)
    {
        // Slides the nick down from 0.2 to 0.5 of the parent over 1.5 s, then stops the effect.
        try
        {
            iv_feidieLight.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);
            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.VISIBLE);
            tv_feidieNick.setText(nick);

            AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.2f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.5f);
            feidieAnim2.setDuration(1500);
            feidieAnim2.setFillAfter(true);
            set.addAnimation(feidieAnim2);
            set.setFillAfter(true);
            set.setDuration(1500);
            // 开始移动
            tv_feidieNick.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    stopFeidieRunning();

                }
            });
            set.start();

        } catch (Exception e)
        {
            LogUtil.d(getClass().getName(), "", e);
        } catch (NoSuchMethodError e)
        {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    public void stopFeidieRunning()
    {

        // Resets margins, clears animations and drawables; the finally block hides the views and
        // releases the guard.
        try
        {
            ((RelativeLayout.LayoutParams) rl_feidie.getLayoutParams()).setMargins(0, 0, 0, 0);
            if (rl_feidie != null && rl_feidie.getAnimation() != null)
            {
                rl_feidie.clearAnimation();
            }
            if (iv_feidieLight != null && iv_feidieLight.getAnimation() != null)
            {
                iv_feidieLight.clearAnimation();
            }
            if (tv_feidieNick != null && tv_feidieNick.getAnimation() != null)
            {
                tv_feidieNick.clearAnimation();
            }

            if (iv_feidie.getDrawable() != null)
            {
                iv_feidie.getDrawable().setCallback(null);
                iv_feidie.setBackgroundDrawable(null);
            }
            if (iv_feidieLight.getDrawable() != null)
            {
                iv_feidieLight.getDrawable().setCallback(null);
                iv_feidieLight.setBackgroundDrawable(null);
            }
            if (iv_feidieLight1.getDrawable() != null)
            {
                iv_feidieLight1.getDrawable().setCallback(null);
                iv_feidieLight1.setBackgroundDrawable(null);
            }
            if (tv_feidieNick != null)
            {
                tv_feidieNick.setText("");
                tv_feidieNick.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            isFeidieRunning = false;
            if (iv_feidie != null)
            {
                iv_feidie.setVisibility(View.GONE);
            }
            if (iv_feidieLight != null)
            {
                iv_feidieLight.setVisibility(View.GONE);
            }
            if (iv_feidieLight1 != null)
            {
                iv_feidieLight1.setVisibility(View.GONE);
            }
            if (rl_feidie != null)
            {
                rl_feidie.setVisibility(View.GONE);
            }

        }
    }
    
    /**
     * 载具座驾
     * @param eqid
     * @param image
     * @param nick
     */
    public void dryCar(int eqid, final String image, final String nick)
    {
        // eqid ranges: 101 to 110 helicopter_in with railway, 71 to 80 plane_in, 201 the saucer,
        // 1001 the VIP sequence, 2001 to 2999 the frame animation from files; anything else runs
        // the car.
        if (eqid > 100 && eqid <= 110)
        {
            dryHelicopter(image, nick, R.anim.helicopter_in, true);
        }
        else if (eqid > 70 && eqid <= 80)
        {
            dryHelicopter(image, nick, R.anim.plane_in, true);
        }
        else if (eqid == 201)
        {
            dryFeidie(nick);
        }
        else if (eqid == 1001)
        {
            dryVipAnim_Niu(nick, image);
        }
        else if (eqid > 2000 && eqid < 3000)
        {
            drawVipGeAnim(eqid);
        }
        else
        {
            if (!isCarRunning)
            {
                isCarRunning = true;
                if (iv_car == null)
                {
                    iv_car = (ImageView) findViewById(R.id.iv_car1);
                }
                if (iv_road == null)
                {
                    iv_road = (ImageView) findViewById(R.id.iv_road);
                }
                if (rl_car == null)
                {
                    rl_car = findViewById(R.id.rl_car);
                }
                if (tv_nick == null)
                {
                    tv_nick = (TextView) findViewById(R.id.tv_nick1);
                }
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(image);
                            mAniHandler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        if (drawable == null)
                                        {
                                            stopCarRunning();
                                        }
                                        else
                                        {
                                            iv_car.setImageDrawable(drawable);
                                            iv_road.setImageDrawable(getResources().getDrawable(R.drawable.railway));
                                            rl_car.setVisibility(View.VISIBLE);
                                            iv_car.setVisibility(View.VISIBLE);
                                            iv_road.setVisibility(View.VISIBLE);
                                            if(iv_car!=null&&iv_car.getAnimation()!=null){
                                                iv_car.clearAnimation();
                                            }
                                            AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(LhbPlayerActivity.this,
                                                    R.anim.car_in);
                                            set.setFillAfter(true);
                                            iv_car.setAnimation(set);
                                            set.setAnimationListener(new Animation.AnimationListener()
                                            {

                                                @Override
                                                public void onAnimationStart(Animation animation)
                                                {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation)
                                                {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation)
                                                {
                                                    mHandler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            try
                                                            {
                                                                // 获取屏幕宽度
                                                                int x = (int) Math.round(0.5 * LhbApplication.getInstance().getDisplayWidth());

                                                                // 获取座驾布局高度
                                                                rl_car.measure(0, 0);
                                                                float y = (int) Math.round(0.4 * rl_car.getMeasuredHeight());

                                                                // 获取图片的宽高
                                                                iv_car.measure(0, 0);
                                                                // The nick is centred over the car: x is half the
                                                                // screen minus (nick width - car width) / 2. y is
                                                                // 0.4 of the layout height minus the car and nick
                                                                // heights, floored at 0. Example: screen 720, nick
                                                                // 200, car 160 gives x = 340.
                                                                float car_width = iv_car.getMeasuredWidth();
                                                                float car_height = iv_car.getMeasuredHeight();

                                                                // 获取昵称的宽高
                                                                tv_nick.setText(nick);
                                                                tv_nick.measure(0, 0);
                                                                float nick_width = tv_nick.getMeasuredWidth();
                                                                float nick_height = tv_nick.getMeasuredHeight();

                                                                // 设置position
                                                                tv_nick.setX(x - (nick_width - car_width) / 2);
                                                                if (y - car_height - nick_height < 0)
                                                                {
                                                                    y = 0;
                                                                }
                                                                else
                                                                {
                                                                    y = y - car_height - nick_height;
                                                                }
                                                                tv_nick.setY(y);
                                                                tv_nick.invalidate();
                                                                tv_nick.setVisibility(View.VISIBLE);
                                                            } catch (Exception e)
                                                            {
                                                                LogUtil.d(getClass().getName(), "", e);
                                                            } catch (NoSuchMethodError e)
                                                            {
                                                                LogUtil.d(getClass().getName(), "", e);
                                                            }
                                                        }
                                                    });

                                                }
                                            });
                                            set.start();
                                            mHandler.postDelayed(new Runnable()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    stopCarRunning();
                                                }
                                            }, 5000);

                                        }
                                    } catch (Exception e)
                                    {
                                        LogUtil.d(getClass().getName(), "", e);
                                    } catch (OutOfMemoryError e)
                                    {
                                        System.gc();
                                        LogUtil.d(getClass().getName(), "", e);
                                    }

                                }
                            }, 100);
                        } catch (OutOfMemoryError e)
                        {
                            LogUtil.d(getClass().getName(), "", e);
                        }
                    }
                }.start();
            }
        }
    }
	
	class AnimTimerTask extends TimerTask{
		@Override
		public void run() {
			mHandler.post(new Runnable() {
			public void run() {
			try {
				if (visitorData != null && visitorData.size() != 0) {
					for (int i = 0; i < visitorData.size(); i++) {
						HashMap<String, Object> map = visitorData.get(i);

						if (map.containsKey("propId")) {
							short propId = (Short) map.get("propId");
							if (propId > 1000) {
								if (((String) map.get("propImg")).endsWith("gone")) {

									String prop = EquipmentMgr.getInstance().getProbUrl(propId);
									if (prop != null && prop.length() > 0) {
										map.put("propImg", prop);
									} else {
										map.put("propImg", "gone");
									}
								} else {
									map.put("propImg", "gone");
								}

								mHandler.post(new Runnable() {
									public void run() {
										try {
											visitorDapter.notifyDataSetChanged();
										} catch (Exception e) {
										}
									}
								});

							}
						}
					}
				}
			} catch (Exception e) {
			}
			}
			});
		}
	};

	class ShowCommentListener implements View.OnClickListener {
		private String userId;
		private String nickname;

		public ShowCommentListener(String userId, String nickname) {
			this.nickname = nickname;
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			// A "null" id marks a system message and the user's own id is refused; any other id
			// opens an @ reply.
			try {
				if (userId.equalsIgnoreCase("null")) {
					Toast.makeText(mActivity, "这是官方系统通知，不能@喔", Toast.LENGTH_SHORT).show();
				} else if (Integer.valueOf(userId).intValue() == LhbApplication.getInstance().getUserId()) {
					Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT).show();
				} else {
					showLiveCommentView(nickname, userId);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				Toast.makeText(mActivity, "出错啦，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class HandleTask extends TimerTask{
		@Override
		public void run() {
			// Stops itself and shows the still handle image when nothing plays or lives; otherwise
			// posts one flash.
			try {
				if (!LhbApplication.getInstance().getPlayerEngineInterface().isPlaying() 
						&& !LhbApplication.getInstance().isLiving()) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
							}catch (OutOfMemoryError e) {
								LogUtil.d(this.getClass().getName(), "", e);
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
					});
					handleTimer.cancel();
					handleTimer = null;
					handleTask.cancel();
					handleTask = null;
				}else {
					mHandler.post(mFlashHandler);
				}
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Stops the marquee and car effects whenever the screen is no longer visible.
		stopBlessAnimation();
		stopCarRunning();
		super.onStop();
	}

	public void stopBlessAnimation() {
		// Marks the marquee stopped, cancels it and hides the bar.
		try {
			blessIsRunning = false;
			if(titleViewAnimation!=null){
				titleViewAnimation.cancel();
			}
			if(ll_bless != null)
				ll_bless.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	  public synchronized void showBlessAnimation() {//开始走马灯特效
			  try {
				  // Takes all queued blessings, joins them with wide spaces, and scrolls them from
				  // the right edge until they leave on the left.
				  if (blessIsRunning || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())){
						return;				
					  }		     	
				    if(ll_bless==null)
				    	ll_bless=(HorizontalScrollView) findViewById(R.id.ll_bless);
			    	
				    ArrayList<String> blessArray = LhbApplication.getInstance().getAllBlessArrayAndClear();
					if(blessArray == null || blessArray.size() == 0){
						ll_bless.setVisibility(View.GONE);
						return;
					}
					if(!isLivingRadio())
						return;
					
					blessIsRunning = true;
					int width = LhbApplication.getInstance().getDisplayWidth();
					if(tv_bless==null){
						tv_bless=(TextView) findViewById(R.id.tv_bless);
					}
					ll_bless.setVisibility(View.VISIBLE);
					StringBuilder sb = new StringBuilder();
					int as = blessArray.size()-1;
					for (int i = 0; i <= as; i++) {
						sb.append(blessArray.get(i));
						if(i<as)
							sb.append("　　　　　");
					}
		
					tv_bless.setText(sb.toString());
					tv_bless.measure(0, 0);
					int toXDelta = tv_bless.getMeasuredWidth();
					// milliseconds per pixel of scrolling, chosen by screen width
					int time = 0;
					// Milliseconds per pixel by screen width: 8 above 1000, 13 above 600, 26 below
					// 300, else 20.
					if (width > 1000) {
						time = 8;
					} else if (width > 600) {
						time = 13;
					} else if(width < 300){
						time = 26;
					}else{
						time = 20;
					}
					// Example: width 720 and text 1000 px give (1000 + 720) x 13 = 22360 ms.
					final int duration = (toXDelta + width) * time;
					titleViewAnimation = new TranslateAnimation(width, -toXDelta, 0, 0);
					titleViewAnimation.setFillAfter(false);
					titleViewAnimation.setDuration(duration);
		
					tv_bless.startAnimation(titleViewAnimation);
		
					// Removing first leaves only one post-processor pending.
					mHandler.removeCallbacks(blessAniPostProcessor);
					mHandler.postDelayed(blessAniPostProcessor, duration);
			  } catch (Exception e) {
				  blessIsRunning = false;
				LogUtil.d(this.getClass().getName(),"",e);
				}
	    }
	
	public void stopCarRunning() {
		// Clears the car animation and drawables; the finally block hides the views and releases
		// the guard.
		try {
			if(iv_car!=null){
				if(iv_car.getAnimation()!=null){
					iv_car.clearAnimation();
				}
				if(iv_car.getDrawable()!=null){
					iv_car.getDrawable().setCallback(null);
					iv_car.setBackgroundDrawable(null);
				}
			}
			if(iv_road!=null && iv_road.getDrawable()!=null){
				iv_road.getDrawable().setCallback(null);
				iv_road.setBackgroundDrawable(null);
			}	
			if(tv_nick!=null){
				tv_nick.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			isCarRunning = false;
			if(iv_car != null)
				iv_car.setVisibility(View.GONE);
			if(iv_road != null)
				iv_road.setVisibility(View.GONE);
			if(rl_car != null)
				rl_car.setVisibility(View.GONE);
		}
	}
	
	class CommentThread extends Thread {
		private String param;
		private String baseUrl;

		private Message msg;

		public CommentThread(String url, String param) {
			this.baseUrl = url;
			this.param = param;

			msg = new Message();
		}

		@Override
		public void run() {
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

			String result = null;
			try {
				result = HttpRequest.HttpRequest4String(baseUrl, param, false);

			} catch (IOException e) {
				LogUtil.d(this.getClass().getName(), "", e);
				try {
					result = HttpRequest.HttpRequest4String(baseUrl, param, false);
				} catch (IOException e2) {
					LogUtil.d(this.getClass().getName(), "", e2);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				result = null;
			}
			msg.what = SEND_COMMENT;
			msg.obj = result;
			mHandler.sendMessage(msg);

		}

	}

	class DeleteCommentThread extends Thread {
		private HashMap<String, Object> map;

		public DeleteCommentThread(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
			try {
				int commentId = (Integer) map.get("commentid");
				if (LhbApplication.getInstance().getRadioApi().deleteComment(commentId)) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								if (commentData != null && commentData.contains(map)) {
									int index = commentData.indexOf(map);
									commentData.remove(map);
									list_comment.removeView(index);
								}
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
					});
				} else {
					deleteExcep = "删除失败，请稍后再试";
					mHandler.post(mShowDeleteErrMsg);
				}

			} catch (LhbException e) {
				deleteExcep = e.getDesc();
				mHandler.post(mShowDeleteErrMsg);
			} catch (IOException e) {
				deleteExcep = "请求失败，网络不给力！";
				mHandler.post(mShowDeleteErrMsg);
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	class CommentToUser implements View.OnClickListener {
		private String nickName;
		private String userId;

		public CommentToUser(String userId, String nickName) {
			this.nickName = nickName;
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			doComment(userId, nickName);
		}
	}

	private class onLinePortraitClick implements View.OnClickListener{
		private int userId;
		private short liveId;
		private String nick;
		
		public onLinePortraitClick(int userId, short liveId,String nick) {
			this.userId = userId;
			this.liveId = liveId;
			this.nick = nick;
		}
		@Override
		public void onClick(View v) {
			if(LhbApplication.getInstance().getLiveEngine().isInLine()){
				String[] options = new String[]{"查看用户信息","断开连线"};
				new AlertDialog.Builder(LhbPlayerActivity.this)
				.setTitle("选项")
				.setItems(options, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							Intent intent = new Intent();
							intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
							intent.putExtra("userId", userId+"");
							intent.putExtra("isClickable", true);
							intent.putExtra("tabType", "friendTab");
							startActivity(intent);
							overridePendingTransition(0, 0); 
						}else if(which == 1){
							new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("提示")
							.setMessage("是否确定跟" + nick + "断开连线？").setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									try {
										LhbApplication.getInstance().getLiveEngine().quitLine();
										LhbPlayerActivity.this.processQuitLineReq(liveId);
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(), "", e);
									}

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						}
					}
				}).show();
				return;
			}else{
				Intent intent = new Intent();
				intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", onlineUserId[1]+"");
				intent.putExtra("isClickable", true);
				intent.putExtra("tabType", "friendTab");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
		
	}

	private class handleExistedResult implements Runnable{
		private byte deleMode;
		private boolean isInRock = false;
		private short deleLiveId = 0;
		public handleExistedResult(byte deleMode, boolean isInRock, short deleLiveId) {
			this.deleMode = deleMode;
			this.isInRock = isInRock;
			this.deleLiveId = deleLiveId;
		}

		@Override
		public void run() {
			try {
				cancelRequestDialog();
				putUserToCache();
				if(deleMode==ILiveDelegate.DELE_MODE_SWITCH_DELEDJ){
					switch2DJMode(true, isInRock);
				}else if(deleMode==ILiveDelegate.DELE_MODE_SWITCH_IDLEDJ && LiveUtil.canBeDJ() && LhbApplication.getInstance().getCurrentUser().isThirdPartyLogin()){
					isDJ = true;
					items.remove(giveMicSI);
					menu.clearItems();
					menu.addItems(items);
				}
				giveMicLiveId = deleLiveId;
				if(deleMode!=ILiveDelegate.DELE_MODE_SWITCH_DELEDJ && deleLiveId!=0){
					LiveUser u = LhbApplication.getInstance().getLiveEngine().getCachedUser(deleLiveId);
					if(u != null){
						giveMicImage = u.getPortraitUrl();
						giveMicNick = u.getNick();
					}
					processGiveMicReq();
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	private class handleOKResult implements Runnable{
		private byte deleMode;
		private boolean isInRock = false;
		private short deleLiveId = 0;
		public handleOKResult(byte deleMode, boolean isInRock, short deleLiveId) {
			this.deleMode = deleMode;
			this.isInRock = isInRock;
			this.deleLiveId = deleLiveId;
		}

		@Override
		public void run() {
			cancelRequestDialog();
			putUserToCache();
			if(deleMode==ILiveDelegate.DELE_MODE_SWITCH_DELEDJ){
				switch2DJMode(true, isInRock);
			}else if(deleMode==ILiveDelegate.DELE_MODE_SWITCH_IDLEDJ && LiveUtil.canBeDJ() && LhbApplication.getInstance().getCurrentUser().isThirdPartyLogin()){
				isDJ = true;
				items.remove(giveMicSI);
				menu.clearItems();
				menu.addItems(items);
			}
			giveMicLiveId = deleLiveId;
			if(deleMode!=ILiveDelegate.DELE_MODE_SWITCH_DELEDJ && deleLiveId!=0){
				ILiveEngine le = LhbApplication.getInstance().getLiveEngine();
				
				if(le!=null){
					LiveUser u = le.getCachedUser(deleLiveId);
					if(u != null){
						giveMicImage = u.getPortraitUrl();
						giveMicNick = u.getNick();
						giveMicUserId = u.getUserId();
					}
					processGiveMicReq();
				}
			}
		}
	}

}
