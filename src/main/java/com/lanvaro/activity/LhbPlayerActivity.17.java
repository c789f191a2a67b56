package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.component.TextURLSpan;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private Activity mActivity;

	private List<HashMap<String, Object>> commentData = null;

	private TextView tv_nick;

	private View rl_car;
	private ImageView iv_car;
	private ImageView iv_road;
	private HorizontalScrollView ll_bless;
	private TextView tv_bless;

	private boolean isCarRunning;
	private boolean blessIsRunning;

	private LinearLayoutForListView list_comment;
	
	private boolean isPlaying = false;
	
	private SatelliteMenu menu;
	
	//在线播放器Timer
	private Timer handleTimer;
	
	private ImageView iv_handleIcon;
	
	//在线播放器timerTask
	private HandleTask handleTask;
	
	/**
	 * Static, so the DJ flag set by one instance is seen by every instance.
	 */
	private static boolean isDJ = false;
	
	private List<SatelliteMenuItem> items;
	
	private SatelliteMenuItem giveMicSI;
	
	/**
	 * Static, so the values outlive this activity and are shared by every instance.
	 */
	private static int[] onlineUserId = new int[3];
	
	private TranslateAnimation titleViewAnimation;
	
	/**
	 * Makes props with id above 1000 blink. Each pass swaps propImg between the prop URL and the
	 * marker "gone", then posts an adapter refresh to mHandler. A missing or non-String propImg
	 * throws, and the outer catch ends the whole pass.
	 */
	class AnimTimerTask extends TimerTask{
		@Override
		public void run() {
			try {
				if (visitorData != null && visitorData.size() != 0) {
					for (int i = 0; i < visitorData.size(); i++) {
						HashMap<String, Object> map = visitorData.get(i);

						if (map.containsKey("propId")) {
							short propId = (Short) map.get("propId");
							if (propId > 1000) {
								if (((String) map.get("propImg")).endsWith("gone")) {

									String prop = EquipmentMgr.getInstance().getProbUrl(propId);
									// With no URL for the prop, the image stays "gone".
									if (prop != null && prop.length() > 0) {
										map.put("propImg", prop);
									} else {
										map.put("propImg", "gone");
									}
								} else {
									map.put("propImg", "gone");
								}

								mHandler.post(new Runnable() {
									public void run() {
										try {
											visitorDapter.notifyDataSetChanged();
										} catch (Exception e) {
										}
									}
								});

							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};

	private ShareDialogAdapter visitorDapter;
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();

	class ShowCommentListener implements View.OnClickListener {
		private String userId;
		private String nickname;

		public ShowCommentListener(String userId, String nickname) {
			this.nickname = nickname;
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			try {
				// The literal string "null" marks a system notice, which cannot be addressed. A
				// non-numeric id throws in Integer.valueOf and shows the error toast.
				if (userId.equalsIgnoreCase("null")) {
					Toast.makeText(mActivity, "这是官方系统通知，不能@喔", Toast.LENGTH_SHORT).show();
				} else if (Integer.valueOf(userId).intValue() == LhbApplication.getInstance().getUserId()) {
					Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT).show();
				} else {
					showLiveCommentView(nickname, userId);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				Toast.makeText(mActivity, "出错啦，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Polls the player. While it is playing or live, this posts the flash runnable. Once both have
	 * stopped, it resets the handle icon and cancels and clears both the timer and this task, so
	 * polling needs a new Timer.
	 */
	class HandleTask extends TimerTask{
		@Override
		public void run() {
			try {
				if (!LhbApplication.getInstance().getPlayerEngineInterface().isPlaying() 
						&& !LhbApplication.getInstance().isLiving()) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
							}catch (OutOfMemoryError e) {
								LogUtil.d(this.getClass().getName(), "", e);
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
					});
					// Cancelling the timer from inside its own task lets this run finish, but no
					// further runs follow.
					handleTimer.cancel();
					handleTimer = null;
					handleTask.cancel();
					handleTask = null;
				}else {
					mHandler.post(mFlashHandler);
				}
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Both effects are stopped before the activity stops.
		stopBlessAnimation();
		stopCarRunning();
		super.onStop();
	}

	public void stopBlessAnimation() {
		try {
			// Clearing the flag lets the next showBlessAnimation start a new marquee.
			blessIsRunning = false;
			if(titleViewAnimation!=null){
				titleViewAnimation.cancel();
			}
			if(ll_bless != null)
				ll_bless.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	  public synchronized void showBlessAnimation() {//开始走马灯特效
			  try {
				  // Guards against overlapping marquees and against running while another activity
				  // is current.
				  if (blessIsRunning || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())){
						return;				
					  }		     	
				    if(ll_bless==null)
				    	ll_bless=(HorizontalScrollView) findViewById(R.id.ll_bless);
			    	
				    // The queue is emptied here, so each blessing is taken once.
				    ArrayList<String> blessArray = LhbApplication.getInstance().getAllBlessArrayAndClear();
					if(blessArray == null || blessArray.size() == 0){
						ll_bless.setVisibility(View.GONE);
						return;
					}
					if(!isLivingRadio())
						return;
					
					blessIsRunning = true;
					int width = LhbApplication.getInstance().getDisplayWidth();
					if(tv_bless==null){
						tv_bless=(TextView) findViewById(R.id.tv_bless);
					}
					ll_bless.setVisibility(View.VISIBLE);
					StringBuilder sb = new StringBuilder();
					int as = blessArray.size()-1;
					// Blessings are joined with full-width spaces between them, with none after
					// the last.
					for (int i = 0; i <= as; i++) {
						sb.append(blessArray.get(i));
						if(i<as)
							sb.append("　　　　　");
					}
		
					tv_bless.setText(sb.toString());
					// Measuring with unspecified specs gives the full unwrapped text width, which
					// the scroll distance depends on.
					tv_bless.measure(0, 0);
					int toXDelta = tv_bless.getMeasuredWidth();
					// milliseconds per pixel of scrolling, chosen by screen width
					int time = 0;
					// Width over 1000 gives 8 ms per pixel, 601 to 1000 gives 13, 300 to 600 gives
					// 20 and under 300 gives 26. Exactly 300 falls to 20.
					if (width > 1000) {
						time = 8;
					} else if (width > 600) {
						time = 13;
					} else if(width < 300){
						time = 26;
					}else{
						time = 20;
					}
					// The scroll covers the screen width plus the text width. For width 720 (13 ms
					// per pixel) and text 500 px wide, duration = (500 + 720) * 13 = 15860 ms.
					final int duration = (toXDelta + width) * time;
					// The text starts just past the right edge and ends once its own right edge
					// has passed the left edge, so the whole text crosses the screen.
					titleViewAnimation = new TranslateAnimation(width, -toXDelta, 0, 0);
					titleViewAnimation.setFillAfter(false);
					titleViewAnimation.setDuration(duration);
		
					tv_bless.startAnimation(titleViewAnimation);
		
					// Only one post-processor may be pending, and it fires when the scroll ends.
					mHandler.removeCallbacks(blessAniPostProcessor);
					mHandler.postDelayed(blessAniPostProcessor, duration);
			  } catch (Exception e) {
				  // Reset here so a failed start does not block every later marquee.
				  blessIsRunning = false;
				LogUtil.d(this.getClass().getName(),"",e);
				}
	    }
	
	/**
	 * Detaching drawable callbacks stops animated drawables from invalidating the views. The
	 * finally block hides the views and clears isCarRunning even if that cleanup throws.
	 */
	public void stopCarRunning() {
		try {
			if(iv_car!=null){
				if(iv_car.getAnimation()!=null){
					iv_car.clearAnimation();
				}
				if(iv_car.getDrawable()!=null){
					iv_car.getDrawable().setCallback(null);
					iv_car.setBackgroundDrawable(null);
				}
			}
			if(iv_road!=null && iv_road.getDrawable()!=null){
				iv_road.getDrawable().setCallback(null);
				iv_road.setBackgroundDrawable(null);
			}	
			if(tv_nick!=null){
				tv_nick.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			isCarRunning = false;
			if(iv_car != null)
				iv_car.setVisibility(View.GONE);
			if(iv_road != null)
				iv_road.setVisibility(View.GONE);
			if(rl_car != null)
				rl_car.setVisibility(View.GONE);
		}
	}
	
	private String deleteExcep;
	
	private int giveMicUserId = 0;
	
	Runnable mShowDeleteErrMsg = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), deleteExcep, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};
	
	class CommentThread extends Thread {
		private String param;
		private String baseUrl;

		private Message msg;

		public CommentThread(String url, String param) {
			this.baseUrl = url;
			this.param = param;

			msg = new Message();
		}

		@Override
		public void run() {
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

			String result = null;
			// An IOException gets one retry, and if the retry also fails, result stays null. Any
			// other exception sends null without a retry.
			try {
				result = HttpRequest.HttpRequest4String(baseUrl, param, false);

			} catch (IOException e) {
				LogUtil.d(this.getClass().getName(), "", e);
				try {
					result = HttpRequest.HttpRequest4String(baseUrl, param, false);
				} catch (IOException e2) {
					LogUtil.d(this.getClass().getName(), "", e2);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				result = null;
			}
			// What 5 carries the comment response, possibly null, to mHandler. The Message is
			// built once per thread, so each thread sends it once.
			msg.what = 5;
			msg.obj = result;
			mHandler.sendMessage(msg);

		}

	}

	class DeleteCommentThread extends Thread {
		private HashMap<String, Object> map;

		public DeleteCommentThread(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
			try {
				int commentId = (Integer) map.get("commentid");
				if (LhbApplication.getInstance().getRadioApi().deleteComment(commentId)) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								if (commentData != null && commentData.contains(map)) {
									// The index is taken before removal so the same position is
									// removed from the view list. commentData and list_comment
									// must stay in the same order.
									int index = commentData.indexOf(map);
									commentData.remove(map);
									list_comment.removeView(index);
								}
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
					});
				} else {
					// deleteExcep is a single shared field, so when two deletions fail close
					// together the toast shows whichever text was written last.
					deleteExcep = "删除失败，请稍后再试";
					mHandler.post(mShowDeleteErrMsg);
				}

			} catch (LhbException e) {
				deleteExcep = e.getDesc();
				mHandler.post(mShowDeleteErrMsg);
			} catch (IOException e) {
				deleteExcep = "请求失败，网络不给力！";
				mHandler.post(mShowDeleteErrMsg);
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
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
				Intent intent = new Intent();
				// A missing id or the string "null" opens the profile for user id "1".
				if (map.get("commentuserid") != null && !map.get("commentuserid").equals("null"))
					intent.putExtra("userId", "" + map.get("commentuserid"));
				else
					intent.putExtra("userId", "1");
				
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	class AvatarLongClickListener implements View.OnLongClickListener {
		private HashMap<String, Object> map;

		public AvatarLongClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public boolean onLongClick(View arg0) {
			// Returns true only when the kick-out check runs, which consumes the long press.
			// Otherwise the press is not consumed.
			boolean isCatched = false;
			String nickname = (String) map.get("nickname");
			short liveId = (Short) map.get("liveId");
			if(LhbApplication.getInstance().isDJLiving() || isDJ|| LhbApplication.getInstance().getUser_2().isAdmin()){
				isCatched = true;
				checkKickOut(nickname, liveId);
			}
			return isCatched;
		}
	}

	class DeleteCommentListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public DeleteCommentListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				DeleteCommentThread dct = new DeleteCommentThread(map);
				dct.start();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	class AtUserClickListener implements TextURLSpan.OnClickListener {
		private String userId;

		public AtUserClickListener(String userId) {
			this.userId = userId;
		}

		@Override
		public void onClick(String url) {
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	class CommentToUser implements View.OnClickListener {
		private String nickName;
		private String userId;

		public CommentToUser(String userId, String nickName) {
			this.nickName = nickName;
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			doComment(userId, nickName);
		}
	}

	private class onLinePortraitClick implements View.OnClickListener{
		private int userId;
		private short liveId;
		private String nick;
		
		public onLinePortraitClick(int userId, short liveId,String nick) {
			this.userId = userId;
			this.liveId = liveId;
			this.nick = nick;
		}
		@Override
		public void onClick(View v) {
			if(LhbApplication.getInstance().getLiveEngine().isInLine()){
				String[] options = new String[]{"查看用户信息","断开连线"};
				new AlertDialog.Builder(LhbPlayerActivity.this)
				.setTitle("选项")
				.setItems(options, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							Intent intent = new Intent();
							intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
							intent.putExtra("userId", userId+"");
							intent.putExtra("isClickable", true);
							intent.putExtra("tabType", "friendTab");
							startActivity(intent);
							overridePendingTransition(0, 0); 
						}else if(which == 1){
							new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("提示")
							.setMessage("是否确定跟" + nick + "断开连线？").setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									try {
										LhbApplication.getInstance().getLiveEngine().quitLine();
										LhbPlayerActivity.this.processQuitLineReq(liveId);
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(), "", e);
									}

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						}
					}
				}).show();
				return;
			}else{
				// Outside a line, the profile opened is that of onlineUserId[1], which is static
				// and shared by all instances.
				Intent intent = new Intent();
				intent.setClass(LhbPlayerActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", onlineUserId[1]+"");
				intent.putExtra("isClickable", true);
				intent.putExtra("tabType", "friendTab");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
		
	}
	
	// user the mic is handed over to
	private String giveMicImage = "";
	private String giveMicNick = ""; 
	private short giveMicLiveId = 0;

	/**
	 * Applies a mic-request result. Mode 1 switches to DJ mode. Mode 2, for a user who can be DJ
	 * and logged in through a third party, sets the DJ flag and rebuilds the menu without the
	 * give-mic item. giveMicLiveId is set in every mode.
	 */
	private class handleExistedResult implements Runnable{
		private byte deleMode;
		private boolean isInRock = false;
		private short deleLiveId = 0;
		public handleExistedResult(byte deleMode, boolean isInRock, short deleLiveId) {
			this.deleMode = deleMode;
			this.isInRock = isInRock;
			this.deleLiveId = deleLiveId;
		}

		@Override
		public void run() {
			try {
				cancelRequestDialog();
				putUserToCache();
				if(deleMode==1){
					switch2DJMode(true, isInRock);
				}else if(deleMode==2 && LiveUtil.canBeDJ() && LhbApplication.getInstance().getUser_2().isThirdPartyLogin()){
					isDJ = true;
					items.remove(giveMicSI);
					menu.clearItems();
					menu.addItems(items);
				}
				giveMicLiveId = deleLiveId;
				// Only modes other than 1 with a non-zero live id hand over the mic. If the user
				// is not cached, the previous image and nick stay. giveMicUserId is not updated
				// here.
				if(deleMode!=1 && deleLiveId!=0){
					LiveUser u = LhbApplication.getInstance().getLiveEngine().getCachedUser(deleLiveId);
					if(u != null){
						giveMicImage = u.getPortraitUrl();
						giveMicNick = u.getNick();
					}
					processGiveMicReq();
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	private class handleOKResult implements Runnable{
		private byte deleMode;
		private boolean isInRock = false;
		private short deleLiveId = 0;
		public handleOKResult(byte deleMode, boolean isInRock, short deleLiveId) {
			this.deleMode = deleMode;
			this.isInRock = isInRock;
			this.deleLiveId = deleLiveId;
		}

		@Override
		public void run() {
			cancelRequestDialog();
			putUserToCache();
			if(deleMode==1){
				switch2DJMode(true, isInRock);
			}else if(deleMode==2 && LiveUtil.canBeDJ() && LhbApplication.getInstance().getUser_2().isThirdPartyLogin()){
				isDJ = true;
				items.remove(giveMicSI);
				menu.clearItems();
				menu.addItems(items);
			}
			giveMicLiveId = deleLiveId;
			// Same rules as handleExistedResult, except this also records giveMicUserId and skips
			// the hand-over when no live engine is available.
			if(deleMode!=1 && deleLiveId!=0){
				ILiveEngine le = LhbApplication.getInstance().getLiveEngine();
				
				if(le!=null){
					LiveUser u = le.getCachedUser(deleLiveId);
					if(u != null){
						giveMicImage = u.getPortraitUrl();
						giveMicNick = u.getNick();
						giveMicUserId = u.getUserId();
					}
					processGiveMicReq();
				}
			}
		}
	}
	
}
