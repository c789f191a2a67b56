package com.lanvaro;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lanvaro.audio.IAudioStreamDelegate;
import com.lanvaro.component.IHeadsetStateListener;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.LiveClient;
import com.lanvaro.model.Location;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.service.PlayerService;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MD5HashUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenPowerManager;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

public class LhbApplication extends Application {
	public class MyLocationChangedListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location is ignored and the last known coordinates are kept.
			if (location != null) {
				mLocation.setLongitude(Double.parseDouble(""
						+ location.getLongitude()));
				mLocation.setLatitude(Double.parseDouble(""
						+ location.getLatitude()));
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
			if (location != null) {
				mLocation.setLongitude(Double.parseDouble(""
						+ location.getLongitude()));
				mLocation.setLatitude(Double.parseDouble(""
						+ location.getLatitude()));
			}
		}

	}

	
	private static LhbApplication instance;

	private SystemProperties mProperties;

	private String mImsi;

	private LocationClient mLocClient;

	private boolean hidePlayingBar = true;
	
	private ArrayList<RadioInfo> fistPageData=null;
	
	private ArrayList<RadioInfo> mPersonalRadioList;
	
	private int displayHeigth;
	private int displayWidth;

	private ILiveEngine liveClient = null;

	private Timer mTimer;

	private Map<Integer, PlayListItem> addFavoriteDBCache;
	private Map<Integer, PlayListItem> removeFavoriteDBCache;
	private Map<Integer, ArrayList<PlayListItem>> addLabeDBCache;
	private Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache;
	
	private int newActionCount = 0;

	private byte liveStatus = 0;

	private String rank_params;
	private MessageParser mParser;

	private ArrayList<com.lanvaro.model.Message> mMessages;

	private ArrayList<com.lanvaro.model.Message> unReadMessage;
	private ArrayList<com.lanvaro.model.Message> mSendMusicMsg;
	private ArrayList<com.lanvaro.model.Message> mLiveInvitedMsg;
	private ArrayList<com.lanvaro.model.Message> mLocalMessages;
	private ArrayList<com.lanvaro.model.Message> mDialogMessages;

	private Thread messageThread = null;

	private Thread importOldMessageThread = null;

	private boolean shouldLogin;

	private RadioInfo mDefaultRadio;

	private boolean isPlayingVoice = false;

	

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
	
	private AudioManager am;

	/**
	 * Returns 0 if the audio service cannot be read.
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

	/**
	 * Returns 0 if the audio service cannot be read.
	 */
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
	
	public boolean isActivated()
	{
		boolean bRet=false;
		try
		{
	        ActivityManager activityManager = 
	              (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	        // Checks the top two running tasks for this package. Any failure reports false.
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
	 * Created lazily. The returned object is the one the location listener updates in place, so
	 * callers see later fixes without asking again.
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

	private Location mLocation;
	private boolean isVibrator;
	
	private int mBufferErrTimes;

	private HashMap<String, String> emotionMap;

	private ScreenPowerManager screenPowerManaer;
	
	private Timer mDataRefreshTimer;
	
	private DataRefreshTimerTask mDataRefreshTask;
	
	public String getServer() {
		
		// Returns "" until the properties are set.
		return mProperties == null ? "" : mProperties.getApiUrl();
	}
	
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
	 * Hashes the upper-cased input with MD5 and renders it as 32 upper-case hex characters, two
	 * per byte. For example, byte 0xAB gives 171, whose high nibble 10 becomes 'A' and low nibble
	 * 11 becomes 'B'. Any failure returns null.
	 */
	private String getMd5AsIMSI(String aImsi) {
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] digest = md.digest(aImsi.toUpperCase().getBytes("utf8"));

			int len = digest.length;

			StringBuilder sb = new StringBuilder(len + 2);

			for (int i = 0; i < len; i++) {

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
		// Reached whenever no MAC could be read. A stored value of "null", in any case, counts as
		// empty.
		String s = LhbApplication.getInstance().getDatabaseInterface()
				.queryStringSetting("IMSI");
		if (s == null || s.length() == 0
				|| s.compareToIgnoreCase("null") == 0) {
			UUID deviceUuid;
			Random r = new Random();
			// Falls back to a random UUID seeded with the current time. It is stored under "IMSI"
			// so that later runs reuse the same id instead of making a new one.
			deviceUuid = new UUID(System.currentTimeMillis(), r.nextLong());
			s = "AN-" + deviceUuid.toString();
			LhbApplication
					.getInstance()
					.getDatabaseInterface()
					.addSetting("IMSI", s);

		}
		return s;
	}

	public synchronized String getRingImsi() {
		String retStr = "";
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {

			// Only a subscriber id longer than 10 characters counts. Otherwise the result is "".
			if ((tm.getSubscriberId() != null)
					&& (tm.getSubscriberId().length() > 10)) {
				retStr = MD5HashUtil.hashCode(tm.getSubscriberId());
			}
		} catch (Exception ex) {
		}
		return retStr;
	}

	public synchronized String getSimSerialNumber() {
		String retStr = "";
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {

			// Requires the same subscriber-id check as getRingImsi, but hashes the SIM serial
			// number instead.
			if ((tm.getSubscriberId() != null)
					&& (tm.getSubscriberId().length() > 10)) {
				retStr = MD5HashUtil.hashCode(tm.getSimSerialNumber());
			}
		} catch (Exception ex) {
		}
		return retStr;
	}

	public synchronized String getMAC() {
		String retStr = "";

		try {
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Returns "" if Wi-Fi or the MAC cannot be read.
			retStr = MD5HashUtil.hashCode(info.getMacAddress());
		} catch (Exception ex) {
		}
		return retStr;
	}

	/**
	 * The result is cached after the first call. The prefix shows which source won: "D-" is the
	 * device id, "B-" is ro.serialno, "A-" is the MAC, and "AN-" is the stored or random UUID. The
	 * method is synchronized so two callers cannot compute the id at the same time.
	 */
	public synchronized String getImsi() {
		if (mImsi != null) {
			return mImsi;
		}
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String imsi = tm.getDeviceId();
			if (imsi == null || imsi.length() == 0
					|| imsi.compareToIgnoreCase("null") == 0) {
				try {
					@SuppressWarnings("rawtypes")
					Class myCls = Class.forName("android.os.SystemProperties");

					Class[] argsCls = new Class[2];
					argsCls[0] = String.class;
					argsCls[1] = String.class;

					Method method = myCls.getMethod("get", argsCls);

					Object[] args = new Object[2];
					args[0] = new String("ro.serialno");
					args[1] = "";

					// The serial number is read through reflection on the static get(key,
					// default). The receiver passed to invoke is ignored for a static method.
					String ret = (String) method.invoke(myCls, args);
					if (ret != null && ret.length() > 0) {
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

		mImsi = imsi;

		return imsi;
	}

	public static LhbApplication getInstance() {
		return instance;
	}

	class ImportOldMessageThread implements Runnable {

		@Override
		public void run() {

			try {
				// Background priority keeps the import from competing with the UI thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

			getDatabaseInterface().importOldMessageRecord();

		}
	}
	
	class UpdateOldMessageOfDJ implements Runnable{

		@Override
		public void run() {
			getDatabaseInterface().updateDJMessageUserId();
			
		}
		
	}

	/**
	 * Returns the existing client if one exists, so only one live engine is alive at a time.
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
	 * Only ends the live session whose id matches the current one. Shared live state is cleared
	 * before the client is nulled, and after that isLiving() returns false.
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

	public synchronized boolean isOriDJLiving() {
		// True when the current live id is the DJ's own live id.
		return (isLiving() && liveClient.getLiveId() == liveClient.getDjLiveId());
	}

	public synchronized boolean isDJLiving() {
		return (isLiving() && liveClient.isActAsDJ());
	}
	
	public HashMap<String, String> getEmotionMap() {
		return emotionMap;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	
		// Set first because later steps, such as the id fallback, call getInstance().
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

			// Pairs EMOTION_TEXT[i] with EMOTION_RES[i] as an img tag. If that pairing throws, the
			// entries added so far are kept.
			for (int i = 0; i < LhbConstant.EMOTION_TEXT.length; i++) {
				emotionMap.put(LhbConstant.EMOTION_TEXT[i],
						"<img src=\"" + LhbConstant.EMOTION_RES[i] + "\"/>");
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

		try {
			// Must exist before the listener is registered, because the listener writes into it
			// without a null check.
			if (mLocation == null) {
				mLocation = new Location();
			}
			// 定位服务功能
			mLocClient = new LocationClient(this);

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
		
			// The import of old message records runs only while the "message_record" setting is
			// false.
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
			
			
			// The query thread is created here but not started here.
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
		// isVibrator becomes true only when the setting is true. Otherwise it keeps its default.
		if (isVibratorStop) {
			this.isVibrator = true;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("liveInvitationDialogDismiss");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		this.registerReceiver(mReceiver, filter);
		
		IHeadsetStateListener mHeadsetListener = new IHeadsetStateListener() {

			@Override
			public void onPlugIn() {

			}

			@Override
			public void onPlugOut() {
				// Unplugging the headset pauses the DJ live stream, the music player and the voice
				// player.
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

	public void pauseLive() {
		try {
			if (isLiving()) {
				// Only a DJ live session is paused and announced. A listener-only session is left
				// running.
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

	public IAudioStreamDelegate audioDelegate = new IAudioStreamDelegate() {

		@Override
		public PlayListItem getNextItem4Streaming() {

			PlayListItem item = null;

			// Advances the DJ playlist and returns the newly selected track. Returns null when not
			// live as DJ.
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

	public void onExternalStorageEject() {
		try {
			
			// Playback stops before downloads are cancelled and activities finished.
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
	
	public void onSDReadWriteError() {
		try {
			
			if(getPlayerEngineInterface()!=null)
				getPlayerEngineInterface().pause();
		
			// Same teardown as an eject, but the error is also reported. Exceptions are swallowed
			// without logging.
			getDownloadInterface().cancelAll();
			getDownloadInterface().cancelAllInstance();
			getInstance().finishActivity();
			Intent intent=new Intent("sd_error");
			sendBroadcast(intent);
			getInstance().reportUserAction("onSDReadWriteError", "", "");
		} catch (Exception e) {
		}
	}
	
	/**
	 * The timer is created only once and is a daemon timer. Its first run comes after one full
	 * interval.
	 */
	public void startDataRefreshTimer() {
		try {
			if (mDataRefreshTimer == null) {
	     		mDataRefreshTimer =new Timer(true);
				mDataRefreshTask = new DataRefreshTimerTask();	
				// Default period of 60000 ms, used unless both refresh times in the properties are
				// positive.
				int interval =60000;
     		    if(mProperties!=null&&mProperties.getYoulinadvRefreshtime()>0&&mProperties.getFirstpageRegreshtime()>0)
     		    {
     		    	// The refresh times are in seconds. For example, 30 and 300 give an interval
     		    	// of 30000 ms and timerTimes 300/30 = 10. The division is integer, so a
     		    	// first-page time below the other time gives 0.
     		    	interval = mProperties.getYoulinadvRefreshtime()*1000;
     		    	timerTimes=mProperties.getFirstpageRegreshtime()/mProperties.getYoulinadvRefreshtime();
     		    	
     		    }
	
	     		mDataRefreshTimer.scheduleAtFixedRate(mDataRefreshTask, interval, interval);      			
			}
		} catch (Exception e) {
			LogUtil.e("","",e);
		}
	}
	
    /**
     * Default tick ratio, kept when the properties do not supply both refresh times.
     */
    int timerTimes=30;


}
