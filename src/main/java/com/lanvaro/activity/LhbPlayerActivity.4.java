package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.User;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Player screen with the comment list, the visitor and seated audience grids, the flashing
 * play-bar handle and the seek bar. The runnables below change views, so they must run on the UI
 * thread.
 */
public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
    private static String NEXT_PAGE = "获取下一页";

    private Activity mActivity;

    //收听者
    private ShareDialogAdapter visitorDapter;
    private GridView visitorGrid;
    private TextView tv_noVisitor;
    private ArrayList<User> visitorList;
    /**
     * Fixed five seats. Entries are read in order, and the first null ends the seated list.
     */
    private LiveUser[] sitAudiences = new LiveUser[5];
    private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();

    //comment
    private List<HashMap<String, Object>> commentData = null;
    private CommonAdapter simpleAdapter;
    private EmotionGridAdapter adapter;
    private LinearLayoutForListView list_comment;
    private ScrollView scrollview;
    private int page = 1;
    private View nextPageView = null;

    private ImageView iv_car;
    private ImageView iv_handleIcon;
    private long counter = 0;
    private Timer handleTimer;
    private HandleTask handleTask;

    private boolean isFirstTime = true;
    /**
     * Set while a visitor refresh is running. Every visitor runnable clears it when it finishes.
     */
    private boolean isRefreshingVisitor = false;
    private Timer animTimer;
    private AnimTimerTask animTimerTask;

    private int radioId;
    private int creatorId;

    private String commentExcep, showVisitorError;

    /**
     * Shows the paged comment list. The first call builds the adapter and attaches it, and later
     * calls only refresh it.
     */
    Runnable showComment = new Runnable() {
        @Override
        public void run() {
            try {
                if (simpleAdapter == null) {
                    simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item, new String[]{
                            "headportrait", "AvatarLongClickListener", "commentusernickname", "createtime", "Content",
                            "Sex", "iv_avatar", "ll_comment", "tv_delete", "deleteListener", "online", "propImg"}, new int[]{
                            R.id.iv_avatar, R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment,
                            R.id.iv_sex, R.id.iv_avatar, R.id.ll_comment, R.id.tv_delete, R.id.tv_delete, R.id.online, R.id.iv_car}, R.layout.comment_list_item, true);
                    try {
                        list_comment.removeAllViews();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    list_comment.setAdapter(simpleAdapter);

                    // The first render keeps the current scroll position. Any later render that
                    // builds a new adapter scrolls to the top of the list.
                    if (!isFirstTime) {
                        scrollview.smoothScrollTo(0, list_comment.getTop());
                    }
                    isFirstTime = false;
                } else {
                    // After the first build, rows are refreshed in place instead of getting a new
                    // adapter.
                    list_comment.notifyDataSetChanged();
                }

                // Paging stops at page 21. From then on, the next-page row is hidden instead of
                // being refreshed.
                if (LhbPlayerActivity.this.page < 21) {
                    initNextPageView(NEXT_PAGE);
                } else {
                    nextPageView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Shows incoming live comments. The first call builds the adapter, and later calls add the
     * newest row at the top.
     */
    Runnable showLiveComment = new Runnable() {
        @Override
        public void run() {
            try {
                if (simpleAdapter == null) {
                    simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
                            new String[]{"headportrait", "AvatarLongClickListener", "commentusernickname", "createtime", "Content", "Sex",
                                    "iv_avatar", "ll_comment", "tv_delete", "deleteListener", "online", "propImg"}, new int[]{
                            R.id.iv_avatar, R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment,
                            R.id.iv_sex, R.id.iv_avatar, R.id.ll_comment, R.id.tv_delete, R.id.tv_delete, R.id.online, R.id.iv_car}, R.layout.comment_list_item);
                    try {
                        list_comment.removeAllViews();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    list_comment.setAdapter(simpleAdapter);
                } else {
                    // An incoming live comment is added to the top only when the adapter already
                    // holds rows.
                    if (simpleAdapter.getCount() > 0) {
                        addViewToFirst();
                    }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Shows a comment the user has just sent. It is added at the top and the list scrolls up to
     * it.
     */
    Runnable showSendedLiveComment = new Runnable() {
        @Override
        public void run() {
            try {
                if (simpleAdapter == null) {
                    simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
                            new String[]{"headportrait", "AvatarLongClickListener", "commentusernickname", "createtime", "Content", "Sex",
                                    "iv_avatar", "ll_comment", "tv_delete", "deleteListener", "online", "propImg"}, new int[]{
                            R.id.iv_avatar, R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment,
                            R.id.iv_sex, R.id.iv_avatar, R.id.ll_comment, R.id.tv_delete, R.id.tv_delete, R.id.online, R.id.iv_car}, R.layout.comment_list_item);
                    try {
                        list_comment.removeAllViews();
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                    list_comment.setAdapter(simpleAdapter);
                    // The first comment sent creates the adapter and scrolls to the list top so it
                    // can be seen.
                    scrollview.smoothScrollTo(0, list_comment.getTop());
                } else {
                    try {
                        if (simpleAdapter != null) {
                            // Builds a fresh row for data position 0, the newest entry, and puts
                            // it at the top. Only that row is built, so the entry must already be
                            // first in commentData.
                            View v = simpleAdapter.getView(0, null, null);
                            v.setOnClickListener(list_comment.getOnclickListner());
                            list_comment.addView(v, 0);
                            scrollview.smoothScrollTo(0, list_comment.getTop());
                            // Caps the live list at 25 rows: once an insert makes it 26, the last
                            // data entry and the view at index 25 are dropped together, so the
                            // data and the views stay the same length.
                            if (commentData.size() > 25) {
                                commentData.remove(commentData.size() - 1);
                                list_comment.removeView(25);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    Runnable showCommentError = new Runnable() {
        @Override
        public void run() {
            try {
                Toast.makeText(getApplicationContext(), commentExcep, Toast.LENGTH_SHORT).show();
                // The list is hidden only when nothing has loaded. Comments that are already shown
                // stay visible after an error.
                if (commentData == null || commentData.size() == 0) {
                    list_comment.setVisibility(View.GONE);
                }
                // A failed load steps page back by one, so the count only includes pages that
                // actually loaded.
                page--;

            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    Runnable showVisitorErrorRunnbale = new Runnable() {
        @Override
        public void run() {
            // The refresh flag is cleared even when there is no error text. The text is shown only
            // when it is non-empty.
            isRefreshingVisitor = false;
            if (showVisitorError != null && showVisitorError.length() > 0) {
                tv_noVisitor.setText(showVisitorError);
                tv_noVisitor.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Rebuilds the seated grid from sitAudiences, then adds a final "more" cell.
     */
    Runnable showSitAudiences = new Runnable() {
        @Override
        public void run() {
            // Each cell is a sixth of the display width minus 6 px. For example, 720 px gives 120,
            // then 114.
            int aWidth = LhbApplication.getInstance().getDisplayWidth() / 6;
            try {
                aWidth -= 6;
                if (sitAudiences != null) {
                    if (visitorData != null) {
                        recycleSitHeaders();
                    }

                    // Slots are filled from index 0, and the first null ends the scan. An entry
                    // placed after a gap is never shown.
                    for (int index = 0; index < sitAudiences.length; index++) {
                        LiveUser tempUser = sitAudiences[index];
                        if (tempUser == null) {
                            break;
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ivFriendImg", tempUser.getPortraitUrl());
                        map.put("userId", tempUser.getUserId());
                        map.put("object", tempUser);
                        map.put("isOnline", "[visibility:]gone");
                        map.put("vipFlag", "gone");
                        if (tempUser.getPropId() != 0) {
                            map.put("propId", tempUser.getPropId());
                            String aUrl = EquipmentMgr.getInstance().getProbUrl(tempUser.getPropId());
                            if (aUrl != null && aUrl.length() > 0) {
                                map.put("propImg", aUrl);
                            } else {
                                map.put("propImg", "gone");// 前端没有找到相应的turntable图片
                            }
                        } else {
                            map.put("propImg", "gone");
                        }
                        visitorData.add(map);

                        // if use turnTable
                        if (tempUser.getPropId() > 1000) {
                            // start the car animation timer
                            if (Build.VERSION.SDK_INT >= 11 && animTimer == null) {
                                animTimer = new Timer(true);
                                animTimerTask = new AnimTimerTask();
                                animTimer.schedule(animTimerTask, 1000, 1000);
                            }
                        }
                    }

                    // Trailing "more" cell. It uses userId 0 here but -1 in the visitor grid, so
                    // each grid's click handler has to test for its own value.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ivFriendImg", R.drawable.visitors_morebox);
                    map.put("userId", 0);
                    map.put("isOnline", "[visibility:]gone");
                    map.put("vipFlag", "gone");
                    map.put("propImg", "gone");
                    visitorData.add(map);

                    visitorDapter = new ShareDialogAdapter(mActivity, visitorData, R.layout.visitorgalleryitem,
                            new String[]{"ivFriendImg", "isOnline", "vipFlag", "propImg"}, new int[]{
                            R.id.friendsPic, R.id.online, R.id.iv_vflag, R.id.iv_car}, R.layout.visitorgalleryitem, true, aWidth, aWidth);
                    visitorGrid.setVisibility(View.VISIBLE);
                    visitorGrid.setColumnWidth(aWidth);
                    visitorGrid.setAdapter(visitorDapter);

                    visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                HashMap<String, Object> obj = (HashMap<String, Object>) parent.getItemAtPosition(position);
                                if (obj != null) {
                                    int userId = (Integer) obj.get("userId");
                                    // This grid treats both 0 and -1 as the "more" cell and opens
                                    // the audience list for the current user. Any other id opens
                                    // that user's profile.
                                    if (userId != -1 && userId != 0) {
                                        Intent in = new Intent();
                                        // The profile screen takes the user id as a string extra.
                                        in.putExtra("userId", userId + "");
                                        in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
                                        startActivity(in);
                                    } else {
                                        Intent in = new Intent();
                                        in.putExtra("type", 11);
                                        in.putExtra("tUserId", LhbApplication.getInstance().getUserId());
                                        in.putExtra("radioId", radioId);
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
                // Cleared in finally so a failed rebuild does not leave the refresh flag set.
                isRefreshingVisitor = false;
            }
        }
    };

    /**
     * Rebuilds the visitor grid from visitorList, then adds a final "more" cell.
     */
    Runnable showVisitorData = new Runnable() {

        public void run() {
            // Same cell width as the seated grid. A sixth of the display width minus 6, so 1080 px
            // gives 174.
            int aWidth = LhbApplication.getInstance().getDisplayWidth() / 6;
            try {
                aWidth -= 6;
                // An empty visitorList keeps the current grid when there is already data to show.
                // If visitorList is null, or empty with no data yet, the "no visitor" branch runs
                // instead.
                if ((visitorList != null && visitorList.size() == 0) && visitorData.size() > 0) {
                    return;
                }

                if (visitorList != null && visitorList.size() > 0) {
                    // Dropped before rebuilding, so a failure partway through leaves no adapter
                    // for the old data.
                    visitorDapter = null;
                    if (visitorData != null) {
                        recycleSitHeaders();
                    }

                    for (int index = 0; index < visitorList.size(); index++) {
                        User tempUser = visitorList.get(index);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ivFriendImg", tempUser.getImage());
                        map.put("userId", tempUser.getUserId());
                        map.put("object", tempUser);
                        // On a live radio, the online dot is always hidden, whatever the user's
                        // own status.
                        if (isLivingRadio()) {
                            map.put("isOnline", "[visibility:]gone");
                        } else if (tempUser.isOnline()) {
                            map.put("isOnline", "[visibility:]visible");
                        } else {
                            map.put("isOnline", "[visibility:]gone");
                        }

                        int vipValue = tempUser.getVip();
                        // Only levels 1 to 5 get a mark. For example, level 3 uses the base
                        // resource plus 2. Level 0, negative values or anything above 5 hide the
                        // flag.
                        if (vipValue > 0 && vipValue < 6) {
                            // drawable resource of the first vip mark, one per vip level
                            map.put("vipFlag", 2130839262 + vipValue - 1);
                        } else {
                            map.put("vipFlag", "gone");
                        }

                        if (tempUser.getEquipmentUrl() != null && tempUser.getEquipmentUrl().length() > 0) {
                            map.put("propImg", tempUser.getEquipmentUrl());
                        } else {
                            map.put("propImg", "gone");
                        }

                        visitorData.add(map);
                    }

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ivFriendImg", R.drawable.visitors_morebox);
                    map.put("userId", -1);
                    map.put("isOnline", "[visibility:]gone");
                    map.put("vipFlag", "gone");
                    map.put("propImg", "gone");
                    visitorData.add(map);

                    visitorDapter = new ShareDialogAdapter(mActivity, visitorData, R.layout.visitorgalleryitem,
                            new String[]{"ivFriendImg", "isOnline", "vipFlag", "propImg"}, new int[]{
                            R.id.friendsPic, R.id.online, R.id.iv_vflag, R.id.iv_car}, R.layout.visitorgalleryitem, true, aWidth, aWidth);
                    visitorGrid.setVisibility(View.VISIBLE);
                    tv_noVisitor.setVisibility(View.GONE);
                    visitorGrid.setColumnWidth(aWidth);
                    visitorGrid.setAdapter(visitorDapter);

                    visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            try {
                                HashMap<String, Object> obj = (HashMap<String, Object>) parent.getItemAtPosition(position);
                                if (obj != null) {
                                    int userId = (Integer) obj.get("userId");
                                    // Only -1 opens the visitor list, for creatorId. Every other
                                    // id, 0 included, goes to the profile screen.
                                    if (userId == -1) {
                                        Intent in = new Intent();
                                        in.putExtra("type", 11);
                                        in.putExtra("tUserId", creatorId);
                                        in.putExtra("radioId", radioId);
                                        in.putExtra("title", "访客");
                                        if (isLivingRadio()) {
                                            in.putExtra("isFromLive", true);
                                        }
                                        in.setClass(getApplicationContext(), SimpleFriendListActivity.class);
                                        startActivity(in);
                                    } else {
                                        Intent in = new Intent();
                                        in.putExtra("userId", userId + "");
                                        in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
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
                    tv_noVisitor.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                LogUtil.e("", "", e);
            } finally {
                // Cleared in finally, even on the early return for an empty list.
                isRefreshingVisitor = false;
            }
        }
    };

    Bitmap creatorBmp = null;


    Runnable mFlashHandler = new Runnable() {
        @Override
        public void run() {
            try {
                // The counter alternates 0 and 1 on each tick, so the handle switches between the
                // two images.
                counter++;
                counter = counter % 2;
                if (counter == 0) {
                    iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
                } else {
                    iv_handleIcon.setImageResource(R.drawable.playbar_handle2);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.d(getClass().getName(), "", e);
                try {
                    iv_handleIcon.getBackground().setCallback(null);
                    iv_handleIcon.setVisibility(View.GONE);
                    handleTimer.cancel();
                    handleTask.cancel();
                } catch (Exception error) {
                    LogUtil.d(getClass().getName(), "", error);
                }
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekbar_listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Seeking happens only on release and only while a radio is playing. A drag in any
            // other state moves the bar without changing playback.
            if (isPlayingRadio()) {
                LhbApplication.getInstance().getPlayerEngineInterface().seekTo(seekBar.getProgress());
            }
        }
    };

}
