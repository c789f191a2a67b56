package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * Screen for a live room. It implements ViewFactory so the radio image switcher can ask it for
 * image views.
 */
public class LiveActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
    private int radioId;
    private EditText et_comment;
    private ImageButton ib_face;
    private TextView tv_midTitle;
    private TextView ErrMsgLayout;

    private ImageView iv_playBgMusic, iv_car;

    private GridView emotion_view; // 表情面板
    private ImageSwitcher radioImgSwitcher;
    private GridView visitorGrid;
    private ResizeLayout rl_player_root;

    private Activity mActivity;
    private MessageParser mParser;
    private RadioInfo radio;

    private Timer animTimer;
    private AnimTimerTask animTimerTask;

    /**
     * Fixed slots for up to five listeners. The visitor grid reads them from index 0 and stops at
     * the first null slot, so filled slots must come first.
     */
    private LiveUser[] sitAudiences = new LiveUser[5]; //试听用户
    private InputMethodManager imm; //键盘输入处理
    private EmotionGridAdapter adapter; //表情适配器
    private CommonAdapter visitorDapter; //听众适配器
    private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>(); //可视化用户数据

    /**
     * The root layout height once the room is set up. It stays 0 until setAdapterRunnable records
     * it, and the resize listener uses it as the full-height baseline.
     */
    private int rootHeight = 0;

    private boolean isEmotionShowing = false;
    private boolean isRefreshingVisitor = false; //标记更新听众列表

    /**
         * 播放/暂停背景音乐
         */
        private View.OnClickListener playBgMusicListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
                        // With no live engine, the click does nothing. Any other failure is logged
                        // and the icon is left as it was.
                        if(liveEng != null) {
                            // A paused engine is resumed before the music toggle, so starting
                            // music never leaves the live stream paused.
                            if(liveEng.isPaused()) {
                                liveEng.resumeLive();
                            }

                            IAudioMixer mixer = liveEng.getLiveMixer();
                            if(mixer.isPlaying()) {
                                mixer.stopBgMusic();
                                iv_playBgMusic.setImageResource(R.drawable.live_start_play);
                            } else {
                                mixer.playBgMusic();
                                liveEng.getAudioStreamer().startMusic(radio.getPlayList().getSelectedTrack());

                                iv_playBgMusic.setImageResource(R.drawable.ic_live_pause_normal);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
        };

    /**
         * 进入点歌清单页面
         */
        private View.OnClickListener toPlayListListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("radioId", radioId);
                    intent.setClass(mActivity, LivePlayListActivity.class);
                    startActivity(intent);
                }
        };

    /**
         * 表情项单击回调接口
         */
        private GridView.OnItemClickListener itemclicklistener = new GridView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onClickInsertFace(position);
                }
        };

    /**
         * 监听软键盘的上下移动
         */
        private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {

                @Override
                public void OnResize(int w, int h, int oldw, int oldh) {
                    Message msg = new Message();
                    // Message 3 carries the new height in arg1 and message 4 carries none. With
                    // rootHeight 1200, shrinking to 600 sends 3/600, growing back to 900 sends
                    // 3/900, and reaching 1200 sends 4.
                    int mode = 4;
                    if(rootHeight > 0) {
                        if(h >= oldh) {
                            if(h < rootHeight) {
                                msg.arg1 = h;
                                mode = 3;
                            }
                        } else {
                            msg.arg1 = h;
                            mode = 3;
                        }
                    } else {
                        // Before rootHeight is known, only a shrink counts as a height change.
                        if(h < oldh) {
                            msg.arg1 = h;
                            mode = 3;
                        }
                    }
                    msg.what = mode;
                    mHandler.sendMessage(msg);
                }
        };

    private View.OnClickListener emotion_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    // 0 is View.VISIBLE, so this branch swaps the open emotion panel for the
                    // keyboard.
                    if (emotion_view.getVisibility() == 0) {
                        // Focus and the keyboard are requested 20 ms later rather than now, so
                        // they run after this click has hidden the panel and swapped the icon.
                        mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    et_comment.requestFocus();
                                    imm.showSoftInput(et_comment, 0);
                                }
                            }, 20);
                        emotion_view.setVisibility(View.GONE);
                        ib_face.setImageResource(R.drawable.btn_insert_face);
                        isEmotionShowing = false;
                    } else {
                        imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
                        emotion_view.setVisibility(View.VISIBLE);
                        ib_face.setImageResource(R.drawable.btn_insert_keyboard);
                        isEmotionShowing = true;
                    }
                    } catch(Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            };
    
    private View.OnClickListener more_listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moreForLive();
            }
    };
    
        /**
         * 显示试听用户
         */
        Runnable showVisitorData = new Runnable() {
                @Override
                public void run() {
                    // Each column is a sixth of the display width less 6 px. For example, 720 / 6
                    // = 120, minus 6 gives 114. This value is used both as the adapter item width
                    // and as the grid column width.
                    int displayWidth = LhbApplication.getInstance().getDisplayWidth() / 6;
                    try {
                        displayWidth = displayWidth - 6;
                        if (sitAudiences != null && sitAudiences.length > 0) {

                            if (visitorData != null) {
                                // This runs before this pass adds any rows to visitorData.
                                recycleSitHeaders();
                            }

                            LiveUser tempUser;
                            HashMap<String, Object> map;
                            for (int i = 0; i < sitAudiences.length; i++) {
                                tempUser = sitAudiences[i];
                                if (tempUser == null) {
                                    break;
                                }
                                map = new HashMap<String, Object>();
                                map.put("ivFriendImg", tempUser.getPortraitUrl());
                                map.put("userId", tempUser.getUserId());
                                map.put("object", tempUser);
                                map.put("isOnline", "[visibility:]gone");
                                map.put("vipFlag", "gone");
                                // propImg falls back to "gone" when the user has no prop id or no
                                // URL is found for it.
                                if (tempUser.getPropId() != 0) {
                                    map.put("propId", tempUser.getPropId());
    
                                    String propUrl = EquipmentMgr.getInstance().getProbUrl(tempUser.getPropId());
                                    if (propUrl != null && propUrl.length() > 0) {
                                        map.put("propImg", propUrl);
                                    } else {
                                        map.put("propImg", "gone");
                                    }
                                } else {
                                    map.put("propImg", "gone");
                                }
    
                                visitorData.add(map);
    
                                // Only the first such user starts the timer, because it is created
                                // only while animTimer is null and only on API 11 or later. It
                                // runs as a daemon thread, first after 1 s and then every 1 s.
                                if (tempUser.getPropId() > 1000) {
                                    if (Build.VERSION.SDK_INT >= 11 && animTimer == null) {
                                        animTimer = new Timer(true);
                                        animTimerTask = new AnimTimerTask();
    
                                        animTimer.schedule(animTimerTask, 1000, 1000);
                                    }
                                }
                            }
                            // 最后添加一个更多项,跳转到简单好友列表界面
                            map = new HashMap<String, Object>();
                            // The trailing "more" item has userId 0, which sends a click to the
                            // full listener list instead of a profile.
                            map.put("ivFriendImg", R.drawable.visitors_morebox);
                            map.put("userId", 0);
                            map.put("isOnline", "[visibility:]gone");
                            map.put("vipFlag", "gone");
                            map.put("propImg", "gone");

                            visitorData.add(map);

                            visitorDapter = new CommonAdapter(mActivity, visitorData, R.layout.visitorgalleryitem, new String[] {
                                            "ivFriendImg", "isOnline", "vipFlag", "propImg"
                            }, new int[] {
                                            R.id.friendsPic, R.id.online, R.id.iv_vflag, R.id.iv_car
                            }, R.layout.visitorgalleryitem, true, displayWidth);
    
                            visitorGrid.setVisibility(View.VISIBLE);
                            visitorGrid.setColumnWidth(displayWidth);
                            visitorGrid.setAdapter(visitorDapter);

                            visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                                        try {
                                            HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItemAtPosition(pos);
                                            if (map != null) {
                                                int userId = (Integer) map.get("userId");
                                                // Both -1 and 0 open the full listener list. Any
                                                // other id opens that user's page, with the id
                                                // passed as a string.
                                                if (userId != -1 && userId != 0) { // 跳转到人员个人中心页面
                                                    Intent in = new Intent();
                                                    in.putExtra("userId", userId + "");
                                                    in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
                                                    startActivity(in);
                                                } else { // 包括自己在内的全部用户
                                                    Intent in = new Intent();
                                                    // The type value 11 selects the listener list.
                                                    in.putExtra("type", 11); // 11:代表听众列表
                                                    in.putExtra("tUserId", LhbApplication.getInstance().getUserId()); // 自己
                                                    in.putExtra("radioId", radioId); // 听众所在的直播间
                                                    in.putExtra("title", "听众");
                                                    in.putExtra("isFromLive", true);

                                                    in.setClass(getApplicationContext(), SimpleFriendListActivity.class);

                                                    startActivity(in);
                                                }
                                            }
                                        } catch (Exception e) {
                                            LogUtil.d(getClass().getName(), "", e);
                                        }
                                    }
                                });
                        } else {
                            visitorGrid.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        LogUtil.e("", "", e);
                    } finally {
                        // The flag is cleared in finally, so a failed pass never leaves it set.
                        isRefreshingVisitor = false;
                    }
                }
            };

    Runnable setAdapterRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //房间标题
                    tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
                    resumeLiveComment();
                    ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();

                    showAudienceCount(liveEng.getAudienceCount());
                    if(liveEng.getUserRockGiftInfo() != null) {
                        showUserRockGiftLeft(liveEng.getUserRockGiftInfo().getLeft());
                    }

                    if (radio != null) {
                        // When big images are to be downloaded, a fixed placeholder is shown.
                        // Otherwise the room's own gallery images are loaded.
                        if (LhbApplication.getInstance().isDownloadBigImage()) {
                            try {
                                radioImgSwitcher.setImageResource(R.drawable.ic_radio);
                            } catch (OutOfMemoryError e) {
                                LogUtil.d(getClass().getName(), "", e);
                            } catch (Exception e) {
                                LogUtil.d(getClass().getName(), "", e);
                            }
                        } else {
                            initRadioGalleryImages();
                        }
                    }

                    ErrMsgLayout.setVisibility(View.GONE);
                    // This is recorded last, after the title, counts and images are set, so the
                    // resize listener compares against the full laid-out height.
                    rootHeight = rl_player_root.getHeight();
                } catch (Exception e) {
                    LogUtil.e(getClass().getName(), "", e);
                }
            }
    };

}
