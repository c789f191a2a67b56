/*
 * Screen for sending a gift to another user: it reads the target user and a gift map from the
 * launching intent and shows the user's nickname and round portrait with the gift's name and
 * picture. Tapping send checks the message, then calls the user API on a background thread. Both
 * worker threads (portrait loading and sending) store results in activity fields such as
 * personImgBm, isSucceed and errorMsg, then post a Runnable to mHandler so the views are updated
 * on the main thread. Images loaded under this class's name as the tag are released in onDestroy.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 送礼页面
 * 
 */
public class SendGiftActivity extends BaseFragmentActivity {

	private ImageView img_person;// 顾客头像
	private TextView tv_name;// 顾客昵称
	private ImageView iv_gift;// 礼物图片
	private TextView tv_giftName;// 礼物名称
	private Button btn_send;// 发送
	private EditText et_message;// 留言
	private ProgressBar pb_sendSong;// 发送进度条

	private User user;// 用户
	private HashMap<String, Object> map = null;

	private Activity mActivity;
	private ProgressDialog pd;

	private boolean isSucceed = false;// 是否成功
	private String errorMsg = "";// 错误信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView so its findViewById calls resolve; initData then
		// fills those views and viewAction wires btn_send, so the three calls below depend on this
		// order.
		this.setContentView(R.layout.send_gift_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		// 初始化View
		this.initView();
		// 初始化Data
		this.initData();
		// 设置监听事件
		viewAction();
	}

	@Override
	public void onDestroy() {
		// Releases images that MyImageLoader loaded under the same class-name tag used for the
		// gift image in initData; any failure is only logged so super.onDestroy still runs.
		try {
			// 释放图片资源
			MyImageLoader.getInstance().releaseImageResource(
					this.getClass().toString());
		} catch (Exception e1) {
			LogUtil.d(this.getClass().getName(), "", e1);
		}
		super.onDestroy();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		this.img_person = (ImageView) this.findViewById(R.id.img_person);
		this.tv_name = (TextView) this.findViewById(R.id.tv_name);
		this.iv_gift = (ImageView) this.findViewById(R.id.iv_gift);
		this.tv_giftName = (TextView) this.findViewById(R.id.tv_giftName);
		this.btn_send = (Button) this.findViewById(R.id.btn_send);
		this.et_message = (EditText) this.findViewById(R.id.et_message);
		this.pb_sendSong = (ProgressBar) this.findViewById(R.id.pb_sendSong);
		// Built once here; the send listener shows it and mSendFinish dismisses it.
		pd = new ProgressDialog(this);
		pd.setTitle("请稍后");
		pd.setMessage("正在送礼中...");
	}

