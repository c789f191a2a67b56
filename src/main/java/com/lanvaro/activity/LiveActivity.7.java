package com.lanvaro.activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.AsyncHttpRequest;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ParseMsgUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LiveActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory
{

	/**
	 * Static, so it applies to every instance of this screen.
	 */
	public static boolean isDelegateDJ = false;

	private static String[] moreActions = null;

	private EditText et_comment;
	
	private RelativeLayout rl_comment_bar;
	
	/**
	 * Counted in Chinese characters; the byte limit is twice this.
	 */
	private int msgLengthLimit = 30;

	private InputMethodManager imm;

	private ImageView iv_playBgMusic;

	private HorizontalScrollView ll_bless;

	private TextView tv_bless;

	private TranslateAnimation titleViewAnimation;

	private ImageView iv_volume;

	private GridView emotion_view;

	private View rl_helicopter;

	private ImageView iv_helicopter;

	private ImageView iv_light;

	private TextView tv_helicopterNick;

	private RadioInfo radio;// 直播的数据信息

	private String[] moreActionB = new String[] { "退出直播", "分享给大家", "设置密码" };

	private int radioId;

	private boolean blessIsRunning;

	private ImageView iv_menu;

	private PopupWindow popMenu;

	private int x = 0, y = 0;

	Runnable mUpdateVolumeTimer = new Runnable()
	{
		public void run()
		{
			updateVolumeView();
		}
	};

	private ImageView iv_helicopterRoad;

	private boolean isHelicopterRunning;

	private Handler mHelicopterHandler = new Handler();
		
	/**
	 * Polls the mic level while the live engine is recording; each call reschedules itself, so the
	 * loop ends by itself once recording stops or the engine is gone.
	 */
	private void updateVolumeView()
	{
		try
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null)
			{
				IAudioMixer mixer = liveEng.getLiveMixer();
				boolean recording = mixer.isReocrding();

				if (recording)
				{

					int vValue = mixer.getMICVolume();
					// Only the upper bound is clamped: with 5 entries in MIC_VOLUME, a reading of
					// 7 shows the icon at index 4.
					if (vValue >= LhbConstant.MIC_VOLUME.length)
					{
						vValue = LhbConstant.MIC_VOLUME.length - 1;
					}
					iv_volume.setImageResource(LhbConstant.MIC_VOLUME[vValue]);

					// Re-posts every 250 ms only while recording; the other branches show the
					// not-started icon and stop the loop.
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
				}
				else
				{
					iv_volume.setImageResource(R.drawable.mic_notstart);
				}
			}
			else
			{
				iv_volume.setImageResource(R.drawable.mic_notstart);
			}

		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
		catch (OutOfMemoryError e)
		{
			// After an OutOfMemoryError a collection is requested and the poll is not rescheduled.
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void doLiveComment()
	{
		try
		{
			final String content = et_comment.getText().toString().trim();
			if (content != null && content.length() > 0)
			{
				if(ParseMsgUtil.isEmotionOverFlow(content))
				{
					Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT).show();	
				}
				else if (content.getBytes("gbk").length > msgLengthLimit * 2)
				{
					Toast.makeText(getApplicationContext(), "文字不能超过" + msgLengthLimit + "个汉字或" + msgLengthLimit * 2 + "个英文字符，请重新输入", Toast.LENGTH_SHORT).show();
				}
				else
				{
					hideLiveCommentBar();
					LhbApplication.getInstance().setSendingContent(null);
					// Sending runs off the UI thread. The text goes to the engine only while
					// living, but the local comment entry is added either way.
					new Thread()
					{
						public void run()
						{
							try
							{
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
							}
							catch (Exception e)
							{
								LogUtil.d(getClass().getName(), "", e);
							}

							if (LhbApplication.getInstance().isLiving())
							{
								try
								{
									LhbApplication.getInstance().getLiveEngine().sendText(content);
								}
								catch (Exception e)
								{
									LogUtil.d(getClass().getName(), "", e);
								}
								LhbApplication.getInstance().getDatabaseInterface().addSetting("lastLiveComentTime", System.currentTimeMillis());
							}
							LiveUser liveUser = new LiveUser();
							User user = LhbApplication.getInstance().getUser_2();
							liveUser.setNick(user.getNickName());
							liveUser.setUserId(user.getUserId());
							liveUser.setPortraitUrl(user.getImage());
							liveUser.setSex(user.getSex());
							// The equipment id must fit in a short (-32768..32767), or
							// Short.valueOf throws.
							liveUser.setPropId(Short.valueOf(user.getEquipmentId() + ""));
							if (LhbApplication.getInstance().isLiving())
							{
								liveUser.setLiveId(LhbApplication.getInstance().getLiveEngine().getLiveId());
							}
							LhbApplication.getInstance().addLiveCommentData(System.currentTimeMillis(), content, liveUser, true, (byte) 0);
						}
					}.start();
				}
			}
			else
				Toast.makeText(getApplicationContext(), "评论的内容不能为空", Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

	class AvatarClickListener implements View.OnClickListener
	{
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map)
		{
			this.map = map;
		}

		public void onClick(View v)
		{
			try
			{
				Intent intent = new Intent();
				// The id may be the literal string "null", not just null; both fall back to user
				// id "1".
				if (map.get("commentuserid") != null && !map.get("commentuserid").equals("null"))
				{
					intent.putExtra("userId", "" + map.get("commentuserid"));
				}
				else
				{
					intent.putExtra("userId", "1");
				}
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			}
			catch (Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	class AvatarLongClickListener implements View.OnLongClickListener
	{
		private HashMap<String, Object> map;

		public AvatarLongClickListener(HashMap<String, Object> map)
		{
			this.map = map;
		}

		@Override
		public boolean onLongClick(View v)
		{
			boolean consummed = false;
			String nick = (String) map.get("nickname");
			// The map must hold a Short under "liveId"; the cast and unboxing fail on any other
			// value or on null.
			short liveId = (Short) map.get("liveId");
			// The long press is consumed only while this user is DJ-living; otherwise it falls
			// through to normal handling.
			if (LhbApplication.getInstance().isDJLiving())
			{
				checkKickOut(nick, liveId);
				consummed = true;
			}
			return consummed;
		}
	}

	private void hideLiveCommentBar()
	{
		try
		{
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);

			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public void startDryCar()
	{
		try
		{
			int propId = LhbApplication.getInstance().getUser_2().getEquipmentId();
			int userId = LhbApplication.getInstance().getUserId();
			Equipment eq = LhbApplication.getInstance().getUserApi().queryEquipmentById(propId + "", userId);
			if (eq != null)
			{
				dryCar(eq.getId(), eq.getImage(), LhbApplication.getInstance().getUser_2().getNickName());
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void doInvitation(String pwd)// 广播邀请
	{
		try
		{
			String content = "我正在主持直播，邀请你参与！";
			if (pwd != null && pwd.length() > 0)
			{
				content = "我正在主持直播，邀请你参与！直播频道密码为：" + pwd;
			}
			StringBuilder sb = new StringBuilder();
			// Fields are joined with "_~-" in a fixed order that the receiver splits by position.
			// Text fields are URL-encoded so they cannot contain the separator.
			sb.append(radio.getRadioId()).append("_~-").append(URLEncoder.encode(radio.getTitle())).append("_~-").append(URLEncoder.encode(radio.getCreatorName())).append("_~-").append(URLEncoder.encode(content))
					.append("_~-").append(LhbApplication.getInstance().getUserId()).append("_~-").append(URLEncoder.encode(LhbApplication.getInstance().getNickName()));
			sb.append("_~-").append(radioId);
			sb.append("_~-").append(URLEncoder.encode(radio.getBigImageUrl()));

			String param = "FromUserId=" + LhbApplication.getInstance().getUserId() + "&ToUserId=0" + "&Content=" + URLEncoder.encode(content) + "&MsgType=13" + "&Extended=" + sb.toString();

			handleSendingMessage(param);
			// moreActions is static, so after an invitation every instance uses the three-item
			// action list.
			moreActions = moreActionB;
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void handleSendingMessage(String param)
	{
		try
		{
			String url = "auth.do?cmd=sentMessage&" + param;
			AsyncHttpRequest.get(url, null, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(String arg0)
				{

				}

				@Override
				public void onFailure(Throwable arg0, String arg1)
				{
					super.onFailure(arg0, arg1);
				}
			});
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void setLivingState()
	{
		try
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null)
			{
				IAudioMixer mixer = liveEng.getLiveMixer();
				if (mixer != null)
				{
					if (mixer.isPlaying())
					{
						// 背景音乐按钮由暂停变为播放
						iv_playBgMusic.setImageResource(R.drawable.ic_live_pause_normal);
					}
					else
					{
						// 背景音乐按钮由播放变为暂停
						iv_playBgMusic.setImageResource(R.drawable.live_start_play);
					}

					if (mixer.isReocrding())
					{
						iv_volume.setImageResource(LhbConstant.MIC_VOLUME[0]);
					}
					else
					{
						iv_volume.setImageResource(R.drawable.mic_notstart);
					}

					mHandler.postDelayed(mUpdateTimeTask, 200);
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	private void resumeLiveComment()
	{
		try
		{
			final HashMap<String, Object>[] list = LiveUtil.getLiveDatas();
			if (list != null)
			{
				// Up to 30 entries are processed on the calling thread, and larger batches on a
				// new thread. Both paths go through the synchronized method, which posts the
				// display step to mHandler.
				if (list.length <= 30)
				{
					putLiveCommentAndShow(list);
				}
				else
				{
					new Thread()
					{
						public void run()
						{
							putLiveCommentAndShow(list);
						}
					}.start();
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private synchronized void putLiveCommentAndShow(HashMap<String, Object>[] list)
	{
		try
		{
			for (int i = 0; i < list.length; i++)
			{
				HashMap<String, Object> map = list[i];
				if (map != null)
				{
					String nick = (String) map.get("nickname");
					String userId = map.get("commentuserid") + "";
					// While delegating as DJ, avatars get no long-press kick action.
					if(!isDelegateDJ)
					{
						map.put("AvatarLongClickListener", new AvatarLongClickListener(map));
					}
					map.put("iv_avatar", new AvatarClickListener(map));
					map.put("ll_comment", new ShowCommentListener(userId, nick));

					// Recreated if null so that add below never fails; the list is synchronized
					// because background threads add to it.
					if (commentData == null)
					{
						commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
					}
					commentData.add(map);
				}
			}
			mHandler.post(showLiveComment);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	protected void onResume()
	{
		try
		{
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null)
			{
				RadioInfo rinfo = liveEng.getDJLivingRadio();
				// Live state is restored only when the engine's DJ radio is the one this screen
				// shows.
				if (rinfo.getRadioId() == radio.getRadioId())
				{
					liveEng.liveComeToFront();
					setLivingState();
					showBlessAnimation();
				}
			}
			// A live status of 0 switches the screen to player mode.
			if (LhbApplication.getInstance().getLiveStatus() == 0)
				switch2Player(false, (short) 0, "", "", 0);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}

		// Reached whether or not the block above threw, because its exceptions are caught.
		super.onResume();
	}

	protected void onPause()
	{
		hidePopupMenu();
		super.onPause();
	}

	private void showPopupMenu()
	{
		try
		{
			startMenuAnimation();

			popMenu.showAtLocation(iv_menu, Gravity.BOTTOM | Gravity.RIGHT, x, y);

		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void hidePopupMenu()
	{
		try
		{
			if (popMenu != null && popMenu.isShowing())
			{
				popMenu.dismiss();
				// The menu animation runs both on show and after a dismiss.
				startMenuAnimation();
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	protected void onStop()
	{
		stopBlessAnimation();
		stopCarRunning();
		super.onStop();
	}

	public void stopBlessAnimation()
	{
		try
		{
			blessIsRunning = false;
			if (titleViewAnimation != null)
			{
				titleViewAnimation.cancel();
			}
			if (ll_bless != null)
			{
				ll_bless.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public synchronized void showBlessAnimation()
	{
		try
		{
			// Together with synchronized, this keeps one bless scroll at a time. The flag is set
			// only once there is text to show, and cleared by stopBlessAnimation or on failure.
			if (blessIsRunning)// 正在播放祝福动画
			{
				return;
			}

			if (!ApplicationUtil.isCurrentActivity(LiveActivity.class.getName()))
			{
				return;
			}

			if (ll_bless == null)
			{
				ll_bless = (HorizontalScrollView) findViewById(R.id.ll_bless);
			}
			
			ArrayList<String> blessArray = LhbApplication.getInstance().getAllBlessArrayAndClear();

			if (blessArray != null && blessArray.size() != 0)
			{
			}
			else
			{
				ll_bless.setVisibility(View.GONE);
				return;
			}

			blessIsRunning = true;
			
			final int width = LhbApplication.getInstance().getDisplayWidth();
			
			if (tv_bless == null)
			{
				tv_bless = (TextView) findViewById(R.id.tv_bless);
			}
			ll_bless.setVisibility(View.VISIBLE);
			
			StringBuilder sb = new StringBuilder();
			int loop = blessArray.size()-1;
			for (int i = 0; i <= loop; i++)
			{
				sb.append(blessArray.get(i));
				if (i < loop)
					sb.append("\u3000\u3000\u3000\u3000\u3000");
			}

			tv_bless.setText(sb.toString());
			
			// An unspecified measure gives the text's full one-line width, which the duration
			// depends on.
			tv_bless.measure(0, 0);
			final int blessWidth = tv_bless.getMeasuredWidth();
			int duration = 0;
			// Duration is a per-pixel factor times the travel distance. Example: width 720 and
			// blessWidth 1500 give 13 × 2220 = 28860 ms. A width of exactly 600 uses 20, and
			// exactly 1000 uses 13.
			if(width > 1000)
			{
				duration = 8 * (blessWidth + width);
			}
			else if(width > 600)
			{
				duration = 13 * (blessWidth + width);
			}
			else if(width < 300)
			{
				duration = 26 * (blessWidth + width);
			}
			else
			{
				duration = 20 * (blessWidth + width);
			}

			// Starts just past the right edge and ends when the text's right end leaves the left
			// edge, so travel is width + blessWidth.
			titleViewAnimation = new TranslateAnimation(width, -blessWidth, 0, 0);
			titleViewAnimation.setFillAfter(false);
			titleViewAnimation.setDuration(duration);
			tv_bless.startAnimation(titleViewAnimation);
			
			// Clears any earlier pending post-processor so only one fires per scroll.
			mHandler.removeCallbacks(blessAniPostProcessor);
			mHandler.postDelayed(blessAniPostProcessor, duration);

		}
		catch (Exception e)
		{
			blessIsRunning = false;
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void dryHelicopter(final String image, final String nick, final int animId, final boolean displayRoad)
	{
		// Only one helicopter runs at a time; stopHelicopterRunning clears the flag in finally.
		if (!isHelicopterRunning)
		{
			isHelicopterRunning = true;
			if (iv_helicopter == null)
			{
				iv_helicopter = (ImageView) findViewById(R.id.iv_helicopter);
			}
			if (iv_light == null)
			{
				iv_light = (ImageView) findViewById(R.id.iv_light);
			}
			if (rl_helicopter == null)
			{
				rl_helicopter = findViewById(R.id.rl_helicopter);
			}
			if (tv_helicopterNick == null)
			{
				tv_helicopterNick = (TextView) findViewById(R.id.tv_helicopterNick);
			}
			if (iv_helicopterRoad == null)
			{
				iv_helicopterRoad = (ImageView) findViewById(R.id.iv_helicopterRoad);
			}
			new Thread()
			{
				public void run()
				{
					try
					{
						// The bitmap loads on a worker thread. View work is posted 100 ms later to
						// mHelicopterHandler, which was created with the activity.
						final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(image);

						mHelicopterHandler.postDelayed(new Runnable()
						{
							public void run()
							{
								try
								{
									// A failed load takes the stop path so the running flag is
									// reset.
									if (drawable == null)
									{
										stopHelicopterRunning();
									}
									else
									{
										iv_helicopter.setImageDrawable(drawable);
										iv_light.setImageDrawable(getResources().getDrawable(R.drawable.eq_light));
										if (displayRoad)
										{
											iv_helicopterRoad.setImageDrawable(getResources().getDrawable(R.drawable.railway));
										}
										else
										{
											iv_helicopterRoad.setVisibility(View.GONE);
										}
										rl_helicopter.setVisibility(View.VISIBLE);
										iv_helicopter.setVisibility(View.VISIBLE);
										iv_light.setVisibility(View.VISIBLE);
										if (iv_helicopter != null && iv_helicopter.getAnimation() != null)
										{
											iv_helicopter.clearAnimation();
										}
										AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(LiveActivity.this, animId);
										animationSet.setFillAfter(true);
										iv_helicopter.setAnimation(animationSet);

										animationSet.setAnimationListener(new Animation.AnimationListener()
										{
											public void onAnimationStart(Animation animation)
											{
											}

											public void onAnimationRepeat(Animation animation)
											{
											}

											public void onAnimationEnd(Animation animation)
											{
												mHandler.post(new Runnable()
												{
													public void run()
													{
														try
														{
															// Places the nick 20 px above the helicopter height,
															// measured up from the container's middle. Example:
															// container 400 and helicopter 120 give 200 − 120 −
															// 20 = 60. A result below 0 is clamped to 0.
															float y = (int) Math.round(rl_helicopter.getMeasuredHeight() * 0.5f);
															iv_helicopter.measure(0, 0);
															float helicopter_height = iv_helicopter.getMeasuredHeight();
															tv_helicopterNick.measure(0, 0);
															float tvFlighterHeight = tv_helicopterNick.getMeasuredHeight();
															if (y - helicopter_height - 20.0f < 0)
																y = 0;
															else
																y = y - helicopter_height - 20.0f;
															tv_helicopterNick.setY(y);
															tv_helicopterNick.invalidate();

															tv_helicopterNick.setText(nick);
															tv_helicopterNick.setVisibility(View.VISIBLE);
														}
														catch (Exception e)
														{
															LogUtil.d(getClass().getName(), "", e);
														}
														catch (NoSuchMethodError e)
														{
															LogUtil.d(getClass().getName(), "", e);
														}
													}
												});
											}
										});
										animationSet.start();

										// Hidden after 5000 ms whatever the animation's own
										// length.
										mHandler.postDelayed(new Runnable()
										{
											public void run()
											{
												stopHelicopterRunning();
											}
										}, 5000);
									}
								}
								catch (Exception e)
								{
									LogUtil.d(getClass().getName(), "", e);
								}
								catch (OutOfMemoryError e)
								{
									System.gc();
									LogUtil.d(getClass().getName(), "", e);
								}

							}
						}, 100);
					}
					catch (OutOfMemoryError e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}

				}
			}.start();
		}
	}

	public void stopHelicopterRunning()
	{
		try
		{
			if (iv_helicopter != null && iv_helicopter.getAnimation() != null)
			{
				iv_helicopter.clearAnimation();
			}
			if (iv_helicopter.getDrawable() != null)
			{
				// Detaching the callback stops the drawable from keeping a reference to the view.
				iv_helicopter.getDrawable().setCallback(null);
				iv_helicopter.setBackgroundDrawable(null);
			}
			if (iv_light.getDrawable() != null)
			{
				iv_light.getDrawable().setCallback(null);
				iv_light.setBackgroundDrawable(null);
			}
			if (tv_helicopterNick != null)
			{
				tv_helicopterNick.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// In finally so a failure during cleanup still allows the next helicopter and still
			// hides the views.
			isHelicopterRunning = false;
			if (iv_helicopter != null)
				iv_helicopter.setVisibility(View.GONE);
			if (iv_light != null)
				iv_light.setVisibility(View.GONE);
			if (rl_helicopter != null)
				rl_helicopter.setVisibility(View.GONE);
		}
	}
}
