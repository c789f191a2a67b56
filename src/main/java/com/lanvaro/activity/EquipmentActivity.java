/*
 * Shows the equipment store as a pull-to-refresh list for the logged-in user, and lets the user
 * equip an item after confirming in a dialog. Each load runs a GetGiftsThread worker, which stores
 * the result in giftData and posts setAdapterRunnable or exceptionRunnable to mHandler, so views
 * change only on the UI thread. Confirming a row calls excute, which calls setEquipment on a new
 * thread, updates the current user's equipment id, broadcasts "refresh_personal_equitment", and
 * then posts the UseState update and showTip. The errorMsg and excep fields carry messages from
 * the worker threads to the runnables they post.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.EquipmentAdapter;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class EquipmentActivity extends BaseFragmentActivity {
    private Activity mActivity;
    private static final int PAGESIZE = 20;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView gv_gift;
    private Handler mHandler;
    private String errorMsg;
    private ProgressDialog progressDialog;
    private TextView tv_midTitle;
    private ArrayList<HashMap<String, Object>> giftData = null;
    private EquipmentAdapter adapter;
    private boolean rebuildAdapter;
    private int page = 1;
    private String excep = "";
    private int tUserId;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView, or findViewById would return null and the cast
        // and calls there would throw.
        setContentView(R.layout.equipment_activity);
        super.onCreate(savedInstanceState, this);
        mActivity = this;
        initView();
        // initData creates mHandler before loadData starts the worker, so the worker always has a
        // handler to post to; the refresh listener is attached only after the first load has
        // started.
        initData();
        viewAction();
    }

    @Override
    protected void onDestroy() {
        // A failure in release is only logged, so super.onDestroy still runs.
        try {
            if (adapter != null) {
                adapter.release();
                adapter = null;
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
        super.onDestroy();
    }

    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_list);
        gv_gift = mPullToRefreshListView.getRefreshableView();
        gv_gift.setOnItemClickListener(onItemClickListener);
        tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
        tv_midTitle.setText("装备商店");
    }

    private void initData() {
        mHandler = new Handler();
        giftData = new ArrayList<HashMap<String, Object>>();
        this.tUserId = getIntent().getIntExtra("tUserId", 0);
        // Passing false leaves page at 1 for the first load.
        loadData(false);
    }

    private void viewAction() {
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The flag makes setAdapterRunnable build a new adapter on success.
                        // GetGiftsThread replaces giftData with a new list, and an old adapter
                        // would keep showing the old list.
                        rebuildAdapter = true;
                        loadData(true);
                    }
                });
    }

    /**
     * Each call starts its own thread, so overlapping refreshes run side by side and the last one
     * to succeed sets giftData. With isNext true, page goes up first, for example from 1 to 2, and
     * GetGiftsThread takes it back to 1 if the query throws anything other than LhbException.
     */
    public void loadData(boolean isNext) {
        try {
            if (isNext) {
                page = page + 1;
            }
            GetGiftsThread ggt = new GetGiftsThread();
            ggt.start();
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private void excute(final HashMap<String, Object> map ) {
        // A single dialog is created lazily and reused for every excute call; showTip dismisses
        // it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("正在执行...");
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                // errorMsg is cleared at the start and then holds either the success text or the
                // message of the catch branch that ran. The finally block always posts showTip, so
                // the progress dialog is dismissed on every outcome.
                errorMsg = "";
                try {
                    
                	int userId =  LhbApplication.getInstance().getUserId();
                	// Concatenating with "" gives the string form of PropId, for example 12
                	// becomes "12" and then (short) 12. A missing key becomes "null", and
                	// non-numeric or out-of-range text makes Short.valueOf throw after
                	// setEquipment has already run. That exception is caught by the generic
                	// branch.
                	String proId = "" + map.get("PropId");
                    LhbApplication.getInstance().getUserApi().setEquipment(userId, proId);
                    LhbApplication.getInstance().getCurrentUser().setEquipmentId(Short.valueOf(proId));
                    
                    // The broadcast is sent only after both the server call and the local user
                    // update have succeeded.
                    sendBroadcast(new Intent("refresh_personal_equitment"));
                    
                    errorMsg = "操作成功";
                    // UseState "1" marks the equipped item. The old one is cleared to "2" before
                    // the chosen one is set. In the reverse order, re-equipping the current item
                    // would find it again and reset it to "2". The break assumes at most one item
                    // is "1".
                    // The row maps are changed on the UI thread, where the adapter reads them.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for(HashMap<String, Object> objMap : giftData){
                            	if("1".equals(objMap.get("UseState"))){
                            		objMap.put("UseState", "2");
                            		break;
                            	}
                            }
                            // Any UseState other than the empty string, including a missing key,
                            // which reads as null, marks the chosen row as "1".
                            if(!"".equals(map.get("UseState"))){
                            	map.put("UseState", "1");
                            }
                        }
                    });
                } catch (LhbException e) {
                    errorMsg = e.getDesc();
                } catch (IOException e) {
                    errorMsg = "你的网络不给力，请稍后再试！";
                } catch (Exception e) {
                    errorMsg = "未知错误！";
                    LogUtil.e("", "", e);
                } finally {
                    mHandler.post(showTip);
                }
            }
        }.start();
    }

    Runnable setAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // adapter is null on the first successful load. Later loads reuse it unless a
                // pull-to-refresh has set rebuildAdapter.
                if (adapter == null || rebuildAdapter) {
                    rebuildAdapter = false;
                    adapter = new EquipmentAdapter(mActivity, giftData, EquipmentAdapter.TYPE_STORE);
                    gv_gift.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Both this runnable and exceptionRunnable end the pull indicator, so a refresh
                // never stays spinning, whatever the result.
                mPullToRefreshListView.onRefreshComplete();
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    Runnable exceptionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // excep was written by the worker before it posted this runnable, so the toast
                // shows that run's message.
                Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT)
                        .show();
                mPullToRefreshListView.onRefreshComplete();
            } catch (Exception e) {
                LogUtil.d(getClass().getName(), "", e);
            }
        }
    };

    /**
     * Replaces giftData with the query result. A null or empty result shows "no more data" and
     * leaves giftData and the adapter as they were.
     */
    class GetGiftsThread extends Thread {
        @Override
        public void run() {
            try {
            	int userId =  LhbApplication.getInstance().getUserId();
                ArrayList<HashMap<String, Object>> result = LhbApplication.getInstance().getUserApi().queryEquipment(userId);
                if (result != null && result.size() > 0) {
                    giftData = result;
                    mHandler.post(setAdapterRunnable);
                } else {
                    excep = "没有更多的数据";
                    mHandler.post(exceptionRunnable);
                }
            } catch (LhbException e) {
                excep = e.getDesc();
                LogUtil.d(getClass().getName(), "", e);
                mHandler.post(exceptionRunnable);
            } catch (IOException e) {
                // IOException and the generic branch undo the page increment from loadData. The
                // LhbException branch keeps it.
                page = page - 1;
                excep = "网络不给力，请稍后再试";
                LogUtil.d(getClass().getName(), "", e);
                mHandler.post(exceptionRunnable);
            } catch (Exception e) {
                page = page - 1;
                LogUtil.d(getClass().getName(), "", e);
                excep = "未知错误";
                mHandler.post(exceptionRunnable);
            }
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                final int pos, long id) {
            try {
                if (adapter != null) {
                    // The cast assumes each row is one of the HashMaps in giftData. Because map is
                    // final and captured, excute later edits that same row object.
                    final HashMap<String, Object> map = (HashMap<String, Object>) adapterView
                            .getItemAtPosition(pos);
                    String desc = (String) map.get("PropName");
                    String PropDesc = (String) map.get("PropDesc");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("装备设置");
                    // A missing PropDesc or PropName shows up as "null" in the message.
                    builder.setMessage(PropDesc + "你确定要设置<" + desc + ">吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            excute(map);
                        }
                    });
                    // The negative button only closes the dialog.
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            } catch (Exception e) {
                // Errors here go to printStackTrace instead of LogUtil.
                e.printStackTrace();
            }
        }
    };
    /**
     * The toast comes before notifyDataSetChanged, so it still appears when adapter is null before
     * the first load or after onDestroy. In that case the resulting exception is swallowed.
     */
    Runnable showTip = new Runnable() {

        @Override
        public void run() {
            try {
                // progressDialog is null until excute runs for the first time, so it is checked
                // first.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };
}
