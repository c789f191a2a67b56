/*
 * Fills a feed list from HashMap items, each row showing the poster, program text and status
 * icons, plus a button that either opens a chat or follows the poster. getView inflates
 * dynamic_action_item2 once per recycled row and keeps the found views in a ViewHolder tag.
 * Tapping the button runs ToChart: a followed poster opens ChartingActivity, otherwise follow()
 * calls the user API on a new thread and posts results back through mHandler. followTip then
 * dismisses the shared progress dialog, shows errorMsg and refreshes the rows, so errorMsg and
 * progressDialog are shared between the worker thread and the handler's thread.
 */
package com.lanvaro.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.activity.ChartingActivity;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DynamicAdapter extends BaseAdapter {
	/**
	 * The list passed to the constructor replaces this default, so the caller's later changes show
	 * after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mInflater;
	/**
	 * Built on first image load from the activity class name and the current time; release() frees
	 * the images loaded under it.
	 */
	private String mActivityTag;
	private int width, height;
	private Activity mContext;
	/**
	 * Holder of the row bound most recently; it is reassigned on every getView call.
	 */
	private ViewHolder holder;
	private String errorMsg;
	private ProgressDialog progressDialog;

	public DynamicAdapter(Activity context, ArrayList<HashMap<String, Object>> appList,
			int height, int width) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.mData = appList;
		this.height = height;
		this.width = width;
	}

	public void setViewImage(ImageView v, String value) {
		if (mActivityTag == null || mActivityTag.length() == 0) {
			mActivityTag = new StringBuilder(mContext.getClass().getName()).append(
					System.currentTimeMillis()).toString();
		}
		MyImageLoader.getInstance().DisplayImage(value, v, mActivityTag);
	}

	public void release() {
		// Frees the images loaded under this tag and drops the activity reference.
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
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			HashMap<String, Object> appInfo = mData.get(position);
			holder = new ViewHolder();
			if (convertView == null) {
				// Inflated without a parent, so the row's root layout params come from the list
				// when the row is added.
				convertView = mInflater.inflate(R.layout.dynamic_action_item2, null);
				holder.iv_radio = (ImageView) convertView.findViewById(R.id.iv_radio);
				holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
				holder.iv_online = (ImageView) convertView.findViewById(R.id.iv_online);
				holder.iv_car = (ImageView) convertView.findViewById(R.id.iv_car);
				holder.iv_vip = (ImageView) convertView.findViewById(R.id.iv_vip);
				holder.iv_radio_right = (ImageView) convertView.findViewById(R.id.iv_cd);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_subTitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
				holder.tv_typeName = (TextView) convertView.findViewById(R.id.tv_typeName);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.rl_a = convertView.findViewById(R.id.rl_b);
				holder.tv_focus = (TextView) convertView.findViewById(R.id.tv_focus);
				convertView.setTag(holder);
			} else {
				// Recycled rows reuse the ViewHolder stored as their tag.
				holder = (ViewHolder) convertView.getTag();
			}

			if (appInfo != null) {
				try {
					// String concatenation turns a missing key into the text "null".
					holder.tv_title.setText("" + appInfo.get("title"));
					holder.tv_subTitle.setText("" + appInfo.get("subTitle"));
					holder.tv_typeName.setText("【" + appInfo.get("typeName") + "】");
					holder.tv_content.setText("" + appInfo.get("content"));
					holder.tv_user_name.setText("by " + appInfo.get("nickName") + "("
							+ appInfo.get("distance") + ")");
					holder.tv_time.setText("" + appInfo.get("time"));

					// targetType and vip must be Integers; a missing one throws, the catch logs
					// it, and the fields after it keep what the recycled row showed.
					if ((Integer) appInfo.get("targetType") == 1) {
						holder.iv_sex.setVisibility(View.VISIBLE);
						holder.iv_radio_right.setVisibility(View.GONE);
						// Sex is compared as the string "1"; any other value, including null,
						// shows the male icon.
						if ("1".equals(appInfo.get("sex"))) {
							holder.iv_sex.setImageResource(R.drawable.female);
						} else {
							holder.iv_sex.setImageResource(R.drawable.male);
						}
					} else {
						holder.iv_sex.setVisibility(View.GONE);
						holder.iv_radio_right.setVisibility(View.VISIBLE);
					}
					// A Bitmap is drawn directly, a String is an image address for MyImageLoader,
					// any other non-null value is cast to a drawable resource id, and null clears
					// the image.
					if (appInfo.get("image") != null && appInfo.get("image") instanceof Bitmap) {
						holder.iv_radio.setImageBitmap((Bitmap) appInfo.get("image"));
					} else if (appInfo.get("image") != null
							&& appInfo.get("image") instanceof String) {
						setViewImage(holder.iv_radio, (String) appInfo.get("image"));
					} else if (appInfo.get("image") != null) {
						holder.iv_radio.setImageResource((Integer) appInfo.get("image"));
					} else {
						holder.iv_radio.setImageDrawable(null);
					}

					if (appInfo.get("online") != null && (Integer) appInfo.get("online") == 1) {
						holder.iv_online.setVisibility(View.VISIBLE);
					} else {
						holder.iv_online.setVisibility(View.GONE);
					}

					if (appInfo.get("isFollowed") != null
							&& (Integer) appInfo.get("isFollowed") == 1) {
						holder.tv_focus.setText("聊天");
					} else {
						holder.tv_focus.setText("关注");
					}
					// A new listener on each bind captures this row's position and reads the item
					// again at click time.
					holder.tv_focus.setOnClickListener(new ToChart(position));

					// toType 1, 2 and 3 each pick their own bottom background; any other value,
					// including a missing one, uses the first.
					if (appInfo.get("toType") != null && (Integer) appInfo.get("toType") == 1) {
						holder.rl_a.setBackgroundResource(R.drawable.dynamic_list_bottom_bg);
					} else if (appInfo.get("toType") != null
							&& (Integer) appInfo.get("toType") == 2) {
						holder.rl_a.setBackgroundResource(R.drawable.dynamic_list_bottom_bg2);
					} else if (appInfo.get("toType") != null
							&& (Integer) appInfo.get("toType") == 3) {
						holder.rl_a.setBackgroundResource(R.drawable.dynamic_list_bottom_bg3);
					} else {
						holder.rl_a.setBackgroundResource(R.drawable.dynamic_list_bottom_bg);
					}

					int vip = (Integer) appInfo.get("vip");
					// Levels 1 to 5 show an icon, e.g. vip 3 gives vip1 + 2; every other level
					// hides it.
					if (vip > 0 && vip < 6) {
						// VIP level drawables are consecutive resource ids starting at level 1
						holder.iv_vip.setImageResource(R.drawable.vip1 + vip - 1);
						holder.iv_vip.setVisibility(View.VISIBLE);
					} else {
						holder.iv_vip.setVisibility(View.GONE);
					}
					// propImg must be a String; a missing or empty one hides the car icon.
					if (appInfo.get("propImg") != null
							&& ((String) appInfo.get("propImg")).length() > 0) {
						this.setViewImage(holder.iv_car, (String) appInfo.get("propImg"));
						holder.iv_car.setVisibility(View.VISIBLE);
					} else {
						holder.iv_car.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				} catch (OutOfMemoryError e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		return convertView;
	}

	/**
	 * Click handler for one row's follow or chat button.
	 */
	class ToChart implements View.OnClickListener {
		private int position;

		public ToChart(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			HashMap<String, Object> map = (HashMap<String, Object>) DynamicAdapter.this
					.getItem(position);
			// Only isFollowed equal to 1 opens the chat; follow() sets it to 1 after a successful
			// call.
			if (map.get("isFollowed") != null && (Integer) map.get("isFollowed") == 1) { // 已关注
				try {
					Intent intent = new Intent();
					intent.setClass(mContext, ChartingActivity.class);
					// target is the poster's userId and source is the current user's id, both as
					// strings; the name and avatar address go along to the chat screen.
					intent.putExtra("target", "" + (Integer) map.get("userId"));
					intent.putExtra("source", "" + LhbApplication.getInstance().getUserId());
					intent.putExtra("senderName", (String) map.get("nickName"));
					intent.putExtra("userImgUrl", (String) map.get("headProtrail"));
					mContext.startActivity(intent);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

			} else {
				follow(map);
			}

		}

	}
	
	/**
	 * Created with the adapter, so it posts to the looper of the thread that constructs it.
	 */
	private Handler mHandler = new Handler();

	private void follow(final HashMap<String, Object> map) {
		// The dialog is created once and reused for later follow calls.
		if (progressDialog == null)
			progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage("正在执行...");
		progressDialog.show();
		new Thread() {
			public void run() {
				// errorMsg is written on the worker thread and read by followTip after the post.
				errorMsg = "";
				try {
					int targetUserId = (Integer) map.get("userId");
					LhbApplication.getInstance().getUserApi()
							.follow(LhbApplication.getInstance().getUserId(),
									targetUserId);
					errorMsg = "关注成功";
					// Posted before followTip on the same handler, so the map already has
					// isFollowed 1 when followTip refreshes the list and the button shows 聊天.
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
				} catch (Exception e) {
					errorMsg = "未知错误！";
					LogUtil.e("", "", e);
				} finally {
					// followTip is posted after success and after each caught failure, so the
					// dialog is dismissed and a message shown in every case.
					mHandler.post(followTip);
				}
			};
		}.start();
	}

	Runnable followTip = new Runnable() {
		@Override
		public void run() {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
				// Re-binds the rows so the button text follows the updated isFollowed.
				DynamicAdapter.this.notifyDataSetChanged();
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Cached in each row's tag so getView does not repeat the findViewById calls.
	 */
	public final class ViewHolder {
		// 头像
		ImageView iv_radio;
		/**
		 * Shown only for targetType 1, with the female icon for sex "1" and the male icon
		 * otherwise.
		 */
		ImageView iv_sex;
		// 是否在线
		ImageView iv_online;
		/**
		 * Shows propImg loaded by its address; hidden when it is missing or empty.
		 */
		ImageView iv_car;
		// 是否VIP
		ImageView iv_vip;
		// 如果为电台,则显示此光碟图标
		ImageView iv_radio_right;
		/**
		 * Found by id rl_b; its background follows toType.
		 */
		View rl_a;
		// 主播或电台名称
		TextView tv_title;
		// 节目名称
		TextView tv_subTitle;
		// 节目分类名称
		TextView tv_typeName;
		// 内容
		TextView tv_content;
		// 动态发布者
		TextView tv_user_name;
		// 动态发生的时间
		TextView tv_time;
		// 关注或私聊
		TextView tv_focus;
	}
}