	/**
	 * 初始化数据
	 */
	@SuppressWarnings("unchecked")
	private void initData() {
		// Both extras are optional: without "user" the name and portrait keep their layout
		// defaults, and without "map" the gift views are left alone.
		Intent intent = this.getIntent();
		try {
			if (intent != null) {
				if (intent.hasExtra("user")) {
					this.user = (User) intent.getSerializableExtra("user");
				}
				if (intent.hasExtra("map")) {
					// A separate try so a failed cast of the map only drops the map, keeping the
					// user already read.
					try {
						this.map = (HashMap<String, Object>) intent
								.getSerializableExtra("map");
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
				}
			}

			if (user != null) {
				this.tv_name.setText(user.getNickName());
				this.setPersonPortrait(user);
			}
			if (map != null) {
				this.tv_giftName.setText((String) map.get("GiftName"));
				String img_gift = (String) map.get("SmallImg");
				if (img_gift != null && img_gift.contains("http://")) {
					MyImageLoader.getInstance().DisplayImage(img_gift,
							this.iv_gift, this.getClass().toString());
				} else {
					iv_gift.setVisibility(View.GONE);
				}

			}
		} catch (Exception e1) {
			LogUtil.d(this.getClass().getName(), "", e1);
		}

	}

	/**
	 * 设置监听
	 */
	private void viewAction() {
		btn_send.setOnClickListener(send_listener);
	}

	/**
	 * 发送礼物
	 */
	private View.OnClickListener send_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String message = et_message.getText().toString().trim();
			try {
				// The limit is 60 bytes in GBK, where a common Chinese character takes two bytes
				// and an ASCII one takes one, so 30 Chinese characters pass and 31 fail. If the
				// encoding is unavailable, the fallback allows at most 30 characters of any kind.
				if (message.getBytes("gbk").length > 60) {
					Toast.makeText(getApplicationContext(), "祝福语太长了哦",
							Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				if (message.length() > 30) {
					Toast.makeText(getApplicationContext(), "祝福语太长了哦",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Messages containing % are refused before any request is made.
			if (message.contains("%")) {
				Toast.makeText(getApplicationContext(), "祝福语不能包含%",
						Toast.LENGTH_SHORT).show();
			} else {
				// The dialog is shown before the thread starts; mSendFinish dismisses it once the
				// thread finishes, whatever the outcome.
				pd.show();
				SendGiftThread sst = new SendGiftThread(message);
				sst.start();
			}
		}
	};

	/**
	 * 发送礼物线程
	 * 
	 */
	class SendGiftThread extends Thread {

		private String msg;

		public SendGiftThread(String msg) {
			this.msg = msg;
		}

		/**
		 * A null map or missing GiftId fails on the unboxing cast and lands in the generic branch.
		 * toUserId stays 0 when no user was passed. Each failure type maps to its own errorMsg,
		 * and finally always posts mSendFinish.
		 */
		public void run() {
			try {

				int userId = LhbApplication.getInstance().getUserId();// 用户id
				int giftId = (Integer) map.get("GiftId");// 礼物id
				int toUserId = 0; // 被访用户id
				if (user != null) {
					toUserId = user.getUserId();
				}
				isSucceed = LhbApplication.getInstance().getUserApi()
						.sendGifts(userId, toUserId, 1, giftId, msg);
			} catch (LhbException e) {
				errorMsg = e.getDesc();
			} catch (IOException e) {
				errorMsg = "你的网络不给力，请稍后再试！";
			} catch (Exception e) {
				errorMsg = "未知错误";
			} finally {
				mHandler.post(mSendFinish);
			}
		}
	}

	/**
	 * Runs on the main thread. On success it toasts and closes the screen; otherwise it toasts
	 * errorMsg only when non-empty, so a false result with an empty message just closes the
	 * dialog.
	 */
	public Runnable mSendFinish = new Runnable() {

		@Override
		public void run() {
			try {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			} catch (Exception e1) {
				try {
					LogUtil.d(this.getClass().getName(), "", e1);
				} catch (Exception e) {
					LogUtil.e("", "", e);
					return;
				}
			}
			try {
				if (isSucceed) {
					Toast.makeText(getApplicationContext(), "发送成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (errorMsg != null && errorMsg.length() > 0) {
						Toast.makeText(getApplicationContext(), errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * 设置人物头像
	 */
	private void setPersonPortrait(User user) {
		String url = user.getImage();
		if (url != null && url.length() > 0 && url.contains("http://")) {
			SetPortraitThread spt = new SetPortraitThread();
			spt.start();
		} else if (url != null && url.length() > 0) {
			try {
				int resId = Integer.valueOf(url);
				personImgBm = ImageUtil.decodeSampledBitmapFromResource(
						getResources(), resId, 1);
				personImgBm = ImageUtil.toRoundBitmap(personImgBm);
				img_person.setImageBitmap(personImgBm);
			} catch (OutOfMemoryError e) {
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				setDefaultPortrait(user);
			}
		} else {
			setDefaultPortrait(user);
		}
	}

	/**
	 * Written by SetPortraitThread and read by setPersonBmRunnable after the post.
	 */
	private Bitmap personImgBm;// 头像图片

	class SetPortraitThread extends Thread {

		public void run() {
			// Cache first: decode the local copy derived from the URL. If there is none or it
			// fails to decode, delete it, download again and decode the new file. If the download
			// fails, decode straight from the network.
			try {
				personImgBm = null;
				String url = user.getImage();
				if (url.length() > 0) {
					String fileName = ImageUtil.getLocalImagePath(url);
					File file = new File(fileName);
					if (file.exists()) {
						personImgBm = FileUtil.getLocalAlbumImg(fileName, 0);
					}
					if (personImgBm == null) {
						if (file.exists()) {
							file.delete();
						}
						boolean result = ImageUtil.downloadFile(url);
						if (result) {
							personImgBm = FileUtil.getLocalAlbumImg(fileName, 0);
						} else {
							personImgBm = FileUtil.getNetAlbumImg(url, 0);
						}
					}
				}
			} catch (Exception e) {
				personImgBm = null;
				LogUtil.e(this.getClass().getName(), "", e);
			} finally {
				// Posted even after an error, so the view always gets either the image or the
				// default avatar.
				mHandler.post(setPersonBmRunnable);
			}
		}

	}

	/**
	 * Decodes the bundled default avatar and rounds it like the other portraits.
	 */
	private void setDefaultPortrait(User user) {
		try {
			personImgBm = ImageUtil.decodeSampledBitmapFromResource(
					getResources(), R.drawable.default_avatar_sml, 1);

			personImgBm = ImageUtil.toRoundBitmap(personImgBm);

			img_person.setImageBitmap(personImgBm);
		} catch (OutOfMemoryError e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} catch (Exception e1) {
			LogUtil.d(this.getClass().getName(), "", e1);
		}
	}

	Runnable setPersonBmRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (personImgBm != null) {
					// Downloaded bitmaps are rounded here, on the main thread, instead of in the
					// worker thread.
					personImgBm = ImageUtil.toRoundBitmap(personImgBm);
					img_person.setImageBitmap(personImgBm);
				} else {
					setDefaultPortrait(user);
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};
	/**
	 * Created as a field during construction, so it is bound to the main thread; both worker
	 * threads use it through post. handleMessage reacts only to what == 0 by dismissing the dialog
	 * and toasting the string in msg.obj.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			String desc = null;
			switch (msg.what) {
			case 0:
				try {
					pd.dismiss();
					desc = (String) msg.obj;
					Toast.makeText(getApplicationContext(), desc,
							Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				break;
			}
			super.handleMessage(msg);

		}
	};
}
