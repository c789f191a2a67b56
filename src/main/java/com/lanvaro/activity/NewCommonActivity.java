/*
 * Acts as a base Android activity: a subclass calls the protected three-argument onCreate to
 * inflate its own layout into a shared container, optionally add a flashing player-bar handle, and
 * listen for app-wide broadcasts. onCreate restores two flags, builds the views, caches the
 * display size, registers mReceiver, then starts the handle timer and wires the handle's click. A
 * java.util.Timer task checks the player once a second and posts icon swaps to mHandler, stopping
 * itself once neither music nor a live session is running. The lifecycle overrides keep
 * ScreenManager's activity lists and the live engine's screen-power report in step, and onDestroy
 * undoes the registrations made in onCreate.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.SwipeLinearLayout;
import com.lanvaro.dialog.ReceiveSongDialog;
import com.lanvaro.live.message.ControlReq;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ScreenPowerManager;
import com.lanvaro.util.ToastUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most fields are set inside the three-argument onCreate, so a subclass must call it before
 * relying on mInstance, mInflater or the receiver.
 */
public class NewCommonActivity extends FragmentActivity {

	/**
	 * Set by initViews; subclasses can use it after onCreate returns true.
	 */
	protected LayoutInflater mInflater;

	private RelativeLayout rl_container;
	private View vHandle;
	/**
	 * The activity handed in by the subclass; it serves as the context for intents and dialogs and
	 * as the entry in ScreenManager's lists.
	 */
	private Activity mInstance;
	/**
	 * Restored from the saved bundle under the key "hideTabBar"; when true, onCreate hides
	 * commonnavigationbar.
	 */
	private boolean hideTabBar = true;
	// playbar
	private boolean hasPlayerBar = false;
	private ImageView iv_handleIcon;
	
	/**
	 * Handle height in pixels, read from the nowplayingicon_height dimension when the player bar
	 * is built.
	 */
	private int height;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * the Timer thread can touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * handleTimer and handleTask are read and changed under this activity's monitor; both are null
	 * while no flashing is scheduled.
	 */
	private Timer handleTimer;
	private HandleTask handleTask;
	/**
	 * Text shown by excepRunnable.
	 */
	private String excep = "";
	/**
	 * Flash parity for mFlashHandler; it only ever holds 0 or 1 after each update.
	 */
	private long counter = 0;

	private View contentView;

	/**
	 * Platform short animation duration in milliseconds, shared by the two swipe animations.
	 */
	private long animationTime;
	private LinearLayout commonnavigationbar;

	private Dialog loginDialog;
	private Dialog liveWarningDialog;
	/**
	 * Key under which this activity was added to the navigation map; stays null when the layout
	 * has no iv_back view.
	 */
	private Integer navigationKey;

	/**
	 * Returns false if the layout cannot be inflated, and then the receiver is not registered and
	 * the timer is not started. The instance must already hold views with ids commonnavigationbar
	 * and container, otherwise the lookups below yield null and the visibility call throws outside
	 * any catch.
	 */
	protected boolean onCreate(Bundle savedInstanceState, Activity instance,
			int layoutId) {
		super.onCreate(savedInstanceState);
		mInstance = instance;
		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Both flags are restored before use, since the tab bar visibility and initViews depend on
		// them.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("hideTabBar")) {
				hideTabBar = savedInstanceState.getBoolean("hideTabBar");
			}
			
