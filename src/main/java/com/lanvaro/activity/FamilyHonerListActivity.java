/*
 * Shows one family's honor records as a paged list that the user reloads or extends by pulling a
 * scroll view. Each load goes through init, which runs getData on a new background thread and
 * appends the page to honorList. It then posts one of the Runnable fields to mHandler, so the
 * list, the empty text, a toast or the progress bar change on the UI thread. page, isRemain and
 * honorList are shared between the refresh listeners, the worker thread and those Runnables. A
 * familyKickOut broadcast closes the screen.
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
import com.lanvaro.model.Dynamic;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;

import java.util.ArrayList;
import java.util.HashMap;

public class FamilyHonerListActivity extends NewCommonActivity {



    private ProgressBar pbLoading;

    private PullToRefreshScrollView mPullRefreshScrollView;

    private TextView tv_title;

    private TextView tv_rightOperation;

    private ShareDialogAdapter adapter;

    /**
     * Row maps built from honorList by showData and keyed by the names passed to
     * ShareDialogAdapter; the whole list is replaced on every redraw.
     */
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

    /**
     * Created while the activity is constructed on the main thread, so every Runnable the worker
     * thread posts here runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Stays true until a fetch returns a null or empty page; after that a pull-up only ends the
     * refresh animation. A pull-down sets it back to true.
     */
    private boolean isRemain = true;

    /**
     * 1-based number of the page last requested; raised before a pull-up load and lowered again if
     * that load fails, so a retry asks for the same page.
     */
    private int page = 1;

    /**
     * All pages loaded so far, in request order; a page 1 load replaces it and later pages append
     * to it.
     */
    private ArrayList<Dynamic> honorList;

    /**
     * Family whose honors are queried; 0 when the familyId extra is absent or is not a decimal
     * integer.
     */
    private int familyId;

    /**
     * Static, so it holds the instance set by the latest onCreate; showData uses it to turn the
     * HTML-formatted name and description into displayable text.
     */
    private static MessageParser mParser;

    /**
     * Text for showErrorMsg, written by the worker thread just before that Runnable is posted.
     */
    private String errMsg;


    private TextView tvNodate;


    private ListView lvFamilyList;

    private ProgressDialog progressDialog;



    /**
     * Rebuilds every row from the whole honorList, not only the newest page, and installs a fresh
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
                // init posts showNodata instead of this Runnable when honorList is empty, so this
                // branch is the normal path.
                if (honorList != null && honorList.size() > 0) {
                    for (int i = 0; i < honorList.size(); i++) {
                        Dynamic d = honorList.get(i);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ivActionImage", d.getHeadProtrail());
                        map.put("tvActionTime",d.getActionTime());
                        map.put("tvActionName",mParser.parseHtmlMessage(d.getActionName()));
                        map.put("tvActionDesc", mParser.parseHtmlMessage(d.getActionDesc()));
                        map.put("iv_more", "gone");
                        mData.add(map);
                    }
                    adapter = new ShareDialogAdapter(FamilyHonerListActivity.this,
                            mData,
                            R.layout.family_dynamic_item,
                            new String[] { "ivActionImage",
                                    "tvActionTime", "tvActionName", "tvActionDesc", "iv_more" },
                            new int[] { R.id.ivActionImage, R.id.tvActionTime, R.id.tvActionName,
                                    R.id.tvActionDesc, R.id.iv_more },
                            R.layout.family_dynamic_item);
                    lvFamilyList.setAdapter(adapter);
                    // Size the list to fit all rows, since it sits inside a scroll view
                    View viewItem = adapter.getView(0, null, lvFamilyList);
                    // Measures the first row with unspecified constraints; its height stands in
                    // for every row.
                    viewItem.measure(0, 0);
                    lvFamilyList.measure(0, 0);
                    ViewGroup.LayoutParams lp = lvFamilyList.getLayoutParams();
                    // Height is rows × (row height + divider). Example: 12 rows of 90 px with a 1
                    // px divider give 12 × 91 = 1092 px.
                    lp.height = Math.round(mData.size()
                            * (viewItem.getMeasuredHeight() + lvFamilyList.getDividerHeight()));

                    lvFamilyList.setOnItemClickListener(new OnItemClick());
                }
            } catch (Exception e) {
                // Shows the empty text instead of a half-built list.
                mHandler.post(showNodata);
            }
        }
    };

    Runnable showNodata = new Runnable() {

        @Override
        public void run() {
            // Posted when nothing is loaded or when the first page fails; it ends the pull
            // animation and swaps the list for the empty text.
            mPullRefreshScrollView.onRefreshComplete();
            tvNodate.setVisibility(View.VISIBLE);
            lvFamilyList.setVisibility(View.GONE);
        }
    };

    Runnable showErrorMsg = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(FamilyHonerListActivity.this, errMsg, Toast.LENGTH_SHORT).show();
        }
    };

    Runnable hideLoadingBar = new Runnable() {

        @Override
        public void run() {
            // Posted from init's finally block, so the spinner shown in onCreate hides after every
            // load, whether it succeeded or not.
            pbLoading.setVisibility(View.GONE);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the shared common layout first, then passes this screen's layout to the superclass
        // onCreate overload, which reports whether setup worked.
        setContentView(R.layout.common_activity);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        boolean isCreated = super.onCreate(b, FamilyHonerListActivity.this,
                R.layout.family_hornor_list_activity);
        // On failure it shows an error toast and finishes before any view is looked up, so nothing
        // loads and no receiver is registered.
        if (!isCreated) {
            Toast.makeText(FamilyHonerListActivity.this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            try {
                // The extra is read as a string. A missing extra leaves familyId at its default of
                // 0, and a null or non-numeric string lands in the catch, which also sets 0.
                if (i.hasExtra("familyId")) {
                    familyId=Integer.parseInt(i.getStringExtra("familyId"));
                }
            } catch (Exception e) {
                familyId=0;
            }
            // Must be set before init runs, because showData reads the static parser.
            mParser = MessageParser.getInstance(FamilyHonerListActivity.this);
            ((ImageView) findViewById(R.id.iv_back)).setVisibility(View.GONE);
            tv_title = ((TextView) findViewById(R.id.tv_midTitle));
            tvNodate = ((TextView) findViewById(R.id.tvNodate));
            pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
            lvFamilyList=(ListView) findViewById(R.id.lvFamilyList);
            try {
                tv_title.setText("家族荣誉");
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
                            honorList = new ArrayList<Dynamic>();
                            mData = new ArrayList<HashMap<String, Object>>();
                            page = 1;
                            init();
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<ScrollView> refreshView) {
                            // Once a fetch has come back empty, pull-up only stops the animation.
                            // Otherwise it requests the next page; for example, with pages 1 and 2
                            // shown, page becomes 3 before init runs.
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
            filter.addAction("familyKickOut");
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
            if(progressDialog!=null && progressDialog.isShowing()){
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
                    if (honorList == null || page == 1) {
                        honorList = new ArrayList<Dynamic>();
                    }
                    ArrayList<Dynamic> tmpList = getData(page, 20);
                    // A null or empty page ends paging. A page shorter than 20 does not: the next
                    // pull-up fetches an empty page, and paging ends then.
                    if (tmpList != null && tmpList.size() > 0) {
                        honorList.addAll(tmpList);
                    } else {
                        isRemain = false;
                    }

                    // An empty first result shows the empty text; an empty later page still
                    // redraws the rows already loaded.
                    if (honorList == null || honorList.size() == 0)
                        mHandler.post(showNodata);
                    else
                        mHandler.post(showData);
                } catch (LhbException e) {
                    // Shows the exception's own description as a toast.
                    errMsg = e.getDesc();
                    mHandler.post(showErrorMsg);
                    // A failed later page steps page back and redraws what is already loaded.
                    // Example: page 3 fails, page returns to 2, and the next pull-up asks for 3
                    // again. A failed first page shows the empty text.
                    if (page > 1) {
                        page--;
                        mHandler.post(showData);
                    } else {
                        mHandler.post(showNodata);
                    }
                } catch (Exception e) {
                    // Any other failure gets a generic toast and the same page rollback.
                    errMsg = "未知错误，请稍候再试";
                    mHandler.post(showErrorMsg);
                    if (page > 1) {
                        page--;
                        mHandler.post(showData);
                    } else {
                        mHandler.post(showNodata);
                    }
                } finally {
                    mHandler.post(hideLoadingBar);
                }
            }
        }.start();
    }

    /**
     * Asks the family API for one page of familyId's honors on behalf of the current user id. It
     * runs on the worker thread and passes every exception up to init.
     */
    private ArrayList<Dynamic> getData(int page, int pageSize)
            throws Exception {
        ArrayList<Dynamic> list = null;
        list =  LhbApplication.getInstance()
                .getFamilyApi()
                .queryFamilyHonor(LhbApplication.getInstance().getUserId(), familyId,
                        page, pageSize);
        return list;
    }

    class OnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
        }
    }



    BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Closes this screen when the familyKickOut broadcast arrives; any exception is
                // only logged.
                if(intent.getAction().equalsIgnoreCase("familyKickOut")){
                   finish();
                }
            } catch (Exception e) {
               LogUtil.e("", "", e);
            }
        }
    };
}
