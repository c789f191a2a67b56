/*
 * Drives a list of feed entries, each a HashMap of loosely typed values read by string keys.
 * getView inflates or reuses a row, fills its text, icons, visibility and background from the
 * entry, and binds three click listeners that carry the row position. Tapping the avatar opens a
 * profile, tapping the row opens a person or a radio player depending on targetType, and the
 * action button opens a chat for followed users or starts a follow request. The follow call runs
 * on a new thread, stores its outcome in errorMsg, and posts followTip to mHandler to dismiss the
 * dialog, show a toast and redraw the list. Images given as URLs go through MyImageLoader under
 * one lazily created tag, which release() hands back to the loader before dropping the activity
 * reference.
 */
package com.lanvaro.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.activity.ChartingActivity;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The caller's list is kept by reference, so edits the caller makes to it show up after
 * notifyDataSetChanged.
 */
public class YoulinDynamicAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String mActivityTag;
	/**
	 * Shared field reassigned at the start of every getView call, so it only holds the row being
	 * built right now.
	 */
	private ViewHolder holder;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private Activity mContext;
	private int colorValue1;
	private int colorValue2;
	public MessageParser mParser;
	/**
	 * The two colors are row backgrounds chosen by toType in getView.
	 */
	public YoulinDynamicAdapter(Activity context, ArrayList<HashMap<String, Object>> appList, int height, int width) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = appList;
		this.colorValue1 = Color.parseColor("#d4f1ff");
		this.colorValue2 = Color.parseColor("#eaeaea");
		this.mParser = MessageParser.getInstance(mContext);
	}
	/**
	 * The tag is built once from the activity class name plus the current time, so every image
	 * this adapter loads is registered under the same key that release() frees.
	 */
	public void setViewImage(ImageView v, String value) { 
		if(mActivityTag == null || mActivityTag.length() == 0){
			mActivityTag = mContext.getClass().getName()+System.currentTimeMillis() ;
		}
		MyImageLoader.getInstance().DisplayImage(value,v,mActivityTag);
	} 
	/**
	 * Frees every image loaded under this adapter's tag; if no URL image was ever shown the tag is
	 * still null and is passed as is.
	 */
	public void release(){
		MyImageLoader.getInstance().releaseImageResource(mActivityTag);
		mContext = null;
	}
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when entries move.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			HashMap<String, Object> appInfo = mData.get(position);
			// A fresh holder is made on every call but is replaced by the tagged one when a row is
			// reused.
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dynamic_action_item, null);
				holder.iv_radio =(ImageView) convertView.findViewById(R.id.iv_radio);
				holder.iv_person =(ImageView) convertView.findViewById(R.id.iv_person);
				holder.iv_person_online = (ImageView) convertView.findViewById(R.id.iv_person_online);
				holder.iv_car =(ImageView) convertView.findViewById(R.id.iv_car);
				holder.iv_touser_online = (ImageView) convertView.findViewById(R.id.iv_online);
				holder.iv_toUsersex = (ImageView) convertView.findViewById(R.id.iv_toUserSex);
				holder.iv_person_Sex = (ImageView) convertView.findViewById(R.id.iv_person_sex);
				holder.iv_radio_right = (ImageView) convertView.findViewById(R.id.iv_cd);
				holder.tv_toTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_toSubTitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
				holder.tv_typeName = (TextView) convertView.findViewById(R.id.tv_typeName);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_person_name);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.rl_a = (RelativeLayout) convertView.findViewById(R.id.rl_a);
				holder.tv_focus = (TextView) convertView.findViewById(R.id.tv_focus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Visibility-type fields below are set in both branches so a reused row does not keep
			// the previous entry's state.
			if(appInfo!=null){
				try{
					// String concatenation turns a missing key into the text "null" rather than
					// throwing.
					holder.tv_toTitle.setText(mParser.parseHtmlMessage(""+appInfo.get("title")));
					holder.tv_toSubTitle.setText(mParser.parseHtmlMessage(""+appInfo.get("subTitle")));
					holder.tv_typeName.setText("【"+appInfo.get("typeName")+"】");
					holder.tv_content.setText(mParser.parseHtmlMessage(""+appInfo.get("content")));
					holder.tv_user_name.setText(appInfo.get("nickName")+"("+appInfo.get("distance")+")");
					holder.tv_time.setText(appInfo.get("time")+"");
					// The cast and unboxing throw when targetType is missing, which the inner
					// catch logs, leaving the rest of the row unfilled.
					if((Integer)appInfo.get("targetType") ==1){
						holder.iv_toUsersex.setVisibility(View.VISIBLE);
						holder.iv_radio_right.setVisibility(View.GONE);
						// Sex is compared as the string "1"; any other value, including an Integer
						// 1, shows the male icon.
						if("1".equals(appInfo.get("toUserSex"))){
							holder.iv_toUsersex.setImageResource(R.drawable.female);
						}else{
							holder.iv_toUsersex.setImageResource(R.drawable.male);
						}
					}else{
						holder.iv_toUsersex.setVisibility(View.GONE);
						holder.iv_radio_right.setVisibility(View.VISIBLE);
					}
					// An image may be a Bitmap, a URL string or an Integer resource id, checked in
					// that order.
					if(appInfo.get("image")!=null&&appInfo.get("image") instanceof Bitmap){
						holder.iv_radio.setImageBitmap((Bitmap) appInfo.get("image"));
					}else if(appInfo.get("image")!=null&&appInfo.get("image") instanceof String){
						setViewImage(holder.iv_radio, (String) appInfo.get("image"));
					}else if(appInfo.get("image")!=null){
						holder.iv_radio.setImageResource((Integer) appInfo.get("image"));
					}
					// Shown only when the value is non-null and prints non-empty; a non-String
					// value here fails the cast.
					if(appInfo.get("propImg")!=null&&(""+appInfo.get("propImg")).length()>0){
						setViewImage(holder.iv_car, (String) appInfo.get("propImg"));
						holder.iv_car.setVisibility(View.VISIBLE);
					}else{
						holder.iv_car.setVisibility(View.GONE);
					}
					if(appInfo.get("userImage")!=null&&appInfo.get("userImage") instanceof Bitmap){
						holder.iv_person.setImageBitmap((Bitmap) appInfo.get("userImage"));
					}else if(appInfo.get("userImage")!=null&&appInfo.get("userImage") instanceof String){
						setViewImage(holder.iv_person, (String) appInfo.get("userImage"));
					}else if(appInfo.get("userImage")!=null){
						holder.iv_person.setImageResource((Integer) appInfo.get("userImage"));
					}
					if(appInfo.get("online")!=null&&(Integer)appInfo.get("online")==1){
						holder.iv_person_online.setVisibility(View.VISIBLE);
					}else{
						holder.iv_person_online.setVisibility(View.GONE);
					}
					if(appInfo.get("toOnline")!=null&&(Integer)appInfo.get("toOnline")==1){
						holder.iv_touser_online.setVisibility(View.VISIBLE);
					}else{
						holder.iv_touser_online.setVisibility(View.GONE);
					}
					// Unboxed int comparison with the signed-in user; the user's own entries get
					// no follow or chat button.
					if((Integer)appInfo.get("userId") ==LhbApplication.getInstance().getUserId()){
						holder.tv_focus.setVisibility(View.GONE);
					}else{
						holder.tv_focus.setVisibility(View.VISIBLE);
						if(appInfo.get("isFollowed")!=null&&(Integer)appInfo.get("isFollowed") == 1){//如果是已关注，则显示聊天按钮
							holder.tv_focus.setText("聊天");
						}else{
							holder.tv_focus.setText("关注");
						}
					}
					//性别
					if("1".equals(appInfo.get("sex"))){
						holder.iv_person_Sex.setImageResource(R.drawable.female);
					}else{
						holder.iv_person_Sex.setImageResource(R.drawable.male);
					}
					// toType 1 selects the light blue background, anything else or missing the
					// grey one.
					if(appInfo.get("toType")!=null&&(Integer)appInfo.get("toType") == 1){
						convertView.setBackgroundColor(colorValue1);
					}else{
						convertView.setBackgroundColor(colorValue2);
					}
					// Listeners look the entry up by position at click time instead of holding the
					// map.
					holder.rl_a.setOnClickListener(new ToDetail(position));
					holder.iv_person.setOnClickListener(new ToPersonInfo(position));
					holder.tv_focus.setOnClickListener(new ToChart(position));
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);
				}catch (OutOfMemoryError e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
		return convertView;
	}
	
		/**
		 * One dialog is created on first follow and reused afterwards.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Written by the worker thread and read by followTip on the handler thread.
		 */
		private String errorMsg;//错误信息
		/**
		 * Bound to the looper of the thread that constructs the adapter.
		 */
		private Handler mHandler = new Handler();
		//关注
		private void follow(final HashMap<String, Object> map) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mContext);
			}
			progressDialog.setMessage("正在执行...");
			progressDialog.show();
			// The network call runs off the handler thread so the UI is not blocked.
			new Thread() {
				@Override
				public void run() {
					errorMsg = "";
					try {
						int targetUserId = (Integer) map.get("userId");
						LhbApplication.getInstance().getUserApi().follow(LhbApplication.getInstance().getUserId(), targetUserId);
						errorMsg = "关注成功";
						// The map is updated through the handler so list data only changes on that
						// thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								map.put("isFollowed", 1);
							}
						});
					} catch (LhbException e) {
						errorMsg = "关注失败:" + e.getDesc();
					} catch (IOException e) {
						errorMsg = "你的网络不给力，请稍后再试！";
					} catch (Exception e) {// 要加EXception,否则不能抓住未出现的错误
						errorMsg = "未知错误！";
						LogUtil.e("", "", e);
					} finally {
						// Posted on every outcome, so the dialog is always dismissed and a message
						// shown.
						mHandler.post(followTip);
					}
				}

			}.start();
		}

		// 提示关注结果
		Runnable followTip = new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
					// The isFollowed update was posted before this runnable, so the redraw already
					// sees the new value and the button reads 聊天.
					notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		};
		/**
		 * Handles the action button: chat when the entry is followed, otherwise a follow.
		 */
		class ToChart implements View.OnClickListener{
			private int position;
			public ToChart(int pos){
				position = pos;
			} 

			@Override
			public void onClick(View v) {
				// Reads whatever entry sits at the bound position now, which differs from the
				// drawn one if the list changed since.
				HashMap<String, Object> map = (HashMap<String, Object>)getItem(position);
				if(map.get("isFollowed")!=null&&(Integer)map.get("isFollowed") ==1){
					try{
						Intent intent = new Intent();
						intent.setClass(mContext, ChartingActivity.class);
						// Ids are passed as strings built from the Integer userId and the current
						// user id.
						intent.putExtra("target", ""+(Integer)map.get("userId"));
						intent.putExtra("source", ""+LhbApplication.getInstance().getUserId());
						intent.putExtra("senderName", (String)map.get("nickName"));
						// A userImage held as Bitmap or Integer fails this cast and is only
						// logged.
						intent.putExtra("userImgUrl", (String)map.get("userImage"));
						mContext.startActivity(intent);
					}catch(Exception e){
						LogUtil.d(getClass().getName(), "", e);
					}
				}else{//关注
					follow(map);
				}
				
			}
			
		}
		/**
		 * Opens the profile of the entry's author, passing userId as a string.
		 */
		class ToPersonInfo implements View.OnClickListener{
			private int position;
			public ToPersonInfo(int pos){
				position = pos;
			} 

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, Object> map = (HashMap<String, Object>)getItem(position);
					Intent intent = new Intent();
					intent.putExtra("userId", (map.get("userId")+""));
					intent.setClass(mContext, PersonInfoActivity_new.class);
					mContext.startActivity(intent);
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);
				}
			}
			
		}
		/**
		 * Opens the entry's target: a person for targetType 1, otherwise a radio player.
		 */
		class ToDetail implements View.OnClickListener{
			private int position;
			public ToDetail(int pos){
				position = pos;
			} 

			@Override
			public void onClick(View v) {
				HashMap<String, Object> map = (HashMap<String, Object>)getItem(position);
				try{
					Intent intent = new Intent();
					// For example targetType 1 with toId 42 opens the profile of user "42".
					if((Integer)map.get("targetType") ==1){
						intent.putExtra("userId", (map.get("toId")+""));
						intent.setClass(mContext, PersonInfoActivity_new.class);
					}else{
						// When this check returns true no activity is started.
						if(LiveUtil.checkDJLiving(mContext, Integer.valueOf("" + map.get("toId")))) return;
						intent.putExtra("radioId", (map.get("toId")+""));
						intent.setClass(mContext, LhbPlayerActivity.class);
					}
					mContext.startActivity(intent);
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);;
				}
			}
			
		}
		/**
		 * Caches the row's child views in its tag so reuse skips findViewById.
		 */
		public final class ViewHolder{
			ImageView iv_radio,iv_toUsersex,iv_radio_right;
			ImageView iv_person_Sex;
			ImageView iv_person,iv_person_online,iv_car,iv_touser_online;
			TextView tv_toTitle,tv_toSubTitle,tv_typeName,tv_content,tv_user_name;
			TextView tv_time,tv_focus;
			RelativeLayout rl_a;
		}
	

}
