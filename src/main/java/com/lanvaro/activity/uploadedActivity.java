/*
 * Shows the signed-in user's uploaded tracks as a paged list, fetched in pages of pageSize from
 * the upload API. init() resets state and fetches page one on a worker thread, and getPlayList
 * returns each page. Runnables posted to mHandler then append rows to mData on the main thread and
 * create or refresh the adapter. A footer view fetches later pages on click, and a receiver for
 * "upload_adio_complete" puts new uploads at the top and renumbers every row. Tapping a row offers
 * permission, delete or add-to-channel actions, each run on a worker thread with results reported
 * through showTip.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadListMode;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fields are written by worker threads and read by runnables posted to mHandler, which runs them
 * on the thread that called onCreate (the main thread), so view updates happen there.
 */
public class uploadedActivity extends BaseFragment {

    /**
     * One map per list row, keyed by the adapter's column names plus "pi" (the PlayListItem) and
     * "downloadPermission"; a list position is used directly as an index into this list.
     */
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
    /**
     * Taken from the page-one response and also stored on the application object.
     */
    private String dJSec;
    /**
     * Null until the first non-empty load after init(); onDestroy releases it and sets it back to
     * null.
     */
    private ShareDialogAdapter adapter;

    /**
     * Created in onCreate and shared by every worker thread to post UI work back.
     */
    private Handler mHandler;
    // 列表view
    private ListView lv_playlist;
    // 分页view
    private int pageSize = 20;
    /**
     * Inflated once and reused; initNextPageView removes and re-adds it so the list carries a
     * single footer.
     */
    private View nextPageView = null;
    /**
     * initNextPageView compares its argument with this label to decide whether to attach the
     * load-more click listener.
     */
    private static String NEXT_PAGE = "获取下一页";
    /**
     * Shown while a next-page request is in flight.
     */
    private static String QUERING_PAGE = "正在获取下一页";
    /**
     * Shown once a fetch returns no rows or a click arrives with isRemain false.
     */
    private static String LAST_PAGE = "已经是最后一页了";

    // 总数
    private int totalNum;
    // 上传限制
    private int limit, sizeLimit, duraLimit;
    // 当前页
    private int page = 1;
    // 剩余多少首
    private int left = 0;
    // 是否有下一页
    private boolean isRemain;
    // 是否正在获取下一页
    private boolean loadingPage;
    /**
     * The hosting activity, captured in onCreate and used for dialogs, toasts and broadcasts.
     */
    private Context mContext;

    /**
     * Holds the page most recently fetched; setAdapterRunnable turns its items into rows.
     */
    private PlayList playListItems = new PlayList();

    private ProgressBar loadDataProgressBar;
    private TextView tvErrorMsg;
    private ProgressDialog progressDialog;

