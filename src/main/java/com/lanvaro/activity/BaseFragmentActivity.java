/*
 * Base activity that manages a top-bar back button, the ScreenManager activity list and a login
 * prompt. A subclass calls onCreate(Bundle, Activity) with the activity to manage; that picks the
 * back button image from the application's navigation key, registers the activity under that key,
 * caches the display size once and listens for the login-request broadcast, and onDestroy undoes
 * these. Resume and stop report screen-power state to the live engine. A login broadcast shows a
 * dialog only on the current activity, and accepting it opens LoginActivity, first asking to end
 * the live session if one runs.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.live.message.ControlReq;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ScreenPowerManager;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Set by onCreate(Bundle, Activity); onResume, onDestroy, onKeyDown and the login dialog use
     * it, so subclasses must call that overload.
     */
    private Activity mInstance;

    private Dialog liveWarningDialog;

    /**
     * Kept so a new login dialog can first dismiss the previous one if it is still showing.
     */
    private Dialog loginDialog;

    /**
     * Any exception here, including one from a null action, is logged and not thrown.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("show_loginrequest")) {
                    String msg = intent.getStringExtra("msg");
                    showLoginDialog(msg);

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }

    };

    /**
     * The framework does not call this overload; it calls super.onCreate first and then sets up
     * the given activity.
     */
    protected void onCreate(Bundle savedInstanceState, Activity instance) {
        super.onCreate(savedInstanceState);
        mInstance = instance;
        // Layouts without R.id.iv_back skip the image, click handler and navigation map
        // registration.
        ImageView homeView = (ImageView) instance.findViewById(R.id.iv_back);
        if (homeView != null) {
            // Keys 1001 to 1005 each pick one top-bar drawable and any other key keeps the
            // layout's image; an OutOfMemoryError while loading is caught, a gc is requested and
            // the error logged, so the screen still opens.
            final int toMainHome = LhbApplication.getInstance().getNavigationKey();
            if (toMainHome == 1001) {
                try {
                    homeView.setImageResource(R.drawable.topbar_navigation_mine_btn);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    LogUtil.d(getClass().getName(), "", e);
                }
            } else if (LhbApplication.getInstance().getNavigationKey() == 1002) {
                try {
                    homeView.setImageResource(R.drawable.topbar_navigation_rank_btn);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    LogUtil.d(getClass().getName(), "", e);
                }
            } else if (toMainHome == 1003) {
                try {
                    homeView.setImageResource(R.drawable.topbar_navigation_index_btn);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    LogUtil.d(getClass().getName(), "", e);
                }
            } else if (toMainHome == 1004) {
                try {
                    homeView.setImageResource(R.drawable.topbar_navigation_friend_btn);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    LogUtil.d(getClass().getName(), "", e);
                }
            } else if (toMainHome == 1005) {
                try {
                    homeView.setImageResource(R.drawable.topbar_navigation_more_btn);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    LogUtil.d(getClass().getName(), "", e);
                }
            }

            // The click uses the key captured at creation, not the key current at click time.
            homeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenManager.finishNavigationActivity(toMainHome);
                }
            });
            // onDestroy removes this entry using the key read again at destroy time.
            ScreenManager.addActivityToNavigationMap(toMainHome, mInstance);
        }

        // A width of 0 means the size is not cached yet, so only the first activity to reach this
        // measures the display.
        if (LhbApplication.getInstance().getDisplayWidth() == 0) {
            Display display = mInstance.getWindowManager().getDefaultDisplay();
            LhbApplication.getInstance().setDisplayHeight(display.getHeight());
            LhbApplication.getInstance().setDisplayWidth(display.getWidth());
        }

        IntentFilter flushFilter = new IntentFilter("show_loginrequest");
        // Every instance registers here, and the receiver must be unregistered in onDestroy.
        // Where the platform allows it, only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, flushFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, flushFilter);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // All cleanup steps share one try, so an exception in an early step skips the later
            // ones, including unregisterReceiver, and is only logged; super.onDestroy still runs.
            ScreenManager.getScreenManager().getActivities().remove(mInstance);
            ScreenManager.removeNavigationMap(LhbApplication.getInstance().getNavigationKey(), mInstance);
            View view = mInstance.findViewById(R.id.RootView);
            if (view != null) {
                LhbApplication.getInstance().unbindDrawables(view);
            }
            unregisterReceiver(mReceiver);
            mInstance.finish();
            System.gc();
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        try {
            // When ScreenManager lists more than one activity, back finishes this screen with no
            // transition and consumes the event; otherwise default back handling runs.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (ScreenManager.getScreenManager().getActivities().size() > 1) {
                    ScreenManager.getScreenManager().getActivities().remove(this);
                    mInstance.finish();
                    mInstance.overridePendingTransition(0, 0);
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume makes this activity current, which showLoginDialog checks, and adds it to
        // the activity list.
        ScreenManager.getScreenManager().setCurrentActivity(mInstance);
        ScreenManager.getActivities().add(mInstance);
        try {
            // Reports "0" while an earlier stop has left the shared flag set; report errors are
            // swallowed.
            if (ScreenPowerManager.isActive) {
                if (LhbApplication.getInstance().getLiveEngine() != null) {
                    LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "0");
                }
            }
        } catch (Exception e2) {
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (!ScreenPowerManager.getScreenPowerManager().isAppOnForeground()) {
                ScreenPowerManager.isActive = true;
                if (LhbApplication.getInstance().getLiveEngine() != null) {
                    LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "1");
                }
            }
        } catch (Exception e) {
        }
    }

    private void showLoginDialog(String msg) {
        try {
            // Each registered activity receives the broadcast, so only the current one shows the
            // dialog, after dismissing its own earlier dialog.
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            if (ScreenManager.getScreenManager().getCurrentActivity() != mInstance)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            // Not cancelable, so only the buttons close it; the negative button just closes it.
            builder.setCancelable(false);
            builder.setPositiveButton("马上登录", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The login screen opens from whichever activity is current at click time.
                        toLoginActivity(ScreenManager.getScreenManager().getCurrentActivity());
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            });
            builder.setNegativeButton("稍后登录", null);
            loginDialog = builder.show();
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }

    }

    /**
     * Confirming ends the current live session and then opens LoginActivity in a new task; cancel
     * does nothing, and errors while building the dialog are dropped.
     */
    private void showLivingWarning(final Context context) {
        try {
            if (liveWarningDialog != null && liveWarningDialog.isShowing()) {
                liveWarningDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("警告").setMessage("当前正在直播,进行此操作会退出直播，确定吗？");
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
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            liveWarningDialog = builder.show();
        } catch (Exception e) {
            return;
        }

    }

    private void toLoginActivity(final Context context) {
        // During a live session login goes through the warning dialog; otherwise LoginActivity
        // starts at once, and FLAG_ACTIVITY_NEW_TASK lets the start work from any Context.
        if (LhbApplication.getInstance().isLiving()) {
            showLivingWarning(context);
        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, LoginActivity.class);
            context.startActivity(intent);
        }
    }

}
