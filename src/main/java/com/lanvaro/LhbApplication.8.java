package com.lanvaro;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Toast;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.component.IHeadsetStateListener;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.Account;
import com.lanvaro.model.GiftInfo;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.Message;
import com.lanvaro.model.MyTast;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.QueryGiftInfoAndShowThread;
import com.lanvaro.util.QueryLiveUserThread;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.TimeUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LhbApplication extends Application {
	private MessageParser mParser;
	private boolean shouldLogin;
	// 处理直播放间消息
	private final Intent addCommentIntent = new Intent("addLiveCommentData");
	private String sendingContent = null;
	private ILiveEngine liveClient = null;
	// 花屏直播间头像点击事件
	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				// Starting an activity from the Application context requires NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A missing UserId key becomes the string "null" through concatenation.
				intent.putExtra("userId", map.get("UserId") + "");
				intent.setClass(LhbApplication.getInstance(),
						PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}

	}

	/**
	 * 登录后的工作
	 * 
	 * @param user
	 * @param otherCountId
	 * @param otherCountType
	 */
	public void afterLogin(User user, String otherCountId, String otherCountType) {
		shouldLogin = false;
		// Any exception skips every step after it. If setUser throws, for example, none of the
		// refresh broadcasts are sent.
		try {
			// This is read before setUser, so the weibo broadcast carries the id of the user who
			// was logged in before this login.
			int berforeLoginUserId = getUserId();

			getInstance().setSessionId("");
			// 设置社区的第三方帐号信息
			getInstance().getDatabaseInterface().addSetting("otherCountId",
					otherCountId);
			getInstance().getDatabaseInterface().addSetting("otherCountType",
					otherCountType);
			getInstance().setPersonalRadioList(null); // 将"我听"重置

			// 加载必须的个人基本信息，保存为全局变量
			user.setOtherCountType(otherCountType);
			getInstance().setUser(user);

			LogUtil.d("berforeLoginUserId", berforeLoginUserId + "");
			LogUtil.d("userId", user.getUserId() + "");
			// 通知绑定微博的相关Activity刷新weibo帐号信息
			Intent refreshWeiboIntent = new Intent("weibo_count");
			refreshWeiboIntent.putExtra("loginUserId", berforeLoginUserId);
			sendBroadcast(refreshWeiboIntent);
			// 通知消息的相关Activity刷新消息
			sendBroadcast(new Intent("refresh_message"));
			// 通知动态的相关Activity刷新
			sendBroadcast(new Intent("refresh_dynamic_action"));
			// 重置消息总数
			int messageCount = getDatabaseInterface()
					.countAllUnReadedMessage();
			getInstance().setUnReadMessageCount(messageCount);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 是否下载大图片
	 * 
	 * @return
	 */
	public boolean isDownloadBigImage() {
		boolean isDownloadImage = false;

		// 网络状态为1，且“自动下载图片”设置打开——才下载大图片
		if (getNetworkStatus() == 1) {
			isDownloadImage = getDatabaseInterface()
					.queryBooleanSetting("auto_download_image_setting");
		}

		return isDownloadImage;
	}

	/**
	 * 转换距离
	 * 
	 * @param distance
	 * @param unkownLocation
	 * @return
	 */
	public String formatdDistance(int distance, boolean unkownLocation) {
		String formatdDistance = "";
		try {
			if (distance < 0) { // 未获取当前位置
				formatdDistance = "?km";
			} else {
				// Any value from 0 to 999 shows "<1km", even when the location flag is set.
				if (distance < 1000) { // 与我距离<1km
					formatdDistance = "<1km";
				} else if (distance == 2000000000 && unkownLocation) { // 对方位置保密
					formatdDistance = "位置保密";
				} else if (distance == 2000000000 && !unkownLocation) { // 未获取对方位置
					formatdDistance = "?km";
				} else if (distance >= 1000000000) { // 异常超大值，计算有问题
					formatdDistance = "?km";
				} else if (distance >= 10000000) { // 与我距离>9999km
					formatdDistance = ">9999km";
				} else {
					// Integer division truncates: 12345 gives "12km", 1999 gives "1km", and
					// 9999999 gives "9999km", the largest value shown as a number.
					formatdDistance = distance / 1000 + "km"; // 与我距离为当前显示的距离值
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			formatdDistance = "?km";
		}
		return formatdDistance;
	}

	private ArrayList<Account> accountList; // 帐号记录

	/**
	 * 帐号记录
	 * 
	 * @return
	 */
	public ArrayList<Account> getAccountList() {
		return accountList;
	}

	/**
	 * 帐号记录
	 * 
	 * @param accountList
	 */
	public void setAccountList(ArrayList<Account> accountList) {
		this.accountList = accountList;
	}

	private ArrayList<HotRadio> hotRadioMenu; // 热门电台列表

	/**
	 * 热门电台列表
	 */
	public ArrayList<HotRadio> getHotRadioMenu() {
		return hotRadioMenu;
	}

	/**
	 * 热门电台列表
	 */
	public void setHotRadioMenu(ArrayList<HotRadio> hotRadioMenu) {
		this.hotRadioMenu = hotRadioMenu;
	}

	private ArrayList<MyTast> myTastList; // 个人偏好标签列表

	/**
	 * 个人偏好标签列表
	 */
	public ArrayList<MyTast> getMyTastList() {
		return myTastList;
	}

	/**
	 * 个人偏好标签列表
	 * 
	 * @param myTastList
	 */
	public void setMyTastList(ArrayList<MyTast> myTastList) {
		this.myTastList = myTastList;
	}

	private int navigationKey; // 标识广播处理的目标类

	/**
	 * 应用内导航标识Key
	 * 
	 * @return
	 */
	public int getNavigationKey() {
		return navigationKey;
	}

	/**
	 * 应用内导航标识KEY
	 * 
	 * @param navigationKey
	 */
	public void setNavigationKey(int navigationKey) {
		this.navigationKey = navigationKey;
	}

	/**
	 * 可以向直播间放多少数量的音乐：初始30首，15级以上每高一级多5首，最高50首
	 * 
	 * @return
	 */
	public int getRadioAddMusicLimit() {
		int u_level = getInstance().getUser_2().getLevel();

		int addMusicCount = 30;

		// Levels up to 15 get 30. Level 16 gives 35, level 19 gives 50, and level 20 would give 55
		// but is capped at 50.
		if (u_level > 15) {
			u_level = u_level - 15;
			addMusicCount = addMusicCount + u_level * 5;
		}
		addMusicCount = addMusicCount > 50 ? 50 : addMusicCount;

		return addMusicCount;
	}

	private RadioInfo shareRadio;

	/**
	 * 要分享的直播间信息
	 * 
	 * @return
	 */
	public RadioInfo getShareRadio() {
		return shareRadio;
	}

	/**
	 * 要分享的直播间信息
	 * 
	 * @param shareRadio
	 */
	public void setShareRadio(RadioInfo shareRadio) {
		this.shareRadio = shareRadio;
	}

	private PlayListItem shareItem;

	/**
	 * 要分享的音乐信息
	 * 
	 * @return
	 */
	public PlayListItem getShareItem() {
		return shareItem;
	}

	/**
	 * 要分享的音乐信息
	 * 
	 * @param shareItem
	 */
	public void setShareItem(PlayListItem shareItem) {
		this.shareItem = shareItem;
	}

	/**
	 * 重置分享内容
	 */
	public void setDaultShareState() {
		getInstance().setShareItem(null);
		getInstance().setShareRadio(null);
	}

	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;

	private void listenPhoneState() {
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				// Idle resumes only when a client with live info exists. Every other state,
				// including unknown ones, pauses a running live and still broadcasts
				// callstate_busy when not living.
				case TelephonyManager.CALL_STATE_IDLE:
					try {
						if (liveClient != null
								&& liveClient.getLiveInfo() != null) {
							liveClient.resumeLive();
						}
					} catch (Exception e) {

					}
					break;
				case TelephonyManager.CALL_STATE_RINGING: // 来电自动暂停直播
				case TelephonyManager.CALL_STATE_OFFHOOK: // 去电自动暂停直播
				default:
					if (isLiving()) {
						try {
							liveClient.pauseLive();
						} catch (Exception e) {

						}
					}
					sendBroadcast(new Intent("callstate_busy"));
					break;
				}
			}

		};
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	public String getSendingContent() {
		return sendingContent;
	}

	public void setSendingContent(String sendingContent) {
		this.sendingContent = sendingContent;
	}

	/**
	 * 欢迎新加入用户
	 */
	private void sayWelcomeToNewer() {
		try {
			if (getInstance().isLiving()) {
				getInstance().getDatabaseInterface().addSetting(
						"startLiveTime", System.currentTimeMillis()); // 更新开始直播的时间

				// The start time is updated for every live session, but only non-DJ participants
				// get a welcome line.
				if (!getInstance().isDJLiving()) {
					String content = "欢迎 " + getInstance().getUser_2().getNickName()
							+ " 加入直播";
					short liveId = getInstance().getLiveEngine().getLiveId();

					LiveUser newPartner = new LiveUser();
					User user = getInstance().getUser_2();
					newPartner.setNick(user.getNickName());
					newPartner.setUserId(user.getUserId());
					newPartner.setPortraitUrl(user.getImage());
					newPartner.setSex(user.getSex());
					newPartner.setLiveId(liveId);
					// With equipment, the welcome goes through setEquimentAnim with empty text
					// instead of the chat line built above.
					if(user.getEquipmentId() > 0){
						// Ids above 32767 make parseShort throw; the outer catch then logs it and
						// no welcome is added.
						newPartner.setPropId(Short.parseShort( user.getEquipmentId() + ""));
						setEquimentAnim(newPartner, "");
					} else {
						getInstance().addLiveCommentData(
								System.currentTimeMillis(), content, newPartner,
								false, (byte) 1);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 拿麦确认dialog
	 */
	private Dialog micGrantDialog;

	public void dissmissMicGrantDialog() {
		try {
			if (micGrantDialog != null && micGrantDialog.isShowing()) {
				micGrantDialog.dismiss();
			}
			// The mic is declined even when no dialog is showing.
			getInstance().getLiveEngine().aceeptMic(false);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 获取麦確認对话框
	 */
	private void showMicGrantDialog() {
		// Any earlier dialog is closed first so micGrantDialog holds only one dialog. Errors here
		// are ignored so the new dialog can still be shown.
		try {
			if (micGrantDialog != null && micGrantDialog.isShowing()) {
				micGrantDialog.dismiss();
			}
		} catch (Exception e) {
		}
		try {
			if (isLiving()) {
				// The dialog is built on the current activity because an Application context
				// cannot host a normal dialog window.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ScreenManager.getScreenManager().getCurrentActivity());
				builder.setMessage("DJ要把直播的麦交给你，接受吗？\n"
						+ "拿麦时请戴耳机，并调低手机音量");
				// Not cancelable, so the user must press accept or decline and the engine always
				// gets an answer.
				builder.setCancelable(false);
				builder.setPositiveButton("接受",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Intent newMicIntent = new Intent();
									newMicIntent.putExtra(
											"radioId",
											getInstance().getLiveEngine()
													.getDJLivingRadio()
													.getRadioId() + "");
									newMicIntent
											.setClass(
													ScreenManager
															.getScreenManager()
															.getCurrentActivity(),
													LhbPlayerActivity.class);
									ScreenManager.getScreenManager()
											.getCurrentActivity()
											.startActivity(newMicIntent);

									// The acceptance is sent 3000 ms after the player activity is
									// started. If that call throws, only a toast is shown.
									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											try {
												getInstance().getLiveEngine()
														.aceeptMic(true);
											} catch (Exception e) {
												Toast.makeText(
														ScreenManager
																.getScreenManager()
																.getCurrentActivity(),
														"拿麦失败，请稍候再试",
														Toast.LENGTH_SHORT).show();
											}
										}
									}, 3000);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
									Toast.makeText(
											ScreenManager.getScreenManager()
													.getCurrentActivity(),
											"拿麦失败，请稍候再试",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									getInstance().getLiveEngine().aceeptMic(
											false);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
									Toast.makeText(
											ScreenManager.getScreenManager()
													.getCurrentActivity(),
											"求麦失败，请稍候再试",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				micGrantDialog = builder.show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 添加直播间聊天数据并广播
	 * 
	 * @param logTimestamp
	 * @param content
	 * @param liveUser
	 * @param sendComment
	 * @param msgType
	 */
	public synchronized void addLiveCommentData(long logTimestamp,
			String content, LiveUser liveUser, boolean sendComment,
			byte msgType) {
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The id is the current time in milliseconds, so two comments added in the same
			// millisecond share an id.
			map.put("msgId", System.currentTimeMillis() + "");
			// 解析发送内容
			map.put("text", content);
			if (liveUser != null) {
				map.put("commentuserid", liveUser.getUserId());
				map.put("nickname", liveUser.getNick());
				map.put("liveId", liveUser.getLiveId());
				// Sex 0 maps to the male icon; every other value maps to the female icon.
				if (0 == liveUser.getSex()) {
					map.put("Sex", R.drawable.male);
				} else {
					map.put("Sex", R.drawable.female);
				}
				map.put("headportrait", liveUser.getPortraitUrl());

				if (liveUser.getPropId() != 0) {
					map.put("propId", liveUser.getPropId());// 获得道具id
				}

				// -----------获得道具图片-----------//
				String propimg = null;
				if (liveUser.getPropId() != 0) {
					propimg = EquipmentMgr.getInstance().getProbUrl(
							liveUser.getPropId());
					if (propimg != null && propimg.length() > 0) {
						map.put("propImg", propimg);
					} else {
						map.put("propImg", "gone");
					}
				} else {
					map.put("propImg", "gone");
				}
			} else {
				map.put("propImg", "gone");
				map.put("Sex", "gone");
			}
			map.put("commentusersex", "gone");
			map.put("online", "gone");

			String formatContent = mParser.parseEmotion(content); // 解析表情组件

			// Type 1 hides the nickname and colours the line brown when the prop id is above 1000,
			// otherwise blue. Type 4 uses a fixed portrait and orange. Types 2 and 3 keep the
			// nickname and use orange. Any other type keeps the nickname with no extra colour.
			if (msgType == 1) {
				map.put("commentusernickname", "[visibility:]gone"); // 隐藏用户昵称
				CharSequence cs = mParser.parseHtmlMessage(formatContent);
				SpannableStringBuilder ss = new SpannableStringBuilder(cs);
				
				//标记VIP用户发言的颜色
				if(liveUser.getPropId() > 1000){
					ss.setSpan(LhbConstant.BROWN_SPAN, 0, cs.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					ss.setSpan(LhbConstant.BLUE_SPAN, 0, cs.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				map.put("Content", ss);				
			} else if (msgType == 4) {
				map.put("headportrait",
						"http://203.0.113.10/upfile/portrait/4/60/small_pt_1_0_0_0_1373443520221.jpg");
				map.put("commentusernickname", "[visibility:]gone");
				CharSequence cs = mParser.parseHtmlMessage(formatContent);
				SpannableStringBuilder ss = new SpannableStringBuilder(cs);
				ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				map.put("Content", ss);
			} else {
				map.put("commentusernickname",
						mParser.parseHtmlMessage(liveUser.getNick()));
				if (msgType == 2 || // 礼物及鲜花样式
						msgType == 3) {
					CharSequence cs = mParser.parseHtmlMessage(formatContent);
					SpannableStringBuilder ss = new SpannableStringBuilder(cs);
					ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					map.put("Content", ss);
				} else {
					map.put("Content", mParser.parseHtmlMessage(formatContent));
				}
			}

			// A timestamp of 0 means "now"; any other value is used as given.
			long sendTime = 0 == logTimestamp ? System.currentTimeMillis()
					: logTimestamp;
			map.put("createtime", TimeUtil.parseLiveTime(sendTime));

			// One Intent is reused for every comment, so each call overwrites the previous extras;
			// the method is synchronized so one thread's extras cannot be sent with another
			// thread's content.
			addCommentIntent.putExtra("map", map);
			addCommentIntent.putExtra("sendComment", sendComment);
			addCommentIntent.putExtra("msgType", msgType);
			sendBroadcast(addCommentIntent);

			LiveUtil.addLiveData(map);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private Map<String, Object> giftMap; // 可接收礼物数据

	/**
	 * 礼物信息
	 * 
	 * @return
	 */
	public Map<String, Object> getGiftMap() {
		// Created lazily as a synchronized map; its keys are gift ids as strings.
		if (null == giftMap) {
			giftMap = Collections
					.synchronizedMap(new HashMap<String, Object>());
		}

		return giftMap;
	}

	/**
	 * 送出礼物后在聊天框里面显示
	 * 
	 * @param giftId
	 */
	private void handleGiftResult(short giftId) {
		// Stays 0 when not living, so the comment carries live id 0.
		short liveId = 0;
		try {
			if (isLiving()) {
				liveId = getInstance().getLiveEngine().getLiveId();
			}

			LiveUser newPartner = new LiveUser();
			User user = getInstance().getUser_2();
			newPartner.setNick(user.getNickName());
			newPartner.setLiveId(liveId);
			newPartner.setUserId(user.getUserId());
			newPartner.setPortraitUrl(user.getImage());
			newPartner.setSex(user.getSex());

			// Gift names are keyed by the id as a string. An id missing from the map gives the
			// text "null" in the comment.
			String giftName = (String) getGiftMap().get(giftId + "");
			String content = "送了《" + giftName + "》[礼物]";

			addLiveCommentData(System.currentTimeMillis(), content, newPartner,
					true, (byte) 2);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 送出的鲜花：聊天框里面显示
	 */
	private void handleFlowerResult() {
		try {
			String content = "送了一朵鲜花[玫瑰]";

			LiveUser newPartner = new LiveUser();
			newPartner.setNick(getInstance().getUser_2().getNickName());
			newPartner.setUserId(getInstance().getUserId());
			newPartner.setPortraitUrl(getInstance().getUser_2().getImage());
			newPartner.setSex(getInstance().getUser_2().getSex());
			if (isLiving()) {
				newPartner.setLiveId(getInstance().getLiveEngine().getLiveId());
			}

			// Passing 0 makes addLiveCommentData stamp the comment with the current time.
			addLiveCommentData(0, content, newPartner, true,
					(byte) 3);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 处理接收的消息
	 * 
	 * @param timestamp
	 * @param content
	 * @param liveId
	 * @param liveUser
	 * @param type
	 */
	private void handleReceivedMessage(final long timestamp,
			final String content, final short liveId, final LiveUser liveUser,
			final byte type) {
		try {
			// Posting to mHandler makes addLiveCommentData run on the handler's thread. A message
			// without a known sender is looked up by a query thread, and only while living.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						if (liveUser != null) {
							addLiveCommentData(timestamp, content, liveUser,
									false, type);
						} else {
							if (isLiving()) { // 直播才会有聊天信息
								QueryLiveUserThread qt = new QueryLiveUserThread(
										liveId,
										getLiveEngine().getLiveInfo()
												.getRadioId(), content, type,
										mHandler);
								qt.start();
							}
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}

			});
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 获得到礼物
	 * 
	 * @param giftId
	 * @param fromLiveId
	 * @param fromUser
	 */
	private void handleGotGift(final short giftId, final short fromLiveId,
			final LiveUser fromUser) {
		// Gifts that arrive while not living are dropped without being posted.
		if (isLiving()) { // 直播才会有礼物
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// 查询大图片及动画资源
						QueryGiftInfoAndShowThread qgt = new QueryGiftInfoAndShowThread(
								giftId, fromLiveId, fromUser, getLiveEngine()
										.getLiveInfo().getRadioId(),
								getInstance(), mHandler);
						qgt.start();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}

			});
		}
	}

	/**
	 * 添加到礼物列表的最前面
	 * 
	 * @param logTimestamp
	 * @param liveUser
	 * @param gift
	 */
	public synchronized void addLiveGiftData(long logTimestamp,
			LiveUser liveUser, GiftInfo gift) {
		// Nothing is added when either the gift or the user is null.
		if (gift != null && liveUser != null) {
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("GiftId", gift.getGiftId());
				map.put("GiftName", gift.getGiftName());
				map.put("Price", gift.getPrice());
				map.put("AwardScore", "TA获" + gift.getAwardScore() + "嗨币");
				map.put("Description", gift.getDescription());
				map.put("BigImg", gift.getBigImg());
				map.put("SmallImg", gift.getSmallImg());
				map.put("ivLedou", R.drawable.ic_ledou);

				map.put("UserId", liveUser.getUserId());
				map.put("NickName", liveUser.getNick());
				map.put("HeadPortrait", liveUser.getPortraitUrl());
				long sendTime = 0 == logTimestamp ? System.currentTimeMillis()
						: logTimestamp;
				map.put("SendTime", TimeUtil.parseLiveTime(sendTime));

				// The listener holds this same map, so clicking the avatar reads the UserId stored
				// just above.
				map.put("iv_avatar", new AvatarClickListener(map));

				// Inserted at index 0 so the newest gift is first in the list.
				getGiftList().add(0, map);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	private IHeadsetStateListener mHeadsetStateListener;

	public void setHeadsetStateListener(
			IHeadsetStateListener mHeadsetStateListener) {
		this.mHeadsetStateListener = mHeadsetStateListener;
	}

	public void handleSurpriseGiftNotice() {
		try {
			SimpleDateFormat inputDf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date sendDate = new Date();
			ArrayList<Message> messages = new ArrayList<Message>();

			Message message = new Message();
			message.setSender(1);
			message.setSenderNick("平台小秘书");
			message.setReceiver(getInstance().getUserId());
			message.setReceiverNick(getInstance().getNickName());
			message.setContent("你刚才捡到的花是假的");
			message.setMsgType(0);
			message.setExtended("");
			message.setSenderSex(1 + "");
			// Formatted in the device's default time zone as yyyy-MM-dd HH:mm:ss.
			message.setSendTime(inputDf.format(sendDate));
			message.setSenderSignature("");
			message.setSenderHeadPortrait("");
			// The notice is stored locally as unread from sender 1; nothing is sent over the
			// network here.
			message.setRead(false);
			messages.add(message);

			getInstance().getDatabaseInterface().logYouLinReceivedMessage(
					messages);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private ArrayList<String> allBlessArray;

	public synchronized ArrayList<String> getAllBlessArray() {
		return allBlessArray;
	}

	public synchronized ArrayList<String> getAllBlessArrayAndClear() {
		// Reading and clearing under one lock hands each list out once. Later calls return null
		// until setAllBlessArray is called again.
		ArrayList<String> temp = allBlessArray;
		allBlessArray = null;
		return temp;
	}

	public synchronized void setAllBlessArray(ArrayList<String> allBlessArray) {
		this.allBlessArray = allBlessArray;
	}
}
