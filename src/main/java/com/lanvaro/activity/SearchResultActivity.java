/*
 * Runs keyword searches for users, radio channels or song lists and shows the results page by page
 * in one ListView with a "next page" footer. The button listeners reset paging with
 * setDataToDefault and call searchSpecificWord, which hands the keyword and type to a single
 * long-lived SearchThread. That thread runs the matching doXxxSearch method, which either sends a
 * Message to mHandler or posts ExceptionRunnable, so every view change happens back on the UI
 * thread. mHandler turns the returned objects into HashMap rows in songData, radioData or
 * userData, creating an adapter for page 1 and refreshing it for later pages. Per-row listeners
 * then play, download, share, follow or open a chat, and a broadcast receiver updates song rows
 * when a download succeeds or fails.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.MMAlert;
import com.lanvaro.component.RadioListAdapter;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 搜索结果Activity
 */
public class SearchResultActivity extends AbsListViewBaseActivity {

    private int pageIndex = 1;

    /**
     * Set to true by searchSpecificWord each time a search is dispatched; ExceptionRunnable sets
     * it back to false.
     */
    private boolean isLaunchingNewSearch = false;

    /** 歌单数据 */
    private ArrayList<HashMap<String, Object>> songData = new ArrayList<HashMap<String, Object>>();

    /** 频道数据 */
    private ArrayList<HashMap<String, Object>> radioData = new ArrayList<HashMap<String, Object>>();

    /** 用户数据 */
    private ArrayList<HashMap<String, Object>> userData = new ArrayList<HashMap<String, Object>>();

    /**
     * Message.what codes read by mHandler. SEARCH_SONG, SEARCH_RADIO and SEARCH_USER also serve as
     * values of searchType, nextPageType and SearchThread.type, so all five codes must stay
     * distinct.
     */
    private static final int FOCUS_FAIL = -1;

    private static final int SEARCH_SONG = 1;

    private static final int SEARCH_RADIO = 2;

    private static final int SEARCH_USER = 3;

    private static final int FOCUS_SUCCESS = 4;

    /**
     * Footer labels: NEXT_PAGE ("fetch next page") is restored when a page arrives, QUERING_PAGE
     * is shown while a page loads, and LAST_PAGE is set by setLastPage when a later page comes
     * back empty or fails.
     */
    private static String NEXT_PAGE = "获取下一页";

    private static String QUERING_PAGE = "正在获取下一页";

    private static String LAST_PAGE = "已经是最后一页了";

    /**
     * Replaced by the PlayList of each song page that reaches mHandler; playSingleMusic wraps this
     * list in a RadioInfo and selects the tapped track inside it.
     */
    private PlayList searchPlayList = new PlayList();

    /**
     * Created on first use by showProgressDialog and then reused. Every handler message and
     * ExceptionRunnable dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Shown while a follow request runs on its own thread, and dismissed when the FOCUS_SUCCESS or
     * FOCUS_FAIL message arrives.
     */
    private ProgressDialog focusDialog;

    /**
     * Current result tab, SEARCH_USER by default. The tab listeners change it. It decides which
     * page counter the next-page click increments and which data list ExceptionRunnable checks.
     */
    private int searchType = SEARCH_USER;

    /**
     * Started once in initView and stopped in onDestroy; every search in this activity runs on
     * this one thread.
     */
    private SearchThread searchThread;

    /**
     * Written by a worker thread just before it posts ExceptionRunnable, which shows the text as a
     * toast on the UI thread.
     */
    private String excMsg = "";

    /** 下一页视图 */
    private View nextPageView;

    /** 下一页提示文字 */
    private TextView tv_nextPage;

    /**
     * Tab labels. The selected tab gets the selected_down_button background and white text; the
     * other tab loses its background and turns gray.
     */
    private TextView tv_search_radio;

    private TextView tv_search_person;

    /**
     * Its trimmed text is read again on every search, tab switch and next-page click.
     */
    private EditText et_search;

    private ImageView ib_search;

    private ImageView iv_search_delete;

    /**
     * Built when song page 1 arrives and bound directly to songData, so later pages only need
     * notifyDataSetChanged. onDestroy releases it.
     */
    private CommonAdapter songAdapter;

    /**
     * Built when radio page 1 arrives and refreshed for later pages.
     */
    private RadioListAdapter radioAdapter;

    /**
     * Built when user page 1 arrives. The FOCUS_SUCCESS branch also refreshes it after changing a
     * row's follow state.
     */
    private CommonAdapter userAdapter;

    /**
     * Maps trackId to 1 for the song row whose operate box is open. showOrHideBox and
     * SongsMoreListener clear it through closeAllBox before adding a key, so it holds at most one
     * entry.
     */
    private HashMap<Integer, Integer> songsOpenMap;

    /**
     * Number of song rows added since the last reset. It drives the two-digit track number and
     * equals the position that DownloadListener records for the row being built.
     */
    private int songsNumber = 0;

    /**
     * Orange color applied only to the bracketed action-type prefix in each user row's activity
     * text.
     */
    private ForegroundColorSpan span1 = new ForegroundColorSpan(
            Color.parseColor("#FF7F00"));

    /**
     * Set to this activity in onCreate; inner listeners and dialogs use it as their Context.
     */
    private Activity mActivity;

    /**
     * Base drawable id. handleUserSearch adds the user's VIP level to it, so level 2 yields
     * vipValue + 2 under the "vip" key.
     */
    private int vipValue = R.drawable.upload_top_bar_bg;

    /** 标识下一页的类型：歌单，频道，用户 */
    private int nextPageType = 0;

    /** 页码 */
    private int songIndex = 1;

    /**
     * Page counters start at 1 and are reset to 1 by setDataToDefault; the next-page click
     * increments only the active tab's counter. A value of 1 makes the handlers create a fresh
     * adapter instead of refreshing the existing one.
     */
    private int radioIndex = 1;

    private int userIndex = 1;

    /**
     * Created again on each WeChat share choice in onShareClick.
     */
    private IWXAPI api;

    /**
     * Set by the doXxxSearch methods: true after a non-empty page, false after an empty one.
     */
    private boolean isRemain;

