/*
 * Runs the host side of a live broadcast room. It builds the screen, registers one broadcast
 * receiver for the live engine's actions, and answers each action by updating counters, comments,
 * the seat grid and the mic and music controls, or by finishing and handing over to the player
 * screen. Engine calls go through LhbApplication's live engine and its audio mixer. Most view
 * updates are posted to mHandler so they run on the main thread, while image loading, kick-outs,
 * comment sending and equipment lookups run on short-lived background threads. onCreate must call
 * initView, then initData, then viewAction, because the later two use views that initView looks
 * up; shared state includes the static password and host flags, the comment list and the five seat
 * slots.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteAnimationCreator;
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import android.widget.ViewSwitcher.ViewFactory;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.audio.LiveAudioStreamer;
import com.lanvaro.component.ArcTranslateAnimation;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.MMAlert;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.component.UndragableSeekBar;
import com.lanvaro.dialog.LiveSettingDialog;
import com.lanvaro.dialog.VoteStartDialog;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.audio.LiveMixer;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.model.VipAnim;
import com.lanvaro.model.VipAnimImage;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.AsyncHttpRequest;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ParseMsgUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.TimeUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @ClassName: LiveActivity 
 * @Description: 直播详情 
 * Live room screen. It implements ViewFactory to supply the views for the radio image switcher.
 */
public class LiveActivity extends BaseFragmentActivity implements ViewFactory 
{
	/**
	 * Message codes handled by mHandler: SHOW_GIFT_ANIM carries the gift Bitmap in msg.obj, and
	 * the two input-method codes are sent by resizeListener whenever the root layout changes size.
	 */
	private static final int SHOW_GIFT_ANIM = 12;
	private static final int SHOW_INPUTMETHOD = 3;
	private static final int HIDE_INPUTMETHOD = 4;
	
	/**
	 * Reassigned in initView by role: a delegate host gets the comment and marriage icons, any
	 * other host the gift and comment icons. Being static, the last instance's choice is what any
	 * later reader sees.
	 */
	private static int[] DRAWABLES = { R.drawable.ic_live_gift, R.drawable.ic_live_comment };
	
	/**
	 * Item labels that moreForLive shows; null means moreActionA is used on the next open.
	 * initView sets moreActionC for a delegate host, doInvitation switches to moreActionB and
	 * showLeavingTips resets it to null.
	 */
	private static String[] moreActions = null;
	
	/**
	 * These are static, so they are shared by every instance and keep their values after the
	 * activity is destroyed.
	 * password: static, so it lives beyond this activity and is what doInvitation receives when the start
	 * result arrives.
	 * isDelegateDJ: static flag cleared whenever the live fails to start, ends, is aborted or is left.
	 */
	public static String password;// 直播密码
	public static boolean isDelegateDJ = false;										// 是否是委托主持
	/**
	 * When false, the vote button opens VoteStartDialog; when true, it asks to end the running
	 * vote instead. voteListener clears it only after endVote returns without throwing.
	 */
	public static boolean isInVote = false;											// 是否正在投票
	
	private InputMethodManager imm; //键盘输入处理, 显示隐藏输入法
	/**
	 * Adapter behind the comment list. It is created lazily by showLiveComment or
	 * showSendedLiveComment for the first comment; after that, new rows are inflated one at a time
	 * from position 0 and pushed onto the top of list_comment.
	 */
	private CommonAdapter simpleAdapter;
	private LayoutInflater inflater;
	/**
	 * Created once in initView around the inflated menu layout, so menuListener only toggles it; x
	 * and y hold its offset from the bottom-right corner of iv_menu.
	 */
	private PopupWindow popMenu;
	
	/**
	 * Kept so onDestroy can dismiss it if it is still showing when the activity goes away.
	 */
	private VoteStartDialog startVoteDialog;										// 开启投票Dailog
	private EmotionGridAdapter adapter;												// 表情适配器
	/**
	 * Created on first use by the set-password menu item and reused after that, so each later open
	 * only refreshes the password and shows it again.
	 */
	private LiveSettingDialog liveSettingDialog;									// 直播设置dialog
	/**
	 * Rotations for the menu button; startMenuAnimation plays one or the other depending on
	 * rotated, so open and close turn the button in opposite directions.
	 */
	private Animation mainRotateRight,mainRotateLeft;
	/**
	 * Exit animation for the radio image switcher; set by initRadioGalleryImages when there are
	 * several images, otherwise loaded lazily by selectRadioImageSwitcher on its first switch.
	 */
	private Animation push_out_ans;
	/**
	 * Radio being hosted, taken from the engine in initData only while living; many handlers here
	 * read its playlist, title and images.
	 */
	private RadioInfo radio;// 直播的数据信息
	/**
	 * Stays 0 until initData copies it from radio; showCommentViews refuses to open the comment
	 * bar while it is 0, and it is passed as a string extra to most screens launched from here.
	 */
	private int radioId;
	
	// 图片切换
	// 直播大图
	private ImageSwitcher radioImgSwitcher;
	// 时间任务
	private TimerTask raidoImageTimerTask;
	// 图片资源ID
	private int[] resourceId = { R.drawable.ic_radio};
	
	/**
	 * Slot index to image for the switcher: an Integer drawable id as placeholder, or a decoded
	 * Bitmap that replaces it once the loader thread finishes that slot. Keys run from 0 to image
	 * count minus 1, so size() doubles as the slot count.
	 */
	private HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();
	// 资源下标
	private int imgSwither_index = 0;
	// 定时器
	private Timer raidoImageTimer = new Timer();
	/**
	 * Entry animations for the switcher, filled with five only when the radio has more than one
	 * image; selectRadioImageSwitcher picks one by slot index or at random.
	 */
	private ArrayList<Animation> animations = new ArrayList<Animation>();

	/**
	 * Guards the default car effect in dryCar so only one car runs at a time; stopCarRunning
	 * clears it in its finally block even if cleanup throws.
	 */
	private boolean isCarRunning;
	private View rl_car;
	private ImageView iv_car;
	private ImageView iv_road;
	private ImageView iv_light;
	
