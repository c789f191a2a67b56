/*
 * Turns a list of message maps into chat rows, choosing the incoming or outgoing layout by
 * comparing each row's "tvSenderId" with the current user's id. getView inflates the layout for
 * the view type, caches its child views in a ViewHolder tag, and then fills the avatar, gift icon,
 * time, text and nickname from the map. The avatar and gift icon get click listeners built from
 * the inner classes, which open the sender's profile or a song dialog through mContext.
 */
package com.lanvaro.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.dialog.ReceiveSongDialog;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageRecordAdapter extends BaseAdapter {

	/**
	 * Captured once in the constructor; getCount, getItem and getItemId read the live list size.
	 */
	public int size = 0;
	public void release() {
		mContext = null;
	}
	private static final int TYPE_FROM = 0;
	private static final int TYPE_TO = 1;
	private static final int TYPE_MAX_COUNT = 2;

	private ArrayList<HashMap<String, Object>> mData;
	public LayoutInflater mInflater;
	public Activity mContext;

	public MessageRecordAdapter(Activity context, ArrayList<HashMap<String, Object>> data) {
		mContext = context;
		mData = data;
		mInflater = LayoutInflater.from(context);
		size = mData.size();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		if(position>=mData.size()){
			return null;
		}else{
			return mData.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		if(position>=mData.size()){
			return -1;
		}else{
			return position;
		}
	}

	/**
	 * A sender id equal to the user's own id, or 0, gives an outgoing row. The Integer cast needs
	 * every map to hold "tvSenderId".
	 */
	@Override
	public int getItemViewType(int position) {
		int senderID = (Integer) mData.get(position).get("tvSenderId");
		if (senderID == LhbApplication.getInstance().getUserId() || senderID==0 ) {
			return TYPE_TO;
		} else {
			return TYPE_FROM;
		}

	}

	/**
	 * With two types, the list hands getView only convertViews inflated from the matching layout,
	 * so the cached ViewHolder fits.
	 */
	@Override
	public int getViewTypeCount() {
		
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int pos = position;
		try {
			if(position < 0){
				pos = 0;
			}
			if(position > getCount()){
				pos = getCount() - 1;
			}
			int type = getItemViewType(position);
			ViewHolder holder = null;
			HashMap<String, Object> temp = mData.get(pos);
			int senderID=(Integer) temp.get("tvSenderId");
			int msgtype=(Integer) temp.get("msgType");

			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_FROM:
					convertView = mInflater.inflate(R.layout.chatting_item_from, null);
					break;
				case TYPE_TO:
					convertView = mInflater.inflate(R.layout.chatting_item_to, null);
					break;
				}
				holder.avatar = (ImageView) convertView.findViewById(R.id.chatting_avatar_iv);
				holder.iv_gift = (ImageView) convertView.findViewById(R.id.iv_gift);
				holder.tvSendTime = (TextView) convertView.findViewById(R.id.tvSendTime);
				holder.tvSenderInfo = (TextView) convertView.findViewById(R.id.tvSenderInfo);
				holder.tvSenderNick = (TextView) convertView.findViewById(R.id.tvSenderNick);
				// Limit the message text width so it leaves room for an avatar on each side
				int OriginalWidthInt=(int) Math.ceil(mContext.getResources().getDisplayMetrics().density*18.0f);
				int AfterwardWidthInt=holder.avatar.getLayoutParams().width + OriginalWidthInt;
				//IF you WANT TO DECREASE THE MAX INFORMATION ELEMENT WIDTH, INCREASE THE OriginalWidthInt VALUE  
				int PerPixel = mContext.getWindowManager().getDefaultDisplay().getWidth()- AfterwardWidthInt* 2;
				// A result of zero or less keeps the layout's own max width.
				if (PerPixel > 0) {
					holder.tvSenderInfo.setMaxWidth(PerPixel);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// If binding fails, the fields set so far stay and the message text is blanked.
			try {

				
				if ((temp.get("headPic") != null && temp.get("headPic") instanceof Integer)) {
					holder.avatar.setImageResource((Integer) temp.get("headPic"));
				} else if ((temp.get("headPic") != null && temp.get("headPic") instanceof Bitmap)) {
					holder.avatar.setImageBitmap((Bitmap) temp.get("headPic"));

				} else if ((temp.get("headPic") != null && temp.get("headPic") instanceof String) && ((String) temp.get("headPic")).contains("http://")) {

					MyImageLoader.getInstance().DisplayImage((String) temp.get("headPic"), holder.avatar, mContext.getClass().getName());
				} else if ((String) temp.get("senderSex")!=null && ((String) temp.get("senderSex")).equalsIgnoreCase("0")) {
					holder.avatar.setImageResource(R.drawable.default_avatar_sml);
				} else {
					holder.avatar.setImageResource(R.drawable.default_avatar_sml);
				}
				// The listener is rebuilt on every bind, so a recycled avatar opens the profile of
				// the row now shown.
				holder.avatar.setOnClickListener(new UserInfoDetail(senderID + ""));
				if(type == TYPE_TO){
					holder.iv_gift.setVisibility(View.GONE);
				}else{
					// The substring test matches only msgType 1, 7 or 9, because a number's text
					// never contains the commas. Only incoming rows can show the gift icon.
					if("1,7,9".contains(String.valueOf(msgtype))){
						holder.iv_gift.setVisibility(View.VISIBLE);
						holder.iv_gift.setOnClickListener(new ShowGiftDetail((String)temp.get("extended")));
					}else{
						holder.iv_gift.setVisibility(View.GONE);
					}
				}
				
				holder.tvSendTime.setText((CharSequence) temp.get("tvSendTime"));
				if(temp.get("tvSenderInfo")==null){
					holder.tvSenderInfo.setText("");	
				}else{	
					holder.tvSenderInfo.setText((CharSequence) temp.get("tvSenderInfo"));
				}
				// Outgoing rows never touch tvSenderNick. Incoming rows show the sender name only
				// for msgType 16.
				if (type == TYPE_FROM) {
					if((Integer) temp.get("msgType")==16){
					holder.tvSenderNick.setText((String) temp.get("tvSenderName"));
					holder.tvSenderNick.setVisibility(View.VISIBLE);
					}else{
						holder.tvSenderNick.setVisibility(View.GONE);
					}
				}
				

			} catch (Exception e) {
				holder.tvSenderInfo.setText("");
				
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

		return convertView;

	}

	/**
	 * Opens the profile of the captured sender id. A negative id or a network status of 0 shows a
	 * toast instead, and a non-numeric id throws in Integer.valueOf and is only logged.
	 */
	public class UserInfoDetail implements View.OnClickListener {

		private String senderId;

		public UserInfoDetail(String tvSenderId) {
			senderId = tvSenderId;
		}

		@Override
		public void onClick(View v) {
			try {
				if (Integer.valueOf(senderId) < 0) {
					Toast.makeText(mContext, "不能查看该用户的个人信息", Toast.LENGTH_SHORT).show();
				} else if (LhbApplication.getInstance().getNetworkStatus() == 0) {
					Toast.makeText(mContext, "没有网络连接", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext, PersonInfoActivity_new.class);
					// The id is passed as a String extra, not an int.
					intent.putExtra("userId", senderId);
					mContext.startActivity(intent);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Opens a ReceiveSongDialog for the row's "extended" value, which is null if the map lacks
	 * that key.
	 */
	public class ShowGiftDetail implements View.OnClickListener {

		private String extened;

		public ShowGiftDetail(String extened) {
			this.extened = extened;
		}

		@Override
		public void onClick(View v) {
			try {
				ReceiveSongDialog receiveSongDialog = new ReceiveSongDialog(mContext, extened, (byte) 0);
				receiveSongDialog.setTitle("收歌");
				receiveSongDialog.show();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Holds the child views found once per inflated row and stored as its tag, so recycled rows
	 * skip findViewById.
	 */
	public static class ViewHolder {
		public ImageView avatar;
		public ImageView iv_gift;
		public TextView tvSendTime;
		public TextView tvSenderNick;
		public TextView tvSenderInfo;
	}

}
