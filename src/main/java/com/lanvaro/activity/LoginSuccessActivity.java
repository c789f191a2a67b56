/*
 * Shows a grid of related users for the logged-in user, with one button that follows all of them
 * and one that skips ahead. init queries the users on a background thread and posts either
 * showData or showNodata to mHander. showData maps each user to image, online and VIP entries for
 * the adapter and sizes the grid for one row. Following and skipping both end in toNext, which
 * opens the radio query screen, and tapping a user opens that user's profile.
 */
package com.lanvaro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.MyGridView;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginSuccessActivity extends NewCommonActivity
{
	
	private TextView tv_title;
	private MyGridView gvUsers;
	private Handler mHander = new Handler();
	private ArrayList<User> users;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private ShareDialogAdapter adapter;
	private TextView tvNodate;
	private boolean isFromGuide=false;
	
	public void onCreate(Bundle savedInstanceState) {
		
		this.setContentView(R.layout.common_activity);
		
		Intent i = this.getIntent();
        Bundle b = i.getExtras();
		// The intent extras, not savedInstanceState, are passed to the superclass together with
		// the success layout. A false result shows a toast and finishes.
		boolean isCreated=super.onCreate(b,this,R.layout.login_success_activity);

		if(!isCreated){                  
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}else{

		gvUsers=(MyGridView) findViewById(R.id.gvUsers);
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		tvNodate=(TextView)findViewById(R.id.tvNodate);
		if(i!=null&&i.hasExtra("fromGuide")){
			isFromGuide=true;
		}
		try {
			tv_title.setText("登录");
		} catch (Exception e) {
		 	
		}
		
		init();
		}
	}


	private void init() {
		new Thread() {
			public void run() {
				try {
					
					// Arguments 1, 12 and 3 are passed as given. The result is kept in users,
					// which onClickFollow and the item click listener also read.
					users =LhbApplication.getInstance().getUserApi().queryRelationUsers(LhbApplication.getInstance().getUserId(), 1, 12, 3);
					
					// A null or empty result shows the no-data text instead of the grid.
					if(users==null||users.size()==0)
						mHander.post(showNodata);
					else
					   mHander.post(showData);	
					
				}  catch (Exception ex) {
					LogUtil.e("", "", ex);
					mHander.post(showNodata);
				}
			}
		}.start();
	}
	
	
	/**
	 * Does nothing when no users were loaded. It builds a comma-separated id list with no trailing
	 * comma, so ids 5, 8 and 13 give "5,8,13". It then sends one follow request and moves on
	 * through toNext, and any failure shows followError instead.
	 */
	public void onClickFollow(View v){
		if(users!=null&&users.size()!=0)
			new Thread(){
				public void run(){
					try {
						String fid="";
						for(int i=0;i<users.size();i++){
							if(i!=users.size()-1){
							   fid+=users.get(i).getUserId()+",";
							}else{
								fid+=users.get(i).getUserId();
							}
						}
						LhbApplication.getInstance().getUserApi().follow(LhbApplication.getInstance().getUserId(), fid);    
				        mHander.post(toNext);
					} catch (Exception e) {
						mHander.post(followError);
						LogUtil.e("", "", e);
					}
				}
			}.start(); 
	}
	
	/**
	 * Skips following and goes straight to the next screen.
	 */
	public void onClickNext(View v){
		mHander.post(toNext);
	}
	
	/**
	 * Uses the same navigation key and extras as the login screen's back-from-guide path. This
	 * activity is not finished.
	 */
	Runnable toNext=new Runnable(){
		public void run(){
			try{
				LhbApplication.getInstance().setNavigationKey(1003);
				Intent in=new Intent();
				in.putExtra("fromGuide", "1");
				in.putExtra("target", 9);
				in.putExtra("params", "{\"Type\":\"8\"}");
				in.putExtra("title", "直播频道火热进行中");
				in.setClass(LoginSuccessActivity.this,QueryHomeRadioActivity.class);
				startActivity(in);
				overridePendingTransition(0,0);
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable followError=new Runnable(){
		public void run(){
			Toast.makeText(LoginSuccessActivity.this,"关注失败了，请稍候再试", Toast.LENGTH_SHORT).show();
		}
	};
	
	Runnable showNodata=new Runnable(){
		public void run(){
			tvNodate.setVisibility(View.VISIBLE);
			gvUsers.setVisibility(View.GONE);
		}
	};
	
	Runnable showData=new Runnable(){
		public void run(){
			try{
				tvNodate.setVisibility(View.GONE);
				gvUsers.setVisibility(View.VISIBLE);
				
				// A fresh list is built each time, so the adapter never holds rows from an earlier
				// load.
				mData = new ArrayList<HashMap<String, Object>>();
				if (users != null && users.size() > 0) {
					for (User u : users) {
						HashMap<String, Object> map = new HashMap<String, Object>();

						map.put("iv_radio", u.getImage());
						if (u.isOnline()) {
							// The "gone" string stands in for a drawable id when the icon should
							// be hidden, here and for the VIP icon.
							map.put("iv_online", R.drawable.online);
						} else
							map.put("iv_online", "gone");

						int vipValue = u.getVip();
						// Only VIP levels 1 to 5 get an icon, picked by offset from vip1, so level
						// 3 uses the id two after vip1.
						if (vipValue > 0 && vipValue < 6)
							map.put("iv_vip", R.drawable.vip1 + vipValue - 1);
						else
							map.put("iv_vip", "gone");

						mData.add(map);
					}
				}


				// Each cell is display width divided by 4.5, rounded, and used for both width and
				// height. For example, 720 / 4.5 gives 160 pixels.
				int width=(int)Math.round(LhbApplication.getInstance().getDisplayWidth() / 4.5);
				
				adapter = new ShareDialogAdapter(
						LoginSuccessActivity.this, mData, R.layout.logo_list_item,
						new String[] { "iv_radio", "iv_online", "iv_vip" },
						new int[] { R.id.iv_radio, R.id.iv_online, R.id.iv_vip },
						R.layout.login_success_user_item,true,width,width);
				gvUsers.setAdapter(adapter);

				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int itemHeight = 0;
				 // One item is inflated and measured without constraints to learn its height. The
				 // grid height is then set to that height plus 20, which fits one row.
				 View v =mInflater.inflate(R.layout.logo_list_item,gvUsers,false);
				 v.measure(0, 0);
				 itemHeight = v.getMeasuredHeight();
				 
				 
				gvUsers.measure(0, 0);
				ViewGroup.LayoutParams lp = gvUsers.getLayoutParams();
				lp.height = itemHeight+20;
				
				gvUsers.setOnItemClickListener(onItemClickListener); 
					
			}catch(Exception e){
				// Any failure while binding falls back to the no-data view.
				mHander.post(showNodata);
			}
		}
	};
	
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, final long id) {
			try {

				// The position indexes users directly, which matches the order in which showData
				// built mData.
				User u = users.get(position);

				Intent intent = new Intent();

				int userId = u.getUserId();

				intent.setClass(LoginSuccessActivity.this, PersonInfoActivity_new.class);

				intent.putExtra("userId", userId + "");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
}