    /**
     * The receiver registered here is unregistered in onDestroy, so the two must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mHandler = new Handler();
        // This action must match the one checked in bReceiver.onReceive.
        IntentFilter f = new IntentFilter(
                "upload_adio_complete");
        // 注册广播
        getActivity().registerReceiver(bReceiver, f);

    }

    /**
     * The views must be bound before init(), because the runnables it posts touch the progress
     * bar, list and error text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uploaded_playlist, container, false);
        loadDataProgressBar = (ProgressBar) view.findViewById(R.id.loadDataProgressBar);
        lv_playlist = (ListView) view.findViewById(R.id.lv_playlist);
        tvErrorMsg = (TextView) view.findViewById(R.id.tvErrorMsg);
        init();
        return view;
    }

    public void init() {

        loadDataProgressBar.setVisibility(View.VISIBLE);
        // A new adapter is built over the new mData and set on the current list view.
        adapter = null;
        // The network call runs off the main thread; results come back through mHandler.
        new Thread() {
            public void run() {
                try {
                    totalNum = 0;
                    if (playListItems != null)
                        playListItems.getItems().clear();
                    // A fresh list and page 1 restart numbering at "01" and make
                    // setAdapterRunnable build a new adapter.
                    mData = new ArrayList<HashMap<String, Object>>();
                    page = 1;
                    playListItems = getPlayList(page, pageSize);
                    // Posted even when the fetch returned null, so that on page 1 the empty-state
                    // text is shown.
                    mHandler.post(setAdapterRunnable);
                } catch (Exception e) {
                    LogUtil.d(getClass().getName(), "", e);
                }

            }
        }.start();
    }

    /**
     * Runs on the main thread after each fetch. It appends one row per item of playListItems to
     * mData, numbering from the current size, so after a 20-row page 1, the first row of page 2
     * gets "21".
     */
    Runnable setAdapterRunnable = new Runnable() {
        public void run() {
            int startIndex = 0;
            // Clearing this lets the footer accept the next click.
            loadingPage = false;
            try {
                if (mData.size() != 0)
                    startIndex = mData.size();
                if (playListItems != null && playListItems.getItems() != null && playListItems.getSize() > 0) {
                    for (PlayListItem pi : playListItems.getItems()) {
                        startIndex += 1;
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Numbers 1 to 9 are zero-padded, giving "01" to "09"; 10 and above are
                        // used as they are.
                        if (startIndex <= 9)
                            map.put("tvTrackNo", "0" + startIndex);
                        else
                            map.put("tvTrackNo", String.valueOf(startIndex));
                        map.put("tvTrackTitle", pi.getTitle());
                        map.put("tvTrackCreator", pi.getCreator());
                        // These marker strings go to the adapter unchanged for the progress and
                        // upload columns.
                        map.put("progress", "[visibility:]gone");
                        map.put("tvUpload", "[visibility:]gone");
                        // Right type 1 or 2 picks a drawable; any other value stores the string
                        // "gone" in that column instead.
                        if (pi.getRightType() == 1) {
                            map.put("rigthType", R.drawable.rigth_self);
                        } else if (pi.getRightType() == 2) {
                            map.put("rigthType", R.drawable.rigth_copy);
                        } else {
                            map.put("rigthType", "gone");
                        }

                        map.put("downloadPermission", pi.getDownPermission());
                        map.put("pi", pi);
                        mData.add(map);
                    }
                    // The footer returns to the next-page label after every non-empty page.
                    initNextPageView(NEXT_PAGE);
                } else {
                    // An empty first page hides the list, shows the empty-state text and returns
                    // before any adapter exists. A later empty page falls through: getPlayList has
                    // already posted NextPageView_Last, and that label stays because no
                    // initNextPageView call follows here.
                    if (page == 1) {
                        lv_playlist.setVisibility(View.GONE);
                        loadDataProgressBar.setVisibility(View.GONE);
                        tvErrorMsg.setVisibility(View.VISIBLE);
                        tvErrorMsg.setText("你还没有上传歌曲哦~");
                        return;
                    }
                }
                // The adapter is created on the first non-empty load after init(). Later pages only
                // notify it of the rows appended to mData.
                if (adapter == null) {
                    // Keys and view ids pair up by position, so "rigthType" feeds iv_rightType and
                    // "tvUpload" feeds tv_upload. Both arrays must change together.
                    adapter = new ShareDialogAdapter(getActivity()
                            .getApplicationContext(), mData,
                            R.layout.uploaded_music_playlistitem, new String[]{
                            "tvTrackNo", "tvTrackTitle", "tvTrackCreator",
                            "progress", "rigthType", "tvUpload"}, new int[]{
                            R.id.tvTrackNo, R.id.tvTrackTitle,
                            R.id.tvTrackCreator, R.id.progress,
                            R.id.iv_rightType, R.id.tv_upload},
                            R.layout.uploaded_music_playlistitem);
                    lv_playlist.setAdapter(adapter);
                    // The item click listener is attached once, together with the adapter.
                    lv_playlist.setOnItemClickListener(onItemClickListener);
                } else {
                    adapter.notifyDataSetChanged();
                }

                loadDataProgressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                loadDataProgressBar.setVisibility(View.GONE);
                LogUtil.d(getClass().getName(), "", e);
            }

        }
    };
    /**
     * Posted by bReceiver after it inserts a row at index 0. It renumbers every row from "01" so
     * numbers stay contiguous: with 20 rows plus one insert, the new row is "01" and the old "20"
     * becomes "21". The receiver only posts this when mData is non-empty, and rows only enter
     * mData in setAdapterRunnable, which creates the adapter in that same run.
     */
    Runnable setAdapterRunnable2 = new Runnable() {
        public void run() {
            int startIndex = 0;
            try {
                if (mData != null) {
                    for (int i = 0; i < mData.size(); i++) {
                        startIndex += 1;
                        HashMap<String, Object> map = mData.get(i);

                        if (startIndex <= 9) {
                            map.put("tvTrackNo", "0" + startIndex);

                        } else {
                            map.put("tvTrackNo", String.valueOf(startIndex));
                        }
                    }

                    initNextPageView(NEXT_PAGE);
                    adapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                loadDataProgressBar.setVisibility(View.GONE);
                LogUtil.d(getClass().getName(), "", e);
            }

        }
    };
    /**
     * Posted when a fetch returns null or empty, or when the footer is clicked with nothing left.
     */
    Runnable NextPageView_Last = new Runnable() {
        public void run() {
            initNextPageView(LAST_PAGE);
        }
    };

    /**
     * Runs on a worker thread and returns the fetched page, which may be null or empty. It returns
     * null on any exception. isRemain is set only on the non-exception path, so the caller can
     * tell a failure from the end of the list.
     */
    private PlayList getPlayList(int page, int pageSize) {
        PlayList newRadio = null;
        try {
            int userId = LhbApplication.getInstance().getUserId();
            UploadListMode uploadListMode = LhbApplication.getInstance().getFileUpdateApi().queryUploadList(userId, page, pageSize);
            if (uploadListMode != null) {
                // Only the first page carries the quota figures. They are sent in a
                // "reset_upload_info" broadcast with extras sizeLimit, limit, totalNum and djSec.
                if (page == 1) {
                    totalNum = uploadListMode.getTotalNum();
                    limit = uploadListMode.getLimit();
                    sizeLimit = uploadListMode.getSizeLimit();
                    dJSec = uploadListMode.getdJSec();
                    LhbApplication.getInstance().setUpload_djSec(dJSec);
                    Intent intent = new Intent("reset_upload_info");
                    intent.putExtra("sizeLimit", sizeLimit);
                    intent.putExtra("limit", limit);
                    intent.putExtra("totalNum", totalNum);
                    intent.putExtra("djSec", dJSec);
                    getActivity().sendBroadcast(intent);
                }
                newRadio = uploadListMode.getPlaylist();
            }

            // isRemain turns false only when a page comes back null or empty. A short last page
            // leaves it true, so the end is found by one more request.
            if (newRadio == null || newRadio.getSize() == 0) {
                isRemain = false;
                mHandler.post(NextPageView_Last);
            } else {
                isRemain = true;
            }
            return newRadio;

        } catch (final LhbException e) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    tvErrorMsg.setVisibility(View.VISIBLE);
                    tvErrorMsg.setText(e.getDesc());
                }
            });

        } catch (IOException e) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    tvErrorMsg.setVisibility(View.VISIBLE);
                    tvErrorMsg.setText("你的网络不给力，请稍后在试！");
                }
            });

        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
        return null;
    }

    /**
     * Sets the footer label and re-attaches the footer. The click listener is attached only for
     * the next-page label. For the other labels, the listener from an earlier call stays on the
     * view, and its own checks decide what a click does.
     */
    private void initNextPageView(String strDesc) {
        try {
            if (nextPageView == null) {
                nextPageView = getActivity().getLayoutInflater().inflate(
                        R.layout.nextpage_item, null);

            } else {
                // Removing the footer before the addFooterView below keeps the same view from
                // being added twice.
                lv_playlist.removeFooterView(nextPageView);
            }
            TextView desc = (TextView) nextPageView
                    .findViewById(R.id.tvNextPageDesc);
            desc.setText(strDesc);
            if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
                nextPageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // loadingPage blocks repeat clicks while a request runs. It is set here
                        // and cleared by setAdapterRunnable or by the failure runnable below.
                        if (loadingPage)
                            return;
                        if (isRemain) {
                            loadingPage = true;
                            TextView desc = (TextView) nextPageView
                                    .findViewById(R.id.tvNextPageDesc);
                            desc.setText(QUERING_PAGE);
                            new Thread() {
                                public void run() {
                                    // page is advanced before the request, so each click asks for
                                    // the page after the last one loaded.
                                    page++;
                                    playListItems = getPlayList(page, pageSize);
                                    // A null result with isRemain still true can only come from an
                                    // exception, because a null or empty result sets isRemain to
                                    // false.
                                    if (playListItems == null && isRemain) {
                                        // The request failed, so the same page is asked for again.
                                        page--;
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                loadingPage = false;
                                                initNextPageView(NEXT_PAGE);
                                            }
                                        });
                                    } else {
                                        // Non-empty and empty pages both go here;
                                        // setAdapterRunnable handles either.
                                        mHandler.post(setAdapterRunnable);
                                    }

                                }
                            }.start();
                        } else {
                            mHandler.post(NextPageView_Last);
                        }
                    }
                });

            }
            lv_playlist.addFooterView(nextPageView);
        } catch (Exception e) {

        }
    }

    /**
     * The order of these labels must match cases 0, 1 and 2 of the switch in onItemClickListener.
     */
    private final String[] operator = new String[]{"设置", "删除", "加入到频道"};

    /**
     * Shows the action menu for the tapped row; position indexes mData directly.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("请选择操作")
                    .setItems(operator,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(
                                        android.content.DialogInterface dialog,
                                        int which) {
                                    // which is the index of the chosen label in operator.
                                    switch (which) {
                                        case 0:
                                            setDownloadAuth(position);
                                            break;
                                        case 1:
                                            delUploadedFile(position);
                                            break;
                                        case 2:
                                            try {

                                                PlayListItem playListItem = (PlayListItem) mData
                                                        .get(position).get("pi");
                                                // The row's PlayListItem is handed to the
                                                // application to add to a channel; failures are only
                                                // logged.
                                                LhbApplication.getInstance().addMusic2Radio(mContext,playListItem);
                                            } catch (Exception e) {
                                                LogUtil.d(getClass().getName(), "", e);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            }).show();
        }
    };

    /**
     * Handles a finished upload. It builds a row like those of setAdapterRunnable but without
     * tvTrackNo, which setAdapterRunnable2 fills in.
     */
    BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase(
                    "upload_adio_complete")) {
                PlayListItem pi = (PlayListItem) intent
                        .getSerializableExtra("pi");
                // With no rows loaded, the upload is not shown until init() reloads the list.
                if (mData == null || mData.size() <= 0)
                    return;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("tvTrackTitle", pi.getTitle());
                map.put("tvTrackCreator", pi.getCreator());
                map.put("progress", "[visibility:]gone");
                map.put("tvUpload", "[visibility:]gone");
                if (pi.getRightType() == 1) {
                    map.put("rigthType", R.drawable.rigth_self);
                } else if (pi.getRightType() == 2) {
                    map.put("rigthType", R.drawable.rigth_copy);
                } else {
                    map.put("rigthType", "gone");
                }

                map.put("downloadPermission", pi.getDownPermission());
                // Kept in step with the page-one total, without another request.
                totalNum++;
                pi.setSourceType(5);
                map.put("pi", pi);
                // Inserting at index 0 shifts every existing row down by one position.
                mData.add(0, map);
                mHandler.post(setAdapterRunnable2);
            }

        }

    };

    /**
     * Asks for confirmation, then deletes the track on the server from a worker thread. Only when
     * the result is 0 or more is the row removed and "upload_adio_delete" broadcast. A negative
     * result only closes the progress dialog.
     */
    public void delUploadedFile(final int position) {
        try {
            // errorMsg is shared with setDownloadAuth and showTip, so it is cleared before each
            // action.
            errorMsg = "";
            final HashMap<String, Object> row = mData.get(position);
            final PlayListItem item = (PlayListItem) row.get(
                    "pi");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示").setMessage(
                    "要在所有的频道删除<" + item.getTitle() + ">这首歌吗？");
            builder.setPositiveButton("确定",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog,
                                            int which) {
                            // Created once and reused for later deletes.
                            if (progressDialog == null)
                                progressDialog = new ProgressDialog(mContext);
                            progressDialog.setMessage("正在删除...");
                            progressDialog.show();
                            new Thread() {
                                public void run() {
                                    try {

                                        int result = LhbApplication
                                                .getInstance()
                                                .getFileUpdateApi().delUploadedMusic(LhbApplication.getInstance().getUserId(),
                                                        item.getTrackId());
                                        if (result >= 0) {
                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // The row is removed by the map captured when
                                                        // it was tapped, so rows may shift between the
                                                        // tap and the server's answer.
                                                        mData.remove(row);
                                                        adapter.notifyDataSetChanged();
                                                        Intent in = new Intent(
                                                                "upload_adio_delete");
                                                        mContext.sendBroadcast(in);
                                                    } catch (Exception e) {
                                                        LogUtil.e("", "", e);
                                                    }

                                                }
                                            });
                                        }

                                    } catch (LhbException e) {
                                        // showTip reads errorMsg when it runs, so the message must
                                        // be set before posting.
                                        errorMsg = e.getDesc();
                                        mHandler.post(showTip);
                                    } catch (IOException e) {
                                        errorMsg = "你的网络不给力，请稍后再试！";
                                        mHandler.post(showTip);
                                    } catch (Exception e) {
                                        errorMsg = "未知错误";
                                        mHandler.post(showTip);
                                        LogUtil.e("", "", e);
                                    } finally {
                                        // Posted on success and on failure alike, so the progress
                                        // dialog is closed in every case.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                if (progressDialog != null)
                                                    progressDialog.dismiss();
                                            }
                                        });
                                    }

                                }
                            }.start();
                        }
                    });
            // Cancel only closes the dialog; show() displays the finished builder.
            builder.setNegativeButton("取消",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(
                                        android.content.DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }

    }

    /**
     * 设置是否允许别人下载：0允许，1不允许
     */
    public void setDownloadAuth(final int position) {
        // Shows a checkbox dialog for the row's track and sends the chosen permission from a
        // worker thread. A toast is shown on success or on an exception.
        try {
            errorMsg = "";
            final HashMap<String, Object> appInfo = mData.get(position);
            if (appInfo != null) {
                final PlayListItem item = (PlayListItem) appInfo.get("pi");
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(item.getTitle());
                final CheckBox cb = new CheckBox(mContext);
                cb.setText("允许别人下载这首歌");
                // The box starts checked only when the stored permission is 0.
                if (item.getDownPermission() == 0) {
                    cb.setChecked(true);
                }
                builder.setView(cb);
                builder.setPositiveButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(
                                    android.content.DialogInterface dialog,
                                    int which) {
                                new Thread() {
                                    public void run() {
                                        try {
                                            // Checked maps to 0 and unchecked to 1.
                                            int permission = 0;
                                            if (!cb.isChecked())
                                                permission = 1;
                                            int result = LhbApplication
                                                    .getInstance()
                                                    .getFileUpdateApi().setUploadedMusicPermission(LhbApplication.getInstance().getUserId(),
                                                            item.getTrackId(),
                                                            permission);
                                            // Only the PlayListItem's permission is updated. The
                                            // row's "downloadPermission" entry keeps the value
                                            // copied when the row was built.
                                            if (result >= 0) {
                                                PlayListItem pi = (PlayListItem) appInfo
                                                        .get("pi");
                                                pi.setDownPermission(permission);
                                                errorMsg = "设置成功！";
                                                mHandler.post(showTip);
                                            }

                                        } catch (LhbException e) {
                                            errorMsg = e.getDesc();
                                            mHandler.post(showTip);
                                        } catch (IOException e) {
                                            errorMsg = "你的网络不给力，请稍后再试！";
                                            mHandler.post(showTip);
                                        } catch (Exception e) {
                                            errorMsg = "未知错误";
                                            mHandler.post(showTip);
                                            LogUtil.e("", "", e);
                                        }

                                    }
                                }.start();
                            }
                        });
                builder.setNegativeButton("取消",
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(
                                            android.content.DialogInterface dialog,
                                            int which) {
                                    }
                                }).show();
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }

    }

    /**
     * Written on worker threads just before showTip is posted.
     */
    private String errorMsg;
    /**
     * Toasts whatever errorMsg holds when it runs on the main thread.
     */
    Runnable showTip = new Runnable() {
        public void run() {

            ToastUtil.showMessage(mContext, errorMsg);
        }
    };

    @Override
    public void onDestroy() {

        // The receiver registered in onCreate is removed here; any exception is logged so the rest
        // of teardown still runs.
        try {
            getActivity().unregisterReceiver(bReceiver);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }

        try {
            // The adapter is released and set to null before the superclass teardown.
            if (adapter != null) {

                adapter.release();
                adapter = null;

            }

        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
        super.onDestroy();
    }
}