			if (savedInstanceState.containsKey("hasPlayerBar")) {
				hasPlayerBar = savedInstanceState.getBoolean("hasPlayerBar");
			}
		}

		commonnavigationbar = (LinearLayout) instance
				.findViewById(R.id.commonnavigationbar);
		if (hideTabBar) {
			commonnavigationbar.setVisibility(View.GONE);
		} else {
			commonnavigationbar.setVisibility(View.VISIBLE);
		}

		animationTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		rl_container = (RelativeLayout) instance.findViewById(R.id.container);

		// On a first OutOfMemoryError the heap is collected and inflation retried once; a second
		// OutOfMemoryError, or any Exception at either stage, ends with false.
		try {
			initViews(layoutId);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				Runtime.getRuntime().gc();
				initViews(layoutId);
			} catch (Exception ex) {
				LogUtil.d(this.getClass().getName(), "", ex);
				return false;
			} catch (OutOfMemoryError ex) {
				try {
					System.gc();
					Runtime.getRuntime().gc();
					return false;
				} catch (Exception ex1) {
					LogUtil.d(this.getClass().getName(), "", ex1);
					return false;
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			return false;
		}

		// The display size is cached once for the whole app; a width of 0 means it has not been
		// recorded yet.
		if (LhbApplication.getInstance().getDisplayWidth() == 0) {
			Display display = mInstance.getWindowManager().getDefaultDisplay();
			LhbApplication.getInstance().setDisplayHeight(display.getHeight());
			LhbApplication.getInstance().setDisplayWidth(display.getWidth());
		}

		// Only some of these actions have a branch in mReceiver; the rest arrive and match
		// nothing.
		IntentFilter flushFilter = new IntentFilter("flush_player");
		flushFilter.addAction("flush_player_with_button");
		flushFilter.addAction("show_progressbar");
		flushFilter.addAction("hide_progressbar");
		flushFilter.addAction("network_fail");
		flushFilter.addAction("network_fail_simple");
		flushFilter.addAction("network_fail_3times");
		flushFilter.addAction("sd_eject");
		flushFilter.addAction("sd_error");
		flushFilter.addAction("show_musicgift");
		flushFilter.addAction("refresh_message");
		flushFilter.addAction("refresh_action_count");
		flushFilter.addAction("show_message_dialog");
		flushFilter.addAction("quit");
		flushFilter.addAction("refresh_player_bar");
		flushFilter.addAction("change_to_pause_btn");
		flushFilter.addAction("show_loginrequest");

		// Where the platform allows it, only this app's own broadcasts reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mReceiver, flushFilter, RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mReceiver, flushFilter);
		}

		LhbApplication.getInstance().showMessageDialog();
		
		// startHandleTask also checks whether music or a live session is running, so this only
		// arms the timer when there is something to flash for.
		if (hasPlayerBar) {
			startHandleTask();
		}
		// Must follow initViews, which creates iv_handleIcon when there is a player bar.
		viewAction();
		return true;
	}

	/**
	 * Inflating with a null parent discards the layout root's own layout_ attributes, so the view
	 * takes the container's default parameters when added below.
	 */
	private void initViews(int layoutId) {
		mInflater = (LayoutInflater) mInstance
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = mInflater.inflate(layoutId, null);
		// Only layouts that have an iv_back view get a back icon, a click handler and a navigation
		// map entry.
		ImageView homeView = (ImageView) contentView.findViewById(R.id.iv_back);
		if (homeView != null) {
			final int toMainHome = LhbApplication.getInstance()
					.getNavigationKey();
			// the navigation key picks the icon of the back button
			if (toMainHome == 1001) {
				homeView.setImageResource(R.drawable.topbar_navigation_mine_btn);
			} else if (LhbApplication.getInstance().getNavigationKey() == 1002) {
				homeView.setImageResource(R.drawable.topbar_navigation_rank_btn);
			} else if (toMainHome == 1003) {
				homeView.setImageResource(R.drawable.topbar_navigation_index_btn);
			} else if (toMainHome == 1004) {
				homeView.setImageResource(R.drawable.topbar_navigation_friend_btn);
			} else if (toMainHome == 1005) {
				homeView.setImageResource(R.drawable.topbar_navigation_more_btn);
			}
			homeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// With more than one navigation activity recorded, the ones for this key
						// are finished through ScreenManager; otherwise, for example with only
						// this one in the map, the home tab of LhbTabActivity is started and this
						// activity finishes.
						if(ScreenManager.navigationActivityMap!=null
								&&ScreenManager.navigationActivityMap.size()>1){
							ScreenManager.finishNavigationActivity(toMainHome);
						}else{
							Intent i = new Intent();
							i.setClass(mInstance, LhbTabActivity.class);
							i.putExtra("canPlay", false);
							i.putExtra("tabType", "homeTab");
							i.putExtra("isClickable", false);
							i.putExtra("hasPlayerBar", true);
							mInstance.startActivity(i);
							finish();
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
			});

			// The key is captured at inflation and kept so onDestroy removes the entry under the
			// same key even if the application's key changes later.
			ScreenManager.addActivityToNavigationMap(toMainHome, mInstance);
			navigationKey = toMainHome;

		}
		// The content is added before the handle, and RelativeLayout draws later children on top,
		// so the handle overlays the content.
		rl_container.addView(contentView);
		// The handle is wrap_content wide, height pixels tall and pinned to the bottom-right
		// corner of the container.
		if (hasPlayerBar) {
			height = (int) getResources().getDimension(
					R.dimen.nowplayingicon_height);
			vHandle = mInflater.inflate(R.layout.playbar_handle_layout, null);
			iv_handleIcon = (ImageView) vHandle
					.findViewById(R.id.iv_handleIcon);
			RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, height);
			handleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			handleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl_container.addView(vHandle, handleParams);
		}
	}
	
	/**
	 * Starts flashing only while music plays or a live session runs, and does nothing while
	 * handleTimer is set, so calls from onResume and refresh_player_bar do not stack timers. The
	 * first tick comes after one second, then one per second.
	 */
	private synchronized void startHandleTask() {
		try {
			if (LhbApplication.getInstance().getPlayerEngineInterface()
					.isPlaying() || LhbApplication.getInstance().isLiving()) {
				if (handleTimer == null) {
					handleTimer = new Timer();
					if(handleTask == null){
						handleTask = new HandleTask();
					}
					handleTimer.schedule(handleTask, 1000, 1000);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}
	
	/**
	 * Clears both fields so the next startHandleTask builds a new timer.
	 */
	private synchronized void cancelHandleTimer() {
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
	
	/**
	 * Runs on the Timer's own thread, so it changes views only by posting to mHandler.
	 */
	class HandleTask extends TimerTask {

		@Override
		public void run() {
			try {
				// Once neither music nor live is running, the icon is reset to its first frame and
				// the timer shuts itself down.
				if (!LhbApplication.getInstance().getPlayerEngineInterface()
						.isPlaying() && !LhbApplication.getInstance().isLiving()) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								iv_handleIcon
										.setImageResource(R.drawable.playbar_handle1);
							} catch (OutOfMemoryError e) {
								LogUtil.d(this.getClass().getName(),
										"", e);
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(),
										"", e);
							}
						}
					});

					synchronized (NewCommonActivity.this) {
						// The identity check ensures that a task started after this one is not
						// torn down by this one.
						if (handleTask == this) {
							handleTimer.cancel();
							handleTimer = null;
							handleTask = null;
						}
					}
					cancel();
				} else {
					mHandler.post(mFlashHandler);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
		
	}

	/**
	 * counter goes 0 to 1, showing handle2, then 1 back to 0, showing handle1, so with one tick
	 * per second the icon switches every second.
	 */
	Runnable mFlashHandler = new Runnable() {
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
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * Slides the layout right to the display width minus rightOffset, so with a 720-pixel width
	 * and an offset of 100 it ends at translationX 620. onClosed runs when the animation ends.
	 */
	private void generateDismissAnimate(final SwipeLinearLayout swipeLayout, int rightOffset) {
		int moveTo = LhbApplication.getInstance().getDisplayWidth() - rightOffset;
		int alpha = 1;
		ViewPropertyAnimator.animate(swipeLayout).translationX(moveTo)
				.alpha(alpha).setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						swipeLayout.onClosed();
					}
				});
	}

	/**
	 * Slides the layout back to its resting position; onOpened fires as soon as the animation
	 * starts.
	 */
	private void generateRevealAnimate(final SwipeLinearLayout swipeLayout) {
		ViewPropertyAnimator.animate(swipeLayout).translationX(0)
				.setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						swipeLayout.onOpened();
					}
				});
	}

	private void viewAction() {
		try {
			// The handle icon exists only when the player bar was built.
			if (iv_handleIcon != null) {
				iv_handleIcon.setOnClickListener(toPlayer_listener);
			}						
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	/**
	 * Pauses if playing; otherwise plays only when a radio is loaded and its playlist is
	 * non-empty, and shows a toast in either other case.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().getPlayerEngineInterface()
						.isPlaying()) {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.pause();
				} else {
					if (LhbApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo() != null) {
						RadioInfo radio = LhbApplication.getInstance()
								.getPlayerEngineInterface().getRadioInfo();
						if (radio.getPlayList() == null
								|| radio.getPlayList().isEmpty()) {			
							Toast.makeText(mInstance, "当前频道还没有歌单",
									Toast.LENGTH_SHORT).show();
						} else {
							LhbApplication.getInstance()
									.getPlayerEngineInterface().play();
						}

					} else {
						ToastUtil.showMessage(mInstance, "亲，您没在听频道哦");
					}

				}

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * Opening the player goes by priority: a DJ live session first, then a live session, then the
	 * loaded radio; with no radio loaded a toast is shown and nothing opens.
	 */
	private View.OnClickListener toPlayer_listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (LhbApplication.getInstance().isDJLiving()) {
				LiveUtil.backToDJLivingActivity(mInstance);
			}else if(LhbApplication.getInstance().isLiving()){
				toNewLivingActivity();
			}else{
				if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() == null){
					ToastUtil.showMessage(mInstance, "亲，您没在听频道哦");
					return;
				}
				
				RadioInfo radio = LhbApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo();
				int type = radio.getType();
				
				// Radio types -101 and 2 open LocalMusicActivity with the title and type; every
				// other type opens LhbPlayerActivity.
				if (type == -101 || type == 2) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("title", radio.getTitle());
					intent.putExtra("type", type);
					intent.setClass(mInstance, LocalMusicActivity.class);
					startActivity(intent);
				} else {	
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The ids are concatenated with "" so they travel as String extras, and the
					// receiving side must read them as strings.
					intent.putExtra("radioId", radio.getRadioId() + "");
					intent.putExtra("creatorId", radio.getCreatorId() + "");
					intent.setClass(mInstance, LhbPlayerActivity.class);
					startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * If the live engine or its info is missing, the exception is logged and no activity starts.
	 */
	private void toNewLivingActivity() {
		try{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("radioId", LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId() + "");
			intent.setClass(mInstance, LhbPlayerActivity.class);
			startActivity(intent);
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Each of the three try blocks catches its own failures, so a failure in one leaves the others
	 * to run and super.onDestroy is still reached.
	 */
	@Override
	public void onDestroy() {
		try {
			// Showing dialogs are dismissed while the window still exists, so they are not left
			// attached to a destroyed activity.
			if (liveWarningDialog != null && liveWarningDialog.isShowing()) {
				liveWarningDialog.dismiss();
			}
			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
			LogUtil.d(this.getClass().getName(), "", ex);
		}
		try {
			cancelHandleTimer();
			unregisterReceiver(mReceiver);
			try {
				ScreenManager.getActivities().remove(mInstance);
				// With no back button there is no stored key, so the application's current key is
				// used instead.
				ScreenManager.removeNavigationMap(navigationKey != null ? navigationKey
						: LhbApplication.getInstance().getNavigationKey(), mInstance);
			} catch (Exception ne) {
				LogUtil.d(this.getClass().getName(), "", ne);
			}

		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			// Releases drawables under the root and content views, then asks the runtime to
			// collect garbage.
			LhbApplication.getInstance().unbindDrawables(
					mInstance.findViewById(R.id.RootView));
			LhbApplication.getInstance().unbindDrawables(contentView);
			System.gc();
			Runtime.getRuntime().gc();
		} catch (Exception e2) {
			LogUtil.e(this.getClass().getName(), "", e2);
			LogUtil.d(this.getClass().getName(), "", e2);
		}

		super.onDestroy();
	}

	/**
	 * Restarts flashing when coming back while music plays, and makes this the current activity
	 * for ScreenManager.
	 */
	@Override
	protected void onResume() {
		if (hasPlayerBar) {
			startHandleTask();
		}

		ScreenManager.getScreenManager().setCurrentActivity(mInstance);
		ScreenManager.getActivities().add(mInstance);
		
		try {
			// isActive is set by onStop when the app leaves the foreground; the live engine is
			// told "0" here and "1" there.
			if (ScreenPowerManager.isActive && LhbApplication.getInstance().getLiveEngine()!=null) {
				LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "0");
			}
		} catch (Exception e) {

		}

		super.onResume();
	}

	@Override
	protected void onStop() {

		try {
			// The report is sent only when the whole app, not just this activity, has gone to the
			// background.
			if (!ScreenPowerManager.getScreenPowerManager()
					.isAppOnForeground()) {
				ScreenPowerManager.isActive = true;
				if (LhbApplication.getInstance().getLiveEngine()!=null) {
					LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "1");
				}
			}
		} catch (Exception e) {

		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Back removes this activity from ScreenManager's list; if more than one remains, for example
	 * three before removal and two after, it also finishes itself. Default key handling still runs
	 * afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

			ScreenManager.getScreenManager();
			ScreenManager.getActivities().remove(mInstance);
			ScreenManager.getScreenManager();
			if (ScreenManager.getActivities().size() > 1) {
				mInstance.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Actions are compared without regard to case, and each exception is logged so a bad broadcast
	 * does not crash the activity.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("error_quit")) {
					showErrorQuitDialog();
				} else if (intent.getAction().equalsIgnoreCase(
						"show_progressbar")
						|| intent.getAction().equalsIgnoreCase(
								"hide_progressbar")) {
				} else if (intent.getAction().equalsIgnoreCase(
						"network_fail")) {
					Toast.makeText(mInstance, "您的网络不给力哦，现在换下一首试试", Toast.LENGTH_LONG)
							.show();
				} else if (intent.getAction().equalsIgnoreCase(
						"network_fail_simple")) {
					Toast.makeText(mInstance, "您的网络不给力哦", Toast.LENGTH_LONG).show();
				} else if (intent.getAction().equalsIgnoreCase(
						"network_fail_3times")) {
					Toast.makeText(mInstance, "您的网络太不给力了，换本地音乐吧",
							Toast.LENGTH_LONG).show();
				} else if (intent.getAction().equalsIgnoreCase(
						"show_loginrequest")) {
					// msg is null when the broadcast carries no such extra, and it is passed on
					// unchanged.
					String msg = intent.getStringExtra("msg");
					showLoginDialog(msg);
				} else if (intent.getAction().equalsIgnoreCase(
						"show_musicgift")) {
					showSendedMusicTip();
				} else if (intent.getAction().equalsIgnoreCase(
						"weibo_count")) {

				} else if (intent.getAction().equalsIgnoreCase(
						"sd_eject")) {
					// Both SD card actions open a dialog that cannot be cancelled and whose only
					// button quits the app.
					showSDErrorQuitDialog("SD卡被移除");
				} else if (intent.getAction().equalsIgnoreCase(
						"sd_error")) {
					showSDErrorQuitDialog("SD卡读写错误,请检查SD卡状态及剩余空间");
				} else if (intent.getAction().equalsIgnoreCase(
						"refresh_action_count")) {

				} else if (intent.getAction().equalsIgnoreCase(
						"show_message_dialog")) {
					LhbApplication.getInstance().showMessageDialog();
				} else if (intent.getAction()
						.equalsIgnoreCase("quit")) {
					// Each open instance has its own receiver, so a quit broadcast finishes every
					// one of them.
					mInstance.finish();
				}else if (intent.getAction()
						.equalsIgnoreCase("refresh_player_bar")) {
					// Resumes flashing after playback restarts; nothing happens while the timer is
					// already running.
					if(hasPlayerBar){
						startHandleTask();
					}
				}
				else if (intent.getAction().equalsIgnoreCase(
						"change_to_pause_btn")) {
					if(hasPlayerBar){
						LhbApplication.getInstance().getPlayerEngineInterface().isPlaying();
					}
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}

		}
	};

	/**
	 * Hides the buffering indicator and stops the player before the dialog appears; its button
	 * only closes the dialog, and any exception is dropped.
	 */
	private void showErrorQuitDialog() {
		try {
			LhbApplication.getInstance().hideBuffProgressBar();
			if (LhbApplication.getInstance().getPlayerEngineInterface() != null) {
				LhbApplication.getInstance().getPlayerEngineInterface().stop();
			}
			new AlertDialog.Builder(mInstance)
					.setTitle("通知")
					.setMessage("您的网络不给力，又没有本地音乐，请检查您的网络连接")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} catch (Exception e) {

		}
	}

	/**
	 * Asks the application to report a failure using the network_fail_simple action name.
	 */
	Runnable networtError = new Runnable() {
		public void run() {
			LhbApplication.getInstance().informNetworkFail(
					"network_fail_simple");
		}
	};

	/**
	 * Uses the application context, so the toast does not depend on this activity's window.
	 */
	Runnable excepRunnable = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT)
					.show();

		}
	};

	private void showSendedMusicTip() {
		try {
			// Shows each pending received-song dialog in list order; an empty list shows nothing.
			ArrayList<ReceiveSongDialog> tipList = LhbApplication.getInstance()
					.createReceviedMsgDialog(mInstance);
			for (ReceiveSongDialog dialog : tipList) {
				dialog.show();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Clears the favourite flags on the playing list, on the instant download queue and on the
	 * current download job, each step in its own try block so one failure leaves the others to
	 * run.
	 */
	private void onChangeUser() {
		try {
			showSendedMusicTip();
			PlayList currList = LhbApplication.getInstance()
					.getPlayerEngineInterface().getPlayList();
			if (currList != null && currList.getSize() > 0) {
				for (PlayListItem pi : currList.getItems()) {
					pi.setFromFav(false);
					pi.setSet2Fav(false);
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(),
					"onChangeUser Current PlayList Error!", e);
		}

		try {
			ArrayList<DownloadJob2> jobList = LhbApplication.getInstance()
					.getDownloadInterface().getInstantDownloadQueue();
			if (jobList != null && jobList.size() > 0) {
				for (int i = 0; i < jobList.size(); i++) {
					DownloadJob2 job = jobList.get(i);
					job.getPlayListItem().setFromFav(false);
					job.getPlayListItem().setSet2Fav(false);
				}
			}
			// The queue is cancelled only after its items' flags are cleared.
			LhbApplication.getInstance().getDownloadInterface()
					.cancelAllInstance();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(),
					"onChangeUser DownloadList Error!", e);
		}

		try {
			DownloadJob2 job = LhbApplication.getInstance()
					.getDownloadInterface().getProcessingDownloadJob();
			if (job != null) {
				job.getPlayListItem().setFromFav(false);
				job.getPlayListItem().setSet2Fav(false);
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(),
					"onChangeUser current Download Job Error!", e);
		}
	}

	@SuppressWarnings("unused")
	private void loginAgain() {
		new Thread() {
			public void run() {
			}

		}.start();
	}

	private void showSDErrorQuitDialog(String title) {
		// setCancelable(false) keeps back presses and outside taps from closing it, so the
		// positive button is the only way out.
		new AlertDialog.Builder(this).setTitle(title)
				.setCancelable(false).setMessage("客户端将会退出")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ActivityUtil.safeQuit(mInstance);
					}
				}).show();
	}

	protected void showLoginDialog(String msg) {
		try {
			// A dialog that is still showing is closed before a new one is built.
			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			// Every open instance receives show_loginrequest, but only the one ScreenManager marks
			// as current shows the dialog.
			if(ScreenManager.getScreenManager().getCurrentActivity()==mInstance){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(msg);
				builder.setCancelable(false);
				builder.setPositiveButton("马上登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									toLoginActivity();
								} catch (Exception e) {
									LogUtil.d(this.getClass().getName(), "", e);
								}
							}
						});
				// A null listener means the negative button just closes the dialog.
				builder.setNegativeButton("稍后登录", null);
				loginDialog = builder.show();
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Confirming ends the live session and then opens LoginActivity in a new task; cancelling only
	 * closes the dialog.
	 */
	private void showLivingWarning() {
		try {
			if (liveWarningDialog != null && liveWarningDialog.isShowing()) {
				liveWarningDialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("警告").setMessage("当前正在直播,进行此操作会退出直播，确定吗？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ApplicationUtil.endCurrentLive();
							try {
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClass(mInstance, LoginActivity.class);
								mInstance.startActivity(intent);
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			liveWarningDialog = builder.show();
		} catch (Exception e) {

		}

	}

	/**
	 * During a live session the user is warned first, since logging in ends the broadcast;
	 * otherwise LoginActivity opens directly.
	 */
	protected void toLoginActivity() {
		boolean isLiving = LhbApplication.getInstance().isLiving();
		if (isLiving) {
			showLivingWarning();
		} else {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
	}
}
