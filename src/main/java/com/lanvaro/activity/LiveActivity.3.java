package com.lanvaro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.audio.LiveAudioStreamer;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.UndragableSeekBar;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.TimeUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LiveActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory
{
	/**
	 * Static, so it lives beyond this activity and is what doInvitation receives when the start
	 * result arrives.
	 */
	public static String password;
	/**
	 * Static flag cleared whenever the live fails to start, ends, is aborted or is left.
	 */
	public static boolean isDelegateDJ = false;

	private boolean isCertRunning = false;

	private LinearLayoutForListView list_comment;
	private HorizontalScrollView ll_bless;
	private ScrollView scrollview;

	private TextView tv_totalTime;
	private TextView tv_startTime;

	private TextView tv_linkLive;

	private ImageView iv_playBgMusic;
	private UndragableSeekBar live_seekbar;

	private Activity mActivity;

	private RelativeLayout rl_giveLive;
	private RelativeLayout rl_linkLive;
	private RelativeLayout rl_returnLive;

	/**
	 * Five seats; the loop below reads exactly five entries from the engine's seat array.
	 */
	private LiveUser[] sitAudiences = new LiveUser[5];
	/**
	 * Single calls on this list are synchronized; the adapter reads the same list, so changes to
	 * it show up in the rows it builds.
	 */
	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<>());
	private int leftTime = 0;

	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String intenAction = intent.getAction();
				if(intenAction.equalsIgnoreCase("LiveReseat"))		// 更新座位图
				{
					LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine().getSitAudiences();		// 获取座位图
					boolean reseat = false;
					// Seats are compared by reference, so only a different LiveUser object in a
					// slot counts as a change, and the seat view is redrawn at most once per
					// broadcast.
					for(int i = 0;i < 5;i++)
					{
						LiveUser user = liveUsers[i];
						if(user != sitAudiences[i])
						{
							reseat = true;		// 座位有变化
							sitAudiences[i] = user;
						}
					}
					if(reseat)
					{
						mHandler.post(showVisitorData);		// 显示这些用户
					}
				}
				else if(intenAction.equalsIgnoreCase("leaveTheLive"))			// 离开直播 ，finish this activity
				{
					Toast.makeText(getApplicationContext(), "直播结束了", Toast.LENGTH_SHORT).show();

					isDelegateDJ = false;

					finish();
				}
				else if(intenAction.equalsIgnoreCase("startLiveResult"))			// 开启直播的结果
				{
					byte result = intent.getByteExtra("result", (byte)0);
					byte deleMode = intent.getByteExtra("deleMode", (byte)0);
					short deleLiveId = intent.getShortExtra("deleDjLiveId", (short)0);

					// A missing result extra reads as 0 and counts as success; only a negative
					// value fails the start and closes the screen.
					if(result >= 0)
					{				
						boolean inRock = intent.getBooleanExtra("inRock", false);
						if(inRock)				// 进入Rock
						{
							switchToRock();
						}
						else if(getIntent() != null && getIntent().hasExtra("invite"))
						{
							doInvitation(password);		// invitation
							startDryCar();
						}
						// In mode 2 the background music is stopped, the screen switches to the
						// player for the delegated DJ, and the give-mic button is swapped for the
						// return button.
						if(deleMode == 2)
						{
							// 停止播放背景音乐
							ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
							if(liveEng != null)
							{
								IAudioMixer mixer = liveEng.getLiveMixer();
								if(mixer.isPlaying())
								{
									mixer.stopBgMusic();

									iv_playBgMusic.setImageResource(R.drawable.live_start_play);
								}
							}

							LiveUser u =  LhbApplication.getInstance().getLiveEngine().getCachedUser(deleLiveId);
							if(u != null)
							{
								String deleImage = u.getPortraitUrl();
								String deleNick = u.getNick();
								int deleUserId = u.getUserId();

								switch2Player(true, deleLiveId, deleImage, deleNick, deleUserId);
							}
							else									// 缺省值吧
							{
								switch2Player(true, deleLiveId, "", "", 0);
							}

							rl_giveLive.setVisibility(View.GONE);
							rl_returnLive.setVisibility(View.VISIBLE);
						}
					}
					else		// 开启直播失败了
					{
						Toast.makeText(mActivity, "开启直播失败", Toast.LENGTH_SHORT).show();			
						isDelegateDJ = false;

						finish();
					}
				}
				else if(intenAction.equalsIgnoreCase("addLiveCommentData"))		// 增加评论
				{
					addLiveComment(intent);
				}
				else if(intenAction.equalsIgnoreCase("showLiveLeftTime"))		// 显示直播剩余时间
				{
					// Left-time, audience and gift updates are drawn only while this screen is in
					// front.
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						leftTime = intent.getIntExtra("leftTime", 0);
						showLeftTime(leftTime);
					}
				}
				else if(intenAction.equalsIgnoreCase("showAudienceCount"))		// 显示直播的听众数
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						int audienceCount = intent.getIntExtra("audienceCount", 0);
						showAudienceCount(audienceCount);
					}
				}
				else if(intenAction.equalsIgnoreCase("showChangedMusic"))		// 切换到下一首DJ歌			
				{

				}
				else if(intenAction.equalsIgnoreCase("updateLiveState"))			// 更新直播的状态
				{

				}
				else if(intenAction.equalsIgnoreCase("leaveTheCurrentLive"))		// 离开当前的直播
				{
					byte reason = intent.getByteExtra("reason", (byte)2);
					// A missing reason reads as 2 and shows the default tip; reasons other than 2
					// to 5 show no tip, but the live is still left.
					if(reason == 2)
					{
						showLeaveLiveTips(null);
					}
					else if(reason == 3 || reason == 5)
					{
						showLeaveLiveTips("直播已经断开了");
					}
					else if(reason == 4)
					{
						showLeaveLiveTips("网络不给力，进入直播失败");
					}

					leaveTheLive();
					isDelegateDJ = false;
				}
				else if(intenAction.equalsIgnoreCase("showGiftAnim"))		// 礼物动画
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						handleGotGift(intent);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotFlowerInLive"))		// 无处理
				{

				}
				else if(intenAction.equalsIgnoreCase("switchToRock"))			// 切换到Rock
				{
					switchToRock();
				}
				else if(intenAction.equalsIgnoreCase("urgLeft"))
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						int left = intent.getIntExtra("left", 0);
						showUserRockGiftLeft(left);
					}
				}
				else if(intenAction.equalsIgnoreCase("abortLive"))
				{
					byte reason = intent.getByteExtra("reason", (byte)0);

					// Any reason other than 1, 2 or 3, including a missing one, gets the generic
					// disconnect message.
					if(reason == 1)
					{
						handleAbortMessage("您已经被主持人踢出去了");
					}
					else if(reason == 2)
					{
						handleAbortMessage("您已经被管理员踢出去了");
					}
					else if(reason == 3)
					{
						handleAbortMessage("主持人退出，直播结束！");
					}
					else
					{
						handleAbortMessage("直播已经断开了");
					}

					isDelegateDJ = false;
				}
				else if(intenAction.equalsIgnoreCase("liveExceptionMsg"))
				{
					String msg = intent.getStringExtra("msg");

					handleExceptionMsg(msg);
				}
				else if(intenAction.equalsIgnoreCase("handleDJExceptionMsg"))
				{
					String msg = intent.getStringExtra("msg");

					handleExceptionMsg(msg);
				}
				else if(intenAction.equalsIgnoreCase("handleDJPlayingItem"))				// 正在播放的项目
				{
					PlayListItem item = (PlayListItem)intent.getSerializableExtra("item");

					handlePlayingItem(item);
				}
				else if(intenAction.equalsIgnoreCase("handleDJCacheItem"))				// 缓存
				{
					PlayListItem item = (PlayListItem)intent.getSerializableExtra("item");

					handleCacheItem(item);
				}
				else if(intenAction.equalsIgnoreCase("pauseLiveWhenHeadsetPlugOut"))
				{
					setLivingState();
				}
				else if(intenAction.equalsIgnoreCase("refresh_advs"))				// 祝福的广告
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						showBlessAnimation();
					}
				}
				else if(intenAction.equalsIgnoreCase("showEquiment"))
				{
					String image = intent.getStringExtra("equipmentUrl");
					String nick = intent.getStringExtra("nick");  
					int eqid = intent.getIntExtra("eqid", 0);

					// The car animation runs only when a non-empty image url is given.
					if(image != null && image.length() > 0)
					{
						dryCar(eqid,image,nick);
					} 
				}
				else if(intenAction.equalsIgnoreCase("gotMicRequest"))			// 收到求麦
				{
					try
					{
						String userNick = intent.getStringExtra("user");

						Toast.makeText(mActivity, userNick +" 求麦", Toast.LENGTH_SHORT).show();

						rl_giveLive.setBackgroundResource(R.drawable.ic_givemic_green_bg);

						LhbApplication.getInstance().getLiveEngine().setRequestMicNotProcessed(false);
					}
					catch(OutOfMemoryError e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
					catch (Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicGrantRes"))		// 连麦的结果
				{
					try
					{
						byte result = intent.getByteExtra("result", (byte)0);

						if(result != 0)		// 连麦失败了
						{
							String msg = intent.getStringExtra("msg");
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicAcceptance"))		// 连麦
				{
					try
					{
						boolean isAccepted = intent.getBooleanExtra("isAccepted", false);
						String nick = intent.getStringExtra("user");   
						if(isAccepted)				// 连麦成功了
						{
							short micliveId = intent.getShortExtra("liveId", (short)0);
							String micimage = intent.getStringExtra("image");
							String micnick = intent.getStringExtra("user");
							int micuserId = intent.getIntExtra("userId", 0);

							switch2Player(true, micliveId, micimage, micnick, micuserId);				 

							Toast.makeText(mActivity, nick +" 接了麦", Toast.LENGTH_SHORT).show();
						}
						else  						// 没有接麦
						{			
							Toast.makeText(mActivity, nick +" 没有接麦", Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicReturnRes"))	// 连麦返回的结果
				{
					try
					{
						switch2Player(false, (short)0, "", "", 0);
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMicReturn"))		// 连麦返回相关
				{
					try
					{
						String nick = intent.getStringExtra("user");
						Toast.makeText(mActivity, "麦已经交还给DJ:"+nick, Toast.LENGTH_SHORT).show();

						// Status 7 means a line is up, and only then is it torn down.
						if(LhbApplication.getInstance().getLiveStatus() == 7)		// 连线中则退出连线
						{
							processQuitLine();
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("micTakenBack"))		// 从指定的用户上收回麦
				{
					try
					{
						String nick = intent.getStringExtra("user");
						int userId = intent.getIntExtra("userId", 0);
						Toast.makeText(mActivity, "麦已经交还给DJ:"+nick, Toast.LENGTH_SHORT).show();

						// The view goes back to the player only when the mic was taken from
						// someone other than the current user.
						if(LhbApplication.getInstance().getUserId() != userId)
						{
							switch2Player(false, (short)0, "", "", 0);
						}
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else if(intenAction.equalsIgnoreCase("gotMarriage"))			// 求婚的请求
				{
					if(ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
					{
						Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "求婚结果马上揭晓...", Toast.LENGTH_SHORT).show();

						final String url = intent.getStringExtra("url");
						final String msg = intent.getStringExtra("msg");
						// The delay extra is in seconds; 3 becomes 3000 ms, and a missing extra
						// posts the result with no delay.
						final int delay = intent.getIntExtra("delay", 0) * 1000;

						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								handleGotMarriage(url, msg);  
							}
						}, delay);
					}					
				}
				else if(intenAction.equalsIgnoreCase("gotLineRequest"))
				{
					Toast.makeText(LiveActivity.this, intent.getStringExtra("nick") + " 求连", Toast.LENGTH_SHORT).show();

					// Opaque red marks an unanswered link request; the dealLineRequest branch sets
					// it back to opaque white.
					tv_linkLive.setTextColor(0xffff0000);
				}
				else if(intenAction.equalsIgnoreCase("quitLine"))				// 退出连接
				{
					processQuitLine();
				}
				else if(intenAction.equalsIgnoreCase("lineNetworkStateChanged"))		// 网络状态改变了
				{
					// A missing state reads as -1 and leaves the link background unchanged.
					byte stat = intent.getByteExtra("state", (byte)-1);
					if(stat == 1)		// 网络状态良好
					{
						rl_linkLive.setBackgroundResource(R.drawable.ic_link_green_bg);
					}
					else if(stat == 2)		// 确定网络状态中....
					{
						rl_linkLive.setBackgroundResource(R.drawable.ic_link_yellow_bg);
					}
					else if(stat == 3)
					{
						rl_linkLive.setBackgroundResource(R.drawable.ic_link_red_bg);						// 网络状态很差
					}
				}
				else if(intenAction.equalsIgnoreCase("setupLine"))				// 连接的成功
				{
					rl_linkLive.setBackgroundResource(R.drawable.ic_link_green_bg);
				}
				else if(intenAction.equalsIgnoreCase("dealLineRequest"))
				{
					tv_linkLive.setTextColor(0xffffffff);
				}
			}
			catch(Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private TranslateAnimation titleViewAnimation;
	private boolean blessIsRunning; 

	private ImageView iv_car;

	private CommonAdapter simpleAdapter;

	Runnable showLiveComment = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// The adapter is built on first use; views already in the list are removed before
				// it is attached, so rows are not shown twice.
				if(simpleAdapter == null)
				{
					simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
							new String[] { "headportrait", "commentusernickname", "createtime", "Content", "Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online","AvatarLongClickListener","propImg" },
							new int[] { R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment, R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete , R.id.tv_delete,R.id.online,R.id.iv_avatar,R.id.iv_car} ,R.layout.comment_list_item);
					try
					{
						list_comment.removeAllViews();
					} 
					catch (Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					} 

					list_comment.setAdapter(simpleAdapter); 
				}
				else 
				{
					// Later calls only put the first item's view at the top, and only when there
					// is data.
					if(simpleAdapter.getCount() > 0)
					{
						addViewToFirst();
					}
				}
			}
			catch(Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	Runnable showSendedLiveComment = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if(simpleAdapter == null)
				{
					simpleAdapter = new CommonAdapter(mActivity, commentData, R.layout.comment_list_item,
							new String[] { "headportrait", "commentusernickname", "createtime", "Content", "Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online" ,"AvatarLongClickListener","propImg"},
							new int[] { R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment, R.id.iv_sex, R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete , R.id.tv_delete,R.id.online,R.id.iv_avatar,R.id.iv_car},R.layout.comment_list_item);

					try
					{
						list_comment.removeAllViews();
					} 
					catch (Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}

					list_comment.setAdapter(simpleAdapter);
					// Scrolls to the top of the list so the comment just sent is visible.
					scrollview.smoothScrollTo(0, list_comment.getTop());
				}
				else
				{
					try
					{
						if(simpleAdapter != null)
						{
							// A view for item 0 is built and placed at the top, with the list's
							// click listener attached, since it is added by hand rather than
							// through the adapter.
							View v = simpleAdapter.getView(0, null, null);
							v.setOnClickListener(list_comment.getOnclickListner());
							list_comment.addView(v,0);
							scrollview.smoothScrollTo(0, list_comment.getTop());

							// Keeps at most 25 comments: at 26 entries the last list item and the
							// view at index 25 are both removed, so the data and the rows shrink
							// together.
							if(commentData.size()>25)//删除旧的评论
							{
								commentData.remove(commentData.size()-1);
								list_comment.removeView(25); 
							}     
						}   
					}
					catch(Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					} 
				}
			}
			catch(Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private AnimationDrawable animationDrawable = null;

	Runnable mUpdateVolumeTimer = new Runnable()
	{
		@Override
		public void run()
		{
			updateVolumeView();
		}
	};

	private long preTime = 0L;
	private long currentTime = 0L;

	private Runnable mUpdateTimeTask = new Runnable()
	{
		@Override
		public void run()
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if(liveEng != null)
			{
				LiveAudioStreamer liveStreamer = liveEng.getAudioStreamer();
				if(liveStreamer != null)
				{
					currentTime = liveStreamer.getPassedMilliSeconds();

					// Views are redrawn only when the position has moved since the last tick, so a
					// paused stream costs no UI work.
					if(preTime != currentTime)			// 播放进度不一样(播放了)
					{
						int duration = liveStreamer.getDurationInSecs();

						live_seekbar.setMax(duration);
						// The seek bar works in whole seconds while the time formatter takes
						// milliseconds: 125000 ms passed shows progress 125, and a 200 s track is
						// passed as 200000.
						live_seekbar.setProgress((int)(currentTime/1000));
						tv_startTime.setText(TimeUtil.getTimeForint((int)currentTime));
						tv_totalTime.setText(TimeUtil.getTimeForint(duration * 1000));

						preTime = currentTime;
					}

					// Rescheduling happens only while both the engine and its streamer exist; once
					// either is null the ticking stops until the task is posted again.
					mHandler.postDelayed(this, 1000);		// 每秒钟走一次
				}
			}
		}
	};

private Runnable blessAniPostProcessor = new Runnable()
{
	@Override
	public void run()
	{
		try
		{
			// The running flag is cleared before showBlessAnimation is called, so the next round
			// can start; with no bless data the strip is hidden instead.
			blessIsRunning = false;
			if (titleViewAnimation != null)
			{
				titleViewAnimation.cancel();
			}			

			if (LhbApplication.getInstance().getAllBlessArray() == null)
			{
				ll_bless.setVisibility(View.GONE);
			} 
			else
			{
				showBlessAnimation();
			}
		}
		catch(Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}
};

	private Handler mHelicopterHandler = new Handler();
    private boolean isInterupt = false;
    private int currentIndex = 0;
    private Object lock = new Object();

}
