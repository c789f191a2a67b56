/*
 * Holds the process-wide state of a music radio and live-streaming client and connects its parts.
 * Other classes reach it through getInstance(), which onCreate sets. onCreate also starts location
 * updates, call-state listening, the headset receiver and one-time database migrations. API
 * clients, the database, the downloaders and the players are created lazily on first request. Live
 * and game callbacks (liveDelegate, gameDelegate, audioDelegate) mostly become broadcast intents,
 * update the shared liveStatus byte, or post toasts and dialogs to mHandler. Playback goes through
 * IntentPlayerEngine, which queries the service-side engine when one is registered and sends
 * commands to PlayerService as intents, while worker threads and timers poll messages, refresh
 * data, detect buffering timeouts and update a download notification.
 */
package com.lanvaro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanvaro.activity.ChartingActivity;
import com.lanvaro.activity.DownloadManagerActivity;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.LiveActivity;
import com.lanvaro.activity.LoginActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.ShakeActivity;
import com.lanvaro.activity.ShakePKActivity;
import com.lanvaro.activity.ShakePKBetActivity;
import com.lanvaro.activity.ShakePKSelectPlayerActivity;
import com.lanvaro.api.FamilyApiImpl;
import com.lanvaro.api.FileUpdateApiImpl;
import com.lanvaro.api.FriendApiImpl;
import com.lanvaro.api.GameApiImpl;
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
import com.lanvaro.api.PersonalRadioApiImpl;
import com.lanvaro.api.RadioApiImpl;
import com.lanvaro.api.SearchApiImpl;
import com.lanvaro.api.SystemApiImpl;
import com.lanvaro.api.TaskApiImpl;
import com.lanvaro.api.UserApiImpl;
import com.lanvaro.api.download.DownloaderImpl;
import com.lanvaro.api.download.IDownloader;
import com.lanvaro.api.upload.IUploader;
import com.lanvaro.api.upload.UploaderImpl;
import com.lanvaro.audio.IAudioStreamDelegate;
import com.lanvaro.component.IHeadsetStateListener;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.db.DatabaseImpl;
import com.lanvaro.db.IDatabase;
import com.lanvaro.dialog.ReceiveSongDialog;
import com.lanvaro.dialog.VoteResultDialog;
import com.lanvaro.live.IGameDelegate;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.IRockDelegate;
import com.lanvaro.live.LiveClient;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.BetRockPKRes;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.model.CommentUser;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.RockPKReport;
import com.lanvaro.live.model.RockReport;
import com.lanvaro.live.model.RockResult;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.mediaplayer.IPlayerEngineListener;
import com.lanvaro.mediaplayer.OnStateChangedListener;
import com.lanvaro.mediaplayer.VoicePlayerImpl;
import com.lanvaro.model.Account;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.FeedbackRes;
import com.lanvaro.model.GiftInfo;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.Location;
import com.lanvaro.model.Message;
import com.lanvaro.model.MyTast;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SendMusic;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.service.PlayerService;
import com.lanvaro.service.UploadService;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;
import com.lanvaro.util.MD5HashUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.QueryGiftInfoAndShowThread;
import com.lanvaro.util.QueryLiveUserThread;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ScreenPowerManager;
import com.lanvaro.util.TimeUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide holder for API clients, player and live engines, message lists and UI callbacks.
 * Runnables below are posted to the main thread and show their UI on the current activity from
 * ScreenManager.
 *
 * This application holds the live delegate shared by all screens, and it tracks the live status
 * through getLiveStatus and setLiveStatus.
 *
 * Application-wide holder for the session, the signed-in user, the current radio, the update
 * download and the pending favorite and label database writes.
 *
 * Application-wide holder for pending song and live-invitation messages, the download progress
 * notification and the add-to-radio dialogs.
 *
 * Application-wide state for the app: family images, messages, the player engine wrapper, radio
 * info and the live game delegate. Callbacks that arrive off the UI thread post their UI work
 * through mHandler.
 */
public class LhbApplication extends Application {
	private Map<String, Object> giftMap; // 可接收礼物数据
	// 表情图片
	private HashMap<String, String> emotionMap;
	private ArrayList<HotRadio> hotRadioMenu; // 热门电台列表
	// 礼物列表
	private ArrayList<HashMap<String, Object>> giftList;
	/**
	 * Set once in onCreate and returned by getInstance(). Until onCreate has run, getInstance()
	 * returns null, so every helper that goes through it needs the application to exist first.
	 */
	private static LhbApplication instance;
	private String sendingContent = null;
	/**
	 * Main-thread handler shared by the whole class. Worker threads, timer tasks and live
	 * callbacks post Runnables here so that toasts, dialogs and progress text are touched on the
	 * UI thread. A no-argument Handler binds to the looper of the thread that builds the
	 * Application object.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// Messages with what 11 carry a CommentUser in obj. The comment is added with the
			// current time. The sender's live id, user id, nick, sex, portrait, prop and client
			// type are then stored in the live engine's user cache. If there is no live engine,
			// that call throws and the exception is only logged.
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
	/**
	 * Empty string rather than null until setSessionId is called. afterLogin resets it to empty
	 * again.
	 */
	private String mSessionId = "";

	private User mUser;
	private LocationClient mLocClient;
	private PhoneStateListener mPhoneStateListener;
	private TelephonyManager mTelephonyManager;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private Notification status;
	private PendingIntent mPengdingIntent;
	private ArrayList<com.lanvaro.model.Message> mDialogMessages;// showMessageDialog相关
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
	/**
	 * Wrapper returned by getPlayerEngineInterface and created lazily. It holds no player of its
	 * own and relies on mServicePlayerEngine and PlayerService.
	 */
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
	/**
	 * Notification ids that cancelNotification cancels together.
	 */
	private ArrayList<Integer> notifictionId = new ArrayList<Integer>();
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
	/**
	 * 编辑电台时用到的数据
	 */
	private ArrayList<PlayListItem> editChannelPlayList = null;
	private ArrayList<RadioInfo> mLocalRadioList = null;
	private ArrayList<RadioInfo> mPersonalRadioList = null;
	private ArrayList<RadioInfo> mPublicRadioList = null;
	/**
	 * Favorite writes waiting for the database, keyed by track id. cancelAddFavoriteCache moves an
	 * item between the add and remove maps. The execute methods drain both maps into the database.
	 */
	private Map<Integer, PlayListItem> addFavoriteDBCache = null;
	private Map<Integer, PlayListItem> removeFavoriteDBCache = null;
	/**
	 * Label writes waiting for the database. Each key is a label id and maps to the items to add
	 * or remove. executeAddLabelDBCache and executeRemoveLabelDBCache drain them.
	 */
	private Map<Integer, ArrayList<PlayListItem>> addLabeDBCache = null;
	private Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache = null;
	private ArrayList<PlayListItem> editChannelSearchMusicList = null;
	private int editChannelSearchSelectedPos = 0;
	private String editChannelSearchText = null;
	private int editChannelSearchPage = 0;
	private RemoteViews views;

	private ArrayList<Account> accountList; // 帐号记录
	private ArrayList<String> allBlessArray;
	private ArrayList<String> skinList;
	private ArrayList<MyTast> myTastList; // 个人偏好标签列表
	private ArrayList<ImageItem> mFamilyImageItems;
	private ArrayList<HashMap<String, Object>> radioData;
	private int chartingType;
	private int chartingUserId;
	private int displayHeigth;
	private int displayWidth;
	private boolean isVibrator;
	private Activity mActivity;
	private int mBufferErrTimes;
	/**
	 * Timer and task used by startDataRefreshTimer. The null check on the timer there starts the
	 * refresh schedule at most once per process.
	 */
	private DataRefreshTimerTask mDataRefreshTask;
	private Timer mDataRefreshTimer;
	private StatusTimer mStatusmer;
	/**
	 * Current buffering-timeout task. TimeoutDetect cancels it before scheduling a new one, so
	 * only the newest selected track is watched.
	 */
	private TimeoutDetectTimerTask mTimeoutTask;
	/**
	 * Timer created with the daemon flag, so its thread runs as a daemon. It runs the timeout
	 * check and the download status refresh.
	 */
	private Timer mTimer;
	private int navigationKey; // 标识广播处理的目标类
	private int playerClickTimes;
	private ProgressDialog progress;
	private String rank_params;
	private ScreenPowerManager screenPowerManaer;
	private boolean shouldLogin;
	/**
	 * Track id recorded by TimeoutDetect. The timeout task compares it with the selected track and
	 * stops when they differ.
	 */
	int timeoutTrackId;
	private String upload_djSec;

	/**
	 * 还有多少时间
	 */
	private final Intent leftTimeIntent = new Intent("showLiveLeftTime");
	private final Intent sendGiftIntent = new Intent("sendGiftResult");
	private final Intent sendFlowerIntent = new Intent("sendFlowerResult");
	private final Intent showFlowerIntent = new Intent("gotFlowerInLive");
	// 处理直播放间消息
	private final Intent addCommentIntent = new Intent("addLiveCommentData");

	public Context friendsContext;
	// create dialog
	/**
	 * 拿麦确认dialog
	 */
	private Dialog micGrantDialog;
	private List<Map<String, Object>> mNetSearchRes = new ArrayList<Map<String, Object>>();
	/**
	 * Live role state read and written by the live and game delegates. Values set in this file run
	 * from 0 to 7. setupLine maps 0, 1, 2 and 3 to 6, 4, 5 and 7, and leaving, aborting or losing
	 * the mic resets it to 0.
	 */
	private byte liveStatus = 0;

	private Thread messageThread = null;
	private Thread importOldMessageThread = null;
	/**
	 * 表示用户暂停操作这样场景的暂停
	 */
	private boolean userPaused = false;
	private boolean isKeepScreenLight = false;
	private int notify_id = 10090;
	private int newActionCount = 0;
	private int unReadMessageCount = 0;
	private ArrayList<RadioInfo> fistPageData = null;
	private boolean isEditChannelChanged = false;
	/**
	 * False until the message loop has finished a pass. While false, the unread count is loaded
	 * from the database instead of being raised per message.
	 */
	private boolean fetchLocalMessageCount = false;
	private ArrayList<UploadRecord> ur = null;
	/**
	 * Set through setIsPlayingVoice. While true, IntentPlayerEngine.play returns without starting
	 * music.
	 */
	private boolean isPlayingVoice = false;
	/**
	 * Keeps invitation dialogs from stacking. mShowLiveInvitationDialog sets it after showing a
	 * dialog, and the liveInvitationDialogDismiss broadcast clears it.
	 */
	private boolean isLiveInvitationDialogShowing = false;

	/**
	 * Time of the last isShowMusicDialog call. It starts at 0, so the first call reports that the
	 * five-minute gap has passed.
	 */
	public long sendMusicTime;
	private ShareDialogAdapter radioListAdapter = null;
	private AlertDialog radioListAlertDialog = null;
	Context mAddCurrentMusic2RadioContext;
	private AlertDialog messageDialog;

