/*
 * Shows a splash screen while a background worker prepares the app, then hands off to a guide
 * screen or the tab screen. onCreate sets up the views and picks a welcome image from cached
 * properties. It also registers an "error_quit" receiver, adds a launcher shortcut and starts
 * RadioInitThread. The worker checks storage, starts the player service, fetches system properties
 * with a fallback and logs in. It may then wait in a sleep loop while an update dialog or download
 * keeps the shared volatile updating flag true. After that it posts mStartPlayerActivityNotPlay to
 * the main Handler and downloads welcome images and animations. Many paths post that Runnable, so
 * a counter lets only its first run navigate.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.CrashHandler;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.model.User;
import com.lanvaro.model.VipAnim;
import com.lanvaro.model.WelcomeImage;
import com.lanvaro.service.DownloadService2;
import com.lanvaro.service.PlayerService;
import com.lanvaro.service.UploadService;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class WelcomeActivity extends NewCommonActivity {

    /**
     * Root layout of the welcome screen; its background ends up as either a parsed colour or the
     * default welcome drawable.
     */
    private View RootView;
    private ImageView ivLogoView;
    /**
     * Created in onCreate before the receiver is registered and the worker starts; every
     * background thread posts UI work through it so that work runs on the main thread.
     */
    private Handler mHandler;
    /**
     * Set by the worker from the server properties and read later by mShowUpdateDialog, so it must
     * be assigned before that Runnable is posted.
     */
    private ClientVersion ver;
    /**
     * Interrupted and cleared both in onDestroy and when the back key is pressed.
     */
    private Thread radioInitThread;
    private PowerManager.WakeLock wakeLock;
    private ProgressBar loadingBar;
    private TextView mLoadingView;
    private TextView tvDJSignature;
    private ProgressDialog progress;
    /**
     * Shared between the worker, which sleeps in a loop while it is true, and main-thread dialog
     * and download callbacks that clear it; volatile so the worker sees a change made on another
     * thread.
     */
    private volatile boolean updating;
    private Thread syncThread;
    /**
     * Label text shown by mUpdateView together with progressPosition.
     */
    private String text;
    /**
     * Static so other classes can reach the "setting" preferences; reassigned on each onCreate
     * that gets past the base-class check.
     */
    public static SharedPreferences sp;
    public static SharedPreferences.Editor spEditor;

    private boolean btn1Click = false;
    private boolean btn2Click = false;

    private boolean wait = false;
    private int progressPosition = 0;

    /**
     * Byte counts written by the download thread and read by progress Runnables on the main
     * thread; total stays at or below zero when the server sends no length, which switches the
     * display to kilobytes.
     */
    int total = 0;
    int downloaded = 0;

    private boolean isPromptMusicSource = true;
    private int musicSourceCode = 1;

    /**
     * Colour string and image URL of the welcome image chosen in initWelcomeImage, consumed by
     * setWelcomeImage.
     */
    private String mBackGroundColor = null;
    private String mForeGroundImage = null;

    private int dialogTextSize;

    /**
     * Registered in onCreate and removed in onDestroy; on an "error_quit" broadcast it moves on
     * through the same once-only Runnable that the worker uses.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the "error_quit" action, so intents reaching this receiver
            // carry a non-null action.
            if (intent.getAction().equalsIgnoreCase("error_quit")) {
                mHandler.post(mStartPlayerActivityNotPlay);
            }
        }
    };

    /**
     * Entry point: views and settings are prepared on the main thread, and all network and login
     * work is left to RadioInitThread started at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 设置StrictMode检测
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The thread policy only logs disk and network use on the main thread, while the VM
            // policy kills the process when a SQLite object is leaked, so an unclosed cursor or
            // database fails fast on these platform versions.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
                    .penaltyDeath().build());
        }
        // The shell layout is set first; the base onCreate then receives the extras and the
        // welcome layout id and returns false when it cannot set up, in which case a toast is
        // shown and the activity closes without starting the worker.
        setContentView(R.layout.common_activity);
        Intent i = getIntent();
        Bundle b = i.getExtras();

        boolean isCreated = super.onCreate(b, this, R.layout.welcome);
        if (!isCreated) {
            Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            RootView = findViewById(R.id.RootView);
            ivLogoView = (ImageView) findViewById(R.id.ivLogoView);
            // The logo view's height is set to the screen width in pixels, for example 720 on a
            // 720x1280 portrait display.
            int displayHeight = getWindowManager().getDefaultDisplay().getWidth();
            ivLogoView.getLayoutParams().height = displayHeight;

            mLoadingView = (TextView) findViewById(R.id.tvLoadingText);

            loadingBar = (ProgressBar) findViewById(R.id.loadingbar);
            setProgressBarVisibility(true);

            // Runs before the exit check, so the background is chosen even when the process is
            // about to be killed.
            initWelcomeImage();

            // When an earlier screen flagged the app for exit, the pid is stored, all tracked
            // screens are finished and the process is killed; otherwise only the pid is stored, so
            // "lastProcessorId" is written in both branches.
            if (LhbApplication.getInstance().isToExit()) {
                LhbApplication.getInstance().getDatabaseInterface().addSetting("lastProcessorId", android.os.Process.myPid());
                ScreenManager.getScreenManager().finishAll();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                LhbApplication.getInstance().getDatabaseInterface().addSetting("lastProcessorId", android.os.Process.myPid());
            }

            // The Handler must exist before registerReceiver and before the worker starts, because
            // both post to it.
            mHandler = new Handler();
            // 构造广播过滤器
            IntentFilter errQuitFilter = new IntentFilter("error_quit");
            // 注册接收错误退出的广播
            registerReceiver(mReceiver, errQuitFilter);

            /* 自定义SharedPreferences */
            sp = getSharedPreferences("setting", MODE_PRIVATE);
            spEditor = sp.edit();
            // Keep-screen-on defaults to false; one device model is forced to false regardless of
            // the stored choice, and onResume reads the result.
            boolean isKeepScreenLight = sp.getBoolean("screen_light_setting",
                    false);
            // 如果是D530，默认关闭屏幕常亮。
            if ("D530".equals(android.os.Build.MODEL)) {
                LhbApplication.getInstance().setKeepScreenLight(false);
            } else {
                LhbApplication.getInstance().setKeepScreenLight(isKeepScreenLight);
            }

            // 首次运行时重置dynamicRecevied的值并开启动态通知
            boolean dynamicSetting = sp.getBoolean("dynamicReceviedSetting",
                    true);
            // The preference defaults to true and is flipped to false here, so this block runs
            // once per install and turns on the dynamic notice setting in the app database.
            if (dynamicSetting) {
                spEditor.putBoolean("dynamicReceviedSetting", false);
                spEditor.commit();
                LhbApplication.getInstance().getDatabaseInterface().addSetting(
                        "dynamic_notice_setting", true);
            }

            // 添加快捷方式
            addShortCut();

            // Any failure is ignored, leaving the display size that the application object already
            // held.
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // 获取高度
                LhbApplication.getInstance().setDisplayHeight(displayMetrics.heightPixels);
                // 获取宽度
                LhbApplication.getInstance().setDisplayWidth(displayMetrics.widthPixels);
            } catch (Exception ee) {

            }

            // 注册未捕获异常处理
            CrashHandler crashHandler = CrashHandler.getInstance();
            // Uncaught exceptions thrown before this line still go to the default handler.
            crashHandler.init(getApplicationContext());

            // Started last, after the Handler, the receiver and the display sizes are in place.
            radioInitThread = new Thread(new RadioInitThread());
            radioInitThread.start();

        }
    }

    /**
     * Chooses image A when the current time lies strictly between its start and end times,
     * otherwise image B under the same test, and otherwise the default background. For example, an
     * image with start 08:00 and end 20:00 on the current day is chosen at 12:00 but not at 21:00.
     * The start and end strings are parsed with the yyyy-MM-dd HH:mm:ss pattern, and a parse
     * failure goes to the catch block.
     */
    private void initWelcomeImage() {
        try {
            tvDJSignature = (TextView) findViewById(R.id.tvDJSignature);

            // A missing or malformed stored string makes the JSONObject constructor throw, which
            // falls to the catch block and shows the default background.
            String strProperties = LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("prevProperties");
            JSONObject obj = new JSONObject(strProperties);
            SystemProperties properties = JsonPaser.parseSystemProperties(obj);

            WelcomeImage image1 = properties.getWelcomeImageA();
            WelcomeImage image2 = properties.getWelcomeImageB();
            String DJSignature = properties.getSignature();
            if (DJSignature != null && DJSignature.length() > 0) {
                tvDJSignature.setText(properties.getSignature());
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = new Date(System.currentTimeMillis());

            // Ensures image B is tested only when A did not apply, and the default is used only
            // when neither did.
            boolean isSet = false;

            if (image1 != null) {
                // 如果开始时间为空就全时段有效
                Date sDate = image1.getStartTime() == null ? currentDate
                        : df.parse(image1.getStartTime());
                // 如果结束时间为空就全时段有效
                Date date = image1.getEndTime() == null ? currentDate : df
                        .parse(image1.getEndTime());

                // 判断当前日期是否在开始结束日期之间
                if (currentDate.after(sDate) && currentDate.before(date)) {
                    isSet = true;
                    mBackGroundColor = image1.getBackGroundColor();
                    mForeGroundImage = image1.getForeGroundImage();
                    setWelcomeImage();
                }
            }
            if (!isSet && image2 != null) {
                // 如果开始时间为空就全时段有效
                Date sDate = image2.getStartTime() == null ? currentDate
                        : df.parse(image2.getStartTime());
                // 如果结束时间为空就全时段有效
                Date date = image2.getEndTime() == null ? currentDate : df
                        .parse(image2.getEndTime());

                // 判断当前日期是否在开始结束日期之间
                if (currentDate.after(sDate) && currentDate.before(date)) {
                    isSet = true;
                    mBackGroundColor = image2.getBackGroundColor();
                    mForeGroundImage = image2.getForeGroundImage();
                    setWelcomeImage();
                }
            }

            if (!isSet) {
                setDefaultLogoImage();
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
            setDefaultLogoImage();
        } catch (OutOfMemoryError e2) {
            setDefaultLogoImage();
        }
    }

    /**
     * Loading the drawable can itself run out of memory; both kinds of failure are logged and the
     * previous background is left in place.
     */
    private void setDefaultLogoImage() {
        try {
            RootView.setBackgroundResource(R.drawable.default_welcome);
        } catch (OutOfMemoryError e) {
            LogUtil.d(getClass().getName(), "", e);
        } catch (Exception e2) {
            LogUtil.d(getClass().getName(), "", e2);
        }
    }

    /**
     * Color.parseColor throws for a null or malformed colour, and the catch turns that into the
     * default background. With no foreground URL, only the colour is applied.
     */
    public void setWelcomeImage() {
        try {
            RootView.setBackgroundColor(Color.parseColor(mBackGroundColor));

            String path = LhbConstant.BASE_PATH + "Temp/";
            if (mForeGroundImage != null && mForeGroundImage.length() > 0) {
                // The local name is the URL's last path segment plus TEMP_IMAGE_SUFFIX under
                // BASE_PATH/Temp/, the same name the worker uses when downloading. For example,
                // ".../img/a.png" becomes "a.png" plus the suffix, so only a file fetched on an
                // earlier launch can appear here.
                String fileName = mForeGroundImage.substring(mForeGroundImage.lastIndexOf("/") + 1) + LhbConstant.TEMP_IMAGE_SUFFIX;
                File f = new File(path + fileName);
                if (f.exists()) {
                    Bitmap bm = FileUtil
                            .getLocalAlbumImg(path + fileName, 0);
                    // A file that cannot be decoded is deleted and the default background is shown
                    // instead.
                    if (bm == null) {
                        f.delete();
                        setDefaultLogoImage();
                    } else {
                        ivLogoView.setImageBitmap(bm);
                    }
                } else {
                    setDefaultLogoImage();
                }
            }
        } catch (Exception e) {
            setDefaultLogoImage();
        }
    }

    /**
     * Coming back to this activity after it was stopped marks the app for exit, clears the user
     * and kills the process, so a stopped splash screen is never resumed.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        LhbApplication.getInstance().setToExit(true);
        LhbApplication.getInstance().setUser(null);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * The wake lock is taken only when keep-screen-on is enabled; ScreenManager returns the lock
     * to keep, so onPause can release that same instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 如果设置了保持屏幕常亮
        if (LhbApplication.getInstance().isKeepScreenLight()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 释放wakeLock
        wakeLock = ScreenManager.releaseWakeLock(wakeLock);
    }

    /**
     * If onCreate returned early, the receiver was never registered, unregisterReceiver throws,
     * and the catch skips the remaining cleanup. Recycling the logo bitmap means no other view may
     * still draw it.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mReceiver);
            //将背景图设置为null  
            LhbApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
            findViewById(R.id.RootView).setBackgroundDrawable(null);
            Drawable source = null;
            if (ivLogoView != null) {
                source = ivLogoView.getDrawable();
            }
            if ((source != null)) {
                if (source instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) source;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else {
                    source.setCallback(null);
                }
            }

            // Interrupting only wakes the worker from a sleep (the update wait loop or the final
            // three-second pause); the worker catches InterruptedException and continues, so
            // network calls already running are not stopped.
            if (radioInitThread != null) {
                radioInitThread.interrupt();
                radioInitThread = null;
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);

        }

        super.onDestroy();

    }

    /**
     * On the back key, safeQuit runs and the worker is interrupted; the event is still passed to
     * super, so the default back handling also runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果返回键按下
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                ActivityUtil.safeQuit(this);
                if (radioInitThread != null) {
                    radioInitThread.interrupt();
                    radioInitThread = null;
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Skipped on one device model. The stock launcher's favourites provider is queried for a row
     * titled with the app name, and the stored "shortcut_created" flag is the fallback when that
     * finds nothing. Only when both say no shortcut exists are the uninstall and install
     * broadcasts sent; any exception is logged and startup continues.
     */
    private void addShortCut() {
        if (!"MI-ONE C1".equals(android.os.Build.MODEL)) {
            boolean isInstallShortcut = false;
            try {
                ContentResolver cr = getContentResolver();
                String AUTHORITY = "com.android.launcher.settings";
                Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                        + "/favorites?notify=true");
                Cursor c = cr.query(
                        CONTENT_URI,
                        new String[] {"title", "iconResource"},
                        "title=?",
                        new String[] {String.valueOf(getResources().getString(
                                R.string.app_name))}, null);
                // 如果查询结果不空，则证明已经添加快捷方式
                if ((c != null) && (c.getCount() > 0)) {
                    isInstallShortcut = true;
                }
                // The cursor is closed as soon as its count is read; a null cursor, as from a
                // missing provider, counts as no shortcut.
                if (c != null) {
                    c.close();
                }
                // 如果数据库判断某些厂商没有提供Launcher权限，导至QUERY返回空，但实际上没有创建快捷方式的情况处理
                if (!isInstallShortcut) {
                    isInstallShortcut = LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("shortcut_created");
                }

                // 如果没有快捷方式
                if (!isInstallShortcut) {
                    // Uninstall is sent before install, so a shortcut with the same title is
                    // removed before the new one is requested.
                    uninstallShortCut();
                    installShortCut();

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);

            }
        }
    }

    /**
     * Builds an install broadcast whose target is this activity with MAIN and LAUNCHER; the
     * "duplicate" false extra asks the launcher not to add a second copy.
     */
    private void installShortCut() {
        try {
            // 创建快捷方式的Intent
            Intent shortcut = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            // 获取当前应用名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(R.string.app_name));
            // 不允许重复创建
            shortcut.putExtra("duplicate", false);
            // 指定当前的Activity为快捷方式启动的对象
            Intent intent2 = new Intent(this, WelcomeActivity.class);
            intent2.setAction(Intent.ACTION_MAIN);
            intent2.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                    this, R.drawable.icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    iconResource);
            // 发出广播
            sendBroadcast(shortcut);
            // A broadcast returns no result, so the flag is stored once the broadcast is sent,
            // whether or not the launcher acted on it.
            LhbApplication.getInstance().getDatabaseInterface().addSetting("shortcut_created", true);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);

        }
    }

    /**
     * Removes a shortcut that has a fixed title and an intent aimed at this activity's component;
     * only a shortcut matching both is affected.
     */
    private void uninstallShortCut() {
        try {
            String title = "来嗨吧";
            Intent intent = new Intent(
                    "com.android.launcher.action.UNINSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            // getLocalClassName gives the class name relative to the package, so prefixing the
            // package name rebuilds the full class name for the component.
            String exitClass = this.getPackageName() + "."
                    + this.getLocalClassName();
            ComponentName comp = new ComponentName(this.getPackageName(),
                    exitClass);
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_INTENT,
                    new Intent().setAction(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .setComponent(comp));
            sendBroadcast(intent);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);

        }
    }

    /**
     * The single button stops the player, download and upload services, marks the app for exit,
     * clears the user and kills the process; failures to show the dialog are ignored.
     */
    public void showErrorQuitDialog(String title, String message) {
        try {
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // 点击"确定"按钮之后退出程序
                            Intent pi = new Intent();
                            pi.setClass(WelcomeActivity.this,
                                    PlayerService.class);
                            stopService(pi);

                            Intent di = new Intent();
                            di.setClass(WelcomeActivity.this,
                                    DownloadService2.class);
                            stopService(di);

                            Intent us = new Intent();
                            us.setClass(WelcomeActivity.this,
                                    UploadService.class);
                            stopService(us);

                            LhbApplication.getInstance().setToExit(true);

                            LhbApplication.getInstance().setUser(null);
                            android.os.Process.killProcess(android.os.Process
                                    .myPid());
                            System.exit(0);
                        }
                    }).show();
        } catch (Exception e) {

        }
    }

    /**
     * Offers three choices: open wireless settings (this screen stays), retry by replacing this
     * activity with a fresh instance, or quit exactly as showErrorQuitDialog does.
     */
    public void showNetworkErrorDialog(String title, String message) {
        try {
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(message)

                    .setPositiveButton("设置网络",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // 打开网络设置
                                    startActivity(new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS));
                                }
                            })
                    .setNeutralButton("重试",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Finishing before starting a new instance means its onCreate
                                    // runs again and starts a new worker.
                                    WelcomeActivity.this.finish();
                                    Intent intent = new Intent();
                                    intent.setClass(WelcomeActivity.this,
                                            WelcomeActivity.class);
                                    startActivity(intent);// 重试。直接关闭，创建

                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // 退出程序
                                    Intent pi = new Intent();
                                    pi.setClass(WelcomeActivity.this,
                                            PlayerService.class);
                                    stopService(pi);

                                    Intent di = new Intent();
                                    di.setClass(WelcomeActivity.this,
                                            DownloadService2.class);
                                    stopService(di);

                                    Intent us = new Intent();
                                    us.setClass(WelcomeActivity.this,
                                            UploadService.class);
                                    stopService(us);

                                    LhbApplication.getInstance().setToExit(true);
                                    LhbApplication.getInstance().setUser(null);
                                    android.os.Process.killProcess(android.os.Process
                                            .myPid());
                                    System.exit(0);

                                }
                            }).show();
        } catch (Exception e) {

        }
    }

    private IPlayerEngine getPlayerEngine() {
        return LhbApplication.getInstance().getPlayerEngineInterface();
    }

    /**
     * Copies progressPosition and text into the loading bar and label; touches views, so it must
     * run on the main thread through mHandler.
     */
    Runnable mUpdateView = new Runnable() {
        public void run() {
            loadingBar.setProgress(progressPosition);
            mLoadingView.setText(text);
        }
    };

    /**
     * Counts runs of mStartPlayerActivityNotPlay; that Runnable runs only on the main thread, so
     * the counter needs no locking.
     */
    private int mCount = 0;


    /**
     * Many paths post this Runnable, often several in one launch: the receiver, failed property
     * fetches, a null property set, failed login, the normal end and the error path. For example,
     * both fetches failing, then p == null, then a failed login post it three times. The check
     * lets only the first run navigate.
     */
    Runnable mStartPlayerActivityNotPlay = new Runnable() {

        @Override
        public void run() {
            if (mCount++ > 0) {
                return;
            }
            try {
                // A false or unset "isNotFirstTime" flag sends the user to GuideActivity with no
                // transition animation; otherwise the app is marked as inited and the tab screen
                // opens.
                boolean isNotFirstTime = LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("isNotFirstTime");
                if (!isNotFirstTime) {
                    Intent intent = new Intent();
                    intent.setClass(WelcomeActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                    //去除转场动画
                    overridePendingTransition(0, 0);
                } else {
                    LhbApplication.getInstance().setInited(true);
                    // Null properties mean none have been stored yet, as after failed fetches; the
                    // tab screen is then opened with FLAG_ACTIVITY_CLEAR_TOP after a toast.
                    if (LhbApplication.getInstance().getProperties() == null) {
                        Toast.makeText(WelcomeActivity.this, "亲，您好像没上网哦~", Toast.LENGTH_SHORT).show();

                        Intent intent2 = new Intent();
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("tag", "嗨吧");
                        intent2.setClass(WelcomeActivity.this,
                                LhbTabActivity.class);
                        intent2.putExtra("time", "25");
                        intent2.putExtra("playerLimit", "2");
                        startActivity(intent2);
                        finish();
                    } else {
                        // 继续跳转到主频道列表
                        Intent intent2 = new Intent();
                        intent2.setClass(WelcomeActivity.this,
                                LhbTabActivity.class);
                        intent2.putExtra("time", "25");
                        intent2.putExtra("playerLimit", "2");
                        intent2.putExtra("canPlay", false);
                        intent2.putExtra("tabType", "homeTab");
                        intent2.putExtra("isClickable", false);
                        intent2.putExtra("hasPlayerBar", true);
                        startActivity(intent2);
                        finish();
                    }
                }
            } catch (Exception e) {
                LogUtil.e(getClass().getName(), "", e);
            }
        }

    };

    /**
     * Background startup work; it runs once per activity instance on the Thread created in
     * onCreate.
     */
    class RadioInitThread implements Runnable {
        long sleeptime = 100;

        public void run() {
            try {

                SystemProperties p = null;

                // Without writable external storage the quit dialog is posted and the worker
                // returns; the finally block still sleeps and deletes temp files.
                if (!Environment.getExternalStorageDirectory().canWrite()) {
                    mHandler.post(mShowNoSDQuitDialog);
                    return;
                }

                // The online branch needs a non-zero network status and btn2Click false; otherwise
                // the worker goes straight to the steps after this block with p still null.
                if ((LhbApplication.getInstance().getNetworkStatus() != 0)
                        && (!btn2Click)) {

                    // 在线状态

                    if (!Environment.getExternalStorageDirectory().canWrite()) {
                        mHandler.post(mShowNoSDQuitDialog);
                        return;
                    }

                    // 启动服务并初始化播放器
                    Intent intent = new Intent(WelcomeActivity.this, PlayerService.class);
                    intent.setAction("init");
                    startService(intent);

                    User user = null;
                    try {

                        // 获取系统参数
                        try {
                            // Properties are requested with argument 0, then with 1 if that
                            // throws. On success they are stored in the application and
                            // "prevRadios" is saved; if both fail, the next screen is posted but
                            // the worker continues with p null.
                            p = LhbApplication.getInstance().getSystemApi().querySystemProperties(0);
                            LhbApplication.getInstance().setProperties(p);
                            LhbApplication.getInstance().getDatabaseInterface().addSetting("prevRadios", p.getStrRadios());
                        } catch (Exception e1) {
                            try {
                                p = LhbApplication.getInstance().getSystemApi().querySystemProperties(1);
                                LhbApplication.getInstance().setProperties(p);
                                LhbApplication.getInstance().getDatabaseInterface().addSetting("prevRadios", p.getStrRadios());
                            } catch (Exception e3) {
                                // 获取失败则直接跳转
                                mHandler.post(mStartPlayerActivityNotPlay);
                            }
                        }
                        // A null p posts the hand-off again; the once-only counter makes extra
                        // posts do nothing.
                        if (p == null) {
                            mHandler.post(mStartPlayerActivityNotPlay);
                        }

                        // 如果是第三方登录

                        String otherCountId = LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");

                        // A stored third-party account id selects login2 with the stored account
                        // type and the IMSI. An empty id selects IMSI login, which also resets
                        // both stored third-party values to empty strings.
                        if (!("".equals(otherCountId))) {
                            // 使用第三方账号登录
                            user = LhbApplication
                                    .getInstance()
                                    .getUserApi()
                                    .login2(
                                            otherCountId,
                                            LhbApplication
                                                    .getInstance()
                                                    .getDatabaseInterface()
                                                    .queryStringSetting(
                                                            "otherCountType"),
                                            LhbApplication.getInstance().getImsi(),
                                            0);

                        } else {

                            if ((user == null) || (user.getUserId() <= 0)) {
                                user = LhbApplication.getInstance().getUserApi()
                                        .login(LhbApplication.getInstance().getImsi());
                                LhbApplication.getInstance().getDatabaseInterface()
                                        .addSetting("otherCountId", "");
                                LhbApplication.getInstance().getDatabaseInterface()
                                        .addSetting("otherCountType", "");
                            }
                        }

                    } catch (Exception e) {
                        mHandler.post(mStartPlayerActivityNotPlay);
                        LogUtil.e(getClass().getName(), "", e);
                    }

                    // A positive user id marks success: the user is stored and its location flag
                    // is saved as "location_setting". Otherwise the next screen is posted and a
                    // "login failed" report is sent when online.
                    if ((user != null) && (user.getUserId() > 0)) {
                        // 如果登陆成功，设定为系统变量
                        LhbApplication.getInstance().setUser(user);
                        LhbApplication.getInstance().getDatabaseInterface().addSetting("location_setting", user.isLF());
                    } else {
                        mHandler.post(mStartPlayerActivityNotPlay);
                        report("login failed");
                    }
                    // 获取未读消息数
                    try {
                        // The unread count and upload records come from the local database; a
                        // failure here is logged and does not stop startup.
                        int unReadMessageCount = LhbApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
                        LhbApplication.getInstance().setUnReadMessageCount(unReadMessageCount);

                        // 获取上传记录
                        ArrayList<UploadRecord> ur = LhbApplication
                                .getInstance()
                                .getDatabaseInterface()
                                .queryUploadRecord();
                        if (ur != null) {
                            LhbApplication.getInstance().setUploadRecordList(ur);
                        }
                    } catch (Exception e2) {
                        LogUtil.d(getClass().getName(), "", e2);
                    }

                    // 获取版本信息
                    if ((!LhbApplication.getInstance().getVersion()
                            .contains("S")) && (p != null)) {
                        try {
                            ver = p
                                    .getCurrentVersion();

                            if (ver != null) {
                                boolean ignored = false;
                                for (int i = 0; i < ver.getIgnoreVersion().length; i++) {
                                    if (LhbApplication.getInstance().getVersion()
                                            .compareToIgnoreCase(
                                                    ver.getIgnoreVersion()[i]) == 0) {
                                        ignored = true;
                                    }
                                }

                                // 当前版本未被忽略且服务器有更高版本
                                if ((!ignored)
                                        && (compareVersion(ver.getVersion(),
                                                LhbApplication.getInstance()
                                                        .getVersion()) > 0)
                                        && (LhbApplication.getInstance()
                                        .getVersion().contains("V"))) {
                                    LhbApplication.getInstance().report(
                                            "ShowUpdateDialog",
                                            "currentVersion="
                                                    + LhbApplication.getInstance()
                                                    .getVersion()
                                                    + " targetVersion="
                                                    + ver.getVersion());
                                    // The flag is set before posting, so the loop below sees true
                                    // even before the dialog is on screen.
                                    updating = true;
                                    mHandler.post(mShowUpdateDialog);

                                }
                                // 等待用户处理升级对话框
                                while (updating) {
                                    Thread.sleep(500);
                                }

                            }
                        } catch (Exception e) {
                            LogUtil.e(getClass().getName(), "", e);
                        }
                    }

                }

                // Gives this worker thread a Looper, which a Handler created on it needs;
                // Looper.prepare throws if called twice on one thread, and each worker runs on a
                // new Thread.
                Looper.prepare();

                // 先初始化广告列表
                if (LhbApplication.getInstance().getNetworkStatus() != 0) {
                    // When online, the ad list is loaded before the hand-off so it is ready for
                    // the next screen.
                    LhbApplication.getInstance().initAdvList();
                }

                // 继续跳转到主频道列表
                mHandler.post(mStartPlayerActivityNotPlay);

                LhbApplication.getInstance().getSearchApi();
                LhbApplication.getInstance().setSearchContent("");
                LhbApplication.getInstance().setNetSearchRes(null);
                // Search state is reset and unknown files under "Buff/" are removed.
                LhbApplication.getInstance().cleanUnknow("Buff/");// 清除未知文件

                try {
                    if (LhbApplication.getInstance().getNetworkStatus()
                            != 0) {
                        // Loads the current user's personal radios, passing the user id as both id
                        // arguments plus 1 and 50, and stores the list; failures are only logged.
                        ArrayList<RadioInfo> personalRadioList = LhbApplication.getInstance().getPersonalRadioApi()
                                .queryRadioListByUser(LhbApplication.getInstance().getUserId(), LhbApplication.getInstance().getUserId(), 1, 50);
                        LhbApplication.getInstance().setPersonalRadioList(personalRadioList);
                    }
                } catch (Exception e2) {
                    LogUtil.e("","",e2);
                }

                // 下载启动画面图片到Temp
                if (p != null && p.getWelcomeImageA() != null) {
                    // 获取启动画面前景图片
                    String url = p.getWelcomeImageA().getForeGroundImage();
                    String path = LhbConstant.BASE_PATH + "Temp/";
                    String fileName = url.substring(url.lastIndexOf("/") + 1) + LhbConstant.TEMP_IMAGE_SUFFIX;

                    HttpRequest.downloadFile(path, fileName, url);
                }
                if (p != null && p.getWelcomeImageB() != null) {
                    // 获取启动画面前景图片
                    String url2 = p.getWelcomeImageB().getForeGroundImage();
                    String path2 = LhbConstant.BASE_PATH + "Temp/";
                    String fileName2 = url2.substring(url2.lastIndexOf("/") + 1)
                            + LhbConstant.TEMP_IMAGE_SUFFIX;
                    HttpRequest.downloadFile(path2, fileName2, url2);
                }

                // When p is null, as on the offline path, this call throws NullPointerException
                // and control moves to the catch block.
                downloadAnims(p.getAnimList());

            } catch (Exception e) {

                // 设置未读消息总数到系统变量
                int unReadMessageCount = LhbApplication
                        .getInstance()
                        .getDatabaseInterface()
                        .countAllUnReadedMessage();
                // Error path: the unread message count is reloaded from the database before
                // deciding what to do next.
                LhbApplication.getInstance().setUnReadMessageCount(
                        unReadMessageCount);
                LogUtil.e(getClass().getName(), "",
                        e);

                // 出错时取本地音乐
                RadioInfo mInfo = getLocalMusic();
                // The next screen is posted either way. With local music present, the "Buff/"
                // cleanup and upload records also run; without it the worker returns, and finally
                // still runs.
                if ((mInfo != null) && (mInfo.getPlayList() != null)) {
                    mHandler.post(mStartPlayerActivityNotPlay);

                    LhbApplication.getInstance().cleanUnknow("Buff/");// 清除未知文件

                    // 获取上传记录
                    ArrayList<UploadRecord> ur = LhbApplication.getInstance()
                            .getDatabaseInterface().queryUploadRecord();
                    if (null != ur) {
                        LhbApplication.getInstance().setUploadRecordList(ur);
                    }


                } else {

                    mHandler.post(mStartPlayerActivityNotPlay);

                    return;
                }

            } finally {

                try {
                    // A fixed three-second pause after the hand-off, followed by temp file
                    // deletion; an interrupt ends the pause early and is only logged.
                    Thread.sleep(3000);
                } catch (Exception e3) {
                    LogUtil.e(getClass().getName(), "",
                            e3);
                }

                // 清除临时文件
                FileUtil.delTempFile();
            }
        }

    }

    /**
     * Long toast about falling back to online music; like the other Runnables here, it touches UI
     * and runs through mHandler.
     */
    Runnable mShowForceOnlineMessage = new Runnable() {
        public void run() {
            Toast.makeText(WelcomeActivity.this, "没有找到本地音乐，开始播放在线音乐",
                    Toast.LENGTH_LONG).show();

        }

    };

    /**
     * Long toast about falling back to local music because the network is poor.
     */
    Runnable mShowNeworkFailMessage = new Runnable() {
        public void run() {
            Toast
                    .makeText(WelcomeActivity.this, "您的网络不给力，先听本地音乐吧",
                            Toast.LENGTH_LONG).show();

        }

    };

    /**
     * Opens the three-button network dialog with a no-network and no-downloads message.
     */
    Runnable mShowErrorQuitDialog = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(getClass().getName(),
                    "Show Error Quit Dialog!");
            showNetworkErrorDialog("客户端将会退出", "没有检测到网络连接，收藏夹中也未找到已下载音乐");
        }

    };

    /**
     * Posted by the worker when external storage is not writable; its dialog can only quit the
     * app.
     */
    Runnable mShowNoSDQuitDialog = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(getClass().getName(),
                    "Show Error Quit Dialog!");
            showErrorQuitDialog("无法检测到SD卡", "请插入SD卡");
        }

    };

    /**
     * Reads ver when it runs, so the worker sets ver before posting this.
     */
    Runnable mShowUpdateDialog = new Runnable() {

        @Override
        public void run() {
            showUpdateDialog(ver);
        }
    };

    /**
     * Same network dialog with a cannot-connect message; any failure while showing it is
     * swallowed.
     */
    Runnable mNoNetworkDialog = new Runnable() {

        @Override
        public void run() {
            try {
                LogUtil.d(getClass().getName(),
                        "Show Error Quit Dialog!");
                showNetworkErrorDialog("客户端将会退出", "无法连接网络");
            } catch (Exception e2) {
            }

        }

    };

    /**
     * Uses the downloaded playlist with id -2, falling back to the local music list when that one
     * is empty. It returns a RadioInfo of type -101 wrapping the list, or null when both are empty
     * or any step throws (a null first list also ends in null through the catch).
     */
    private RadioInfo getLocalMusic() {
        RadioInfo info = null;
        try {
            info = new RadioInfo();
            PlayList list = LhbApplication.getInstance().getDatabaseInterface().loadDownloadedPlaylist((short) -2);
            if (list.getSize() == 0) {
                list = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
            }
            if ((list == null) || (list.getSize() == 0)) {
                info = null;
            } else {
                info.setTitle("本地音乐");
                info.setType(-101);
                info.setPlayList(list);
            }
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    /**
     * Sets updating before the download starts, so the waiting worker stays blocked; the dialog
     * cannot be cancelled, so it stays until the download succeeds or fails.
     */
    private void update(final ClientVersion ver) {
        updating = true;
        progress = new ProgressDialog(this);
        progress.setTitle("正在下载");
        progress.setMessage("已下载" + 0 + "%,请稍候...");
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        donwloadUpdate(ver.getDownloadUrl(), LhbConstant.BASE_PATH + "Update/");
    }

    /**
     * Shows the progress dialog, then on a new thread creates the Update/ directory if needed,
     * deletes any old update.apk and streams the response in 1 KB chunks. Progress example: total
     * 2048000 bytes with 512000 downloaded shows 25%; with no Content-Length (total -1), it shows
     * 512000 / 1024 = 500 KB.
     */
    private void donwloadUpdate(final String url, final String path) {
        progress.show();
        new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    File f = new File(path);
                    if (!f.exists()) {
                        // 如果下载目录不存在，则新建它
                        boolean success = (new File(path)).mkdirs();
                        if (success) {
                            LogUtil.i(
                                    getClass().getName(),
                                    "Directory: " + path
                                            + " created");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(getClass().getName(),
                            "Error creating folder", e);
                }

                try {
                    File f = new File(path, "update.apk");
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception e) {

                }
                HttpURLConnection c = null;
                FileOutputStream f = null;
                InputStream in = null;
                try {
                    // Counters are reset before connecting, so progress from an earlier attempt
                    // does not carry over.
                    total = 0;
                    downloaded = 0;

                    URL u = new URL(url);
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("GET");
                    c.setIfModifiedSince(0);
                    c.connect();
                    f = new FileOutputStream(new File(path,
                            "update.apk"));

                    in = c.getInputStream();
                    total = c.getContentLength();
                    int lenght = 0;
                    while ((lenght = in.read(buffer)) > 0) {
                        f.write(buffer, 0, lenght);

                        downloaded += lenght;
                        // One Runnable is posted per chunk; each reads total and downloaded when
                        // it runs, so it shows the latest count rather than the count at posting
                        // time.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (total <= 0) {
                                    progress.setMessage("已下载" + downloaded / 1024 + "KB,请稍候...");
                                    return;
                                }
                                float process = ((float) downloaded / total) * 100;
                                progress.setMessage("已下载" + (int) process + "%,请稍候...");

                            }

                        });
                    }
                    // The stream is closed before the installer is launched, so the APK is fully
                    // written; the closeQuietly call in finally covers the failure paths.
                    f.close();

                    onDownloadFinish();
                } catch (Exception e) {
                    LogUtil.e(getClass().getName(), "", e);
                    // On failure the dialog is dismissed and updating cleared on the main thread,
                    // which lets the worker's wait loop end and startup continue.
                    mHandler.post(new Runnable() {
                        public void run() {
                            progress.cancel();
                            updating = false;
                        }
                    });
                } finally {
                    FileUtil.closeQuietly(in);
                    FileUtil.closeQuietly(f);
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * On the main thread the dialog is dismissed and the installer launched before updating is
     * cleared, so the worker moves on only after the install screen was requested.
     */
    private void onDownloadFinish() {
        mHandler.post(new Runnable() {
            public void run() {
                progress.cancel();
                update();
                updating = false;
            }

        });

    }

    /**
     * Opens the downloaded APK with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK starts
     * the installer in its own task, and the path matches the one donwloadUpdate writes.
     */
    private void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(LhbConstant.BASE_PATH + "Update/"
                + "update.apk")), "application/vnd.android.package-archive");
        startActivity(intent);

    }

    /**
     * Not cancelable, so only the two buttons resolve it: OK starts the download (updating stays
     * true until it ends), Cancel clears the flag. If the dialog cannot be shown, the flag is
     * cleared so the worker does not wait forever.
     */
    private void showUpdateDialog(final ClientVersion newVer) {
        try {
            new AlertDialog.Builder(WelcomeActivity.this).setTitle("发现新版本客户端")
                    .setMessage("是否现在升级？升级内容为：\n" + newVer.getDesc())
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            update(newVer);

                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updating = false;
                        }
                    }).show();
        } catch (Exception e1) {
            updating = false;
        }
    }

    /**
     * Acts only when network status is 2 or the list has at most one entry. An add entry downloads
     * <propId>.zip into Anims/, unzips it into Anims/<propId>/, stores its LPT value and deletes
     * the zip; add entries with no URL are skipped. A remove entry deletes Anims/<propId>/. Any
     * exception stops processing the rest of the list.
     */
    private void downloadAnims(ArrayList<VipAnim> animList) {
        try {
            if (null != animList && animList.size() != 0) {
                if (LhbApplication.getInstance().getNetworkStatus() == 2
                        || animList.size() <= 1) {
                    for (int i = 0; i < animList.size(); i++) {
                        if (animList.get(i).getActionType() == VipAnim.ACTION_ADD) {
                            String url = animList.get(i).getUrl();
                            if (url == null || url.length() == 0) continue;

                            String path = LhbConstant.BASE_PATH + "Anims/";
                            String fileName = animList.get(i).getPropId() + ".zip";

                            boolean res = HttpRequest.downloadFile(path, fileName, url);
                            if (res) {
                                FileUtil.Unzip(path + fileName, path + animList.get(i).getPropId() + "/");
                                // Written after each successful unzip, so the last successful
                                // entry's value is the one kept.
                                LhbApplication.getInstance().getDatabaseInterface().addSetting("LPT", animList.get(i).getLpt());
                                File f = new File(path + fileName);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        } else if (animList.get(i).getActionType() == VipAnim.ACTION_REMOVE) {
                            String path = LhbConstant.BASE_PATH + "Anims/" + animList.get(i).getPropId() + "/";
                            FileUtil.deleteDirectory(path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
    }

    /**
     * Strips everything except digits and dots, splits on dots and compares the parts numerically
     * from left to right; a missing or empty part counts as 0. Examples: "V2.10" against "2.9.5"
     * compares 10 with 9 at the second part and returns 1, and "1.0" against "1" returns 0. A part
     * too long for a long makes parseLong throw NumberFormatException.
     */
    public static int compareVersion(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long m = (i < x.length && x[i].length() > 0) ? Long.parseLong(x[i]) : 0;
            long n = (i < y.length && y[i].length() > 0) ? Long.parseLong(y[i]) : 0;
            if (m != n) {
                return m < n ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Sends a "StartupReport" only when the network status is non-zero; failures are logged and
     * never reach the caller.
     */
    private void report(String content) {
        try {
            if (LhbApplication.getInstance().getNetworkStatus() != 0) {
                LhbApplication.getInstance().getSystemApi().report("StartupReport", content);
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

}
