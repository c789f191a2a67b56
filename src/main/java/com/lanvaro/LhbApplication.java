package com.lanvaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;
import com.baidu.location.LocationClient;
import com.lanvaro.activity.ShakeActivity;
import com.lanvaro.api.IFamilyApi;
import com.lanvaro.api.IFileUpdateApi;
import com.lanvaro.api.IFriendApi;
import com.lanvaro.api.IGameApi;
import com.lanvaro.api.IPersonalRadioApi;
import com.lanvaro.api.IRadioApi;
import com.lanvaro.api.ISearchApi;
import com.lanvaro.api.ISystemApi;
import com.lanvaro.api.ITaskApi;
import com.lanvaro.api.IUserApi;
import com.lanvaro.api.download.IDownloader;
import com.lanvaro.api.upload.IUploader;
import com.lanvaro.component.IHeadsetStateListener;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.db.IDatabase;
import com.lanvaro.dialog.ReceiveSongDialog;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.CommentUser;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.mediaplayer.IPlayerEngineListener;
import com.lanvaro.mediaplayer.OnStateChangedListener;
import com.lanvaro.model.Account;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.Location;
import com.lanvaro.model.MyTast;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SendMusic;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ScreenPowerManager;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide holder for API clients, player and live engines, message lists and UI callbacks.
 * Runnables below are posted to the main thread and show their UI on the current activity from
 * ScreenManager.
 */
public class LhbApplication extends Application {
	private Map<String, Object> giftMap;
	// 表情图片
	private HashMap<String, String> emotionMap;
	private ArrayList<HotRadio> hotRadioMenu;
	// 礼物列表
	private ArrayList<HashMap<String, Object>> giftList;
	private static LhbApplication instance;
	private String sendingContent = null;
	/**
	 * Created while the application object is constructed, so this handler runs its messages on
	 * the main thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// msg.obj must be a CommentUser. The comment is added before the sender is cached, and
			// any failure is only logged at debug level.
			case 11:
				try {
					CommentUser cUser = (CommentUser) msg.obj;
					LiveUser liveUser = cUser.getUser();
					String text = cUser.getComment();
					byte msgType = cUser.getMsgType();

					LhbApplication.this.addLiveCommentData(
							System.currentTimeMillis(), text, liveUser, false,
							msgType);
					LhbApplication.this.getLiveEngine()
							.putUserToCache(liveUser.getLiveId(),
									liveUser.getUserId(), liveUser.getNick(),
									liveUser.getSex(),
									liveUser.getPortraitUrl(),
									liveUser.getPropId(),
									liveUser.getClientType());
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			}
		}
	};

	private IDownloader mDownloader;
	public IUploader mUploader;
	private SystemProperties mProperties;
	private IUserApi mUserApi;
	private IFriendApi mFriendApi;
	private IRadioApi mRadioApi;
	private ISystemApi mSystemApi;
	private ISearchApi iSearchApi;
	private IFamilyApi mFamilyApi;
	private IGameApi mGameApi;
	private ITaskApi mTaskApi;
	private IPersonalRadioApi mPersonalRadioApi;
	private IDatabase mDatabaseIntaface;
	private String mSessionId = "";

	private User mUser;
	private LocationClient mLocClient;
	private PhoneStateListener mPhoneStateListener;
	private TelephonyManager mTelephonyManager;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private Notification status;
	private PendingIntent mPengdingIntent;
	private ArrayList<com.lanvaro.model.Message> mDialogMessages;
	private ArrayList<com.lanvaro.model.Message> mMessages;
	private ArrayList<com.lanvaro.model.Message> mLocalMessages;
	private ArrayList<com.lanvaro.model.Message> mSendMusicMsg;
	private ArrayList<com.lanvaro.model.Message> mLiveInvitedMsg;
	private ArrayList<com.lanvaro.model.Message> unReadMessage;
	private com.lanvaro.model.Message familyMsg;
	private MessageParser mParser;
	private boolean toExit = false;
	private boolean errorStart = false;
	private AudioManager am;

	private IFileUpdateApi mFileUpdateApi;

	/**
	 * 播放对象状态订阅服务
	 */
	private IPlayerEngine mServicePlayerEngine;
	private IPlayerEngine mIntentPlayerEngine;
	private IPlayerEngine mVoicePlayerEngine;

	/**
	 * 播放对象状态监听
	 */
	private OnStateChangedListener mStateChangedListener;

