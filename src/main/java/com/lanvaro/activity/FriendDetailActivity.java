/*
 * Shows how the signed-in user matches a friend. The friend's profile, online state and overall
 * star arrive as Intent extras, and per-category counts of shared, favourited, listened and
 * trashed songs come from the friend API on a background thread. onCreate binds the views and
 * posts init 50 ms later through mHandler. init fills the shared friend object, hides the optional
 * description rows and starts the query thread. That thread updates friend and posts showData and
 * then failedRunnable back to the main thread, so refreshView draws the result before any error
 * toast appears.
 */
package com.lanvaro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.Friend;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;

import java.io.IOException;

public class FriendDetailActivity extends NewCommonActivity {
	private TextView tv_title;
	/**
	 * Starts empty so failedRunnable shows nothing unless one of the query thread's catches stores
	 * text here.
	 */
	private String msgException = "";

	/**
	 * Runs on the main thread through mHandler, which Toast needs; a non-empty message is the only
	 * failure test.
	 */
	private Runnable failedRunnable = new Runnable() {
		@Override
		public void run() {

			if (msgException.length() > 0) {
				Toast.makeText(FriendDetailActivity.this,
						"失败:" + msgException, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Wraps refreshView so the background query thread can hand the redraw to the main thread
	 * through mHandler.
	 */
	private Runnable showData = new Runnable() {

		@Override
		public void run() {
			refreshView();

		}
	};
	/**
	 * Built in init from Intent extras and later updated by the query thread with counts and
	 * per-category stars; refreshView and the click listeners all read this one object.
	 */
	private Friend friend;
	/**
	 * Created in onCreate on the main thread, so the no-argument Handler binds to the main looper
	 * and every Runnable posted to it runs there.
	 */
	private Handler mHandler;
	private int heartDrawable;
	private ImageView mSelfImage, mFriendImage, mShareNum, mFavNum, mListenNum,
			mTrashNum, mFriendOnline;
	/**
	 * Container rows that are hidden and shown together with their matching *Desc text, depending
	 * on whether the count is above zero.
	 */
	private LinearLayout mShareGap, mFavGap, mListenGap, mTrashGap;
	private TextView mSelfNickname, mFriendNickname, mFriendTitle,
			mShareNumDesc, mFavNumDesc, mListenNumDesc, mTrashNumDesc,
			mShareDesc, mFavDesc, mListenDesc, mTrashDesc, mOnlineDesc;
	private Button mSendMessage;
	private Button mSendMusic;
	private ImageView mFriendHeart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate gets the extras and the detail layout and reports success. On false the
		// activity shows a fixed error toast and finishes without binding views or posting init,
		// so no later step touches unbound fields.
		setContentView(R.layout.common_activity);
		Bundle b = this.getIntent().getExtras();
		boolean isCreated = super.onCreate(b, FriendDetailActivity.this,
				R.layout.frienddetail);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mHandler = new Handler();
			mSelfImage = (ImageView) this.findViewById(R.id.ivSelfImg);
			mFriendImage = (ImageView) this.findViewById(R.id.ivFriendImg);
			mSelfNickname = (TextView) this.findViewById(R.id.tvSelfNickname);
			mFriendNickname = (TextView) this
					.findViewById(R.id.tvFriendNickname);
			mShareNum = (ImageView) this.findViewById(R.id.ivShareNum);
			mFavNum = (ImageView) this.findViewById(R.id.ivFavNum);
			mListenNum = (ImageView) this.findViewById(R.id.ivListenNum);
			mTrashNum = (ImageView) this.findViewById(R.id.ivTrashNum);
			mFriendTitle = (TextView) this.findViewById(R.id.tvFriendTitle);
			mFriendHeart = (ImageView) this.findViewById(R.id.ivFriendHeart);
			mShareNumDesc = (TextView) this.findViewById(R.id.tvShareNumDesc);
			mFavNumDesc = (TextView) this.findViewById(R.id.tvFavNumDesc);
			mListenNumDesc = (TextView) this.findViewById(R.id.tvListenNumDesc);
			mTrashNumDesc = (TextView) this.findViewById(R.id.tvTrashNumDesc);
			mShareDesc = (TextView) this.findViewById(R.id.tvShareDesc);
			mFavDesc = (TextView) this.findViewById(R.id.tvFavDesc);
			mListenDesc = (TextView) this.findViewById(R.id.tvListenDesc);
			mTrashDesc = (TextView) this.findViewById(R.id.tvTrashDesc);
			mOnlineDesc = (TextView) this.findViewById(R.id.tvOnlineDesc);

			mSelfImage.setOnClickListener(new ShowSelfInfoListener());
			mFriendImage.setOnClickListener(new ShowFriendInfoListener());

			mSendMessage = (Button) findViewById(R.id.bt_sendMessage);
			mSendMusic = (Button) findViewById(R.id.bt_sendMusic);
			mSendMessage.setOnClickListener(sendMessageListener);
			mSendMusic.setOnClickListener(sendMusicListener);

			mShareGap = (LinearLayout) this.findViewById(R.id.llShareDesc);
			mFavGap = (LinearLayout) this.findViewById(R.id.llFavDesc);
			mListenGap = (LinearLayout) this.findViewById(R.id.llListenDesc);
			mTrashGap = (LinearLayout) this.findViewById(R.id.llTrashDesc);
			mFriendOnline = (ImageView) this.findViewById(R.id.friendonline);

			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("缘分解码");
			// star levels select a heart image by offset from heart00
			heartDrawable = R.drawable.heart00;

			// init is deferred by 50 ms through mHandler rather than called directly, so it still
			// runs on the main thread but only after onCreate has returned.
			this.mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					FriendDetailActivity.this.init();

				}
			}, 50);
		}
	}

	private void init() {

		try {
			Intent intent = getIntent();
			if (intent != null) {

				friend = new Friend();
				User user = new User();
				user.setBirthday(intent.getStringExtra("FriendBirthday"));
				user.setCity(intent.getStringExtra("FriendCity"));
				user.setImage(intent.getStringExtra("FriendImage"));
				user.setInterest(intent.getStringExtra("FriendInterest"));
				user.setMobileNumber(intent.getStringExtra("FriendMobileNumber"));
				user.setNickName(intent.getStringExtra("FriendNickName"));
				user.setOtherCountId(intent.getStringExtra("FriendOtherCountId"));
				user.setOtherCountType(intent
						.getStringExtra("FriendOtherCountType"));
				user.setSex(intent.getByteExtra("FriendSex", (byte) 0));
				user.setSigning(intent.getStringExtra("FriendSigning"));
				// Numeric extras arrive as strings, and a missing or malformed value falls back to
				// zero. For example, FriendStar "4" gives star 4, while an absent FriendStar makes
				// Integer.valueOf(null) throw and leaves star 0.
				try {
					user.setUserId(Integer.valueOf(intent
							.getStringExtra("FriendUserId")));
				} catch (Exception e) {
					user.setUserId(0);
				}
				friend.setUser(user);
				// Boolean.valueOf gives true only for "true" in any letter case, so any other
				// value, including null, already yields false.
				try {
					friend.setOnline(Boolean.valueOf(intent
							.getStringExtra("FriendOnline")));
				} catch (Exception e) {
					friend.setOnline(false);
				}
				try {
					friend.setScore(Double.valueOf(intent
							.getStringExtra("FriendScore")));
				} catch (Exception e) {
					friend.setScore(0.0);
				}
				try {
					friend.setStar(Integer.valueOf(intent
							.getStringExtra("FriendStar")));
				} catch (Exception e) {
					friend.setStar(0);
				}
				friend.setTitle(intent.getStringExtra("FriendTitle"));

			}
			// Every description row starts hidden; refreshView reveals each one only when its
			// count is above zero, so a count of 0 keeps that row off screen.
			this.mShareDesc.setVisibility(View.GONE);
			this.mShareGap.setVisibility(View.GONE);
			this.mFavDesc.setVisibility(View.GONE);
			this.mFavGap.setVisibility(View.GONE);
			this.mListenDesc.setVisibility(View.GONE);
			this.mListenGap.setVisibility(View.GONE);
			this.mTrashDesc.setVisibility(View.GONE);
			this.mTrashGap.setVisibility(View.GONE);
			this.mOnlineDesc.setVisibility(View.GONE);
			// The online icon is hidden here and never shown again in this class, while
			// mOnlineDesc is made visible later only for an online friend.
			if (!friend.isOnline()) {
				this.mFriendOnline.setVisibility(View.GONE);
			}

		} catch (Exception e) {

		}

		// The query needs the friend's id, so it is started after friend has been built, and it
		// runs off the main thread.
		new Thread() {
			public void run() {
				try {
					Friend newFriend = LhbApplication
							.getInstance()
							.getFriendApi()
							.queryFriendDetail(
									LhbApplication.getInstance().getUserId(),
									friend.getUser().getUserId());
					// Only counts and per-category stars are copied; title, overall star and
					// profile fields keep their Intent values, and a null result leaves the counts
					// as they were.
					if (newFriend != null) {
						friend.setFavNum(newFriend.getFavNum());
						friend.setFavStar(newFriend.getFavStar());
						friend.setListenNum(newFriend.getListenNum());
						friend.setListenStar(newFriend.getListenStar());
						friend.setShareNum(newFriend.getShareNum());
						friend.setShareStar(newFriend.getShareStar());
						friend.setTrashNum(newFriend.getTrashNum());
						friend.setTrashStar(newFriend.getTrashStar());

					}

				} catch (LhbException e) {
					// Each handled failure stores its own text for failedRunnable; LhbException
					// supplies its description through getDesc().
					msgException = e.getDesc();
				} catch (IOException e) {
					msgException = "你的网络不给力，请稍后再试!";
				} catch (OutOfMemoryError e) {
					msgException = "内存溢出";
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				} finally {
					// This runs on every path, success included: the views are refreshed first,
					// with the server counts if the query gave them. failedRunnable only toasts
					// when one of the catches above has set msgException. Any other exception is
					// only logged and leaves the message empty.
					mHandler.post(showData);
					mHandler.post(failedRunnable);
				}
			};
		}.start();

	}

	/**
	 * Decodes the bundled small default avatar. An OutOfMemoryError or any exception is swallowed
	 * and null is returned, so callers must handle a null Bitmap.
	 */
	private Bitmap getDefaultImg(User user) {
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_avatar_sml);
		} catch (OutOfMemoryError e) {

		} catch (Exception e) {

		}
		return bm;
	}

	@Override
	public void onDestroy() {
		// Releases images loaded under this class's name tag, which is the same tag refreshView
		// passes to DisplayImage, before the superclass teardown.
		MyImageLoader.getInstance().releaseImageResource(this.getClass().toString());
		super.onDestroy();
	}

	/**
	 * Runs on the main thread via showData and redraws every value from friend; any exception,
	 * such as one from a null friend, is logged rather than thrown.
	 */
	private void refreshView() {
		try {

			mSelfNickname.setText(LhbApplication.getInstance().getNickName());
			this.mFriendTitle.setText(friend.getTitle());
			this.mFriendNickname.setText(friend.getUser().getNickName());
			// Each heart image id is heartDrawable plus a star value, so a share star of 3 gives
			// heart00 + 3. This depends on the heart drawables having consecutive ids.
			this.mFriendHeart.setImageResource(heartDrawable
					+ friend.getStar());
			this.mShareNum.setImageResource(heartDrawable
					+ friend.getShareStar());
			this.mFavNum.setImageResource(heartDrawable + friend.getFavStar());
			this.mListenNum.setImageResource(heartDrawable
					+ friend.getListenStar());
			this.mTrashNum.setImageResource(heartDrawable
					+ friend.getTrashStar());
			// The *NumDesc and *Desc views get identical text; only the *Desc rows have their
			// visibility toggled below.
			this.mShareNumDesc.setText("您和TA分享了" + friend.getShareNum()
					+ "首相同的歌曲");
			this.mFavNumDesc.setText("您和TA收藏了" + friend.getFavNum() + "首相同的歌曲");
			this.mListenNumDesc.setText("您和TA收听了" + friend.getListenNum()
					+ "首相同的歌曲");
			this.mTrashNumDesc.setText("您和TA把" + friend.getTrashNum()
					+ "首相同的歌曲丢进了垃圾桶");
			this.mShareDesc.setText("您和TA分享了" + friend.getShareNum() + "首相同的歌曲");
			this.mFavDesc.setText("您和TA收藏了" + friend.getFavNum() + "首相同的歌曲");
			this.mListenDesc.setText("您和TA收听了" + friend.getListenNum()
					+ "首相同的歌曲");
			this.mTrashDesc.setText("您和TA把" + friend.getTrashNum()
					+ "首相同的歌曲丢进了垃圾桶");
			if (friend.getShareNum() > 0) {
				this.mShareDesc.setVisibility(View.VISIBLE);
				this.mShareGap.setVisibility(View.VISIBLE);
			}
			if (friend.getFavNum() > 0) {
				this.mFavDesc.setVisibility(View.VISIBLE);
				this.mFavGap.setVisibility(View.VISIBLE);
			}
			if (friend.getListenNum() > 0) {
				this.mListenDesc.setVisibility(View.VISIBLE);
				this.mListenGap.setVisibility(View.VISIBLE);
			}
			if (friend.getTrashNum() > 0) {
				this.mTrashDesc.setVisibility(View.VISIBLE);
				this.mTrashGap.setVisibility(View.VISIBLE);
			}
			if (friend.isOnline()) {
				this.mOnlineDesc.setVisibility(View.VISIBLE);
			}
			// An avatar is loaded only for a non-empty URL; otherwise the view keeps the image the
			// layout gave it.
			if (LhbApplication.getInstance().getCurrentUser().getImage() != null
					&& LhbApplication.getInstance().getCurrentUser().getImage()
							.length() > 0) {
				MyImageLoader.getInstance().DisplayImage(
						LhbApplication.getInstance().getCurrentUser().getImage(),
						mSelfImage, this.getClass().toString());

			}
			if (friend.getUser().getImage() != null
					&& friend.getUser().getImage().length() > 0) {

				MyImageLoader.getInstance().DisplayImage(
						friend.getUser().getImage(), mFriendImage,
						this.getClass().toString());
			}

		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}

	/**
	 * Delegates closing to the application object rather than calling finish on this activity
	 * directly.
	 */
	public void onClickHome(View target) {
		LhbApplication.getInstance().finishActivity();
	}

	/**
	 * Opens the friend's profile. The local copy and null checks make a tap before init has built
	 * friend do nothing. The user id and image URL are sent as strings.
	 */
	class ShowFriendInfoListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Friend f = friend;
			if (f != null && f.getUser() != null) {
				Intent intent = new Intent();
				intent.setClass(FriendDetailActivity.this,
						PersonInfoActivity_new.class);
				intent.putExtra("userId", "" + f.getUser().getUserId());
				intent.putExtra("nickName", f.getUser().getNickName());
				intent.putExtra("imageUrl", "" + f.getUser().getImage());
				intent.putExtra("thirdPartyId", "");
				intent.putExtra("hightligt", "youlin");
				startActivity(intent);
			}

		}

	}

	/**
	 * Opens the current user's own profile, marked only by the highlight extra and carrying no
	 * user id.
	 */
	class ShowSelfInfoListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intentPersonalInfo = new Intent();
			intentPersonalInfo.setClass(FriendDetailActivity.this,
					PersonInfoActivity_new.class);
			intentPersonalInfo.putExtra("hightligt", "private");
			FriendDetailActivity.this.startActivity(intentPersonalInfo);
		}

	}

	/**
	 * Opens a chat with the friend as target and the current user as source, both ids converted to
	 * strings; sex is passed as the byte read from the Intent.
	 */
	public View.OnClickListener sendMessageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User user = friend.getUser();
			Intent intent = new Intent();
			intent.setClass(FriendDetailActivity.this, ChartingActivity.class);
			intent.putExtra("target", user.getUserId() + "");
			intent.putExtra("source", LhbApplication.getInstance().getUserId()
					+ "");
			intent.putExtra("senderName", user.getNickName());
			intent.putExtra("userImgUrl", user.getImage());
			intent.putExtra("senderSigning", user.getSigning());
			intent.putExtra("sex", user.getSex());
			FriendDetailActivity.this.startActivity(intent);
		}
	};

	/**
	 * Hands the friend's User to ShareUtil.sendSong with the fixed arguments 1 and null.
	 */
	public View.OnClickListener sendMusicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShareUtil.sendSong(FriendDetailActivity.this,
					friend.getUser(), 1,null);
		}
	};

	/**
	 * Read by setBtnClickableRunable to choose between its completion toast and its failure toast.
	 */
	private boolean isSucceed;
	/**
	 * Shows one of two fixed toasts depending on isSucceed and then makes the send-music button
	 * clickable again; it must run on the main thread because it touches a view and shows a Toast.
	 */
	public Runnable setBtnClickableRunable = new Runnable() {
		public void run() {
			try {
				if (isSucceed) {
					Toast.makeText(FriendDetailActivity.this, "点歌完成",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FriendDetailActivity.this, "点歌失败",
							Toast.LENGTH_SHORT).show();
				}
				mSendMusic.setClickable(true);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		};
	};

}
