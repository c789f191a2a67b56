package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.VipAnim;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.TimeUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LiveActivity extends BaseFragmentActivity  implements ViewSwitcher.ViewFactory{
	private MessageParser mParser;
	/**
	 * This is static, so it outlives any single instance. It is reset whenever this screen
	 * finishes through the paths shown here.
	 */
	public static boolean isDelegateDJ = false;//用户是否是代为执行dj视图

	private TextView tv_liveListener, tv_leftTime,tv_midTitle,tv_rGiftLeft;
	private ImageView iv_moveImages, iv_playBgMusic,iv_cert, iv_giftAnim;//直播间的报时动画和当前播放音乐的图标
	private InputMethodManager imm; // 显示隐藏输入法
	private EditText et_comment;
	private LinearLayoutForListView list_comment;
	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());//用于listView的显示动画
	private CommonAdapter simpleAdapter;
	private RelativeLayout rl_linkLive,rl_giftAnim,rl_comment_bar;
	private AnimationDrawable giftAnimDrawable = null;
	private GridView emotion_view;
	private PopupWindow popMenu;
	private Activity mActivity;
	private int msgLengthLimit = 30,radioId;
	private boolean isAnimShowing = false, isCertRunning = false;
	private AnimationDrawable animationDrawable = null;
	private VipAnim anim;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. It closes the comment bar first, then the popup menu, and only
		// then asks whether to leave the live.
		boolean consumed = true;
		// 响应返回键事件
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if (rl_comment_bar.getVisibility() == View.VISIBLE) {
				hideCommentBar();
			}else if(popMenu != null && popMenu.isShowing()){
				hidePopupMenu();
			}else{
				checkLeavingLive();
			}
		}else{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	/**验证是否离开当前直播*/
	private void checkLeavingLive(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("\u63d0\u793a");
			builder.setMessage("\u662f\u5426\u8981\u79bb\u5f00\u5f53\u524d\u7684\u76f4\u64ad\uff1f");
			builder.setPositiveButton("\u662f",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ApplicationUtil.endCurrentLive();
					showLeavingTips();
				}
			});
			builder.setNegativeButton("\u5426",
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){

				}
			});
			builder.show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**处理异常消息*/
	private void handleExceptionMsg(final String msg){
		// Null or empty messages produce no toast.
		if (msg != null && !"".equals(msg)) {
			mHandler.post(new Runnable(){
				public void run() {
					try {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					} 
				}
			});
		}
	}

	/**处理正在缓冲的项目*/
	private void handleCacheItem(PlayListItem item){
		if (item != null) {
			updatePlayingTitle(item.getTitle());
			setBgMusicState(R.drawable.ic_live_buffering);
		}
	}

	private void setBgMusicState(final int imgResId){
		try {
			iv_playBgMusic.setImageResource(imgResId);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}catch(OutOfMemoryError e){
			// After an OutOfMemoryError the icon keeps its previous image. Only a GC request and a
			// log follow.
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**处理当前播放的项目*/
	private void handlePlayingItem(PlayListItem item){
		if (item != null) {
			updatePlayingTitle(item.getTitle());
			setBgMusicState(R.drawable.ic_live_pause_normal);
		}
	}

	private void updatePlayingTitle(final String title){
		if (title != null) {
			mHandler.post(new Runnable(){
				public void run(){
					tv_midTitle.setText(title);
				}
			});
		}
	}

	/**隐藏评论栏*/
	private void hideCommentBar(){
		try {
			et_comment.setText("");
			// Hides the soft keyboard along with the bar, so it does not stay open over the live
			// view.
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**处理退出排队*/
	private void processQuitLine(){
		rl_linkLive.setBackgroundResource(R.drawable.ic_link_white_bg);
		// Remaps the queue-related live status when leaving the line: 6 becomes 0, 5 becomes 2, 4
		// becomes 1, 7 becomes 3. Any other status is left unchanged.
		if (LhbApplication.getInstance().getLiveStatus() == 6) {
			LhbApplication.getInstance().setLiveStatus((byte) 0);
		}else if (LhbApplication.getInstance().getLiveStatus() == 5) {
			LhbApplication.getInstance().setLiveStatus((byte) 2);
		}else if (LhbApplication.getInstance().getLiveStatus() == 4) {
			LhbApplication.getInstance().setLiveStatus((byte) 1);
		}else if (LhbApplication.getInstance().getLiveStatus() == 7) {
			LhbApplication.getInstance().setLiveStatus((byte) 3);
		}
	}

	private void handleGotMarriage(final String url,final String msg) {
		// Only one certificate display runs at a time. The flag is cleared in stopCertRunning,
		// which runs when the load returns null or 6000 ms after the animation starts.
		if(isCertRunning) return;
		isCertRunning = true;
		if(iv_cert == null)
			iv_cert = (ImageView) findViewById(R.id.iv_cert);
		new Thread() {
			public void run() {
				try {
					// The bitmap is loaded off the main thread, bounded to 300 x 300. The view
					// work is posted back through mHandler after 100 ms.
					final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(url, 300, 300);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							try {
								if (drawable == null) {
									stopCertRunning();
								} else {
									iv_cert.setImageDrawable(drawable);
									iv_cert.setVisibility(View.VISIBLE);
									if(iv_cert != null){
										if (iv_cert.getAnimation() != null) {
											iv_cert.clearAnimation();
										}
									}
									AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(LiveActivity.this, R.anim.cert_in);
									set.setFillAfter(true);
									iv_cert.setAnimation(set);
									set.start();
									// The certificate stays on screen for 6000 ms, then it is
									// removed and msg is shown as a toast.
									mHandler.postDelayed(new Runnable() {
										public void run() {
											stopCertRunning();
											Toast.makeText(LiveActivity.this, msg, Toast.LENGTH_SHORT).show();
										}
									}, 6000);
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}catch(OutOfMemoryError e){
								System.gc();
								LogUtil.d(getClass().getName(), "", e);
							}
						}
					}, 100);
				} catch (OutOfMemoryError e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}.start();
	}
	/**停止证书相关动画**/
	public void stopCertRunning() {
		try {
			if(iv_cert != null){
				if (iv_cert.getAnimation() != null) {
					iv_cert.clearAnimation();
				}
				if(iv_cert.getDrawable() != null){
					(iv_cert.getDrawable()).setCallback(null);
					iv_cert.setBackgroundDrawable(null);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// This runs even if cleanup throws, so a later handleGotMarriage call is not locked
			// out.
			isCertRunning = false;
			if(iv_cert != null)
				iv_cert.setVisibility(View.GONE);
		}
	}

	/**切换到听收听直播下*/
	private void switch2Player(boolean isDJ,short liveId,String url ,String djName,int djId){
		// Unregistering throws if the receiver is not registered, and that exception is ignored
		// here.
		try{unregisterReceiver(mReceiver);}catch(Exception e){}
		isDelegateDJ = false;
		finish();
		Intent intent = new Intent();
		// A DJ switch sets live status 3 and passes the live id and radio id as strings. The DJ
		// user id goes as an int. Otherwise the status is reset to 0.
		if (isDJ) {
			intent.putExtra("isDJ","1");
			LhbApplication.getInstance().setLiveStatus((byte) 3);
			intent.putExtra("liveId", liveId+"");
			intent.putExtra("image", url);
			intent.putExtra("nick", djName);
			intent.putExtra("deleUserId", djId);
		}else{
			LhbApplication.getInstance().setLiveStatus((byte) 0);
		}
		intent.setClass(mActivity, LhbPlayerActivity.class);
		intent.putExtra("radioId", radioId+"");
		startActivity(intent);
	}
	/**处理取消直播*/
	private void handleAbortMessage(final String cause){
		mHandler.post(new Runnable(){
			public void run() {
				try {
					Toast.makeText(mActivity, cause, Toast.LENGTH_SHORT).show();
					isDelegateDJ = false;
					finish();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}
	/**显示剩余时间*/
	private void showLeftTime(final int liveLeftTime){
		mHandler.post(new Runnable(){
			public void run() {
				try {
					// The warning fires only when the value is exactly 10 or 5, not on every value
					// below 10.
					if(liveLeftTime == 10 || liveLeftTime == 5){
						Toast.makeText(mActivity,"直播快要结束了", Toast.LENGTH_SHORT).show();
					}
					if (liveLeftTime > 0) {
						// The value is in seconds and is converted to milliseconds. For example,
						// 75 becomes 75000.
						tv_leftTime.setText(TimeUtil.getTimeForint(liveLeftTime*1000));
					}else{
						tv_leftTime.setText("00:00");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}
	/**显示收听人数*/
	private void showAudienceCount(final int count){
		mHandler.post(new Runnable(){
			public void run() {
				try {
					// Zero or negative counts are shown as "0".
					if (count > 0) {
						tv_liveListener.setText(String.valueOf(count));
					}else{
						tv_liveListener.setText("0");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}
	/**显示剩余火箭数量**/
	private void showUserRockGiftLeft(final int rGiftLeft){
		mHandler.post(new Runnable(){
			public void run() {
				try {
					tv_rGiftLeft.setText((rGiftLeft > 0 ? String.valueOf(rGiftLeft) : "0"));
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**添加讨论**/
	private synchronized void addLiveCommentData(Intent i,HashMap<String, Object> map){
		if (i != null) {
			try {
				String cNickname = (String) map.get("nickname");
				String commentUserId = map.get("commentuserid") + "";
				String msg = (String) map.get("text");
				msg = mParser.parseEmotion(msg);

				// Type 1 hides the nickname and colours the text brown when propId is above 1000,
				// otherwise blue. Type 4 hides the nickname and uses orange. Types 2 and 3 show
				// the nickname with orange text. Any other type, including the default 0, shows
				// plain text.
				byte msgType = i.getByteExtra("msgType", (byte) 0);
				map.put("iv_avatar", new AvatarClickListener(map));
				// The long-click kick action is attached only when the user is not acting as a
				// delegate DJ.
				if(!isDelegateDJ)
					map.put("AvatarLongClickListener", new AvatarLongClickListener(map));
				map.put("ll_comment", new ShowCommentListener(commentUserId, cNickname));
				// A null or empty propImg is replaced with the marker "gone".
				if (map.get("propImg") == null
						|| (map.get("propImg") + "").length() == 0) {
					map.put("propImg", "gone");
				}
				if (msgType == 1) {
					map.put("commentusernickname", "[visibility:]gone");
					CharSequence html = mParser.parseHtmlMessage(msg);
					SpannableStringBuilder ss = new SpannableStringBuilder(html);
					short propId = 0;
					if(map.containsKey("propId")){
						// propId must be stored as a Short. Any other type throws, is caught
						// below, and the comment is dropped.
						propId = (Short) map.get("propId");
					}
					if(propId>1000){
						ss.setSpan(LhbConstant.BROWN_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else{
						ss.setSpan(LhbConstant.BLUE_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					map.put("Content", ss);
				}else if(msgType == 4){
					map.put("commentusernickname", "[visibility:]gone");
					CharSequence html = mParser.parseHtmlMessage(msg);
					SpannableStringBuilder ss = new SpannableStringBuilder(html);
					ss.setSpan(LhbConstant.ORANGE_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					map.put("Content", ss);
				} else {
					map.put("commentusernickname", mParser.parseHtmlMessage(cNickname));
					if (msgType == 3 || msgType == 2) {
						CharSequence html = mParser.parseHtmlMessage(msg);
						SpannableStringBuilder ss = new SpannableStringBuilder(html);
						ss.setSpan(LhbConstant.ORANGE_SPAN, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("Content", ss);
					} else {
						map.put("Content",mParser.parseHtmlMessage(msg));	
					}
				}
				if (map != null) {
					// sendComment picks which refresh runnable is posted. The entry is already in
					// commentData either way.
					boolean isSendComment = i.getBooleanExtra("sendComment",false);
					commentData.add(0, map);
					if(isSendComment)
						mHandler.post(showSendedLiveComment);
					else
						mHandler.post(showLiveComment);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**更新讨论信息**/
	private void addViewToFirst(){
		try {
			if (simpleAdapter != null) {
				// Position 0 is the newest comment, because addLiveCommentData always inserts at
				// the head before this runs.
				View v = simpleAdapter.getView(0, null, null);
				v.setOnClickListener(list_comment.getOnclickListner());
				list_comment.addView(v, 0);
				// The list is capped at 25 entries. New comments go in at index 0, so the oldest
				// sits at the end, and both the data and the view are trimmed by one to stay
				// aligned.
				if(commentData.size() > 25){
					commentData.remove(commentData.size() - 1);
					list_comment.removeView(25);
				}
			}	
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;
		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}
		@Override
		public void onClick(View v) {
			try {
				Intent mIntent = new Intent();
				// A missing id, or the text "null", falls back to user id "1".
				if(map.get("commentuserid") != null && !map.get("commentuserid").equals("null"))
					mIntent.putExtra("userId", (map.get("commentuserid") + ""));
				else
					mIntent.putExtra("userId", "1");
				mIntent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(mIntent);
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}
	
	class AvatarLongClickListener implements View.OnLongClickListener{
		private HashMap<String, Object> map;
		public AvatarLongClickListener(HashMap<String, Object> map) {
			this.map = map;
		}
		@Override
		public boolean onLongClick(View v) {
			String commentUserNickname = (String) map.get("nickname");
			// liveId must be stored as a Short. The press is consumed, and a kick offered, only
			// while the DJ is live.
			short liveId = (Short) map.get("liveId");
			boolean ret = false;
			if(LhbApplication.getInstance().isDJLiving()){
				ret = true;
				checkKickOut(commentUserNickname,liveId);
			}
			return ret;
		}
	}

	/**重新改变播放时的动画**/
	public void comtinueChange() {
		try {
			animationDrawable = null;
			// The background must be an AnimationDrawable. It plays once, and the view is hidden
			// after the summed frame durations.
			animationDrawable = (AnimationDrawable) iv_moveImages.getBackground();		
			if(animationDrawable!=null){
				animationDrawable.setOneShot(true);
				int duration = 0;
				for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
					duration += animationDrawable.getDuration(i);
				}
				mHandler.postDelayed(new Runnable() {				
					public void run() {
						if(animationDrawable != null)
							animationDrawable.setCallback(null);
						animationDrawable = null;
						iv_moveImages.clearAnimation();
						iv_moveImages.setVisibility(View.GONE);
					}
				}, duration);
				animationDrawable.start();
			}else{
				iv_moveImages.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if(animationDrawable != null)
				animationDrawable.stop();
			if (animationDrawable != null)
				animationDrawable.setCallback(null);
			iv_moveImages.clearAnimation();
			iv_moveImages.setVisibility(View.GONE);
			LogUtil.d(getClass().getName(), "", e);
		}
	}


	/**显示礼物动画**/
	private void showGiftAnim(final Bitmap bmp){
		try {
			// The drawable is loaded once and reused until hideAndReleaseGiftAnim clears it. After
			// an OutOfMemoryError it stays null, and the method returns below.
			if (giftAnimDrawable == null ) {
				giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
			}
		} catch (OutOfMemoryError e) {
			try {
				LogUtil.d(getClass().getName(), "", e);
				if(giftAnimDrawable != null){
					giftAnimDrawable.setCallback(null);
					giftAnimDrawable = null;
				}
			} catch (Exception e2) {
				LogUtil.d(getClass().getName(), "", e2);
				isAnimShowing = false;
				return;
			}catch(OutOfMemoryError e4){
				LogUtil.e("", "", e4);
				isAnimShowing = false;
				return;
			}
		} catch (Exception e) {
			try {
				LogUtil.d(getClass().getName(), "", e);
			} catch (Exception e2) {
				LogUtil.d(getClass().getName(), "", e2);
				isAnimShowing = false;
				return;
			}catch(OutOfMemoryError e4){
				LogUtil.e("", "", e4);
				isAnimShowing = false;
				return;
			}
		}
		try {
			// isAnimShowing becomes true only when a drawable exists. Every failure path resets
			// it, so later gifts are not blocked.
			if (giftAnimDrawable == null) {
				isAnimShowing = false;
				return;
			}else
				isAnimShowing = true;
			// The gift panel is 5/6 of the display width with a 10:7 aspect ratio. For example, a
			// 720 px display gives 600 x 420.
			int width = LhbApplication.getInstance().getDisplayWidth() * 5 / 6;
			int height = width * 7 / 10;
			rl_giftAnim.getLayoutParams().width = width;
			rl_giftAnim.getLayoutParams().height = height;
			rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
			rl_giftAnim.setVisibility(View.VISIBLE);

			giftAnimDrawable.setOneShot(true);
			// The one-shot animation's length is the sum of its frame durations. The panel is
			// hidden and released once that time has passed.
			int duration = 0;
			for (int i = 0; i < giftAnimDrawable.getNumberOfFrames(); i++) {
				duration += giftAnimDrawable.getDuration(i);
			}
			// The gift bitmap appears 1000 ms into the animation, not at its start.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					iv_giftAnim.setImageBitmap(bmp);
				}
			}, 1000);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					hideAndReleaseGiftAnim();
				}
			}, duration);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			isAnimShowing = false;
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
			isAnimShowing = false;
		}
	}
	/**隐藏并释放礼物动画**/
	private void hideAndReleaseGiftAnim() {
		try {
			rl_giftAnim.setVisibility(View.GONE);
			if(giftAnimDrawable != null){
				giftAnimDrawable.setCallback(null);
				giftAnimDrawable = null;
			}

			if(iv_giftAnim.getDrawable() !=  null){
				iv_giftAnim.getDrawable().setCallback(null);
				iv_giftAnim.setImageDrawable(null);
			}
			rl_giftAnim.clearAnimation();
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
		isAnimShowing = false;
	}

	/**收到礼物**/
	private void handleGotGift(Intent intent){
		// A gift that arrives while an animation is showing is dropped, not queued.
		if (!isAnimShowing) {
			String url = intent.getStringExtra("imgUrl");
			// Only the local image cache is checked here. An uncached or non-http URL shows no
			// animation.
			if (url != null && url.contains("http")) {
				BitmapDrawable drawable = MyImageLoader.getInstance().getBitmapFromLocal(url);
				if(drawable != null){
					Bitmap bmp = drawable.getBitmap();
					Message msg = new Message();
					msg.what = 12;
					msg.obj = bmp;
					mHandler.sendMessage(msg);
				}
			}
		}

	}
	/**显示离开直播提示信息**/
	private void showLeaveLiveTips(final String msg){
		if (msg != null && msg.length() > 0) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			});
		}
	}

	/**切换到摇一摇**/
	private void switchToRock(){
		// This acts only when this activity is the current screen. The first_start_shake setting
		// decides between ShakeActivity and ShakeGuideActivity, and msgLengthLimit is passed
		// through.
		if (ScreenManager.getScreenManager().getCurrentActivity() == this) {
			Intent intent = new Intent();
			intent.putExtra("msgLengthLimit", msgLengthLimit);
			if(LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("first_start_shake")){
				intent.setClass(mActivity, ShakeActivity.class);
			}else{
				intent.setClass(mActivity, ShakeGuideActivity.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