    /**
     * 设置数据
     */
    private Handler mHandler = new Handler() {

        // Runs on the thread that created the activity, so all list and view changes happen here.
        // For the three search codes it appends rows, then makes sure the next-page footer is
        // shown with the NEXT_PAGE label, replacing the loading or last-page text left by an
        // earlier request.
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Dismissed for every message kind, follow results included, because each message ends
            // the request that showed it.
            closeProgressDialog();
            switch (msg.what) {
            case SEARCH_SONG:
                try {
                    // Only doSongSearch sends this code, always with a non-empty PlayList. Storing
                    // it in searchPlayList makes play actions use the songs of this page.
                    PlayList mList = (PlayList) msg.obj;
                    searchPlayList = mList;
                    handleSongSearch(mList);
                    // initView already adds the footer, so the count is normally 1 and the else
                    // branch runs; the add branch covers a ListView with no footer.
                    if (((ListView) listView).getFooterViewsCount() <= 0) {
                        ((ListView) listView).addFooterView(nextPageView);
                    } else {
                        nextPageView.setVisibility(View.VISIBLE);
                        tv_nextPage.setText(NEXT_PAGE);
                    }
                } catch (Exception e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }
                break;
            case SEARCH_RADIO:
                try {
                    // doRadioSearch sends a non-empty ArrayList<RadioInfo> under this code. The
                    // unchecked cast is why the method suppresses warnings.
                    ArrayList<RadioInfo> radios = (ArrayList<RadioInfo>) msg.obj;
                    handleRadioSearch(radios);
                    if (((ListView) listView).getFooterViewsCount() <= 0) {
                        ((ListView) listView).addFooterView(nextPageView);
                    } else {
                        nextPageView.setVisibility(View.VISIBLE);
                        tv_nextPage.setText(NEXT_PAGE);
                    }
                } catch (Exception e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }
                break;
            case SEARCH_USER:
                try {
                    ArrayList<User> users = (ArrayList<User>) msg.obj;
                    handleUserSearch(users);
                    if (((ListView) listView).getFooterViewsCount() <= 0) {
                        ((ListView) listView).addFooterView(nextPageView);
                    } else {
                        nextPageView.setVisibility(View.VISIBLE);
                        tv_nextPage.setText(NEXT_PAGE);
                    }
                } catch (Exception e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }
                break;
            // arg1 is the followed user's index in userData, found with indexOf on the worker
            // thread. The row's button changes to "聊天" (chat) with a chat listener, and the toast
            // shows the success text.
            case FOCUS_SUCCESS:
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (focusDialog != null && focusDialog.isShowing()) {
                        focusDialog.dismiss();
                    }

                    // When the row map is no longer in userData, arg1 is -1 and get throws
                    // IndexOutOfBoundsException; the catch below logs it.
                    userData.get(msg.arg1).put("followed", "聊天");
                    userData.get(msg.arg1).put("chart",
                            new onItemClickChart(userData.get(msg.arg1)));
                    userAdapter.notifyDataSetChanged();

                    ToastUtil.showMessage(mActivity, msg.obj + "");
                } catch (Exception e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }
                break;
            // Only focusDialog needs closing here; the progress dialog was already handled at the
            // top. obj holds the failure text, including the server's description when there is
            // one.
            case FOCUS_FAIL:
                if (focusDialog != null && focusDialog.isShowing()) {
                    focusDialog.dismiss();
                }
                ToastUtil.showMessage(mActivity, msg.obj + "");
                break;
            }
        }
    };

    /**
     * 搜索按钮事件
     */
    private View.OnClickListener search_listener = new View.OnClickListener() {
        // Resets paging and all three data lists, then searches the current keyword for the
        // current tab. The list is hidden by the reset even when searchSpecificWord then rejects
        // empty input.
        @Override
        public void onClick(View arg0) {
            setDataToDefault();
            searchSpecificWord(et_search.getText().toString().trim(),
                    searchType);
        }
    };

    /**
     * 下一页点击事件
     */
    private View.OnClickListener nextPage_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Shows the loading label, increments only the active tab's page counter and repeats
            // the search. The data lists are not cleared, so new rows are appended. For example,
            // userIndex goes from 1 to 2, and handleUserSearch then sees 2 and refreshes the
            // adapter instead of creating one.
            tv_nextPage.setText(QUERING_PAGE);
            nextPageType = searchType;
            switch (searchType) {
            case SEARCH_SONG:
                songIndex++;
                break;
            case SEARCH_RADIO:
                radioIndex++;
                break;
            case SEARCH_USER:
                userIndex++;
                break;
            }
            // The keyword is read again from the edit box, so text edited since the last search is
            // used for this page.
            searchSpecificWord(et_search.getText().toString().trim(), searchType);
        }
    };

    /**
     * 删除按钮事件
     */
    private View.OnClickListener delete_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears only the input; the results already shown stay.
            et_search.setText("");
        }
    };

    /**
     * 切换到搜索频道按钮事件
     */
    private View.OnClickListener radio_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Restyles both tabs, switches to radio results, resets every list and searches the
            // current keyword again.
            tv_search_radio.setBackgroundResource(R.drawable.selected_down_button);
            tv_search_radio.setTextColor(Color.WHITE);
            tv_search_person.setBackgroundDrawable(null);
            tv_search_person.setTextColor(Color.GRAY);
            searchType = SEARCH_RADIO;
            setDataToDefault();
            searchSpecificWord(et_search.getText().toString().trim(), searchType);
        }
    };

    /**
     * 切换到搜索用户按钮事件
     */
    private View.OnClickListener person_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same as the radio tab: restyle, switch to user results, reset, then search again.
            tv_search_person.setBackgroundResource(R.drawable.selected_down_button);
            tv_search_person.setTextColor(Color.WHITE);
            tv_search_radio.setBackgroundDrawable(null);
            tv_search_radio.setTextColor(Color.GRAY);
            searchType = SEARCH_USER;
            setDataToDefault();
            searchSpecificWord(et_search.getText().toString().trim(), searchType);
        }
    };

    /*
     * ExceptionRunnable 处理搜索过程中的异常并通知Toast提醒用户
     */
    Runnable ExceptionRunnable = new Runnable() {
        // Posted through mHandler by worker threads when a search or playRadio finds nothing or
        // fails, so it runs on the UI thread. If the active tab already has rows, a later page was
        // empty and only the footer label changes. For example, user page 3 returns nothing while
        // userData holds 40 rows, so LAST_PAGE is shown; a first page that returns nothing hides
        // the list.
        public void run() {
            // 关闭进度
            closeProgressDialog();

            // 标志统改为已完成状态
            isLaunchingNewSearch = false;

            // 提示用户
            ToastUtil.showMessage(mActivity, excMsg);

            if (searchType == SEARCH_SONG) {
                if (songData != null && songData.size() > 0) {
                    // 有之前的数据，提示用户已经是最后一页了
                    setLastPage();
                } else {
                    // 没有之前的数据，隐藏列表（界面上显示无内容）。
                    hideListView();
                }
            } else if (searchType == SEARCH_RADIO) {
                if (radioData != null && radioData.size() > 0) {
                    // 有之前的数据，提示用户已经是最后一页了
                    setLastPage();
                } else {
                    // 没有之前的数据，隐藏列表（界面上显示无内容）。
                    hideListView();
                }
            } else if (searchType == SEARCH_USER) {
                if (userData != null && userData.size() > 0) {
                    // 有之前的数据，提示用户已经是最后一页了
                    setLastPage();
                } else {
                    // 没有之前的数据，隐藏列表（界面上显示无内容）。
                    hideListView();
                }
            }

        }
    };

    /*
     * 搜索线程（保证不阻塞主UI线程）
     */
    private class SearchThread extends Thread {

        /**
         * Set by doStop, or when an exception escapes a search pass; run() ends after the current
         * pass.
         */
        private boolean stopped = false;

        /**
         * Handshake flag: newTask sets it, and each loop pass clears it before searching. The wait
         * below ends only when it is true or the thread is stopped.
         */
        private boolean isNewTask = false;

        /**
         * Set by the UI thread through the setters just before newTask wakes the loop.
         */
        private String mSearchContent;

        private int type;

        /*
         * run() 循环执行搜索任务
         */
        public void run() {

            // Runs the thread at background priority so network searches take less CPU time from
            // the UI thread; a failure here is only logged.
            try {
                // 设定本线程的优先级
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Exception e) {
                LogUtil.d(this.getClass().getName(), "", e);
            }

            // The first pass runs as soon as the thread starts, with type 0 and no content, so no
            // case matches. After that, each pass runs one search and then blocks until newTask or
            // doStop.
            while (!stopped) {

                Log.i("run() running....", "run() running....");

                // 根据条件做搜索
                try {
                    // 标志复位
                    synchronized (this) {
                        // Cleared before the search rather than after, so a newTask call made
                        // while a search runs leaves it true and the loop starts another pass at
                        // once.
                        isNewTask = false;
                    }
                    switch (type) {
                    case SEARCH_SONG:
                        doSongSearch(mSearchContent);
                        break;
                    case SEARCH_RADIO:
                        doRadioSearch(mSearchContent);
                        break;
                    case SEARCH_USER:
                        doUserSearch(mSearchContent);
                        break;
                    }
                } catch (Exception e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                    // Once set, the loop exits and the thread ends; later newTask calls then wake
                    // nothing, because run() has returned.
                    stopped = true;
                }

                // 等待有新的任务（UI线程会在有新的搜索任务时激活本线程）
                synchronized (this) {
                    notify();
                    // Loops rather than waiting once, so a wake-up with no task, such as the
                    // notify above, goes back to waiting. An InterruptedException is ignored and
                    // the condition is checked again.
                    while (!stopped && !isNewTask) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

        /*
         * doStop() 设置本线程的stopped标志
         */
        public synchronized void doStop() {
            // Sets the flag under the same monitor the loop waits on and wakes it so run() can
            // return. A search already in progress finishes first.
            stopped = true;
            notify();
        }

        /*
         * newTask() 发送新任务
         */
        public synchronized void newTask() {
            // Callers must set the content and type before calling this, because the loop reads
            // them as soon as it wakes.
            isNewTask = true;
            notify();

        }

        /**
         * Plain setter. The value takes effect only when newTask next wakes the loop.
         */
        public void setSearchContent(String content) {
            mSearchContent = content;
        }

        public void setSearchType(int type) {
            this.type = type;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The common_activity frame is set first; the base class onCreate then gets the intent
        // extras and the inner layout. If that returns false, the activity shows an error toast
        // and finishes. Otherwise initView runs first, because initData and viewAction use the
        // views and thread it creates.
        setContentView(R.layout.common_activity);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Three-argument onCreate of the base class; false means the page could not be set up.
        boolean res = super.onCreate(bundle, this, R.layout.search_result_activity);
        if (res == false) {
            Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Assigned before initView so that listeners and dialogs created later have a Context.
            mActivity = this;
            initView();
            initData();
            viewAction();
        }
    }

    /**
     * Finds the views, assigns the inherited listView and adds the footer before any adapter is
     * set.
     */
    private void initView() {
        // 搜索类型切换
        tv_search_radio = (TextView) findViewById(R.id.tv_search_radio);
        tv_search_person = (TextView) findViewById(R.id.tv_search_person);
        // 结果列表与搜索框
        listView = (ListView) findViewById(R.id.list_search_result);
        et_search = (EditText) findViewById(R.id.et_search);
        ib_search = (ImageView) findViewById(R.id.ib_search);
        iv_search_delete = (ImageView) findViewById(R.id.iv_search_delete);
        // 下一页视图
        nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
        tv_nextPage = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
        ((ListView) listView).addFooterView(nextPageView);
        // 开启搜索线程
        searchThread = new SearchThread();
        // The thread's first pass does nothing, since no type is set yet, and then it waits for
        // newTask.
        searchThread.start();
    }

    private void initData() {
        // The receiver listens for the download_fail and download_success broadcasts; onDestroy
        // unregisters it.
        songsOpenMap = new HashMap<Integer, Integer>();
        IntentFilter f = new IntentFilter();
        f.addAction("download_fail");
        f.addAction("download_success");
        registerReceiver(bcReceiver, f);
    }

    /**
     * Must run after initView; the fields it wires would otherwise still be null.
     */
    private void viewAction() {
        // 频道label事件
        tv_search_radio.setOnClickListener(radio_listener);
        // 用户label事件
        tv_search_person.setOnClickListener(person_listener);
        // 搜索按钮事件
        ib_search.setOnClickListener(search_listener);
        // 清除按钮事件
        iv_search_delete.setOnClickListener(delete_listener);
        // 下一页事件
        nextPageView.setOnClickListener(nextPage_listener);
    }

    /**
     * Resets all three tabs, not only the active one. The track number starts again at 01 and the
     * next first page builds a new adapter. The list stays hidden until results arrive.
     */
    private void setDataToDefault() {
        songIndex = 1;
        radioIndex = 1;
        userIndex = 1;
        nextPageType = 0;
        songData.clear();
        radioData.clear();
        userData.clear();
        songsNumber = 0;
        // 隐藏列表
        ((ListView) listView).setVisibility(View.GONE);
    }

    /**
     * 开始搜索
     * 
     * @param searchContent
     */
    private void searchSpecificWord(String searchContent, int type) {
        // Empty trimmed input shows a "please enter search content" toast, and a network status of
        // 0 shows a "no network" toast; neither wakes the thread. Otherwise it shows the progress
        // dialog, passes the keyword and type to the thread, records search mode 1 and the text in
        // the application, and hides the soft keyboard.
        if ("".equals(searchContent)) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_LONG).show();
        } else if (LhbApplication.getInstance().getNetworkStatus() == 0) {
            Toast.makeText(this, "没有网络连接", Toast.LENGTH_LONG).show();
        } else {

            isLaunchingNewSearch = true;

            showProgressDialog();

            // 设置搜索条件（搜索内容和类型）
            searchThread.setSearchContent(searchContent);
            searchThread.setSearchType(type);

            // 激活搜索线程
            searchThread.newTask();

            // 设置搜索模式
            LhbApplication.getInstance().setSearchModle(1);

            // The application receives the untrimmed text, while the thread receives the trimmed
            // keyword.
            LhbApplication.getInstance().setSearchContent(et_search.getText().toString());

            // 隐藏小键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
        }
    }

    /**
     * 显示进度对话框
     */
    private void showProgressDialog() {

        // Cancelable, and no cancel listener is set, so backing out only hides the dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("搜索中，请稍侯...");
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    /**
     * 关闭进度对话框
     */
    private void closeProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so it can be called
        // more than once.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 执行歌单查询
     * 
     * @param mSearchContent
     */
    private void doSongSearch(String mSearchContent) {
        // Runs on SearchThread and asks the search API for the songIndex page. A non-empty list is
        // sent to mHandler; an empty or null list sets "no matching songs" and posts
        // ExceptionRunnable. excMsg is always set before the post so the runnable shows the right
        // text.
        try {
            PlayList playList = LhbApplication.getInstance().getSearchApi()
                    .queryFromServer(mSearchContent, songIndex);
            if (playList != null && !playList.isEmpty()) {
                isRemain = true;
                Message msg = new Message();
                msg.what = SEARCH_SONG;
                msg.obj = playList;
                mHandler.sendMessage(msg);
            } else {
                isRemain = false;
                excMsg = "找不到符合条件的歌曲";
                mHandler.post(ExceptionRunnable);
            }
        } catch (LhbException e) {
            // Server-side failure: the message starts with "失败:" (failed) followed by the
            // exception's description.
            excMsg = "失败:" + e.getDesc();
            mHandler.post(ExceptionRunnable);
        } catch (IOException e) {
            // The application is told about the network failure in addition to the toast that
            // ExceptionRunnable shows.
            LhbApplication.getInstance().informNetworkFail("network_fail_simple");
            excMsg = "网络连接有问题";
            // 关闭进度
            mHandler.post(ExceptionRunnable);
            LogUtil.e(this.getClass().getName(), "", e);
        } catch (Exception e) {
            excMsg = "未知错误";
            // 关闭进度
            mHandler.post(ExceptionRunnable);
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }

    /**
     * 执行用户查询
     * 
     * @param mSearchContent
     */
    private void doUserSearch(String mSearchContent) {
        // Searches users for the current user id and keyword, requesting page userIndex with 20
        // results per page. It reports results and errors the same way as doSongSearch.
        try {
            int userId = LhbApplication.getInstance().getUserId();
            ArrayList<User> userList = LhbApplication.getInstance().getUserApi()
                    .queryUser(userId, mSearchContent, userIndex, 20);
            if (userList == null || userList.size() == 0) {
                isRemain = false;
                excMsg = "找不到符合条件的用户";
                mHandler.post(ExceptionRunnable);
            } else {
                isRemain = true;
                Message msg = new Message();
                msg.what = SEARCH_USER;
                msg.obj = userList;
                mHandler.sendMessage(msg);
            }
        } catch (LhbException e) {
            excMsg = "失败:" + e.getDesc();
            mHandler.post(ExceptionRunnable);
        } catch (IOException e) {
            LhbApplication.getInstance().informNetworkFail("network_fail_simple");
            excMsg = "网络连接有问题";
            mHandler.post(ExceptionRunnable);
            LogUtil.e(this.getClass().getName(), "", e);
        } catch (Exception e) {
            excMsg = "未知错误";
            mHandler.post(ExceptionRunnable);
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }

    /**
     * 执行频道查询
     * 
     * @param mSearchContent
     */
    private void doRadioSearch(String mSearchContent) {
        // Searches radio channels with the current user id, keyword, page radioIndex and 20
        // results per page. It reports results and errors the same way as doSongSearch.
        try {
            int userId = LhbApplication.getInstance().getUserId();
            ArrayList<RadioInfo> radioList = LhbApplication.getInstance().getSearchApi()
                    .searchRadioList(userId, mSearchContent, radioIndex, 20);
            if (radioList != null && !radioList.isEmpty()) {
                isRemain = true;
                Message msg = new Message();
                msg.what = SEARCH_RADIO;
                msg.obj = radioList;
                mHandler.sendMessage(msg);
            } else {
                isRemain = false;
                excMsg = "找不到符合条件的频道";
                mHandler.post(ExceptionRunnable);
            }
        } catch (LhbException e) {
            excMsg = "失败:" + e.getDesc();
            mHandler.post(ExceptionRunnable);
        } catch (IOException e) {
            LhbApplication.getInstance().informNetworkFail("network_fail_simple");
            excMsg = "网络连接有问题";
            mHandler.post(ExceptionRunnable);
            LogUtil.e(this.getClass().getName(), "", e);
        } catch (Exception e) {
            excMsg = "未知错误";
            mHandler.post(ExceptionRunnable);
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }

    /**
     * 提示用户已经是最后一页了
     */
    private void setLastPage() {
        // Only the label changes; the footer keeps its click listener.
        tv_nextPage.setText(LAST_PAGE);
    }

    /**
     * 隐藏列表
     */
    private void hideListView() {
        (((ListView) listView)).setVisibility(View.GONE);
        // Hides the footer along with the list; the next search message makes it visible again.
        nextPageView.setVisibility(View.GONE);
    }

    /**
     * 单击item项弹出操作框或隐藏操作框
     * 
     * @param map
     */
    private void showOrHideBox(HashMap<String, Object> map) {
        // Toggles one song row's operate box by writing the "llOperateBox" and "ivMoreImg" values
        // the adapter displays. If row A is open and row B is tapped, closeAllBox closes A and
        // songsOpenMap becomes {B:1}; tapping B again removes it.
        try {
            // The unboxing throws if the row has no trackId; the catch below logs it.
            int trackId = (Integer) map.get("trackId");

            if (songsOpenMap.get(trackId) != null
                    && songsOpenMap.get(trackId).intValue() == 1) {
                songsOpenMap.remove(trackId);
                map.put("llOperateBox", "gone");
                map.put("ivMoreImg", R.drawable.edit_arrow);
            } else {
                closeAllBox();
                songsOpenMap.put(trackId, 1);
                map.put("llOperateBox", "visible");
                map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
            }
            songAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
    }

    /**
     * 关闭所有操作框
     */
    @SuppressWarnings("unchecked")
    private void closeAllBox() {
        try {
            // Resets every row the adapter holds, not only the open one, and then clears
            // songsOpenMap.
            for (int i = 0; i < songAdapter.getCount(); i++) {
                HashMap<String, Object> map = (HashMap<String, Object>) songAdapter.getItem(i);
                map.put("llOperateBox", "gone");
                map.put("ivMoreImg", R.drawable.edit_arrow);
            }
            songAdapter.notifyDataSetChanged();
            songsOpenMap.clear();
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
    }

    /**
     * Converts one page of PlayListItems into song rows appended to songData. Track numbers are
     * zero-padded up to the ninth row: songsNumber 8 gives "09" and 9 gives "10".
     */
    private void handleSongSearch(PlayList playList) {
        try {
            for (PlayListItem pi : playList.getItems()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("trackId", pi.getTrackId());
                if (songsNumber <= 8) {
                    map.put("tvTrackNo", "0" + (songsNumber + 1));
                } else {
                    map.put("tvTrackNo", (songsNumber + 1) + "");
                }
                map.put("llOperateBox", "gone");
                map.put("trackId", pi.getTrackId());
                map.put("tvTrackCreator", pi.getCreator());
                map.put("tvTrackTitle", pi.getTitle());
                map.put("ivPlayState", "gone");

                // Uses the favorites record to set the download state. A downloaded item whose
                // file still exists gets the pressed icon, the visible mark and a do-nothing
                // listener; any other item gets a DownloadListener holding this row's position,
                // which is songsNumber.
                PlayListItem item = LhbApplication.getInstance().getDatabaseInterface()
                        .queryFromFavorites(pi.getTrackId());
                if (item != null && item.isDownloaded() && item.isFileExists()) {
                    map.put("iv_download_states", "[visibility:]visible");
                    map.put("iv_list_download", R.drawable.ic_download_pressed);
                    map.put("rl_list_download", new ForbitDownloadListener());
                } else {
                    map.put("iv_download_states", "[visibility:]gone");
                    map.put("iv_list_download", R.drawable.ic_download_normal);
                    map.put("rl_list_download", new DownloadListener(pi, songsNumber));
                }

                map.put("ivMoreImg", "visible");
                map.put("rl_list_play", new PlayListener(pi));
                map.put("rl_list_collect", new CollectListener(pi));
                map.put("rl_list_share", new ShareListener(pi));
                map.put("downloadPermission", pi.getDownPermission());
                map.put("object", pi);
                songData.add(map);
                songsNumber++;
            }

            // Both arrays have twelve entries in matching order, from ivPlayState with
            // iv_play_states to iv_download_states with iv_download_states; keep them in step when
            // adding a field.
            if (songIndex <= 1) {
                songAdapter = new CommonAdapter(mActivity, songData,
                        R.layout.player_playlistitem, new String[] { "ivPlayState", "tvTrackNo",
                                "tvTrackTitle", "tvTrackCreator", "ivMoreImg", "llOperateBox",
                                "rl_list_play", "rl_list_download", "rl_list_collect",
                                "rl_list_share", "iv_list_download", "iv_download_states", },
                        new int[] { R.id.iv_play_states, R.id.tvTrackNo, R.id.tvTrackTitle,
                                R.id.tvTrackCreator, R.id.ivMoreImg, R.id.llOperateBox,
                                R.id.rl_list_play, R.id.rl_list_download, R.id.rl_list_collect,
                                R.id.rl_list_share, R.id.iv_list_download, R.id.iv_download_states }, R.layout.player_playlistitem);
                ((ListView) listView).setAdapter(songAdapter);
            } else {
                songAdapter.notifyDataSetChanged();
            }
            ((ListView) listView).setVisibility(View.VISIBLE);
            ((ListView) listView)
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Tapping a row opens or closes its operate box.
                                HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                                showOrHideBox(map);
                            } catch (Exception e) {
                                LogUtil.e("SearchMusicActivity", "ResultList click item is null.", e);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }

    /**
     * 播放单曲
     * 
     * @param tagItem
     */
    private void playSingleMusic(PlayListItem tagItem) {
        try {
            // Builds a RadioInfo with id -4 and type 7, titled "网络音乐" (web music), around
            // searchPlayList, and selects the tapped item's position. It then pauses, opens and
            // plays it on the player engine, opens the player with CLEAR_TOP, and reports
            // "keyword|trackId" as a SearchPlay action.
            if (tagItem == null) {
                LogUtil.d("SearchMusicActivity", "Play single music item is null.");
            } else {
                // 组装一个频道
                RadioInfo radio = new RadioInfo();
                radio.setRadioId(-4); // 网络电台
                radio.setTitle("网络音乐");
                radio.setType(7);
                radio.setPlayList(searchPlayList);
                radio.setCreatorName(tagItem.getCreator());

                searchPlayList.select(searchPlayList.indexOf(tagItem));

                // 重新打开频道并开始播放
                LhbApplication.getInstance().getPlayerEngineInterface().pause();
                LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
                LhbApplication.getInstance().getPlayerEngineInterface().play();

                Intent intent = new Intent("android.intent.action.PICK");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("radioId", radio.getRadioId() + "");
                intent.setClass(this, LhbPlayerActivity.class);
                startActivity(intent);

                LhbApplication.getInstance()
                        .reportUserAction(
                                "SearchPlay",
                                et_search.getText().toString() + "|" + tagItem.getTrackId(),
                                this.getClass().getName());
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
    }

    /**
     * Asks the user to confirm ending a live broadcast. OK ends the live session and then plays
     * the track; Cancel does nothing.
     */
    private void EndLiveAndPlayTrack(PlayListItem item) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        builder.setMessage("有直播频道在播放，确定要结束直播吗？");

        // Copied into a final local because the anonymous listener can only capture final
        // variables.
        final PlayListItem it = item;
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationUtil.endCurrentLive();
                playSingleMusic(it);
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
     * 下载歌曲
     * 
     * @param item
     */
    private void downloadSong(final PlayListItem item, final int pos) {
        // Checks in this order, stopping at the first match with a toast: the track is already
        // downloaded with its file present; its downPermission is 1; or a job with the same
        // trackId is already in the instant download queue. Otherwise it asks for confirmation. A
        // null item is ignored.
        if (item != null) {
            try {
                PlayListItem pl = LhbApplication.getInstance().getDatabaseInterface()
                        .queryFromFavorites(item.getTrackId());
                if (pl != null && pl.isDownloaded() && pl.isFileExists()) {
                    Toast.makeText(getApplicationContext(),
                            "《" + item.getTitle() + "》已下载过了,无须下载.", Toast.LENGTH_SHORT)
                            .show();
                    return;
                } else {
                    if (item.getDownPermission() == 1) {
                        Toast.makeText(getApplicationContext(),
                                "《" + item.getTitle() + "》被用户设置了不允许下载",
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {

                        // 首先检查是否已经在下载队列中
                        List<DownloadJob2> downloadList = LhbApplication.getInstance()
                                .getDownloadInterface().getInstantDownloadQueue();
                        Iterator<DownloadJob2> iterator = downloadList.iterator();
                        while (iterator.hasNext()) {
                            DownloadJob2 dj = iterator.next();
                            if (dj.getPlayListItem().getTrackId() == item.getTrackId()) {
                                Toast.makeText(getApplicationContext(),
                                        "《" + item.getTitle() + "》已在下载队列", Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        }
                        // On OK it checks the permission again, queues the item and signals a
                        // status update. Row pos then gets the pressed icon and
                        // ForbitDownloadListener, so a second tap does nothing until a
                        // download_fail broadcast restores it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("操作提示")
                                .setMessage("是否确认下载歌曲\"" + item.getTitle() + "\"？");
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (item.getDownPermission() == 1) {
                                        Toast.makeText(getApplicationContext(),
                                                "该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "已经加入下载队列",
                                                Toast.LENGTH_SHORT).show();
                                        LhbApplication.getInstance().getDownloadInterface()
                                                .addToInstantDownloadQueue(item);
                                        LhbApplication.getInstance().notifyUpdateDownLoadStatus();

                                        // 更新前端UI，按钮重新加载
                                        HashMap<String, Object> map = songData.get(pos);
                                        map.put("iv_list_download",
                                                R.drawable.ic_download_pressed);
                                        map.put("rl_list_download", new ForbitDownloadListener());
                                        songData.set(pos, map);
                                        songAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    LogUtil.d(this.getClass().getName(), "", e);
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
                }
            } catch (Exception e) {
                LogUtil.d(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * 分享您正在收听的声音
     * 
     * @param item
     */
    private void onShareClick(final PlayListItem item) {
        try {
            // sourceType 4 gets a "local music cannot be shared" toast. Otherwise a five-option
            // menu opens: index 0 shares to WeChat, 1 to 3 go to ShareActivity with that index as
            // shareType, and 4 opens the system share chooser.
            if (item.getSourceType() == 4) {
                String msg = "本地音乐不支持分享";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } else {
                MMAlert.showAlert(mActivity, "分享", new String[] { "分享到微信", "分享到QQ空间", "分享到新浪",
                        "分享到豆瓣", "分享到其他" }, null, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        switch (whichButton) {
                        case 0:
                            // Wraps the single item in a RadioInfo with id -4 and the item's large
                            // image. It then registers the WeChat API and checks that the WeChat
                            // app is installed before calling ShareUtil.shareToWX.
                            RadioInfo radio = new RadioInfo();
                            PlayList playList = new PlayList();
                            playList.addItem(item);
                            radio.setPlayList(playList);
                            radio.setRadioId(-4);
                            radio.setCreatorImage(item.getBigImageUrl());

                            // 调用微信API
                            api = WXAPIFactory.createWXAPI(mActivity,
                                    "YOUR_WX_APP_ID");
                            api.registerApp("YOUR_WX_APP_ID");

                            if (!api.isWXAppInstalled()) {// 判断是否安装了微信
                                Toast.makeText(SearchResultActivity.this.getApplicationContext(),
                                        "亲，您还没安装微信，暂不能分享", Toast.LENGTH_SHORT).show();
                            } else {
                                ShareUtil.shareToWX(mActivity, api, radio, 1);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            try {
                                // The link comes from the track id; trackId 123 gives a URL ending
                                // in "songid=123". The chosen index goes to ShareActivity as
                                // shareType, and the item is stored in the application for that
                                // screen.
                                int trackId = item.getTrackId();

                                String songurl = "http://music.example/ting/?songid=" + trackId;

                                String shareContent = "我正在收听频道《" + item.getTitle() + "》" +
                                						songurl +
                                						"非常好听！来嗨吧一起听歌一起玩吧http://music.example/ting/dj";
                                Intent intent = new Intent();
                                intent.setClass(mActivity, ShareActivity.class);
                                intent.putExtra("content", shareContent);
                                intent.putExtra("shareType", whichButton);
                                intent.putExtra("imageUrl", item.getBigImageUrl());
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                LhbApplication.getInstance().setShareItem(item);
                            } catch (Exception e) {
                                LogUtil.d(this.getClass().getName(), "", e);
                                // If building or starting the share fails, the application's share
                                // state is reset.
                                LhbApplication.getInstance().setDaultShareState();
                            }
                            break;
                        case 4:
                            try {
                                // Sends the text from getShareContent through an ACTION_SEND
                                // chooser titled with this activity's title, then reports the
                                // share through ShareUtil.feedback.
                                String shareContent = getShareContent(item);
                                // 通过系统分享菜单发送文本
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // 显示文字
                                shareIntent.setType("text/plain");
                                // 标题
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                                // 要分享的内容
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                                // 指定分享界面的主题
                                startActivity(Intent.createChooser(shareIntent, getTitle()));
                                // 发送分享反馈
                                ShareUtil.feedback(null, item);
                            } catch (Exception e) {
                                LogUtil.d(this.getClass().getName(), "", e);
                            }
                            break;
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }

    /**
     * Builds the share text from the singer, title and a song link made from the trackId. If
     * reading the item throws, for example on a null item, the catch logs it and an empty string
     * is returned.
     */
    private String getShareContent(PlayListItem item) {
        String shareContent = ""; // 分享内容
        try {
            String title = item.getTitle();
            String singer = item.getCreator();
            int trackId = item.getTrackId();
            String radioTitle = item.getTitle();
            
            String songurl = "http://music.example/ting/?songid=" + trackId;
        	
            String songStr = " 马上试听: " + songurl;
            
            String radioStr = "";
            
            shareContent = "正在使用\" @来嗨吧 \"客户端收听" + radioStr + singer + "的" + "《" + title + "》 " + songStr + 
                    "   更多精彩请下载客户端:http://music.example/ting/dj";
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
        return shareContent;
    }

    /**
     * Converts each User into a user row appended to userData. The activity text has a bracketed
     * type prefix in orange; a type name of two characters gives a four-character prefix such as
     * "【分享】", and only those four characters are colored. A user with no activity gets "没有动态哦~"
     * (no activity yet).
     */
    @SuppressWarnings("unchecked")
    private void handleUserSearch(ArrayList<User> users) {
        try {
            if (users != null && users.size() > 0) {
                for (User user : users) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // 用户动态
                    if (user.getUserAction() != null) {
                        String actionName = "【" + user.getUserAction().getTypeName() + "】";
                        SpannableStringBuilder ss = new SpannableStringBuilder(actionName
                                + user.getUserAction().getContent());
                        ss.setSpan(span1, 0, actionName.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        map.put("content", ss);
                    } else {
                        map.put("content", "没有动态哦~");
                    }
                    // 用户图片
                    if (user.getImage() != null && user.getImage().length() > 0) {
                        map.put("ivFriendImg", user.getImage());
                    } else {
                        if ((user.getSex() + "").equals("0")) {
                            map.put("ivFriendImg", R.drawable.default_avatar_sml);
                        } else {
                            map.put("ivFriendImg", R.drawable.default_avatar_sml);
                        }
                    }

                    map.put("tvFriendName", user.getNickName());
                    map.put("userId", user.getUserId());

                    // The sex value is compared as text, so the value 0 gives the male icon and
                    // any other value gives the female icon.
                    if ((user.getSex() + "").equals("0")) {
                        map.put("sex", R.drawable.male);
                    } else {
                        map.put("sex", R.drawable.female);
                    }
                    // VIP
                    if (user.getVip() > 0) {
                        map.put("vip", vipValue + user.getVip());
                    } else {
                        map.put("vip", "gone");
                    }
                    // 是否关注
                    if (user.isFollowed()) {
                        map.put("followed", "聊天");
                        map.put("chart", new onItemClickChart(map));
                    } else {
                        map.put("followed", "关注");
                        map.put("chart", new onItemClickFocus(map));
                    }
                    // 是否在线
                    if (user.isOnline()) {
                        map.put("online", R.drawable.online);
                    } else {
                        map.put("online", "gone");
                    }
                    // 距离
                    if (user.getDistanceStr() != null && !user.getDistanceStr().equals("")) {
                        map.put("distance", "(" + user.getDistanceStr() + ")");
                    } else {
                        map.put("distance", "(未知)");
                    }
                    //签名
                    if(user.getSigning()!=null && !"".equals(user.getSigning())){
                    	map.put("signing", "签名："+user.getSigning());
                    }else{
                    	map.put("signing", "签名：TA什么也没写~~");
                    }
                    userData.add(map);
                }
            }

            // This step runs even when users is empty, but doUserSearch only sends non-empty
            // lists. The two arrays have ten entries in matching order.
            if (userIndex <= 1) {
                userAdapter = new CommonAdapter(mActivity, userData,
                        R.layout.simple_friend_activity_item, new String[] { "content",
                                "ivFriendImg", "tvFriendName", "sex", "followed", "vip", "online",
                                "chart", "distance" ,"signing"}, new int[] { R.id.tv_dynamic,
                                R.id.iv_radio, R.id.tv_nickName, R.id.iv_sex, R.id.tv_focus,
                                R.id.iv_vip, R.id.iv_online, R.id.tv_focus, R.id.tv_distance ,R.id.tv_singing},
                        R.layout.simple_friend_activity_item);
                ((ListView) listView).setAdapter(userAdapter);
            } else {
                userAdapter.notifyDataSetChanged();
            }
            ((ListView) listView).setVisibility(View.VISIBLE);

            ((ListView) listView)
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // The position indexes userData directly. The profile screen
                                // receives the user id as a string and an empty thirdPartyId.
                                int userId = (Integer) userData.get(position).get("userId");
                                Intent intent = new Intent();
                                intent.setClass(mActivity, PersonInfoActivity_new.class);
                                intent.putExtra("userId", userId + "");
                                intent.putExtra("thirdPartyId", "");
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            } catch (Exception e) {
                                LogUtil.e(this.getClass().getName(), "", e);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
    }

    /**
     * Converts channels into rows holding image URLs, the id and the RadioInfo itself. The first
     * page's adapter gets 40% of the display width, so a 1080-pixel display gives 432.
     */
    private void handleRadioSearch(ArrayList<RadioInfo> radioList) {
        try {
            if (radioList != null && radioList.size() > 0) {
                for (RadioInfo ri : radioList) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("radioImage", ri.getSmallImageUrl());
                    map.put("creatorImage", ri.getCreatorImage());
                    map.put("radioId", ri.getRadioId());
                    map.put("radio", ri);
                    radioData.add(map);
                }
                
                if (radioIndex <= 1) {
                	int width = (int)(LhbApplication.getInstance().getDisplayWidth() * 0.4);
                    radioAdapter = new RadioListAdapter(mActivity, radioData, width, 3);
                    ((ListView) listView).setAdapter(radioAdapter);
                } else {
                    radioAdapter.notifyDataSetChanged();
                }
                ((ListView) listView).setVisibility(View.VISIBLE);

                (((ListView) listView))
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                if (position >= 0) {
                                    try {
                                        RadioInfo radio = (RadioInfo) radioData.get(position)
                                                .get("radio");
                                        int radioId = radio.getRadioId();
                                        // The player opens with this radio id only when
                                        // checkDJLiving returns false.
                                        boolean isLive = LiveUtil.checkDJLiving(mActivity, radioId);
                                        if (!isLive) {
                                            // 进入播放器界面,唯一的频道，开始播放
                                            Intent intent = new Intent();
                                            intent.putExtra("radioId", radioId + "");
                                            intent.setClass(mActivity, LhbPlayerActivity.class);
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                        LogUtil.d(this.getClass().getName(), "", e);
                                    }
                                }
                            }
                        });
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
    }

    /**
     * 播放频道
     * 
     * @param position
     */
    private void playRadio(final int position) {
        // Fetches channel details on a new thread. Ids below 1000000000 use the radio API; other
        // ids use the personal radio API with arguments 0, 1 and 50 and are set to type 1. An
        // empty playlist posts "该频道还没有歌单" (this channel has no song list) through
        // ExceptionRunnable. Otherwise pause, open and play are posted to the UI thread.
        if (position >= 0) {
            try {
                RadioInfo radio = (RadioInfo) radioData.get(position).get("radio");
                final int radioId = radio.getRadioId();
                new Thread() {
                    public void run() {
                        try {
                            // The buffer progress bar is hidden again only by the two catch blocks
                            // below.
                            LhbApplication.getInstance().showBuffProgressBar();
                            int userId = LhbApplication.getInstance().getUserId();
                            if (radioId < 1000000000) {
                                final RadioInfo info = LhbApplication.getInstance()
                                        .getRadioApi().queryRadioInfo(userId, radioId);
                                if (info.getPlayList() == null || info.getPlayList().getSize() == 0) {
                                    excMsg = "该频道还没有歌单";
                                    mHandler.post(ExceptionRunnable);
                                } else {
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            LhbApplication.getInstance().getVoicePlayerInterface()
                                                    .pause();
                                            LhbApplication.getInstance().getVoicePlayerInterface()
                                                    .openRadio(info);
                                            LhbApplication.getInstance().getVoicePlayerInterface()
                                                    .play();
                                        }
                                    });
                                }
                            } else {
                                final RadioInfo info = LhbApplication.getInstance()
                                        .getPersonalRadioApi()
                                        .queryRadioInfo(userId, radioId, 0, 1, 50);
                                if (info.getPlayList() == null || info.getPlayList().getSize() == 0) {
                                    excMsg = "该频道还没有歌单";
                                    mHandler.post(ExceptionRunnable);
                                } else {

                                    info.setType(1);
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            LhbApplication.getInstance().getVoicePlayerInterface()
                                                    .pause();
                                            LhbApplication.getInstance().getVoicePlayerInterface()
                                                    .openRadio(info);
                                            LhbApplication.getInstance().getVoicePlayerInterface()
                                                    .play();
                                        }
                                    });
                                    Intent intent = new Intent();
                                    intent.putExtra("radioId", radioId + "");
                                    intent.setClass(mActivity, LhbPlayerActivity.class);
                                    startActivity(intent);
                                }
                            }
                        } catch (LhbException e) {
                            LhbApplication.getInstance().hideBuffProgressBar();
                            excMsg = e.getDesc();
                            mHandler.post(ExceptionRunnable);
                        } catch (Exception e) {
                            LhbApplication.getInstance().hideBuffProgressBar();
                            LogUtil.e("", "", e);
                        }
                    }
                }.start();
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }

    }

    /**
     * Holds the item and its songData position so downloadSong can update that row after the item
     * is queued.
     */
    class DownloadListener implements View.OnClickListener {

        private PlayListItem item;

        private int pos;

        public DownloadListener(PlayListItem item, int pos) {
            this.item = item;
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            downloadSong(item, pos);
        }

    }

    class ShareListener implements View.OnClickListener {

        private PlayListItem item;

        public ShareListener(PlayListItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            onShareClick(item);
        }
    }

    /**
     * While a live broadcast is active, play goes through the confirmation dialog; otherwise the
     * track plays directly.
     */
    class PlayListener implements View.OnClickListener {

        private PlayListItem item;

        public PlayListener(PlayListItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            try {
                if (LhbApplication.getInstance().isLiving()) {
                    EndLiveAndPlayTrack(item);
                } else {
                    playSingleMusic(item);
                }
            } catch (Exception e) {
                LogUtil.e(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * An empty handler placed on rows that are downloaded or queued, so tapping their download
     * button does nothing.
     */
    class ForbitDownloadListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * A downPermission of 1 also blocks adding the song to a channel, with a toast saying the
     * owner does not allow it.
     */
    class CollectListener implements View.OnClickListener {

        private PlayListItem item;

        public CollectListener(PlayListItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            try {
                if (item.getDownPermission() == 1) {
                    Toast.makeText(getApplicationContext(), "该歌曲用户设置了不允许收录",
                            Toast.LENGTH_SHORT).show();
                } else {
                    LhbApplication.getInstance().addMusic2Radio(mActivity, item);
                }
            } catch (Exception e) {
                LogUtil.d(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Same toggle as showOrHideBox, keyed by the trackId captured when the listener was built.
     */
    class SongsMoreListener implements View.OnClickListener {

        private HashMap<String, Object> map;

        private int trackId;

        public SongsMoreListener(HashMap<String, Object> map, int trackId) {
            this.map = map;
            this.trackId = trackId;
        }

        @Override
        public void onClick(View v) {
            try {
                if (songsOpenMap.get(trackId) != null
                        && songsOpenMap.get(trackId).intValue() == 1) {
                    songsOpenMap.remove(trackId);
                    map.put("llOperateBox", "gone");
                    map.put("ivMoreImg", R.drawable.edit_arrow);
                } else {
                    closeAllBox();
                    songsOpenMap.put(trackId, 1);
                    map.put("llOperateBox", "visible");
                    map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
                }
                songAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                LogUtil.d(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Plays the channel in the radioData row given by the captured position.
     */
    class PlayClickListenner implements View.OnClickListener {

        private int position;

        PlayClickListenner(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            playRadio(position);
        }
    }

    /**
     * Shows the dialog, created once and reused, and sends the follow request on a new thread. The
     * finally block always sends exactly one FOCUS_SUCCESS or FOCUS_FAIL message, so the dialog is
     * always dismissed.
     */
    class onItemClickFocus implements View.OnClickListener {

        private HashMap<String, Object> map;

        public onItemClickFocus(HashMap<String, Object> map) {
            this.map = map;
        }

        @Override
        public void onClick(View v) {
            try {
                if (focusDialog == null) {
                    focusDialog = new ProgressDialog(mActivity);
                    focusDialog.setMessage("正在执行操作...");
                }
                focusDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        try {
                            LhbApplication.getInstance().getUserApi()
                                    .follow(LhbApplication.getInstance().getUserId(), (Integer) map.get("userId"));
                            msg.what = FOCUS_SUCCESS;
                            msg.obj = "关注成功";
                            // indexOf compares maps by their contents and returns -1 when no row
                            // matches.
                            msg.arg1 = userData.indexOf(map);

                        } catch (LhbException e) {
                            msg.what = FOCUS_FAIL;
                            msg.obj = "关注失败：" + e.getDesc();
                        } catch (Exception e) {
                            msg.what = FOCUS_FAIL;
                            msg.obj = "关注失败!";
                        } finally {
                            mHandler.sendMessage(msg);
                        }
                    }
                }.start();
            } catch (Exception e) {
                LogUtil.d(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Opens a chat with this row's user. The avatar and sex values are sent as strings; the avatar
     * is either a URL or a drawable id.
     */
    class onItemClickChart implements View.OnClickListener {
        private HashMap<String, Object> map;

        public onItemClickChart(HashMap<String, Object> map) {
            this.map = map;
        }

        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.setClass(mActivity, ChartingActivity.class);
                intent.putExtra("target", map.get("userId") + "");
                intent.putExtra("source",
                        LhbApplication.getInstance().getUserId() + "");
                intent.putExtra("senderName", map.get("tvFriendName") + "");
                intent.putExtra("userImgUrl", map.get("ivFriendImg") + "");
                intent.putExtra("senderSigning", "");
                intent.putExtra("sex", map.get("sex") + "");
                startActivity(intent);
                overridePendingTransition(0, 0);
            } catch (Exception e) {
                LogUtil.d(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * unregisterReceiver and doStop share one try, so if the first throws, the thread is not
     * stopped. Each adapter release has its own try, so one failure does not skip the other.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(bcReceiver);

            // 终止搜索线程
            if (searchThread != null) {
                searchThread.doStop();
                searchThread = null;
            }
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
        try {
            if (songAdapter != null) {
                songAdapter.release();
                songAdapter = null;
            }
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
        try {
            if (userAdapter != null) {
                userAdapter.release();
                userAdapter = null;
            }
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

        super.onDestroy();
    }

    /**
     * Matches actions case-insensitively and ignores a trackId of 0, which is also the default
     * when the extra is missing. Only the first song row with a matching trackId is changed.
     */
    BroadcastReceiver bcReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("download_success")) {
                    try {
                        int trackId = intent.getIntExtra("trackId", 0);
                        if (trackId != 0) {
                            for (int i = 0; i < songData.size(); i++) {
                                // "object" holds the row's PlayListItem, set in handleSongSearch.
                                PlayListItem item = (PlayListItem) songData.get(i).get("object");
                                if (trackId == item.getTrackId()) {
                                    songData.get(i).put("iv_download_states",
                                            "[visibility:]visible");
                                    break;
                                }
                            }
                            if (songAdapter != null) {
                                songAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(this.getClass().getName(), "", e);
                    }
                } else if (intent.getAction().equalsIgnoreCase("download_fail")) {
                    try {
                        int trackId = intent.getIntExtra("trackId", 0);
                        if (trackId != 0) {
                            for (int i = 0; i < songData.size(); i++) {
                                PlayListItem item = (PlayListItem) songData.get(i).get("object");
                                if (trackId == item.getTrackId()) {
                                    // On failure the mark is hidden, the normal icon is restored,
                                    // and a new DownloadListener for row i lets the user retry.
                                    songData.get(i).put("iv_download_states", "[visibility:]gone");

                                    // 重新加载下载按钮
                                    songData.get(i).put("iv_list_download",
                                            R.drawable.ic_download_normal);
                                    songData.get(i).put("rl_list_download",
                                            new DownloadListener(item, i));
                                    break;
                                }
                            }
                            if (songAdapter != null) {
                                songAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(this.getClass().getName(), "", e);
                    }
                }
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }

    };

}
