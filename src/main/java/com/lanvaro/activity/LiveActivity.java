package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import android.widget.ViewSwitcher.ViewFactory;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.component.UndragableSeekBar;
import com.lanvaro.dialog.LiveSettingDialog;
import com.lanvaro.dialog.VoteStartDialog;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.VipAnim;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live room screen. It implements ViewFactory to supply the views for the radio image switcher.
 */
public class LiveActivity extends BaseFragmentActivity implements ViewFactory 
{
	private static final int SHOW_GIFT_ANIM = 12;
	private static final int SHOW_INPUTMETHOD = 3;
	private static final int HIDE_INPUTMETHOD = 4;
	
	/**
	 * Order matters: gift icon first, comment icon second.
	 */
	private static int[] DRAWABLES = { R.drawable.ic_live_gift, R.drawable.ic_live_comment };
	
	private static String[] moreActions = null;
	
	/**
	 * These are static, so they are shared by every instance and keep their values after the
	 * activity is destroyed.
	 */
	public static String password;
	public static boolean isDelegateDJ = false;										// 是否是委托主持
	public static boolean isInVote = false;											// 是否正在投票
	
	private InputMethodManager imm;
	private CommonAdapter simpleAdapter;
	private LayoutInflater inflater;
	private PopupWindow popMenu;
	
	private VoteStartDialog startVoteDialog;										// 开启投票Dailog
	private EmotionGridAdapter adapter;												// 表情适配器
	private LiveSettingDialog liveSettingDialog;									// 直播设置dialog
	private Animation mainRotateRight,mainRotateLeft;
	private Animation push_out_ans;
	private RadioInfo radio;
	private int radioId;
	
	// 图片切换
	private ImageSwitcher radioImgSwitcher;
	// 时间任务
	private TimerTask raidoImageTimerTask;
	// 图片资源ID
	private int[] resourceId = { R.drawable.ic_radio};
	
	private HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();
	// 资源下标
	private int imgSwither_index = 0;
	// 定时器
	private Timer raidoImageTimer = new Timer();
	private ArrayList<Animation> animations = new ArrayList<Animation>();

	private boolean isCarRunning;
	private View rl_car;
	private ImageView iv_car;
	private ImageView iv_road;
	private ImageView iv_light;
	