	/**
	 * 现场直播对象
	 */
	private ILiveEngine liveClient = null;
	private boolean hidePlayingBar = true;
	private IPlayerEngineListener mPlayerEngineListener;
	private IHeadsetStateListener mHeadsetStateListener;
	private String mImsi;
	private boolean inited = false;
	private ArrayList<Integer> notifictionId = new ArrayList<Integer>();
	/**
	 * Each notification kind has its own id, because the notification manager replaces a
	 * notification posted again under the same id.
	 */
	private int fansNotificationId = 1010;
	private int argumentNotificationId = 1020;
	private Notification mFansNotification;
	private Notification mArgumentNotification;
	private RadioInfo mDefaultRadio = null;
	private RadioInfo tempRadioInfo;
	private Location mLocation;
	private String mSource = null;
	private String mInviteCode = null;
	private RadioInfo mRadioInfo = null;
	private RadioInfo shareRadio = null;
	private PlayListItem shareItem;
	private String mSearchContent;
	private int searchModle;
	private ArrayList<PlayListItem> editChannelPlayList = null;
	private ArrayList<RadioInfo> mLocalRadioList = null;
	private ArrayList<RadioInfo> mPersonalRadioList = null;
	private ArrayList<RadioInfo> mPublicRadioList = null;
	private Map<Integer, PlayListItem> addFavoriteDBCache = null;
	private Map<Integer, PlayListItem> removeFavoriteDBCache = null;
	private Map<Integer, ArrayList<PlayListItem>> addLabeDBCache = null;
	private Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache = null;
	private ArrayList<PlayListItem> editChannelSearchMusicList = null;
	private int editChannelSearchSelectedPos = 0;
	private String editChannelSearchText = null;
	private int editChannelSearchPage = 0;
	private RemoteViews views;

	private ArrayList<Account> accountList;
	private ArrayList<String> allBlessArray;
	private ArrayList<String> skinList;
	private ArrayList<MyTast> myTastList;
	private ArrayList<ImageItem> mFamilyImageItems;
	private ArrayList<HashMap<String, Object>> radioData;
	private int chartingType;
	private int chartingUserId;
	private int displayHeigth;
	private int displayWidth;
	private boolean isVibrator;
	private Activity mActivity;
	private int mBufferErrTimes;
	private DataRefreshTimerTask mDataRefreshTask;
	private Timer mDataRefreshTimer;
	private StatusTimer mStatusmer;
	private TimeoutDetectTimerTask mTimeoutTask;
	private Timer mTimer;
	private int navigationKey;
	private int playerClickTimes;
	private ProgressDialog progress;
	private String rank_params;
	private ScreenPowerManager screenPowerManaer;
	private boolean shouldLogin;
	int timeoutTrackId;
	private String upload_djSec;

	/**
	 * These intents are built once and reused for each broadcast of the same action.
	 */
	private final Intent leftTimeIntent = new Intent("showLiveLeftTime");
	private final Intent sendGiftIntent = new Intent("sendGiftResult");
	private final Intent sendFlowerIntent = new Intent("sendFlowerResult");
	private final Intent showFlowerIntent = new Intent("gotFlowerInLive");
	private final Intent addCommentIntent = new Intent("addLiveCommentData");

	public Context friendsContext;
	// create dialog
	private Dialog micGrantDialog;
	private List<Map<String, Object>> mNetSearchRes = new ArrayList<Map<String, Object>>();
	private byte liveStatus = 0;

	private Thread messageThread = null;
	private Thread importOldMessageThread = null;
	private boolean userPaused = false;
	private boolean isKeepScreenLight = false;
	private int notify_id = 10090;
	private int newActionCount = 0;
	private int unReadMessageCount = 0;
	private ArrayList<RadioInfo> fistPageData = null;
	private boolean isEditChannelChanged = false;
	private boolean fetchLocalMessageCount = false;
	private ArrayList<UploadRecord> ur = null;
	private boolean isPlayingVoice = false;
	private boolean isLiveInvitationDialogShowing = false;

	public long sendMusicTime;
	private ShareDialogAdapter radioListAdapter = null;
	private AlertDialog radioListAlertDialog = null;
	Context mAddCurrentMusic2RadioContext;
	private AlertDialog messageDialog;

