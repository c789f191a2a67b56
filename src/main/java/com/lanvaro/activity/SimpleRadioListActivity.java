/*
 * Shows one page of radio channels of a chosen kind and opens the music search screen for a tapped
 * channel. onCreate reads the title, list type, target user and insert values from the launching
 * intent, registers a broadcast receiver, then calls init. init fetches page one on a worker
 * thread through getPlayList and posts setAdapterRunnable to the main thread, which copies each
 * RadioInfo into mData and binds or refreshes the adapter. onDestroy unregisters the receiver and
 * releases the adapter.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SimpleRadioListActivity extends NewCommonActivity{ 
	
	private Context mContext;
	private Handler mHandler;
	
	private View nextPageView = null;
	
	private TextView tvNoData;
	private ImageView homeView;
	private TextView tv_midTitle;
	
	private ListView listview;
	private ProgressBar loadDataProgressBar;
	private short actionType;
	private int insertIndex;
	private int insertPos;
	
	private int page = 1;
	
	private ArrayList<HashMap<String,Object>> mData=new ArrayList<HashMap<String, Object>>();
	
	private CommonAdapter adapter;	
	private ArrayList<RadioInfo> radioList =new ArrayList<RadioInfo>();
	private int pageSize = 50;
	private int radioType;
	private int tUserId;
	
	public void onCreate(Bundle savedInstanceState) {	
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras(); 
		// The base class onCreate here returns whether setup worked; on false the activity
		// finishes without wiring any view, so mContext stays null.
		boolean isCreated = super.onCreate(b, this, R.layout.simple_radio_list_activity); 
		if(!isCreated){
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		}else{
			
			mContext = this;
			mHandler = new Handler();
			
			tvNoData = (TextView)this.findViewById(R.id.tvErrorMsg);
			loadDataProgressBar = (ProgressBar) this.findViewById(R.id.loadDataProgressBar);
			
			listview = (ListView) findViewById(R.id.lv_radio);
			
			tv_midTitle =(TextView) findViewById(R.id.tv_midTitle);
			
			Intent in = getIntent();
			if(in.getExtras().containsKey("title")){
				tv_midTitle.setText(in.getStringExtra("title"));
			}
			if(in.getExtras().containsKey("type")){
				// When no type extra is given radioType stays 0, which getPlayList treats as the
				// signed-in user's own list.
				radioType = in.getIntExtra("type", 0);
			}
			insertPos = in.getIntExtra("insertPosition", 0);
			// Type 2 lists the favourites of this user, the signed-in one when none is given.
			tUserId = in.getIntExtra("tUserId", LhbApplication.getInstance().getUserId());
			
			homeView = (ImageView)findViewById(R.id.iv_back);
			homeView.setOnClickListener(homeClick);
			
			IntentFilter filter = new IntentFilter("refresh_temp_radio_list");
			mContext.registerReceiver(bcRecevier, filter);
			
			init();
			// These are read after init starts but before any row can be tapped, because the
			// adapter is bound by a main-thread post that runs only after onCreate returns.
			actionType = this.getIntent().getShortExtra("actionType", (short)-1);
			insertIndex = this.getIntent().getIntExtra("insertIndex", -1);
		}
	}	
	
	private static String NEXT_PAGE="获取下一页";
	private static String QUERING_PAGE="正在获取下一页";
	private static String LAST_PAGE="已经是最后一页了";
	
	public void init(){		
		loadDataProgressBar.setVisibility(View.VISIBLE);	
		new Thread(){ 
			@Override
			public void run() {
				try{
					// getPlayList returns null on any failure, so radioList can be null after
					// this; setAdapterRunnable then shows the no-data text because page is 1.
					if(radioList!=null) radioList.clear();
					page = 1;
					radioList	= getPlayList(page,pageSize);
					// Views may only be touched on the main thread, so binding is posted through
					// the handler created in onCreate.
					mHandler.post(setAdapterRunnable);
				}catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e); 
				}
			}
		}.start();		
	}
	
	
	public View.OnClickListener homeClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			// The back view asks first only when the temporary radio has been edited.
			if(LhbApplication.getInstance().getTempRadioInfo().isEdited()){
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setMessage("你确定要放弃正在编辑的的频道吗？");
				builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {	
						LhbApplication.getInstance().clearTempEditRadioData();
						int toMainHome = LhbApplication.getInstance().getNavigationKey();
						ScreenManager.finishNavigationActivity(toMainHome);
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				finish();
			}
		}
	};
	/**
	 * Forwards the tapped channel with type 6 and passes this screen's insert position, action
	 * type and insert index on unchanged.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {			
			// The row is the map built in setAdapterRunnable; the cast needs its "radioId" value
			// to be an Integer.
			int radioId = (Integer) ((HashMap<String, Object>)parent.getItemAtPosition(position)).get("radioId");
			Intent in = new Intent(mContext,ChannelSearchMusicResultActivity.class);
			in.putExtra("radioId", radioId);
			in.putExtra("type", 6);
			in.putExtra("insertPosition", insertPos);
			in.putExtra("actionType", actionType);
			in.putExtra("insertIndex", insertIndex);
			startActivity(in); 
			
			// Zero resources turn off the open animation.
			overridePendingTransition(0, 0);
		}		
	}
 
	private boolean isRemain = false;	
	
	Runnable setAdapterRunnable = new Runnable() { 
		public void run() {				
				// Rows are appended to mData, the list the adapter was built on, so a later run
				// only needs notifyDataSetChanged.
				if(radioList !=null && radioList.size()>0){
					for(RadioInfo ri:radioList){
						HashMap<String, Object> map = new HashMap<String, Object>();  
						map.put("title", ri.getTitle());			
						map.put("radioId", ri.getRadioId());
						mData.add(map);
					}
					 
				}else{
					// An empty first page hides the list and shows tvNoData; the adapter below is
					// still created, with no rows.
					if(page==1 && (radioList == null || radioList.size()==0)){
						listview.setVisibility(View.GONE);
						tvNoData.setVisibility(View.VISIBLE);
					}
				}
				if(adapter ==null){
					adapter = new CommonAdapter(mContext,mData,R.layout.simple_radiolist_item,new String[]{"title"},new int[]{R.id.tv_title},R.layout.simple_radiolist_item);
					listview.setAdapter(adapter);
					listview.setOnItemClickListener(new OnItemClick());
				}else
					adapter.notifyDataSetChanged();
				
				loadDataProgressBar.setVisibility(View.GONE);
			}
		};
 
	/**
	 * Picks the source by radioType: 2 gives tUserId's favourites queried as the signed-in user, 8
	 * gives queryRadioList for kind 8, and any other type uses the cached personal list when it is
	 * non-empty, else queries the user's own list. For other types with page 2 or higher no branch
	 * runs and an empty list comes back. Every caught failure ends in a null return.
	 */
	private ArrayList<RadioInfo> getPlayList(int page,int pageSize){		
		try {				
			ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();
			final int userId = LhbApplication.getInstance().getUserId();
			if(radioType ==2){
				list =	LhbApplication.getInstance().getPersonalRadioApi().queryFavListByUser(userId,tUserId,page,pageSize);	
			} else if(radioType ==8){
				list =  LhbApplication.getInstance().getPersonalRadioApi().queryRadioList(userId, 8, page, pageSize);
			}else{
				if(page == 1 && (LhbApplication.getInstance().getPersonalRadioList()!=null
						&& LhbApplication.getInstance().getPersonalRadioList().size()>0)){
					list= LhbApplication.getInstance().getPersonalRadioList();	
				}else if(page == 1){
					list =	LhbApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(userId, userId, page, pageSize);
				}
			}			
			if(list==null || list.size()==0){
				isRemain = false;
			}else{
				isRemain = true;				
			}
			return list;
		} catch (final LhbException e) {			
			// This runs on the worker thread, so the toast is posted to the main thread.
			mHandler.post(new Runnable() {
					public void run() {
						ToastUtil.showMessage(mContext,e.getDesc());
				}
			});	
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(mContext,"你的网络不给力，请稍后再试！");
				}
			});
		}catch (Exception e) {
			// Other errors are only logged, with no message shown.
			LogUtil.e(getClass().getName(), "", e); 
		}
		return null;
	}
	
	@Override
	public void onDestroy() {
		// mContext is set only when onCreate succeeded, the same path that registered the
		// receiver, so a failed start never unregisters a receiver it did not register.
		if(mContext != null){
			this.unregisterReceiver(bcRecevier);
		}
		// A failure in release is logged so that super.onDestroy still runs.
		try {
			if(null!=adapter){ 
				adapter.release();
				adapter = null;
			}  
		} catch (Exception e) {
			LogUtil.e("", "",e);
		}
		super.onDestroy();
	}
	
	public BroadcastReceiver bcRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action; receiving it closes this screen whatever list it
			// shows.
			if(intent.getAction().equalsIgnoreCase("refresh_temp_radio_list")){
				SimpleRadioListActivity.this.finish();
			}
		}
	};
	
}