	// 直播评论
	private List<HashMap<String, Object>> commentData = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());
	
	private int rootHeight = 0;

	private View view;

	private TranslateAnimation titleViewAnimation;
	
	/**
	 * Menu entries are matched by their text, so each set keeps its own order; set C replaces the
	 * exit entry with returning the mic and exiting.
	 */
	private String[] moreActionA = {"退出直播", "分享给大家", "邀请粉丝", "设置密码"};
	private String[] moreActionB = {"退出直播", "分享给大家", "设置密码"};
	private String[] moreActionC = {"还麦，并退出直播", "分享给大家"};
	private MessageParser mParser;
	
	private boolean	isFeidieRunning;
	private boolean isEmotionShowing = false;
	private Drawable followerDrawable = null;
	private AnimationDrawable giftAnimDrawable = null;
	/**
	 * The maximum length of a comment message, in characters.
	 */
	private int msgLengthLimit = 30; // 输入消息最大长度
	private boolean isFirstCome = false;
	private int leftTime = 0;
	private long preTime = 0L;
	private long currentTime = 0L;
	
	/**
	 * 界面零件
	 */
	private LinearLayout ll_liveComment;
	private LinearLayout ll_liveGift;
	private EditText et_comment;
	private GridView emotion_view;
	
	private ImageView iv_playList;// 播放列表
	private ImageView iv_volume;// 断开或连接话筒
	private ImageView iv_playBgMusic;// 播放背景音乐图标
	private UndragableSeekBar live_seekbar;
	private ImageView  iv_moveImages; 
	
	private ScrollView scrollview;
	private GridView visitorGrid;
	private CommonAdapter visitorDapter;
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>(); 
	/**
	 * Five fixed seat slots; an empty seat is a null entry.
	 */
	private LiveUser sitAudiences[] = new LiveUser[5];
	// 特效控件
	private RelativeLayout rl_giftAnim;
	private ImageView iv_giftAnim;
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
	
	private Live liveInfo;
	private boolean blessIsRunning;
	private HorizontalScrollView ll_bless;
	private TextView tv_bless;
	private TextView tv_vipNick;
	private ImageView iv_vipImage;
	private ImageView iv_vipBacground;
	private BitmapDrawable vipDrawable;
	private VipAnim anim;
	private RelativeLayout rl_vipImage;
	private RelativeLayout rl_vipAnim;
	private boolean isVipRunning;
	private RelativeLayout rl_vipGeAnim;
	private boolean isVipGeRunning;
	private ImageView iv_vipGeAnim;

	private TextView ErrMsgLayout;
	private Thread downloadMVImgThread;

	private AnimTimerTask animTimerTask;
	private Timer animTimer;
	private int faceHeight;
	private int faceWidth;
	
	private int x = 0;
	private int y= 0;
	
	// 是否旋转图片
	private boolean rotated = false; 
	
	private ProgressBar image_progressbar;
	
	private int yOffset = 0;
	private BitmapDrawable currentFrame;
	private BitmapDrawable nextFrame;
	
    private boolean isAnimShowing = false;
    
	private boolean isRefreshingVisitor = false;
    
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cases 3 and 4 are the literal values of SHOW_INPUTMETHOD and HIDE_INPUTMETHOD, so
			// changing either constant leaves that message unhandled here.
			switch (msg.what) {
			case 3:
				et_comment.requestFocus();
				break;
			case 4:
				// The comment bar stays open while the emotion grid is showing, so that opening
				// the grid does not close the bar.
				if(!isEmotionShowing)
				{
					hideCommentBar();
				}
				break;
			case SHOW_GIFT_ANIM:
				try {
					// msg.obj must hold a Bitmap; any other type throws ClassCastException, which
					// is only logged, and no animation is shown.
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
			// Only non-blank text is stored, trimmed. Clearing the field therefore leaves the last
			// non-blank content in place rather than resetting it.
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
	private ImageButton ib_face;
	private Button btn_sendComment;
	
	private TextView tv_nick;// 主播名称
	private LinearLayoutForListView list_comment;
	private TextView tv_midTitle;
	private TextView tv_rightOperation;
	private SeekBar sb_volume;
	private ResizeLayout rl_player_root;
	
	private OnClickListener djLiveGuideListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Delegate and normal hosting record separate setting keys, and the headphone hint
				// is shown only to a normal host on the first visit.
				if (isDelegateDJ)
					LhbApplication.getInstance().getDatabaseInterface()
							.addSetting("isNotFirstDelegateDJLive", true);
				else {
					LhbApplication.getInstance().getDatabaseInterface()
							.addSetting("isNotFirstDJLive", true);

					if (isFirstCome) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"为了更好直播效果，请带上耳机主持直播", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, yOffset);
						toast.show();
					}
				}
				layout_djLiveGuide.setVisibility(View.GONE);
				// Clearing the callback detaches the background drawable from the hidden guide
				// view, so the drawable no longer refers back to it.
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
			playSound((byte)4);
		}
	};
	
	// 开启或者结束vote
	private OnClickListener voteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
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
											// isInVote is cleared only after endVote returns
											// without throwing; on failure the vote still counts
											// as running.
											try {
												LhbApplication.getInstance().getLiveEngine().endVote();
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
				// The popup menu is hidden on every path, including when opening a dialog throws.
				hidePopupMenu();
			}
		}
	};
	
	private OnClickListener screechListener = new OnClickListener() {
		public void onClick(View v) {
			playSound((byte) 3);
		}
	};

	private OnClickListener laughListener = new OnClickListener() {
		public void onClick(View v) {
			playSound((byte) 1);
		}
	};

	private OnClickListener clapListener = new OnClickListener() {
		public void onClick(View v) {
			playSound((byte) 2);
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
											LhbApplication.getInstance().getLiveEngine().tryAskDJMarriage();
										} catch (Exception e) {
											LogUtil.d(getClass().getName(), "", e);
										}
									}
								}).setNegativeButton("取消", null).show();
				// The popup menu is hidden only after the dialog has been shown; if building the
				// dialog throws, the menu stays open.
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
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if(liveEng != null)
			{
				IAudioMixer mixer = liveEng.getLiveMixer();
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
							LhbApplication.getInstance().getLiveEngine().returnMic();
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
							// A duration of 0 equals Toast.LENGTH_SHORT.
							Toast.makeText(mActivity,"还麦失败，请稍候再试",0).show();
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
				if(LhbApplication.getInstance().isLiving())
				{
					// The gift page opens only when the engine has rock gift info; otherwise a
					// short toast reports that there is nothing to grab.
					if(LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo() != null){
						Intent in = new Intent();
						in.setClass(mActivity, UserRockGiftActivity.class);
						startActivity(in);
					}
					else
						Toast.makeText(mActivity,"没有待抢的礼包", 0).show();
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
					// The id and type travel as strings, so the receiving screen reads them as
					// string extras.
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
					// The live info is fetched once and cached. If the engine still returns null,
					// the click does nothing.
					if (liveInfo == null)
						liveInfo = LhbApplication.getInstance().getLiveEngine().getLiveInfo();
					if (liveInfo != null) {
						// The audience check runs before the time check, so with too few listeners
						// only that message shows, whatever time is left.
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
					// A paused live is resumed before the mic is toggled, so starting recording
					// never happens against a paused engine.
					if(liveEng.isPaused()){
						liveEng.resumeLive();
					}
					
					IAudioMixer mixer = liveEng.getLiveMixer();
					// Each click flips recording on or off. The mic icon is set directly when
					// stopping and refreshed from the current volume when starting.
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
}