	// headset plug state and live invitation dialog dismissal
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dismissal action is checked first, so a broadcast with that action is never
			// treated as a headset event.
			if (intent.getAction().equalsIgnoreCase(
					"liveInvitationDialogDismiss")) {
				isLiveInvitationDialogShowing = false;
			} else if (intent.hasExtra("state")) {
				// The headset plug extra is 0 for unplugged and 1 for plugged. The default of 2
				// makes a missing or other value call neither listener.
				if (intent.getIntExtra("state", 2) == 0) {
					if (mHeadsetStateListener != null) {
						mHeadsetStateListener.onPlugOut();
					}
				} else if (intent.getIntExtra("state", 2) == 1
						&& mHeadsetStateListener != null) {
					mHeadsetStateListener.onPlugIn();
				}
			}
		}
	};

	Runnable mShowUpdateDialog = new Runnable() {
		@Override
		public void run() {
			showUpdateDialog();
		}
	};

	// extended: familyId_~-familyName_~-familyLogo_~-familyRole, role 0 means kicked out
	Runnable mProcessFamilyJoin = new Runnable() {
		@Override
		public void run() {
			try {
				String extended = familyMsg.getExtended();
				String[] str = null;
				if (extended != null && extended.length() > 0) {
					str = extended.split("_~-");
				}
				// At least four fields are needed. For example "12_~-Name_~-logo_~-2" sets family
				// 12 with role 2 and broadcasts "familyJoined". A fourth field of "0" clears the
				// family and broadcasts "familyKickOut". A parse error is logged, and setters that
				// already ran keep their values.
				if (str != null && str.length > 3) {
					if (str[3].equals("0")) {
						// Clear messages stored under the current family id before setFamilyId(0)
						// below, because the lookup reads the id from the user and would match
						// nothing once it is reset.
						LhbApplication.getInstance().getDatabaseInterface()
								.deleteYouLinMessageByUserId(
										LhbApplication.getInstance()
												.getUser_2().getFamilyId(), 16);
						LhbApplication.getInstance().getUser_2().setFamilyId(0);
						LhbApplication.getInstance().getUser_2()
								.setFamilyName("");
						LhbApplication.getInstance().getUser_2()
								.setFamilyLogo("");
						LhbApplication.getInstance().getUser_2()
								.setFamilyRole(0);
						Toast.makeText(
								ScreenManager.getScreenManager()
										.getCurrentActivity(),
								familyMsg.getContent(), Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent("familyKickOut");
						sendBroadcast(intent);
					} else {
						LhbApplication.getInstance().getUser_2()
								.setFamilyId(Integer.parseInt(str[0]));
						LhbApplication.getInstance().getUser_2()
								.setFamilyName(str[1]);
						LhbApplication.getInstance().getUser_2()
								.setFamilyLogo(str[2]);
						LhbApplication.getInstance().getUser_2()
								.setFamilyRole(Integer.parseInt(str[3]));
						Toast.makeText(
								ScreenManager.getScreenManager()
										.getCurrentActivity(),
								familyMsg.getContent(), Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent("familyJoined");
						sendBroadcast(intent);
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private int total = 0;
	private int downloaded = 0;

	Runnable mShowNoUpdateDialog = new Runnable() {
		@Override
		public void run() {
			try {
				// The dialog cannot be cancelled, so the empty button handler only closes it.
				new AlertDialog.Builder(ScreenManager.getScreenManager()
						.getCurrentActivity())
						.setTitle("升级")
						.setMessage("当前已经是最新版本了")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	// extended: trackId_~-musicName_~-singer_~-wishes_~-senderId_~-senderName[_~-radioId]
	Runnable mShowMusicGiftDialog = new Runnable() {
		@Override
		public void run() {
			try {
				if (mSendMusicMsg != null && mSendMusicMsg.size() != 0) {
					// On the shake screen each gift is only toasted, so no dialogs are stacked
					// over it. Any other screen gets one dialog per pending message.
					if (ScreenManager.getScreenManager().getCurrentActivity()
							.getClass().getName()
							.endsWith(ShakeActivity.class.getName())) {
						for (int i = 0; i < mSendMusicMsg.size(); i++) {
							String extended = mSendMusicMsg.get(i)
									.getExtended();
							SendMusic sm = new SendMusic();
							String[] str = null;
							if (extended != null && extended.length() > 0) {
								str = extended.split("_~-");
							}
							if (str != null && str.length > 0) {
								// With fewer than six fields, or a non-numeric id, parsing stops
								// at the failing field. Fields set before it stay, unset names
								// stay as SendMusic leaves them, and the toast below is still
								// shown.
								try {
									sm.setTrackId(Integer.parseInt(str[0]));
									sm.setMusicName(URLDecoder.decode(str[1]));
									sm.setSinger(URLDecoder.decode(str[2]));
									sm.setWishes(URLDecoder.decode(str[3]));
									sm.setSenderId(Integer.parseInt(str[4]));
									sm.setSenderName(URLDecoder.decode(str[5]));
									// Any split of seven or more fields takes the radio id from
									// the seventh field; further fields are ignored.
									if (str.length == 7) {
										sm.setRadioId(Integer.parseInt(str[6]));
									} else if (str.length > 7) {
										sm.setRadioId(Integer.parseInt(str[6]));
									}
								} catch (Exception e) {
									LogUtil.e(getClass().getName(),
											"parse exception", e);
								}
							}
							Toast.makeText(
									ScreenManager.getScreenManager()
											.getCurrentActivity(),
									sm.getSenderName() + "给您点了一首《"
											+ sm.getMusicName() + "》",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						ArrayList<ReceiveSongDialog> tipList = LhbApplication
								.getInstance().createReceviedMsgDialog(
										ScreenManager.getScreenManager()
												.getCurrentActivity());
						for (ReceiveSongDialog dialog : tipList) {
							dialog.show();
						}
					}
				}
			} catch (WindowManager.BadTokenException e) {
				Intent intent = new Intent("show_musicgift");
				sendBroadcast(intent);
			} catch (Exception e) {
				LogUtil.e("", "mShowMusicGiftDialog Error", e);
			}
		}
	};

	Runnable mShowLiveInvitationDialog = new Runnable() {
		@Override
		public void run() {
			try {
				// The flag is set only after the dialog shows, so a failed show leaves it false
				// and the next run tries again. It is cleared by the "liveInvitationDialogDismiss"
				// broadcast.
				if (!isLiveInvitationDialogShowing) {
					showLiveInvitationDialog(ScreenManager.getScreenManager()
							.getCurrentActivity());
					isLiveInvitationDialogShowing = true;
				}
			} catch (WindowManager.BadTokenException e) {
				LogUtil.d(getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.e("", "mShowLiveInvitationDialog Error", e);
			}
		}
	};

	int timerCounter = 0;
	int timerTimes = 30;

	Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			LhbApplication.getInstance().onBufferingTimeout();
		}
	};

	private int messageIndex = 0;

	Runnable refreshStatus = new Runnable() {
		@Override
		public void run() {
			try {
				updateDownLoadStatus();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Timer tasks run on the timer's own thread, so the status refresh is posted to mHandler to
	 * run on the main thread.
	 */
	class StatusTimer extends TimerTask {

		@Override
		public void run() {
			mHandler.post(refreshStatus);
		}

	}

	private ListView radioListview = null;
	String ErrMsg = "";
	/**
	 * The four add-to-radio runnables toast on mAddCurrentMusic2RadioContext, which must be set
	 * before they are posted.
	 */
	Runnable addRadioSuccess = new Runnable() {
		public void run() {
			try {
				Toast.makeText(mAddCurrentMusic2RadioContext, "添加频道成功！",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Reads ErrMsg when it runs, so ErrMsg has to be assigned before this is posted.
	 */
	Runnable addRadioFailed = new Runnable() {
		public void run() {
			try {
				Toast.makeText(mAddCurrentMusic2RadioContext, ErrMsg,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable addMusicSuccess = new Runnable() {
		public void run() {
			try {
				sendBroadcast(new Intent("and_music_to_radio"));
				Toast.makeText(mAddCurrentMusic2RadioContext, "添加歌曲成功！",
						Toast.LENGTH_SHORT).show();
				// The personal radio list is re-queried off the main thread, with the current user
				// id for both user arguments. A failure is logged and the old list is kept.
				new Thread() {
					public void run() {
						try {
							ArrayList<RadioInfo> radioList = LhbApplication
									.getInstance()
									.getPersonalRadioApi()
									.queryRadioListByUser(
											LhbApplication.getInstance()
													.getUserId(),
											LhbApplication.getInstance()
													.getUserId(), 1, 50);
							LhbApplication.getInstance().setPersonalRadioList(
									radioList);
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable addMusicFailed = new Runnable() {
		public void run() {
			try {
				Toast.makeText(mAddCurrentMusic2RadioContext, ErrMsg,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	// shake game
	public GameDelegateImpl gameDelegate = new GameDelegateImpl();

}
