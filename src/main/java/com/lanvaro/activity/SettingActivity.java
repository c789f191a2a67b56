/*
 * Shows the app's settings screen and turns each change into stored state and side effects.
 * onCreate loads saved values from the settings database and the shared preferences held by
 * WelcomeActivity into the preference widgets, then registers this activity as change and click
 * listener. onPreferenceChange branches on the preference key: it writes the setting, then may
 * broadcast a shake start or stop, schedule auto-start or auto-stop alarms through AlarmReceiver,
 * take or drop a screen wake lock, or call the user API on a background thread. Returning false
 * from it rejects the new value, so the widget keeps its old state.
 */
package com.lanvaro.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.db.IDatabase;
import com.lanvaro.util.AlarmReceiver;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.Calendar;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	EditTextPreference autoStopTime;
	EditTextPreference versionSetting;
	CheckBoxPreference msgVibratorSetting;
	CheckBoxPreference locationSetting;
	CheckBoxPreference dynamicSetting;
	CheckBoxPreference serverSetting;
	CheckBoxPreference screenLightSetting;
	ListPreference musicSource;
	ListPreference cacheSize;
	private String errDesc;
	Handler mHandler;
	/**
	 * Held in a field so that onStop and the screen-light branch can release the same lock that
	 * onCreate or that branch acquired.
	 */
	PowerManager.WakeLock wakeLock;
	Runnable mNicknameModifyFail = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(SettingActivity.this, errDesc, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mMobileNumModifyFail = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(SettingActivity.this, errDesc, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.setting);
		this.mHandler = new Handler();
		ScreenManager.getScreenManager().setCurrentActivity(this);
		ScreenManager.getActivities().add(this);
		// Get the custom preference
		cacheSize = (ListPreference) findPreference( "buffer_cleaning_setting" );
		serverSetting = (CheckBoxPreference) findPreference("server_setting");
		autoStopTime = (EditTextPreference) findPreference("auto_stop_setting");	
		versionSetting = (EditTextPreference) findPreference("version_setting");
		musicSource = (ListPreference) findPreference("music_source_setting");
		screenLightSetting = (CheckBoxPreference) findPreference("screen_light_setting");
		msgVibratorSetting = (CheckBoxPreference) findPreference("message_vibrator_setting");
		locationSetting = (CheckBoxPreference) findPreference( "location_setting" );
		dynamicSetting = (CheckBoxPreference) findPreference("dynamic_setting");
		try {
			// Re-takes the wake lock on entry when keep-screen-on is saved, since onStop drops it
			// each time the screen is left.
			if (LhbApplication.getInstance().isKeepScreenLight()) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				this.wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
			}
			Integer i = getDb().queryIntSetting("cache_size");
			String size = String.valueOf(i);
			cacheSize.setValue(size);
			serverSetting.setChecked(getDb().queryBooleanSetting("server_setting"));
			autoStopTime.setDefaultValue(0);
			// Defaults to 2 when nothing is saved; only the value 1 selects the online-music
			// summary, and any other value shows the local one.
			int source = WelcomeActivity.sp.getInt("music_source_setting", 2);
			if(source == 1){
				musicSource.setSummary("在线音乐");
			}else {
				musicSource.setSummary("本地音乐");
			}
			// This one device model is forced off and disabled, so its stored flag is never shown
			// as on.
			if ("D530".equals(Build.MODEL)) {
				screenLightSetting.setChecked(false);
				screenLightSetting.setEnabled(false);
				screenLightSetting.setSummaryOff("此型号手机不支持设置屏幕常亮");
			} else {
				screenLightSetting.setChecked(LhbApplication.getInstance().isKeepScreenLight());
			} 
			if(getDb().queryBooleanSetting("message_vibrator_setting")){
				msgVibratorSetting.setChecked(true);
			}
			if(getDb().queryBooleanSetting("location_setting")){
				locationSetting.setChecked(true);
			}else {
				locationSetting.setChecked(false);
			}
			if(getDb().queryBooleanSetting("dynamic_notice_setting")){
				dynamicSetting.setChecked(true);
			}else {
				dynamicSetting.setChecked(false);
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(),"", e);
		}
		// Version strings without "_t" lock the server checkbox on and disabled, so users of those
		// builds cannot change it.
		if(!(LhbApplication.getInstance().getVersion().contains("_t"))){
			serverSetting.setChecked(true);
			serverSetting.setEnabled(false);
		}
		cacheSize.setOnPreferenceChangeListener(this);
		cacheSize.setOnPreferenceClickListener(this);		
		serverSetting.setOnPreferenceChangeListener(this);
		serverSetting.setOnPreferenceClickListener(this);		
		autoStopTime.setOnPreferenceChangeListener(this);
		autoStopTime.setOnPreferenceClickListener(this);
		versionSetting.setEnabled(false);
		// The "-LAB" suffix appears only when the version contains "_t" and server_setting is
		// stored as false, e.g. a "_t" build with the box cleared shows the version followed by
		// "-LAB".
		boolean isTest = LhbApplication.getInstance().getVersion().contains("_t") && ! LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("server_setting") ;
		String s = isTest?"-LAB":"";
		
		versionSetting.setSummary(LhbApplication.getInstance().getVersion()+s);
		musicSource.setOnPreferenceChangeListener(this);
		musicSource.setOnPreferenceClickListener(this);
		screenLightSetting.setOnPreferenceChangeListener(this);
		screenLightSetting.setOnPreferenceClickListener(this);
		msgVibratorSetting.setOnPreferenceChangeListener(this);
		msgVibratorSetting.setOnPreferenceClickListener(this);
		locationSetting.setOnPreferenceChangeListener(this);
		dynamicSetting.setOnPreferenceChangeListener(this);
		// Each of these keys must exist in the settings resource, otherwise findPreference returns
		// null and onCreate throws here.
		for (String key : new String[] {"auto_start_setting", "auto_start_time", "auto_start_repeat", "shake_detect_setting", "auto_download_image_setting"}) {
			findPreference(key).setOnPreferenceChangeListener(this);
		}
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			// Checkbox values arrive as "true" or "false" and are never empty, so this check only
			// rejects blank text or list entries; Boolean.valueOf below yields true only for
			// "true", ignoring case.
			if (newValue.toString().trim().length() == 0
					&& !preference.getKey().equals("mobilenum_setting")) {
				Toast.makeText(this, "输入值有误！", Toast.LENGTH_SHORT).show();
				return false;
			} else if (preference.getKey().equals("shake_detect_setting")) {
				getDb()
						.addSetting("shake_detect",
								Boolean.valueOf(newValue.toString()));
				if (Boolean.valueOf(newValue.toString())) {
					Intent intent = new Intent("start_shake_dect");
					sendBroadcast(intent);
				} else {
					Intent intent = new Intent("stop_shake_dect");
					sendBroadcast(intent);
				}
			} else if (preference.getKey().equals("buffer_cleaning_setting")) {
				// A non-numeric value throws here. The outer catch logs it and the method returns
				// false.
				getDb().addSetting("cache_size", Integer.valueOf(newValue.toString()));
			} else if (preference.getKey().equals("server_setting")) {
				getDb().addSetting("server_setting", Boolean.valueOf(newValue.toString()));
			}else if (preference.getKey().equals("message_vibrator_setting")) {
				getDb().addSetting("message_vibrator_setting", Boolean.valueOf(newValue.toString()));
				LhbApplication.getInstance().setVibrator(Boolean.valueOf(newValue.toString()));
			}else if (preference.getKey().equals("location_setting")) {
				getDb().addSetting("location_setting", Boolean.valueOf(newValue.toString()));
				setLockLocation();
			}else if (preference.getKey().equals("auto_download_image_setting")) {
				getDb().addSetting("auto_download_image_setting", Boolean.valueOf(newValue.toString()));
			}else if (preference.getKey().equals("auto_start_setting")) {
				getDb().addSetting("auto_start_setting", Boolean.valueOf(newValue.toString()));
			} else if(preference.getKey().equals("auto_start_repeat")){
				getDb().addSetting("auto_start_repeat", Boolean.valueOf(newValue.toString()));
				if(!getDb().queryBooleanSetting("auto_start_setting")){
					return true;
				}
				Intent intent = new Intent(this, AlarmReceiver.class);
				intent.setAction("auto_start");
				// Same target class, action and request code 0 each time, so AlarmManager treats
				// it as the same alarm and a new set replaces the earlier one instead of adding
				// another.
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				long time = getDb().queryLongSetting("autostart_time");
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				// Repeat turned off: a one-shot RTC alarm at the stored auto-start time, rebuilt
				// with its seconds zeroed.
				if(!Boolean.valueOf(newValue.toString())){
					int year = calendar.getTime().getYear()+1900;
					int month = calendar.getTime().getMonth();
					int date = calendar.getTime().getDate();
					int hour = calendar.getTime().getHours();
					int minute = calendar.getTime().getMinutes();
					calendar.set(year, month, date, hour, minute, 0);
					AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
					LogUtil.d(getClass().getName(), "Alarm Service Started: wait to " + calendar.getTime().toString());
				}else {
					// Repeat turned on: the wall-clock target is converted to the elapsed-realtime
					// base by adding its distance from now, e.g. a target two hours ahead gives
					// elapsedRealtime() + 7,200,000 ms, then it repeats daily.
					long firstTime = SystemClock.elapsedRealtime();
					long timeToLife = calendar.getTimeInMillis()-System.currentTimeMillis();
					firstTime += timeToLife;
					AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, sender);
					LogUtil.d(getClass().getName(), "Alarm Service Started: wait to " + calendar.getTime().toString());
				}
			}else if(preference.getKey().equals("auto_start_time")){
				// Resolves to the next occurrence of the given hour and minute: today, or tomorrow
				// if that time has already passed.
				Calendar calendar = parseCalendar(newValue.toString());
				// Example: entering "07:30" at 08:00 gives today 07:30, which has passed, so the
				// alarm moves to 07:30 tomorrow; an input with no colon throws in parseCalendar
				// and the change is rejected.
				if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				getDb().addSetting("autostart_time", calendar.getTimeInMillis());
				// The time is saved even when auto-start is off, so turning repeat on later reads
				// this value.
				if (!getDb().queryBooleanSetting("auto_start_setting")) {
					return true;
				}
				Intent intent = new Intent(this, AlarmReceiver.class);
				intent.setAction("auto_start");
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				if (!getDb().queryBooleanSetting("auto_start_repeat")) {
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
					LogUtil.d(getClass().getName(), "Alarm Service Started: wait to "+ calendar.getTime().toString());
				} else {
					long firstTime = SystemClock.elapsedRealtime();
					long timeToLife = calendar.getTimeInMillis() - System.currentTimeMillis();
					firstTime += timeToLife;
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime, AlarmManager.INTERVAL_DAY, sender);
					LogUtil.d(getClass().getName(), "Alarm Service Started: wait to "+ calendar.getTime().toString());
				}
			}
			else if (preference.getKey().equals("auto_stop_setting")){
				Intent intent = new Intent(this, AlarmReceiver.class);
				intent.setAction("auto_stop");
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				
				// Seconds are zeroed before adding, so "15" entered at 10:42:37 schedules the stop
				// for 10:57:00; the time is also stored for onPreferenceClick to show later.
				calendar.set(Calendar.SECOND, 0);
				try {
					calendar.add(Calendar.MINUTE, Integer.valueOf(newValue.toString()));
				} catch (Exception e) {
					Toast.makeText(this, "数字格式不正确", Toast.LENGTH_SHORT).show();
					return false;
				}
				LhbApplication.getInstance().getDatabaseInterface().addSetting("autostop_time", calendar.getTimeInMillis());
				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
				LogUtil.d(getClass().getName(), "Alarm Service Started: wait to " + calendar.getTime().toString());
			}
			else if (preference.getKey().equals("music_source_setting")){
				// Stored in shared preferences, not in the database, because onCreate reads this
				// key from WelcomeActivity.sp.
				WelcomeActivity.spEditor.putInt("music_source_setting", Integer.valueOf(newValue.toString()));
				WelcomeActivity.spEditor.commit();
				if(1 == Integer.valueOf(newValue.toString())){
					musicSource.setSummary("在线音乐");
				}else {
					musicSource.setSummary("本地音乐");
				}
			}
			else if (preference.getKey().equals("screen_light_setting")){
				WelcomeActivity.spEditor.putBoolean("screen_light_setting", Boolean.valueOf(newValue.toString()));
				WelcomeActivity.spEditor.commit();
				// The application flag is updated alongside the stored value so onCreate reads the
				// same state next time; the lock itself is taken or dropped at once.
				LhbApplication.getInstance().setKeepScreenLight(Boolean.valueOf(newValue.toString()));
				if (Boolean.valueOf(newValue.toString())) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					this.wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
				} else {
					this.wakeLock = ScreenManager.releaseWakeLock(wakeLock);
				}
			}else if(preference.getKey().equals("dynamic_setting")){
				getDb().addSetting("dynamic_notice_setting", Boolean.valueOf(newValue.toString()));
			}
			
		} catch (Exception e) {
			LogUtil.e("", "", e);
			return false;
		}
		// Reached only when no exception was caught, so the new value is accepted once stored.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.wakeLock = ScreenManager.releaseWakeLock(wakeLock);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("auto_stop_setting")){
			long stopTime = LhbApplication.getInstance().getDatabaseInterface().queryLongSetting("autostop_time");
			if(stopTime != 0){
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(stopTime);
				if(calendar.getTimeInMillis() > System.currentTimeMillis()){
					// remaining minutes until the auto stop
					long time = (calendar.getTimeInMillis() - System.currentTimeMillis())/(1000*60);
					autoStopTime.setText(time+"");
				}
			}
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		try {
			ScreenManager.getActivities().remove(this);
			LhbApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	
	/**
	 * Expects "hour:minute" and returns that time today with seconds zeroed, e.g. "7:05" becomes
	 * 07:05:00 today. The year gets 1900 added and the month stays zero-based, matching what
	 * Calendar.set takes; a missing part or a non-number throws.
	 */
	public Calendar parseCalendar(String time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		String[] s = time.split(":");
		
		int year = calendar.getTime().getYear()+1900;
		int month = calendar.getTime().getMonth();
		int date = calendar.getTime().getDate();
		int hour = Integer.parseInt(s[0]);
		int minute = Integer.parseInt(s[1]);
		calendar.set(year, month, date, hour, minute, 0);
		return calendar;
	}
	/**
	 * Each call fetches the database interface from the application instance afresh; nothing is
	 * cached in this activity.
	 */
	public IDatabase getDb(){
		return LhbApplication.getInstance().getDatabaseInterface();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	private String errorMsg = null;
	private int lf = 0;
	/**
	 * The network call runs on its own thread; the toast and any rollback are posted through
	 * mHandler so they run on the UI thread, which requires onCreate to have created the handler.
	 */
	public void setLockLocation() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				boolean isSuccess = false;
				String msg = null;
				int sentLf = 0;
				try {
					msg = "";
					// the value just stored: the box itself changes only after onPreferenceChange returns
					if(getDb().queryBooleanSetting("location_setting")){
						sentLf = 1;
					}else {
						sentLf = 0;
					}
					// True only when the server accepted the new flag; an IOException,
					// LhbException or any other failure leaves isSuccess false and picks the
					// message to show.
					isSuccess = LhbApplication.getInstance().getUserApi().settingLocation(sentLf);
					if(isSuccess){
						msg = "设置成功！";
					}
				} catch (IOException e) {
					msg = "网络不给力，请稍后再试！";

				} catch (LhbException e) {
					msg = e.getDesc();
				} catch (Exception e) {
					msg = "未知错误";
				}finally{
					final String shownMsg = msg;
					final int sentFlag = sentLf;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showMessage(SettingActivity.this, shownMsg);
						}
					});
					// On failure the box and the stored value are set to the opposite of the flag
					// that was sent, undoing the change the user just made.
					if(!isSuccess){
						// revert the checkbox and the stored value on failure
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(sentFlag == 0){
									locationSetting.setChecked(true);
									getDb().addSetting("location_setting", true);
								}else {
									locationSetting.setChecked(false);
									getDb().addSetting("location_setting", false);
								}
							}
						});
					}
				}
			}

		};
		thread.start();
	}
	
	Runnable errorRunnable = new Runnable() {
		@Override
		public void run() {
			ToastUtil.showMessage(SettingActivity.this, errorMsg);
		}
	};

}