	// 直播评论
	private List<HashMap<String, Object>> commentData = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());//用于listView的显示动画
	
	/**
	 * Full height of rl_player_root, recorded by setAdapterRunnable; resizeListener compares new
	 * heights against it to tell whether the keyboard is up. 0 means it has not been recorded yet.
	 */
	private int rootHeight = 0;

	private View view;

	/**
	 * Current bless marquee animation; stopBlessAnimation and blessAniPostProcessor cancel it
	 * before the ticker is hidden or restarted.
	 */
	private TranslateAnimation titleViewAnimation;
	
	/**
	 * Menu label sets. moreForLive checks whether item 2 or 3 ends with moreActionA[3], the
	 * set-password label, to choose between the settings dialog and an invitation.
	 */
	private String[] moreActionA = {"退出直播", "分享给大家", "邀请粉丝", "设置密码"};
	private String[] moreActionB = {"退出直播", "分享给大家", "设置密码"};
	private String[] moreActionC = {"还麦，并退出直播", "分享给大家"};
	/**
	 * Shared parser from MessageParser.getInstance, used to turn titles, nicknames and comment
	 * text into styled text and emotion images; onDestroy calls clear on it.
	 */
	private MessageParser mParser;
	
	/**
	 * Set while the flying-saucer effect runs; dryFeidie returns at once while it is set, and
	 * stopFeidieRunning clears it in its finally block.
	 */
	private boolean	isFeidieRunning;
	/**
	 * True while the emotion grid stands in for the keyboard, so the HIDE_INPUTMETHOD that follows
	 * the keyboard closing does not also close the comment bar.
	 */
	private boolean isEmotionShowing = false;
	private Drawable followerDrawable = null;
	/**
	 * Gift frame animation, loaded on demand by showGiftAnim and dropped by
	 * hideAndReleaseGiftAnim, so each gift loads it afresh.
	 */
	private AnimationDrawable giftAnimDrawable = null;
	/**
	 * The maximum length of a comment message, in characters.
	 * Counted in Chinese characters; the byte limit is twice this.
	 */
	private int msgLengthLimit = 30; // 输入消息最大长度
	/**
	 * From the launch intent; when true, tapping the host guide also shows the headphone tip.
	 */
	private boolean isFirstCome = false;
	/**
	 * Seconds left in the live, saved from the last showLiveLeftTime broadcast received while this
	 * screen was on top; startRockListener refuses to start Rock when it is at or below liveInfo's
	 * minimum.
	 */
	private int leftTime = 0;
	/**
	 * Last playback position in ms that mUpdateTimeTask drew; it redraws the seek bar and times
	 * only when the streamer reports a different value.
	 */
	private long preTime = 0L;
	private long currentTime = 0L;
	
	/**
	 * 界面零件
	 */
	private LinearLayout ll_liveComment;
	private LinearLayout ll_liveGift;
	private EditText et_comment;
	private GridView emotion_view; // 表情面板
	
	private ImageView iv_playList;// 播放列表
	private ImageView iv_volume;// 断开或连接话筒
	private ImageView iv_playBgMusic;// 播放背景音乐图标
	/**
	 * Shows the background track's progress in seconds; its maximum is reset to the track duration
	 * on every refresh, so a track change rescales it.
	 */
	private UndragableSeekBar live_seekbar;
	private ImageView  iv_moveImages; //直播间的报时动画和当前播放音乐的图标
	
	private ScrollView scrollview;
	private GridView visitorGrid;
	/**
	 * Rebuilt from visitorData each time showVisitorData runs, and asked to redraw by
	 * AnimTimerTask when a prop image flips.
	 */
	private CommonAdapter visitorDapter; //听众适配器, 访客适配器
	/**
	 * Rows for the seat grid: one per filled seat, in seat order, followed by a final "more" row
	 * whose userId is 0.
	 */
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>(); //可视化用户数据
	/**
	 * Five fixed seat slots; an empty seat is a null entry.
	 * The visitor grid reads them from index 0 and stops at
	 * the first null slot, so filled slots must come first.
	 */
	// 运营数据
	private LiveUser sitAudiences[] = new LiveUser[5];// 旁听麦序, 试听用户
	// 特效控件
	private RelativeLayout rl_giftAnim;
	private ImageView iv_giftAnim;
	/**
	 * The flying-saucer, helicopter, VIP and car views below are found lazily with findViewById by
	 * each effect method the first time it runs.
	 */
	private ImageView iv_feidie;
	private ImageView iv_feidieLight;
	private ImageView iv_feidieLight1;
	private BitmapDrawable feidieDrawable;
	private View rl_helicopter;
	private ImageView iv_helicopter;
	private ImageView iv_helicopterRoad;
	private TextView tv_helicopterNick;
	private TextView tv_feidieNick;
	private RelativeLayout rl_feidie;  
	
	/**
	 * Live settings from the engine: the minimum audience count and seconds needed for Rock, and
	 * the comment length limit copied by initLiveConfig.
	 */
	private Live liveInfo;
	/**
	 * Set while the bless ticker runs; showBlessAnimation returns early while it is set, so new
	 * blessings wait until blessAniPostProcessor clears it and starts the next batch.
	 */
	private boolean blessIsRunning;
	private HorizontalScrollView ll_bless;
	private TextView tv_bless;
	private TextView tv_vipNick;
	private ImageView iv_vipImage;
	private ImageView iv_vipBacground;
	private BitmapDrawable vipDrawable;
	/**
	 * Frame list and timing of the current frame-by-frame VIP animation, read by the loader thread
	 * started in drawVipGeAnim and by displayVipGeAmin.
	 */
	private VipAnim anim;
	private RelativeLayout rl_vipImage;
	private RelativeLayout rl_vipAnim;
	/**
	 * Guards dryVipAnim_Niu so one VIP entrance plays at a time; stopVipAnimRunning clears it.
	 */
	private boolean isVipRunning;
	private RelativeLayout rl_vipGeAnim;
	/**
	 * Guards drawVipGeAnim so one frame animation plays at a time; stopVipGeAmin clears it in its
	 * finally block.
	 */
	private boolean isVipGeRunning;
	private ImageView iv_vipGeAnim;

	private TextView ErrMsgLayout;
	/**
	 * Background loader for the radio images; onDestroy interrupts it if it is still alive.
	 */
	private Thread downloadMVImgThread;

	/**
	 * Timer and task for blinking seat prop images; created once, by showVisitorData, when a
	 * seated user has a propId above 1000 on API 11 or later, and cancelled in onDestroy.
	 */
	private AnimTimerTask animTimerTask;
	private Timer animTimer;
	//表情宽高
	private int faceHeight;
	private int faceWidth;
	
	/**
	 * Popup menu offset from the bottom-right corner: x is the menu margin, y the menu button
	 * height plus that margin.
	 */
	private int x = 0;
	private int y= 0;
	
	// 是否旋转图片
	private boolean rotated = false; 
	
	/**
	 * Shown while radio images are downloading; hidden once slot 0 holds a Bitmap or a load fails.
	 */
	private ProgressBar image_progressbar;
	
	/**
	 * Top bar height; toasts placed at Gravity.TOP use it as the y offset so they appear below the
	 * bar.
	 */
	private int yOffset = 0;
	/**
	 * Hand-off slots between the VIP loader thread and the UI: the thread decodes into nextFrame,
	 * displayVipGeAmin moves it into currentFrame and notifies; both are touched under lock.
	 */
	private BitmapDrawable currentFrame;
	private BitmapDrawable nextFrame;
	
    /**
     * True while a gift animation plays; handleGotGift drops new gifts until
     * hideAndReleaseGiftAnim or a failure clears it.
     */
    private boolean isAnimShowing = false;
    
	/**
	 * Cleared in showVisitorData's finally block whether the rebuild succeeds or throws.
	 */
	private boolean isRefreshingVisitor = false; //标记更新听众列表
    
    /**
     * Handler bound to the thread that constructs the activity, the main thread; runnables and
     * messages posted here touch views safely from the receiver, timers and background threads.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The keyboard is already up when this arrives, so only focus is moved to the comment
			// field.
			case SHOW_INPUTMETHOD:
				et_comment.requestFocus();
				break;
			case HIDE_INPUTMETHOD:
				// If the keyboard closed because the emotion grid opened, the bar stays; any other
				// keyboard close also hides the comment bar and clears the draft.
				if(!isEmotionShowing)
				{
					hideCommentBar();
				}
				break;
			case SHOW_GIFT_ANIM:
				try {
					// msg.obj holds the cached gift image that handleGotGift found; a wrong type
					// is caught and only logged.
					Bitmap bmp = (Bitmap) msg.obj;
					showGiftAnim(bmp);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			}
		}
		
	};
	/**
	 *  文字监听
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only non-blank text is stored, so deleting the text keeps the last saved draft in
			// the application; doLiveComment clears it with null after a send.
			if(s!=null && s.toString().trim().length() > 0)
			{
				LhbApplication.getInstance().setSendingContent(s.toString().trim());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private LinearLayout ll_whistle;
	private LinearLayout ll_screech;
	private LinearLayout ll_laugh;
	private LinearLayout ll_clap;
	/**
	 * Set to this in onCreate before initView, so listeners and dialogs created later can use it
	 * as their context.
	 */
	private Activity mActivity;
	
	private RelativeLayout rl_linkLive;
	private RelativeLayout rl_giveLive;
	private TextView tv_linkLive;
	private boolean isHelicopterRunning;
	private RelativeLayout rl_returnLive;
	private TextView tv_rGiftLeft;
	private RelativeLayout rl_userRGift;
	private ImageView iv_cert;
	private RelativeLayout rl_speech;
	private TextView tv_leftTime;
	private TextView tv_startTime;
	private TextView tv_totalTime;
	private ImageView iv_menu;
	private ProgressDialog leavingDialog;
	private LinearLayout ll_liveRock;
	private LinearLayout ll_liveRockPK;
	private LinearLayout ll_liveMarriage;
	private TextView tv_liveListener;
	private RelativeLayout rl_comment_bar;
	private LinearLayout ll_vote;
	private LinearLayout layout_djLiveGuide;
	// 直播表情
	/**
	 * 表情图标
	 */
	private ImageButton ib_face;
	private Button btn_sendComment;
	
	private TextView tv_nick;// 主播名称
	private LinearLayoutForListView list_comment;
	private TextView tv_midTitle;
	private TextView tv_rightOperation;
	/**
	 * 音量设置
	 */
	private SeekBar sb_volume;
	private ResizeLayout rl_player_root;
	
	private OnClickListener djLiveGuideListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Marks the guide as seen under separate keys for delegate and normal hosts, so
				// each role's flag is stored on its own.
				if (isDelegateDJ)
					LhbApplication.getInstance().getDatabaseInterface()
							.addSetting("isNotFirstDelegateDJLive", true);
				else {
					LhbApplication.getInstance().getDatabaseInterface()
							.addSetting("isNotFirstDJLive", true);

					// The headphone tip appears only when the launch intent marked this as the
					// first entry.
					if (isFirstCome) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"为了更好直播效果，请带上耳机主持直播", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, yOffset);
						toast.show();
					}
				}
				layout_djLiveGuide.setVisibility(View.GONE);
				// Clearing the background drawable's callback drops its reference to the hidden
				// guide view.
				layout_djLiveGuide.getBackground().setCallback(null);
				
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	private OnClickListener whistleListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each sound button sends its own byte code: laugh 1, clap 2, screech 3, whistle 4.
			// The byte codes passed to playSound follow its own mapping.
			playSound(LiveMixer.SOUND_TYPE_WHISTLE);
		}
	};
	
	// 开启或者结束vote
	private OnClickListener voteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// isInVote decides whether the button starts a new vote or asks to end the one
				// running; either way the popup menu closes in the finally block.
				if (!isInVote) {
					startVoteDialog = new VoteStartDialog(LiveActivity.this);
					startVoteDialog.show();
				} else {
					String msg = "是否现在结束上一次投票？";
					new AlertDialog.Builder(LiveActivity.this)
							.setTitle("提示")
							.setCancelable(false)
							.setMessage(msg)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												LhbApplication.getInstance().getLiveEngine().endVote();
												// Cleared only after endVote returns; if it throws,
												// the flag stays set and the next tap asks again.
												isInVote = false;
											} catch (Exception e) {
												LogUtil.d(getClass().getName(), "", e);
											}
										}
									}).setNegativeButton("取消", null).show();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			} finally {
				hidePopupMenu();
			}
		}
	};
	
	private OnClickListener screechListener = new OnClickListener() {
		public void onClick(View v) {
			playSound(LiveMixer.SOUND_TYPE_SCREAM);
		}
	};

	private OnClickListener laughListener = new OnClickListener() {
		public void onClick(View v) {
			playSound(LiveMixer.SOUND_TYPE_LAUGH);
		}
	};

	private OnClickListener clapListener = new OnClickListener() {
		public void onClick(View v) {
			playSound(LiveMixer.SOUND_TYPE_CLAP);
		}
	};

	private OnClickListener marriageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String msg = "向频道主求婚将先送TA一枚钻戒+一束我心永恒玫瑰。如果TA接受求婚，系统会向你们颁发结婚证";
				new AlertDialog.Builder(LiveActivity.this).setTitle("提示")
						.setCancelable(false).setMessage(msg)
						.setPositiveButton("确定求婚",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											// Sent only after the user confirms the dialog;
											// failures are logged without a message to the user.
											LhbApplication.getInstance().getLiveEngine().tryAskDJMarriage();
										} catch (Exception e) {
											LogUtil.d(getClass().getName(), "", e);
										}
									}
								}).setNegativeButton("取消", null).show();
				// The menu is closed right after the dialog is shown, not after the user answers.
				hidePopupMenu();
			} catch (Exception e) {
			}
		}
	};
	//显示评论栏
	private OnClickListener commentListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showCommentViews();
			hidePopupMenu();
		}
	};
	//展开礼物
	private OnClickListener giftListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mActivity, MyLiveGiftActivity.class);
			startActivity(intent);
			hidePopupMenu();
		}
	};
	
	private OnClickListener menuListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The menu is shown only when it exists and is hidden; in every other case, including
			// a null menu, hidePopupMenu runs.
			// popMenu is created in initView, so after creation this simply toggles the menu
			// between shown and hidden.
			if(popMenu != null && !popMenu.isShowing())
				showPopupMenu();
			else
				hidePopupMenu();
		}
	};

	private SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Volume is applied only when the drag ends, not while it moves, and nothing happens
			// if no engine or mixer exists.
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if(liveEng != null)
			{
				IAudioMixer mixer = liveEng.getLiveMixer();
				// The mixer takes a fraction: progress 50 on a bar with max 100 gives 0.5.
				if(mixer != null)
					mixer.setBgMusicVolume((double)sb_volume.getProgress()/sb_volume.getMax());
			}
		}
	};
	
	private OnClickListener send_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doLiveComment();
		}
	};
	
	// 还麦
	private OnClickListener returnLiveListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("是否确认还麦？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Runs only on confirm; a failure shows a retry toast instead of
							// leaving silently.
							LhbApplication.getInstance().getLiveEngine().returnMic();
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
							Toast.makeText(mActivity,"还麦失败，请稍候再试",Toast.LENGTH_SHORT).show();
						}
					}
				 });
				 builder.setNegativeButton("取消", null);
				 builder.show();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	private OnClickListener userRGiftListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// Does nothing unless the app is living; otherwise opens the grab screen only when
				// the engine holds rock gift info, or says there is none.
				if(LhbApplication.getInstance().isLiving())
				{
					if(LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo() != null){
						Intent in = new Intent();
						in.setClass(mActivity, UserRockGiftActivity.class);
						startActivity(in);
					}
					else
						Toast.makeText(mActivity,"没有待抢的礼包", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	// 连麦
	private OnClickListener linkLiveListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				if(LhbApplication.getInstance().isLiving())
				{
					Intent intent = new Intent();
					// radioId and type travel as strings; the type extra selects the link mode of
					// the shared audience list screen, and giveLiveListener below sends the
					// give-mic type.
					intent.putExtra("radioId", radioId+"");
					intent.putExtra("title", "连线");
					intent.putExtra("type", LiveAudienceListActivity.TYPE_LINKLIVE+"");
					intent.setClass(mActivity, LiveAudienceListActivity.class);
					startActivity(intent);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	// 传麦
	private OnClickListener giveLiveListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				if(LhbApplication.getInstance().isLiving())
				{
					Intent intent = new Intent();
					intent.putExtra("radioId", radioId+"");
					intent.putExtra("title", "传麦");
					intent.putExtra("type", LiveAudienceListActivity.TYPE_GIVELIVE+"");
					intent.setClass(mActivity, LiveAudienceListActivity.class);
					startActivity(intent);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	private OnClickListener startRockPKListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startRockPK();
		}
	};
	
	private OnClickListener startRockListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(LhbApplication.getInstance().isLiving())
				{
					// liveInfo is fetched again here if initData did not set it.
					if (liveInfo == null)
						liveInfo = LhbApplication.getInstance().getLiveEngine().getLiveInfo();
					if (liveInfo != null) {
						// Two guards before djStartRock: too few listeners, or too little time
						// left. With a minimum of 60 seconds, leftTime 60 is refused and 61 is
						// allowed, since the check is less-or-equal.
						if (LhbApplication.getInstance().getLiveEngine().getAudienceCount() < liveInfo.getMinRockAudiences()) {
							Toast toast = Toast.makeText(getApplicationContext(), "多来一些听众才能开启【摇起来】！", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP, 0, yOffset);
							toast.show();
						} else if (leftTime <= liveInfo.getMinRockSecond()) {
							Toast toast = Toast.makeText(getApplicationContext(), "直播即将结束，【摇起来】已被禁止！", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP, 0, yOffset);
							toast.show();
						} else
							LhbApplication.getInstance().getLiveEngine().djStartRock();
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				Toast.makeText(getApplicationContext(), "开启【摇起来】失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private OnClickListener speechListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
				if(liveEng != null)
				{
					// A paused live is resumed first so the mic toggle acts on a running mixer.
					if(liveEng.isPaused()){
						liveEng.resumeLive();
					}
					
					IAudioMixer mixer = liveEng.getLiveMixer();
					// Toggles recording; starting it also starts the meter loop through
					// updateVolumeView, which reposts itself every 250 ms while recording lasts.
					if(mixer.isReocrding())
					{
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
         * 播放/暂停背景音乐
         */
        private View.OnClickListener playBgMusicListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
                        if(liveEng != null) {
                            // Same resume-first rule as the mic button before toggling background
                            // music.
                            if(liveEng.isPaused()) {
                                liveEng.resumeLive();
                            }

                            IAudioMixer mixer = liveEng.getLiveMixer();
                            if(mixer.isPlaying()) {
                                mixer.stopBgMusic();
                                iv_playBgMusic.setImageResource(R.drawable.live_start_play);
                            } else {
                                mixer.playBgMusic();
                                // Starting also asks the audio streamer to play the playlist's
                                // selected track, then shows the pause icon.
                                liveEng.getAudioStreamer().startMusic(radio.getPlayList().getSelectedTrack());

                                iv_playBgMusic.setImageResource(R.drawable.ic_live_pause_normal);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
        };

    /**
         * 进入点歌清单页面
         */
        private View.OnClickListener toPlayListListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Unlike the other launches here, radioId is passed as an int extra.
                    intent.putExtra("radioId", radioId);
                    intent.setClass(mActivity, LivePlayListActivity.class);
                    startActivity(intent);
                }
        };

    /**
         * 表情项单击回调接口
         */
        private GridView.OnItemClickListener itemclicklistener = new GridView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onClickInsertFace(position);
                }
        };

    /**
         * 监听软键盘的上下移动
         */
        private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {

                @Override
                public void OnResize(int w, int h, int oldw, int oldh) {
                    Message msg = new Message();
                    int mode = HIDE_INPUTMETHOD;
                    // Decides from the new height h whether the keyboard is up. Before rootHeight
                    // is known, only a shrink counts as shown. Once known, a shrink counts as
                    // shown and a growth counts as shown only while h is still below rootHeight:
                    // with rootHeight 1200, growing from 700 to 900 stays SHOW, growing to 1200
                    // gives HIDE.
                    if(rootHeight > 0) {
                        if(h >= oldh) {
                            if(h < rootHeight) {
                                msg.arg1 = h;
                                mode = SHOW_INPUTMETHOD;
                            }
                        } else {
                            msg.arg1 = h;
                            mode = SHOW_INPUTMETHOD;
                        }
                    } else {
                        if(h < oldh) {
                            msg.arg1 = h;
                            mode = SHOW_INPUTMETHOD;
                        }
                    }
                    msg.what = mode;
                    mHandler.sendMessage(msg);
                }
        };

    private View.OnClickListener emotion_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    // This branch swaps the open emotion panel for the
                    // keyboard.
                    if (emotion_view.getVisibility() == View.VISIBLE) {
                        // The keyboard request is posted 20 ms later, after this click handler
                        // returns and the grid has been hidden.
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
                        // Opening the grid hides the keyboard first; isEmotionShowing is set so
                        // the HIDE_INPUTMETHOD that follows does not close the bar.
                        imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
                        emotion_view.setVisibility(View.VISIBLE);
                        ib_face.setImageResource(R.drawable.btn_insert_keyboard);
                        isEmotionShowing = true;
                    }
                    } catch(Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            };

    private View.OnClickListener more_listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moreForLive();
            }
    };

        /**
         * 显示试听用户
         */
        Runnable showVisitorData = new Runnable() {
                @Override
                public void run() {
                    // Column width is one sixth of the screen minus 6 px: a 720 px screen gives
                    // 120 - 6 = 114 px.
                    int displayWidth = LhbApplication.getInstance().getDisplayWidth() / 6;
                    try {
                        displayWidth = displayWidth - 6;
                        if (sitAudiences != null && sitAudiences.length > 0) {

                            if (visitorData != null) {
                                // Old rows are recycled and cleared before the rebuild, so the
                                // grid never gets the same seats appended twice.
                                recycleSitHeaders();
                            }

                            LiveUser tempUser;
                            HashMap<String, Object> map;
                            for (int i = 0; i < sitAudiences.length; i++) {
                                tempUser = sitAudiences[i];
                                if (tempUser == null) {
                                    break;
                                }
                                map = new HashMap<String, Object>();
                                map.put("ivFriendImg", tempUser.getPortraitUrl());
                                map.put("userId", tempUser.getUserId());
                                map.put("object", tempUser);
                                // The strings "gone" and "[visibility:]gone" are passed to
                                // CommonAdapter as values for the online flag, VIP flag and prop
                                // image views.
                                map.put("isOnline", "[visibility:]gone");
                                map.put("vipFlag", "gone");
                                // propId 0 means no prop; a nonzero prop whose URL EquipmentMgr
                                // cannot give also gets "gone".
                                if (tempUser.getPropId() != 0) {
                                    map.put("propId", tempUser.getPropId());
    
                                    String propUrl = EquipmentMgr.getInstance().getProbUrl(tempUser.getPropId());
                                    if (propUrl != null && propUrl.length() > 0) {
                                        map.put("propImg", propUrl);
                                    } else {
                                        map.put("propImg", "gone");
                                    }
                                } else {
                                    map.put("propImg", "gone");
                                }
    
                                visitorData.add(map);
    
                                // Any seated prop above 1000 starts the blink timer, first tick
                                // after 1 s, then every second; later rebuilds see animTimer
                                // already set and do not start another.
                                if (tempUser.getPropId() > 1000) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && animTimer == null) {
                                        animTimer = new Timer(true);
                                        animTimerTask = new AnimTimerTask();
    
                                        animTimer.schedule(animTimerTask, 1000, 1000);
                                    }
                                }
                            }
                            // 最后添加一个更多项,跳转到简单好友列表界面
                            map = new HashMap<String, Object>();
                            // The trailing "more" row uses a drawable id instead of a URL and
                            // userId 0, which the click handler treats as open-the-full-list.
                            map.put("ivFriendImg", R.drawable.visitors_morebox);
                            map.put("userId", 0);
                            map.put("isOnline", "[visibility:]gone");
                            map.put("vipFlag", "gone");
                            map.put("propImg", "gone");

                            visitorData.add(map);

                            // Built with the column width so each cell matches the grid's column
                            // size.
                            visitorDapter = new CommonAdapter(mActivity, visitorData, R.layout.visitorgalleryitem, new String[] {
                                            "ivFriendImg", "isOnline", "vipFlag", "propImg"
                            }, new int[] {
                                            R.id.friendsPic, R.id.online, R.id.iv_vflag, R.id.iv_car
                            }, R.layout.visitorgalleryitem, true, displayWidth);
    
                            visitorGrid.setVisibility(View.VISIBLE);
                            visitorGrid.setColumnWidth(displayWidth);
                            visitorGrid.setAdapter(visitorDapter);

                            visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                                        try {
                                            // userId 0 (the more row) or -1 opens the full
                                            // listener list for this radio; any other id opens
                                            // that user's profile.
                                            HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItemAtPosition(pos);
                                            if (map != null) {
                                                int userId = (Integer) map.get("userId");
                                                if (userId != -1 && userId != 0) { // 跳转到人员个人中心页面
                                                    Intent in = new Intent();
                                                    in.putExtra("userId", userId + "");
                                                    in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
                                                    startActivity(in);
                                                } else { // 包括自己在内的全部用户
                                                    Intent in = new Intent();
                                                    in.putExtra("type", 11); // 11:代表听众列表
                                                    in.putExtra("tUserId", LhbApplication.getInstance().getUserId()); // 自己
                                                    in.putExtra("radioId", radioId); // 听众所在的直播间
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
                        // Runs whether the rebuild succeeded or threw, so the refresh flag never
                        // stays set.
                        isRefreshingVisitor = false;
                    }
                }
            };

    Runnable setAdapterRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //房间标题
                    tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
                    // Replays comments the live engine cached before this screen opened.
                    resumeLiveComment();
                    ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();

                    // Audience count and rock gift counter are filled from the engine at once
                    // instead of waiting for the next broadcast.
                    showAudienceCount(liveEng.getAudienceCount());
                    if(liveEng.getUserRockGiftInfo() != null) {
                        showUserRockGiftLeft(liveEng.getUserRockGiftInfo().getLeft());
                    }

                    if (radio != null) {
                        // With the big-image setting on, only the placeholder is shown; otherwise
                        // the gallery slots, loader thread and switch timer are started.
                        if (LhbApplication.getInstance().isDownloadBigImage()) {
                            try {
                                radioImgSwitcher.setImageResource(R.drawable.ic_radio);
                            } catch (OutOfMemoryError e) {
                                LogUtil.d(getClass().getName(), "", e);
                            } catch (Exception e) {
                                LogUtil.d(getClass().getName(), "", e);
                            }
                        } else {
                            initRadioGalleryImages();
                        }
                    }

                    ErrMsgLayout.setVisibility(View.GONE);
                    // Recorded so resizeListener has a full height to compare against; while it
                    // stays 0 the listener falls back to comparing old and new heights.
                    rootHeight = rl_player_root.getHeight();
                } catch (Exception e) {
                    LogUtil.e(getClass().getName(), "", e);
                }
            }
    };

	private boolean isCertRunning = false;

	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String intenAction = intent.getAction();
				// Action names are matched ignoring case; an action is delivered here only if
				// initData added it to the filter.
				if(intenAction.equalsIgnoreCase("LiveReseat"))		// 更新座位图
				{
					LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine().getSitAudiences();		// 获取座位图
					boolean reseat = false;
					// Compares slot by slot by reference over exactly five slots; only a changed
					// slot marks reseat, so an unchanged broadcast does not rebuild the grid.
					for(int i = 0;i < 5;i++)
					{
						LiveUser user = liveUsers[i];
						if(user != sitAudiences[i])
						{
							reseat = true;		// 座位有变化
							sitAudiences[i] = user;
						}
					}
					if(reseat)
					{
						mHandler.post(showVisitorData);		// 显示这些用户
					}
				}
				else if(intenAction.equalsIgnoreCase("leaveTheLive"))			// 离开直播 ，finish this activity
				{
					// The engine asked this screen to go; isDelegateDJ is cleared before finish.
					Toast.makeText(getApplicationContext(), "直播结束了", Toast.LENGTH_SHORT).show();

					isDelegateDJ = false;

					finish();
				}
				else if(intenAction.equalsIgnoreCase("startLiveResult"))			// 开启直播的结果
				{
					// result below 0 means the start failed; a missing extra defaults to 0 and
					// counts as success.
					byte result = intent.getByteExtra("result", (byte)0);
					byte deleMode = intent.getByteExtra("deleMode", (byte)0);
					short deleLiveId = intent.getShortExtra("deleDjLiveId", (short)0);

					if(result >= 0)
					{				
						boolean inRock = intent.getBooleanExtra("inRock", false);
						// Rock wins over invitation: an invitation is sent only when the live did
						// not start in Rock mode and the launch intent carries invite.
						if(inRock)				// 进入Rock
						{
							switchToRock();
						}
						else if(getIntent() != null && getIntent().hasExtra("invite"))
						{
							// Broadcasts the invitation with the current static password, then
							// plays this user's own entrance effect.
							doInvitation(password);		// invitation
							startDryCar();
						}
						// deleMode 2 hands the live to another host: background music stops and
						// the screen switches to the player for deleLiveId.
						if(deleMode == 2)
						{
							// 停止播放背景音乐
							ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
							if(liveEng != null)
							{
								IAudioMixer mixer = liveEng.getLiveMixer();
								if(mixer.isPlaying())
								{
									mixer.stopBgMusic();

									iv_playBgMusic.setImageResource(R.drawable.live_start_play);
								}
							}

							// Image, nick and user id come from the engine's cached user; if none
							// is cached, blank values and user id 0 are passed.
							LiveUser u =  LhbApplication.getInstance().getLiveEngine().getCachedUser(deleLiveId);
							if(u != null)
							{
								String deleImage = u.getPortraitUrl();
								String deleNick = u.getNick();
								int deleUserId = u.getUserId();

								switch2Player(true, deleLiveId, deleImage, deleNick, deleUserId);
							}
							else									// 缺省值吧
							{
								switch2Player(true, deleLiveId, "", "", 0);
							}

							// These still run after switch2Player called finish, since finish only
							// schedules the activity's end.
							rl_giveLive.setVisibility(View.GONE);
							rl_returnLive.setVisibility(View.VISIBLE);
						}
					}
					else		// 开启直播失败了
					{
						// Start failure: toast, clear the delegate flag and close.
						Toast.makeText(mActivity, "开启直播失败", Toast.LENGTH_SHORT).show();			
						isDelegateDJ = false;

						finish();
					}
				}
				else if(intenAction.equalsIgnoreCase("addLiveCommentData"))		// 增加评论
				{
					addLiveComment(intent);
				}
				else if(intenAction.equalsIgnoreCase("showLiveLeftTime"))		// 显示直播剩余时间
				{
					// Both leftTime and the display are updated only while this activity is on
					// top, so a hidden screen keeps its older value.
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						leftTime = intent.getIntExtra("leftTime", 0);
						showLeftTime(leftTime);
					}
				}
				else if(intenAction.equalsIgnoreCase("showAudienceCount"))		// 显示直播的听众数
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						int audienceCount = intent.getIntExtra("audienceCount", 0);
						showAudienceCount(audienceCount);
					}
				}
				else if(intenAction.equalsIgnoreCase("showChangedMusic"))		// 切换到下一首DJ歌			
				{

				}
				else if(intenAction.equalsIgnoreCase("updateLiveState"))			// 更新直播的状态
				{

				}
				else if(intenAction.equalsIgnoreCase("leaveTheCurrentLive"))		// 离开当前的直播
				{
					// A missing reason defaults to 2. LEAVE_DJ_LEAVE leaves with no toast, the
					// offline and keep-alive reasons show that the live dropped, no-network shows
					// a network message, and any other value leaves without a toast.
					byte reason = intent.getByteExtra("reason", (byte)2);
					if(reason == ILiveDelegate.LEAVE_DJ_LEAVE)
					{
						showLeaveLiveTips(null);
					}
					else if(reason == ILiveDelegate.LEAVE_DJ_OFFLINE || reason == ILiveDelegate.LEAVE_KEEP_ALIVE_FAILED)
					{
						showLeaveLiveTips("直播已经断开了");
					}
					else if(reason == ILiveDelegate.LEAVE_NOT_ENTER_NET)
					{
						showLeaveLiveTips("网络不给力，进入直播失败");
					}

					// Dismisses the leaving dialog through mHandler and finishes.
					leaveTheLive();
					isDelegateDJ = false;
				}
				else if(intenAction.equalsIgnoreCase("showGiftAnim"))		// 礼物动画
				{
					// Gifts are animated only while this screen is on top.
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						handleGotGift(intent);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotFlowerInLive"))		// 无处理
				{

				}
				else if(intenAction.equalsIgnoreCase("switchToRock"))			// 切换到Rock
				{
					switchToRock();
				}
				else if(intenAction.equalsIgnoreCase("urgLeft"))
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						int left = intent.getIntExtra("left", 0);
						showUserRockGiftLeft(left);
					}
				}
				else if(intenAction.equalsIgnoreCase("abortLive"))
				{
					// A missing reason defaults to 0; each known kick or kill reason has its own
					// message and any other value reports a dropped live. The activity finishes
					// through handleAbortMessage.
					byte reason = intent.getByteExtra("reason", (byte)0);

					if(reason == ILiveDelegate.KICKOUT_BY_DJ)
					{
						handleAbortMessage("您已经被主持人踢出去了");
					}
					else if(reason == ILiveDelegate.KICKOUT_BY_ADMIN)
					{
						handleAbortMessage("您已经被管理员踢出去了");
					}
					else if(reason == ILiveDelegate.KILL_LIVE)
					{
						handleAbortMessage("主持人退出，直播结束！");
					}
					else
					{
						handleAbortMessage("直播已经断开了");
					}

					isDelegateDJ = false;
				}
				else if(intenAction.equalsIgnoreCase("liveExceptionMsg"))
				{
					String msg = intent.getStringExtra("msg");

					handleExceptionMsg(msg);
				}
				else if(intenAction.equalsIgnoreCase("handleDJExceptionMsg"))
				{
					String msg = intent.getStringExtra("msg");

					handleExceptionMsg(msg);
				}
				else if(intenAction.equalsIgnoreCase("handleDJPlayingItem"))				// 正在播放的项目
				{
					// Playing and caching items both update the room title; they differ only in
					// the music button icon.
					PlayListItem item = (PlayListItem)intent.getSerializableExtra("item");

					handlePlayingItem(item);
				}
				else if(intenAction.equalsIgnoreCase("handleDJCacheItem"))				// 缓存
				{
					PlayListItem item = (PlayListItem)intent.getSerializableExtra("item");

					handleCacheItem(item);
				}
				else if(intenAction.equalsIgnoreCase("pauseLiveWhenHeadsetPlugOut"))
				{
					// After a headset unplug, the music and mic buttons are resynced with the
					// mixer and the progress loop is restarted.
					setLivingState();
				}
				else if(intenAction.equalsIgnoreCase("refresh_advs"))				// 祝福的广告
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						showBlessAnimation();
					}
				}
				else if(intenAction.equalsIgnoreCase("showEquiment"))
				{
					String image = intent.getStringExtra("equipmentUrl");
					String nick = intent.getStringExtra("nick");  
					int eqid = intent.getIntExtra("eqid", 0);

					// An entrance effect plays only when an equipment image URL came with the
					// broadcast.
					if(image != null && image.length() > 0)
					{
						dryCar(eqid,image,nick);
					} 
				}
				else if(intenAction.equalsIgnoreCase("gotMicRequest"))			// 收到求麦
				{
					try
					{
						String userNick = intent.getStringExtra("user");

						Toast.makeText(mActivity, userNick +" 求麦", Toast.LENGTH_SHORT).show();

						// The green give-mic background signals a pending request; the engine flag
						// is cleared since the request is now shown.
						rl_giveLive.setBackgroundResource(R.drawable.ic_givemic_green_bg);

						LhbApplication.getInstance().getLiveEngine().setRequestMicNotProcessed(false);
					}
					catch(OutOfMemoryError e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
					catch (Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicGrantRes"))		// 连麦的结果
				{
					try
					{
						byte result = intent.getByteExtra("result", (byte)0);

						// Any nonzero result is a failed mic grant; its message extra is shown as
						// given.
						if(result != 0)		// 连麦失败了
						{
							String msg = intent.getStringExtra("msg");
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicAcceptance"))		// 连麦
				{
					try
					{
						boolean isAccepted = intent.getBooleanExtra("isAccepted", false);
						String nick = intent.getStringExtra("user");   
						// On acceptance the screen switches to the player for the accepting user's
						// live; the toast is made after switch2Player has already called finish.
						if(isAccepted)				// 连麦成功了
						{
							short micliveId = intent.getShortExtra("liveId", (short)0);
							String micimage = intent.getStringExtra("image");
							String micnick = intent.getStringExtra("user");
							int micuserId = intent.getIntExtra("userId", 0);

							switch2Player(true, micliveId, micimage, micnick, micuserId);				 

							Toast.makeText(mActivity, nick +" 接了麦", Toast.LENGTH_SHORT).show();
						}
						else  						// 没有接麦
						{			
							Toast.makeText(mActivity, nick +" 没有接麦", Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicReturnRes"))	// 连麦返回的结果
				{
					try
					{
						// When the mic comes back, the screen switches to the player as a plain
						// listener.
						switch2Player(false, (short)0, "", "", 0);
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicReturn"))		// 连麦返回相关
				{
					try
					{
						String nick = intent.getStringExtra("user");
						Toast.makeText(mActivity, "麦已经交还给DJ:"+nick, Toast.LENGTH_SHORT).show();

						// Status 7 is mapped back to 3 by processQuitLine when the mic returns.
						if(LhbApplication.getInstance().getLiveStatus() == 7)		// 连线中则退出连线
						{
							processQuitLine();
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("micTakenBack"))		// 从指定的用户上收回麦
				{
					try
					{
						String nick = intent.getStringExtra("user");
						int userId = intent.getIntExtra("userId", 0);
						Toast.makeText(mActivity, "麦已经交还给DJ:"+nick, Toast.LENGTH_SHORT).show();

						// The screen switches to the player only when the user whose mic was taken
						// back is someone other than the current user.
						if(LhbApplication.getInstance().getUserId() != userId)
						{
							switch2Player(false, (short)0, "", "", 0);
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMarriage"))			// 求婚的请求
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "求婚结果马上揭晓...", Toast.LENGTH_SHORT).show();

						final String url = intent.getStringExtra("url");
						final String msg = intent.getStringExtra("msg");
						// The delay extra is in seconds: 3 becomes 3000 ms before the certificate
						// appears.
						final int delay = intent.getIntExtra("delay", 0) * 1000;

						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								handleGotMarriage(url, msg);  
							}
						}, delay);
					}					
				}
				else if(intenAction.equalsIgnoreCase("gotLineRequest"))
				{
					Toast.makeText(LiveActivity.this, intent.getStringExtra("nick") + " 求连", Toast.LENGTH_SHORT).show();

					// Red text marks a waiting line request; dealLineRequest turns it white again.
					tv_linkLive.setTextColor(0xffff0000);
				}
				else if(intenAction.equalsIgnoreCase("quitLine"))				// 退出连接
				{
					processQuitLine();
				}
				else if(intenAction.equalsIgnoreCase("lineNetworkStateChanged"))		// 网络状态改变了
				{
					// Missing state defaults to -1; values that match none of the three constants
					// leave the background unchanged.
					byte stat = intent.getByteExtra("state", (byte)-1);
					if(stat == ILiveDelegate.NETWORKD_STATE_GOOD)		// 网络状态良好
					{
						rl_linkLive.setBackgroundResource(R.drawable.ic_link_green_bg);
					}
					else if(stat == ILiveDelegate.NETWORKD_STATE_NOTGOOD)		// 确定网络状态中....
					{
						rl_linkLive.setBackgroundResource(R.drawable.ic_link_yellow_bg);
					}
					else if(stat == ILiveDelegate.NETWORKD_STATE_BAD)
					{
						rl_linkLive.setBackgroundResource(R.drawable.ic_link_red_bg);						// 网络状态很差
					}
				}
				else if(intenAction.equalsIgnoreCase("setupLine"))				// 连接的成功
				{
					rl_linkLive.setBackgroundResource(R.drawable.ic_link_green_bg);
				}
				else if(intenAction.equalsIgnoreCase("dealLineRequest"))
				{
					tv_linkLive.setTextColor(0xffffffff);
				}
			}
			catch(Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	Runnable showLiveComment = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// The first comment creates the adapter and binds the whole list; after that each
				// call inflates only row 0 via addViewToFirst.
				if(simpleAdapter == null)
				{
					// Keys and ids pair by position: iv_avatar receives the portrait, the click
					// listener and the long-click listener, and tv_delete receives both its text
					// and its delete listener.
					simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
							new String[] { "headportrait", "commentusernickname", "createtime", "Content", "Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online","AvatarLongClickListener","propImg" },
							new int[] { R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment, R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete , R.id.tv_delete,R.id.online,R.id.iv_avatar,R.id.iv_car} ,R.layout.comment_list_item);
					try
					{
						// Any stale rows are removed before the adapter binds the full list, so
						// nothing is shown twice.
						list_comment.removeAllViews();
					} 
					catch (Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					} 

					list_comment.setAdapter(simpleAdapter); 
				}
				else 
				{
					// An empty adapter adds nothing.
					if(simpleAdapter.getCount() > 0)
					{
						addViewToFirst();
					}
				}
			}
			catch(Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	Runnable showSendedLiveComment = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if(simpleAdapter == null)
				{
					simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
							new String[] { "headportrait", "commentusernickname", "createtime", "Content", "Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online" ,"AvatarLongClickListener","propImg"},
							new int[] { R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment, R.id.iv_sex, R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete , R.id.tv_delete,R.id.online,R.id.iv_avatar,R.id.iv_car},R.layout.comment_list_item);

					try
					{
						list_comment.removeAllViews();
					} 
					catch (Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}

					list_comment.setAdapter(simpleAdapter);
					// Unlike showLiveComment, this version scrolls to the top of the list so the
					// sender sees their own comment.
					scrollview.smoothScrollTo(0, list_comment.getTop());
				}
				else
				{
					try
					{
						if(simpleAdapter != null)
						{
							// Row 0 is the newest comment because addLiveCommentData inserts at
							// index 0.
							View v = simpleAdapter.getView(0, null, null);
							v.setOnClickListener(list_comment.getOnclickListner());
							list_comment.addView(v,0);
							scrollview.smoothScrollTo(0, list_comment.getTop());

							// Keeps at most 25 rows: when the 26th arrives, the oldest map and the
							// view at index 25 are both removed.
							if(commentData.size()>25)//删除旧的评论
							{
								commentData.remove(commentData.size()-1);
								list_comment.removeView(25); 
							}     
						}   
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					} 
				}
			}
			catch(Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private AnimationDrawable animationDrawable = null;

	Runnable mUpdateVolumeTimer = new Runnable()
	{
		@Override
		public void run()
		{
			updateVolumeView();
		}
	};

	private Runnable mUpdateTimeTask = new Runnable()
	{
		@Override
		public void run()
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if(liveEng != null)
			{
				LiveAudioStreamer liveStreamer = liveEng.getAudioStreamer();
				if(liveStreamer != null)
				{
					currentTime = liveStreamer.getPassedMilliSeconds();

					// Redraws only when the position moved, so a paused streamer costs one
					// comparison per tick.
					if(preTime != currentTime)			// 播放进度不一样(播放了)
					{
						int duration = liveStreamer.getDurationInSecs();

						live_seekbar.setMax(duration);
						// The seek bar counts seconds: 95,300 ms gives progress 95, while TimeUtil
						// receives milliseconds for both labels.
						live_seekbar.setProgress((int)(currentTime/1000));
						tv_startTime.setText(TimeUtil.getTimeForint((int)currentTime));
						tv_totalTime.setText(TimeUtil.getTimeForint(duration * 1000));

						preTime = currentTime;
					}

					// Reposts itself while the engine and streamer exist, so it runs once a second
					// until one is gone or onDestroy removes it.
					mHandler.postDelayed(this, 1000);		// 每秒钟走一次
				}
			}
		}
	};

private Runnable blessAniPostProcessor = new Runnable()
{
	@Override
	public void run()
	{
		try
		{
			// The flag is cleared first so the showBlessAnimation call below is not blocked by it.
			blessIsRunning = false;
			if (titleViewAnimation != null)
			{
				titleViewAnimation.cancel();
			}			

			// A null bless array means nothing is queued, so the ticker hides; otherwise the next
			// batch starts.
			if (LhbApplication.getInstance().getAllBlessArray() == null)
			{
				ll_bless.setVisibility(View.GONE);
			} 
			else
			{
				showBlessAnimation();
			}
		}
		catch(Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}
};

	/**
	 * Second main-thread handler, used to time the entrance effects and VIP frames.
	 */
	private Handler mHelicopterHandler = new Handler();
    /**
     * Set by onDestroy under lock so the VIP loader thread breaks out of its loop after its next
     * wake-up; drawVipGeAnim resets it.
     */
    private boolean isInterupt = false;
    /**
     * Index of the VIP frame last decoded by the loader thread; displayVipGeAmin reads it to
     * decide whether to schedule another frame.
     */
    private int currentIndex = 0;
    /**
     * Monitor shared by the VIP loader thread, displayVipGeAmin and onDestroy for the wait and
     * notify hand-off.
     */
    private Object lock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.live_activity);
		mActivity = this;
		// The layout and mActivity are set before the base class's two-argument onCreate runs.
		super.onCreate(savedInstanceState, this);
		mParser = MessageParser.getInstance(mActivity);
		
		initView();
		initData();
		viewAction();
		// Statuses 0 and 3 are the ones switch2Player itself sets, so in those states this screen
		// hands over to the player at once.
		if (LhbApplication.getInstance().getLiveStatus() == 0
				|| LhbApplication.getInstance().getLiveStatus() == 3) {
			switch2Player(false, (short) 0, "", "", 0);
		}
	}

	private void initView() {
		radioImgSwitcher = (ImageSwitcher) findViewById(R.id.radioGallery);
		// The factory must be set before initImageSwitcher calls setImageResource, since the
		// switcher builds its two image views through makeView.
		radioImgSwitcher.setFactory(this);
		visitorGrid = (GridView) findViewById(R.id.visitorGallery);
		image_progressbar = (ProgressBar) findViewById(R.id.image_progressbar);
		initImageSwitcher();
		iv_menu = (ImageView) findViewById(R.id.iv_menu);
		et_comment = (EditText) findViewById(R.id.et_comment);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
		
		// Missing password extra becomes an empty string, which doInvitation treats as no
		// password.
		password = intent.hasExtra("password") ? intent
				.getStringExtra("password") : "";
				
		// Status 2 marks a delegate host: give-mic is replaced by return-mic, and the shorter menu
		// labels are used.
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
			// A mic request that arrived before this screen opened is shown here with the green
			// background and then marked as shown.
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
		// The volume bar is then sized to 5/12 of the screen width: 720 px gives 300 px.
		sb_volume = (SeekBar) findViewById(R.id.sb_volume);
		((RelativeLayout.LayoutParams) sb_volume.getLayoutParams()).width = LhbApplication
				.getInstance().getDisplayWidth() * 5 / 12;

		live_seekbar = (UndragableSeekBar) findViewById(R.id.live_seekbar);
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		tv_totalTime = (TextView) findViewById(R.id.tv_totalTime);
		
		inflater = LayoutInflater.from(this);
		// Status 1 gets the full host menu layout; every other status gets the delegate layout,
		// whose missing items are why viewAction null-checks several of them.
		if (LhbApplication.getInstance().getLiveStatus() == 1) {
			view = inflater.inflate(R.layout.djlive_popupmenu, null);
		} else {
			view = inflater.inflate(R.layout.delegatedjlive_popupmenu, null);
		}
		popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		x = getResources().getDimensionPixelSize(R.dimen.live_menu_margin);
		// y stacks the menu above the button: button height plus margin.
		y = iv_menu.getLayoutParams().height
				+ getResources().getDimensionPixelSize(R.dimen.live_menu_margin);

		ll_liveMarriage = (LinearLayout) view
				.findViewById(R.id.ll_liveMarriage);
		ll_liveRock = (LinearLayout) view
				.findViewById(R.id.ll_liveRock);
		ll_liveRockPK = (LinearLayout) view.findViewById(R.id.ll_liveRockPK);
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
		// liveInfo and radio are read only while living; otherwise both stay null and the else
		// branch below finishes the activity.
		if (LhbApplication.getInstance().isLiving()) {
			liveInfo = LhbApplication.getInstance().getLiveEngine()
					.getLiveInfo();
			radio = LhbApplication.getInstance().getLiveEngine()
					.getDJLivingRadio();
		}
		Intent intent = getIntent();
		if (null != intent) {
			// Only read when an intent exists; it defaults to false.
			isFirstCome = intent.getBooleanExtra("isFirstCome", false);
		}
		if (radio != null) {
			radioId = radio.getRadioId();
			mHandler.post(setAdapterRunnable);
		}
		if (liveInfo != null) {
			initLiveConfig();
			// 填充运营数据
			boolean showVisitor = false;
			LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine()
					.getSitAudiences();
			// Slots are copied over five indexes, and the grid is drawn only if at least one seat
			// is filled.
			if (liveUsers != null && liveUsers.length > 0) {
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

			// The link button is white unless status is 4 or 5 and the engine's radio is this one;
			// then it is green, yellow or red by the line network state.
			if ((LhbApplication.getInstance().getLiveStatus() != 5 && LhbApplication
					.getInstance().getLiveStatus() != 4)
					|| (radioId != LhbApplication.getInstance().getLiveEngine()
							.getDJLivingRadio().getRadioId())) {
				rl_linkLive.setBackgroundResource(R.drawable.ic_link_white_bg);
			} else {
				rl_linkLive.setBackgroundResource(R.drawable.ic_link_green_bg);
				if (LhbApplication.getInstance().getLiveEngine()
						.getLineNetworkStat() == ILiveDelegate.NETWORKD_STATE_NOTGOOD) {
					rl_linkLive
							.setBackgroundResource(R.drawable.ic_link_yellow_bg);
				} else if (LhbApplication.getInstance().getLiveEngine()
						.getLineNetworkStat() == ILiveDelegate.NETWORKD_STATE_BAD) {
					rl_linkLive.setBackgroundResource(R.drawable.ic_link_red_bg);
				}
			}

			// The emotion grid is set up only on this success branch.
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
			// The receiver is registered only on this branch; the failure branch below finishes
			// without registering it.
			registerReceiver(mReceiver, filter);
			// A launch already inside Rock goes straight to the shake screen.
			if (intent.getBooleanExtra("inRock", false)) {//是否是在摇一摇直播中
				switchToRock();
			}
		} else {
			// Not living or no live info: toast, clear the delegate flag and close.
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
		// The delegate menu layout may lack the gift, marriage and Rock items, so their listeners
		// are set only when found.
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

		ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();

		if (liveEng != null) {
			IAudioMixer mixer = liveEng.getLiveMixer();
			if (mixer != null) {
				// Effects are mixed in only while music plays or the mic records; otherwise a
				// paused toast is shown.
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
		// The menu closes whether or not the sound played.
		hidePopupMenu();
	}

	private void startMenuAnimation() {
		// Alternates on each call; hidePopupMenu calls it only when it really dismissed the menu,
		// keeping rotated in step with the menu state.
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
		try {
			// pos indexes EMOTION_TEXT directly; an out-of-range position throws and is only
			// logged.
			String emotion = LhbConstant.EMOTION_TEXT[pos];
			et_comment.append(emotion);
			// The emotion text is appended at the end and the cursor set to the current selection
			// start.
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
		// FrameLayout params, since ImageSwitcher is a FrameLayout subclass.
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	private void initImageSwitcher() {
		try {
			int screenWidth = LhbApplication.getInstance().getDisplayWidth();
			ViewGroup.LayoutParams galleryParam = radioImgSwitcher.getLayoutParams();
			// The switcher is made square, both sides equal to the screen width.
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

	public void selectRadioImageSwitcher() {
		try {

			// The spinner hides once slot 0 holds a downloaded Bitmap.
			if (radioImageMap.get(0) instanceof Bitmap) {
				image_progressbar.setVisibility(View.GONE);
			}
			Object obj = radioImageMap.get(imgSwither_index);
			if (obj instanceof Integer) {
				radioImgSwitcher.setImageResource(((Integer) obj).intValue());
			} else if (obj instanceof Bitmap) {
				radioImgSwitcher.setImageDrawable(new BitmapDrawable(
						(Bitmap) obj));

				// A single downloaded image is shown without animation and the timer is cancelled,
				// so rotation stops.
				if (radioImageMap.size() == 1) {
					radioImgSwitcher.setInAnimation(null);
					radioImgSwitcher.setOutAnimation(null);
					if (raidoImageTimer != null) {
						raidoImageTimer.cancel();
					}
					return;
				}
			}
			// Slots 1 to 4 use the animation at the same index; slot 0 and any slot of 5 or more
			// pick one at random. With the five loaded, slot 3 uses top_in.
			if (imgSwither_index < 5 && imgSwither_index > 0) {
				radioImgSwitcher.setInAnimation(animations.get(imgSwither_index));
			} else {
				if (animations.size() > 0) {
					Random r = new Random();
					int ans_index = r.nextInt(animations.size());
					radioImgSwitcher.setInAnimation(animations.get(ans_index));
				}
			}
			// Out animation is loaded once and reused afterwards.
			if (push_out_ans != null) {
				radioImgSwitcher.setOutAnimation(push_out_ans);
			} else {
				push_out_ans = AnimationUtils.loadAnimation(mActivity,
						R.anim.push_out);
				radioImgSwitcher.setOutAnimation(push_out_ans);
			}
			// Wraps after the last slot: with 3 slots the index runs 0, 1, 2, 0.
			if (imgSwither_index >= radioImageMap.size() - 1) {
				imgSwither_index = 0;
			} else {
				imgSwither_index++;
			}

		} catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	public void initRadioGalleryImages() {
		try {
			// No images: one placeholder slot, so the timer shows only ic_radio.
			if (radio == null || radio.getImages() == null
					|| radio.getImages().size() <= 0) {
				radioImageMap.put(0, resourceId[0]);
				radioImgSwitcher.setImageResource(resourceId[0]);
			} else {
				// One placeholder per image, so every slot exists before the loader fills it.
				for (int i = 0; i < radio.getImages().size(); i++) {
					radioImageMap.put(i, resourceId[0]);
				}
				// Animations and the spinner are set up only when there is more than one image.
				if (radioImageMap.size() > 1) {
					image_progressbar.setVisibility(View.VISIBLE);
					radioImgSwitcher.setInAnimation(AnimationUtils
							.loadAnimation(mActivity, R.anim.right_in));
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
					// The loader runs at background priority so it does not compete with the UI
					// thread.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

				try {
				
					Bitmap bmp = null;
					if (radioId == 0) {
						LhbApplication.getInstance().getTempRadioInfo()
								.getImages().get(0).getImageObject();
					} else {
						// Images are loaded in order; an error on one image is logged and the loop
						// moves to the next.
						if (radio.getImages() != null) {
							for (int i = 0; i < radio.getImages().size(); i++) {
								try {
									bmp = null;
									String url = null;
									if (radio.getImages().get(i)
											.getBigImageUrl() != null) {
										url = radio.getImages().get(i)
												.getBigImageUrl();
									} else {
										url = "";
									}
									// An empty URL leaves bmp null, so that slot keeps its
									// placeholder.
									if (url.length() > 0) {
										String fileName = ImageUtil
												.getLocalImagePath(url);
										File f = new File(fileName);
										// 判断图片是否存在，存在就从本地读取
										boolean result = false;
										// Local cache first; a file that fails to decode is
										// deleted and downloaded again, and if the download fails
										// the image is decoded straight from the network.
										if (f.exists()) {
											bmp = FileUtil.getLocalAlbumImg(
													fileName, 2);
										}
										if (bmp == null) {
											if (f.exists()) {
												f.delete();
											}

											result = ImageUtil
													.downloadFile(url);// 如果不存在则从网络上下载该图片

											if (result) {

												bmp = FileUtil.getLocalAlbumImg(
														fileName, 2);
											} else {
												bmp = FileUtil.getNetAlbumImg(
														url, 2);
											}
										}
									}
									// A decoded Bitmap replaces the placeholder, so the next
									// switch shows it.
									if (bmp != null) {
										radioImageMap.put(i, bmp);
									}
									// The first image is shown at once rather than waiting for the
									// timer.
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
													LogUtil.d(getClass()
															.getName(), "", e);
												}
											}
										});
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
									// A failed image hides the spinner even if later images still
									// load.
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
					}
					
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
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
		// The timer starts right away, before downloads finish, so placeholders rotate until
		// Bitmaps arrive.
		startMVTimer();
	}

	public void startMVTimer() {
		try {
			// Needs at least one slot; the timer and task are created only if missing, so a second
			// call does not schedule twice.
			if (radioImageMap.size() > 0) {

				if (raidoImageTimer == null) {
					raidoImageTimer = new Timer();
				}
				if (raidoImageTimerTask == null) {
					raidoImageTimerTask = new TimerTask() {
						@Override
						public void run() {
							try {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										selectRadioImageSwitcher();
									}
								});
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}
						}
					};
					// First run at once, then every MV_PLAYTIME_INTERVAL ms; the timer thread only
					// posts to mHandler so the switch happens on the UI thread.
					raidoImageTimer.schedule(raidoImageTimerTask, 0,
							LhbConstant.MV_PLAYTIME_INTERVAL);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 设置直播端评论
	 */
	private void showLiveCommentView(String nickname, String userId) {
		showCommentViews();

		// The bar still opens when no nickname is given; only the @ prefill is skipped.
		if (nickname == null || "".equals(nickname)) {
			return;
		}
		// Prefills "@nick " and puts the cursor after it: nick "ab" gives "@ab " with the cursor
		// at 4.
		String at = "@" + nickname + " ";
		et_comment.setText(at);
		et_comment.setSelection(at.length());

	}

	private void showCommentViews() {

		// Checks run in order: network, then radioId, then login; the first failure shows its
		// toast and the bar stays closed.
		if (LhbApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(),"没有网络，请在有网络的时候再试吧",
					Toast.LENGTH_SHORT).show();
		} else {
			if (radioId == 0) {
				Toast.makeText(getApplicationContext(), "当前的频道不能评论",
						Toast.LENGTH_SHORT).show();
			} else if (LhbApplication.getInstance().getCurrentUser() == null) {
				Toast.makeText(getApplicationContext(), "请先登录再评论吧",
						Toast.LENGTH_SHORT).show();
			} else {
				rl_comment_bar.setVisibility(View.VISIBLE);
				// Keyboard shown 100 ms after the bar becomes visible.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						et_comment.requestFocus();
						imm.showSoftInput(et_comment, 0);
					}
				}, 100);
			}
		}

	}

	private void checkKickOut(String nickname,final short liveId) {
		try {
			// The host's own live id is refused; any other id gets a confirm dialog before
			// kickOut.
			if (LhbApplication.getInstance().isLiving()&&liveId==LhbApplication.getInstance().getLiveEngine().getDjLiveId()) {
				Toast.makeText(getApplicationContext(), "不能把自己请出直播", Toast.LENGTH_SHORT).show();
			}else {
				AlertDialog.Builder  builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("你确定将‘"+nickname+"’请出直播？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						kickOut(liveId);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void kickOut(final short liveId) {
		if (LhbApplication.getInstance().isLiving()) {
			// The engine call runs on a background thread, only while living; failures are logged.
			Thread qkThread = new Thread() {
				public void run() {

					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}

					try {
						LhbApplication.getInstance().getLiveEngine().kickOut(liveId);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				};
			};
			qkThread.start();
		}
	}

	private void initLiveConfig() {
		try {

			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null) {
				IAudioMixer mixer = liveEng.getLiveMixer();
				if (mixer != null) {
					// An existing mixer sets the slider: volume 0.35 on max 100 gives 35.
					Double d = mixer.getBgMusicVolume() * sb_volume.getMax();
					sb_volume.setProgress(d.intValue());
				} else {
					// No mixer yet: audio is set up at volume 0.2, the slider moved to 20%, and
					// the first playlist track cached for playback.
					double initVolume = 0.2d;
					LhbApplication.getInstance().getLiveEngine().initDJAudio(initVolume);
					sb_volume.setProgress((int) (sb_volume.getMax() * initVolume));
					radio.getPlayList().select(0);
					liveEng.getAudioStreamer().cacheMusicAuto(radio.getPlayList().getSelectedTrack());//播放背景音乐
				}
			}
			// If anything above throws, this line is skipped and the limit keeps its default of
			// 30.
			msgLengthLimit  = liveInfo.getMsgLength();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 直播界面的更多按钮
	 */
	private void moreForLive() {
		try {
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(getApplicationContext(),"没有网络，请在有网络的时候再试吧",Toast.LENGTH_SHORT).show();
			} else {
				// A null or empty label set falls back to moreActionA.
				if (moreActions == null || moreActions.length == 0) {
					moreActions = moreActionA;
				}
				MMAlert.showAlert(mActivity, null, moreActions, null, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						// Index 0 ends the live and shows the leaving dialog, 1 shares the radio;
						// 2 and 3 depend on the label set in use.
						switch (whichButton) {
						case 0:
							// 结束直播
							ApplicationUtil.endCurrentLive();
							showLeavingTips();
							break;
						case 1:
							// 分享 
							ShareUtil.shareTheRadio(mActivity, radio);
							break;
						case 2:
							// 设置密码或邀请粉丝
							if (moreActions.length > 2) {
								// In set B, item 2 is the password label, so it opens settings; in
								// set A item 2 invites fans. Set C has two items, so 2 and 3 do
								// nothing.
								if (moreActions[2].endsWith(moreActionA[3])) {
									if (liveSettingDialog == null) {
										liveSettingDialog = new LiveSettingDialog(LiveActivity.this);
									}
									liveSettingDialog.setPassword(password);
									if (liveSettingDialog.isShowing()) {
										liveSettingDialog.dismiss();
									}
									liveSettingDialog.show();
								} else {
									doInvitation(password);
								}
							}
							break;
						case 3:
							// 设置密码

							if (moreActions.length > 3&& moreActions[3].endsWith(moreActionA[3])) {
								if (liveSettingDialog == null) {
									liveSettingDialog = new LiveSettingDialog(LiveActivity.this);
								}
								liveSettingDialog.setPassword(password);
								if (liveSettingDialog.isShowing()) {
									liveSettingDialog.dismiss();
								}
								liveSettingDialog.show();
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

	/**
	 * 结束退出直播
	 */
	private void showLeavingTips() {
		try {
			// Recreated if an earlier cancel nulled it.
			if (leavingDialog == null) {
				leavingDialog = new ProgressDialog(mActivity);
				leavingDialog.setMessage("正在离开直播中......");
			}
			if (leavingDialog != null&& !leavingDialog.isShowing()) {
				leavingDialog.show();
			}
			// Resetting to null makes the next menu open fall back to moreActionA.
			moreActions = null;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void recycleSitHeaders() {
		if (visitorData == null || visitorData.size() <= 0) {
			return;
		}
		for (int i = 0; i < visitorData.size(); i++) {
			// Bitmaps are recycled and drawables detached; URL strings and resource ids are left
			// as they are.
			Object o = visitorData.get(i).get("ivFriendImg");
			if (o instanceof Bitmap) {
				((Bitmap) o).recycle();
			} else if (o instanceof Drawable) {
				((Drawable) o).setCallback(null);
			}
			o = visitorData.get(i).get("propImg");
			if (o instanceof Bitmap) {
				((Bitmap) o).recycle();
			} else if (o instanceof Drawable) {
				((Drawable) o).setCallback(null);
			}
		}
		// Cleared last so the loop above sees every row.
		visitorData.clear();
	}

	@Override
	protected void onDestroy() {

		try {

			// The timer is cancelled before the references are dropped, stopping further image
			// switches.
			if (raidoImageTimer != null) {
				raidoImageTimer.cancel();
				raidoImageTimer = null;
			}
			if (raidoImageTimerTask != null) {
				raidoImageTimerTask = null;
			}
			// The loader thread is interrupted only if it is still running.
			if (downloadMVImgThread != null && downloadMVImgThread.isAlive()) {
				try {
					downloadMVImgThread.interrupt();
					downloadMVImgThread = null;
				} catch (Exception e) {
				}
			}
			if (startVoteDialog != null && startVoteDialog.isShowing()) {
				startVoteDialog.dismiss();
			}
			if (liveSettingDialog != null && liveSettingDialog.isShowing()) {
				liveSettingDialog.dismiss();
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

				if (visitorDapter != null) {
					visitorDapter.release();
					visitorDapter = null;
				}
				if (adapter != null) {
					adapter.release();
					adapter = null;
				}
				if (animTimer != null) {
					animTimer.cancel();
					animTimer = null;
				}
				if (animTimerTask != null) {
					animTimerTask = null;
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

			// Seat images are recycled before visitorData is nulled, since recycleSitHeaders reads
			// it.
			recycleSitHeaders();
			visitorData = null;

			
			// Each Bitmap slot is recycled; placeholder ids need nothing.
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

			if (animations != null) {
				animations = null;
			}

			if (radioImgSwitcher != null) {
				radioImgSwitcher.clearAnimation();
				radioImgSwitcher = null;
			}
			if (iv_playBgMusic != null) {
				iv_playBgMusic.destroyDrawingCache();
			}


			if (visitorDapter != null) {
				visitorDapter = null;
			}
			// Drawables under the root layout are unbound through the application helper.
			View view = findViewById(R.id.rl_player_root);
			LhbApplication.getInstance().unbindDrawables(view);
			if (leavingDialog != null) {
				leavingDialog.cancel();
				leavingDialog = null;
			}
			// Both self-reposting loops are removed so they stop touching views after destroy.
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.removeCallbacks(mUpdateVolumeTimer);

			unregisterReceiver(mReceiver);

			// Wakes the VIP loader if it is waiting; both steps happen under lock, so the woken
			// thread reads isInterupt as true once it gets the lock back and leaves its loop.
			synchronized (lock) {
				currentFrame = nextFrame;
				try {
					lock.notify();
					isInterupt = true;
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

		// Called last, after all cleanup.
		super.onDestroy();

	}

	private void dismissLeavingTips() {
		// Posted so it runs on the UI thread whatever thread calls it.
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

	private void leaveTheLive() {
		dismissLeavingTips();
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// 响应返回键事件
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			// Back closes the comment bar first, then the menu, and only then asks to leave; other
			// keys go to the default handling.
			if (rl_comment_bar.getVisibility() == View.VISIBLE) {
				hideCommentBar();
			}else if(popMenu != null && popMenu.isShowing()){
				hidePopupMenu();
			}else{
				checkLeavingLive();
			}
		}else{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**验证是否离开当前直播*/
	private void checkLeavingLive(){
		try {
			// Confirmation dialog: the positive button ends the current live and shows the leaving
			// dialog, the negative button does nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("\u63d0\u793a");
			builder.setMessage("\u662f\u5426\u8981\u79bb\u5f00\u5f53\u524d\u7684\u76f4\u64ad\uff1f");
			builder.setPositiveButton("\u662f",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ApplicationUtil.endCurrentLive();
					showLeavingTips();
				}
			});
			builder.setNegativeButton("\u5426",
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){

				}
			});
			builder.show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**处理异常消息*/
	private void handleExceptionMsg(final String msg){
		// Empty or null messages show nothing.
		if (msg != null && !"".equals(msg)) {
			mHandler.post(new Runnable(){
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

	/**处理正在缓冲的项目*/
	private void handleCacheItem(PlayListItem item){
		if (item != null) {
			updatePlayingTitle(item.getTitle());
			// Buffering icon while the track caches; handlePlayingItem switches to the pause icon.
			setBgMusicState(R.drawable.ic_live_buffering);
		}
	}

	private void setBgMusicState(final int imgResId){
		try {
			iv_playBgMusic.setImageResource(imgResId);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}catch(OutOfMemoryError e){
			// On OutOfMemoryError a GC is requested and the icon is left unchanged.
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**处理当前播放的项目*/
	private void handlePlayingItem(PlayListItem item){
		if (item != null) {
			updatePlayingTitle(item.getTitle());
			setBgMusicState(R.drawable.ic_live_pause_normal);
		}
	}

	private void updatePlayingTitle(final String title){
		// The track title replaces the room title in the top bar.
		if (title != null) {
			mHandler.post(new Runnable(){
				public void run(){
					tv_midTitle.setText(title);
				}
			});
		}
	}

	/**隐藏评论栏*/
	private void hideCommentBar(){
		try {
			// The draft is cleared before the keyboard and panels hide.
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**处理退出排队*/
	private void processQuitLine(){
		rl_linkLive.setBackgroundResource(R.drawable.ic_link_white_bg);
		// Maps each line status back to its base: 6 to 0, 5 to 2, 4 to 1, 7 to 3; any other status
		// is left unchanged.
		if (LhbApplication.getInstance().getLiveStatus() == 6) {
			LhbApplication.getInstance().setLiveStatus((byte) 0);
		}else if (LhbApplication.getInstance().getLiveStatus() == 5) {
			LhbApplication.getInstance().setLiveStatus((byte) 2);
		}else if (LhbApplication.getInstance().getLiveStatus() == 4) {
			LhbApplication.getInstance().setLiveStatus((byte) 1);
		}else if (LhbApplication.getInstance().getLiveStatus() == 7) {
			LhbApplication.getInstance().setLiveStatus((byte) 3);
		}
	}

	private void handleGotMarriage(final String url,final String msg) {
		// isCertRunning keeps one certificate at a time; calls during a run are dropped, not
		// queued.
		if(isCertRunning) return;
		isCertRunning = true;
		if(iv_cert == null)
			iv_cert = (ImageView) findViewById(R.id.iv_cert);
		new Thread() {
			public void run() {
				try {
					// Loaded at 300 by 300 on a background thread, then shown 100 ms later on the
					// UI thread.
					final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(url, 300, 300);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							try {
								// A failed load ends the run at once so the next certificate can
								// show.
								if (drawable == null) {
									stopCertRunning();
								} else {
									iv_cert.setImageDrawable(drawable);
									iv_cert.setVisibility(View.VISIBLE);
									if(iv_cert != null){
										if (iv_cert.getAnimation() != null) {
											iv_cert.clearAnimation();
										}
									}
									// fillAfter keeps the certificate in its final position until
									// stopCertRunning hides it.
									AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(LiveActivity.this, R.anim.cert_in);
									set.setFillAfter(true);
									iv_cert.setAnimation(set);
									set.start();
									// The certificate stays 6 s, then hides and shows the result
									// message.
									mHandler.postDelayed(new Runnable() {
										public void run() {
											stopCertRunning();
											Toast.makeText(LiveActivity.this, msg, Toast.LENGTH_SHORT).show();
										}
									}, 6000);
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}catch(OutOfMemoryError e){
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
	/**停止证书相关动画**/
	public void stopCertRunning() {
		try {
			if(iv_cert != null){
				if (iv_cert.getAnimation() != null) {
					iv_cert.clearAnimation();
				}
				if(iv_cert.getDrawable() != null){
					(iv_cert.getDrawable()).setCallback(null);
					iv_cert.setBackgroundDrawable(null);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The flag is cleared in finally so a failed cleanup cannot block later certificates.
			isCertRunning = false;
			if(iv_cert != null)
				iv_cert.setVisibility(View.GONE);
		}
	}

	/**切换到听收听直播下*/
	private void switch2Player(boolean isDJ,short liveId,String url ,String djName,int djId){
		// Unregistering is wrapped because the receiver may not be registered; any error is
		// ignored.
		try{unregisterReceiver(mReceiver);}catch(Exception e){}
		isDelegateDJ = false;
		// finish only marks the activity to close; the player is still started below.
		finish();
		Intent intent = new Intent();
		// As host of a delegated live, status becomes 3 and the host's id, image and nick are
		// passed; otherwise status becomes 0.
		if (isDJ) {
			intent.putExtra("isDJ","1");
			LhbApplication.getInstance().setLiveStatus((byte) 3);
			intent.putExtra("liveId", liveId+"");
			intent.putExtra("image", url);
			intent.putExtra("nick", djName);
			intent.putExtra("deleUserId", djId);
		}else{
			LhbApplication.getInstance().setLiveStatus((byte) 0);
		}
		intent.setClass(mActivity, LhbPlayerActivity.class);
		// radioId goes as a string, so the player receives the same room.
		intent.putExtra("radioId", radioId+"");
		startActivity(intent);
	}
	/**处理取消直播*/
	private void handleAbortMessage(final String cause){
		// Posted so the toast and finish run on the UI thread.
		mHandler.post(new Runnable(){
			public void run() {
				try {
					Toast.makeText(mActivity, cause, Toast.LENGTH_SHORT).show();
					isDelegateDJ = false;
					finish();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}
	/**显示剩余时间*/
	private void showLeftTime(final int liveLeftTime){
		mHandler.post(new Runnable(){
			public void run() {
				try {
					// Warning toasts appear at exactly 10 and 5 seconds left; other values only
					// update the label.
					if(liveLeftTime == 10 || liveLeftTime == 5){
						Toast.makeText(mActivity,"直播快要结束了", Toast.LENGTH_SHORT).show();
					}
					// Seconds are converted to ms for TimeUtil: 125 becomes 125000; zero or
					// negative shows 00:00.
					if (liveLeftTime > 0) {
						tv_leftTime.setText(TimeUtil.getTimeForint(liveLeftTime*1000));
					}else{
						tv_leftTime.setText("00:00");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}
	/**显示收听人数*/
	private void showAudienceCount(final int count){
		mHandler.post(new Runnable(){
			public void run() {
				try {
					// Zero or negative counts show 0.
					if (count > 0) {
						tv_liveListener.setText(String.valueOf(count));
					}else{
						tv_liveListener.setText("0");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}
	/**显示剩余火箭数量**/
	private void showUserRockGiftLeft(final int rGiftLeft){
		mHandler.post(new Runnable(){
			public void run() {
				try {
					// Negative counts also show 0.
					tv_rGiftLeft.setText((rGiftLeft > 0 ? String.valueOf(rGiftLeft) : "0"));
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**添加讨论**/
	private synchronized void addLiveCommentData(Intent i,HashMap<String, Object> map){
		// Synchronized on the activity together with addLiveComment and putLiveCommentAndShow, so
		// their changes to commentData do not interleave.
		if (i != null) {
			try {
				String cNickname = (String) map.get("nickname");
				String commentUserId = map.get("commentuserid") + "";
				String msg = (String) map.get("text");
				msg = mParser.parseEmotion(msg);

				// msgType picks the styling: 1 hides the nick and colours the text brown when
				// propId is above 1000, blue otherwise; 4 hides the nick and uses orange; 2 and 3
				// keep the nick with orange text; any other type is plain.
				byte msgType = i.getByteExtra("msgType", (byte) 0);
				// Each row carries its own listeners, which the adapter binds to the avatar and
				// comment views.
				map.put("iv_avatar", new AvatarClickListener(map));
				// The long-press kick listener is left off for a delegate host.
				if(!isDelegateDJ)
					map.put("AvatarLongClickListener", new AvatarLongClickListener(map));
				map.put("ll_comment", new ShowCommentListener(commentUserId, cNickname));
				// A missing or empty prop image becomes "gone".
				if (map.get("propImg") == null
						|| (map.get("propImg") + "").length() == 0) {
					map.put("propImg", "gone");
				}
				if (msgType == 1) {
					map.put("commentusernickname", "[visibility:]gone");
					CharSequence html = mParser.parseHtmlMessage(msg);
					SpannableStringBuilder ss = new SpannableStringBuilder(html);
					short propId = 0;
					// propId must be a Short here; any other type throws and the comment is
					// dropped after logging.
					if(map.containsKey("propId")){
						propId = (Short) map.get("propId");
					}
					if(propId>1000){
						ss.setSpan(LhbConstant.BROWN_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else{
						ss.setSpan(LhbConstant.BLUE_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					map.put("Content", ss);
				}else if(msgType == 4){
					map.put("commentusernickname", "[visibility:]gone");
					CharSequence html = mParser.parseHtmlMessage(msg);
					SpannableStringBuilder ss = new SpannableStringBuilder(html);
					ss.setSpan(LhbConstant.ORANGE_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					map.put("Content", ss);
				} else {
					map.put("commentusernickname", mParser.parseHtmlMessage(cNickname));
					if (msgType == 3 || msgType == 2) {
						CharSequence html = mParser.parseHtmlMessage(msg);
						SpannableStringBuilder ss = new SpannableStringBuilder(html);
						ss.setSpan(LhbConstant.ORANGE_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("Content", ss);
					} else {
						map.put("Content",mParser.parseHtmlMessage(msg));	
					}
				}
				if (map != null) {
					boolean isSendComment = i.getBooleanExtra("sendComment",false);
					// Newest first at index 0, matching the row that addViewToFirst and
					// showSendedLiveComment inflate.
					commentData.add(0, map);
					// The user's own comments scroll the list to the top; others are only
					// prepended.
					if(isSendComment)
						mHandler.post(showSendedLiveComment);
					else
						mHandler.post(showLiveComment);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**更新讨论信息**/
	private void addViewToFirst(){
		try {
			if (simpleAdapter != null) {
				// Only row 0 is inflated; older rows stay as they are.
				View v = simpleAdapter.getView(0, null, null);
				v.setOnClickListener(list_comment.getOnclickListner());
				list_comment.addView(v, 0);
				// Trims to 25, like showSendedLiveComment.
				if(commentData.size() > 25){
					commentData.remove(commentData.size() - 1);
					list_comment.removeView(25);
				}
			}	
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;
		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}
		@Override
		public void onClick(View v) {
			try {
				Intent mIntent = new Intent();
				// A missing id, or the text "null", falls back to user id "1".
				if(map.get("commentuserid") != null && !map.get("commentuserid").equals("null"))
					mIntent.putExtra("userId", (map.get("commentuserid") + ""));
				else
					mIntent.putExtra("userId", "1");
				mIntent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(mIntent);
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}

	class AvatarLongClickListener implements View.OnLongClickListener{
		private HashMap<String, Object> map;
		public AvatarLongClickListener(HashMap<String, Object> map) {
			this.map = map;
		}
		@Override
		public boolean onLongClick(View v) {
			String commentUserNickname = (String) map.get("nickname");
			// liveId must be stored as a Short, or the long press throws.
			short liveId = (Short) map.get("liveId");//踢人
			boolean ret = false;
			// Only a host who is DJ-living can kick; returning true consumes the long press only
			// in that case.
			if(LhbApplication.getInstance().isDJLiving()){
				ret = true;
				checkKickOut(commentUserNickname,liveId);
			}
			return ret;
		}
	}

	/**重新改变播放时的动画**/
	public void comtinueChange() {
		try {
			animationDrawable = null;
			// The frames come from the view's background; a null background just hides the view.
			animationDrawable = (AnimationDrawable) iv_moveImages.getBackground();		
			if(animationDrawable!=null){
				// Plays once; the view hides when the summed frame time has passed.
				animationDrawable.setOneShot(true);
				int duration = 0;
				for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
					duration += animationDrawable.getDuration(i);
				}
				// Frames of 100, 100 and 200 ms give a 400 ms hide delay.
				mHandler.postDelayed(new Runnable() {				
					public void run() {
						if(animationDrawable != null)
							animationDrawable.setCallback(null);
						animationDrawable = null;
						iv_moveImages.clearAnimation();
						iv_moveImages.setVisibility(View.GONE);
					}
				}, duration);
				// Started after the hide is scheduled.
				animationDrawable.start();
			}else{
				iv_moveImages.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if(animationDrawable != null)
				animationDrawable.stop();
			if (animationDrawable != null)
				animationDrawable.setCallback(null);
			iv_moveImages.clearAnimation();
			iv_moveImages.setVisibility(View.GONE);
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**显示礼物动画**/
	private void showGiftAnim(final Bitmap bmp){
		try {
			// Loaded once per gift; hideAndReleaseGiftAnim drops it afterwards.
			if (giftAnimDrawable == null ) {
				giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
			}
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the partly loaded drawable is released and the null check below
			// ends the run.
			try {
				LogUtil.d(getClass().getName(), "", e);
				if(giftAnimDrawable != null){
					giftAnimDrawable.setCallback(null);
					giftAnimDrawable = null;
				}
			} catch (Exception e2) {
				LogUtil.d(getClass().getName(), "", e2);
				isAnimShowing = false;
				return;
			}catch(OutOfMemoryError e4){
				LogUtil.e("", "", e4);
				isAnimShowing = false;
				return;
			}
		} catch (Exception e) {
			try {
				LogUtil.d(getClass().getName(), "", e);
			} catch (Exception e2) {
				LogUtil.d(getClass().getName(), "", e2);
				isAnimShowing = false;
				return;
			}catch(OutOfMemoryError e4){
				LogUtil.e("", "", e4);
				isAnimShowing = false;
				return;
			}
		}
		try {
			// No drawable means no animation; the flag is cleared so the next gift can try.
			if (giftAnimDrawable == null) {
				isAnimShowing = false;
				return;
			}else
				isAnimShowing = true;
			// The box is 5/6 of the screen wide and 7/10 of that high: 720 px gives 600 by 420.
			int width = LhbApplication.getInstance().getDisplayWidth() * 5 / 6;
			int height = width * 7 / 10;
			rl_giftAnim.getLayoutParams().width = width;
			rl_giftAnim.getLayoutParams().height = height;
			rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
			rl_giftAnim.setVisibility(View.VISIBLE);

			// One shot, so the frames stop on the last one until hidden.
			giftAnimDrawable.setOneShot(true);
			giftAnimDrawable.start();
			int duration = 0;
			for (int i = 0; i < giftAnimDrawable.getNumberOfFrames(); i++) {
				duration += giftAnimDrawable.getDuration(i);
			}
			// The gift image appears 1 s into the animation.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					iv_giftAnim.setImageBitmap(bmp);
				}
			}, 1000);
			// The total frame time decides when the box hides and releases.
			mHandler.postDelayed(new Runnable() {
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
	/**隐藏并释放礼物动画**/
	private void hideAndReleaseGiftAnim() {
		try {
			rl_giftAnim.setVisibility(View.GONE);
			// The drawable is released so the next gift loads a fresh one.
			if(giftAnimDrawable != null){
				giftAnimDrawable.setCallback(null);
				giftAnimDrawable = null;
			}

			if(iv_giftAnim.getDrawable() !=  null){
				iv_giftAnim.getDrawable().setCallback(null);
				iv_giftAnim.setImageDrawable(null);
			}
			rl_giftAnim.clearAnimation();
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
		isAnimShowing = false;
	}

	/**收到礼物**/
	private void handleGotGift(Intent intent){
		// Gifts arriving while one plays are ignored, not queued.
		if (!isAnimShowing) {
			String url = intent.getStringExtra("imgUrl");
			// Only URLs containing "http" are looked up, and only in the local cache; an uncached
			// image shows nothing.
			if (url != null && url.contains("http")) {
				BitmapDrawable drawable = MyImageLoader.getInstance().getBitmapFromLocal(url);
				if(drawable != null){
					Bitmap bmp = drawable.getBitmap();
					// Sent through mHandler so showGiftAnim runs on the UI thread.
					Message msg = new Message();
					msg.what = SHOW_GIFT_ANIM;
					msg.obj = bmp;
					mHandler.sendMessage(msg);
				}
			}
		}

	}
	/**显示离开直播提示信息**/
	private void showLeaveLiveTips(final String msg){
		// Null or empty shows nothing, which is how a host's own leave stays silent.
		if (msg != null && msg.length() > 0) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			});
		}
	}

	/**切换到摇一摇**/
	private void switchToRock(){
		// Runs only when this screen is on top.
		if (ScreenManager.getScreenManager().getCurrentActivity() == this) {
			Intent intent = new Intent();
			intent.putExtra("msgLengthLimit", msgLengthLimit);
			// The first_start_shake setting chooses the shake screen; without it the guide opens
			// instead.
			if(LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("first_start_shake")){
				intent.setClass(mActivity, ShakeActivity.class);
			}else{
				intent.setClass(mActivity, ShakeGuideActivity.class);
			}
			// CLEAR_TOP clears the activities above an existing instance of the target.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private void updateVolumeView()
	{
		try
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null)
			{
				IAudioMixer mixer = liveEng.getLiveMixer();
				// Throws if the engine has no mixer; the exception is caught and logged.
				boolean recording = mixer.isReocrding();

				if (recording)
				{

					int vValue = mixer.getMICVolume();
					// The meter index is clamped: a value of 12 with 10 images shows index 9.
					if (vValue >= LhbConstant.MIC_VOLUME.length)
					{
						vValue = LhbConstant.MIC_VOLUME.length - 1;
					}
					iv_volume.setImageResource(LhbConstant.MIC_VOLUME[vValue]);

					// Reposts every 250 ms only while recording, so the loop ends by itself when
					// recording stops.
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
				}
				else
				{
					iv_volume.setImageResource(R.drawable.mic_notstart);
				}
			}
			else
			{
				iv_volume.setImageResource(R.drawable.mic_notstart);
			}

		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void doLiveComment()
	{
		try
		{
			// Trimmed text is used, so whitespace-only input is treated as empty.
			final String content = et_comment.getText().toString().trim();
			if (content != null && content.length() > 0)
			{
				// Too many emotions is checked first; then length is measured in GBK bytes against
				// twice the limit, so a limit of 30 allows 30 Chinese characters or 60 ASCII
				// letters.
				if(ParseMsgUtil.isEmotionOverFlow(content))
				{
					Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT).show();	
				}
				else if (content.getBytes("gbk").length > msgLengthLimit * 2)
				{
					Toast.makeText(getApplicationContext(), "文字不能超过" + msgLengthLimit + "个汉字或" + msgLengthLimit * 2 + "个英文字符，请重新输入", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The bar hides and the saved draft is dropped before sending starts.
					hideLiveCommentBar();
					LhbApplication.getInstance().setSendingContent(null);
					// Sending and the local echo run on a background thread.
					new Thread()
					{
						public void run()
						{
							try
							{
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
							}
							catch (Exception e)
							{
								LogUtil.d(getClass().getName(), "", e);
							}

							// The text is sent and the time stored only while living.
							if (LhbApplication.getInstance().isLiving())
							{
								try
								{
									LhbApplication.getInstance().getLiveEngine().sendText(content);
								}
								catch (Exception e)
								{
									LogUtil.d(getClass().getName(), "", e);
								}
								LhbApplication.getInstance().getDatabaseInterface().addSetting("lastLiveComentTime", System.currentTimeMillis());
							}
							// Builds the current user's LiveUser for the local echo of the
							// comment.
							LiveUser liveUser = new LiveUser();
							User user = LhbApplication.getInstance().getCurrentUser();
							liveUser.setNick(user.getNickName());
							liveUser.setUserId(user.getUserId());
							liveUser.setPortraitUrl(user.getImage());
							liveUser.setSex(user.getSex());
							liveUser.setPropId(Short.valueOf(user.getEquipmentId() + ""));
							if (LhbApplication.getInstance().isLiving())
							{
								liveUser.setLiveId(LhbApplication.getInstance().getLiveEngine().getLiveId());
							}
							// Added with sendComment true, so the row shows through
							// showSendedLiveComment and the list scrolls to it.
							LhbApplication.getInstance().addLiveCommentData(System.currentTimeMillis(), content, liveUser, true, (byte) 0);
						}
					}.start();
				}
			}
			else
				Toast.makeText(getApplicationContext(), "评论的内容不能为空", Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void hideLiveCommentBar()
	{
		try
		{
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);

			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public void startDryCar()
	{
		try
		{
			// Looks up the current user's equipment and plays its entrance effect; a null result
			// plays nothing.
			int propId = LhbApplication.getInstance().getCurrentUser().getEquipmentId();
			int userId = LhbApplication.getInstance().getUserId();
			Equipment eq = LhbApplication.getInstance().getUserApi().queryEquipmentById(propId + "", userId);
			if (eq != null)
			{
				dryCar(eq.getId(), eq.getImage(), LhbApplication.getInstance().getCurrentUser().getNickName());
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void doInvitation(String pwd)// 广播邀请
	{
		try
		{
			// The password is appended to the invitation text only when it is not empty.
			String content = "我正在主持直播，邀请你参与！";
			if (pwd != null && pwd.length() > 0)
			{
				content = "我正在主持直播，邀请你参与！直播频道密码为：" + pwd;
			}
			// Extended field joins radio id, title, creator, content, sender id, sender nick,
			// radioId and big image URL with "_~-", URL-encoding the text fields.
			StringBuilder sb = new StringBuilder();
			sb.append(radio.getRadioId()).append("_~-").append(URLEncoder.encode(radio.getTitle())).append("_~-").append(URLEncoder.encode(radio.getCreatorName())).append("_~-").append(URLEncoder.encode(content))
					.append("_~-").append(LhbApplication.getInstance().getUserId()).append("_~-").append(URLEncoder.encode(LhbApplication.getInstance().getNickName()));
			sb.append("_~-").append(radioId);
			sb.append("_~-").append(URLEncoder.encode(radio.getBigImageUrl()));

			// MsgType 13 with ToUserId 0; content is URL-encoded.
			String param = "FromUserId=" + LhbApplication.getInstance().getUserId() + "&ToUserId=0" + "&Content=" + URLEncoder.encode(content) + "&MsgType=13" + "&Extended=" + sb.toString();

			handleSendingMessage(param);
			// After inviting, set B removes the invite item from the menu.
			moreActions = moreActionB;
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void handleSendingMessage(String param)
	{
		try
		{
			// Relative command URL sent through AsyncHttpRequest; success and failure are not
			// reported to the user.
			String url = "auth.do?cmd=sentMessage&" + param;
			AsyncHttpRequest.get(url, null, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(String arg0)
				{

				}

				@Override
				public void onFailure(Throwable arg0, String arg1)
				{
					super.onFailure(arg0, arg1);
				}
			});
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void setLivingState()
	{
		try
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null)
			{
				IAudioMixer mixer = liveEng.getLiveMixer();
				if (mixer != null)
				{
					// Syncs the music button with the mixer: pause icon while playing, play icon
					// otherwise.
					if (mixer.isPlaying())
					{
						// 背景音乐按钮由暂停变为播放
						iv_playBgMusic.setImageResource(R.drawable.ic_live_pause_normal);
					}
					else
					{
						// 背景音乐按钮由播放变为暂停
						iv_playBgMusic.setImageResource(R.drawable.live_start_play);
					}

					// While recording, the meter starts at its first image; updateVolumeView is
					// not started from here.
					if (mixer.isReocrding())
					{
						iv_volume.setImageResource(LhbConstant.MIC_VOLUME[0]);
					}
					else
					{
						iv_volume.setImageResource(R.drawable.mic_notstart);
					}

					// Starts the progress loop 200 ms later.
					mHandler.postDelayed(mUpdateTimeTask, 200);
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	private void resumeLiveComment()
	{
		try
		{
			// Cached live comments from LiveUtil; null means none.
			final HashMap<String, Object>[] list = LiveUtil.getLiveDatas();
			if (list != null)
			{
				// Up to 30 are processed on the calling thread; longer lists go to a background
				// thread.
				if (list.length <= 30)
				{
					putLiveCommentAndShow(list);
				}
				else
				{
					new Thread()
					{
						public void run()
						{
							putLiveCommentAndShow(list);
						}
					}.start();
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private synchronized void putLiveCommentAndShow(HashMap<String, Object>[] list)
	{
		try
		{
			// Null entries in the array are skipped.
			for (int i = 0; i < list.length; i++)
			{
				HashMap<String, Object> map = list[i];
				if (map != null)
				{
					String nick = (String) map.get("nickname");
					String userId = map.get("commentuserid") + "";
					// The long-press kick listener is added only when not a delegate host, as in
					// addLiveCommentData.
					if(!isDelegateDJ)
					{
						map.put("AvatarLongClickListener", new AvatarLongClickListener(map));
					}
					map.put("iv_avatar", new AvatarClickListener(map));
					map.put("ll_comment", new ShowCommentListener(userId, nick));

					// Recreated if onDestroy already nulled it.
					if (commentData == null)
					{
						commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
					}
					// Cached comments are appended in array order, while live ones are inserted at
					// index 0.
					commentData.add(map);
				}
			}
			// One post for the whole batch.
			mHandler.post(showLiveComment);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	protected void onResume()
	{
		try
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null)
			{
				RadioInfo rinfo = liveEng.getDJLivingRadio();
				// Only when the engine's radio is this room: the engine is told it is in front,
				// buttons are resynced and blessings resume.
				if (rinfo.getRadioId() == radio.getRadioId())
				{
					liveEng.liveComeToFront();
					setLivingState();
					showBlessAnimation();
				}
			}
			// Status 0 means no live role, so the screen hands over to the player.
			if (LhbApplication.getInstance().getLiveStatus() == 0)
				switch2Player(false, (short) 0, "", "", 0);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}

		super.onResume();
	}

	protected void onPause()
	{
		// The menu closes before the activity pauses.
		hidePopupMenu();
		super.onPause();
	}

	private void showPopupMenu()
	{
		try
		{
			startMenuAnimation();

			// Shown at the bottom-right with the margins computed in initView.
			popMenu.showAtLocation(iv_menu, Gravity.BOTTOM | Gravity.RIGHT, x, y);

		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void hidePopupMenu()
	{
		try
		{
			// The button turns back only when the menu was actually showing.
			if (popMenu != null && popMenu.isShowing())
			{
				popMenu.dismiss();
				startMenuAnimation();
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	protected void onStop()
	{
		// The bless ticker and car effect stop when the screen is no longer visible.
		stopBlessAnimation();
		stopCarRunning();
		super.onStop();
	}

	public void stopBlessAnimation()
	{
		try
		{
			// Clearing the flag lets the next showBlessAnimation start at once.
			blessIsRunning = false;
			if (titleViewAnimation != null)
			{
				titleViewAnimation.cancel();
			}
			if (ll_bless != null)
			{
				ll_bless.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public synchronized void showBlessAnimation()
	{
		try
		{
			// A running ticker blocks new batches until blessAniPostProcessor runs.
			if (blessIsRunning)// 正在播放祝福动画
			{
				return;
			}

			// Only while on top; otherwise queued blessings stay in the application.
			if (!ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
			{
				return;
			}

			if (ll_bless == null)
			{
				ll_bless = (HorizontalScrollView) findViewById(R.id.ll_bless);
			}
			
			// Takes and clears the queued blessings, so each one is shown once.
			ArrayList<String> blessArray = LhbApplication.getInstance().getAllBlessArrayAndClear();

			if (blessArray != null && blessArray.size() != 0)
			{
			}
			else
			{
				ll_bless.setVisibility(View.GONE);
				return;
			}

			// Set only once there is text to show.
			blessIsRunning = true;
			
			final int width = LhbApplication.getInstance().getDisplayWidth();
			
			if (tv_bless == null)
			{
				tv_bless = (TextView) findViewById(R.id.tv_bless);
			}
			ll_bless.setVisibility(View.VISIBLE);
			
			StringBuilder sb = new StringBuilder();
			// Blessings are joined with five full-width spaces between them, and none after the
			// last.
			int loop = blessArray.size()-1;
			for (int i = 0; i <= loop; i++)
			{
				sb.append(blessArray.get(i));
				if (i < loop)
					sb.append("\u3000\u3000\u3000\u3000\u3000");
			}

			tv_bless.setText(sb.toString());
			
			// measure(0, 0) gives the text's natural width with no constraint.
			tv_bless.measure(0, 0);
			final int blessWidth = tv_bless.getMeasuredWidth();
			int duration = 0;
			// Duration scales with the distance travelled, blessWidth plus width; at width 720
			// (over 600) with blessWidth 1000, it is 13 × 1720 = 22360 ms.
			if(width > 1000)
			{
				duration = 8 * (blessWidth + width);
			}
			else if(width > 600)
			{
				duration = 13 * (blessWidth + width);
			}
			else if(width < 300)
			{
				duration = 26 * (blessWidth + width);
			}
			else
			{
				duration = 20 * (blessWidth + width);
			}

			// Moves the text from the right edge until it is fully off the left edge.
			titleViewAnimation = new TranslateAnimation(width, -blessWidth, 0, 0);
			titleViewAnimation.setFillAfter(false);
			titleViewAnimation.setDuration(duration);
			tv_bless.startAnimation(titleViewAnimation);
			
			// A pending post-processor is removed so only one follows each run.
			mHandler.removeCallbacks(blessAniPostProcessor);
			mHandler.postDelayed(blessAniPostProcessor, duration);

		}
		catch (Exception e)
		{
			blessIsRunning = false;
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void dryHelicopter(final String image, final String nick, final int animId, final boolean displayRoad)
	{
		// Only one helicopter or plane at a time; calls during a run are dropped.
		if (!isHelicopterRunning)
		{
			isHelicopterRunning = true;
			if (iv_helicopter == null)
			{
				iv_helicopter = (ImageView) findViewById(R.id.iv_helicopter);
			}
			if (iv_light == null)
			{
				iv_light = (ImageView) findViewById(R.id.iv_light);
			}
			if (rl_helicopter == null)
			{
				rl_helicopter = findViewById(R.id.rl_helicopter);
			}
			if (tv_helicopterNick == null)
			{
				tv_helicopterNick = (TextView) findViewById(R.id.tv_helicopterNick);
			}
			if (iv_helicopterRoad == null)
			{
				iv_helicopterRoad = (ImageView) findViewById(R.id.iv_helicopterRoad);
			}
			new Thread()
			{
				public void run()
				{
					try
					{
						// Loaded on a background thread and shown 100 ms later through
						// mHelicopterHandler.
						final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(image);

						// A null image ends the run at once and clears the flag.
						mHelicopterHandler.postDelayed(new Runnable()
						{
							public void run()
							{
								try
								{
									if (drawable == null)
									{
										stopHelicopterRunning();
									}
									else
									{
										iv_helicopter.setImageDrawable(drawable);
										iv_light.setImageDrawable(getResources().getDrawable(R.drawable.eq_light));
										// The road shows only when displayRoad is set; both
										// callers in dryCar pass true.
										if (displayRoad)
										{
											iv_helicopterRoad.setImageDrawable(getResources().getDrawable(R.drawable.railway));
										}
										else
										{
											iv_helicopterRoad.setVisibility(View.GONE);
										}
										rl_helicopter.setVisibility(View.VISIBLE);
										iv_helicopter.setVisibility(View.VISIBLE);
										iv_light.setVisibility(View.VISIBLE);
										if (iv_helicopter != null && iv_helicopter.getAnimation() != null)
										{
											iv_helicopter.clearAnimation();
										}
										// The animation set comes from animId, so helicopter and
										// plane share this code.
										AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(LiveActivity.this, animId);
										animationSet.setFillAfter(true);
										iv_helicopter.setAnimation(animationSet);

										animationSet.setAnimationListener(new Animation.AnimationListener()
										{
											public void onAnimationStart(Animation animation)
											{
											}

											public void onAnimationRepeat(Animation animation)
											{
											}

											public void onAnimationEnd(Animation animation)
											{
												mHandler.post(new Runnable()
												{
													public void run()
													{
														try
														{
															// Places the nick above the craft: half the
															// container height minus the craft height minus 20,
															// clamped at 0; a 600 px container with a 200 px
															// craft gives 80.
															float y = Math.round(rl_helicopter.getMeasuredHeight() * 0.5f);
															iv_helicopter.measure(0, 0);
															float helicopter_height = iv_helicopter.getMeasuredHeight();
															tv_helicopterNick.measure(0, 0);
															float tvFlighterHeight = tv_helicopterNick.getMeasuredHeight();
															if (y - helicopter_height - 20.0f < 0)
																y = 0;
															else
																y = y - helicopter_height - 20.0f;
															tv_helicopterNick.setY(y);
															tv_helicopterNick.invalidate();

															tv_helicopterNick.setText(nick);
															tv_helicopterNick.setVisibility(View.VISIBLE);
														}
														catch (Exception e)
														{
															LogUtil.d(getClass().getName(), "", e);
														}
														catch (NoSuchMethodError e)
														{
															LogUtil.d(getClass().getName(), "", e);
														}
													}
												});
											}
										});
										animationSet.start();

										// The effect ends 5 s after it starts, whatever the
										// animation's length.
										mHandler.postDelayed(new Runnable()
										{
											public void run()
											{
												stopHelicopterRunning();
											}
										}, 5000);
									}
								}
								catch (Exception e)
								{
									LogUtil.d(getClass().getName(), "", e);
								}
								catch (OutOfMemoryError e)
								{
									System.gc();
									LogUtil.d(getClass().getName(), "", e);
								}

							}
						}, 100);
					}
					catch (OutOfMemoryError e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}

				}
			}.start();
		}
	}

	public void stopHelicopterRunning()
	{
		try
		{
			if (iv_helicopter != null && iv_helicopter.getAnimation() != null)
			{
				iv_helicopter.clearAnimation();
			}
			if (iv_helicopter.getDrawable() != null)
			{
				iv_helicopter.getDrawable().setCallback(null);
				iv_helicopter.setBackgroundDrawable(null);
			}
			if (iv_light.getDrawable() != null)
			{
				iv_light.getDrawable().setCallback(null);
				iv_light.setBackgroundDrawable(null);
			}
			if (tv_helicopterNick != null)
			{
				tv_helicopterNick.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The flag is cleared and views hidden in finally, even if drawable cleanup threw.
			isHelicopterRunning = false;
			if (iv_helicopter != null)
				iv_helicopter.setVisibility(View.GONE);
			if (iv_light != null)
				iv_light.setVisibility(View.GONE);
			if (rl_helicopter != null)
				rl_helicopter.setVisibility(View.GONE);
		}
	}

    private void dryFeidie(final String nick) {
        // Only one saucer at a time; calls during a run return at once.
        if (isFeidieRunning) {
            return;
        }
        isFeidieRunning = true;
        if (iv_feidie == null) {
            iv_feidie = (ImageView) findViewById(R.id.iv_feidie);
        }
        if (iv_feidieLight == null) {
            iv_feidieLight = (ImageView) findViewById(R.id.iv_feidieLight);
        }
        if (rl_feidie == null) {
            rl_feidie = (RelativeLayout) findViewById(R.id.rl_feidie);
        }
        if (iv_feidieLight1 == null) {
            iv_feidieLight1 = (ImageView) findViewById(R.id.iv_feidieLight1);
        }
        if (tv_feidieNick == null) {
            tv_feidieNick = (TextView) findViewById(R.id.tv_feidieNick);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Decoded from resources on a background thread and shared by the three stages
                    // below.
                    feidieDrawable = MyImageLoader.getInstance()
                            .decodeBitmapFromResource(R.drawable.feidie, 1);
                    mHelicopterHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (feidieDrawable == null) {
                                    stopFeidieRunning();
                                } else {
                                    iv_feidie.setImageDrawable(feidieDrawable);
                                    iv_feidieLight.setImageDrawable(getResources().getDrawable(R.drawable.feidie_light));
                                    iv_feidieLight1.setImageDrawable(getResources().getDrawable(R.drawable.feidie_blue_light));

                                    rl_feidie.setVisibility(View.VISIBLE);
                                    iv_feidie.setVisibility(View.VISIBLE);

                                    iv_feidieLight.setVisibility(View.INVISIBLE);
                                    iv_feidieLight1.setVisibility(View.INVISIBLE);
                                    tv_feidieNick.setVisibility(View.INVISIBLE);


                                    if (rl_feidie != null && rl_feidie.getAnimation() != null) {
                                        rl_feidie.clearAnimation();
                                    }

                                    AnimationSet set1 = new AnimationSet(LiveActivity.this, null);
                                    // Stage 1, 1.5 s: arcs from the parent's corner to 0.7 across
                                    // and 0.2 down while scaling from 0.1 to full size.
                                    Animation feidieAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                                            Animation.RELATIVE_TO_PARENT, 0.7f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.2f,
                                            0);
                                    feidieAnim1.setDuration(1500);
                                    feidieAnim1.setFillAfter(true);
                                    set1.addAnimation(feidieAnim1);

                                    Animation feidieAnim2 = new ScaleAnimation(0.1f, 1,
                                            0.1f, 1);
                                    feidieAnim2.setDuration(1500);
                                    feidieAnim2.setFillAfter(true);
                                    set1.addAnimation(feidieAnim2);
                                    set1.setFillAfter(true);
                                    set1.setDuration(1500);

                                    rl_feidie.setAnimation(set1);
                                    set1.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        // Stage 1 end chains to dryFeidie2.
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            dryFeidie2(nick);

                                        }
                                    });

                                    set1.start();

                                    // Fallback stop at 6 s; the chained stages take 1.5 + 1 + 1 +
                                    // 1.5 = 5 s, so they normally end first.
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            stopFeidieRunning();
                                        }
                                    }, 1000 * 6);
                                }
                            } catch (Exception e) {
                                LogUtil.d(this.getClass().getName(), "", e);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                LogUtil.d(this.getClass().getName(), "", e);
                            }
                        }
                    }, 100);
                } catch (OutOfMemoryError e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }

            }
        }.start();


    }

    private void dryFeidie2(final String nick) {
        try {
            // The previous stage's animation is cleared before the next is set.
            rl_feidie.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidieLight.setVisibility(View.INVISIBLE);
            iv_feidieLight1.setVisibility(View.INVISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);

            iv_feidie.setImageDrawable(feidieDrawable);

            AnimationSet set1 = new AnimationSet(LiveActivity.this, null);
            // Stage 2, 1 s: arcs back from 0.7, 0.2 to 0.3, 0.4 of the parent.
            Animation feidieAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.7f,
                    Animation.RELATIVE_TO_PARENT, 0.3f, Animation.RELATIVE_TO_PARENT, 0.2f,
                    Animation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(1000);
            feidieAnim1.setFillAfter(true);
            set1.addAnimation(feidieAnim1);
            set1.setFillAfter(true);
            set1.setDuration(1000);

            rl_feidie.setAnimation(set1);
            set1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Stage 2 end chains to the light stage.
                    dryFeidieLight(nick, animation);

                }
            });

            set1.start();

        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        } catch (NoSuchMethodError e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }

    private void dryFeidieLight(final String nick, Animation animation3) {
        try {
            rl_feidie.clearAnimation();
            AnimationSet set1 = new AnimationSet(LiveActivity.this, null);
            // Stage 3 holds the saucer at 0.3, 0.4 for 3 s while its lights grow.
            Animation feidieAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.3f,
                    Animation.RELATIVE_TO_PARENT, 0.3f, Animation.RELATIVE_TO_PARENT, 0.4f,
                    Animation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(3000);
            feidieAnim1.setFillAfter(true);
            set1.addAnimation(feidieAnim1);
            set1.setFillAfter(true);
            set1.setDuration(3000);

            rl_feidie.setAnimation(set1);
            set1.start();

            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);

            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);

            AnimationSet set = new AnimationSet(LiveActivity.this, null);

            // The light scales vertically from 0.1 to full over 1 s; its end starts the nick
            // stage.
            Animation feidieAnim2 = new ScaleAnimation(1, 1,
                    0.1f, 1);
            feidieAnim2.setDuration(1000);
            feidieAnim2.setFillAfter(true);
            set.addAnimation(feidieAnim2);
            set.setFillAfter(true);
            set.setDuration(1000);

            iv_feidieLight.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dryFeidieNick(nick);

                }
            });

            set.start();

        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        } catch (NoSuchMethodError e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }

    private void dryFeidieNick(final String nick) {
        try {
            iv_feidieLight.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);
            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.VISIBLE);
            tv_feidieNick.setText(nick);

            AnimationSet set2 = new AnimationSet(LiveActivity.this, null);
            // The nick drops from 0.2 to 0.5 of the parent height over 1.5 s; its end stops the
            // effect.
            Animation feidieAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0.2f,
                    Animation.RELATIVE_TO_PARENT, 0.5f);
            feidieAnim2.setDuration(1500);
            feidieAnim2.setFillAfter(true);
            set2.addAnimation(feidieAnim2);
            set2.setFillAfter(true);
            set2.setDuration(1500);

            tv_feidieNick.setAnimation(set2);
            set2.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    stopFeidieRunning();

                }
            });

            set2.start();

        } catch (Exception e) {

            LogUtil.d(this.getClass().getName(), "", e);
        } catch (NoSuchMethodError e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }

    public void stopFeidieRunning() {

        try {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_feidie
                    .getLayoutParams();
            // Margins are reset to 0 before the view is reused.
            lp.setMargins(0, 0, 0, 0);

            if (rl_feidie != null && rl_feidie.getAnimation() != null) {
                rl_feidie.clearAnimation();
            }

            if (iv_feidieLight != null && iv_feidieLight.getAnimation() != null) {

                iv_feidieLight.clearAnimation();
            }

            if (tv_feidieNick != null && tv_feidieNick.getAnimation() != null) {
                tv_feidieNick.clearAnimation();
            }

            if (iv_feidie.getDrawable() != null) {
                iv_feidie.getDrawable().setCallback(null);
                iv_feidie.setBackgroundDrawable(null);
            }

            if (iv_feidieLight.getDrawable() != null) {
                iv_feidieLight.getDrawable().setCallback(null);
                iv_feidieLight.setBackgroundDrawable(null);
            }

            if (iv_feidieLight1.getDrawable() != null) {
                iv_feidieLight1.getDrawable().setCallback(null);
                iv_feidieLight1.setBackgroundDrawable(null);
            }

            if (tv_feidieNick != null) {
                tv_feidieNick.setText("");
                tv_feidieNick.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so the next saucer can run even if cleanup failed.
            isFeidieRunning = false;

            if (iv_feidie != null) {
                iv_feidie.setVisibility(View.GONE);
            }
            if (iv_feidieLight != null) {
                iv_feidieLight.setVisibility(View.GONE);
            }
            if (iv_feidieLight1 != null) {
                iv_feidieLight1.setVisibility(View.GONE);
            }
            if (rl_feidie != null) {
                rl_feidie.setVisibility(View.GONE);
            }
        }

    }

    private void drawVipGeAnim(int equipId) {
        try {
            // The definition is read from file each time; a missing or bad file gives null and
            // nothing plays.
            anim = getVipAnim(equipId);
            if (anim == null || isVipGeRunning) {
                return;
            }
            isVipGeRunning = true;
            // Reset so a loader from an earlier run that was interrupted does not stop this one.
            isInterupt = false;

            if (iv_vipGeAnim == null) {
                iv_vipGeAnim = (ImageView) findViewById(R.id.iv_vipGeAnim);
                if (iv_vipGeAnim != null) {
                    iv_vipGeAnim.getLayoutParams().width = LhbApplication
                            .getInstance().getDisplayWidth();
                    // Full width, height 1.1875 times width: 720 px gives 855 px.
                    iv_vipGeAnim.getLayoutParams().height = (int) Math
                            .round((float) LhbApplication
                                    .getInstance().getDisplayWidth() * 1.1875);

                }
            }

            if (rl_vipGeAnim == null) {
                rl_vipGeAnim = (RelativeLayout) findViewById(R.id.rl_vipGeAnim);
            }

            rl_vipGeAnim.setVisibility(View.VISIBLE);
            iv_vipGeAnim.setVisibility(View.VISIBLE);
            // A background colour is applied only when the definition gives one.
            if(anim.getBackgroundColor()!=null&&anim.getBackgroundColor().length()>0){
                rl_vipGeAnim.setBackgroundColor(Color.parseColor(anim.getBackgroundColor()));
            }

            currentIndex = 0;

            // Frame 0 is decoded here on the calling thread at 250 by 250; later frames are
            // decoded by the loader at 320 by 380.
            nextFrame = MyImageLoader.getInstance().decodeBitmapFromFile(
                    anim.getImages().get(0).getImageUrl(), 250, 250);

            // Loader thread: decodes the next frame, then waits until displayVipGeAmin has taken it
            new Thread() {

                @Override
                public void run() {
                    // Decodes one frame ahead: each pass clears nextFrame, advances the index,
                    // decodes that frame and waits until displayVipGeAmin takes it.
                    while (anim != null
                            && currentIndex < anim.getPicCount()) {

                        try {
                            synchronized (lock) {
                                nextFrame = null;
                                currentIndex++;
                                // Past the last frame, the loop breaks without waiting.
                                if (currentIndex < anim.getPicCount()) {

                                    nextFrame = MyImageLoader.getInstance().decodeBitmapFromFile(
                                            anim.getImages().get(currentIndex).getImageUrl(), 320, 380);
                                    try {
                                        // wait releases lock so displayVipGeAmin can take the
                                        // frame and notify.
                                        lock.wait();
                                        // After waking, the loop goes on unless onDestroy set
                                        // isInterupt.
                                        if (!isInterupt) {
                                            continue;
                                        } else {
                                            break;
                                        }

                                    } catch (InterruptedException e) {
                                        LogUtil.e("", "", e);
                                        continue;
                                    }
                                }
                                break;
                            }
                        } catch (Exception e) {
                            LogUtil.e("", "", e);
                            continue;
                        }
                    }

                }

            }.start();

            // Shows frame 0 and schedules the rest.
            displayVipGeAmin();
            // The run ends after the definition's total duration, whatever frame is showing.
            mHelicopterHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopVipGeAmin();

                }
            }, anim.getDuration());

        } catch (Exception e) {
            LogUtil.e("", "", e);
            stopVipGeAmin();
        }

    }

    private void displayVipGeAmin() {

        synchronized (lock) {
            try {
                // Takes the prepared frame and notifies, so the loader can decode the next one
                // while this one shows.
                currentFrame = nextFrame;
                try {
                    lock.notify();
                } catch (Exception e1) {
                    LogUtil.e("", "", e1);
                }

                // A frame that failed to decode leaves the previous one on screen.
                if (currentFrame != null) {

                    iv_vipGeAnim.setImageDrawable(currentFrame);

                }

                // Another frame is scheduled only while currentIndex is below the last frame
                // index, using that image's delay.
                if (currentIndex < anim.getPicCount() - 1) {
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

    private void stopVipGeAmin() {
        try {
            // Drawable callbacks are detached; the flag is cleared and views hidden in finally.
            if (iv_vipGeAnim.getDrawable() != null) {

                iv_vipGeAnim.getDrawable().setCallback(null);
                iv_vipGeAnim.setBackgroundDrawable(null);

            }
            if (nextFrame != null) {
                nextFrame.setCallback(null);

            }
            if (currentFrame != null) {
                currentFrame.setCallback(null);
            }

        } catch (Exception e) {
            LogUtil.e("", "", e);
        } finally {
            isVipGeRunning = false;
            if (iv_vipGeAnim != null) {
                iv_vipGeAnim.setVisibility(View.GONE);
            }
            if (rl_vipGeAnim != null) {
                rl_vipGeAnim.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 取得VIP格式动画
     */
    private VipAnim getVipAnim(int vipId) {
        VipAnim anim = new VipAnim();
        try {
            // Definition file at BASE_PATH/Anims/<vipId>/anim.prop.
            String settingFile = LhbConstant.BASE_PATH + "Anims/" + vipId
                    + "/anim.prop";
            Properties props = new Properties();
            InputStream in = new FileInputStream(settingFile);

            try {
                props.load(in);
            } finally {
                in.close();
            }

            // Duration and PicCount are required; a missing key makes parseInt throw and the
            // method return null.
            int duration = Integer.parseInt((String) props.get("Duration"));
            int picCount = Integer.parseInt((String) props.get("PicCount"));
            anim.setDuration(duration);
            anim.setPicCount(picCount);
            // Background may be absent; drawVipGeAnim then skips the colour.
            anim.setBackgroundColor((String)props.get("Background"));

            ArrayList<VipAnimImage> images = new ArrayList<VipAnimImage>();
            // Keys "1" through PicCount each hold "file;delay": "a.png;80" gives image a.png in
            // this folder with an 80 ms delay.
            for (int i = 1; i <= picCount; i++) {
                VipAnimImage image = new VipAnimImage();

                String setting = (String) props.get(i + "");
                String[] setting1 = setting.split(";");

                int delay = Integer.parseInt(setting1[1]);

                image.setDelay(delay);
                image.setImageUrl(LhbConstant.BASE_PATH + "Anims/" + vipId
                        + "/" + setting1[0]);
                images.add(image);
            }

            anim.setImages(images);

            return anim;
        } catch (Exception e) {
            LogUtil.e("", "", e);
            // Any read or parse error gives null, which drawVipGeAnim treats as nothing to play.
            return null;
        }

    }

    private void dryVipAnim_Niu(final String nick, final String image) {
        // One VIP entrance at a time; calls during a run return at once.
        if (isVipRunning) {
            return;
        }
        isVipRunning = true;
        if (iv_vipImage == null) {
            iv_vipImage = (ImageView) findViewById(R.id.iv_vipImage);
        }
        if (iv_vipBacground == null) {
            iv_vipBacground = (ImageView) findViewById(R.id.iv_vipBacground);
        }
        if (rl_vipAnim == null) {
            rl_vipAnim = (RelativeLayout) findViewById(R.id.rl_vipAnim);
        }
        if (rl_vipImage == null) {
            rl_vipImage = (RelativeLayout) findViewById(R.id.rl_vipImage);
        }
        if (tv_vipNick == null) {
            tv_vipNick = (TextView) findViewById(R.id.tv_vipNick);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // The portrait is loaded on a background thread and shown 100 ms later.
                    vipDrawable = MyImageLoader.getInstance()
                            .getBitmap(image);
                    mHelicopterHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (vipDrawable == null) {
                                    stopVipAnimRunning();
                                } else {
                                    // Rotation and pivot reset only on API 11 and later, where
                                    // these view setters exist.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        iv_vipImage.setPivotX(0.0f);
                                        iv_vipImage.setPivotY(0.0f);
                                        iv_vipImage.setRotation(0);
                                    }
                                    iv_vipImage.setImageDrawable(vipDrawable);

                                    rl_vipAnim.setVisibility(View.VISIBLE);
                                    iv_vipImage.setVisibility(View.VISIBLE);

                                    iv_vipBacground.setVisibility(View.INVISIBLE);

                                    tv_vipNick.setVisibility(View.INVISIBLE);
                                    tv_vipNick.setText(nick);

                                    if (rl_vipImage != null && rl_vipImage.getAnimation() != null) {
                                        rl_vipImage.clearAnimation();
                                    }

                                    if (rl_vipAnim != null) {
                                        // The container background is made fully transparent for
                                        // the start.
                                        rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
                                    }
                                    AnimationSet vip1 = new AnimationSet(LiveActivity.this, null);

                                    // Stage 1, 500 ms: slides to 0.1 of the parent width at 0.3
                                    // scale while the image is tilted 15 degrees.
                                    Animation vipAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                                            Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                                            0);
                                    vipAnim1.setDuration(500);
                                    vipAnim1.setFillAfter(true);
                                    vip1.addAnimation(vipAnim1);

                                    Animation vipAnim3 = new ScaleAnimation(0.3f, 0.3f,
                                            0.3f, 0.3f);
                                    vipAnim3.setDuration(500);
                                    vipAnim3.setFillAfter(true);
                                    vip1.addAnimation(vipAnim3);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        rl_vipImage.setPivotX(0.0f);
                                        rl_vipImage.setPivotY(0.0f);
                                        rl_vipImage.setRotation(15);
                                    }

                                    // Stage 1 end chains to dryVipAnim_Niu2.
                                    vip1.setAnimationListener(new Animation.AnimationListener() {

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

                                    vip1.setFillAfter(true);
                                    vip1.setDuration(500);

                                    rl_vipImage.setAnimation(vip1);

                                    vip1.start();
                                    // Fallback stop after 7 s for the whole chain.
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            stopVipAnimRunning();
                                        }
                                    }, 1000 * 7l);
                                }
                            } catch (Exception e) {
                                LogUtil.d(this.getClass().getName(), "", e);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                LogUtil.d(this.getClass().getName(), "", e);
                            }
                        }
                    }, 100);
                } catch (OutOfMemoryError e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }
            }
        }.start();
    }

	public void dryVipAnim_Niu2(){
		try {
			AnimationSet as = new AnimationSet(this, null);
			// Stage 2, 2 s: drops from the top to 0.5 of the parent height while growing from 0.3
			// to full size.
			Animation animation = new ArcTranslateAnimation
					(Animation.RELATIVE_TO_PARENT, (float) 0.1,
					Animation.RELATIVE_TO_PARENT, (float) 0.1,
					Animation.RELATIVE_TO_PARENT, 0, 
					Animation.RELATIVE_TO_PARENT, (float) 0.5,
					Animation.ABSOLUTE);
			animation.setDuration(2000);
			animation.setFillAfter(true);
			as.addAnimation(animation);
			
			animation = new ScaleAnimation(
					(float)0.3,(float) 1.0,(float)0.3,(float) 1.0);
			
			animation.setDuration(2000);
			animation.setFillAfter(true);
			as.addAnimation(animation);
			
			// The earlier set is cleared and the 15 degree tilt set again before this stage
			// starts.
			rl_vipImage.clearAnimation();
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				rl_vipImage.setPivotX(0);
				rl_vipImage.setPivotY(0);
				rl_vipImage.setRotation((float)15.0);
			}
			
			as.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					rl_vipImage.clearAnimation();
					
					AnimationSet as = new AnimationSet(LiveActivity.this,null);
					
					Animation animation = null;
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						// On API 11 and later, the image also rotates from its current angle to
						// -30 degrees.
						animation = new RotateAnimation(
								iv_vipImage.getRotation(),
								-30.0f, 0f,
								0f);
						animation.setDuration(1000);
						animation.setFillAfter(true);
						as.addAnimation(animation);
					}
					
					// Then 1 s across to 0.25, 0.4 of the parent; its end chains to
					// dryVipAnim_Niu3.
					animation = new ArcTranslateAnimation
							(Animation.RELATIVE_TO_PARENT, (float) 0.1,
							Animation.RELATIVE_TO_PARENT, (float) 0.25,
							Animation.RELATIVE_TO_PARENT, (float) 0.5, 
							Animation.RELATIVE_TO_PARENT, (float) 0.4,
							Animation.RELATIVE_TO_SELF);
					animation.setDuration(1000);
					animation.setFillAfter(true);
					as.addAnimation(animation);
					
					as.setFillAfter(true);
					as.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation arg0) {
							dryVipAnim_Niu3(arg0);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationStart(Animation arg0) {
						}
						
					});
					rl_vipImage.setAnimation(as);
					as.start();
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
			});
			rl_vipImage.setAnimation(as);
			as.start();
		} catch (Exception e) {
		}catch(OutOfMemoryError e){
			System.gc();
		}
	}

	public void dryVipAnim_Niu3(Animation arg0){
		try {
			
			rl_vipImage.clearAnimation();
			
			// The container tilts -15 degrees and the nick +15, on API 11 and later.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				rl_vipImage.setPivotX(0);
				rl_vipImage.setPivotY(0);
				rl_vipImage.setRotation((float)-15.0);
				
				tv_vipNick.setPivotX(0);
				tv_vipNick.setPivotY(0);
				tv_vipNick.setRotation((float)15.0);
			}
			
			AnimationSet as = new AnimationSet(this, null);
			
			// Holds at 0.25, 0.4 for 4 s while the background flashes.
			Animation animation = new ArcTranslateAnimation
					(Animation.RELATIVE_TO_PARENT, (float) 0.25,
					Animation.RELATIVE_TO_PARENT, (float) 0.25,
					Animation.RELATIVE_TO_PARENT, (float) 0.4, //直线运动时y不变
					Animation.RELATIVE_TO_PARENT, (float) 0.4,
					Animation.RELATIVE_TO_SELF);
			
			animation.setDuration(4000);
			animation.setFillAfter(true);
			as.addAnimation(animation);
			
			rl_vipImage.setAnimation(as);
			as.start();
			// Lightning image with the first background, faded in over 300 ms.
			iv_vipBacground.setImageResource(R.drawable.vip_lightening2);
			iv_vipBacground.setVisibility(View.VISIBLE);
			
			tv_vipNick.setVisibility(View.VISIBLE);
			
			Drawable d = getResources().getDrawable(R.drawable.vipbackgroud1);
			iv_vipBacground.setBackgroundDrawable(d);
			animation = new AlphaAnimation(0.1f,  1.0f);
			animation.setDuration(300);
			iv_vipBacground.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					// 300 ms after the fade-in ends, the background fades out over 500 ms.
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
						try {
						Animation animation = new AlphaAnimation(1.0f,  0.1f);
						animation.setDuration(500);
						iv_vipBacground.setAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener(){
							@Override
							public void onAnimationEnd(Animation arg0) {
							try {
								// Then the second background fades in to 0.8 alpha.
								Drawable d = getResources().getDrawable(R.drawable.vipbackgroud2);
								iv_vipBacground.setBackgroundDrawable(d);
								Animation animation = new AlphaAnimation(0.1f, 0.8f);
								animation.setDuration(500);
								iv_vipBacground.setAnimation(animation);
								animation.start();
							} catch (Exception e) {
							}catch(OutOfMemoryError e){
							}
							}
							@Override
							public void onAnimationRepeat(Animation arg0) {
							}@Override
							public void onAnimationStart(Animation arg0) {
							}	
						});
						animation.start();
						} catch (Exception e) {
						}
						}}, 300);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
				
			animation.start();
		} catch (Exception e) {
		}catch(OutOfMemoryError e){
			System.gc();
		}
	}

	public void stopVipAnimRunning(){
		try{
			if(iv_vipImage!=null && iv_vipImage.getAnimation() != null){
				iv_vipImage.clearAnimation();
			}
			
			if(iv_vipBacground!=null&&iv_vipBacground.getAnimation()!=null){
				iv_vipBacground.clearAnimation();
			}
			
			if(tv_vipNick!=null&&tv_vipNick.getAnimation()!=null){
				tv_vipNick.clearAnimation();
			}
			
			// The container background goes back to transparent.
			if(rl_vipAnim!=null){
				rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
			}
			
			if(iv_vipImage.getDrawable() != null){
				iv_vipImage.getDrawable().setCallback(null);
				iv_vipImage.setBackgroundDrawable(null);
			}
			
			if(iv_vipBacground.getDrawable() !=null){
				iv_vipBacground.getDrawable().setCallback(null);
				iv_vipBacground.setBackgroundDrawable(null);
			}
			
			if(tv_vipNick !=null){
				tv_vipNick.setText("");
				tv_vipNick.setVisibility(View.GONE);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Flag cleared and rotation reset in finally so the next entrance starts clean.
			isVipRunning = false;
			
			if(rl_vipImage!=null){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					rl_vipImage.setPivotX(0);
					rl_vipImage.setPivotY(0);
					rl_vipImage.setRotation((float)0.0);
				}
				iv_vipImage.setVisibility(View.GONE);
			}
			
			if(iv_vipBacground!=null){
				iv_vipBacground.setVisibility(View.GONE);
			}
			if(rl_vipAnim!=null){
				rl_vipAnim.setVisibility(View.GONE);
			}
		}
		
	}

	public void dryCar(int propId, String image, String nick){
		// Routes by equipment id: 101–110 helicopter, 71–80 plane, 201 saucer, 1001 VIP, 2001–2999
		// frame animation, anything else the car.
		if(propId>100 && propId<=110){
			dryHelicopter(image,nick,R.anim.helicopter_in,true);
		}else if(propId>70 && propId<=80){
			dryHelicopter(image,nick,R.anim.plane_in,true);
		}else if(propId == 201){
			dryFeidie(nick);
		}else if(propId == 1001){//vip
			dryVipAnim_Niu(nick,image);
		}else if(propId >2000 && propId<3000){
			drawVipGeAnim(propId);
		}else{
			// Only one car at a time; calls during a run return without queueing.
			if(!isCarRunning){
				isCarRunning = true;
			}else{
				return;
			}
			// Car and road views are looked up together the first time.
			if(iv_car==null){
				iv_car = (ImageView)findViewById(R.id.iv_car1);
				iv_road = (ImageView)findViewById(R.id.iv_road);
			}
			if(rl_car==null){
				rl_car = findViewById(R.id.rl_car);
			}
			if(tv_nick==null){
				tv_nick = (TextView)findViewById(R.id.tv_nick1);
			}
			new Thread(){
				public void run() {
					try {
						// Image loaded on a background thread, then shown through mHandler.
						final BitmapDrawable d = MyImageLoader.getInstance().getBitmap(image);
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								try {
									if(d == null){
										stopCarRunning();
									}else{
										iv_car.setImageDrawable(d);
										iv_road.setImageDrawable(getResources().getDrawable(R.drawable.railway));
										rl_car.setVisibility(View.VISIBLE);
										iv_car.setVisibility(View.VISIBLE);
										iv_road.setVisibility(View.VISIBLE);
										//移动画
										AnimationSet  animationSet = (AnimationSet) AnimationUtils.loadAnimation(mActivity, R.anim.car_in);
										animationSet.setFillAfter(true);
										iv_car.setAnimation(animationSet);
										animationSet.setAnimationListener(new Animation.AnimationListener(){
											@Override
											public void onAnimationEnd(Animation arg0) {
												 mHandler.post(new Runnable(){
														@Override
														public void run() {
															try {
																int width = LhbApplication.getInstance().getDisplayWidth();
																
																//nick的位置
																int x = (int) Math.round(width*0.5);
																//横坐标
																rl_car.measure(0, 0);
																// The nick goes over the car: x is half the screen
																// minus half the width difference, so width 720, car
																// 200 and nick 100 give 360 + 50 = 410; y is 0.4 of
																// the container height minus the car and nick
																// heights, clamped at 0.
																float y = (int) Math.round(rl_car.getMeasuredHeight()*0.4);
																//纵坐标
																iv_car.measure(0, 0);
																float car_width = iv_car.getMeasuredWidth();
																float car_height = iv_car.getMeasuredHeight();
																
																tv_nick.setText(nick);
																tv_nick.measure(0, 0);
																float nick_width = tv_nick.getMeasuredWidth();
																float nick_height = tv_nick.getMeasuredHeight();
																
																
																tv_nick.setX(x-(nick_width-car_width)/2);
																if(y-car_height-nick_height<0){
																	y=0;
																}else{
																	y=y-car_height-nick_height;
																}
																tv_nick.setY(y);
																tv_nick.invalidate();
																tv_nick.setVisibility(View.VISIBLE);
															} catch (Exception e) {
																LogUtil.d(this.getClass().getName(), "", e);
															}catch(NoSuchMethodError m){
																LogUtil.d(this.getClass().getName(), "", m);
															}
														}});
												
											}

											@Override
											public void onAnimationRepeat(
													Animation arg0) {}

											@Override
											public void onAnimationStart(
													Animation arg0) {}
										});
										animationSet.start();
										// The car stops 5 s after it starts.
										mHandler.postDelayed(new Runnable(){
											public void run() {
												stopCarRunning();
											}}, 5000);
									}
								} catch (Exception e) {
									LogUtil.d(this.getClass().getName(), "", e);
								}
							}});
					} catch (OutOfMemoryError e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
				};
			}.start();
		}
	}

	public void stopCarRunning(){
		try{
			if(iv_car!=null && iv_car.getAnimation() != null){
				iv_car.clearAnimation();
			}
			if(iv_car.getDrawable() != null){
				iv_car.getDrawable().setCallback(null);
				iv_car.setBackgroundDrawable(null);
			}
			if(iv_road.getDrawable() !=null){
				iv_road.getDrawable().setCallback(null);
				iv_road.setBackgroundDrawable(null);
			}
			if(tv_nick !=null){
				tv_nick.setVisibility(View.GONE);
			}
			}catch(Exception e){
				LogUtil.d(this.getClass().getName(), "", e);
			}finally{
				// Flag cleared and views hidden in finally, even if cleanup threw.
				isCarRunning = false;
				if(iv_car!=null){
					iv_car.setVisibility(View.GONE);
				}
				if(iv_road!=null){
					iv_road.setVisibility(View.GONE);
				}
				if(rl_car!=null){
					rl_car.setVisibility(View.GONE);
				}
			}
	}

	/**
	 *    直播的评论讯息
	*/
	public synchronized void addLiveComment(Intent intent){
		try {
			if(intent!=null){
				// The map extra must be present; a null map throws and is only logged.
				final HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("map");
				// Without propId, or with one at or below 0, the comment goes straight in; a
				// positive prop first fetches its equipment image.
				if(map.containsKey("propId")){
					
					if(Short.valueOf(""+map.get("propId"))<=0){
						addLiveCommentData(intent,map);
					}else{
						new Thread(){
							public void run() {
								try {
									// commentuserid must be an Integer here, or the lookup fails
									// and the comment is dropped after logging.
									int userId = (Integer) map.get("commentuserid");
									final Equipment eq = LhbApplication.getInstance().getUserApi().queryEquipmentById(
											String.valueOf(map.get("propId")),userId);
									// The image is attached and the comment added on the UI
									// thread; a null equipment adds it without the image.
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											if (eq != null)
												map.put("propImg", eq.getImage());
											addLiveCommentData(intent,map);
										}
									});
								} catch (Exception e) {
									LogUtil.e("", e.getMessage());
								}
							};
						}.start();
					}
				}else{
					addLiveCommentData(intent,map);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Alternates the prop image of entries with a propId above 1000 between its URL and "gone".
	 */
	class AnimTimerTask extends TimerTask{
		@Override
		public void run() {
			// The timer thread posts to mHandler, so visitorData and the adapter are changed on
			// the UI thread.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
			try {
				if(visitorData!=null && visitorData.size() !=0){
					for (int i = 0; i < visitorData.size(); i++) {
						HashMap<String, Object> ibean = visitorData.get(i);
						// Only rows with a propId above 1000 blink.
						if(ibean.containsKey("propId")){
							short propId = (Short)ibean.get("propId");
							if(propId>1000){
								// A row showing "gone" gets its URL back if EquipmentMgr has one;
								// a row showing a URL becomes "gone".
								if(((String)ibean.get("propImg")).endsWith("gone")){
									String url = EquipmentMgr.getInstance().getProbUrl(propId);
									if(url!=null && url.length()>0){
										ibean.put("propImg", url);
									}else{
										ibean.put("propImg", "gone");
									}
								}else{
									ibean.put("propImg", "gone");
								}
								// Each blinking row posts its own refresh.
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										try {
											visitorDapter.notifyDataSetChanged();
										} catch (Exception e) {
										}
									}});
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
				}
			});
		}
		
	}

	class ShowCommentListener implements View.OnClickListener{
		private String nickname;
		private String userId;
		public ShowCommentListener(String userId, String nickname){
			this.nickname = nickname;
			this.userId = userId;
		}
		@Override
		public void onClick(View v) {
			try {
				// "null" in any letter case marks a system notice. A non-numeric id throws and is
				// only logged.
				if(userId.equalsIgnoreCase("null")){
					Toast.makeText(mActivity, "这是官方系统通知，不能@喔", Toast.LENGTH_SHORT).show();
				}else if(Integer.valueOf(userId)==LhbApplication.getInstance().getUserId()){
					Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT).show();
				}else{
					showLiveCommentView(nickname, userId);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
		
	}
}
