package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.VipAnim;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {

    private RadioInfo radio;
    private int radioId;
    private ProgressDialog progress;
    private MessageParser mParser;
    private Activity mActivity;
    private ImageView iv_cert;
    private RelativeLayout rl_comment_bar;
    private LinearLayoutForListView list_comment;
    private boolean switcingToRock;
    private List<HashMap<String, Object>> commentData = null;
    private CommonAdapter simpleAdapter;
    private int msgInterval = 0;
    private int msgLengthLimit = 30;
    private int msgStartSec;
    private int total = 0;
    private int downloaded = 0;
    private VipAnim anim;
    private HashMap<String, Object> liveCommentIds = null;
    private boolean isAnimShowing = false;
    private boolean isCertRunning = false;

    private Handler mAniHandler = new Handler();

    private static boolean isDJ = false;

    class AvatarClickListener implements View.OnClickListener {

        private HashMap<String, Object> map;

        public AvatarClickListener(HashMap<String, Object> map) {
            this.map = map;
        }

        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                if (map.get("commentuserid") != null
                        && !map.get("commentuserid").equals("null")) {
                    intent.putExtra("userId", "" + map.get("commentuserid"));
                } else {
                    intent.putExtra("userId", "" + "1");
                }
                intent.setClass(mActivity, PersonInfoActivity_new.class);
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }

    }

    class AvatarLongClickListener implements View.OnLongClickListener {

        private HashMap<String, Object> map;

        public AvatarLongClickListener(HashMap<String, Object> map) {
            this.map = map;
        }

        public boolean onLongClick(View v) {
            boolean result = false;
            String nickname = (String) map.get("nickname");
            short liveId = (Short) map.get("liveId");
            if (LhbApplication.getInstance().isDJLiving() || isDJ
                    || LhbApplication.getInstance().getUser_2().isAdmin()) {
                checkKickOut(nickname, liveId);
                result = true;
            }
            return result;
        }
    }

    private void donwloadUpdate(final String url, final String path) {
        progress.show();
        new Thread() {
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Exception e) {
                    LogUtil.d(getClass().getName(), "", e);
                }
                byte[] buffer = new byte[1024];
                try {
                    File f = new File(path);
                    if (!f.exists()) {
                        boolean success = new File(path).mkdirs();
                        if (success) {
                            LogUtil.i(getClass().getName(), "Directory: " + path
                                    + " created");
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.e(getClass().getName(), "Error creating folder", ex);
                }
                try {
                    File f = new File(path, "update.apk");
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception ex) {
                }
                try {

                    total = 0;
                    downloaded = 0;

                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) u
                            .openConnection();
                    c.setRequestMethod("GET");
                    c.setIfModifiedSince(0);
                    c.connect();
                    FileOutputStream f = new FileOutputStream(new File(path,
                            "update.apk"));

                    InputStream in = c.getInputStream();

                    total = c.getContentLength();

                    int lenght = 0;
                    while (true) {
                        lenght = in.read(buffer);
                        if (lenght > 0) {
                            f.write(buffer, 0, lenght);
                            downloaded += lenght;

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    float per = (float) downloaded / (float) total * 100;
                                    progress.setMessage("已下载" + (int) per
                                            + "%,请稍候...");

                                }

                            });
                        } else {
                            f.close();
                            onDownloadFinish();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.e(getClass().getName(), "", ex);
                }
            }
        }.start();
    }

    private void onDownloadFinish() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                progress.cancel();
                update();

            }

        });
    }

    private void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 执行的数据类型
        intent.setDataAndType(
                Uri.fromFile(new File(LhbConstant.BASE_PATH + "Update/"
                        + "update.apk")),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void showUpdateTips() {
        SystemProperties properties = LhbApplication.getInstance().getProperties();
        if (properties != null) {
            ClientVersion ver = properties.getCurrentVersion();
            if (ver != null) {
                boolean ignore = false;
                for (int i = 0; i < ver.getIgnoreVersion().length; i++) {
                    if (LhbApplication.getInstance().getVersion().compareToIgnoreCase(ver.getIgnoreVersion()[i]) == 0) {
                        ignore = true;
                    }
                }
                if (!ignore && ver.getVersion().compareToIgnoreCase(LhbApplication.getInstance().getVersion()) > 0 && LhbApplication.getInstance().getVersion().contains("V")) {
                    LhbApplication.getInstance().report("ShowUpdateDialog", "currentVersion=" + LhbApplication.getInstance().getVersion() + " targetVersion=" + ver.getVersion());
                    showUpdateDialog(ver);
                }
            }
        }
    }
    
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                if (rl_comment_bar.getVisibility() == View.VISIBLE) {
                    hideCommentBar();
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showLeaveLiveTips(final String msg) {
        if (msg != null && msg.length() > 0) {
            mHandler.post(new Runnable() {

                public void run() {
                    try {
                        Toast.makeText(getApplicationContext(), msg,
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            });

        }
    }

    private void leaveTheLive() {
        stopMusicJump();
        dismissLeavingTips();
        showViewWithoutLive();

    }

    private synchronized void switchToRock() {
        if (ScreenManager.getScreenManager().getCurrentActivity() != this) {
            return;
        }
        try {
            if (LhbApplication.getInstance().isDJLiving()) {
                return;
            }
            if (switcingToRock) {
                return;
            }
            switcingToRock = true;
            try {
                Activity topAcitivity = ScreenManager.getScreenManager()
                        .getCurrentActivity();
                String acitivityName = topAcitivity.getClass().getName();
                if (acitivityName
                        .equalsIgnoreCase(ShakeGuideActivity.class.getName())) {
                    topAcitivity.finish();

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
            Intent intent = new Intent();
            intent.putExtra("radio", radio);
            if (isDJ == true) {
                intent.putExtra("isDJ", 1);
            }
            intent.putExtra("msgInterval", msgInterval);
            intent.putExtra("msgLengthLimit", msgLengthLimit);
            intent.putExtra("msgStartSec", msgStartSec);
            if (LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("first_start_shake")) {
                intent.setClass(mActivity, ShakeActivity.class);
            } else {
                intent.setClass(mActivity, ShakeGuideActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            switcingToRock = false;
            LogUtil.s("", e);
            LogUtil.d(getClass().getName(), "", e);
        } catch (OutOfMemoryError error) {
            switcingToRock = false;
            System.gc();
            LogUtil.s("", error);
            LogUtil.d(getClass().getName(), "", error);
        } finally {
            switcingToRock = false;
        }

    }

    private void resumeLiveComment() {
        try {
            simpleAdapter = null;
            if (commentData != null) {
                commentData.clear();
            }
            if (list_comment != null) {
                list_comment.removeAllViews();
            }
            final HashMap<String, Object>[] list = LiveUtil.getLiveDatas();
            if (list != null) {
                if (list.length <= 30) {
                    putLiveCommentAndShow(list);
                } else {
                    new Thread() {
                        public void run() {
                            putLiveCommentAndShow(list);
                        }
                    }.start();

                }

            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private synchronized void putLiveCommentAndShow(
            HashMap<String, Object>[] list) {

        try {

            simpleAdapter = null;
            if (commentData != null) {
                commentData.clear();
            }

            for (int i = 0; i < list.length; i++) {
                HashMap<String, Object> map = list[i];
                if (map != null) {
                    String msgId = "" + map.get("msgId");
                    if (liveCommentIds.containsKey(msgId)) {
                        continue;
                    }
                    liveCommentIds.put(msgId, msgId);
                    String nickname = (String) map.get("nickname");
                    String userId = "" + map.get("commentuserid");
                    if (isDJ == true) {
                        AvatarLongClickListener avatarLongClickListener = new AvatarLongClickListener(
                                map);
                        map.put("AvatarLongClickListener",
                                avatarLongClickListener);
                    }
                    map.put("iv_avatar", new AvatarClickListener(map));
                    map.put("ll_comment", new ShowCommentListener(userId,
                            nickname));

                    if (commentData == null) {
                        commentData = Collections
                                .synchronizedList(new ArrayList<HashMap<String, Object>>());
                    }
                    commentData.add(map);

                }
            }
            mHandler.post(showLiveComment);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    public void addLiveComment(final Intent intent) {
        if (intent != null) {
            try {

                final HashMap<String, Object> map = (HashMap<String, Object>) intent
                        .getSerializableExtra("map");
                if (map.containsKey("propId") == true) {
                    final short propId = Short
                            .valueOf("" + map.get("propId"));
                    if (propId != 0) {
                        new Thread() {
                            public void run() {

                                try {
                                    int commentuserid = (Integer) map
                                            .get("commentuserid");
                                    final Equipment eq = EquipmentMgr.getInstance().getEquipment(propId);
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            map.put("propImg", eq.getImage());
                                            addLiveCommentData(intent, map);
                                        }
                                    });

                                } catch (Exception e) {
                                    LogUtil.e("", e.getMessage());
                                }

                            }
                        }.start();
                    }
                } else {
                    addLiveCommentData(intent, map);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    private synchronized void addLiveCommentData(Intent intent,
            HashMap<String, Object> map) {
        if (intent != null) {
            try {

                String msgId = "" + map.get("msgId");
                if (liveCommentIds.containsKey(msgId)) {
                    return;
                }
                liveCommentIds.put(msgId, msgId);
                String nickname = (String) map.get("nickname");
                String userId = "" + map.get("commentuserid");

                String content = (String) map.get("text");
                content = mParser.parseEmotion(content);

                byte msgType = intent.getByteExtra("msgType", (byte) 0);

                map.put("iv_avatar", new AvatarClickListener(map));

                map.put("ll_comment", new ShowCommentListener(userId, nickname));

                if (isDJ == true
                        || LhbApplication.getInstance().getUser_2().isAdmin()) {
                    AvatarLongClickListener avatarLongClickListener = new AvatarLongClickListener(
                            map);
                    map.put("AvatarLongClickListener", avatarLongClickListener);
                }

                if (msgType == 1) {

                    map.put("commentusernickname", "[visibility:]gone");
                    CharSequence htmlContent = mParser.parseHtmlMessage(content);
                    SpannableStringBuilder ss = new SpannableStringBuilder(
                            htmlContent);
                    short propId = 0;
                    if (map.containsKey("propId")) {
                        propId = (Short) map.get("propId");
                    }
                    if (propId > 1000) {
                        ss.setSpan(LhbConstant.BROWN_SPAN, 0,
                                htmlContent.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ss.setSpan(LhbConstant.BLUE_SPAN, 0,
                                htmlContent.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    map.put("Content", ss);
                } else if (msgType == 4) {
                    map.put("commentusernickname", "[visibility:]gone");
                    CharSequence htmlContent = mParser.parseHtmlMessage(content);
                    SpannableStringBuilder ss = new SpannableStringBuilder(
                            htmlContent);
                    ss.setSpan(LhbConstant.ORANGE_SPAN, 0,
                            htmlContent.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    map.put("Content", ss);
                } else {
                    map.put("commentusernickname",
                            mParser.parseHtmlMessage(nickname));
                    if (msgType == 3
                            || msgType == 2) {
                        CharSequence htmlContent = mParser
                                .parseHtmlMessage(content);
                        SpannableStringBuilder ss = new SpannableStringBuilder(
                                htmlContent);
                        ss.setSpan(LhbConstant.ORANGE_SPAN, 0,
                                htmlContent.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        map.put("Content", ss);

                    } else {
                        map.put("Content", mParser.parseHtmlMessage(content));
                    }

                    

                }

                if (map != null) {
                    boolean sendComment = intent.getBooleanExtra("sendComment",
                            false);
                    commentData.add(0, map);
                    if (sendComment == true) {
                        mHandler.post(showSendedLiveComment);
                    } else {
                        mHandler.post(showLiveComment);
                    }

                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    }

    private void handleGotMarriage(final String url, final String msg) {

        if (!isCertRunning) {
            isCertRunning = true;
            if (iv_cert == null) {
                iv_cert = (ImageView) findViewById(R.id.iv_cert);
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        final BitmapDrawable drawable = MyImageLoader.getInstance()
                                .getBitmap(url, 300, 300);
                        mAniHandler.postDelayed(new Runnable() {

                            public void run() {
                                try {

                                    if (drawable == null) {
                                        stopCertRunning();
                                    } else {
                                        iv_cert.setImageDrawable(drawable);
                                        iv_cert.setVisibility(View.VISIBLE);
                                        if (iv_cert != null
                                                && iv_cert.getAnimation() != null) {
                                            iv_cert.clearAnimation();
                                        }
                                        AnimationSet animSet = (AnimationSet) AnimationUtils
                                                .loadAnimation(
                                                        LhbPlayerActivity.this,
                                                        R.anim.cert_in);
                                        animSet.setFillAfter(true);
                                        iv_cert.setAnimation(animSet);
                                        animSet.start();
                                        mHandler.postDelayed(new Runnable() {

                                            public void run() {

                                                stopCertRunning();

                                                Toast.makeText(
                                                        LhbPlayerActivity.this,
                                                        msg,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }, 6000);

                                    }
                                } catch (Exception e) {
                                    LogUtil.d(getClass().getName(), "", e);
                                } catch (OutOfMemoryError e) {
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

    }
    
    public void stopCertRunning() {
        try {
            if (iv_cert != null) {
                if (iv_cert.getAnimation() != null) {
                    iv_cert.clearAnimation();
                }
                if (iv_cert.getDrawable() != null) {
                    iv_cert.getDrawable().setCallback(null);
                    iv_cert.setBackgroundDrawable(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isCertRunning = false;
            if (iv_cert != null) {
                iv_cert.setVisibility(View.GONE);
            }
        }
    }
    
    private void handleGotGift(Intent intent){
        if (!isAnimShowing) {
            String url = intent.getStringExtra("imgUrl");
            if (url != null && url.contains("http")) {
            	
            	BitmapDrawable drawable=MyImageLoader.getInstance().getBitmapFromLocal(url);
            	if(drawable!=null)
            	{
            		Bitmap bmp=drawable.getBitmap();
            		Message msg = new Message();
                    msg.what = 12;
                    msg.obj  = bmp;
                    mHandler.sendMessage(msg);
            	}
            	
            }
        }
    }
    
    public int getRadioId(){
        return this.radioId;
    }
}
