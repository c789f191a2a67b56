package com.lanvaro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.dialog.GiftlistDialog;
import com.lanvaro.dialog.LiveSettingDialog;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.CommentUser;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.model.VipAnim;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.RequestLiveThread;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory{
	private static final int SWITCH_IMAGE = 10;
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private static final int HIDE_INPUTMETHOD = 4;
	private static final int SEND_COMMENT = 5;
	private static final int[] DRAWABLES = {R.drawable.ic_live_gift, R.drawable.ic_live_comment,
			R.drawable.ic_live_marrige, R.drawable.ic_live_givemic, R.drawable.ic_live_givemic_red,
			R.drawable.ic_live_link};
	private HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();
	private ArrayList<Animation> animations=new ArrayList<Animation>();
	private Timer raidoImageTimer = new Timer();  //调度器  
	private TimerTask raidoImageTimerTask; 
	private boolean isEmotionShowing = false;
	private BitmapDrawable vipDrawable,currentFrame,nextFrame,feidieDrawable;
	private AnimationDrawable giftAnimDrawable = null;
	private Drawable followerDrawable = null;
	private ProgressBar ProgressLayout;
	private TextView ErrMsgLayout;
	String Msg;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private LinearLayout layout_djLiveGuide;
	private View rl_car,rl_helicopter;
	private LinearLayoutForListView list_comment;
	private ImageView iv_cert, iv_vipImage, iv_vipGeAnim, iv_car,iv_carflag,iv_helicopter,iv_helicopterRoad,iv_moveImages,iv_vipBacground,iv_feidie,iv_feidieLight, iv_feidieLight1,iv_giftAnim,iv_online,iv_portrait,iv_player_collect,iv_player_report,iv_player_comment,iv_play,iv_handleIcon,iv_commentPlay,iv_music_jump,iv_volume,iv_playing_more,iv_road;
	private Animation iv_push_in_ans, push_out_ans;
	private ProgressBar image_progressbar;
	private LinearLayout nowplaying, ll_mic, ll_playInfo, infoLayout;
	private TextView tv_leftTime,tv_vipNick,tv_feidieNick,tv_helicopterNick,tv_count, tv_bless, tv_noVisitor, tv_flowerCount, tv_midTitle, tv_radio_name, tv_nick,tv_song_name, tv_liveListener, tv_showComment,tv_playtime,tv_rightOperation;
	private SeekBar seekbar;
	private AnimationDrawable musicAnimDarawable;
	private ProgressBar pb_loadVisitor;
	private ProgressDialog pd, progress, leavingDialog;
	private SatelliteMenu menu;
	private List<SatelliteMenuItem> items;
	private int creatorId;
	private RelativeLayout rl_speech, ll_radioDesc, ll_startLive,rl_flower,rl_vipImage,rl_vipGeAnim,rl_feidie,rl_giftAnim,rl_vipAnim,rl_userRGift,rl_comment_bar,rl_joinLive;
	private TextView tv_rGiftLeft;
	private GridView visitorGrid,emotion_view;
	private ImageSwitcher radioImgSwitcher;
	private CommonAdapter simpleAdapter;
	private ShareDialogAdapter visitorDapter;
	private EmotionGridAdapter adapter;
	private ArrayList<User> visitorList;
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> commentData = null;
	private EditText et_comment;
	private LhbPlayerActivity.HandleTask handleTask;
	private Timer handleTimer;
	private boolean blessIsRunning,isVipRunning,isVipGeRunning,switcingToRock,isFeidieRunning,isCarRunning,isHelicopterRunning;
	private User user;
	private VipAnim anim;
	private Live liveInfo;
	private LiveSettingDialog liveSettingDialog;
	private ProgressDialog requestLiveDialog;
	private String liveIp;
	private int livePort;
	private int radioId;
	private Activity mActivity;
	private GiftlistDialog giftDialog;
	private ResizeLayout rl_player_root;
	private RelativeLayout ll_player_bottom;
	private ImageButton ib_face;
	private ImageView iv_light;
	private InputMethodManager imm;
	private Button  btn_sendComment;
    private int rootHeight = 0,msgStartSec;
    private HorizontalScrollView ll_bless;
    private ScrollView  scrollview;
    private int faceHeight ;
	 private int faceWidth ;
	 private int imgSwither_index = 0;
	 private RadioInfo radio;
	 private MessageParser mParser;
	 private boolean playRadio = false;
	 private boolean isLive = false;
	 /**
	  * Static, so this flag, currentResId, onlineUserId and the mic id arrays are shared by every
	  * instance of this activity and outlive it.
	  */
	 private static boolean isDJ = false;
	private long counter = 0;
	private boolean isPlaying = false;
	private int[] resourceId={R.drawable.ic_radio};
	private static int currentResId = R.drawable.ic_playerbar_play;
	private long tag;
	private int prePosition=0;
	private boolean isFirstTime = true;
	private String tips = "";
	private boolean isLiveFromIndex = false;
	private CountDownTimer cdt;
	private String[] moreActions = new String[]{"退出直播","分享给大家","收藏该频道"};
	/**
	 * msgInterval stays 0 and msgLengthLimit 30 until live info replaces them.
	 */
	private boolean isInvited = false;private int msgInterval = 0,msgLengthLimit = 30;
	private int total = 0,downloaded = 0;
	private boolean needUpdate = false;
	private int currentPosition = 0;
	private HashMap<String,Object> liveCommentIds=null;
	private TranslateAnimation titleViewAnimation;
	private boolean isAnimShowing  =false;
	private boolean isRefreshingVisitor = false;
	private boolean hideJoinLiveView = false;
	private int page = 1;
	private View nextPageView = null;
	private boolean isRemain = true;
	private String toUserId, toNickName;
	private String commentExcep, deleteExcep, errMsg, showVisitorError;
	private String msgException = "";
	private Thread downloadMVImgThread;

	//抱麦申请
	private Dialog micGrantDialog; //抱麦确认框
	/**
	 * Index 0 to 2 is the first to third mic; these arrays and onlineUserId, onlineLiveId and
	 * onlineUserType all use that same index.
	 */
	private ImageView ivOnlinePlayerImage[] = new ImageView[3]; //第一、二、三麦图像
	private ImageView ivOnlinePlayerTag[] = new ImageView[3];   //第一、二、三麦标志：手机图标与麦图标
	private RelativeLayout rlOnlinePlayerImage[] = new RelativeLayout[3];   //第一、二、三麦图像更小容器
	private static int[] onlineUserId = new int[3];
	private static short[] onlineLiveId = new short[3], onlineUserType = new short[3];
	private short giveMicLiveId =0 ; //主播选择的麦位liveid
	private int giveMicUserId = 0; //主播选择的麦位userId
	private String giveMicImage= "", giveMicNick  = ""; // 主播选择的麦位 image，nick
	private Dialog requestMicDialog; //飞碟／上麦申请
	private String liveException;
	private SatelliteMenuItem giveMicSI, linkSI;
	private LiveUser[] sitAudiences = new LiveUser[5];

	private Timer animTimer;
	private AnimTimerTask animTimerTask;

	/**
	 * Posted one second after a live starts; the action string must match the receiver that
	 * listens for it.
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
	public static final int LIVE_PWD_OK = 13;
	public static final int LIVE_PWD_CLOSE = 14;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LiveUser liveUser;
			String text;
			byte msgType;
			switch (msg.what) {
			case SHOW_INPUTMETHOD:
				ll_player_bottom.setVisibility(View.GONE);
				ll_startLive.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_handleIcon.getLayoutParams();
				// The handle icon is lifted by the bottom bar height while the bottom bars are
				// hidden for typing.
				params.bottomMargin = (int) (getResources().getDimension(R.dimen.bottom_bar_height));
				et_comment.requestFocus();
				break;
			case HIDE_INPUTMETHOD:
				// While the emotion panel is showing, the comment bar and the handle margin are
				// kept.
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
				try {
					// msg.obj must be a Bitmap; a wrong type or a failure in the animation is only
					// logged.
					Bitmap bmp = (Bitmap) msg.obj;
					showGiftAnim(bmp);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "",e);
				}
				break;
			case 0: //获取直播信息失败
				try{
					cancelRequestDialog();
					liveException = (String) msg.obj;
					int exId = msg.arg1;
					// 直播未开启时改为重新请求直播
					if (exId == -114) {
						// Returns before the toast and the adapter fallback, so this retry shows
						// no message.
						radio.setIsLive(2);
						mHandler.post(mRequestLive);
						return;
					}
					// A missing message falls back to a fixed text so the toast is never empty.
					if (liveException == null) {
						liveException = "获取直播信息失败";
					}
					// Duration 0 is Toast.LENGTH_SHORT.
					Toast.makeText(getApplicationContext(), liveException, 0).show();
					if (exId == -97) {
						needUpdate = true;
						showUpdateTips();
					}
					int type = msg.arg2;
					// Type 1 requests skip the fallback adapter, the same as on the success path.
					if(type != 1){
						mHandler.post(setAdapterRunnable);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "",e);
				}
				break;
			case 1: ///////获取直播信息成功
				try {
					liveInfo = (Live) msg.obj;
					int type = msg.arg2;
					// A null result ends handling without any fallback adapter, unlike the failure
					// case.
					if(liveInfo==null){
						return;
					}
					LhbApplication.getInstance().getUser_2().setRockHis(liveInfo.getRockHis());
					LhbApplication.getInstance().getUser_2().setRockWeek(liveInfo.getRockWeek());
					// The DJ user id and radio id are taken from this screen's radio, so the radio
					// comparison below uses the radio shown here.
					liveInfo.setDjUserId(radio.getCreatorId());
					liveInfo.setRadioId(radio.getRadioId());
					liveIp = liveInfo.getServerAddr();
					livePort = liveInfo.getServerPort();
					// These limits are read before the address check, so they change even when no
					// live can be joined.
					msgInterval = liveInfo.getMsgInterval();
					msgLengthLimit = liveInfo.getMsgLength();
					msgStartSec = liveInfo.getMsgStartSec();
					
					// An empty address or port 0 cannot be joined; type 1 requests stop here, the
					// others fall back to the plain adapter.
					if(liveIp==null||"".equals(liveIp)||livePort==0){
						if(type != 1){
							mHandler.post(setAdapterRunnable);
						}
						return;
					}
					// Type 1 opens the live screen instead of joining the live from this activity.
					if(type == 1){
						startLiveActivity();
						return;
					}else{
						try {
							ILiveEngine liveEng = LhbApplication.getInstance()
									.getLiveEngine();
							if (liveEng != null) {
								// An engine already running means no new live is started here: a
								// different radio goes through EndCurrentLiveAndJoinAnother, the
								// same radio is left as it is, and both return before startLive.
								if (liveEng.getLiveInfo().getRadioId() != liveInfo.getRadioId()) {
									EndCurrentLiveAndJoinAnother();
								}
								return;
							}
							int result = LhbApplication.getInstance().createLiveEngine().startLive(liveInfo,
									LhbApplication.getInstance().liveDelegate,
									LhbApplication.getInstance().gameDelegate);
							// A non-zero result returns without posting the live adapter, and
							// nothing is shown to the user on this path.
							if (result != 0) {
								return;
							}
							// The welcome broadcast is posted one second later, only when the
							// application reports it is living after startLive.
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
			case 11://新消息
			try {
				CommentUser cUser = (CommentUser)msg.obj;
				liveUser = cUser.getUser();
				text = cUser.getComment();
				msgType = cUser.getMsgType();
				// The comment is stored before the sender is cached, so a failure while caching
				// still keeps the comment and is only logged.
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
				String pwd = (String)msg.obj;
				// Mode 2 with the entered password; mHandler is passed so the request can report
				// back to this handler.
				RequestLiveThread rt = new RequestLiveThread(LhbApplication
						.getInstance().getUserId(), radioId, 2, pwd,
						mHandler);
				rt.start();
				break;
			case LIVE_PWD_CLOSE:
				LogUtil.s("LIVE_PWD_CLOSE");
				// Closing the password dialog leaves the screen only when it was opened from the
				// index; otherwise the player stays open.
				if(isLiveFromIndex){
					finish();
				}
				break;
			}
		}
	};

	private PullToRefreshBase.OnRefreshListener <ScrollView>refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			// For a live radio the pull is ended at once without loading, so the refresh indicator
			// does not stay up.
			if (isLivingRadio()) {
				mPullRefreshScrollView.onRefreshComplete();
			} else {
				loadData(false);
			}
		}
	};

	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onClickInsertFace(position);
		}

	};
	private View.OnClickListener dynamic_listener= new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (isLivingRadio()) {
				moreForLive();
			} else {
				Intent intent = new Intent();
				intent.setClass(mActivity, RadioDynamicActivity.class);
				// radioId is added only when a radio is set; the activity is opened either way.
				if (!(radio == null)) {
					intent.putExtra("radioId", radio.getRadioId());
				}
				startActivity(intent);
			}
		}
	};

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
				// The creator id is passed as a String, not an int.
				i.putExtra("userId",radio.getCreatorId()+"");
				startActivity(i);
			}
		}
	};

	private View.OnClickListener userRGiftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Does nothing unless a live is running; with no pending gift info only a toast is
				// shown.
				if (LhbApplication.getInstance().isLiving()) {
					if (LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo() != null) {
						Intent in = new Intent();
						in.setClass(mActivity, UserRockGiftActivity.class);
						startActivity(in);
					} else {
						Toast.makeText(mActivity, "没有待抢的礼包", 0).show();
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "",e);
			}
		}
	};
	int sendType = 0;

}