	// headset plug state and live invitation dialog dismissal
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One receiver serves two actions. Checking the action first keeps the dismissal
			// broadcast from being read as a headset event.
			if (intent.getAction().equalsIgnoreCase(
					"liveInvitationDialogDismiss")) {
				isLiveInvitationDialogShowing = false;
			} else if (intent.hasExtra("state")) {
				// Headset plug intents carry state 0 when unplugged and 1 when plugged. The
				// default of 2 matches neither branch, so an intent without the extra does
				// nothing.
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

	/**
	 * processUpdate posts this to mHandler so the update dialog is built on the main thread.
	 */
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
				// An empty or missing extended string leaves str null, and nothing changes.
				if (extended != null && extended.length() > 0) {
					str = extended.split("_~-");
				}
				// Needs at least four fields (id, name, logo and role). Shorter strings are
				// ignored.
				if (str != null && str.length > 3) {
					// Role "0" removes the user from the family. Type 16 messages for the old
					// family are deleted before the id is zeroed, because the delete reads the id
					// from the current user.
					if (str[3].equals("0")) {
						LhbApplication.getInstance().getDatabaseInterface()
								.deleteYouLinMessageByUserId(
										LhbApplication.getInstance()
												.getCurrentUser().getFamilyId(), 16);
						LhbApplication.getInstance().getCurrentUser().setFamilyId(0);
						LhbApplication.getInstance().getCurrentUser()
								.setFamilyName("");
						LhbApplication.getInstance().getCurrentUser()
								.setFamilyLogo("");
						LhbApplication.getInstance().getCurrentUser()
								.setFamilyRole(0);
						Toast.makeText(
								ScreenManager.getScreenManager()
										.getCurrentActivity(),
								familyMsg.getContent(), Toast.LENGTH_SHORT)
								.show();
						// The toast shows the message text on the current activity. Screens
						// listening for familyKickOut refresh themselves.
						Intent intent = new Intent("familyKickOut");
						sendBroadcast(intent);
					} else {
						// Any other role stores the new family in the current user. If the role
						// fails to parse, the id, name and logo have already been changed; the
						// exception is logged by the outer catch.
						LhbApplication.getInstance().getCurrentUser()
								.setFamilyId(Integer.parseInt(str[0]));
						LhbApplication.getInstance().getCurrentUser()
								.setFamilyName(str[1]);
						LhbApplication.getInstance().getCurrentUser()
								.setFamilyLogo(str[2]);
						LhbApplication.getInstance().getCurrentUser()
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

	/**
	 * Byte counts shared between the update download thread and the progress Runnables it posts.
	 * total holds the content length and stays -1 or 0 when the server sends none.
	 */
	private int total = 0;
	private int downloaded = 0;

	Runnable mShowNoUpdateDialog = new Runnable() {
		@Override
		public void run() {
			try {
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
				// The message loop adds to mSendMusicMsg only when isShowMusicDialog allowed a
				// dialog.
				if (mSendMusicMsg != null && mSendMusicMsg.size() != 0) {
					// On the shake screen each message becomes a short toast instead of a dialog.
					// The screen is found by comparing class names with endsWith.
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
							// Fields follow the layout in the comment above. If a field is
							// missing, the parse throws after the earlier setters have run, so the
							// toast can show a partly filled SendMusic. Seven or more fields also
							// set the radio id.
							if (str != null && str.length > 0) {
								try {
									sm.setTrackId(Integer.parseInt(str[0]));
									sm.setMusicName(URLDecoder.decode(str[1]));
									sm.setSinger(URLDecoder.decode(str[2]));
									sm.setWishes(URLDecoder.decode(str[3]));
									sm.setSenderId(Integer.parseInt(str[4]));
									sm.setSenderName(URLDecoder.decode(str[5]));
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
							// One toast per queued message. With three messages, three toasts are
							// shown in turn.
							Toast.makeText(
									ScreenManager.getScreenManager()
											.getCurrentActivity(),
									sm.getSenderName() + "给您点了一首《"
											+ sm.getMusicName() + "》",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// Elsewhere the messages become ReceiveSongDialogs.
						// createReceviedMsgDialog also empties the queue.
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
				// A window token error means the current activity cannot host the dialog. The
				// broadcast passes the request on to a screen that handles show_musicgift.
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
				// Only one invitation dialog at a time. While one is showing this run does
				// nothing, and the queued invitations stay in mLiveInvitedMsg.
				if (!isLiveInvitationDialogShowing) {
					showLiveInvitationDialog(ScreenManager.getScreenManager()
							.getCurrentActivity());
					// Set only after showing succeeded. A BadTokenException skips this line, so
					// the next post can try again.
					isLiveInvitationDialogShowing = true;
				}
			} catch (WindowManager.BadTokenException e) {
				LogUtil.d(getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.e("", "mShowLiveInvitationDialog Error", e);
			}
		}
	};

	/**
	 * Tick counter for DataRefreshTimerTask. timerTimes is the number of ticks between
	 * refresh_radio broadcasts, 30 by default.
	 */
	int timerCounter = 0;
	int timerTimes = 30;

	/**
	 * The timeout task posts this so that onBufferingTimeout runs on the main thread.
	 */
	Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			LhbApplication.getInstance().onBufferingTimeout();
		}
	};

	private int messageIndex = 0;

	/**
	 * StatusTimer posts this to the main thread. updateDownLoadStatus then does its notification
	 * work on a new thread.
	 */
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
	// Periodically posts the download status refresh to the main thread
	class StatusTimer extends TimerTask {

		@Override
		public void run() {
			mHandler.post(refreshStatus);
		}

	}

	private ListView radioListview = null;
	/**
	 * Text for addRadioFailed and addMusicFailed. Worker threads write it just before posting, so
	 * the toast shows the most recent failure text.
	 */
	String ErrMsg = "";
	/**
	 * The add-radio and add-music toasts use mAddCurrentMusic2RadioContext, the context addMusic
	 * received, so they appear on the screen that started the add.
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
	/**
	 * After a track is added, the cached personal radio list is reloaded on a worker thread: the
	 * first page of up to 50 entries, passing the current user id twice.
	 */
	Runnable addMusicSuccess = new Runnable() {
		public void run() {
			try {
				sendBroadcast(new Intent("and_music_to_radio"));
				Toast.makeText(mAddCurrentMusic2RadioContext, "添加歌曲成功！",
						Toast.LENGTH_SHORT).show();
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
				Toast.makeText(mAddCurrentMusic2RadioContext, ErrMsg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	// shake game
	public GameDelegateImpl gameDelegate = new GameDelegateImpl();
    /**
     * Receives live-engine callbacks. Most become a broadcast intent for whatever screen is open,
     * several update liveStatus, and those needing a toast or dialog post to mHandler.
     */
    public ILiveDelegate liveDelegate = new ILiveDelegate() {
        @Override
        public void startLiveResult(byte result, boolean isInRock,
                                    byte deleMode, short deleDjLiveId) {
            // The intent carries the result, the inRock flag and the two delegation values exactly
            // as received.
            final Intent intent = new Intent("startLiveResult");
            intent.putExtra("result", result);
            intent.putExtra("inRock", isInRock);
            intent.putExtra("deleMode", deleMode);
            intent.putExtra("deleDjLiveId", deleDjLiveId);
            // Both branches send the broadcast after 2000 ms. A listener whose start succeeded
            // (result 0 or more) first gets a welcome line in the comment list.
            if (isDJLiving()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(intent);
                    }
                }, 2000);
            } else {
                if (result >= 0) {
                    sayWelcomeToNewer();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(intent);
                    }
                }, 2000);
            }
        }

        @Override
        public void attendNotice(LiveUser liveUser, boolean showProp, String propWelcome) {
            try {
                // Welcome lines are added only while a live engine exists. A null user is ignored.
                if (liveUser != null && LhbApplication.getInstance().isLiving()) {
                    // With showProp the equipment animation runs, and it adds its own welcome
                    // line.
                    if (showProp) {
                        setEquimentAnim(liveUser, propWelcome);
                    } else if (liveUser.getPropId() > 0) {
                        if (null == propWelcome) {
                            Equipment eq = EquipmentMgr.getInstance().getEquipment(liveUser.getPropId());
                            if (eq != null) {
                                String textMsg = "欢迎 " + liveUser.getNick()
                                        + "开着[" + eq.getName()
                                        + "]加入直播!";
                                addLiveCommentData(0, textMsg, liveUser, false, (byte) 1);
                            }
                        } else {
                            String textMsg = "欢迎 " + liveUser.getNick() + " 加入直播\r\n" + propWelcome;
                            addLiveCommentData(0, textMsg, liveUser, false, (byte) 1);
                        }
                    } else {
                        String textMsg = "欢迎 " + liveUser.getNick() + " 加入直播";
                        addLiveCommentData(0, textMsg, liveUser, false, (byte) 1);
                    }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }

        /**
         * 播放界面更新剩余时间
         *
         * @param leftTime
         * @see com.lanvaro.live.ILiveDelegate#leftTimeChanged(int)
         */
        @Override
        public void leftTimeChanged(int leftTime) {
            // The same Intent object is reused, and putExtra overwrites leftTime on each call.
            leftTimeIntent.putExtra("leftTime", leftTime);
            sendBroadcast(leftTimeIntent);
        }

        @Override
        public void audienceCountChanged(int aCount) {
            final Intent intent = new Intent("showAudienceCount");
            intent.putExtra("audienceCount", aCount);
            sendBroadcast(intent);
        }

        @Override
        public void musicChanged(int musicId, String musicTitle) {
            Intent intent = new Intent("showChangedMusic");
            intent.putExtra("musicTitle", musicTitle);
            sendBroadcast(intent);
        }

        @Override
        public void updateLiveState(byte liveState) {
            Intent intent = new Intent("updateLiveState");
            intent.putExtra("liveState", liveState);
            sendBroadcast(intent);
        }

        @Override
        public void sendGiftResult(short giftId, byte result) {
            // A successful send (result 0 or more) adds the gift line to the local comment list
            // before the result is broadcast.
            if (result >= 0)
                handleGiftResult(giftId);
            sendGiftIntent.putExtra("result", result);
            sendBroadcast(sendGiftIntent);
        }

        @Override
        public void sendFlowerResult(byte result) {
            // On success the current user's flower count drops by one but never goes below zero,
            // so a count of 0 stays 0.
            if (result >= 0) {
                handleFlowerResult();

                if (LhbApplication.getInstance().getCurrentUser() != null) {
                    int count = LhbApplication.getInstance().getCurrentUser().getFlowers();
                    if (count > 0) {
                        LhbApplication.getInstance().getCurrentUser().setFlowers(count - 1);
                    }
                }
            }
            sendFlowerIntent.putExtra("result", result);
            sendBroadcast(sendFlowerIntent);
        }

        @Override
        public void leaveLive(byte reason) {
            // liveStatus goes back to 0 before the screens are told the live was left.
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("leaveTheCurrentLive");
            intent.putExtra("reason", reason);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void textMsgCome(long timestamp, String text, short liveId,
                                LiveUser liveUser, int atUserId, String atUserNick) {
            // Text messages are shown as comment type 0. The @-user arguments are not passed on.
            handleReceivedMessage(timestamp, text, liveId, liveUser,
                    (byte) 0);
        }

        @Override
        public void gotGift(short giftId, short fromLiveId, LiveUser fromUser) {
            handleGotGift(giftId, fromLiveId, fromUser);
        }

        @Override
        public void gotFlower(short fromLiveId, LiveUser fromUser) {
            String content = "送了一朵鲜花[玫瑰]";
            // A received flower becomes a type 3 comment and is also broadcast as gotFlowerInLive.
            handleReceivedMessage(0, content, fromLiveId, fromUser,
                    (byte) 3);
            sendBroadcast(showFlowerIntent);
        }

        @Override
        public void switchToRock() {
            Intent intent = new Intent("switchToRock");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void abortLive(byte reason) {
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("abortLive");
            intent.putExtra("reason", reason);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotExceptionMsg(String msg) {
            Intent intent = new Intent("liveExceptionMsg");
            intent.putExtra("msg", msg);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotExceptionMsg(byte type, String msg) {
            Intent intent = new Intent("liveExceptionMsg");
            intent.putExtra("msg", msg);
            intent.putExtra("type", type);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotSystemInfo(String info, byte type) {
            // System info has no user, so the comment row gets the marker values used for missing
            // user fields.
            addLiveCommentData(0, info, null, false, type);
        }

        @Override
        public void gotMicRequest(LiveUser liveUser) {
            Intent intent = new Intent("gotMicRequest");
            intent.putExtra("user", liveUser.getNick());

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicRequestRes(byte result, String failMsg) {
            Intent intent = new Intent("gotMicRequestRes");
            intent.putExtra("result", result);
            intent.putExtra("msg", failMsg);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicGrant() {
            // On the player screen the screen handles the grant through the broadcast. On any
            // other screen the grant dialog is built on the main thread.
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase("com.lanvaro.activity.LhbPlayerActivity")) {
                Intent intent = new Intent("gotMicGrant");
                LhbApplication.this.sendBroadcast(intent);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMicGrantDialog();
                    }
                });
            }
        }

        @Override
        public void gotMicGrantRes(byte result, String failMsg) {
            Intent intent = new Intent("gotMicGrantRes");
            intent.putExtra("result", result);
            intent.putExtra("msg", failMsg);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicAcceptance(final boolean isAccepted, final LiveUser liveUser) {
            // The toast is shown only when the current screen is not LiveActivity. The broadcast
            // below goes out in every case.
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && !ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase(LiveActivity.class.getName())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAccepted) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), liveUser.getNick() + " 接了麦", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), liveUser.getNick() + " 没有接麦", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // An acceptance moves liveStatus from 1 to 3. Any other value is left unchanged.
            if (isAccepted
                    && LhbApplication.getInstance().getLiveStatus() == 1) {
                LhbApplication.getInstance().setLiveStatus((byte) 3);
            }

            Intent intent = new Intent("gotMicAcceptance");
            intent.putExtra("isAccepted", isAccepted);
            // User extras are added only when a user came with the callback.
            if (liveUser != null) {
                intent.putExtra("user", liveUser.getNick());
                intent.putExtra("liveId", liveUser.getLiveId());
                intent.putExtra("image", liveUser.getPortraitUrl());
                intent.putExtra("userId", liveUser.getUserId());
            }

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicReturnRes() {
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("gotMicReturnRes");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicTakenBackRes() {
            Intent intent = new Intent("gotMicTakenBackRes");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicReturn(final LiveUser dj) {
            // Toast is skipped on the player screen.
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && !ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase(LhbPlayerActivity.class.getName())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "麦还回来了", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Both dj and getCurrentUser() must be non-null here. Only when the returned mic belongs to
            // the current user does the status go back to 1.
            if (dj.getUserId() == LhbApplication.getInstance().getCurrentUser().getUserId()) {
                LhbApplication.getInstance().setLiveStatus((byte) 1);
            }
            Intent intent = new Intent("gotMicReturn");
            intent.putExtra("user", dj.getNick());
            intent.putExtra("userId", dj.getUserId());

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void micTakenBack(final LiveUser dj) {
            if (null != ScreenManager.getScreenManager().getCurrentActivity() && !ScreenManager.getScreenManager()
                    .getCurrentActivity().getClass().getName().equalsIgnoreCase(LhbPlayerActivity.class.getName())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "DJ已经收回了麦", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // A taken-back mic resets liveStatus to 0 whoever the DJ was.
            LhbApplication.getInstance().setLiveStatus((byte) 0);
            Intent intent = new Intent("micTakenBack");
            intent.putExtra("user", dj.getNick());
            intent.putExtra("userId", dj.getUserId());

            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMicAcceptanceRes(byte result, String failMsg) {
            // A success (result 0) is held back while liveStatus is 2. Every failure, and success
            // in any other state, is broadcast.
            if (result != 0 || 2 != LhbApplication.getInstance().getLiveStatus()) {
                Intent intent = new Intent("getMicAcceptanceRes");
                intent.putExtra("result", result);
                intent.putExtra("msg", failMsg);
                LhbApplication.this.sendBroadcast(intent);
            }
        }

        @Override
        public void reseat() {
            Intent intent = new Intent("LiveReseat");
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void gotMarriageAsk(final LiveUser from, final LiveUser to) {
            // The toast text depends on whether this client's live id is the asker's, the
            // addressee's or neither.
            if (from.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "你向" + to.getNick() + "求婚", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (to.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), from.getNick() + "向" + "你求婚", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), from.getNick() + "向" + to.getNick() + "求婚", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            int delay = 0;
            // the dialog waits longer while a player or live screen is showing
            if (ScreenManager.getScreenManager().getCurrentActivity().
                    getClass().getName().equalsIgnoreCase(LhbPlayerActivity.class.
                            getName())
                    || ScreenManager.getScreenManager().
                    getCurrentActivity().
                    getClass().getName().equalsIgnoreCase(LiveActivity.class.
                            getName())
                    ) {
                delay = 10000;
            }
            // Gift 13 is shown at once and gift 16 follows 5500 ms later, both from the asker's
            // live id.
            handleGotGift((short) 13, from.getLiveId(), from);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleGotGift((short) 16, from.getLiveId(), from);
                }
            }, 5500);

            // Only the addressee gets the non-cancelable dialog. Either button sends its answer
            // with the asker's live id; the dialog waits 10 s on the player or live screen.
            if (to.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String msg = from
                                    .getNick()
                                    + "带着钻戒和一束\"我心永恒\"玫瑰花向你求婚，如果你接受求婚，系统会向你们颁发结婚证";
                            new AlertDialog.Builder(
                                    ScreenManager.getScreenManager()
                                            .getCurrentActivity())
                                    .setTitle("提示").setCancelable(false)
                                    .setMessage(msg).setPositiveButton("接受求婚",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            try {
                                                LhbApplication.getInstance().getLiveEngine().acceptMarriageAsk(true, from.getLiveId());
                                            } catch (Exception e) {
                                                LogUtil.d(getClass().getName(), "", e);
                                            }
                                        }
                                    }).setNegativeButton("拒绝",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                LhbApplication.getInstance().getLiveEngine().acceptMarriageAsk(false, from.getLiveId());
                                            } catch (Exception e) {
                                                LogUtil.d(getClass().getName(), "", e);
                                            }
                                        }
                                    }).show();
                        } catch (Exception e) {

                        }
                    }
                }, delay);
            }
        }

        @Override
        public void marriageAskAccepted(final LiveUser from, final LiveUser to,
                                        String certUrl, int watiSecs, final String msg) {
            try {
                // An empty certificate URL means none was issued. The asker gets an encouraging
                // toast and bystanders get a refusal toast; the addressee gets no toast here.
                if ((certUrl == null || certUrl.length() == 0) &&
                        (from.getLiveId() == LhbApplication.getInstance().getLiveEngine().getLiveId())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "TA没有接受你的求婚，继续加油哦", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if ((certUrl == null || certUrl.length() == 0) &&
                        to.getLiveId() != LhbApplication.getInstance().getLiveEngine().getLiveId()
                        && from.getLiveId() != LhbApplication.getInstance().getLiveEngine().getLiveId()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), from.getNick() + "拒绝了" + to.getNick() + "的求婚", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // A certificate URL is broadcast together with the wait seconds as delay and the
                // message text.
                if (certUrl != null && certUrl.length() > 0) {
                    Intent intent = new Intent("gotMarriage");
                    intent.putExtra("url", certUrl);
                    intent.putExtra("delay", watiSecs);
                    intent.putExtra("msg", msg);
                    LhbApplication.this.sendBroadcast(intent);
                }

            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }

        @Override
        public void setupLine(LiveUser lu) {
            Intent intent = new Intent("setupLine");
            intent.putExtra("liveId", lu.getLiveId());
            intent.putExtra("nick", lu.getNick());
            intent.putExtra("image", lu.getPortraitUrl());
            intent.putExtra("userId", lu.getUserId());
            LhbApplication.this.sendBroadcast(intent);

            // Line setup moves liveStatus to its in-line value: 0 to 6, 1 to 4, 2 to 5, 3 to 7.
            // Other values stay, and nothing changes unless the engine reports being in line.
            if (LhbApplication.getInstance().getLiveEngine().isInLine()) {
                if (LhbApplication.getInstance().getLiveStatus() == 0) {
                    LhbApplication.getInstance().setLiveStatus((byte) 6);
                } else if (LhbApplication.getInstance().getLiveStatus() == 2) {
                    LhbApplication.getInstance().setLiveStatus((byte) 5);
                } else if (LhbApplication.getInstance().getLiveStatus() == 1) {
                    LhbApplication.getInstance().setLiveStatus((byte) 4);
                } else if (LhbApplication.getInstance().getLiveStatus() == 3) {
                    LhbApplication.getInstance().setLiveStatus((byte) 7);
                }
            }
        }

        @Override
        public void gotLineRequest(LiveUser aUser) {
            Intent intent = new Intent("gotLineRequest");
            intent.putExtra("nick", aUser.getNick());
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void lineAsked(final LiveUser aDJ) {
            // The dialog is non-cancelable, so the user has to pick one button. The choice goes
            // back through acceptLineReq.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String nick = aDJ.getNick();
                        new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("连线请求").setMessage("用户" + nick + "发起了连线请求，是否同意？").setCancelable(false).setPositiveButton("同意", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    LhbApplication.getInstance().getLiveEngine().acceptLineReq(true);
                                } catch (Exception e) {

                                }
                            }
                        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    LhbApplication.getInstance().getLiveEngine().acceptLineReq(false);
                                } catch (Exception e) {

                                }
                            }
                        }).show();
                    } catch (Exception e) {
                        LogUtil.e("", "", e);
                    }
                }
            });
        }

        @Override
        public void quitLine(LiveUser lu) {
            Intent intent = new Intent("quitLine");
            // A null user still produces a broadcast, with live id 0 and no nick.
            if (lu == null) {
                intent.putExtra("liveId", 0);
            } else {
                intent.putExtra("liveId", lu.getLiveId());
                intent.putExtra("nick", lu.getNick());
            }
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void lineNetworkStateChanged(byte aState) {
        }

        @Override
        public void refreshUserRockGiftLeft(int left) {
            Intent intent = new Intent("urgLeft");
            intent.putExtra("left", left);
            LhbApplication.this.sendBroadcast(intent);
        }

        @Override
        public void refreshUserRockGiftData(byte action) {
            Intent intent = new Intent("urgData");
            intent.putExtra("action", action);
            LhbApplication.this.sendBroadcast(intent);
        }

    };

	/**
	 * Feeds the audio stream while this client acts as DJ. It advances the DJ radio's playlist and
	 * reports playing, caching and errors as broadcasts.
	 */
	public IAudioStreamDelegate audioDelegate = new IAudioStreamDelegate() {

		@Override
		public PlayListItem getNextItem4Streaming() {

			PlayListItem item = null;

			// Returns null outside DJ mode. Each call advances the selection, so two calls move
			// two tracks ahead.
			if (isDJLiving()) {

				final PlayList pl = getLiveEngine().getDJLivingRadio()
						.getPlayList();
				pl.selectNext();

				item = pl.getSelectedTrack();
			}

			return item;
		}

		@Override
		public void beginPlayItem(PlayListItem item) {
			Intent intent = new Intent("handleDJPlayingItem");
			intent.putExtra("item", item);
			sendBroadcast(intent);

		}

		@Override
		public void gotException(String msg) {
			Intent intent = new Intent("handleDJExceptionMsg");
			intent.putExtra("msg", msg);
			sendBroadcast(intent);
		}

		@Override
		public void beginCachePlayItem(PlayListItem item) {
			Intent intent = new Intent("handleDJCacheItem");
			intent.putExtra("item", item);
			sendBroadcast(intent);

		}

	};

	/**
	 * Copies each non-null fix into the shared mLocation. Longitude and latitude are turned into
	 * text and parsed back into doubles.
	 */
	public class MyLocationChangedListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				mLocation
						.setLongitude(Double.parseDouble(""
								+ location.getLongitude()));
				mLocation
						.setLatitude(Double.parseDouble(""
								+ location.getLatitude()));
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
			if (location != null) {
				mLocation
						.setLongitude(Double.parseDouble(""
								+ location.getLongitude()));
				mLocation
						.setLatitude(Double.parseDouble(""
								+ location.getLatitude()));
			}
		}

	}

	

	public byte getLiveStatus() {
		return liveStatus;
	}

	public void setLiveStatus(byte liveStatus) {
		this.liveStatus = liveStatus;
	}

	public boolean isShouldLogin() {
		return shouldLogin;
	}

	public void setShouldLogin(boolean shouldLogin) {
		this.shouldLogin = shouldLogin;
	}
	

	/**
	 * Asks PlayerService to play the voice clip and tells screens through startPlayRadioDesc.
	 */
	public void startPlayVoiceService() {
		Intent intent = new Intent(this, PlayerService.class);
		intent.setAction("playVoice");
		startService(intent);
		Intent i = new Intent("startPlayRadioDesc");
		sendBroadcast(i);
	}

	public String getRankParams() {
		return rank_params;
	}

	public void setRankParams(String params) {
		rank_params = params;
	}

	public boolean isHidePlayingBar() {
		return hidePlayingBar;
	}

	public void setHidePlayingBar(boolean isHided) {
		hidePlayingBar = isHided;
	}

	/**
	 * Returns 0 when the audio service or stream query fails. Each call fetches the AudioManager
	 * again into am.
	 */
	public int getMaxVolume() {
		int v = 0;
		try {
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			v= am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		
		return v;
	}

	public int getCurrentVolume() {
		int v = 0;
		try {
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			v= am.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		
		
		return v;
	}

	public void setIsPlayingVoice(boolean isPlaying) {
		isPlayingVoice = isPlaying;
	}
	
	public RadioInfo getDefaultRadio(){
		return mDefaultRadio;
	}
	
	public void setDefaultRadio(RadioInfo mDefaultRadio) {
		this.mDefaultRadio = mDefaultRadio;
	}


	public ArrayList<RadioInfo> getFistPageData() {
		return fistPageData;
	}

	public void setFistPageData(ArrayList<RadioInfo> fistPageData) {
		this.fistPageData = fistPageData;
	}

	public int getNewActionCount() {
		return newActionCount;
	}

	public void setNewActionCount(int newActionCount) {
		this.newActionCount = newActionCount;
	}
	
	public ArrayList<RadioInfo> getPersonalRadioList() {
		return mPersonalRadioList;
	}
	
	
	public void setPersonalRadioList(ArrayList<RadioInfo> personalRadioList) {
		mPersonalRadioList=personalRadioList;
	}
	public SystemProperties getProperties() {
		return mProperties;
	}

	public void setProperties(SystemProperties properties) {
		mProperties = properties;
	}

	public int getDisplayHeight() {
		return displayHeigth;
	}
	
	/**
	 * Looks at the two most recent tasks and returns true when either has an activity from this
	 * package on top. Returns false when none match or on error.
	 */
	public boolean isActivated()
	{
		boolean bRet=false;
		try
		{
	        ActivityManager activityManager = 
	              (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> TaskList = activityManager.getRunningTasks(2);
	        if (TaskList != null && !TaskList.isEmpty())
	        {
	        	for(ActivityManager.RunningTaskInfo task : TaskList){  
	        		if(task!=null && task.topActivity.getPackageName().equalsIgnoreCase("com.lanvaro"))
	        		{
	        			bRet=true;
	        			break;
	        		}
	        					
	        	}
	        }
		}
		catch(Exception e)
		{
			LogUtil.e(getClass().getName(), "", e);;
		}
		return bRet;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}
	
	public void setDisplayWidth(int width) {
		displayWidth=width;
	}

	public void setDisplayHeight(int height) {
		displayHeigth=height;
	}

	
	/**
	 * Creates the location object on first use. Every path returns the same shared object, so
	 * callers see later updates from the location listener.
	 */
	public Location getLocation() {
		if (mLocation == null) {
			mLocation = new Location();
		}
		try
		{
			if (mLocation.getLatitude() == 0.0 && mLocation.getLongitude() == 0.0) {
	
				if (android.os.Build.MODEL.contains("SCH")) {
	
				} else {
						return mLocation;
				}
			}
		}
		catch(Exception e)
		{
			LogUtil.e(getClass().getName(), "", e);;
		}

		return mLocation;
	}
	
	/**
	 * Empty until system properties have been loaded.
	 */
	public String getServer() {
		
		return mProperties == null ? "" : mProperties.getApiUrl();
	}
	
	/**
	 * Returns a fixed API address. bTest is set for versions containing "_t" while the
	 * server_setting flag is off. If the version or setting lookup throws, the result is empty.
	 */
	public String getPropertyServer(int key) {
		String strStaticKey = "";
		boolean bTest=false;
		try
		{
			if(getVersion().contains("_t") && !getDatabaseInterface().queryBooleanSetting("server_setting"))
			{
				bTest=true;
			}
			strStaticKey = bTest ? "http://m.app-server.example/high/webapi/" : "http://m.app-server.example/high/webapi/";
		}
		catch(Exception e)
		{
		
		}
		return strStaticKey;
	}

	public String getSecondServer() {
		return mProperties == null ? "" : mProperties.getApiUrl();
	}

	/**
	 * Hashes the upper-cased text as UTF-8 with MD5 and writes each byte as two upper-case hex
	 * digits, 32 characters in all. Returns null if hashing fails.
	 */
	private String getMd5AsIMSI(String aImsi) {
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] digest = md.digest(aImsi.toUpperCase().getBytes("utf8"));

			int len = digest.length;

			StringBuilder sb = new StringBuilder(len + 2);

			for (int i = 0; i < len; i++) {

				// Masking with 0xff turns the signed byte into 0 to 255 before it is split. For
				// byte -89 (0xA7) unsigned is 167: the high nibble 10 gives 'A' and the low nibble
				// 7 gives '7'.
				int unsigned = digest[i] & 0xff;
				int nibble = unsigned >> 4;

				if (nibble <= 9)
					sb.append((char) (nibble + '0'));
				else
					sb.append((char) (nibble - 10 + 'A'));

				nibble = unsigned & 0xf;
				if (nibble <= 9)
					sb.append((char) (nibble + '0'));
				else
					sb.append((char) (nibble - 10 + 'A'));

			}
			return sb.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The Wi-Fi address is an int whose lowest byte is the first octet. For 0x0101A8C0 the bytes
	 * are 0xC0, 0xA8, 0x01, 0x01, i.e. 192.168.1.1. Returns null when Wi-Fi info cannot be read.
	 */
	public byte[] getLocalIp() {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			byte[] r = new byte[4];
			r[0] = (byte) (ipAddress & 0xFF);
			r[1] = (byte) ((ipAddress >> 8) & 0xFF);
			r[2] = (byte) ((ipAddress >> 16) & 0xFF);
			r[3] = (byte) ((ipAddress >> 24) & 0xFF);
			return r;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Builds an id from the hashed Wi-Fi MAC with prefix "A-". With no MAC and Wi-Fi off, it
	 * switches Wi-Fi on, polls up to 10 times 500 ms apart (about five seconds), then switches it
	 * off again.
	 */
	private String getMACasIMSI() {
		try {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				WifiInfo info = wifi.getConnectionInfo();
				String mac = info.getMacAddress();
				if (mac != null) {
					return "A-" + this.getMd5AsIMSI(mac);
				} else {
					// 判断wifi是否开启
					if (!wifi.isWifiEnabled()) {
						wifi.setWifiEnabled(true);
						for (int i = 0; i < 10; i++) {
							try {
								info = wifi.getConnectionInfo();
								mac = info.getMacAddress();
								if (mac != null) {
									wifi.setWifiEnabled(false);
									return "A-" + this.getMd5AsIMSI(mac);
								}
								Thread.sleep(500);
							} catch (Exception e) {

							}
						}

						wifi.setWifiEnabled(false);
					}
				}
			}
		} catch (Exception ex) {
		}
		// Without a MAC the id comes from the stored IMSI setting. A missing, empty or "null"
		// value is replaced by a random UUID with prefix "AN-" and saved, so later calls return
		// the same value.
		String s = LhbApplication.getInstance().getDatabaseInterface()
				.queryStringSetting("IMSI");
		if (s == null || s.length() == 0
				|| s.compareToIgnoreCase("null") == 0) {
			UUID deviceUuid;
			Random r = new Random();
			// The UUID's high half is the current time in milliseconds and its low half a random
			// long.
			deviceUuid = new UUID(System.currentTimeMillis(), r.nextLong());
			s = "AN-" + deviceUuid.toString();
			LhbApplication
					.getInstance()
					.getDatabaseInterface()
					.addSetting("IMSI", s);

		}
		return s;
	}

	/**
	 * Returns the hashed subscriber id only when it is longer than 10 characters. Otherwise, or on
	 * error, returns an empty string.
	 */
	public synchronized String getRingImsi() {
		String retStr = "";
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {

			if ((tm.getSubscriberId() != null)
					&& (tm.getSubscriberId().length() > 10)) {
				retStr = MD5HashUtil.hashCode(tm.getSubscriberId());
			}
		} catch (Exception ex) {
		}
		return retStr;
	}

	/**
	 * The SIM serial is hashed only when the subscriber id passes the same length check as in
	 * getRingImsi.
	 */
	public synchronized String getSimSerialNumber() {
		String retStr = "";
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {

			if ((tm.getSubscriberId() != null)
					&& (tm.getSubscriberId().length() > 10)) {
				retStr = MD5HashUtil.hashCode(tm.getSimSerialNumber());
			}
		} catch (Exception ex) {
		}
		return retStr;
	}

	/**
	 * Any exception while reading or hashing the MAC leaves the empty string.
	 */
	public synchronized String getMAC() {
		String retStr = "";

		try {
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			retStr = MD5HashUtil.hashCode(info.getMacAddress());
		} catch (Exception ex) {
		}
		return retStr;
	}

	/**
	 * Device id, computed once and cached in mImsi. Sources are tried in turn: the telephony
	 * device id (prefix "D-"), the ro.serialno system property (prefix "B-"), then getMACasIMSI,
	 * each hashed by getMd5AsIMSI. Synchronized so two first calls share one computation.
	 */
	public synchronized String getImsi() {
		if (mImsi != null) {
			return mImsi;
		}
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = null;
		try {
			imsi = tm.getDeviceId();
			if (imsi == null || imsi.length() == 0
					|| imsi.compareToIgnoreCase("null") == 0) {
				try {
					// android.os.SystemProperties is reached by reflection. Any failure sets imsi
					// to null and moves on to the MAC fallback.
					@SuppressWarnings("rawtypes")
					Class myCls = Class.forName("android.os.SystemProperties");

					Class[] argsCls = new Class[2];
					argsCls[0] = String.class;
					argsCls[1] = String.class;

					Method method = myCls.getMethod("get", argsCls);

					Object[] args = new Object[2];
					args[0] = new String("ro.serialno");
					args[1] = "";

					String ret = (String) method.invoke(myCls, args);
					if (ret != null && ret.length() > 0) {
						// A property value reading "null" counts as missing.
						if (ret.compareToIgnoreCase("null") == 0)
							imsi = null;
						else
							imsi = "B-" + this.getMd5AsIMSI(ret);
					}

				} catch (Exception ex) {
					imsi = null;

				}
			} else {
				imsi = "D-" + this.getMd5AsIMSI(imsi);
			}

			if (imsi == null || imsi.length() == 0
					|| imsi.compareToIgnoreCase("null") == 0) {
				imsi = this.getMACasIMSI();

			}

		} catch (Exception ex) {

			imsi = this.getMACasIMSI();

		}

		// A null result leaves mImsi null, so the next call computes again.
		mImsi = imsi;

		return imsi;
	}

	public static LhbApplication getInstance() {
		return instance;
	}

	/**
	 * Runs importOldMessageRecord at background priority. onCreate starts it only while the
	 * message_record setting is false.
	 */
	class ImportOldMessageThread implements Runnable {

		@Override
		public void run() {

			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

			getDatabaseInterface().importOldMessageRecord();

		}
	}
	
	//更新DJ消息的用户id
	class UpdateOldMessageOfDJ implements Runnable{

		@Override
		public void run() {
			// onCreate starts this only while the update_dj_message_-1_to_1 setting is false.
			getDatabaseInterface().updateDJMessageUserId();
			
		}
		
	}

	/**
	 * Returns the existing engine or creates one. getLiveEngine never creates, so isLiving() is
	 * true from the first createLiveEngine call until endLive drops the engine.
	 */
	public synchronized ILiveEngine createLiveEngine() {
		if (liveClient == null)
			liveClient = new LiveClient();
		return liveClient;
	}

	public synchronized ILiveEngine getLiveEngine() {
		if (liveClient == null) {
			return null;
		}
		return liveClient;
	}

	/**
	 * Ends only the live whose id matches the engine's; any other id does nothing. The DJ radio,
	 * shared live data, gift list and draft text are cleared before the engine is dropped.
	 */
	public synchronized void endLive(short liveId) {
		if (liveClient != null) {

			if (liveClient.getLiveId() == liveId) {
				liveClient.setDJLivingRadio(null);

				LiveUtil.clear();
				clearGiftList();
				setSendingContent(null);
				liveClient = null;
				
			}
		}
	}

	public synchronized boolean isLiving() {
		return liveClient != null;
	}

	/**
	 * True while living and the engine's own live id equals its DJ live id.
	 */
	public synchronized boolean isOriDJLiving() {
		return (isLiving() && liveClient.getLiveId() == liveClient.getDjLiveId());
	}

	/**
	 * Uses the engine's isActAsDJ flag rather than the id comparison in isOriDJLiving.
	 */
	public synchronized boolean isDJLiving() {
		return (isLiving() && liveClient.isActAsDJ());
	}
	
	public HashMap<String, String> getEmotionMap() {
		return emotionMap;
	}

	/**
	 * Startup order: publish the instance, listen for call state, create the caches and message
	 * lists, fill the emotion map, start location updates, start the database migration threads,
	 * then register the headset receiver. Most steps catch their own exceptions, so one failure
	 * does not stop the rest.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
    	
		// Only the first Application object becomes the instance.
		if (instance == null)
			instance = this;
		listenPhoneState();
		this.addFavoriteDBCache = new HashMap<Integer, PlayListItem>();
		this.removeFavoriteDBCache = new HashMap<Integer, PlayListItem>();
		this.addLabeDBCache = new HashMap<Integer, ArrayList<PlayListItem>>();
		this.removeLabeDBCache = new HashMap<Integer, ArrayList<PlayListItem>>();
		this.mSendMusicMsg = new ArrayList<com.lanvaro.model.Message>();
		this.mLiveInvitedMsg = new ArrayList<com.lanvaro.model.Message>();
		this.mDialogMessages = new ArrayList<com.lanvaro.model.Message>();
		this.emotionMap = new HashMap<String, String>();
		
		MyImageLoader.init(this);

		try {

			// Maps each emotion text to an img tag for the resource at the same index, so both
			// constant arrays must list entries in the same order. If the resource array is
			// shorter, the fill stops there with a logged exception.
			for (int i = 0; i < LhbConstant.EMOTION_TEXT.length; i++) {
				emotionMap.put(LhbConstant.EMOTION_TEXT[i],
						"<img src=\"" + LhbConstant.EMOTION_RES[i] + "\"/>");
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

		try {
			if (mLocation == null) {
				mLocation = new Location();
			}
			// 定位服务功能
			mLocClient = new LocationClient(this);

			// Options are set before start. The client then reports a fix every three minutes to
			// MyLocationChangedListener.
			setLocationOption();
			MyLocationChangedListener myListener = new MyLocationChangedListener();
			mLocClient.registerLocationListener(myListener);
			mLocClient.start();
			screenPowerManaer = new ScreenPowerManager(this);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

		mParser = MessageParser.getInstance(this);
		mTimer = new Timer(true);

		mMessages = new ArrayList<com.lanvaro.model.Message>();
		mLocalMessages = new ArrayList<com.lanvaro.model.Message>();
		unReadMessage = new ArrayList<com.lanvaro.model.Message>();
		this.mBufferErrTimes=0;

		try {
		
			if (!(this.getDatabaseInterface()
					.queryBooleanSetting("message_record"))) {
				this.importOldMessageThread = new Thread(new ImportOldMessageThread());
				this.importOldMessageThread.start();
				LogUtil.d("", "导入聊天数据线程启动...");
			}
			
			if(!this.getDatabaseInterface().queryBooleanSetting("update_dj_message_-1_to_1")){
				Thread t=new Thread(new UpdateOldMessageOfDJ());
				t.start();
			}
			
			
			// The polling thread is created here but not started. It is handed out through
			// getMessageThread.
			messageThread = new Thread(new QueryMessageThread());
			Intent newIntent = new Intent("start_query_message_thread");
			sendBroadcast(newIntent);

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "",e);;
		}
		
		// 消息提示震动
		boolean isVibratorStop = this
				.getDatabaseInterface()
				.queryBooleanSetting(
						"message_vibrator_setting");
		// A false setting leaves isVibrator false.
		if (isVibratorStop) {
			this.isVibrator = true;
		}

		// One receiver handles both headset plugs and the invitation dialog dismissal.
		IntentFilter filter = new IntentFilter();
		filter.addAction("liveInvitationDialogDismiss");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		this.registerReceiver(mReceiver, filter);
		
		// Unplugging the headset pauses the live, the music player and the voice player. Plugging
		// in does nothing.
		IHeadsetStateListener mHeadsetListener = new IHeadsetStateListener() {

			@Override
			public void onPlugIn() {

			}

			@Override
			public void onPlugOut() {
				pauseMusic();

			}

		};

		setHeadsetStateListener(mHeadsetListener);
	}


	private void pauseMusic() {
		pauseLive();
		pauseMusicPlayer();
		pauseVoicePlayer();

	}

	/**
	 * Only a DJ live is paused, and pauseLiveWhenHeadsetPlugOut tells the screen why.
	 */
	public void pauseLive() {
		try {
			if (isLiving()) {
				if (isDJLiving()) {
					getLiveEngine().pauseLive();
					Intent intent = new Intent(
							"pauseLiveWhenHeadsetPlugOut");
					sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	/**
	 * Each pause helper checks isPlaying first and catches its own errors, so one failing player
	 * does not stop the others from pausing.
	 */
	public void pauseMusicPlayer() {
		try {
			if (getPlayerEngineInterface().isPlaying()) {
				getPlayerEngineInterface().pause();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	public void pauseVoicePlayer() {
		try {
			if (getVoicePlayerInterface().isPlaying()) {
				getVoicePlayerInterface().pause();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	public Thread getMessageThread() {
		return messageThread;
	}

	/**
	 * On storage removal, playback pauses and all downloads are cancelled before screens are told
	 * through sd_eject.
	 */
	public void onExternalStorageEject() {
		try {
			
			if(getPlayerEngineInterface()!=null)
				getPlayerEngineInterface().pause();
		
			getDownloadInterface().cancelAll();
			getDownloadInterface().cancelAllInstance();
			getInstance().finishActivity();
			Intent intent=new Intent("sd_eject");
			sendBroadcast(intent);
			
		} catch (Exception e) {
			LogUtil.e("","onExternalStorageEject Error: ",e);
		}
	}
	
	/**
	 * Same cleanup as onExternalStorageEject, but it broadcasts sd_error and reports the event.
	 */
	public void onSDReadWriteError() {
		try {
			
			if(getPlayerEngineInterface()!=null)
				getPlayerEngineInterface().pause();
		
			getDownloadInterface().cancelAll();
			getDownloadInterface().cancelAllInstance();
			getInstance().finishActivity();
			Intent intent=new Intent("sd_error");
			sendBroadcast(intent);
			getInstance().reportUserAction("onSDReadWriteError", "", "");
		} catch (Exception e) {
		}
	}
	
	public void startDataRefreshTimer() {
		try {
			if (mDataRefreshTimer == null) {
	     		mDataRefreshTimer =new Timer(true);
				mDataRefreshTask = new DataRefreshTimerTask();	
				int interval =60000;
     		    if(mProperties!=null&&mProperties.getYoulinadvRefreshtime()>0&&mProperties.getFirstpageRegreshtime()>0)
     		    {
     		    	// The refresh times are in seconds. For example, 30 and 300 give an interval
     		    	// of 30000 ms and timerTimes 300/30 = 10. The division is integer, so a
     		    	// first-page time below the other time would give 0 and is raised to 1.
     		    	interval = mProperties.getYoulinadvRefreshtime()*1000;
     		    	timerTimes=Math.max(1, mProperties.getFirstpageRegreshtime()/mProperties.getYoulinadvRefreshtime());
     		    	
     		    }
	
	     		// The first run waits one full interval. With a fixed rate, runs that start late
	     		// are followed by catch-up runs.
	     		mDataRefreshTimer.scheduleAtFixedRate(mDataRefreshTask, interval, interval);      			
			}
		} catch (Exception e) {
			LogUtil.e("","",e);
		}
	}

	/**
	 * The service supplies its engine here. Replacing a non-null engine is only logged.
	 */
	public void setConcretePlayerEngine(IPlayerEngine playerEngine) {
		if (mServicePlayerEngine != null) {
			LogUtil.i(getClass().getName(),
					"old mServicePlayerEngine is not null:"
							+ mServicePlayerEngine + " " + playerEngine);
		}
		this.mServicePlayerEngine = playerEngine;
	}

	public IPlayerEngine getConcretePlayerEngine() {
		return mServicePlayerEngine;
	}

	public ArrayList<RadioInfo> getPublicRadioList() {
		return mPublicRadioList;
	}

	public void setPublicRadioList(ArrayList<RadioInfo> mRadioList) {
		this.mPublicRadioList = mRadioList;
	}

	/**
	 * Created on the first call with two fixed entries: local music (id -3, type -101) and
	 * favorites (id -2, type 2). Later calls return the same list.
	 */
	public ArrayList<RadioInfo> getLocalRadioList() {
		if (mLocalRadioList == null) {
			mLocalRadioList = new ArrayList<RadioInfo>();
			RadioInfo temp[] = new RadioInfo[2];
			temp[0] = new RadioInfo();
			temp[0].setTitle("本地音乐");
			temp[0].setRadioId(-3);
			temp[0].setType(-101);
			temp[1] = new RadioInfo();
			temp[1].setTitle("收藏夹音乐");
			temp[1].setRadioId(-2);
			temp[1].setType(2);

			mLocalRadioList.add(temp[0]);
			mLocalRadioList.add(temp[1]);
		}
		return mLocalRadioList;
	}

	public IPlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null) {
			mIntentPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}

	public IPlayerEngine getVoicePlayerInterface() {
		if (mVoicePlayerEngine == null) {
			mVoicePlayerEngine = new VoicePlayerImpl();
		}
		return mVoicePlayerEngine;
	}

	/**
	 * Plays a URL on a new MediaPlayer and broadcasts playRadioDescSuccess with its duration.
	 * Sends playRadioDescFail when the player could not be built or started.
	 */
	public void playVoice(String url) {
		try {
			MediaPlayer mPlayer = build(url);

			if (mPlayer != null) {
				mPlayer.start();

				Intent intent = new Intent("playRadioDescSuccess");
				intent.putExtra("duration", mPlayer.getDuration());
				LhbApplication.getInstance().sendBroadcast(intent);

			} else {
				LhbApplication.getInstance().sendBroadcast(
						new Intent("playRadioDescFail"));
			}

		} catch (Exception ex) {
			LogUtil.d(getClass().getName(), "", ex);
			LhbApplication.getInstance().sendBroadcast(
					new Intent("playRadioDescFail"));
		}
	}

	/**
	 * Prepares synchronously, so a network URL blocks the calling thread until it is ready. On any
	 * failure the player is released and null is returned instead of an exception.
	 */
	private MediaPlayer build(String uri) throws FileNotFoundException {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if (uri == null || uri.length() == 0) {
				LogUtil.d(getClass().getName(),
						"Player building: path is null" + uri);
				throw new FileNotFoundException();
			}

			mediaPlayer.setDataSource(uri);

			mediaPlayer.prepare();

			final MediaPlayer player0 = mediaPlayer;

			// The error listener stops and releases this player. Returning true tells MediaPlayer
			// the error was handled.
			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							LogUtil.w(getClass().getName(), "Player fail, what ("
									+ what + ") extra (" + extra + ")");
							boolean ret = true;

							try {
								player0.stop();
								player0.release();
							} catch (Exception e) {
								ret = false;
								LogUtil.d(getClass().getName(), "", e);
								LogUtil.e(getClass().getName(), "", e);
							}

							return ret;
						}
					});

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			LogUtil.e(getClass().getName(), "", e);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		return mediaPlayer;
	}

	/**
	 * Lazy getter. The API, database and transfer getters that follow also create their object on
	 * the first call and return the same one afterwards.
	 */
	public IDatabase getDatabaseInterface() {
		if (mDatabaseIntaface == null) {
			mDatabaseIntaface = new DatabaseImpl(this);
		}
		return mDatabaseIntaface;
	}

	public IRadioApi getRadioApi() {
		if (mRadioApi == null) {
			mRadioApi = new RadioApiImpl();
		}
		return mRadioApi;
	}

	public IFamilyApi getFamilyApi() {
		if (mFamilyApi == null) {
			mFamilyApi = new FamilyApiImpl();
		}
		return mFamilyApi;
	}

	public ITaskApi getTaskApi() {
		if (mTaskApi == null) {
			mTaskApi = new TaskApiImpl();
		}
		return mTaskApi;
	}

	public IFriendApi getFriendApi() {
		if (mFriendApi == null) {
			mFriendApi = new FriendApiImpl();
		}
		return mFriendApi;
	}

	public IPlayerEngineListener getPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	public OnStateChangedListener getStateChangedListener() {
		return mStateChangedListener;

	}

	public RadioInfo getCurrentRadio() {
		return mRadioInfo;
	}

	public IDownloader getDownloadInterface() {
		if (mDownloader == null) {
			mDownloader = new DownloaderImpl(this);
		}
		return mDownloader;
	}

	public IUploader getUploadInterface() {
		if (mUploader == null) {
			mUploader = new UploaderImpl(this);
		}
		return mUploader;
	}

	/**
	 * Falls back to "0.0.0" if the package cannot be found.
	 */
	public String getVersion() {
		String version = "0.0.0";
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			LogUtil.e(getClass().getName(), "", nnfe);
		}

		return version;
	}

	public void change2PauseBtn() {
		Intent intent = new Intent("change_to_pause_btn");
		sendBroadcast(intent);
	}

	/**
	 * Saves the selected track's lyric text as title-creator.lrc, in Download/ when the audio path
	 * contains Download/ and in Buff/ otherwise. Tracks that already have a local lyric path or
	 * have no lyric text are skipped.
	 */
	private void writeLrc2SD() {
		try {
			PlayListItem item = getInstance().getPlayerEngineInterface()
					.getPlayList().getSelectedTrack();

			if (item.getLocalLyricUrl() == null
					|| item.getLocalLyricUrl().length() == 0) {
				if (item.getLrc() != null && item.getLrc().length() > 0) {
					String path = LhbConstant.BASE_PATH + "Buff/";

					if (item.getLocalUrl().contains("Download/")) {
						path = LhbConstant.BASE_PATH + "Download/";
					}

					String filename = item.getTitle() + "-"
							+ item.getCreator() + ".lrc";
					try {
						File lrcFile = new File(path, filename);
						// Refuses to write when the name would resolve outside the folder, for
						// example a title containing "../".
						if (!isInsideFolder(new File(path), lrcFile)) {
							return;
						}
						FileOutputStream f = new FileOutputStream(lrcFile);
						try {
							f.write(item.getLrc().getBytes(), 0, item.getLrc()
									.getBytes().length);
						} finally {
							f.close();
						}
						// The local lyric path is set only after the write succeeded.
						item.setLocalLyricUrl(path + filename);
					} catch (IOException e) {
						LogUtil.e("", "FlushViews Error", e);
						LhbApplication.getInstance().onSDReadWriteError();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Compares canonical paths after adding a trailing separator to the base, so /sd/Buff does not
	 * accept /sd/Buffer/x.lrc. Canonical paths have ".." segments resolved before the comparison.
	 */
	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns the active network's extra info, or an empty string if the lookup throws.
	 */
	public String getAPN() {
		String apn = "";

		try {
			ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conManager.getActiveNetworkInfo();
			apn = info.getExtraInfo();
		} catch (Exception ex) {
		}

		return apn;
	}

	/**
	 * Maps the telephony network type to a code from 1 to 10. Any type not listed gives 0.
	 */
	public short getNetworkType() {
		int type = 0;

		try {

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int i = tm.getNetworkType();

			switch (i) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				type = 1;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				type = 2;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				type = 3;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				type = 4;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				type = 5;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				type = 6;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				type = 7;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				type = 8;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				type = 9;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				type = 10;
				break;
			}
		} catch (Exception ex) {
		}

		return (short) type;
	}

	/**
	 * Returns 1 for a connected mobile network, 2 for connected Wi-Fi and 0 otherwise. Mobile is
	 * checked first, so with both connected the result is 1. On API level ECLAIR_0_1 it reports 1
	 * without checking.
	 */
	public short getNetworkStatus() {
		int type = 1;

		try {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_0_1) {
				return (short) type;
			}
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if (mobile == NetworkInfo.State.CONNECTED) {
				return (short) type;
			}

			// wifi
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (wifi == NetworkInfo.State.CONNECTED) {
				return (short) (type + 1);
			}

		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "", ex);
		}

		return (short) 0;
	}

	public void showBuffProgressBar() {
	}

	public void hideBuffProgressBar() {
	}

	/**
	 * Starts playback once the current track is prepared, unless it is already playing.
	 */
	public void onCurrentTrackPrepared() {
		try {
			if (!getPlayerEngineInterface().isPlaying()) {
				LogUtil.d(getClass().getName(), "onCurrentTrackPrepared: to Play!");
				getPlayerEngineInterface().play();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	private String[] getFilesList(String folder) {
		String path = LhbConstant.BASE_PATH + folder;
		File filesDir = new File(path);

		return filesDir.list();
	}

	/**
	 * Deletes the file only when its last change is more than one hour ago (1000 * 60 * 60 =
	 * 3,600,000 ms).
	 */
	private void cleanFile(String file) {

		try {
			File fc = new File(file);

			if (fc.exists()
					&& (System.currentTimeMillis() - fc.lastModified()) > 1000 * 60 * 60) {
				fc.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + file, null);
		}

	}

	private void cleanFileNow(String file) {

		try {
			File fc = new File(file);

			if (fc.exists()) {
				fc.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + file, null);
		}

	}

	/**
	 * Scans a folder under BASE_PATH for files named title-creator and deletes those whose title
	 * and creator have no match among favorites or buffered tracks.
	 */
	public void cleanUnknow(String folder) {
		try {
			String[] files = getFilesList(folder);

			int type = -1;

			if (folder == "Download/") {
				type = -2;
			}

			PlayListItem item = new PlayListItem();

			for (String f : files) {
				String name = f;
				// Everything from the first dot is dropped, so "a.b-c.mp3" gives the name "a".
				if (f.contains(".")) {
					name = f.substring(0, f.indexOf("."));
				}

				// Only names with exactly one hyphen are handled: "Song-Singer" gives title Song
				// and creator Singer, while "A-B-C" is skipped.
				String[] names = name.split("-");

				if (names.length == 2) {

					if (names[0].compareToIgnoreCase(item.getTitle()) == 0)
						continue;

					PlayList list = LhbApplication
							.getInstance()
							.getDatabaseInterface()
							.queryFromFavoritesOrBuffer(names[0], "", type);

					// If the title has database rows but none by this creator, the base, .lrc and
					// .mp3 files are deleted and the scan ends there.
					if (list != null && list.getSize() != 0) {
						boolean canRemove = true;

						for (PlayListItem pi : list.getItems()) {
							if (pi.getCreator().compareToIgnoreCase(names[1]) == 0) {
								canRemove = false;

							}
						}

						if (!canRemove) {
							continue;
						}

						cleanFileNow(LhbConstant.BASE_PATH + folder + name);
						cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".lrc");
						cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".mp3");
						return;
					}

					// No rows for the title: the base file and its .lrc, .mp3 and .cache variants
					// are deleted and the scan goes on.
					cleanFileNow(LhbConstant.BASE_PATH + folder + name);
					cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".lrc");
					cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".mp3");
					cleanFileNow(LhbConstant.BASE_PATH + folder + name
							+ ".cache");
				}

			}

		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	/**
	 * 清理超时及超出缓存数量的缓存曲目
	 * 
	 * @param isManual
	 *            true 时不保留任何缓存曲目
	 */
	public void cleanBuffer(boolean isManual) {
		try {
			PlayList db = getDatabaseInterface().loadDownloadFailedPlaylist(
					(short) -1);

			db.setLocal(true);
			if (db != null) {

				// First pass: buffer entries older than one hour go, unless they came from or were
				// set to favorites. Files are deleted only when the path is outside Download/, but
				// the database row is removed either way.
				for (int i = 0; i < db.getSize(); i++) {
					// 缓存数据超时清理
					if (System.currentTimeMillis()
							- db.getTrack(i).getInsertTime() > 1000 * 60 * 60) {

						if (!db.getTrack(i).isFromFav()
								&& !db.getTrack(i).isSet2Fav()) {

							if (!db.getTrack(i).getLocalUrl()
									.contains("Download/")) {
								cleanBuffer(db.getTrack(i));
							}

							getDatabaseInterface().removeFromBuffer(
									db.getTrack(i));

						}
					}
				}
			}

			// Second pass keeps the newest size entries. A manual clean leaves size at 0, so every
			// eligible entry goes; otherwise cache_size is used, and 0 there means 100.
			int size = 0;
			// 非手动清理时根据设置清理
			if (!isManual) {
				size = getDatabaseInterface().queryIntSetting("cache_size");

				if (size == 0) {
					size = 100;
				}
			}

			db = getDatabaseInterface().loadPlaylist((short) -1);
			db.setLocal(true);
			// Sorted oldest first, so the loop's indexes are the oldest entries. With 130 entries
			// and size 100, indexes 0 to 29 are removed unless they belong to favorites.
			db.sortItemsAsInsertTime();

			if (db != null && db.getSize() > size) {

				for (int i = 0; i < db.getSize() - size; i++) {
					if (!db.getTrack(i).isSet2Fav()
							&& !db.getTrack(i).isFromFav()) {
						if (!db.getTrack(i).getLocalUrl()
								.contains("Download/")) {
							cleanBuffer(db.getTrack(i));
						}

						getDatabaseInterface().removeFromBuffer(db.getTrack(i));
					}
				}
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "Clean Error!", ex);
		}
	}

	/**
	 * 根据item删除其图片、歌词和音频文件
	 */
	public void cleanBuffer(PlayListItem item) {
		// Image, lyric and audio files are deleted in separate try blocks, so a missing or bad
		// path does not keep the others.
		try {
			File f = new File(item.getLocalImageUrl());
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! "
					+ item.getLocalImageUrl(), null);
		}
		try {

			File f = new File(item.getLocalLyricUrl());
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {

			LogUtil.e(getClass().getName(), "FILE delete Error! "
					+ item.getLocalLyricUrl(), null);
		}
		try {
			File f = new File(item.getLocalUrl());
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! "
					+ item.getLocalUrl(), null);
		}
	}

	/**
	 * Fire-and-forget report on a new thread. Failures are dropped without retry.
	 */
	public void report(final String type, final String content) {
		new Thread() {
			@Override
			public void run() {
				try {
					LhbApplication.getInstance().getSystemApi()
							.report(type, content);
				} catch (Exception ex) {
					// 错误，但不处理，不尝试重试
				}
			}
		}.start();
	}

	public void reportUserAction(final Feedback feedback) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				FeedbackRes ret = new FeedbackRes();
				try {
					ret = LhbApplication.this.getUserApi()
							.feedback(feedback);
				} catch (Exception ex) {
					LogUtil.d(getClass().getName(), "", ex);
				}

				// Action 5 with experience gained is broadcast as refresh_addexp. If the feedback
				// call throws, ret keeps the new FeedbackRes created above.
				if (feedback.getAction() == 5
						&& ret.getAddExp() > 0) {
					Intent intent = new Intent("refresh_addexp");
					intent.putExtra("AddExp", ret.getAddExp() + "");
					LhbApplication.this.sendBroadcast(intent);
				}

			}
		}.start();

	}

	/**
	 * Checks for a newer client. It needs a network, reloads system properties (argument 0, then 1
	 * if that throws), and posts the update dialog when the server's version string differs from
	 * this build's.
	 */
	public void processUpdate() {
		try {
			// 检查是否有可用的网络
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {

				Toast.makeText(LhbApplication.this, "没有找到网络连接",
						Toast.LENGTH_LONG).show();
			} else {
				SystemProperties properties;
				// 获得具体应用参数
				try {
					properties = LhbApplication.getInstance().getSystemApi()
							.querySystemProperties(0);
					LhbApplication.getInstance().setProperties(properties);
				} catch (Exception e) {
					// 失败时以参数 1 再次查询
					properties = LhbApplication.getInstance().getSystemApi()
							.querySystemProperties(1);
					LhbApplication.getInstance().setProperties(properties);
				}

				// A version containing "S", or a null properties result, gives the failure toast
				// and skips the version check.
				if (LhbApplication.getInstance().getVersion().contains("S")
						|| properties == null) {
					Toast.makeText(LhbApplication.this, "接口调用失败，请检查网络连接",
							Toast.LENGTH_LONG).show();
				}

				else

				{
					try {
						ClientVersion ver = properties.getCurrentVersion();

						// The comparison is equality, ignoring case. "1.2.0" against "1.3.0"
						// differs in either direction and posts the dialog.
						if (ver != null
								&& ver.getVersion().compareToIgnoreCase(
										LhbApplication.getInstance()
												.getVersion()) != 0) {

							mHandler.post(mShowUpdateDialog);
						}
					} catch (Exception ex) {
						LogUtil.e(getClass().getName(), "", ex);
					}
				}
			}
		} catch (Exception ex) {
			Toast.makeText(LhbApplication.this, "接口调用失败，请检查网络连接",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the dialog from the stored properties. Confirming calls update(newVer); cancelling
	 * does nothing.
	 */
	private void showUpdateDialog() {
		try {

			final ClientVersion newVer = LhbApplication.getInstance()
					.getProperties().getCurrentVersion();

			new AlertDialog.Builder(ScreenManager.getScreenManager()
					.getCurrentActivity())
					.setTitle("发现新版本客户端")
					.setMessage(
							"是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									update(newVer);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		} catch (Exception ex) {

		}
	}

	/**
	 * The progress dialog is created here on the current activity and shown by donwloadUpdate. The
	 * package goes to BASE_PATH/Update/.
	 */
	private void update(final ClientVersion ver) {

		progress = new ProgressDialog(ScreenManager.getScreenManager()
				.getCurrentActivity());
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		donwloadUpdate(ver.getDownloadUrl(), LhbConstant.BASE_PATH + "Update/");
	}

	/**
	 * Posted for login-request messages. It only broadcasts the text, and a screen listening for
	 * show_loginrequest shows it.
	 */
	private class ShowLoginReqDialog implements Runnable {
		private com.lanvaro.model.Message msg;

		public ShowLoginReqDialog(com.lanvaro.model.Message msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			try {
				Intent intent = new Intent("show_loginrequest");
				intent.putExtra("msg", msg.getContent());
				LhbApplication.this.sendBroadcast(intent);
			} catch (WindowManager.BadTokenException e) {
				Intent intent = new Intent("show_loginrequest");
				intent.putExtra("msg", msg.getContent());
				LhbApplication.this.sendBroadcast(intent);
			} catch (Exception e) {
				LogUtil.e("", "mShowMusicGiftDialog Error", e);
			}
		}
	}

	// Downloads the update package into path/update.apk, showing progress while it runs
	private void donwloadUpdate(final String url, final String path) {
		try {
			progress.show();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "Error creating folder", e);
		}
		new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					// Creates the target folder if needed and deletes any earlier update.apk, so a
					// new download starts from an empty file.
					File dir = new File(path);
					if (!dir.exists()) {
						boolean success = new File(path).mkdirs();
						if (success) {
							LogUtil.i(this.getClass().getName(), "Directory: " + path + " created");
						}
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "Error creating folder", e);
				}
				try {
					File oldFile = new File(path, "update.apk");
					if (oldFile.exists()) {
						oldFile.delete();
					}
				} catch (Exception e) {
				}
				HttpURLConnection c = null;
				FileOutputStream out = null;
				InputStream in = null;
				try {
					// The counters are shared fields, so they are reset before each download.
					total = 0;
					downloaded = 0;
					URL u = new URL(url);
					c = (HttpURLConnection) u.openConnection();
					c.setRequestMethod("GET");
					c.setIfModifiedSince(0L);
					c.connect();
					out = new FileOutputStream(new File(path, "update.apk"));
					in = c.getInputStream();
					// getContentLength returns -1 when the server sends no length. The progress
					// text then shows kilobytes instead of a percentage.
					total = c.getContentLength();
					while (true) {
						int length = in.read(buffer);
						// read returns -1 at the end of the stream. The file is closed and
						// onDownloadFinish posts the install step.
						if (length <= 0) {
							out.close();
							onDownloadFinish();
							return;
						}
						out.write(buffer, 0, length);
						downloaded += length;
						// A Runnable is posted for every chunk of up to 1024 bytes, so a 1 MB file
						// posts about a thousand updates. Each one reads the shared counters when
						// it runs.
						mHandler.post(new Runnable() {
							public void run() {
								if (total <= 0) {
									progress.setMessage("已下载" + downloaded / 1024 + "KB,请稍候...");
									return;
								}
								// Example: 51,200 of 204,800 bytes gives 25.0, shown as 25%.
								float process = (float) downloaded / total * 100.0F;
								progress.setMessage("\u5df2\u4e0b\u8f7d" + (int) process
										+ "%,\u8bf7\u7a0d\u5019...");
							}
						});
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
					// Any failure cancels the progress dialog and shows a toast on the main
					// thread. The finally block closes the streams and the connection in every
					// case.
					mHandler.post(new Runnable() {
						public void run() {
							progress.cancel();
							Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					FileUtil.closeQuietly(out);
					FileUtil.closeQuietly(in);
					if (c != null) c.disconnect();
				}
			};
		}.start();
	}

	/**
	 * Runs on the main thread: closes the progress dialog, then checks the package and opens the
	 * installer.
	 */
	private void onDownloadFinish() {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					progress.cancel();
					update();
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		});
	}

	// Opens the downloaded package with the system installer
	private void update() {
		try {
			File apk = new File(LhbConstant.BASE_PATH + "Update/" + "update.apk");
			// A package whose signature does not match this app is deleted instead of being
			// offered for install.
			if (!isSignedAsThisApp(apk)) {
				LogUtil.i(this.getClass().getName(), "Update package signature does not match, not installing");
				apk.delete();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive");
			ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * The archive must have this app's package name and the same signature array as the installed
	 * app. An empty signature list or any error gives false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
			return false;
		}
	}

	/**
	 * Tells screens to refresh the given user id, then shows the login request text through
	 * ShowLoginReqDialog on the main thread.
	 */
	public void showLoginReqDialog(String strMsg, int oldUserId) {
		Intent intent = new Intent("refresh_user_info_by_id");
		intent.putExtra("userId", oldUserId);
		sendBroadcast(intent);
		com.lanvaro.model.Message msg = new com.lanvaro.model.Message();
		msg.setContent(strMsg);
		mHandler.post(new ShowLoginReqDialog(msg));
	}

	/**
	 * Sends feedback action 1 with the play position, current radio and track. The user id is 0
	 * when no one is signed in.
	 */
	public void add2Trash(PlayListItem playListItem) {
		try {
			Feedback fb = new Feedback();
			fb.setAction(1);
			fb.setPlayedTime(getPlayerEngineInterface().getCurrentPosition());
			fb.setRadioId(mRadioInfo.getRadioId());
			fb.setTrackId(playListItem.getTrackId());
			fb.setPreTrackId(0);
			fb.setUserId(mUser != null ? mUser.getUserId() : 0);
			this.reportUserAction(fb);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Writes to the favorites table on a new thread, so the caller does not wait for the database.
	 */
	public void add2Favorites(final PlayListItem item) {
		new Thread() {
			public void run() {

				try {
					getInstance().getDatabaseInterface().addToFavorites(item);
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			};
		}.start();

	}

	/**
	 * Tries a CDMA cell location first. On a GSM phone the cast throws and the GSM cell id is used
	 * instead. Returns 0 when neither works.
	 */
	public int getCellId() {
		int cellId = 0;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager
					.getCellLocation();
			cellId = cdmaCellLocation.getBaseStationId();

		} catch (Exception ex) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				GsmCellLocation location = (GsmCellLocation) telephonyManager
						.getCellLocation();
				cellId = location.getCid();
			} catch (Exception e) {
			}
		}
		return cellId;
	}

	/**
	 * Appends the next page of tracks to the playing radio on a background thread. Repeating
	 * playlists and radios with negative ids are left alone.
	 */
	public void refreshPlaylist() {
		new Thread() {
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e) {
					try {
						LogUtil.d(this.getClass().getName(), "", e);
					} catch (Exception e1) {
						LogUtil.e(this.getClass().getName(), "", e1);
						return;
					}
				}
				try {
					RadioInfo radioInfo = null;
					if (getPlayerEngineInterface().getPlayList().isRepeat()
							|| getPlayerEngineInterface().getRadioInfo()
									.getRadioId() < 0)
						return;

					// Radio id 0 reloads the first page of 20 tracks. Types 5 and 3 ask for the
					// next page, so page 2 requests page 3, and the stored page number is advanced
					// before the result arrives.
					if (getPlayerEngineInterface().getRadioInfo().getRadioId() == 0)
						radioInfo = getRadioApi().queryRadioInfo(
								mUser != null ? mUser.getUserId() : 0, 0, 0, 20);
					else {
						if (getPlayerEngineInterface().getRadioInfo()
								.getType() == 5
								|| getPlayerEngineInterface().getRadioInfo()
										.getType() == 3) {
							int radioId = getPlayerEngineInterface()
									.getRadioInfo().getRadioId();
							int page = getPlayerEngineInterface()
									.getRadioInfo().getPage() + 1;
							radioInfo = getRadioApi()
									.queryRadioInfo(
											mUser != null ? mUser.getUserId()
													: 0, radioId, page, 20);
							getPlayerEngineInterface().getRadioInfo().setPage(
									page);

						}
					}
					// An empty result switches the playlist to repeat, so later calls return
					// early.
					if (radioInfo != null && radioInfo.getPlayList() != null
							&& radioInfo.getPlayList().getSize() > 0) {
						for (int i = 0; i < radioInfo.getPlayList().getSize(); i++) {
							getPlayerEngineInterface().getRadioInfo()
									.getPlayList()
									.addItem(radioInfo.getPlayList().getTrack(i));
						}
					} else {
						getPlayerEngineInterface().getRadioInfo()
								.getPlayList().setRepeat(true);
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			};
		}.start();

	}

	/**
	 * Watches the selected track for 20 seconds. A new call cancels the previous check, so only
	 * the latest track is watched.
	 */
	public void TimeoutDetect() {
		try {
			if (mTimer == null) {
				mTimer = new Timer(true);
			}

			if (mTimer != null && mTimeoutTask != null) {
				mTimeoutTask.cancel();
			}

			// With no selected track this throws and no check is scheduled.
			timeoutTrackId = getInstance().getPlayerEngineInterface()
					.getPlayList().getSelectedTrack().getTrackId();

			mTimeoutTask = new TimeoutDetectTimerTask();
			mTimer.schedule(mTimeoutTask, 20 * 1000);
		} catch (Exception e) {
		}

	}

	/**
	 * The first process whose name starts with "com.lanvaro" decides. It counts as background when it
	 * is neither foreground nor visible, or when the keyguard is up. Returns false if no such
	 * process is found or on error.
	 */
	public boolean isBackgroundRunning() {
		boolean isBackground = false;
		String packageName = "com.lanvaro";
		try {
			ActivityManager am = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
			KeyguardManager km = (KeyguardManager) this
					.getSystemService(Context.KEYGUARD_SERVICE);

			if (am != null) {
				List<ActivityManager.RunningAppProcessInfo> tasks = am
						.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo appProcess : tasks) {
					if (appProcess.processName.startsWith(packageName)) {
						boolean inBackground = (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
						boolean locking = km.inKeyguardRestrictedInputMode();
						if (inBackground || locking) {
							isBackground = true;
						}
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return isBackground;
	}

	/**
	 * Handles a buffering timeout while nothing plays. With a network and fewer than 3 earlier
	 * errors, it skips to the next track and counts the error. The count goes 0, 1, 2, so a fourth
	 * timeout without a reset reports network_fail_3times instead. Local playlists (source type 4)
	 * do not get that report.
	 */
	public void onBufferingTimeout() {
		if (!getPlayerEngineInterface().isPlaying()) {
			try {
				if (getNetworkStatus() != 0 && mBufferErrTimes < 3) {
					// A play-single track also broadcasts network_fail before skipping.
					if (getPlayerEngineInterface().getPlayList()
							.getSelectedTrack().isPlaySingle()) {
						informNetworkFail("network_fail");
					}
					getPlayerEngineInterface().next();
					mBufferErrTimes++;
				}
				else {
					LogUtil.d(this.getClass().getName(),
							"Change to local music " + (int) getNetworkStatus() + " "
									+ mBufferErrTimes);
					if (getCurrentRadio()
							.getPlayList().getSourceType() != 4) {
						informNetworkFail("network_fail_3times");
					}
				}

				hideBuffProgressBar();
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	}

	public void informNetworkFail(String s) {
		Intent it = new Intent(s);
		sendBroadcast(it);
		try {
			getInstance().report("BuGeiLi", "");

		} catch (Exception e) {
		}
	}

	public void setBufferErrTimes(int barTimes) {
		mBufferErrTimes = barTimes;
	}

	/**
	 * 0 and the empty string stand for no signed-in user.
	 */
	public int getUserId() {
		return mUser == null ? 0 : mUser.getUserId();
	}

	public String getNickName() {
		return mUser == null ? "" : mUser.getNickName();
	}

	public String getSessionId() {
		return mSessionId;
	}

	public int getVoiceLimit() {
		return mUser == null ? 0 : mUser.getVoiceLimit();
	}

	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	public IGameApi getGameApi() {
		if (mGameApi == null) {
			mGameApi = new GameApiImpl();
		}

		return mGameApi;
	}

	public IFileUpdateApi getFileUpdateApi() {
		if (mFileUpdateApi == null) {
			mFileUpdateApi = new FileUpdateApiImpl();
		}

		return mFileUpdateApi;
	}

	public IUserApi getUserApi() {
		if (mUserApi == null) {
			mUserApi = new UserApiImpl();
		}
		return mUserApi;
	}

	public IPersonalRadioApi getPersonalRadioApi() {
		if (mPersonalRadioApi == null) {
			mPersonalRadioApi = new PersonalRadioApiImpl();
		}

		return mPersonalRadioApi;
	}

	public ISystemApi getSystemApi() {
		if (mSystemApi == null) {
			mSystemApi = new SystemApiImpl();
		}
		return mSystemApi;
	}

	public void setToExit(boolean toExit) {
		this.toExit = toExit;
	}

	public boolean isToExit() {
		return toExit;
	}

	public ArrayList<com.lanvaro.model.Message> getMessages() {
		return mMessages;
	}

	public ISearchApi getSearchApi() {
		if (iSearchApi == null) {
			iSearchApi = new SearchApiImpl(this);
		}
		return iSearchApi;
	}

	/**
	 * Unlike getFriendApi, this does not create the client. It returns null until getFriendApi has
	 * been called.
	 */
	public IFriendApi getmFriendApi() {
		return mFriendApi;
	}

	public boolean isInited() {
		return inited;
	}

	public void setInited(boolean inited) {
		this.inited = inited;
	}

	public String getSearchContent() {
		return mSearchContent;
	}

	public void setSearchContent(String mSearchContent) {
		this.mSearchContent = mSearchContent;
	}

	public List<Map<String, Object>> getNetSearchRes() {
		return mNetSearchRes;
	}

	public void setNetSearchRes(List<Map<String, Object>> mNetSearchRes) {
		this.mNetSearchRes = mNetSearchRes;
	}

	public void finishActivity() {
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public void setNotificationManager(
			NotificationManager mNotificationManager) {
		this.mNotificationManager = mNotificationManager;
	}

	public int getSearchModle() {
		return searchModle;
	}

	public void setSearchModle(int currentModle) {
		this.searchModle = currentModle;
	}

	public void pauseWidget() {
		Intent it_pause = new Intent("widget_pause");
		sendBroadcast(it_pause);
	}

	public void playWidget() {
		Intent it_play = new Intent("widget_play");
		sendBroadcast(it_play);
	}

	public void stopWidget() {
		Intent it_play = new Intent("widget_app_stop");
		sendBroadcast(it_play);
	}
	/**
	 * Created on first call for "com.lanvaro". Stays null if the package is not found, and the next
	 * call tries again.
	 */
	public Context getFriendsContext() {
		if (friendsContext == null) {
			try {
				friendsContext = createPackageContext("com.lanvaro",
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
		return friendsContext;
	}

	/**
	 * Replaces the cached context with one for the given package. If the package is not found, the
	 * old context stays.
	 */
	public void setFriendsContext(String packageName) {
		try {
			friendsContext = createPackageContext(packageName,
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Searches anywhere in the name for com.skins followed by a word character: "com.skinsblue"
	 * matches, while "com.skins" alone does not.
	 */
	private boolean isSkinPackage(String packageName) {
		String rex = "com.skins\\w";
		Pattern p = Pattern.compile(rex);
		Matcher m = p.matcher(packageName);
		return m.find();
	}

	public boolean isErrorStart() {
		return errorStart;
	}

	public void setErrorStart(boolean errorStart) {
		this.errorStart = errorStart;
	}

	public Map<Integer, PlayListItem> getAddFavoriteDBCache() {
		return addFavoriteDBCache;
	}

	public Map<Integer, PlayListItem> getRemoveFavoriteDBCache() {
		return removeFavoriteDBCache;
	}

	public Map<Integer, ArrayList<PlayListItem>> getAddLabeDBCache() {
		return addLabeDBCache;
	}

	public void setAddLabeDBCache(
			Map<Integer, ArrayList<PlayListItem>> addLabeDBCache) {
		this.addLabeDBCache = addLabeDBCache;
	}

	public Map<Integer, ArrayList<PlayListItem>> getRemoveLabeDBCache() {
		return removeLabeDBCache;
	}

	public void setRemoveLabeDBCache(
			Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache) {
		this.removeLabeDBCache = removeLabeDBCache;
	}

	/**
	 * Writes every queued label addition. A label's key is removed only after all its items were
	 * written, so one that fails stays queued for the next call.
	 */
	public void executeAddLabelDBCache() {

		try {
			if (addLabeDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = addLabeDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				try {
					Integer it = its.next();
					ArrayList<PlayListItem> playListItems = addLabeDBCache
							.get(it);
					for (int i = 0; i < playListItems.size(); i++) {
						iDatabase.addSongToLabelDB(it, playListItems.get(i));
					}
					its.remove();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Mirror of executeAddLabelDBCache for deletions.
	 */
	public void executeRemoveLabelDBCache() {
		try {
			if (removeLabeDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = removeLabeDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				try {
					Integer it = its.next();
					ArrayList<PlayListItem> playListItems = removeLabeDBCache
							.get(it);
					for (int i = 0; i < playListItems.size(); i++) {
						iDatabase.delSongByLabelIdDB(it, playListItems.get(i));
					}
					its.remove();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * An entry is removed only when the database reports success, and failed ones stay queued. An
	 * exception ends the loop and leaves the remaining entries queued.
	 */
	public void executeAddFavoriteDBCache() {
		try {
			if (addFavoriteDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = addFavoriteDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				Integer it = its.next();
				PlayListItem playListItem = addFavoriteDBCache.get(it);
				boolean flag = iDatabase.addItemToFavoriteTable(playListItem);
				if (flag) {
					its.remove();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	public void executeRemoveFavoriteDBCache() {
		try {
			if (removeFavoriteDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = removeFavoriteDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				Integer it = its.next();
				PlayListItem playListItem = removeFavoriteDBCache.get(it);
				boolean flag = iDatabase.removeItemFromFavoritesTable(playListItem);
				if (flag) {
					its.remove();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}
	/**
	 * If the track was still waiting to be added, dropping that pending add is enough; otherwise a
	 * removal is queued. Example: add track 7, then cancel, and neither map holds track 7.
	 */
	public void cancelAddFavoriteCache(PlayListItem playListItem){
		int tackId = playListItem.getTrackId();
		PlayListItem deletePlayListItem = addFavoriteDBCache.remove(tackId);
		if(deletePlayListItem==null){
			removeFavoriteDBCache.put(tackId, playListItem);
		}
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	public User getCurrentUser() {
		return mUser;
	}

	public boolean isKeepScreenLight() {
		return isKeepScreenLight;
	}

	public void setKeepScreenLight(boolean isKeepScreenLight) {
		this.isKeepScreenLight = isKeepScreenLight;
	}
	
	public synchronized void setSendMusicMsg(ArrayList<com.lanvaro.model.Message> sendmusicmsg){
		this.mSendMusicMsg=sendmusicmsg;
	}
	/**
	 * Builds a dialog only for the newest queued song message, then replaces the queue with an
	 * empty list. With three queued messages, one dialog is created for the last and the other two
	 * are dropped. Synchronized with the message loop's additions.
	 */
	public synchronized ArrayList<ReceiveSongDialog> createReceviedMsgDialog(Context activity){
		ArrayList<ReceiveSongDialog> receviedMusicMsgDialogs=new ArrayList<ReceiveSongDialog>();
		try{
			if(mSendMusicMsg!=null&&mSendMusicMsg.size()>0){
				if(mSendMusicMsg.size()>=1 ){
					String extentedStr=mSendMusicMsg.get(mSendMusicMsg.size()-1).getExtended();
					byte type=0;
					ReceiveSongDialog receiveSongDialog=new ReceiveSongDialog(activity, extentedStr,type);
					receiveSongDialog.setTitle("收歌");
					receviedMusicMsgDialogs.add(receiveSongDialog);
					mSendMusicMsg.remove(mSendMusicMsg.size()-1);
				}
			}
			LhbApplication.getInstance().setSendMusicMsg(new ArrayList<com.lanvaro.model.Message>());
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return receviedMusicMsgDialogs;
	}

	/**
	 * Uses only the newest invitation, then clears the list. On the shake screen it shows a toast;
	 * elsewhere it shows a non-cancelable ReceiveSongDialog.
	 */
	public void showLiveInvitationDialog(Context activity){
		try{
			if(mLiveInvitedMsg!=null&&mLiveInvitedMsg.size()>0){
				String extended=mLiveInvitedMsg.get(mLiveInvitedMsg.size()-1).getExtended();
				if(extended!=null&&extended.length()>0 ){
// The extended string has the same fields as song messages: track id, name, singer, wishes, sender
// id, sender name and an optional radio id.
if(ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equals(ShakeActivity.class.getName()) ){
						String[] str=null;
						SendMusic sm=new SendMusic();
						if(extended!=null&&extended.length()>0){
							str=extended.split("_~-");
						}
						if( str!=null&&str.length>0){
							try {
								sm.setTrackId( Integer.parseInt(str[0]));
								sm.setMusicName( URLDecoder.decode(str[1]));
								sm.setSinger( URLDecoder.decode(str[2]));
								sm.setWishes( URLDecoder.decode(str[3]));
								sm.setSenderId( Integer.parseInt(str[4]));
								sm.setSenderName( URLDecoder.decode(str[5]));
								if(str.length==7){
									sm.setRadioId( Integer.parseInt(str[6]));
								}else if(str.length>7){
									sm.setRadioId( Integer.parseInt(str[6]));
								}
								Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), sm.getSenderName()+"邀请你参加他的直播频道"+"《"+sm.getMusicName()+"》", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
								LogUtil.e(this.getClass().getName(), "parse exception", e);
							}
						}
					}else{
						ReceiveSongDialog shareDialog=new ReceiveSongDialog(activity, extended,(byte)1);
						shareDialog.setTitle("直播邀请");
						shareDialog.setCancelable(false);
						shareDialog.show();
					}
				}
				mLiveInvitedMsg.clear();
			}
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
	
	/**
	 * Sends a thank-you message on a new thread. Only the content is URL-encoded into the form
	 * body, and the toasts go through mHandler to the main thread.
	 */
	public void senThanksContent(final Context activity,final String content, final int targetId){
		new Thread(){
			public void run(){
				try{
					// URLEncoder turns spaces into plus signs, so content "thank you" is sent as
					// "thank+you".
					String param="FromUserId="+LhbApplication.getInstance().getUserId()+"&ToUserId="+targetId+"&Content="+URLEncoder.encode(content)+"&MsgType=0&Extended=";
					boolean b=LhbApplication.getInstance().getUserApi().sendMessage(param);
					if(b){
						mHandler.post(new Runnable(){
							public void run(){
								Toast.makeText(activity, "答谢成功了", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch(LhbException e){
					mHandler.post(new Runnable(){
						public void run(){
							Toast.makeText(activity, "答谢失败了:"+e.getDesc(), Toast.LENGTH_SHORT).show();
						}
					});
				}catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		}.start();
	}
	
	/**
	 * Cancels every id in notifictionId and ignores errors.
	 */
	private void cancelNotification(){
		try{
			if(notifictionId.size()>0){
				for(Integer id:notifictionId){
					mNotificationManager.cancel(id);
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Does nothing until system properties with a report URL are loaded. The report then runs on a
	 * new thread at background priority.
	 */
	public void reportUserAction(final String type, final String content, final String source){
		if(getInstance().getProperties()==null||getInstance().getProperties().getReportUrl()==null||getInstance().getProperties().getReportUrl().length()==0){
			return;
		}
		new Thread(){
			public void run(){
				try{
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				}catch(Exception e){
					try{
						LogUtil.d(this.getClass().getName(), "", e);
					}catch(Exception e2){
						LogUtil.e("", "", e2);
						return;
					}
				}
				try{
					getInstance().getSystemApi().reportUserAction(type, content, source);
				}catch(Exception e){
					LogUtil.e("", "", e);
				}
			}
		}.start();
	}
    
    /**
     * Reads the first line of the source.txt asset as GB2312 once and caches it. A missing asset
     * gives an empty string and is read again on the next call.
     */
    public String getSource(){
    	String str="";
    	try{
    		if(mSource==null){
    			BufferedReader br=new BufferedReader(new InputStreamReader(getAssets().open("source.txt"),"GB2312"));
    			try {
    				mSource=br.readLine();
    			} finally {
    				br.close();
    			}
    			if(mSource!=null){
    				str=mSource;
    			}
    		}else{
    			str=mSource;
    		}
    	}catch(Exception e){
    	}
    	return str;
    }
    /**
     * Same caching as getSource, for inviteCode.txt.
     */
    public String getInviteCode(){
    	String str="";
    	try{
    		if(mInviteCode==null){
    			BufferedReader br=new BufferedReader(new InputStreamReader(getAssets().open("inviteCode.txt"),"GB2312"));
    			try {
    				mInviteCode=br.readLine();
    			} finally {
    				br.close();
    			}
    			if(mInviteCode!=null){
    				str=mInviteCode;
    			}
    		}else{
    			str=mInviteCode;
    		}
    	}catch(Exception e){
    	}
    	return str;
    }
    
	/**
	 * Detaches background drawable callbacks depth-first, then removes each group's children.
	 */
	public void unbindDrawables(View view){
		try{
			if(view.getBackground()!=null){
				view.getBackground().setCallback(null);
			}
			if(view instanceof ViewGroup){
				for(int i=0;i<((ViewGroup)view).getChildCount();i++){
					unbindDrawables(((ViewGroup)view).getChildAt(i));
				}
				((ViewGroup)view).removeAllViews();
			}
		}catch(Exception e){}
	}
	/**
	 * Starts a 1.5-second status refresh when instant downloads are queued. mStatusmer is kept
	 * after scheduling, so repeated calls add no second task.
	 */
	public void notifyUpdateDownLoadStatus(){
		ArrayList<DownloadJob2> downloadQueue=getInstance().getDownloadInterface().getInstantDownloadQueue();
		if(downloadQueue!=null&&downloadQueue.size()>0){
			if(mTimer==null){
				mTimer=new Timer(true);
			}
			if(mStatusmer==null){
				mStatusmer=new StatusTimer();
				mTimer.schedule(mStatusmer, 1500, 1500);
			}
		}
	}
	/**
	 * On a worker thread, sets the notification to the track title with a queue note, the percent
	 * text and the progress bar. Cancels the notification when no job is running or anything
	 * throws.
	 */
	public void updateDownLoadStatus(){
        new Thread(){
        	public void run(){
        		try{
        			if(status==null){
        				setDownLoadStatus();
        			}
            		DownloadJob2 processingJob=getInstance().getDownloadInterface().getProcessingInstantDownloadJob();
        			if(processingJob!=null&&processingJob.getPlayListItem()!=null){

        				String waiting="";
        				// num excludes the running job: a queue of 3 adds a note that 2 more are
        				// waiting, and a queue of 1 adds no note.
        				int num=getInstance().getDownloadInterface().getInstantDownloadQueue().size()-1;
        				if(num>0){
        					waiting="(还有"+(getInstance().getDownloadInterface().getInstantDownloadQueue().size()-1)+"首在排队)";
        				}
        				status.contentView.setTextViewText(R.id.songname, processingJob.getPlayListItem().getTitle()+waiting);
        				status.contentView.setTextViewText(R.id.pro_num,processingJob.getProgress()+"%");
        				status.contentView.setProgressBar(R.id.download_progressbar, 100, processingJob.getProgress(), false);
        				mNotificationManager.notify(notify_id,status);
        			}else{
        				if(mNotificationManager!=null){
        					mNotificationManager.cancel(notify_id);
        				}
        			}
        		}catch(Exception e){
        			LogUtil.e(this.getClass().getName(), "update notification downLoad status exception", e);
        			try{
        				if(mNotificationManager!=null){
        					mNotificationManager.cancel(notify_id);
        				}
        			}catch(Exception e2){
        				LogUtil.d(this.getClass().getName(), "", e2);
        			}
        		}
        	}
        }.start();
	}
	
    /**
     * Creates the ongoing notification with the download layout. Tapping it opens
     * DownloadManagerActivity in a new task.
     */
    public void setDownLoadStatus(){
        new Thread(){
        	public void run(){
        		try{
		            if(mNotificationManager==null){
		            	mNotificationManager=(NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		            }
		            views=new RemoteViews(getPackageName(),R.layout.downloadstatusbar);
		            views.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_download);
		            status=new Notification();
		            status.contentView=views;
		            status.flags |= Notification.FLAG_ONGOING_EVENT;
		            status.icon=android.R.drawable.stat_sys_download;
		            Intent intent=new Intent().setClass(LhbApplication.getInstance(),DownloadManagerActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            status.contentIntent=PendingIntent.getActivity(LhbApplication.getInstance(), 0, intent, 0);    
        		}catch(Exception e){
	    			LogUtil.e(this.getClass().getName(), "set notification downLoad status exception", e);        			
        		}
        	}
        }.start();
    }
    /**
     * Entry point for adding a track to a personal radio. Local tracks (source type 4) are
     * refused. Unregistered users first see a reminder unless they asked not to be asked again,
     * and either button saves that choice when the box is ticked.
     */
    public void addMusic2Radio(Context mContext,PlayListItem item){
    	if(item.getSourceType() == 4){
    		Toast toast = Toast.makeText(mContext, "本地音乐无法加入个人频道！", Toast.LENGTH_SHORT);
    		toast.show();
    		return;
    	}
    	boolean NotShowLoginAlert=getInstance().getDatabaseInterface().queryBooleanSetting("NotShowLoginAlert_addmusic");
    	if(!LoginCheckUtil.isRegisterUser()&&!NotShowLoginAlert ){
    		try{
    			LinearLayout layout1 = new LinearLayout(mContext);
    			// Vertical, so the text stacks above the checkbox.
    			layout1.setOrientation(LinearLayout.VERTICAL);
    			TextView textView=new TextView(mContext);
    			textView.setText("您还不是注册用户哦，非注册用户的个人频道在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧");
    			final CheckBox checkBox = new CheckBox(mContext);
    			checkBox.setText("下次不再询问");
    			layout1.addView(textView);
    			layout1.addView(checkBox);
    	        new AlertDialog.Builder(mContext)
    	            .setTitle("提示")
    	        	.setCancelable(false)
    	            .setPositiveButton("马上注册",
    	                    new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog,
    	                                int whichButton) {
    	                        	if(checkBox.isChecked()){
    	                        		getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_addmusic", true);
    	                        	}
    	                           getInstance().toLoginActivity(mContext);
    	                        }
    	                    })
    	            .setNegativeButton("以后再说",
    	                    new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog,
    	                                int which) {
                                	if(checkBox.isChecked()){
                                		getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_addmusic", true);
                                	}
    	                            addMusic(mContext,item);
    	                        }
    	                    }).setView(layout1)
    	                .show();
    		}catch(Exception e){
    			LogUtil.e(this.getClass().getName(), "", e);
    		}catch(OutOfMemoryError ee){
    			LogUtil.e(this.getClass().getName(), "", ee);
    		}
    	}else{
    		addMusic(mContext,item);
    	}
    }
    /**
     * Shows the personal radios as a list with a final "new" row. If no list is cached, it is
     * fetched on the calling thread. Tapping a row closes the dialog and passes its position to
     * processFavClick.
     */
    private void addMusic(Context mContext,PlayListItem item){
		try{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v=inflater.inflate(R.layout.dialog_radiolist, null);
			radioListview=(ListView)v.findViewById(R.id.lv_radio);
			mAddCurrentMusic2RadioContext=mContext;

			final int addTrackId=item.getTrackId();
			ArrayList<RadioInfo> radioList=getInstance().getPersonalRadioList();
			if(radioList==null||radioList.size()==0){
				radioList=getInstance().getPersonalRadioApi().queryRadioListByUser(getInstance().getUserId(), getInstance().getUserId(), 1, 50); 			
				getInstance().setPersonalRadioList(radioList);
				}
			radioData = new ArrayList<HashMap<String, Object>>(); 
			for(int i=0;i<radioList.size();i++){
				 HashMap<String, Object> m = new HashMap<String, Object>(); 
                 m.put("title", radioList.get(i).getTitle()); 
                 // permission 9 marks a private radio
                 if(radioList.get(i).getPermission()==9){
                	m.put("permiss",R.drawable.secret);
                 }else{
                    m.put("permiss", R.drawable.open); 
                 }
                 m.put("size",radioList.get(i).getRadioTotalSize()); 
                 radioData.add(m); 
             } 
             // The extra row's position equals radioList.size(), which processFavClick treats as
             // create-new. Its size column carries a visibility marker for ShareDialogAdapter.
             HashMap<String, Object> m2 = new HashMap<String, Object>(); 
             m2.put("title", "新增频道");
             m2.put("permiss", R.drawable.add);
             m2.put("size", "[visibility:]gone"); 
             radioData.add(m2);
			
             radioListAdapter = new ShareDialogAdapter(mContext, radioData, 
             		R.layout.radioselect_item, new String[]{"title","permiss","size"}, 
             		new int[]{ R.id.tv_title, R.id.iv_permiss, R.id.tv_size },R.layout.radioselect_item);

             radioListview.setAdapter(radioListAdapter);
             String dialogTitle=item.getTitle();
             // Titles longer than five characters are cut, so "Moonlight" appears as "Moonl..." in
             // the dialog title.
             if(dialogTitle.length()>5){
            	 dialogTitle="添加<"+dialogTitle.substring(0, 5)+"...>到我的频道";
             }else{
            	 dialogTitle="添加<"+dialogTitle+">到我的频道";
             }
             AlertDialog.Builder b = new AlertDialog.Builder(mAddCurrentMusic2RadioContext);
             b.setTitle(dialogTitle);
             radioListAlertDialog=b.create();		
             radioListAlertDialog.setView(v,0,0,0,0);
             radioListAlertDialog.show();
						
             radioListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
             {
 				public void onItemClick(AdapterView<?> arg0, View arg1,
 						int pos, long arg3) {
 					try{
 						radioListAlertDialog.dismiss();
 						processFavClick(pos,addTrackId);					
 					}catch(Exception e) {
 						LogUtil.e(this.getClass().getName(), "", e);
 					}
 				}
             });
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}catch(OutOfMemoryError ee){
			LogUtil.e(this.getClass().getName(), "", ee);
		}
    }
    /**
     * Asks for a name and publishes a new radio holding only this track. An empty name gets a
     * toast. On success the personal radio list is reloaded and refresh_personalradio_list is
     * broadcast.
     */
    private void addNewRadio(final int trackId){
    	try{
			final EditText etRadioName= new EditText(mAddCurrentMusic2RadioContext);
			new AlertDialog.Builder(mAddCurrentMusic2RadioContext)
			.setTitle("请输入频道名称")		
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(etRadioName)			
			.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					try{
						if(etRadioName!=null&&etRadioName.getText().toString()!=null&&etRadioName.getText().toString().length()!=0){

							new Thread()
							{
								public void run() 
								{
									try{
										RadioInfo info =new RadioInfo();
										info.setTitle(etRadioName.getText().toString());
										PlayList playlist=new PlayList();
										PlayListItem item=new PlayListItem();
										item.setTrackId(trackId);
										playlist.addItem(item);
										info.setPlayList(playlist);
										// Permission 9 makes the new radio private, as the icon
										// choice in addMusic shows.
										info.setPermission(9);
										
										int result=getInstance().getPersonalRadioApi().PublishRadio(getInstance().getUserId(), info);
										if(result>=0){
											mHandler.post(addRadioSuccess);
											ArrayList<RadioInfo> radioList=getInstance().getPersonalRadioApi().queryRadioListByUser(getInstance().getUserId(), getInstance().getUserId(), 1, 50);									
											getInstance().setPersonalRadioList(radioList);
											
											Intent local = new Intent("refresh_personalradio_list");				
											sendBroadcast(local);
										}
									}catch(LhbException e){
										ErrMsg=e.getDesc();
										mHandler.post(addRadioFailed);
									}catch(Exception e){
										ErrMsg="添加频道失败";
										mHandler.post(addRadioFailed);
									}
								}
							}.start();
						}else{
							Toast.makeText(mAddCurrentMusic2RadioContext, "请输入频道名称", Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e) {
						ErrMsg="添加频道失败";
						mHandler.post(addRadioFailed);
						LogUtil.e(this.getClass().getName(), "", e);
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
    	}catch(Exception e){}
    }

	/**
	 * A position equal to the list size is the "new" row; smaller positions add the track to that
	 * radio on a worker thread. Users without an otherCountId setting are asked to register before
	 * they can create a radio.
	 */
	private void processFavClick(final int position, final int trackId) {
		try {
			final ArrayList<RadioInfo> radioList = getInstance().getPersonalRadioList();
			if (position == radioList.size()) {
				if ("".equals(getInstance().getDatabaseInterface().queryStringSetting(
						"otherCountId"))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mAddCurrentMusic2RadioContext);
					builder.setTitle("提示")
							.setMessage("您还不是注册用户哦，只有注册用户才能创建自己的个人频道，赶紧注册一个帐号吧");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(
							"马上注册",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getInstance().toLoginActivity(mAddCurrentMusic2RadioContext);
								}

							});
					builder.setNegativeButton("以后再说",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							});
					builder.show();
				} else {
					addNewRadio(trackId);
				}
			} else if (position >= 0 && position <= radioList.size()) {

				Thread t = new Thread() {
					public void run() {
						int result;
						try {
							int radioId = radioList.get(position).getRadioId();
							
							result = getInstance().getPersonalRadioApi().addMusicToRadio(
									getInstance().getUserId(), radioId, trackId);
							if (result >= 0) {
								mHandler.post(addMusicSuccess);
							}
						} catch (LhbException e) {
							ErrMsg = e.getDesc();
							mHandler.post(addMusicFailed);
							LogUtil.e(getClass().getName(), "", e);
						} catch (Exception e) {
							ErrMsg = "添加歌曲失败";
							mHandler.post(addMusicFailed);
							LogUtil.e(getClass().getName(), "", e);
						}
					}

				};
				t.start();
			} else {
				ErrMsg = "添加歌曲失败";
				mHandler.post(addMusicFailed);
			}
		} catch (Exception e) {
			ErrMsg = "添加歌曲失败";
			mHandler.post(addMusicFailed);
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	private void newFansNotify(com.lanvaro.model.Message m) {
	}

	/**
	 * Adds the action field of the message's JSON extended data to newActionCount, so {"action":3}
	 * adds 3, and broadcasts refresh_action_count. With the notice setting off, the count is reset
	 * to 0 instead.
	 */
	private void newActionNotify(com.lanvaro.model.Message m) {
		try {
			if (!getDatabaseInterface().queryBooleanSetting(
					"dynamic_notice_setting")) {
				newActionCount = 0;
			} else if (m != null) {
				String extended = m.getExtended();
				JSONObject exobj = new JSONObject(extended);
				int action = exobj.getInt("action");
				newActionCount += action;

				Intent intent = new Intent("refresh_action_count");
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Shows queued messages one at a time: a message leaves the queue only when no message dialog
	 * is showing. The positive button turns its JSON extended data into an AdvItem and opens it.
	 */
	public void showMessageDialog() {
		try {
			if (mDialogMessages == null || mDialogMessages.size() == 0) {
				return;
			}
			for (int i = 0; i < mDialogMessages.size(); i++) {
				final com.lanvaro.model.Message msg = mDialogMessages.get(i);
				if (messageDialog == null || !messageDialog.isShowing()) {
					// Removing at i shifts the next message into slot i while the loop moves on,
					// and the new dialog is showing for later indexes. One call shows at most one
					// dialog and leaves the rest queued.
					mDialogMessages.remove(i);
					AlertDialog.Builder builder = new AlertDialog.Builder(ScreenManager
							.getScreenManager().getCurrentActivity());
					builder.setTitle("提示");
					builder.setMessage(msg.getContent());
					builder.setPositiveButton("好的",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										String str = msg.getExtended();
										// Keys tType, content, target and cType fill the action
										// type, image url, target and target type.
										JSONObject advObj = new JSONObject(str);
										AdvItem item = new AdvItem();
										item.setActionType(advObj.getInt("tType"));
										item.setImageUrl(advObj
												.getString("content"));
										item.setTarget(advObj
												.getString("target"));
										item.setTargetType(advObj
												.getInt("cType"));
										ActivityUtil
												.processAdvClick(
														item,
														ScreenManager
																.getScreenManager()
																.getCurrentActivity());
									} catch (Exception e) {
										LogUtil.e("", "", e);
									}
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					messageDialog = builder.create();
					messageDialog.show();
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	private void newCommentNotify(com.lanvaro.model.Message m) {
	}


	public ArrayList<PlayListItem> getEditChannelPlayList() {
		return editChannelPlayList;
	}

	public void setEditChannelPlayList(
			ArrayList<PlayListItem> editChannelPlayList) {
		this.editChannelPlayList = editChannelPlayList;
	}

	/**
	 * Created on demand. clearGiftList sets it back to null, so the next live starts empty.
	 */
	public ArrayList<HashMap<String, Object>> getGiftList() {
		if (giftList == null) {
			giftList = new ArrayList<HashMap<String, Object>>();

		}
		return giftList;
	}

	public void clearGiftList() {
		if (giftList != null) {
			giftList.clear();
			giftList = null;
		}
	}

	public void clearEditChannelStoredData() {
		if (editChannelSearchMusicList != null) {
			editChannelSearchMusicList.clear();
			editChannelSearchMusicList = null;
		}

		editChannelSearchText = "";
		editChannelSearchPage = 0;
	}

	/**
	 * Discards all edit-channel draft state, including tempRadioInfo and the changed flag.
	 */
	public void clearTempEditRadioData() {
		if (editChannelPlayList != null) {
			editChannelPlayList.clear();
			editChannelPlayList = null;
		}

		if (editChannelSearchMusicList != null) {
			editChannelSearchMusicList.clear();
			editChannelSearchMusicList = null;
		}

		editChannelSearchText = "";
		editChannelSearchPage = 0;
		isEditChannelChanged = false;
		tempRadioInfo = null;
	}

	/**
	 * Returns true even when the item was not in the list; false only on an exception.
	 */
	public boolean removeFromEditChannelPlayList(PlayListItem pl) {
		try {
			if (editChannelPlayList != null) {
				int index = editChannelPlayList.indexOf(pl);
				if (index != -1) {
					editChannelPlayList.remove(index);
				}
			}
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	/**
	 * Returns false for an index out of range or a null list.
	 */
	public boolean removeFromEditChannelPlayList(int index) {
		try {
			editChannelPlayList.remove(index);
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	public boolean addToEditChannelPlayList(PlayListItem pl) {
		try {
			if (editChannelPlayList == null) {
				editChannelPlayList = new ArrayList<PlayListItem>();
			}

			editChannelPlayList.add(pl);
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	/**
	 * Out-of-range positions are clamped: -1 inserts at the front, and with 3 items a position of
	 * 7 appends.
	 */
	public boolean addToEditChannelPlayList(PlayListItem pl,
			int insertPosition) {
		try {
			if (editChannelPlayList == null) {
				editChannelPlayList = new ArrayList<PlayListItem>();
			}

			if (insertPosition < 0) {
				editChannelPlayList.add(0, pl);
			} else if (insertPosition >= editChannelPlayList.size()) {
				editChannelPlayList.add(pl);
			} else {
				editChannelPlayList.add(insertPosition, pl);
			}
			return true;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return false;
		}
	}

	public String getEditChannelSearchText() {
		return editChannelSearchText;
	}

	public void setEditChannelSearchText(String editChannelSearchText) {
		this.editChannelSearchText = editChannelSearchText;
	}

	public ArrayList<PlayListItem> getEditChannelSearchMusicList() {
		return editChannelSearchMusicList;
	}

	public void setEditChannelSearchMusicList(
			ArrayList<PlayListItem> editChannelSearchMusicList) {
		this.editChannelSearchMusicList = editChannelSearchMusicList;
	}

	public int getEditChannelSearchPage() {
		return editChannelSearchPage;
	}

	public void setEditChannelSearchPage(int editChannelSearchPage) {
		this.editChannelSearchPage = editChannelSearchPage;
	}

	/**
	 * Never returns null; a new RadioInfo is created when none is stored.
	 */
	public RadioInfo getTempRadioInfo() {
		if (tempRadioInfo == null) {
			tempRadioInfo = new RadioInfo();
		}
		return tempRadioInfo;
	}

	public void setTempRadioInfo(RadioInfo tempRadioInfo) {
		this.tempRadioInfo = tempRadioInfo;
	}

	/**
	 * Replaces the temp radio's playlist contents with the edit list, reusing its PlayList object
	 * when it has one.
	 */
	public void copyPlayListToTempRadioInfo() {
		PlayList pl = getTempRadioInfo().getPlayList();
		if (pl == null) {
			pl = new PlayList();
		}
		if (pl.getItems() != null) {
			pl.getItems().clear();
		}
		if (editChannelPlayList != null) {
			for (PlayListItem item : editChannelPlayList) {
				pl.addItem(item);
			}
		}

		tempRadioInfo.setPlayList(pl);
	}

	/**
	 * Reverse of copyPlayListToTempRadioInfo: the edit list is cleared and refilled from the temp
	 * radio.
	 */
	public void copyTempRadioToEditChannelPlayList() {
		if (editChannelPlayList == null) {
			editChannelPlayList = new ArrayList<PlayListItem>();
		}
		editChannelPlayList.clear();
		PlayList pl = getTempRadioInfo().getPlayList();

		if (pl != null) {
			for (PlayListItem item : pl.getItems()) {
				editChannelPlayList.add(item);
			}
		}

	}

	public void addImageItemToTempRadioInfo(ImageItem imageItem) {
		ArrayList<ImageItem> images = getTempRadioInfo().getImages();
		if (images == null) {
			images = new ArrayList<ImageItem>();
		}
		images.add(imageItem);
		tempRadioInfo.setImages(images);
	}

	/**
	 * Stores position - 1 as both image urls, so position 3 becomes "2", with image state "1".
	 */
	public void addImageResourceToTempRadioInfo(int position) {
		ArrayList<ImageItem> images = getTempRadioInfo().getImages();
		if (images == null) {
			images = new ArrayList<ImageItem>();
		}
		ImageItem imageItem = new ImageItem();
		imageItem.setBigImageUrl(String.valueOf(position - 1));
		imageItem.setSmallImageUrl(String.valueOf(position - 1));
		imageItem.setImageState("1");

		images.add(imageItem);
		tempRadioInfo.setImages(images);
	}
	
	public void recordYoulinUser(User user){
	}

	public int getEditChannelSearchSelectedPos() {
		return editChannelSearchSelectedPos;
	}

	public void setEditChannelSearchSelectedPos(int editChannelSearchSelectedPos) {
		this.editChannelSearchSelectedPos = editChannelSearchSelectedPos;
	}

	public boolean isEditChannelChanged() {
		return isEditChannelChanged;
	}

	public void setEditChannelChanged(boolean isEditChannelChanged) {
		this.isEditChannelChanged = isEditChannelChanged;
	}

	public int getPlayerClickTimes() {
		return playerClickTimes;
	}

	public void setPlayerClickTimes(int playerClickTimes) {
		this.playerClickTimes = playerClickTimes;
	}

	public boolean isUserPaused() {
		return userPaused;
	}

	public void setUserPaused(boolean userPaused) {
		this.userPaused = userPaused;
	}

	public int getUnReadMessageCount() {
		return unReadMessageCount;
	}

	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}

	/**
	 * Fetches ads, caches their images under Temp/, stores the usable entries as JSON under
	 * prevAdv and broadcasts refresh_advs. Network and file work run on the calling thread.
	 */
	public void initAdvList() {
		try {
			ArrayList<AdvItem> advList = getInstance().getSystemApi()
					.queryAdvs(getInstance().getUserId());

			if (advList != null && advList.size() > 0) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < advList.size(); i++) {
					String url = advList.get(i).getImageUrl();
					String path = LhbConstant.BASE_PATH + "Temp/";
					// The cache name is the url's last path segment plus the temp suffix:
					// ".../ads/top.jpg" gives "top.jpg" followed by the suffix.
					String fileName = url.substring(url.lastIndexOf("/") + 1)
							+ LhbConstant.TEMP_IMAGE_SUFFIX;
					JSONObject jsonObj = advList.get(i).toJSONObject();
					// Action type 5 entries are kept without an image. Type 4 entries also carry
					// ShowUrl, with width and height as X and Y.
					if (advList.get(i).getActionType() == 5) {
						array.put(advList.get(i).toJSONObject());
						continue;
					} else if (advList.get(i).getActionType() == 4) {
						if (advList.get(i).getShowUrl() != null
								&& advList.get(i).getShowUrl().length() > 0) {
							jsonObj.put("ShowUrl", advList.get(i).getShowUrl());
							jsonObj.put("X", advList.get(i).getWidth());
							jsonObj.put("Y", advList.get(i).getHeight());
						}

					}
					// 图片已缓存到本地则不再下载
					try {
						// Images already cached are not downloaded again.
						File f = new File(path + fileName);
						if (f.exists()) {
							advList.get(i).setLocalImageUrl(path + fileName);
							array.put(jsonObj);
							continue;
						}
					} catch (Exception e1) {
						LogUtil.e(getClass().getName(), "", e1);
					}

					boolean result = HttpRequest.downloadFile(path, fileName, url);

					if (result) {
						array.put(jsonObj);
					} else {
						// A failed download is left out of the stored list and any partial file is
						// removed.
						try {
							File f = new File(path + fileName);
							if (f.exists()) {
								f.delete();
							}
						} catch (Exception e){
							LogUtil.e(getClass().getName(), "", e);
						}
					}
				}
				getInstance().getDatabaseInterface().addSetting("prevAdv",
						array.toString());
				sendBroadcast(new Intent("refresh_advs"));

			}

		} catch (LhbException e) {
			LogUtil.e("", "", e);
		} catch (IOException e) {
			LogUtil.e("", "", e);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}


	public void showWebViewDialog(final String url,final int x,final int y){
	}
	
	/**
	 * Shows the text as a short toast on the main thread, so worker threads such as the message
	 * loop can call it.
	 */
	public void whenLoginShowFollowerTips(final String tip){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getInstance(), tip, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	public boolean isVibrator() {
		return isVibrator;
	}

	public void setVibrator(boolean isVibrator) {
		this.isVibrator = isVibrator;
	}
	

	private void setLocationOption(){
		try {
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(false);//是否打开GPS
			option.setCoorType("bd09ll");//返回百度经纬度坐标
			option.setPriority(2);//设置定位优先级
			option.setProdName("laihb"); //设置产品线名称
			// Scan span of 3 * 60 * 1000 = 180,000 ms, one fix every three minutes.
			option.setScanSpan(3*60*1000);
			mLocClient.setLocOption(option);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	/**
	 * Stops the client and drops it. A client that is not started is kept.
	 */
	public void stopLocation() {
		try {
			if (mLocClient != null && mLocClient.isStarted()) {
				mLocClient.stop();
				mLocClient = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	public ArrayList<UploadRecord> getUploadRecordList() {
		return ur;
	}

	public void setUploadRecordList(ArrayList<UploadRecord> ur) {
		this.ur = ur;
	}

	public String getUpload_djSec() {
		return upload_djSec;
	}

	public void setUpload_djSec(String upload_djSec) {
		this.upload_djSec = upload_djSec;
	}

	/**
	 * Reloads the upload records, then stops any running upload for the given user.
	 */
	public void updateUploadNumber(final int userId){
		try {
			ArrayList<UploadRecord> uploadList = getDatabaseInterface().queryUploadRecord();
			ur = uploadList;
			stopUploadingService(userId);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}

	}

	/**
	 * Pauses the first running upload, saves its uploaded size for the user, cancels all uploads
	 * and stops UploadService. On error it still tries to cancel all uploads.
	 */
	public void stopUploadingService(final int userId) {
		try {
			if (getInstance().getUploadInterface().getFirstInstantUploadJob() != null) {
				//如果正在上传
				UploadJob job = getInstance().getUploadInterface().getFirstInstantUploadJob();
				job.setProcessingStatus((short) 0);
				job.pause();
				UploadRecord ur = job.getmUploadRecord();
				ur.setUploadedSize(job.getUploadedSize());
				
				getInstance().getDatabaseInterface().saveUploadedSize(ur , userId);
				
				getInstance().getUploadInterface().cancelAll();
				//停止上传服务
				Intent us = new Intent();
				us.setClass(this, UploadService.class);
				stopService(us);
			}
		} catch (Exception e1) {
			try {
				getInstance().getUploadInterface().cancelAll();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}

	public int getChartingUserId() {
		return chartingUserId;
	}

	public void setChartingUserId(int chartingUserId) {
		this.chartingUserId = chartingUserId;
	}
	
	//距上次调用超过5分钟时返回true，并记录本次调用时间
	public boolean isShowMusicDialog(){
		// Example: calls two minutes apart return false. The timestamp is updated even then, so
		// calls less than five minutes apart keep returning false.
		long s = System.currentTimeMillis() - sendMusicTime;
		sendMusicTime = System.currentTimeMillis();
		return s >= 5*60*1000L;
	}

	/**
	 * Confirming ends the current live and opens the login screen. Cancelling leaves everything as
	 * it is.
	 */
	private void showLivingWarning(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("警告")
		.setMessage("当前正在直播,进行此操作会退出直播，确定吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationUtil.endCurrentLive();
				try {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context, LoginActivity.class);
					context.startActivity(intent);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(),"",e);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}

	/**
	 * During a live the user sees the warning first, because its confirm button ends the live
	 * before opening login.
	 */
	public void toLoginActivity(Context context) {
		if(getInstance().isLiving()){
			showLivingWarning(context);
		}else{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, LoginActivity.class);
			context.startActivity(intent);
		}
	}

	// 花屏直播间头像点击事件
	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The user id comes from the map's UserId entry, which addLiveGiftData fills
				// before the listener is created.
				intent.putExtra("userId", map.get("UserId") + "");
				intent.setClass(LhbApplication.getInstance(),
						PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}

	}

	/**
	 * 登录后的工作
	 * 
	 * @param user
	 * @param otherCountId
	 * @param otherCountType
	 */
	public void afterLogin(User user, String otherCountId, String otherCountType) {
		// Clears the login-required flag first. The previous user id is read before setUser, so
		// the broadcast below can name the account that was signed in before.
		shouldLogin = false;
		try {
			int berforeLoginUserId = getUserId();

			getInstance().setSessionId("");
			// 设置社区的第三方帐号信息
			getInstance().getDatabaseInterface().addSetting("otherCountId",
					otherCountId);
			getInstance().getDatabaseInterface().addSetting("otherCountType",
					otherCountType);
			// Cached per-user data is cleared so that screens load it again for the new user.
			getInstance().setPersonalRadioList(null); // 将"我听"重置
			getInstance().setMyTastList(null); // the tasks are the new user's

			// 加载必须的个人基本信息，保存为全局变量
			user.setOtherCountType(otherCountType);
			getInstance().setUser(user);

			LogUtil.d("berforeLoginUserId", berforeLoginUserId + "");
			LogUtil.d("userId", user.getUserId() + "");
			// 通知绑定微博的相关Activity刷新weibo帐号信息
			Intent refreshWeiboIntent = new Intent("weibo_count");
			refreshWeiboIntent.putExtra("loginUserId", berforeLoginUserId);
			sendBroadcast(refreshWeiboIntent);
			// 通知消息的相关Activity刷新消息
			sendBroadcast(new Intent("refresh_message"));
			// 通知动态的相关Activity刷新
			sendBroadcast(new Intent("refresh_dynamic_action"));
			// 重置消息总数
			int messageCount = getDatabaseInterface()
					.countAllUnReadedMessage();
			// The unread count is reloaded from the database for the new user.
			getInstance().setUnReadMessageCount(messageCount);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 是否下载大图片
	 * 
	 * @return
	 */
	public boolean isDownloadBigImage() {
		boolean isDownloadImage = false;

		// 网络状态为1，且“自动下载图片”设置打开——才下载大图片
		if (getNetworkStatus() == 1) {
			isDownloadImage = getDatabaseInterface()
					.queryBooleanSetting("auto_download_image_setting");
		}

		return isDownloadImage;
	}

	/**
	 * 转换距离
	 * 
	 * @param distance
	 * @param unkownLocation
	 * @return
	 */
	public String formatdDistance(int distance, boolean unkownLocation) {
		// Examples: -1 gives "?km", 800 gives "<1km", 15,300 gives "15km" and 12,000,000 gives
		// ">9999km". 2,000,000,000 is a marker value: the hidden-location text when unkownLocation
		// is true, "?km" otherwise.
		String formatdDistance = "";
		try {
			if (distance < 0) { // 未获取当前位置
				formatdDistance = "?km";
			} else {
				if (distance < 1000) { // 与我距离<1km
					formatdDistance = "<1km";
				} else if (distance == 2000000000 && unkownLocation) { // 对方位置保密
					formatdDistance = "位置保密";
				} else if (distance == 2000000000 && !unkownLocation) { // 未获取对方位置
					formatdDistance = "?km";
				} else if (distance >= 1000000000) { // 异常超大值，计算有问题
					formatdDistance = "?km";
				} else if (distance >= 10000000) { // 与我距离>9999km
					formatdDistance = ">9999km";
				} else {
					formatdDistance = distance / 1000 + "km"; // 与我距离为当前显示的距离值
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			formatdDistance = "?km";
		}
		return formatdDistance;
	}

	/**
	 * 帐号记录
	 * 
	 * @return
	 */
	public ArrayList<Account> getAccountList() {
		return accountList;
	}

	/**
	 * 帐号记录
	 * 
	 * @param accountList
	 */
	public void setAccountList(ArrayList<Account> accountList) {
		this.accountList = accountList;
	}

	/**
	 * 热门电台列表
	 */
	public ArrayList<HotRadio> getHotRadioMenu() {
		return hotRadioMenu;
	}

	/**
	 * 热门电台列表
	 */
	public void setHotRadioMenu(ArrayList<HotRadio> hotRadioMenu) {
		this.hotRadioMenu = hotRadioMenu;
	}

	/**
	 * 个人偏好标签列表
	 */
	public ArrayList<MyTast> getMyTastList() {
		return myTastList;
	}

	/**
	 * 个人偏好标签列表
	 * 
	 * @param myTastList
	 */
	public void setMyTastList(ArrayList<MyTast> myTastList) {
		this.myTastList = myTastList;
	}

	/**
	 * 应用内导航标识Key
	 * 
	 * @return
	 */
	public int getNavigationKey() {
		return navigationKey;
	}

	/**
	 * 应用内导航标识KEY
	 * 
	 * @param navigationKey
	 */
	public void setNavigationKey(int navigationKey) {
		this.navigationKey = navigationKey;
	}

	/**
	 * 可以向直播间放多少数量的音乐：初始30首，15级以上每高一级多5首，最高50首
	 * 
	 * @return
	 */
	public int getRadioAddMusicLimit() {
		// Needs a signed-in user. Level 18 gives 30 + 3 * 5 = 45, level 20 gives 55, which is
		// capped at 50, and levels up to 15 keep 30.
		int u_level = getInstance().getCurrentUser().getLevel();

		int addMusicCount = 30;

		if (u_level > 15) {
			u_level = u_level - 15;
			addMusicCount = addMusicCount + u_level * 5;
		}
		addMusicCount = addMusicCount > 50 ? 50 : addMusicCount;

		return addMusicCount;
	}

	/**
	 * 要分享的直播间信息
	 * 
	 * @return
	 */
	public RadioInfo getShareRadio() {
		return shareRadio;
	}

	/**
	 * 要分享的直播间信息
	 * 
	 * @param shareRadio
	 */
	public void setShareRadio(RadioInfo shareRadio) {
		this.shareRadio = shareRadio;
	}

	/**
	 * 要分享的音乐信息
	 * 
	 * @return
	 */
	public PlayListItem getShareItem() {
		return shareItem;
	}

	/**
	 * 要分享的音乐信息
	 * 
	 * @param shareItem
	 */
	public void setShareItem(PlayListItem shareItem) {
		this.shareItem = shareItem;
	}

	/**
	 * 重置分享内容
	 */
	public void setDaultShareState() {
		getInstance().setShareItem(null);
		getInstance().setShareRadio(null);
	}

	/**
	 * Any call state other than idle pauses a live and broadcasts callstate_busy. Idle resumes the
	 * live only when the engine has live info.
	 */
	private void listenPhoneState() {
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					try {
						if (liveClient != null
								&& liveClient.getLiveInfo() != null) {
							liveClient.resumeLive();
						}
					} catch (Exception e) {

					}
					break;
				case TelephonyManager.CALL_STATE_RINGING: // 来电自动暂停直播
				case TelephonyManager.CALL_STATE_OFFHOOK: // 去电自动暂停直播
				default:
					if (isLiving()) {
						try {
							liveClient.pauseLive();
						} catch (Exception e) {

						}
					}
					sendBroadcast(new Intent("callstate_busy"));
					break;
				}
			}

		};
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	public String getSendingContent() {
		return sendingContent;
	}

	public void setSendingContent(String sendingContent) {
		this.sendingContent = sendingContent;
	}

	/**
	 * 欢迎新加入用户
	 */
	private void sayWelcomeToNewer() {
		try {
			// Records when the live started. For a listener rather than a DJ it also adds a
			// welcome line for the current user. Users with equipment get the equipment animation,
			// which writes its own welcome.
			if (getInstance().isLiving()) {
				getInstance().getDatabaseInterface().addSetting(
						"startLiveTime", System.currentTimeMillis()); // 更新开始直播的时间

				if (!getInstance().isDJLiving()) {
					String content = "欢迎 " + getInstance().getCurrentUser().getNickName()
							+ " 加入直播";
					short liveId = getInstance().getLiveEngine().getLiveId();

					LiveUser newPartner = new LiveUser();
					User user = getInstance().getCurrentUser();
					newPartner.setNick(user.getNickName());
					newPartner.setUserId(user.getUserId());
					newPartner.setPortraitUrl(user.getImage());
					newPartner.setSex(user.getSex());
					newPartner.setLiveId(liveId);
					if(user.getEquipmentId() > 0){
						// The equipment id is converted to a short through its text, so values
						// above 32767 throw and are logged.
						newPartner.setPropId(Short.parseShort( user.getEquipmentId() + ""));
						setEquimentAnim(newPartner, "");
					} else {
						getInstance().addLiveCommentData(
								System.currentTimeMillis(), content, newPartner,
								false, (byte) 1);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Closes the grant dialog and declines the mic. Without a live engine the decline throws and
	 * is logged.
	 */
	public void dissmissMicGrantDialog() {
		try {
			if (micGrantDialog != null && micGrantDialog.isShowing()) {
				micGrantDialog.dismiss();
			}
			getInstance().getLiveEngine().aceeptMic(false);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 获取麦確認对话框
	 */
	private void showMicGrantDialog() {
		try {
			// Any earlier grant dialog is dismissed so that only one is visible.
			if (micGrantDialog != null && micGrantDialog.isShowing()) {
				micGrantDialog.dismiss();
			}
		} catch (Exception e) {
		}
		try {
			if (isLiving()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ScreenManager.getScreenManager().getCurrentActivity());
				builder.setMessage("DJ要把直播的麦交给你，接受吗？\n"
						+ "拿麦时请戴耳机，并调低手机音量");
				builder.setCancelable(false);
				builder.setPositiveButton("接受",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// Accepting first opens the player screen for the DJ radio.
									// The mic is accepted 3000 ms later on the main thread, and a
									// failure there shows a retry toast.
									Intent newMicIntent = new Intent();
									newMicIntent.putExtra(
											"radioId",
											getInstance().getLiveEngine()
													.getDJLivingRadio()
													.getRadioId() + "");
									newMicIntent
											.setClass(
													ScreenManager
															.getScreenManager()
															.getCurrentActivity(),
													LhbPlayerActivity.class);
									ScreenManager.getScreenManager()
											.getCurrentActivity()
											.startActivity(newMicIntent);

									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											try {
												getInstance().getLiveEngine()
														.aceeptMic(true);
											} catch (Exception e) {
												Toast.makeText(
														ScreenManager
																.getScreenManager()
																.getCurrentActivity(),
														"拿麦失败，请稍候再试",
														Toast.LENGTH_SHORT).show();
											}
										}
									}, 3000);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
									Toast.makeText(
											ScreenManager.getScreenManager()
													.getCurrentActivity(),
											"拿麦失败，请稍候再试",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									getInstance().getLiveEngine().aceeptMic(
											false);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
									Toast.makeText(
											ScreenManager.getScreenManager()
													.getCurrentActivity(),
											"求麦失败，请稍候再试",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				micGrantDialog = builder.show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 添加直播间聊天数据并广播
	 * 
	 * @param logTimestamp
	 * @param content
	 * @param liveUser
	 * @param sendComment
	 * @param msgType
	 */
	public synchronized void addLiveCommentData(long logTimestamp,
			String content, LiveUser liveUser, boolean sendComment,
			byte msgType) {
		// Builds one row map for the live comment list, broadcasts it and stores it through
		// LiveUtil. Synchronized on the application object.
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// msgId is the current time in milliseconds as text.
			map.put("msgId", System.currentTimeMillis() + "");
			// 解析发送内容
			map.put("text", content);
			if (liveUser != null) {
				map.put("commentuserid", liveUser.getUserId());
				map.put("nickname", liveUser.getNick());
				map.put("liveId", liveUser.getLiveId());
				if (0 == liveUser.getSex()) {
					map.put("Sex", R.drawable.male);
				} else {
					map.put("Sex", R.drawable.female);
				}
				map.put("headportrait", liveUser.getPortraitUrl());

				// The prop image falls back to "gone" when the user has no prop or EquipmentMgr
				// has no url for it.
				if (liveUser.getPropId() != 0) {
					map.put("propId", liveUser.getPropId());// 获得道具id
				}

				// -----------获得道具图片-----------//
				String propimg = null;
				if (liveUser.getPropId() != 0) {
					propimg = EquipmentMgr.getInstance().getProbUrl(
							liveUser.getPropId());
					if (propimg != null && propimg.length() > 0) {
						map.put("propImg", propimg);
					} else {
						map.put("propImg", "gone");
					}
				} else {
					map.put("propImg", "gone");
				}
			} else {
				map.put("propImg", "gone");
				map.put("Sex", "gone");
			}
			map.put("commentusersex", "gone");
			map.put("online", "gone");

			// Emotion texts become img tags before the HTML is parsed, so parseHtmlMessage renders
			// them.
			String formatContent = mParser.parseEmotion(content); // 解析表情组件

			// Styling by type: type 1 hides the nick and is brown for prop ids above 1000, blue
			// otherwise; type 4 uses a fixed portrait and orange text; types 2 and 3 show the nick
			// with orange text; other types show the nick with plain parsed text.
			if (msgType == 1) {
				map.put("commentusernickname", "[visibility:]gone"); // 隐藏用户昵称
				CharSequence cs = mParser.parseHtmlMessage(formatContent);
				SpannableStringBuilder ss = new SpannableStringBuilder(cs);
				
				//标记VIP用户发言的颜色
				if(liveUser.getPropId() > 1000){
					ss.setSpan(LhbConstant.BROWN_SPAN, 0, cs.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					ss.setSpan(LhbConstant.BLUE_SPAN, 0, cs.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				map.put("Content", ss);				
			} else if (msgType == 4) {
				map.put("headportrait",
						"http://203.0.113.10/upfile/portrait/4/60/small_pt_1_0_0_0_1373443520221.jpg");
				map.put("commentusernickname", "[visibility:]gone");
				CharSequence cs = mParser.parseHtmlMessage(formatContent);
				SpannableStringBuilder ss = new SpannableStringBuilder(cs);
				ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				map.put("Content", ss);
			} else {
				map.put("commentusernickname",
						mParser.parseHtmlMessage(liveUser.getNick()));
				if (msgType == 2 || // 礼物及鲜花样式
						msgType == 3) {
					CharSequence cs = mParser.parseHtmlMessage(formatContent);
					SpannableStringBuilder ss = new SpannableStringBuilder(cs);
					ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					map.put("Content", ss);
				} else {
					map.put("Content", mParser.parseHtmlMessage(formatContent));
				}
			}

			// A timestamp of 0 means now.
			long sendTime = 0 == logTimestamp ? System.currentTimeMillis()
					: logTimestamp;
			map.put("createtime", TimeUtil.parseLiveTime(sendTime));

			// The intent object is reused, so its extras are overwritten for each row before the
			// broadcast.
			addCommentIntent.putExtra("map", map);
			addCommentIntent.putExtra("sendComment", sendComment);
			addCommentIntent.putExtra("msgType", msgType);
			sendBroadcast(addCommentIntent);

			LiveUtil.addLiveData(map);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 礼物信息
	 * 
	 * @return
	 */
	public Map<String, Object> getGiftMap() {
		// Created lazily as a synchronized map, keyed by the gift id as text.
		if (null == giftMap) {
			giftMap = Collections
					.synchronizedMap(new HashMap<String, Object>());
		}

		return giftMap;
	}

	/**
	 * 送出礼物后在聊天框里面显示
	 * 
	 * @param giftId
	 */
	private void handleGiftResult(short giftId) {
		short liveId = 0;
		try {
			if (isLiving()) {
				liveId = getInstance().getLiveEngine().getLiveId();
			}

			LiveUser newPartner = new LiveUser();
			User user = getInstance().getCurrentUser();
			newPartner.setNick(user.getNickName());
			newPartner.setLiveId(liveId);
			newPartner.setUserId(user.getUserId());
			newPartner.setPortraitUrl(user.getImage());
			newPartner.setSex(user.getSex());

			// Gift names are looked up by the id as text, so gift 5 uses key "5". An unknown id
			// puts "null" into the line.
			String giftName = (String) getGiftMap().get(giftId + "");
			String content = "送了《" + giftName + "》[礼物]";

			addLiveCommentData(System.currentTimeMillis(), content, newPartner,
					true, (byte) 2);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 送出的鲜花：聊天框里面显示
	 */
	private void handleFlowerResult() {
		// Adds the sent flower to the local comment list as type 3 with the current user's data.
		// The live id stays 0 when not in a live.
		try {
			String content = "送了一朵鲜花[玫瑰]";

			LiveUser newPartner = new LiveUser();
			newPartner.setNick(getInstance().getCurrentUser().getNickName());
			newPartner.setUserId(getInstance().getUserId());
			newPartner.setPortraitUrl(getInstance().getCurrentUser().getImage());
			newPartner.setSex(getInstance().getCurrentUser().getSex());
			if (isLiving()) {
				newPartner.setLiveId(getInstance().getLiveEngine().getLiveId());
			}

			addLiveCommentData(0, content, newPartner, true,
					(byte) 3);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 处理接收的消息
	 * 
	 * @param timestamp
	 * @param content
	 * @param liveId
	 * @param liveUser
	 * @param type
	 */
	private void handleReceivedMessage(final long timestamp,
			final String content, final short liveId, final LiveUser liveUser,
			final byte type) {
		try {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// Messages with a sender are shown at once. Without one, and only during a
						// live, QueryLiveUserThread looks the sender up and reports back through
						// mHandler.
						if (liveUser != null) {
							addLiveCommentData(timestamp, content, liveUser,
									false, type);
						} else {
							if (isLiving()) { // 直播才会有聊天信息
								QueryLiveUserThread qt = new QueryLiveUserThread(
										liveId,
										getLiveEngine().getLiveInfo()
												.getRadioId(), content, type,
										mHandler);
								qt.start();
							}
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}

			});
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 获得到礼物
	 * 
	 * @param giftId
	 * @param fromLiveId
	 * @param fromUser
	 */
	private void handleGotGift(final short giftId, final short fromLiveId,
			final LiveUser fromUser) {
		// Gifts are ignored outside a live. QueryGiftInfoAndShowThread loads the gift details and
		// the animation.
		if (isLiving()) { // 直播才会有礼物
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// 查询大图片及动画资源
						QueryGiftInfoAndShowThread qgt = new QueryGiftInfoAndShowThread(
								giftId, fromLiveId, fromUser, getLiveEngine()
										.getLiveInfo().getRadioId(),
								getInstance(), mHandler);
						qgt.start();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}

			});
		}
	}

	/**
	 * 添加到礼物列表的最前面
	 * 
	 * @param logTimestamp
	 * @param liveUser
	 * @param gift
	 */
	public synchronized void addLiveGiftData(long logTimestamp,
			LiveUser liveUser, GiftInfo gift) {
		// Rows are inserted at index 0, so the newest gift comes first. The avatar listener keeps
		// this map to read UserId later.
		if (gift != null && liveUser != null) {
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("GiftId", gift.getGiftId());
				map.put("GiftName", gift.getGiftName());
				map.put("Price", gift.getPrice());
				map.put("AwardScore", "TA获" + gift.getAwardScore() + "嗨币");
				map.put("Description", gift.getDescription());
				map.put("BigImg", gift.getBigImg());
				map.put("SmallImg", gift.getSmallImg());
				map.put("ivLedou", R.drawable.ic_ledou);

				map.put("UserId", liveUser.getUserId());
				map.put("NickName", liveUser.getNick());
				map.put("HeadPortrait", liveUser.getPortraitUrl());
				long sendTime = 0 == logTimestamp ? System.currentTimeMillis()
						: logTimestamp;
				map.put("SendTime", TimeUtil.parseLiveTime(sendTime));

				map.put("iv_avatar", new AvatarClickListener(map));

				getGiftList().add(0, map);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	public void setHeadsetStateListener(
			IHeadsetStateListener mHeadsetStateListener) {
		this.mHeadsetStateListener = mHeadsetStateListener;
	}

	/**
	 * Stores a local message from sender 1 to the current user, dated now as yyyy-MM-dd HH:mm:ss
	 * and marked unread.
	 */
	public void handleSurpriseGiftNotice() {
		try {
			SimpleDateFormat inputDf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date sendDate = new Date();
			ArrayList<Message> messages = new ArrayList<Message>();

			Message message = new Message();
			message.setSender(1);
			message.setSenderNick("平台小秘书");
			message.setReceiver(getInstance().getUserId());
			message.setReceiverNick(getInstance().getNickName());
			message.setContent("你刚才捡到的花是假的");
			message.setMsgType(0);
			message.setExtended("");
			message.setSenderSex(1 + "");
			message.setSendTime(inputDf.format(sendDate));
			message.setSenderSignature("");
			message.setSenderHeadPortrait("");
			message.setRead(false);
			messages.add(message);

			getInstance().getDatabaseInterface().logYouLinReceivedMessage(
					messages);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public synchronized ArrayList<String> getAllBlessArray() {
		return allBlessArray;
	}

	/**
	 * Hands the list to the caller and clears the field in one synchronized step.
	 */
	public synchronized ArrayList<String> getAllBlessArrayAndClear() {
		ArrayList<String> temp = allBlessArray;
		allBlessArray = null;
		return temp;
	}

	public synchronized void setAllBlessArray(ArrayList<String> allBlessArray) {
		this.allBlessArray = allBlessArray;
	}

	/**
	 * Returns true when the device id equals the fixed value checked first or when build
	 * fingerprint, model, brand, device or product match common emulator values. Returns false
	 * otherwise or on error.
	 */
	public boolean isEmulator() {
		boolean result = true;
		try {
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();

			if (imei != null && imei.equals("000000000000000")) {
				return true;
			}

			result = Build.FINGERPRINT.startsWith("generic")
					|| Build.FINGERPRINT.startsWith("unknown")
					|| Build.MODEL.contains("google_sdk")
					|| Build.MODEL.contains("Emulator")
					|| Build.MODEL.contains("Android SDK built for x86");
			if (result) {
				return true;
			}
			result |= (Build.BRAND.startsWith("generic") && Build.DEVICE
					.startsWith("generic"));
			if (result) {
				return true;
			}
			result |= "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
			if (result) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Looks up the equipment on a worker thread, then on the main thread adds the welcome line and
	 * broadcasts showEquiment with image, nick and id. Nothing is shown when the lookup returns
	 * null.
	 */
	public void setEquimentAnim(final LiveUser liveUser,final String propWelcome) {
		Thread thread = new Thread() {
			public void run() {
				try {
					final Equipment eq = EquipmentMgr.getInstance().getEquipment(liveUser.getPropId());
					mHandler.post(new Runnable() {

						public void run() {
							if (eq != null) {
								// A null propWelcome names the equipment. Any other value, even an
								// empty one, is appended after the join text.
								if(propWelcome==null){
									Equipment eq = EquipmentMgr.getInstance().getEquipment(liveUser.getPropId());
									if(eq!=null){
									String text = "欢迎 " + liveUser.getNick() + "开着["+eq.getName()+"]加入直播!";
									addLiveCommentData(0,text, liveUser, false,
											(byte) 1);}
								}else{
									String text = "欢迎 " + liveUser.getNick() + " 加入直播\r\n"+propWelcome;
									addLiveCommentData(0,text, liveUser, false,
											(byte) 1);
								}
								Intent intent = new Intent("showEquiment");
								intent.putExtra("equipmentUrl", eq.getImage());
								intent.putExtra("nick", liveUser.getNick());
								intent.putExtra("eqid",(int) eq.getId());
								LhbApplication.this.sendBroadcast(intent);
							}
						}

					});
				} catch (Exception e) {
					LogUtil.e("", e.getMessage());
				}
			}
		};
		thread.start();
	}

    public ArrayList<ImageItem> getFamilyImageItems() {
        return mFamilyImageItems;
    }

    public void setFamilyImageItems(ArrayList<ImageItem> mFamilyImageItems) {
        this.mFamilyImageItems = mFamilyImageItems;
    }

    public int getChartingType() {
        return chartingType;
    }

    public void setChartingType(int chartingType) {
        this.chartingType = chartingType;
    }


    /**
     * Player facade returned by getPlayerEngineInterface. Queries go to mServicePlayerEngine when
     * it is set and fall back to defaults such as 0 and false. Commands are sent to PlayerService
     * as intents, so they can be issued before the service's engine is registered. The current
     * radio is kept in mRadioInfo on the application.
     */
    private class IntentPlayerEngine implements IPlayerEngine {
        long flushTime = 0;

        public void seekTo(int s) {
            try {
                if (mServicePlayerEngine != null) {
                    mServicePlayerEngine.seekTo(s);
                }
            } catch (Exception e) {
                LogUtil.e(getClass().getName(), "", e);
            }
        }

        public void playVoice() {

        }

        public int getCurrentPosition() {
            try {
                if (mServicePlayerEngine != null) {
                    return mServicePlayerEngine.getCurrentPosition();
                }
            } catch (Exception e) {
            }
            return 0;
        }

        public int getDuration() {
            try {
                if (mServicePlayerEngine != null) {
                    return mServicePlayerEngine.getDuration();
                }
            } catch (Exception e) {
            }

            return 0;
        }

        /**
         * Null until a radio has been opened.
         */
        public PlayList getPlayList() {
            return (mRadioInfo == null) ? null : mRadioInfo.getPlayList();
        }

        public RadioInfo getRadioInfo() {
            return mRadioInfo;
        }

		/**
		 * Stores the radio and passes it to the service engine. Unlike openRadio, it keeps the
		 * incoming play mode and queues no downloads.
		 */
		@Override
		public void setRadioInfo(RadioInfo info) {
			mRadioInfo = info;
			try {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void skipTo(int milliseconds) {
			if (mServicePlayerEngine != null)
				mServicePlayerEngine.skipTo(milliseconds);
		}

		/**
		 * Skipping cancels the running download when it is not for the next track or has action 1.
		 * It then reports feedback action 2, makes sure the service engine has the playlist, and
		 * asks PlayerService to move on.
		 */
		@Override
		public void next() {
			try {
				LhbApplication.getInstance().showBuffProgressBar();
				if (mServicePlayerEngine != null) {
					LogUtil.d(getClass().getName(),
							"mServicePlayerEngine is not null");
					if (getDownloadInterface() != null
							&& getDownloadInterface()
									.getProcessingDownloadJob()!=null
							&& (getDownloadInterface()
									.getProcessingDownloadJob()
									.getPlayListItem() != mServicePlayerEngine
									.getPlayList().getNextTrack() || getDownloadInterface()
									.getProcessingDownloadJob().getAction() == 1)) {
						getDownloadInterface().cancelAll();
					}
					try {
						// Feedback is sent before the service advances, so the selected track is
						// still the one being left.
						Feedback feedback = new Feedback();
						feedback
								.setAction(2);
						feedback
								.setPlayedTime(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList()
								.getSelectedTrack().getTrackId());
						feedback.setPreTrackId(0);
						feedback.setUserId(mUser != null ? mUser.getUserId()
								: 0);
						reportUserAction(feedback);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
					playlistCheck();
					startAction("next");
				}else{
					LogUtil.i(getClass().getName(),
							"mServicePlayerEngine is null");
					startAction("next");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void stop() {
			startAction("stop");
		}

		@Override
		public void playWoDownload(int milliseconds) {
			try {
				startAction("playwodownload",milliseconds);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		// ignores flush requests that come less than 500 ms after the last one
		@Override
		public void flush(boolean checkPos) {
			if (System.currentTimeMillis() - flushTime >= 500) {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.flush(checkPos);
					flushTime = System.currentTimeMillis();
				}
			}
		}

		/**
		 * Ignored while a voice clip plays. A download for another track is cancelled, then the
		 * selected track is queued in slot 0 unless it is local (source type 4).
		 */
		@Override
		public void play() {
			try {
				if (!isPlayingVoice) {
					if (mServicePlayerEngine != null) {
						if (getDownloadInterface() != null
								&& getDownloadInterface()
										.getProcessingDownloadJob()!=null&&(getDownloadInterface()
										.getProcessingDownloadJob()
										.getPlayListItem() != mServicePlayerEngine
										.getPlayList().getSelectedTrack() || getDownloadInterface()
										.getProcessingDownloadJob().getAction() == 1)) {
							getDownloadInterface().cancelAll();
						}
						if (mServicePlayerEngine.getPlayList()
								.getSelectedTrack().getSourceType() != 4) {
							getDownloadInterface().addToDownloadQueue(
									(short) 0,
									mServicePlayerEngine.getPlayList()
											.getSelectedTrack());
						}
						playlistCheck();
						startAction("play");
					} else
						startAction("play");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		/**
		 * Both helpers send the action to PlayerService through startService; this one also passes
		 * the position in milliseconds as extra "position".
		 */
		private void startAction(String action,int p){
			Intent intent = new Intent(LhbApplication.this, PlayerService.class);
			intent.setAction(action);
			intent.putExtra("position", p);
			startService(intent);
		}
		private void startAction(String action) {
			Intent intent = new Intent(LhbApplication.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}

		@Override
		public boolean isPlaying() {
			boolean pd = false;
			try {
				if (mServicePlayerEngine != null) {
					pd = mServicePlayerEngine.isPlaying();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			return pd;
		}

		/**
		 * Keeps the current play mode across radios, refreshes the player bar and passes the radio
		 * to the service engine. A worker thread then cancels an unrelated download and queues the
		 * selected track in slot 0 and the next track in slot 1.
		 */
		@Override
		public void openRadio(RadioInfo radioInfo) {
			if (mRadioInfo != null) {
				radioInfo.setPlaymode(mRadioInfo.getPlaymode());
			}
			mRadioInfo = radioInfo;
			Intent refreshPlayer = new Intent("refresh_player_bar");
			sendBroadcast(refreshPlayer);
			try {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			new Thread() {
				@Override
				public void run() {
					try {
						if (getDownloadInterface() != null) {
							LogUtil.d("开启电台", "取消当前下载1"
									+ System.currentTimeMillis());
							// With no running job or service engine this throws, and the catch
							// cancels all downloads.
							if (getDownloadInterface()
									.getProcessingDownloadJob()
									.getPlayListItem() != mServicePlayerEngine
									.getPlayList().getSelectedTrack()) {
								LogUtil.d("开启电台", "取消当前下载2"
										+ System.currentTimeMillis());
								getDownloadInterface().cancelAll();
								LogUtil.d("开启电台", "取消当前下载3"
										+ System.currentTimeMillis());
							}
						}
					} catch (Exception e) {
						getDownloadInterface().cancelAll();
					}
					try {
						LogUtil
								.d("开启电台", "取消当前下载" + System.currentTimeMillis());
						if (radioInfo.getPlayList().getTrack(0) != null) {
							LogUtil.d(getClass().getName(), "to download music: "
									+ radioInfo.getPlayList().getTrack(0).getTitle()
									+ " "
									+  radioInfo.getPlayList().getSelectedTrack());
							LhbApplication.getInstance().getDownloadInterface()
									.addToDownloadQueue((short) 0,
											radioInfo.getPlayList()
													.getSelectedTrack());

						}
						LogUtil
								.d("开启电台", "下载1：" + System.currentTimeMillis());
						if (radioInfo.getPlayList().getTrack(1) != null) {
							LogUtil.d(getClass().getName(), "to download music: "
									+ radioInfo.getPlayList().getTrack(1).getTitle()
									+ " "
									+  radioInfo.getPlayList().getNextTrack());
							LhbApplication.getInstance().getDownloadInterface()
									.addToDownloadQueue((short) 1, 
											radioInfo.getPlayList().getNextTrack());
						}

						LogUtil.d("开启电台", "下载2：" + System.currentTimeMillis());
					} catch (Exception e) {
						getDownloadInterface().cancelAll();
					}

				}
			}.start();
		}

		/**
		 * Stores the listener and asks the service to bind it. With a non-null listener the
		 * request is always sent.
		 */
		@Override
		public void setListener(IPlayerEngineListener playerEngineListener) {
			mPlayerEngineListener = playerEngineListener;
			if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
				startAction("bind_listener");
			}
		}

		@Override
		public void pause() {
			try {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.pause();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);			}
		}

		/**
		 * Stored on the application and passed on at once when a service engine exists.
		 */
		@Override
		public void setOnStateChangedListener(
				OnStateChangedListener stateChangedListener) {
			mStateChangedListener = stateChangedListener;
			if (mServicePlayerEngine != null)
				mServicePlayerEngine.setOnStateChangedListener(stateChangedListener);
		}

		/**
		 * Mirror of next with feedback action 3. The previous track is queued for download before
		 * moving, and its id is sent as the pre-track id.
		 */
		@Override
		public void prev() {
			try {
				LhbApplication.getInstance().showBuffProgressBar();
				if (mServicePlayerEngine != null) {
					LogUtil.d(getClass().getName(),
							"mServicePlayerEngine is not null");
					if (getDownloadInterface() != null
							&& getDownloadInterface()
									.getProcessingDownloadJob()!=null
							&& (getDownloadInterface()
									.getProcessingDownloadJob()
									.getPlayListItem() != mServicePlayerEngine
									.getPlayList().getPrevTrack() ||  getDownloadInterface()
									.getProcessingDownloadJob().getAction() == 1)) {
						getDownloadInterface().cancelAll();
					}
					PlayListItem item = mServicePlayerEngine.getPlayList()
							.getPrevTrack();
					getDownloadInterface().addToDownloadQueue(
							(short) 0, item);
					try {
						Feedback feedback = new Feedback();
						feedback.setAction(3);
						feedback
								.setPlayedTime(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList()
								.getSelectedTrack().getTrackId());
						feedback.setPreTrackId(item.getTrackId());
						feedback.setUserId(mUser != null ? mUser.getUserId()
								: 0);
						reportUserAction(feedback);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
					playlistCheck();
					startAction("prev");
				}else{
					LogUtil.i(getClass().getName(),
							"mServicePlayerEngine is null");
					startAction("prev");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Reopens the radio in the service engine when the service has no playlist but the app
		 * still has one.
		 */
		private void playlistCheck() {
			try {
				if (mServicePlayerEngine != null
						&& mServicePlayerEngine.getPlayList() == null
						&& mRadioInfo.getPlayList() != null) {
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		/**
		 * Plays one track without dropping the radio. The clone is marked play-single, which makes
		 * onBufferingTimeout also report network_fail for it. With no radio open, a one-item radio
		 * of type 7 is opened. Otherwise the clone replaces the entry at the next index and the
		 * service jumps to it, given the previous track, position and radio.
		 */
		@Override
		public void playSingle(PlayListItem playListItem) {
			try {
				PlayListItem tmp = (PlayListItem)playListItem.clone();
				tmp.setPlaySingle(true);
				tmp.setDownloadFailed(false);
				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()==null) {
					RadioInfo r = new RadioInfo();
					PlayList playList = new PlayList();
					playList.addItem(tmp);
					r.setPlayList(playList);
					r.setType(7);
					r.setTitle("单曲播放");
					LhbApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				} else {
					int prevTrackId = 0;
					int prevPosition = 0;
					int prevRadioId = 0;
					if (mRadioInfo!=null&&mRadioInfo.getPlayList()!=null&&mRadioInfo.getPlayList()
							.getSize() > 0&&mRadioInfo.getPlayList().getSelectedTrack()!=null) {
						prevTrackId = mRadioInfo.getPlayList()
								.getSelectedTrack().getTrackId();
						prevRadioId = mRadioInfo.getRadioId();
						prevPosition = getCurrentPosition();
					}
					int nextIndex = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getNextIndex();
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
							.getPlayList().replace(tmp, nextIndex);
					// Playing list id 0 is set on the open radio.
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlayingListId(0);
					nextInArray(prevTrackId,prevPosition,prevRadioId);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}

		@Override
		public void nextInArray(int prevTrackId, int prevPosition,
				int prevRadioId) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.nextInArray(prevTrackId, prevPosition, prevRadioId);
			}
		}

		/**
		 * Favorite lists play as local music (id -3, type -101), with listType as the playing list
		 * id.
		 */
		@Override
		public void playFavoriteSpecificList(PlayList playList,int listType) {
			try {
				RadioInfo radio = new RadioInfo();
				radio.setRadioId(-3);
				radio.setTitle("本地音乐");
				radio.setType(-101);
				radio.setPlayingListId(listType);
				playSpecificList(radio, playList);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}

		@Override
		public void randomPlayFavorite(PlayList playList, int listType) {
			try { 
				RadioInfo radio = new RadioInfo();
				radio.setRadioId(-3);
				radio.setTitle("本地音乐");
				radio.setType(-101);
				radio.setPlayingListId(listType);
				randomPlay(radio, playList);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}

		/**
		 * Plays a copy of the list from a random start in play mode 2, and local lists are
		 * relabelled as local music. Current playback is stopped before opening.
		 */
		@Override
		public void randomPlay(RadioInfo radio, PlayList playList) {
			try {
				PlayList tmp = (PlayList) playList
				.clone();
				if (tmp.getSourceType() == 4) {
					radio.setRadioId(-3);
					radio.setTitle("本地音乐");
					radio.setType(-101);
				}
				// random index in [0, size)
				long sindex = (long) (Math.random() * tmp.getSize());
				// For 10 tracks and a random value of 0.37, the start index is 3.
				tmp.select((int) sindex);
				radio.setPlaymode(2);
				radio.setPlayList(tmp);
				stop();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}
		
		/**
		 * Same as randomPlay, but starts at the list's own selection with play mode 1.
		 */
		@Override
		public void playSpecificList(RadioInfo radio, PlayList playList) {
			try {
				PlayList tmp = (PlayList) playList
				.clone();
				if (tmp.getSourceType() == 4) {
					radio.setRadioId(-3);
					radio.setTitle("本地音乐");
					radio.setType(-101);
				}
				radio.setPlaymode(1);
				radio.setPlayList(tmp);
				stop();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}
    }

    /**
     * Runs every refresh interval at background priority. It counts ticks, broadcasts
     * refresh_radio every timerTimes ticks, reloads ads and fetches action messages into
     * mMessages.
     */
    class DataRefreshTimerTask extends TimerTask {
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Exception e) {
                try {
                    LogUtil.d(getClass().getName(), "", e);
                } catch (Exception e2) {
                    LogUtil.e("", "", e2);
                    return;
                }
            }
            try {
                // Resets the counter before it can overflow. With the default 60-second interval
                // and 30 ticks, refresh_radio goes out every 30 minutes.
                if (timerCounter >= Integer.MAX_VALUE) {
                    timerCounter = 0;
                }
                timerCounter++;
                if (timerCounter % timerTimes == 0) {
                    sendBroadcast(new Intent("refresh_radio"));
                }
                initAdvList();
                ArrayList<com.lanvaro.model.Message> actionMessage = getUserApi().queryActionMessages(
                        getUserId());

                if (actionMessage != null && actionMessage.size() > 0) {
                    for (int i = 0; i < actionMessage.size(); i++) {
                        com.lanvaro.model.Message m = actionMessage.get(i);
                        // Each message is inserted at index 0, ahead of those added earlier.
                        mMessages.add(0, m);
                        if (m.getMsgType() == 4) {
                            newActionNotify(m);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }

    }

    /**
     * Receives shake and PK game events. Simple events become broadcasts; dialogs, toasts and
     * activity starts use the current activity from ScreenManager and are skipped when there is
     * none.
     */
    public class GameDelegateImpl implements IGameDelegate, IRockDelegate {
        private VoteResultDialog voteResultDialog;
        private android.app.AlertDialog voteDialog;

        /**
         * Returns the current activity or null.
         */
        public Activity getActivity() {
            LogUtil.s("GameDelegateImpl getActivity");
            return (ScreenManager.getScreenManager().getCurrentActivity() != null) ? ScreenManager.getScreenManager().getCurrentActivity() : null;
        }

        public void gotRockReport(RockReport report) {
            LogUtil.s("GameDelegateImpl gotRockReport");
        }

        public void endRock(RockResult result) {
            LogUtil.s("GameDelegateImpl endRock");
        }

        public void jumpUp() {
            LogUtil.s("GameDelegateImpl jumpUp");
        }

        public void disappear() {
            LogUtil.s("GameDelegateImpl disappear");
        }

        public void leftSecondChanged(short leftSeconds) {
            Intent intent = new Intent();
            intent.setAction("update_game_leftsecond");
            intent.putExtra("left", leftSeconds);
            sendBroadcast(intent);
        }

        public void gotException(String msg) {
            LogUtil.s("GameDelegateImpl gotException");
        }

        public void showRockSpeed(int hzPerMin, int type) {
            Intent intent = new Intent();
            intent.setAction("showRockSpeed");
            intent.putExtra("speed", hzPerMin);
            intent.putExtra("type", type);
            sendBroadcast(intent);
        }

        /**
         * Only failures get a toast.
         */
        public void gotRockPKChallengeRes(final byte result, final String msg) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null && result < 0) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (result < 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "挑战失败，请稍候再试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        /**
         * Failures get a toast; successful results are broadcast as gotBroadcastRockPKRes.
         */
        public void gotRockPKBroadcastRes(final byte result, final String msg) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null && result < 0) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (result < 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "发起挑战失败，请稍候再试", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "发起广播挑战成功，请等候挑战者", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            if (result >= 0) {
                Intent intent = new Intent();
                intent.setAction("gotBroadcastRockPKRes");
                intent.putExtra("result", result);
                intent.putExtra("msg", msg);
                sendBroadcast(intent);
            }
        }

        /**
         * Failures toast the server's message; successful results are broadcast as
         * gotP2PRockPKRes.
         */
        public void gotRockPKP2PRes(final byte result, final String msg) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null && result < 0) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (result < 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                    "等待对方回应，请稍候", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            if (result >= 0) {
                Intent intent = new Intent();
                intent.setAction("gotP2PRockPKRes");
                intent.putExtra("result", result);
                intent.putExtra("msg", msg);
                sendBroadcast(intent);
            }
        }

        /**
         * A liveStatus other than 1 or 2 opens the bet screen, first finishing an open bet screen
         * so it restarts with the new time. Otherwise the player selection screen opens with the
         * player limit. A time of 0 or less is not passed.
         */
        public void gotRockPKPrepare(int time, int playernum) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                if (LhbApplication.getInstance().getLiveStatus() != 1
                        && LhbApplication.getInstance().getLiveStatus() != 2) {
                    LogUtil.s("Start ShakePKBetActivity");
                    if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(ShakePKBetActivity.class.getName())) {
                        ScreenManager.getScreenManager().getCurrentActivity().finish();
                    }

                    Intent intent = new Intent();
                    if (time > 0) {
                        intent.putExtra("time", time + "");
                    }
                    intent.setClass(ScreenManager.getScreenManager().getCurrentActivity(), ShakePKBetActivity.class);
                    ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    if (time > 0) {
                        intent.putExtra("time", time + "");
                    }
                    intent.putExtra("playerLimit", playernum + "");
                    intent.setClass(ScreenManager.getScreenManager().getCurrentActivity(),
                            ShakePKSelectPlayerActivity.class);
                    ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
                }
            }
        }

        /**
         * Any open PK or bet screen is finished before ShakePKActivity starts with both sides'
         * totals, the user's own bets, the stake and the time. Player role 1 makes this user a
         * player.
         */
        public void gotRockPKStart(RockPKReq req, int totalBet1, int totalBet2, short myBet1, short myBet2, boolean isAttend) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(ShakePKActivity.class.getName())) {
                    ScreenManager.getScreenManager().getCurrentActivity().finish();
                }
                if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(ShakePKBetActivity.class.getName())) {
                    ScreenManager.getScreenManager().getCurrentActivity().finish();
                }

                Intent intent = new Intent();
                intent.setClass(ScreenManager.getScreenManager().getCurrentActivity(), ShakePKActivity.class);
                intent.putExtra("oppRadioId", req.getRadioId());
                intent.putExtra("oppRadioName", req.getOppoRadioTitle());
                intent.putExtra("oppRadioImage", req.getOppoRadioImg());
                intent.putExtra("totalBet1", totalBet1);
                intent.putExtra("totalBet2", totalBet2);
                intent.putExtra("myBet1", myBet1);
                intent.putExtra("myBet2", myBet2);
                intent.putExtra("ledou", (int) req.getLedou());
                intent.putExtra("time", req.getPktime());
                if (req.getPlayerRole() == 1) {
                    intent.putExtra("isPlayer", true);
                } else {
                    intent.putExtra("isPlayer", false);
                }
                intent.putExtra("isAttend", isAttend);
                ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
                Intent i = new Intent();
                i.setAction("startRockPK");

                sendBroadcast(i);
            }

        }

        /**
         * The request is passed as toString text, and a null request sends no extra.
         */
        public void endRockPK(EndRockPKReq req) {
            Intent intent = new Intent("endRockPK");
            if (req != null) {
                intent.putExtra("req", req.toString());
            }
            sendBroadcast(intent);
        }

        public void gotRockPKReport(RockPKReport report) {
            Intent intent = new Intent("gotRockPKReport");
            intent.putExtra("report", report.toString());
            sendBroadcast(intent);
        }

        /**
         * Bets with state 0 or more are broadcast. A failed bet shows the server description as a
         * toast.
         */
        public void gotRockPKBetRes(final BetRockPKRes res) {
            if (res.getState() >= 0) {
                Intent intent = new Intent("gotRockPKBetRes");
                intent.putExtra("res", res.toString());
                sendBroadcast(intent);
            } else if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {

                    public void run() {
                        Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(),
                                res.getDesc(),
                                Toast.LENGTH_SHORT).show();
                    }

                });
            }
        }

        public void gotRockPKBetReq(BetRockPKReq req) {
            Intent intent = new Intent("gotRockPKBetReq");
            intent.putExtra("req", req.toString());
            sendBroadcast(intent);
        }

        /**
         * Shows a non-cancelable challenge dialog. Either button answers through acceptP2PPK with
         * the challenger's radio id.
         */
        public void gotRockPKP2PReq(final int radioId, final String radioTitle, final int player, final int ledou) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {

                    public void run() {
                        try {
                            new android.app.AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("有人挑战，赶紧应战吧！")
                                    .setMessage("频道《" + radioTitle + "》对您发起了摇摇PK挑战，选手要求" + player
                                            + "人，嗨币赌注" + ledou + "个，是否同意？")
                                    .setCancelable(false)
                                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            try {
                                                getInstance().getLiveEngine().acceptP2PPK(true, radioId);
                                            } catch (Exception e) {

                                            }
                                        }
                                    })

                                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                getInstance().getLiveEngine().acceptP2PPK(false, radioId);
                                            } catch (Exception e) {

                                            }
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        /**
         * Replaces any open vote or result dialog with a single-choice list. Picking an item sends
         * its index as the vote and closes the dialog.
         */
        public void gotVoteReq(final VoteReq req) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (voteDialog != null && voteDialog.isShowing()) {
                                voteDialog.dismiss();
                            }
                            if (voteResultDialog != null && voteResultDialog.isShowing()) {
                                voteResultDialog.dismiss();
                            }
                            voteDialog = new android.app.AlertDialog.Builder(ScreenManager.getScreenManager()
                                    .getCurrentActivity())
                                    .setTitle(req.getTitle())
                                    .setSingleChoiceItems(req.getItems(), -1, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {

                                                getInstance().getLiveEngine().vote((short) which);

                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                LogUtil.e("", "", e);
                                            }
                                        }
                                    })
                                    .create();

                            voteDialog.show();
                        } catch (Exception e) {
                            LogUtil.e("", "", e);
                        }
                    }
                });
            }
        }

        public void gotVoteRes(final String desc) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (desc != null && desc.length() > 0) {
                            Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), desc,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Shows the result dialog after closing the vote dialogs and clears LiveActivity.isInVote.
         */
        public void gotVoteResult(final VoteReq req) {
            if (ScreenManager.getScreenManager().getCurrentActivity() != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (voteResultDialog != null && voteResultDialog.isShowing()) {
                                voteResultDialog.dismiss();

                            }
                            if (voteDialog != null && voteDialog.isShowing()) {
                                voteDialog.dismiss();
                            }
                            voteResultDialog = new VoteResultDialog(ScreenManager.getScreenManager().getCurrentActivity(), req);
                            voteResultDialog.show();
                            LiveActivity.isInVote = false;
                        } catch (Exception e) {
                            LogUtil.e("", "", e);
                        }
                    }
                });
            }

        }
    }

	/**
	 * Polling loop with a pass about every 2 seconds. It waits while there is no network, no user,
	 * or message_record is off, and loads system properties when the IM server is unknown. It
	 * fetches new messages, routes each by type, then posts dialogs, vibrates, logs unread
	 * messages to the database and broadcasts refresh_message.
	 */
	class QueryMessageThread implements Runnable{
	
		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			while(true){
				try {
					if(LhbApplication.getInstance().getNetworkStatus()==0 || LhbApplication.getInstance().getCurrentUser()==null){
						Thread.sleep(2000);
						continue;
					}else{
						//查看是否需要记录会话信息
						if(!LhbApplication.this.getDatabaseInterface().queryBooleanSetting("message_record")) {
							//隔2秒再查询
							Thread.sleep(2000);
							continue;
						}

						// Properties are reloaded with argument 0, then 1 if that throws. A second
						// failure reaches the outer catch, and the loop sleeps and tries again.
						if(LhbApplication.getInstance().getProperties()==null || LhbApplication.getInstance().getProperties().getImServer()==null || LhbApplication.getInstance().getProperties().getImServer().length()==0){
							SystemProperties p = null;
							try{
								p = LhbApplication.getInstance().getSystemApi().querySystemProperties(0);
								LhbApplication.getInstance().setProperties(p);
							}catch(Exception e){
								//获取失败时再取一次
								p = LhbApplication.getInstance().getSystemApi().querySystemProperties(1);
								LhbApplication.getInstance().setProperties(p);
							}
						}
						
					if(LhbApplication.this.mUser != null && LhbApplication.this.mUser.getUserId()>0){
						ArrayList<com.lanvaro.model.Message> messages=LhbApplication.this.getUserApi().queryMessages(LhbApplication.this.getUserId());
						boolean hasMusicMsg=false;
						boolean refreshMessageRecord = false;
						if(messages!=null && messages.size()>0){
						boolean needVibrator = false;
			    		for(int i=0;i<messages.size();i++){
				    			com.lanvaro.model.Message msg=messages.get(i);
				    			mMessages.add(0, msg);
				    			// Wrapping the type in commas makes the match exact: type 1
				    			// becomes ",1,", which is not found, whereas "1" alone would match
				    			// inside "16".
				    			if(",0,6,8,16,".contains("," + msg.getMsgType() + ",")){
				    				msg.setRead(false);
				    				unReadMessage.add(msg);
				    				needVibrator = true;
				    				refreshMessageRecord = true;
				    				// These messages can also carry the user's flower count and
				    				// score. Their content is then shown as a toast.
				    				if(msg.getFlowers()>0 && LhbApplication.this.getCurrentUser()!=null){
				    					LhbApplication.this.getCurrentUser().setFlowers(msg.getFlowers());
				    					if(msg.getUserScore()>0){
				    						LhbApplication.this.getCurrentUser().setMoney(msg.getUserScore());
				    					}
				    					
				    					if(msg.getContent()!=null && msg.getContent().length()>0){
				    						LhbApplication.this.whenLoginShowFollowerTips(msg.getContent());
				    					}
				    				}
				    			}else if("1,7,9".contains(String.valueOf(msg.getMsgType()))){
				    				hasMusicMsg=true;
				    				if(LhbApplication.this.isShowMusicDialog()){
				    					msg.setRead(true);
				    					synchronized (LhbApplication.this) {
				    						mSendMusicMsg.add(msg);
				    					}
				    				}else{
				    					msg.setRead(false);
				    				}
				    				unReadMessage.add(msg);
				    				needVibrator = true;
				    				refreshMessageRecord = true;
				    			}else if(msg.getMsgType() == 13){
				    				mLiveInvitedMsg.add(msg);
				    				needVibrator = true;
				    			}else if(msg.getMsgType()==2){
				    				msg.setRead(false);
				    				newFansNotify(msg);
				    				unReadMessage.add(msg);
				    				needVibrator = true;
				    				refreshMessageRecord = true;
				    			}else if(msg.getMsgType()==3){
				    				needVibrator = true;
				    			}else if(msg.getMsgType()==4){
			    					newActionNotify(msg);
				    			}else if(msg.getMsgType() == 5){
				    				mDialogMessages.add(msg);
				    				Intent intent = new Intent("show_message_dialog");
				    				sendBroadcast(intent);
				    			}
				    			//设置相关的用户积分
				    			else if(msg.getMsgType()==10){
				    				// Type 10 sets flowers, eggs and score from the message. The
				    				// loop checked above that a user is signed in.
				    				User u = LhbApplication.getInstance().getCurrentUser();
				    				u.setFlowers(msg.getFlowers());
				    				u.setEggs(msg.getEggs());
				    				u.setMoney(msg.getUserScore());
				    				
				    				whenLoginShowFollowerTips(msg.getContent());
				    			//14为确认登陆消息
				    			}else if(msg.getMsgType()==14){
				    				 //弹出登陆确认框
				    				mHandler.post(new ShowLoginReqDialog(msg));
				    				
				    			}
				    			else if(msg.getMsgType()==15){
				    				msg.setRead(false);
				    				msg.setMsgType(0);
				    				refreshMessageRecord = true;
				    				unReadMessage.add(msg);
				    				familyMsg = msg;
				    				mHandler.post(mProcessFamilyJoin);
				    			}
				    			
				    			
				    			// For stored types, an open chat with the sender, or with the
				    			// family for type 16, gets the message directly as read. Otherwise
				    			// the unread count goes up once the first count has been loaded
				    			// from the database.
				    			if(refreshMessageRecord){
				    				//正在和发送者聊天时，直接把消息交给聊天界面
				    				//这个方法不能导致程序出错，所以全部使用catch Exception
				    				try {
				    					if(ScreenManager.getScreenManager().getCurrentActivity()!=null
				    							&& (msg.getSender()==LhbApplication.this.getChartingUserId() && msg.getMsgType()==0 || msg.getFamilyId()==LhbApplication.this.getChartingUserId() && msg.getMsgType()==16)
				    							&& ChartingActivity.class.equals(ScreenManager.getScreenManager().getCurrentActivity().getClass())){
				    						msg.setRead(true);
				    						Intent intent = new Intent("add_message");
											intent.putExtra("msg", msg);
											sendBroadcast(intent);
				    					}else{

				    						//此变量用于判断是否已经从本地数据获取过信息数量
				    						if(fetchLocalMessageCount && ("0,6,8,16".contains(String.valueOf(msg.getMsgType())) || msg.getMsgType()==2 || "1,7,9".contains(String.valueOf(msg.getMsgType())))){
				    							int unReadedCount=LhbApplication.getInstance().getUnReadMessageCount();
				    							
				    							// Music messages already marked read do not add to
				    							// the count; all other counted types add one.
				    							if(!"1,7,9".contains(String.valueOf(msg.getMsgType())) || !msg.isRead()){
				    								//未读计数+1
				    								unReadedCount=unReadedCount+1;
				    								msg.setRead(false);
				    							}
				    							
				    	    					LhbApplication.getInstance().setUnReadMessageCount(unReadedCount);
				    						}
				    						
				    					}
				    					refreshMessageRecord = false;
				    				} catch (Exception e) {
				    					LogUtil.e("", "", e);
				    				}
				    			}

				    		}
			    			// The posts come after the whole batch, so one pass posts at most one
			    			// invitation runnable and one music runnable.
			    			if(mLiveInvitedMsg != null && mLiveInvitedMsg.size() > 0){
			    				mHandler.post(mShowLiveInvitationDialog);
			    			}
			    			if(hasMusicMsg){
			    				mHandler.post(mShowMusicGiftDialog);
			    			}
			    			// Vibrates for 300 ms once per batch when enabled.
			    			if(needVibrator && isVibrator){
			    				Vibrator vibrator= (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);//震动
		    					vibrator.vibrate(300);
			    			}
			    			if(unReadMessage.size()>0){
			    				LhbApplication.getInstance().getDatabaseInterface().logYouLinReceivedMessage(unReadMessage);
			    				Intent intent = new Intent("refresh_message");
			    				sendBroadcast(intent);
			    			}
			    			try {
			    				// The first pass with unread messages takes the total from the
			    				// database instead of counting. The flag is set afterwards in
			    				// either case.
			    				if(!LhbApplication.this.fetchLocalMessageCount && unReadMessage.size()>0){
			    					int unReadMessageCount = LhbApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
				    					LhbApplication.getInstance().setUnReadMessageCount(unReadMessageCount);
				    					
				    					Intent intent = new Intent("refresh_message");
				    					sendBroadcast(intent);
			    				}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}finally{
								LhbApplication.this.fetchLocalMessageCount = true;
							}
							
							// The unread batch is cleared after it was written, ready for the next
							// pass.
							unReadMessage.clear();
						}
					}
					LhbApplication.this.fetchLocalMessageCount = true;
					Thread.sleep(2000);
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
					try {
						Thread.sleep(2000);
					} catch (Exception e2) {
						LogUtil.e(getClass().getName(), "", e2);
					}
				}catch(OutOfMemoryError e){
					// Out-of-memory errors are caught as well, so the loop keeps running after
					// requesting a collection and sleeping.
					System.gc();
					LogUtil.e(getClass().getName(), "", e);
					try {
						Thread.sleep(2000);
					} catch (Exception e2) {
						LogUtil.e(getClass().getName(), "", e2);
					}
				}
			}
		}
	};
	/**
	 * Runs 20 seconds after TimeoutDetect. It stops if the user paused, a different track is
	 * selected or playback started; otherwise it posts mTimeout so onBufferingTimeout runs on the
	 * main thread.
	 */
	class TimeoutDetectTimerTask extends TimerTask{

		@Override
		public void run() {
			try {
				LogUtil.d(getClass().getName(), "超时检测开启!");
				if(LhbApplication.getInstance().isUserPaused()){
					LogUtil.d(getClass().getName(), "超时检测isUserPaused!");
					return;
				}
				if(timeoutTrackId != LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId()){
					LogUtil.d(getClass().getName(), "超时检测线程关闭1!");
					return;
				}
				if (!LhbApplication.getInstance().getPlayerEngineInterface().isPlaying())
				{
					LogUtil.d(getClass().getName(), "缓冲超时!");
					//关闭缓冲动画
					LhbApplication.this.hideBuffProgressBar();
					mHandler.post(mTimeout);
					return;
				}
			} catch (Exception e) {
			}
			
		}
		
	}

}
