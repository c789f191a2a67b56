/*
 * Lists families page by page inside a pull-to-refresh scroll view and opens a family's screen
 * when a row is tapped. init runs getData on a new background thread, appends the page to
 * familyList and posts showData, showNodata, showMessage or hideLoadingBar to mHandler, so the
 * views change on the UI thread. Pull-down restarts from page 1, and pull-up requests the next
 * page while isRemain is true. The title bar's right-hand button leads qualifying logged-in users
 * to FamilyEditActivity. A createFamilySuccess or familyJoined broadcast closes the screen.
 */
package com.lanvaro.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.Family;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FamilyListActivity extends NewCommonActivity {

    /**
     * All pages loaded so far, in request order. showData builds rows in the same order, so a
     * tapped row's position indexes straight into this list.
     */
    private ArrayList<Family> familyList;

    private ProgressBar pbLoading;

    private PullToRefreshScrollView mPullRefreshScrollView;

    private TextView tv_title;

    private TextView tv_rightOperation;

    private ShareDialogAdapter adapter;

    /**
     * Row maps built by showData and keyed by the names passed to ShareDialogAdapter; the whole
     * list is replaced on every redraw.
     */
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted here from
     * the worker thread run on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Stays true until a fetch returns a null or empty page; after that a pull-up only ends the
     * refresh animation. A pull-down sets it back to true.
     */
    private boolean isRemain = true;

    /**
     * 1-based number of the page last requested; lowered again after a failed later page, and
     * reset to 1 by pull-down and by showNodata.
     */
    private int page = 1;

    /**
     * Text for showMessage, set by the worker thread from an LhbException before that Runnable is
     * posted.
     */
    private String msg;

    private TextView tvNodate;


    private ListView lvFamilyList;

    private ProgressDialog progressDialog;



    /**
     * Rebuilds every row from the whole familyList, not only the newest page, and installs a fresh
     * adapter each time. Any exception while building falls back to showNodata.
     */
    Runnable showData = new Runnable() {

        @Override
        public void run() {
            try {
                tvNodate.setVisibility(View.GONE);
                lvFamilyList.setVisibility(View.VISIBLE);

                // Ends the pull animation before any row is built, so it stops even if nothing
                // else changes.
                mPullRefreshScrollView.onRefreshComplete();
                mData = new ArrayList<HashMap<String, Object>>();
                if (familyList != null && familyList.size() > 0) {
                    for (int i = 0; i < familyList.size(); i++) {
                        Family f = familyList.get(i);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ivFamilyImage", f.getSmallLogo());
                        map.put("tvFamilyName",f.getFamilyName());
                        map.put("tvCreatorName",f.getCreatorNick());
                        // Shows how full the family is as count/limit; for example, 12 members
                        // with a limit of 50 read "12/50".
                        map.put("tvPeopleCount",f.getMemberCount()+"/"+f.getMemberLimit());
                        map.put("tvFamilyDesc", f.getDesc());
                        mData.add(map);
                    }
                    adapter = new ShareDialogAdapter(FamilyListActivity.this,
                            mData,
                            R.layout.family_list_item,
                            new String[] { "ivFamilyImage",
                                    "tvFamilyName", "tvCreatorName", "tvPeopleCount", "tvFamilyDesc" },
                            new int[] { R.id.ivFamilyImage, R.id.tvFamilyName, R.id.tvCreatorName,
                                    R.id.tvPeopleCount, R.id.tvFamilyDesc },
                            R.layout.family_list_item);
                    lvFamilyList.setAdapter(adapter);
                    // Size the list to fit all rows, since it sits inside a scroll view
                    View viewItem = adapter.getView(0, null, lvFamilyList);
                    // Measures the first row with unspecified constraints; its height stands in
                    // for every row.
                    viewItem.measure(0, 0);
                    lvFamilyList.measure(0, 0);
                    ViewGroup.LayoutParams lp = lvFamilyList.getLayoutParams();
                    // Height is rows × (row height + divider). Example: 8 rows of 120 px with a 2
                    // px divider give 8 × 122 = 976 px.
                    lp.height = Math.round(mData.size()
                            * (viewItem.getMeasuredHeight() + lvFamilyList.getDividerHeight()));

                    // A new listener is set on each redraw; it reads familyList when the row is
                    // clicked.
                    lvFamilyList.setOnItemClickListener(new OnItemClick());
                }
            } catch (Exception e) {
                mHandler.post(showNodata);
            }
        }
    };

    Runnable showNodata = new Runnable() {

        @Override
        public void run() {
            // Besides showing the empty text, it resets page to 1. After an empty or failed first
            // load, the next pull-up therefore asks for page 2.
            page = 1;
            mPullRefreshScrollView.onRefreshComplete();
            tvNodate.setVisibility(View.VISIBLE);
            lvFamilyList.setVisibility(View.GONE);
        }
    };

    Runnable showMessage = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(FamilyListActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    };

    Runnable hideLoadingBar = new Runnable() {

        @Override
        public void run() {
            // Posted from init's finally block, so the spinner shown in onCreate hides after every
            // load.
            pbLoading.setVisibility(View.GONE);
        }
    };


    BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Closes the list once a family has been created or joined; any exception is only
                // logged.
                if(intent.getAction().equalsIgnoreCase("createFamilySuccess")
                        ||intent.getAction().equalsIgnoreCase("familyJoined")){
                  finish();
                }
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the shared common layout first, then passes this screen's layout to the superclass
        // onCreate overload, which reports whether setup worked.
        setContentView(R.layout.common_activity);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        boolean isCreated = super.onCreate(b, FamilyListActivity.this,
                R.layout.family_list_activity);
        // On failure it shows an error toast and finishes before any view is looked up, so nothing
        // loads and no receiver is registered.
        if (!isCreated) {
            Toast.makeText(FamilyListActivity.this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
            finish();
        } else {

            ((ImageView) findViewById(R.id.iv_back)).setVisibility(View.GONE);
            tv_title = ((TextView) findViewById(R.id.tv_midTitle));
            tvNodate = ((TextView) findViewById(R.id.tvNodate));
            lvFamilyList = (ListView) findViewById(R.id.lvFamilyList);
            pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
            tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
            tv_rightOperation.setVisibility(View.VISIBLE);
            tv_rightOperation.setText("创建");
            // Create button: with no current user it goes to the login screen through
            // toLoginActivity; otherwise it applies the level and VIP check below.
            tv_rightOperation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        User user = LhbApplication.getInstance().getCurrentUser();
                        if (user == null) {
                            toLoginActivity();
                        } else {
                            // Only VIP users of level 40 or higher may create a family
                            if (user.getLevel() >= 40 && user.getVip() != 0) {
                                Intent intent = new Intent();
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing FamilyEditActivity in
                                // the task and removes the activities above it, instead of
                                // stacking a second copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClass(FamilyListActivity.this, FamilyEditActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(FamilyListActivity.this, "只有40级以上的VIP用户才能创建家族", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("", "", e);
                    }
                }
            });
            try {
                tv_title.setText("家族列表");
            } catch (Exception e) {

            }
            mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
            mPullRefreshScrollView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<ScrollView> refreshView) {
                            // Pull-down restarts from page 1 with empty lists and resets isRemain,
                            // so the first page replaces everything shown.
                            adapter = null;
                            isRemain = true;
                            familyList = new ArrayList<Family>();
                            mData = new ArrayList<HashMap<String, Object>>();
                            page = 1;
                            init();
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<ScrollView> refreshView) {
                            // Once a fetch has come back empty, pull-up only stops the animation.
                            // Otherwise it moves on to the next page; for example, page 2 becomes
                            // 3 before init runs.
                            if (!isRemain) {
                                mPullRefreshScrollView.onRefreshComplete();
                            } else {
                                adapter = null;
                                page++;
                                init();
                            }
                        }
                    });
            // The spinner covers only the first load; refresh loads show the pull animation
            // instead.
            pbLoading.setVisibility(View.VISIBLE);
            init();
            IntentFilter filter = new IntentFilter();
            filter.addAction("createFamilySuccess");
            filter.addAction("familyJoined");
            // Registered only when setup succeeded. onDestroy unregisters it inside a try, because
            // unregisterReceiver throws for a receiver that was never registered.
            registerReceiver(mFamilyReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The try lets super.onDestroy run even if releasing the adapter, closing the dialog
            // or unregistering throws.
            if (adapter != null) {
                adapter.release();
                adapter = null;
            }
            if(progressDialog!=null &&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            unregisterReceiver(mFamilyReceiver);
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
        super.onDestroy();
    }

    /**
     * Fetches the page held in page on a new thread and then posts the matching UI update; each
     * call starts its own thread.
     */
    private void init() {
        new Thread() {
            public void run() {
                try {
                    // Page 1 starts a fresh list, so a reload does not duplicate rows.
                    if (familyList == null || page == 1) {
                        familyList = new ArrayList<Family>();
                    }
                    ArrayList<Family> tmpList = getData(page, 20);
                    // A null or empty page ends paging. A page shorter than 20 does not: the next
                    // pull-up fetches an empty page, and paging ends then.
                    if (tmpList != null && tmpList.size() > 0) {
                        familyList.addAll(tmpList);
                    } else {
                        isRemain = false;
                    }

                    // An empty first result shows the empty text; an empty later page still
                    // redraws the rows already loaded.
                    if (familyList == null || familyList.size() == 0)
                        mHandler.post(showNodata);
                    else
                        mHandler.post(showData);
                } catch (LhbException e) {
                    // The exception's description is logged, then shown as a toast after the list
                    // or empty text has been updated.
                    msg = e.getDesc();
                    LogUtil.e("", "", e);
                    // A failed later page steps page back and redraws what is loaded. Example:
                    // page 4 fails, page returns to 3, and the next pull-up asks for 4 again. A
                    // failed first page shows the empty text.
                    if (page > 1) {
                        page--;
                        mHandler.post(showData);
                    } else {
                        mHandler.post(showNodata);
                    }
                    mHandler.post(showMessage);
                } catch (Exception e) {
                    // Other exceptions are only logged; the same rollback applies, but no toast
                    // appears.
                    LogUtil.e("", "", e);
                    if (page > 1) {
                        page--;
                        mHandler.post(showData);
                    } else {
                        mHandler.post(showNodata);
                    }
                } finally {
                    // Runs after success and after either failure, so the first-load spinner
                    // always hides.
                    mHandler.post(hideLoadingBar);
                }
            }
        }.start();
    }

    private ArrayList<Family> getData(int page, int pageSize)
            throws Exception {
        // Asks the family API for one page of families for the current user id. It runs on the
        // worker thread and passes every exception up to init.
        return LhbApplication.getInstance()
            .getFamilyApi()
            .queryFamilyList(LhbApplication.getInstance().getUserId(),
                    page,pageSize);

    }

    class OnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                // CLEAR_TOP reuses an existing FamilyActivity in the task instead of stacking
                // another copy.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(FamilyListActivity.this,
                        FamilyActivity.class);
                // All extras are strings: the guest role constant, the family's toString form and
                // its id, each converted with string concatenation or toString.
                intent.putExtra("role", Family.ROLE_GUEST + "");
                intent.putExtra("family", familyList.get(position).toString());
                intent.putExtra("familyId",
                        familyList.get(position).getFamilyId() + "");
                startActivity(intent);
            } catch (Exception e) {
                // Any failure here, such as a position outside familyList, shows the empty text
                // and resets page to 1.
                mHandler.post(showNodata);
            }
        }
    }

}
