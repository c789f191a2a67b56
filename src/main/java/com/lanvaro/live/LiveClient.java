/*
 * Runs one client session over a connected UDP channel, with two threads sharing this object's
 * fields. This thread is started by startLive and connects in init. It then selects on the
 * channel, and in processMsg it passes audio and packet requests directly to packetMgr and queues
 * other messages; a response is queued only when pendingMgr holds its request. The queue thread
 * polls with an 80 ms timeout, runs countdowns and delayed actions kept as millisecond offsets
 * from openTime, and hands each message to a process method that acknowledges it, drops repeats
 * and updates state and delegates. Send methods stamp liveId, which StartLiveRes sets, and cleanup
 * zeroes workStat, which ends both loops.
 */
package com.lanvaro.live;

import android.os.Process;

import arch.messaging.IMessage;
import arch.messaging.IMsgSender;
import arch.messaging.IResponse;
import arch.messaging.PendingMsg;
import arch.messaging.udp.ConnectedUdpSender;

import com.lanvaro.LhbApplication;
import com.lanvaro.audio.LiveAudioStreamer;
import com.lanvaro.live.audio.LiveMixer;
import com.lanvaro.live.message.AttendNotice;
import com.lanvaro.live.message.AttendNoticeRes;
import com.lanvaro.live.message.AudioPacket;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.BetRockPKRes;
import com.lanvaro.live.message.CallReq;
import com.lanvaro.live.message.CallRes;
import com.lanvaro.live.message.ControlReq;
import com.lanvaro.live.message.ControlRes;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.message.EndRockPKRes;
import com.lanvaro.live.message.EndRockReq;
import com.lanvaro.live.message.EndRockRes;
import com.lanvaro.live.message.ExchangeMicReq;
import com.lanvaro.live.message.ExchangeMicRes;
import com.lanvaro.live.message.ExtTextMessage;
import com.lanvaro.live.message.ExtTextMessageRes;
import com.lanvaro.live.message.GiftReq;
import com.lanvaro.live.message.GiftRes;
import com.lanvaro.live.message.GiftResultNotice;
import com.lanvaro.live.message.GiftResultNoticeRes;
import com.lanvaro.live.message.KeepAliveReq;
import com.lanvaro.live.message.KeepAliveRes;
import com.lanvaro.live.message.LeaveNotice;
import com.lanvaro.live.message.LeaveNoticeRes;
import com.lanvaro.live.message.LiveStateReq;
import com.lanvaro.live.message.LiveStateRes;
import com.lanvaro.live.message.LiveUserNotice;
import com.lanvaro.live.message.LiveUserNoticeRes;
import com.lanvaro.live.message.MarriageReq;
import com.lanvaro.live.message.MarriageRes;
import com.lanvaro.live.message.PacketReq;
import com.lanvaro.live.message.QueryReq;
import com.lanvaro.live.message.QueryRes;
import com.lanvaro.live.message.ReportRockPKRes;
import com.lanvaro.live.message.ReportRockRes;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.RockPKRes;
import com.lanvaro.live.message.StartLiveReq;
import com.lanvaro.live.message.StartLiveRes;
import com.lanvaro.live.message.StartRockReq;
import com.lanvaro.live.message.StartRockRes;
import com.lanvaro.live.message.SyncMusicReq;
import com.lanvaro.live.message.SyncMusicRes;
import com.lanvaro.live.message.TextMessage;
import com.lanvaro.live.message.TextMessageRes;
import com.lanvaro.live.message.UserRockGiftReq;
import com.lanvaro.live.message.UserRockGiftRes;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.message.VoteRes;
import com.lanvaro.live.message.base.ExceptionMsg;
import com.lanvaro.live.message.base.NeedResRequest;
import com.lanvaro.live.message.base.NoNeedResRequest;
import com.lanvaro.live.model.CachedLiveUser;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.RockGift;
import com.lanvaro.live.model.RockPKReport;
import com.lanvaro.live.model.RockReport;
import com.lanvaro.live.model.RockResult;
import com.lanvaro.live.model.UserRockGiftInfo;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 直播的客户端引擎
 */
public class LiveClient extends Thread implements ILiveEngine, ILiveEngineCtrl {
	/** 协议版本 */
	private static final byte CURRENT_PROTOCOLLEVEL = 11;
	/**
	 * Passed to gameDelegate.gotRockPKStart. It is set true by sendRockPKReq() and by an
	 * ACTION_ATTEND RockPKReq addressed to this client, and set false by the broadcast, P2P and
	 * accept/reject PK sends.
	 */
	private boolean isAttendRockPK = false;

	/** 场景：主场景、摇起来、结束摇中、摇滚PK */
	public static final byte SCENE_MAIN = 1;
	public static final byte SCENE_ROCK = 2;
	public static final byte SCENE_ENDING_ROCK = 3;
	public static final byte SCENE_ROCKPK = 4;

	/** 就坐观众的数量 */
	private static final int RECENT_AUDIENCE_COUNT = 5;

	/** 该用户本次直播对应的liveId */
	private short liveId;
	/** 直播服务器分配的DJ 的liveId */
	private short djLiveId;
	/** 被传麦的用户的liveId */
	private short deleDjLiveId;
	/** 连线用户的liveId */
	private short lineLiveId;
	/** 离开时不通知界面 */
	private static final byte LEAVE_ABORT = 0;

	/**
	 * 记录升降的顺序：顺序未变 降序 升序 快升 快降
	 */
	private byte ORDER_FASTUP = 1;
	/**
	 * The ORDER_ bytes are what getRockPKOrderState returns and what processReportRockPKRes stores
	 * for each ranking slot in the RockPKReport it builds.
	 */
	private byte ORDER_UP = 2;
	private byte ORDER_FASTDOWN = 3;
	private byte ORDER_DOWN = 4;
	private byte ORDER_NOCHANGE = 5;
	/**
	 * 接收到的req, 用来判断重复
	 */
	private ConcurrentHashMap<Integer, Long> receivedReqMap = new ConcurrentHashMap<Integer, Long>();
	/** 从client获得的用户信息cache */
	private ConcurrentHashMap<Short, CachedLiveUser> liveUserMap = new ConcurrentHashMap<Short, CachedLiveUser>();
	/** 缓存的userId到用户信息的映射 */
	private ConcurrentHashMap<Integer, CachedLiveUser> userIdUserMap = new ConcurrentHashMap<Integer, CachedLiveUser>();
	/** 缓存的用户数量极限（触发清理） */
	private short cachUserCountSill = 500;
	/** 用户访问时间极限（超过该时间，将被清出缓存）秒 */
	private short cachUserTimeSill = 300;

	/** 本次直播的开始时间 */
	private long openTime;
	/** 是否已经暂停 */
	private boolean pause = false;
	/** 在线的用户数 */
	private int audienceCount;
	/** DJ的最大限制倒计时 */
	private int liveLimitSecs;
	/** 直播剩余的秒数 */
	private int leftSeconds;
	/**
	 * Set by startLive. A later startLive with a different radio id returns -1, so one client
	 * instance stays on the radio it first joined.
	 */
	private Live mLive;
	private ILiveDelegate liveDelegate;
	private IGameDelegate gameDelegate;
	/**
	 * Created by the first successful StartLiveRes. init() treats its presence as a restart: it
	 * resets it and resends StartLiveReq instead of opening a new channel.
	 */
	private ClientPacketMgr packetMgr;
	/**
	 * Rebuilt around the new channel by each connectLiveServer. Every request built in this class
	 * goes out through it.
	 */
	private IMsgSender msgSender;
	private DatagramChannel channel;
	private Selector selector;
	/**
	 * Created on the first connectLiveServer and reused across reconnects. processMsg removes
	 * matched requests from it, and the queue thread calls processTimeout on it at most every 300
	 * ms.
	 */
	private PendingMgrClient pendingMgr;
	/**
	 * Wall-clock ms of the last KeepAliveReq handed to msgSender. It moves only when sendReq did
	 * not throw, so a failed send is tried again on a later pass.
	 */
	long lastKeepAlive;
	/** 等待用户信息返回后再显示的消息 */
	private Object pendingMsg;
	/**
	 * Set by endLive. It stops sendKeepAlive and connectLiveServer, and keeps a bad keep-alive
	 * result from restarting the session.
	 */
	private boolean isLeaving;
	/** 最近收到音频包的时间，超过5秒没有收到，就尝试保活 */
	private long checkNetTime;

	/**
	 * The socket loop and the queue thread both loop while this is positive. init sets it to 1
	 * after a successful first connect, and cleanup resets it to 0.
	 */
	private byte workStat;
	/**
	 * Holds one of the SCENE_ values and picks which countdown branch the queue thread runs on
	 * each pass.
	 */
	private byte sceneStat;
	private byte liveStat;
	private int userId;
	/**
	 * Set by delayTimeChanged. It is added to the offsets at which music changes, rock starts and
	 * the DJ's leave take effect, and subtracted inside the countdowns, so these happen that many
	 * ms later; mic actions use it less 1200 ms.
	 */
	private int delayMilliSec;
	/**
	 * Offset in ms from openTime after which the queue thread calls cleanup; 0 means no end is
	 * scheduled. While it is positive, the time-up LeaveNotice is not sent again.
	 */
	private int endLiveTime;
	/**
	 * How many milliseconds an entry stays in receivedReqMap. It is set to 18000 on the first
	 * connect, before the queue thread starts sweeping.
	 */
	private int duplicateCheckTimeout;

	/**
	 * True while a SYNC_MUSIC_QUERY is outstanding, so audio packets flagged for music sync
	 * trigger at most one query until processQueryRes clears it.
	 */
	private boolean doingMusicSync;
	/**
	 * Offset from openTime at which the queue thread reports musicId and musicTitle to the
	 * delegate; 0 means nothing is pending.
	 */
	private int syncMusicTime;
	private int musicId;
	private String musicTitle;

	/**
	 * Offset from openTime at which a deferred mic action runs, or 0 when there is none.
	 * micTimeType picks the action: 1 sends EXCHANGE_MIC_RETURN, 2 calls packetMgr.resetX, and any
	 * other value calls gotMicGrant.
	 */
	private int micTime;
	private byte micTimeType;

	/** 摇起来 */
	private int toRockTime;
	/**
	 * Offset from openTime of the last drum tap. drum sets it, and the queue thread zeroes it when
	 * it turns the drum off after rockPeriodMilli ms without a tap.
	 */
	private int drumTime;
	private RockMgr rockMgr;
	private IRockDelegate rockDelegate;
	/**
	 * Filled from start-rock and PK messages. startRock creates a RockMgr only while this is
	 * non-null, and the queue thread clears it when it ends the rock display.
	 */
	private RockGift[] rockGifts;
	private RockResult rr;
	private byte rockCollectPeriod;
	private byte rockDjWaitSecs;
	private int rockPKScore;
	private int rockDjRecord;
	private int rockWorldRecord;
	/**
	 * Seconds left shown in the rock scene. The queue thread only ever lowers it, so the delegate
	 * gets one call per whole-second drop.
	 */
	private short rockLeftSeconds;
	private short rockLimitSecs;
	private short rockLimitInterval;
	private int rockStartTime;
	private byte rockTimes;
	private byte rockTimesLimit;
	private byte rockResultType;
	private int lastEndRockTime;
	/**
	 * Low byte of the sequence of the last rock or PK report response. Both report handlers share
	 * it and drop a response whose low byte repeats it.
	 */
	private byte lastRockReportResSeq;

	/** 摇滚PK */
	private RockPKMgr rockPKMgr;
	private byte rockPKCollectPeriod;
	private short rockPKLeftSeconds;
	private short rockPKLimitSecs;
	private long rockPKStartTime;
	private int lastEndRockPKTime;
	/**
	 * Set once the end of the PK has been reported to gameDelegate, so the PK countdown does not
	 * report it again. An ACTION_START or ACTION_ATTEND RockPKReq clears it.
	 */
	private boolean isEndRockPKSend = false;
	/**
	 * The last start or attend RockPKReq addressed to this client; liveComeToFront replays it
	 * together with the stored bet totals.
	 */
	private RockPKReq cachedRockPKReq;
	private ReportRockPKRes lastRockPKReport;
	private int totalBet1;
	private int totalBet2;
	private short myBet1;
	private short myBet2;

	private LiveAudioStreamer audioStreamer;
	private LiveMixer mixer;
	private RadioInfo radio;

	/**
	 * Prefixes for the goal hint that processReportRockRes attaches to a rock report. Each is
	 * followed by the score it names, and noGoalDesc means no hint.
	 */
	private final String djRecordGoalDesc = "主持人记录:";
	private final String dayRecordGoalDesc = "当天最高:";
	private final String worldRecordGoalDesc = "世界记录:";
	private final String noGoalDesc = "";

	/**
	 * Builds the queue and the message thread but does not start the thread. init starts it after
	 * the first connect succeeds, and it stops when workStat drops to 0.
	 */
	public LiveClient() {
		msgQueue = new LinkedBlockingQueue<IMessage>();
		msgProcThread = new Thread() {
			@Override
			public void run() {
				setName("msgProcTh");
				long lastCheckPending = System.currentTimeMillis();
				long lastKeepLineAlive = lastCheckPending;
				long lastCheckReceived = lastCheckPending;
				int duplicateTimeoutCheckInterval = 2000;
				final int pendingReqCheckInterval = 300;
				final int lineKeepAliveInterval = 500;
				int left;
				// Each pass runs the timers first and then waits up to 80 ms for one message.
				// Timers and delayed actions therefore fire within about 80 ms, plus handler time,
				// of their due offset.
				while (workStat > 0) {
					long now = System.currentTimeMillis();
					try {
						// Ends the session once the scheduled endLiveTime offset has passed. The
						// DJ's own client reports it as the user's action, and every other client
						// as the DJ leaving. cleanup zeroes workStat, so the loop stops at its
						// next check.
						if ((0 < endLiveTime)
								&& ((now - openTime) > endLiveTime)) {
							// 如果是DJ，直接给客户端发关闭命令
							if (liveId == djLiveId) {
								cleanup(ILiveDelegate.LEAVE_USER_OP);
							} else {
								cleanup(ILiveDelegate.LEAVE_DJ_LEAVE);
							}
						}

						/** 摇起来场景的定时处理 */
						if (sceneStat == SCENE_ROCK) {
							// 鼓点超过一个周期没有新的敲击，就关闭
							if ((drumTime != 0) && (rockMgr != null)) {
								// Turns the drum off after rockPeriodMilli ms without a tap.
								// Example: drumTime 10000, a 1050 ms period and a current offset
								// of 11060 give 1060 >= 1050.
								if (((now - openTime) - drumTime) >= rockPeriodMilli) {
									rockMgr.drumOff();
									drumTime = 0;
								}
							}

							// Seconds left in the rock, counted from rockStartTime and held back
							// by the delay. Example: rockLimitSecs 120, rockStartTime 60000, delay
							// 2000 and offset 183000 give 120 - 121 = -1.
							left = rockLimitSecs
									- (int) ((now - openTime - rockStartTime - delayMilliSec) / 1000);
							if (left < 0) {
								if (liveId == djLiveId && rockLimitSecs > 0) {
									// The DJ sends the end only once left has fallen below zero by
									// at least the delay's whole seconds, e.g. at left -2 with a
									// 2000 ms delay. djEndRock then moves the scene to
									// SCENE_ENDING_ROCK, so this branch stops running.
									if ((delayMilliSec / 1000 + left <= 0)
											&& (lastEndRockTime == 0 || (lastEndRockTime
													+ left > 2))) {
										djEndRock();
										lastEndRockTime = -left;
									}
								}
								left = 0;
							}
							if ((left < rockLeftSeconds) && rockDelegate != null) {
								rockLeftSeconds = (short) left;
								rockDelegate.leftSecondChanged(rockLeftSeconds);
							}
						} else if (sceneStat == SCENE_ROCKPK && rockPKMgr != null) {
							// The PK countdown starts 5 s after rockPKStartTime. Example: limit
							// 60, start 100000, delay 1000 and offset 166000 give 60 -
							// (166000-100000-5000-1000)/1000 = 0.
							final int rockPkPeriod = 5000; // 5s准备时间
							left = rockPKLimitSecs
									- (int) ((now - openTime
											- rockPKStartTime - rockPkPeriod - delayMilliSec) / 1000);
							if (left < 0) {
								if (rockPKLimitSecs > 0) {
									// The PK is ended locally only once left is at most -(10 +
									// delay seconds), e.g. -12 with a 2000 ms delay.
									// isEndRockPKSend keeps this from repeating, and the scene
									// drops back to SCENE_MAIN.
									if ((delayMilliSec / 1000 + left + 10 <= 0)
											&& (lastEndRockPKTime == 0 || (lastEndRockPKTime
													+ left > 10))
											&& !isEndRockPKSend) { // 确保不重复发送
										gameDelegate.endRockPK(null);
										isEndRockPKSend = true;
										lastEndRockPKTime = -left;
										sceneStat = SCENE_MAIN;
									}
								}
								left = 0;
							}
							// Unlike the rock branch, this sends the PK seconds to gameDelegate
							// and rockPKMgr on every pass, even when the value has not changed.
							if (gameDelegate != null) {
								rockPKLeftSeconds = (short) left;
								gameDelegate
										.leftSecondChanged(rockPKLeftSeconds);
								if (rockPKMgr != null) {
									rockPKMgr.setTimeLeft(rockPKLeftSeconds);
								}
							}
						} else
						/** 主场景的定时处理 */
						{
							// toRockTime schedules a scene change. With no rr and the main scene
							// it enters the rock scene; otherwise it ends the rock display with rr
							// and drops rockDelegate and rockGifts. processStartRockReq sets it
							// for a start, and processEndRockReq sets it for an end after filling
							// rr.
							if (toRockTime > 0) /** 摇滚开场了 */
							{
								if ((now - openTime) > toRockTime) {
									if (rr == null && SCENE_MAIN == sceneStat) {
										sceneStat = SCENE_ROCK;
										if (liveDelegate != null) {
											liveDelegate.switchToRock();
										}
									} else {
										if (rockDelegate != null) {
											rockDelegate.endRock(rr);
											rockDelegate = null;
											rockGifts = null;
										}
										rr = null;
									}
									toRockTime = 0;
								}
							} else if (micTime > 0) {
								// Runs the deferred mic action chosen by micTimeType once its
								// offset passes, then clears micTime so the action runs only once.
								if ((now - openTime) > micTime) {
									if (1 == micTimeType) {
										sendExchangeMicReq(ExchangeMicReq.EXCHANGE_MIC_RETURN,
												deleDjLiveId);
									} else if (2 == micTimeType) {
										if (packetMgr != null) {
											packetMgr.resetX();
										}
									} else {
										liveDelegate.gotMicGrant();
									}
									micTime = 0;
								}
							}

							// While rr is held, between an end-rock message and its scheduled
							// display, the rock countdown keeps falling. It is clamped at 0 and
							// does not end the rock itself.
							if (rr != null) {
								left = rockLimitSecs
										- (int) ((now - openTime
												- rockStartTime - delayMilliSec) / 1000);
								if (left < 0) {
									left = 0;
								}
								if ((left < rockLeftSeconds)
										&& rockDelegate != null) {
									rockLeftSeconds = (short) left;
									rockDelegate
											.leftSecondChanged(rockLeftSeconds);
								}
							} else if (liveLimitSecs > 0) {
								// 倒计时通知
								left = liveLimitSecs
										- (int) ((now - openTime - delayMilliSec) / 1000);

								// Runs on each whole-second drop of the live time limit. While
								// left is not above zero and no end is scheduled, each such drop
								// sends a time-up LeaveNotice, with the DJ or audience action
								// chosen by role.
								if (left < leftSeconds) {
									if ((left <= 0) && (0 == endLiveTime)) {
										sendLeaveNotice(liveId == djLiveId ? LeaveNotice.LEAVE_ACTION_DJ_TIMEUP
												: LeaveNotice.LEAVE_ACTION_AUD_TIMEUP);
									}
									leftSeconds = left;
									if ((left >= 0) && (liveDelegate != null)) {
										liveDelegate.leftTimeChanged(left);
									}
								}
							}
						}

						// Reports the music change once its delayed offset passes, then clears the
						// offset.
						if (syncMusicTime > 0
								&& ((now - openTime) > syncMusicTime)) {
							if (liveDelegate != null) {
								liveDelegate.musicChanged(musicId, musicTitle);
							}
							syncMusicTime = 0;
						}
						// client check state
						if ((now - lastCheckPending) >= pendingReqCheckInterval) {
							// A gap above 900 ms between checks means the loop was held up, and
							// the gap is reported to the server.
							if (now - lastCheckPending > (pendingReqCheckInterval + 600)) {
								sendReport("msgProc Interval: "
										+ (now - lastCheckPending));
							}
							// While a line is up, the line manager gets a keep-alive call at most
							// every 500 ms; this is checked inside the 300 ms pending check.
							if (lineMgr != null && lineLiveId != 0
									&& (now - lastKeepLineAlive) >= lineKeepAliveInterval) {
								lastKeepLineAlive = now;
								lineMgr.keepAliveLine(now);
							}
							lastCheckPending = now;
							// Lets pendingMgr handle requests whose responses have not arrived;
							// this runs at most every 300 ms.
							pendingMgr.processTimeout();
						}
						// check client check duplicate time out
						if ((now - lastCheckReceived) >= duplicateTimeoutCheckInterval) {
							// Old keys are swept from the duplicate cache every 2 s.
							lastCheckReceived = now;
							processTimeoutReceived();
						}

						// keepalive
						if ((now - lastKeepAlive) > 30 * 1000) {
							// sendKeepAlive repeats the 30 s check itself. It also skips while
							// leaving and before liveId is set.
							sendKeepAlive(now);
						}

						// The 80 ms timeout bounds how long the timers above wait when no message
						// arrives.
						IMessage msg = msgQueue.poll(80,
								TimeUnit.MILLISECONDS);
						if (msg == null) {
							continue;
						}
						if (workStat <= 0) // 下面操作比较耗时，所以需要检查退出标志
						{
							break;
						}

						// Dispatch is by exact type. A type with no branch here is taken off the
						// queue and ignored.
						if (msg instanceof IResponse) {
							if (msg instanceof KeepAliveRes) {
								processKeepAliveRes((KeepAliveRes) msg);
							} else if (msg instanceof ReportRockRes) {
								processReportRockRes((ReportRockRes) msg);
							} else if (msg instanceof StartLiveRes) {
								processStartLiveRes((StartLiveRes) msg);
							} else if (msg instanceof LeaveNoticeRes) {
								processLeaveNoticeRes((LeaveNoticeRes) msg);
							} else if (msg instanceof QueryRes) {
								processQueryRes((QueryRes) msg);
							} else if (msg instanceof StartRockRes) {
								processStartRockRes((StartRockRes) msg);
							} else if (msg instanceof CallRes) {
								processCallRes((CallRes) msg);
							} else if (msg instanceof ExchangeMicRes) {
								processExchangeMicRes((ExchangeMicRes) msg);
							} else if (msg instanceof AttendNoticeRes) {
								processAttendNoticeRes((AttendNoticeRes) msg);
							} else if (msg instanceof UserRockGiftRes) {
								processUserRockGiftRes((UserRockGiftRes) msg);
							} else if (msg instanceof ExceptionMsg) {
								processExceptionMsg((ExceptionMsg) msg);
							} else if (msg instanceof RockPKRes) {
								processRockPKRes((RockPKRes) msg);
							} else if (msg instanceof ReportRockPKRes) {
								processReportRockPKRes((ReportRockPKRes) msg);
							} else if (msg instanceof BetRockPKRes) {
								processBetRockPKRes((BetRockPKRes) msg);
							} else if (msg instanceof EndRockPKRes) {
								processEndRockPKRes((EndRockPKRes) msg);
							} else if (msg instanceof VoteRes) {
								processVoteRes((VoteRes) msg);
							}
						} else { // request / notice
							if (msg instanceof AttendNotice) {
								processAttendNotice((AttendNotice) msg);
							} else if (msg instanceof TextMessage) {
								processStatement((TextMessage) msg);
							} else if (msg instanceof ExtTextMessage) {
								processExtText((ExtTextMessage) msg);
							} else if (msg instanceof GiftReq) {
								processGiftReq((GiftReq) msg);
							} else if (msg instanceof GiftResultNotice) {
								processGiftResultNotice((GiftResultNotice) msg);
							} else if (msg instanceof SyncMusicReq) {
								processSyncMusicReq((SyncMusicReq) msg);
							} else if (msg instanceof LiveStateReq) {
								processLiveStateReq((LiveStateReq) msg);
							} else if (msg instanceof LeaveNotice) {
								processLeaveNotice((LeaveNotice) msg);
							} else if (msg instanceof StartRockReq) {
								processStartRockReq((StartRockReq) msg);
							} else if (msg instanceof EndRockReq) {
								processEndRockReq((EndRockReq) msg);
							} else if (msg instanceof ControlReq) {
								processControlReq((ControlReq) msg);
							} else if (msg instanceof ExchangeMicReq) {
								processExchangeMicReq((ExchangeMicReq) msg);
							} else if (msg instanceof CallReq) {
								processCallReq((CallReq) msg);
							} else if (msg instanceof LiveUserNotice) {
								processLiveUserNotice((LiveUserNotice) msg);
							} else if (msg instanceof UserRockGiftReq) {
								processUserRockGiftReq((UserRockGiftReq) msg);
							} else if (msg instanceof RockPKReq) {
								processRockPKReq((RockPKReq) msg);
							} else if (msg instanceof EndRockPKReq) {
								processEndRockPKReq((EndRockPKReq) msg);
							} else if (msg instanceof BetRockPKReq) {
								processBetRockPKReq((BetRockPKReq) msg);
							} else if (msg instanceof MarriageReq) {
								processMarriageReq((MarriageReq) msg);
							} else if (msg instanceof VoteReq) {
								processVoteReq((VoteReq) msg);
							}
						}
					} catch (Exception e) {
						// An exception from a handler or timer is reported and the loop goes on. A
						// keep-alive is tried when none has been sent for a minute.
						if (now - lastKeepAlive >= 60 * 1000) {
							sendKeepAlive(now);
						}
						sendReport("MsgProc: " + e.toString());
					}
				}
			}
		};
	}

	public ILiveDelegate getLiveDelegate() {
		return liveDelegate;
	}

	public int getLinePort() {
		return mLive.getLinePort();
	}

	public String getServerAddr() {
		return mLive.getServerAddr();
	}

	public short getLineLiveId() {
		return lineLiveId;
	}

	/**
	 * When lineLiveId equals this client's liveId, the result is the acting DJ: the delegate if
	 * one is set, else the DJ. Otherwise the result is lineLiveId itself. Example: liveId 7,
	 * lineLiveId 7, deleDjLiveId 0 and djLiveId 2 give 2.
	 */
	public short getRealLineLiveId() {
		return (lineLiveId == liveId) ? (deleDjLiveId == 0 ? djLiveId
				: deleDjLiveId) : lineLiveId;
	}

	public boolean isInLine() {
		return lineMgr != null;
	}

	public LineMgr getLineMgr() {
		return lineMgr;
	}

	/**
	 * Looks up the delegated DJ while one is set, else the DJ, in the liveId cache, and returns
	 * null when that user is not cached. Unlike getCachedUser, this lookup does not refresh
	 * lastVisit.
	 */
	public LiveUser getCurrentDJ() {
		return deleDjLiveId != 0 ? liveUserMap.get(deleDjLiveId) : liveUserMap
				.get(djLiveId);
	}

	public PendingMgrClient getPendingMgr() {
		return pendingMgr;
	}

	/**
	 * Up to RECENT_AUDIENCE_COUNT seated users, with null marking an empty slot. Every write shown
	 * happens under this object's lock.
	 */
	private CachedLiveUser[] sitAudiences = new CachedLiveUser[RECENT_AUDIENCE_COUNT];

	/**
	 * Returns a copy of the array, so callers cannot change the seats themselves; the user objects
	 * inside are the same ones.
	 */
	public synchronized CachedLiveUser[] getSitAudiences() {
		CachedLiveUser[] ret = new CachedLiveUser[RECENT_AUDIENCE_COUNT];
		for (int i = 0; i < RECENT_AUDIENCE_COUNT; i++) {
			ret[i] = sitAudiences[i];
		}
		return ret;
	}

	public boolean isRequestMicNotProcessed() {
		return requestMicNotProcessed;
	}

	public void setRequestMicNotProcessed(boolean requestMicNotProcessed) {
		this.requestMicNotProcessed = requestMicNotProcessed;
	}

	private boolean requestMicNotProcessed = false;

	public byte getLiveStat() {
		return liveStat;
	}

	/**
	 * Sends the message to the live delegate in the main scene and to the rock delegate in any
	 * other scene. Nothing is shown when that delegate is null.
	 */
	public void gotEception(String msg) {
		if (sceneStat == SCENE_MAIN) {
			if (liveDelegate != null) {
				liveDelegate.gotExceptionMsg(msg);
			}
		} else {
			if (rockDelegate != null) {
				rockDelegate.gotException(msg);
			}
		}
	}

	public void setDoingMusicSync(boolean doingMusicSync) {
		this.doingMusicSync = doingMusicSync;
	}

	public int getUserId() {
		return userId;
	}

	public long getOpenTime() {
		return openTime;
	}

	public void setLiveDelegate(ILiveDelegate liveDelegate) {
		this.liveDelegate = liveDelegate;
	}

	public short getDjLiveId() {
		return djLiveId;
	}

	public Live getLiveInfo() {
		return mLive;
	}

	/**
	 * Skipped until StartLiveRes has set a liveId; after that it goes out as a request that
	 * expects a response.
	 */
	public void sendSyncMusicReq(int aMusicId, String aMusicTitle) {
		if (0 != liveId) {
			SyncMusicReq req = new SyncMusicReq();
			req.setMusicId(aMusicId);
			req.setMusicTitle(aMusicTitle);
			sendNeedResRequest(req);
		}
	}

	/**
	 * Does nothing once workStat is 0. Otherwise it stamps liveId on the request and discards any
	 * exception from sending, so callers get no sign of a failed send.
	 */
	public void sendNeedResRequest(NeedResRequest req) {
		if (workStat > 0) {
			req.setLiveId(liveId);
			try {
				msgSender.sendReq(req);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same as sendNeedResRequest, but the NoNeedResRequest goes to msgSender.send instead of
	 * sendReq.
	 */
	public void sendNoNeedResReq(NoNeedResRequest req) {
		if (workStat > 0) {
			req.setLiveId(liveId);
			try {
				msgSender.send(req);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Dropped silently when workStat is 0. packetMgr must already exist, which holds after the
	 * first successful StartLiveRes.
	 */
	public void sendAudio(byte[] data, int len) {
		if (workStat > 0) {
			packetMgr.sendAudio(data, len);
		}
	}

	public IMsgSender getMsgSender() {
		return msgSender;
	}

	public short getLiveId() {
		return liveId;
	}

	/**
	 * Sends at most one KeepAliveReq per 30 s, and none while leaving or while liveId is 0.
	 */
	private void sendKeepAlive(long now) {
		if ((!isLeaving) && (now - lastKeepAlive) > 30 * 1000 && liveId != 0) {
			KeepAliveReq ka = new KeepAliveReq();
			ka.setLiveId(liveId);
			ka.setWifi(LhbApplication.getInstance().getNetworkStatus() == 2);
			try {
				msgSender.sendReq(ka);
				lastKeepAlive = now;
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Acts only while a RockMgr runs and this client is the DJ or the delegated DJ. Unlike
	 * sendNeedResRequest, a send failure is thrown to the caller.
	 */
	public void djEndRock() throws Exception {
		if (rockMgr != null && (liveId == djLiveId || liveId == deleDjLiveId)) {
			/** 防止重复调用，重复设置延时的时间 */
			sceneStat = SCENE_ENDING_ROCK;
			EndRockReq req = new EndRockReq();
			req.setLiveId(liveId);
			msgSender.sendReq(req);
		}
	}

	/**
	 * 检查是否已经收到该包
	 * 
	 * @param aLiveId
	 * @param msg
	 * @return true: 已经收到
	 */
	private boolean checkDuplicate(short aLiveId, IMessage msg) {
		// The key packs the sender liveId into the high 16 bits, the command's low byte into bits
		// 8-15 and the sequence's low byte into bits 0-7. Example: liveId 3, command 0x12 and
		// sequence 7 give 0x31207 = 201223. Handlers with no sender pass 0.
		int key = aLiveId;
		key = key << 16;
		key = key | ((msg.getCommand() << 8) & 0xff00);
		key = key | (msg.getSequence() & 0xff);
		boolean ret;
		// Every caller is a handler run by the queue thread, so this check and the insert below
		// are not interleaved with another caller.
		if (receivedReqMap.containsKey(key)) {
			ret = true;
		} else {
			receivedReqMap.put(key, System.currentTimeMillis());
			ret = false;
		}

		return ret;
	}

	/**
	 * 清理超时的duplicate cache
	 */
	public void processTimeoutReceived() {
		// Runs on the queue thread every 2 s. Removing while iterating is allowed because
		// ConcurrentHashMap's iterators are weakly consistent. An entry duplicateCheckTimeout ms
		// old or older is dropped, after which the same key counts as new.
		long now = System.currentTimeMillis();
		Set<Map.Entry<Integer, Long>> enSet = receivedReqMap.entrySet();
		for (Map.Entry<Integer, Long> en : enSet) {
			if (now - en.getValue() >= duplicateCheckTimeout) {
				receivedReqMap.remove(en.getKey());
			}
		}
	}

	private void processKeepAliveRes(KeepAliveRes res)
			throws Exception {
		int theResult = res.getResult();
		// A result with its low two bits clear is accepted and updates the audience count. Any
		// other result, unless the client is leaving, resends StartLiveReq on the existing channel
		// to rebuild the session.
		if ((theResult & 3) == 0) {
			int count = res.getAudienceCount();
			if (count != audienceCount) {
				audienceCount = count;
				if (liveDelegate != null) {
					liveDelegate.audienceCountChanged(count);
				}
			}
		} else if (!isLeaving) // 不是在离开时收到异常的保活应答，重新开始直播
		{
			sendReport("bad keep alive while not leaving!");
			sendStartLiveReq();
		}
	}

	private void processAttendNotice(AttendNotice req) throws Exception {
		// The acknowledgement goes out before the duplicate check, so a resent notice whose first
		// acknowledgement was lost is acknowledged again but handled only once. Most request
		// handlers below follow the same order.
		AttendNoticeRes res = new AttendNoticeRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());
		short userLiveId = req.getUserLiveId();
		if (checkDuplicate(userLiveId, req)) {
			return;
		}
		int theUserId = req.getUserId();
		// The DJ's arrival updates djLiveId and resets packetMgr. The DJ is cached but not
		// announced to the delegate below.
		if (theUserId == mLive.getDjUserId()) {
			djLiveId = userLiveId;
			packetMgr.reset();
		}

		CachedLiveUser clu = new CachedLiveUser();
		clu.setLiveId(userLiveId);
		clu.setNick(req.getNick());
		clu.setUserId(theUserId);
		clu.setPortraitUrl(req.getHeadUrl());
		clu.setSex(req.getSex());
		clu.setPropId(req.getPropId());
		clu.setHasMic(req.isHasMic());
		clu.setClientType(req.getClientType());
		clu.setWeekRockBest(req.getWeekRockBest());
		clu.setHisRockBest(req.getHisRockBest());
		clu.setProtocolLevel(req.getProtocolLevel());
		cacheUser(clu);

		boolean reseat = false;
		int audCount = req.getAudienceCount();
		synchronized (this) {
			// 策略：就坐的观众里，有铭牌用户或者vip用户，使用由近到远的权重
			int i;
			// A newcomer with propId of at least 1001 takes slot 0 when slot 0 holds a lower
			// propId. The others shift right, either closing the gap left by the newcomer's old
			// seat or dropping the last seat. Example: seats [A,B,C,D,E] with C arriving this way
			// become [C,A,B,D,E].
			if (clu.getPropId() >= 1001
					&& (null != (sitAudiences[0]))
					&& (sitAudiences[0].getPropId() < 1001)) {
				for (i = 1; i < RECENT_AUDIENCE_COUNT; i++) {
					if (null != sitAudiences[i]
							&& sitAudiences[i].getUserId() == theUserId) {
						for (int j = i; j > 0; j--) {
							sitAudiences[j] = sitAudiences[j - 1];
						}
						reseat = true;
						break;
					}
				}
				if (!reseat) {
					for (int j = RECENT_AUDIENCE_COUNT - 1; j > 0; j--) {
						sitAudiences[j] = sitAudiences[j - 1];
					}
					reseat = true;
				}
				sitAudiences[0] = clu;
			}
			// Anyone else takes the first empty slot or keeps their own. When the seats are full
			// and the user is not among them, nothing changes and reseat stays false.
			if (!reseat) {
				for (i = 0; i < RECENT_AUDIENCE_COUNT; i++) {
					if (null == sitAudiences[i]
							|| sitAudiences[i].getUserId() == theUserId) {
						sitAudiences[i] = clu;
						reseat = true;
						break;
					}
				}
			}
			// 准确的audienceCount， 由服务器通知
			audienceCount = audCount;
		}

		// The delegate hears about every arrival except the DJ's.
		if (liveDelegate != null && theUserId != mLive.getDjUserId()) {
			liveDelegate.attendNotice(clu, req.isShowPropAni(), req.getPropWelcome());
			liveDelegate.audienceCountChanged(audienceCount);
			if (reseat) {
				liveDelegate.reseat();
			}
		}
	}

	/**
	 * Asks the server for one user's details. The answer is handled by the ONE_LIVEUSER_QUERY
	 * branch of processQueryRes.
	 */
	private void queryLiveUserFromLiveServer(short aLiveId) {
		QueryReq query = new QueryReq();
		query.setType(QueryReq.ONE_LIVEUSER_QUERY);
		query.setmShort(aLiveId);
		sendNeedResRequest(query);
	}

	/**
	 * The message time is openTime plus the server's whole seconds since the live began; for
	 * example, 42 s gives openTime + 42000 ms.
	 */
	private void showTextMsg(TextMessage msg, short userLiveId, LiveUser lu)
	{
		liveDelegate.textMsgCome(openTime + (msg.getTimeSinceBegin() * 1000),
				msg.getContent(), userLiveId, lu, 0, null);
	}
	
	private void showExtTextMsg(ExtTextMessage msg, short userLiveId, LiveUser lu)
	{
		liveDelegate.textMsgCome(openTime + (msg.getTimeSinceBegin() * 1000),
				msg.getContent(), userLiveId, lu, msg.getTargetUserId(), msg.getTargetNick());
	}
	
	private void processStatement(TextMessage msg) throws Exception {
		TextMessageRes res = new TextMessageRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());
		short userLiveId = msg.getUserLiveId();

		if (checkDuplicate(userLiveId, msg)) {
			return;
		}
		if (liveDelegate != null) {
			// A message from an unknown sender waits in pendingMsg while that user is queried.
			// Only one message waits at a time, so a second unknown sender replaces the first.
			LiveUser lu = getCachedUser(userLiveId);
			if (lu == null) {
				pendingMsg = msg;
				queryLiveUserFromLiveServer(userLiveId);
			} else {
				showTextMsg(msg, userLiveId, lu);
			}
		}
	}

	private void processExtText(ExtTextMessage msg) throws Exception {
		ExtTextMessageRes res = new ExtTextMessageRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());
		short userLiveId = msg.getUserLiveId();

		if (checkDuplicate(userLiveId, msg)) {
			return;
		}
		if (liveDelegate != null)
		{
			// Only MSG_TYPE_RESPONSE messages are shown; any other type is acknowledged and
			// dropped.
			switch(msg.getType())
			{
			case ExtTextMessage.MSG_TYPE_RESPONSE:
			{
				LiveUser lu = getCachedUser(userLiveId);
				if (lu == null) {
					pendingMsg = msg;
					queryLiveUserFromLiveServer(userLiveId);
				} else {
					showExtTextMsg(msg, userLiveId, lu);
				}
				break;
			}
			}
		}
	}
	
	/**
	 * 尝试对指定位置的观众就位
	 * 
	 * @param sitAuds
	 *            有序、紧凑的观众liveId 数组
	 * @return true 重新就位了
	 */
	private synchronized boolean tryReseat(short[] sitAuds) {
		// Brings the seats in line with the server's ordered list, cut at the seat count. Each
		// slot whose liveId differs is refilled from the cache, slots beyond the list are cleared,
		// and true means something changed. If a listed user is not cached, it sends
		// SIT_AUDIENCE_QUERY and returns false with the seats partly updated, and dealSitAudiences
		// later replaces them.
		boolean ret = false;
		if (null != sitAuds) {
			boolean reseatOne;
			int i;
			int count = sitAuds.length;
			if (count > sitAudiences.length) {
				count = sitAudiences.length;
			}
			for (i = 0; i < count; i++) {
				reseatOne = false;
				if (sitAudiences[i] == null
						|| sitAudiences[i].getLiveId() != sitAuds[i]) {
					reseatOne = true;
					ret = true;
				}
				if (reseatOne) {
					CachedLiveUser lu = getCachedUser(sitAuds[i]);
					if (lu != null) {
						sitAudiences[i] = lu;
					} else {
						// 暂时不支持重复查询
						QueryReq req = new QueryReq();
						req.setType(QueryReq.SIT_AUDIENCE_QUERY);
						sendNeedResRequest(req);
						return false;
					}
				}
			}
			for (i = count; i < sitAudiences.length; i++) {
				if (null != sitAudiences[i]) {
					sitAudiences[i] = null;
					ret = true;
				}
			}
		}
		return ret;
	}

	private void processGiftReq(GiftReq req) throws Exception {
		GiftRes res = new GiftRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());
		short userLiveId = req.getUserLiveId();
		if (checkDuplicate(userLiveId, req)) {
			return;
		}
		// The seats are resynced from the list carried in the gift, and the delegate's reseat call
		// comes after the gift callback.
		boolean reseat = tryReseat(req.getSitAudLiveIds());

		if (liveDelegate != null) {
			LiveUser lu = getCachedUser(userLiveId);
			byte type = req.getType();
			if (GiftReq.FLOWER_GIFT == type) {
				liveDelegate.gotFlower(userLiveId, lu);
			} else if (GiftReq.SYSTEM_GIFT == type) {
				liveDelegate.gotGift(req.getGiftId(), userLiveId, lu);
			}
			if (reseat) {
				liveDelegate.reseat();
			}
		}
	}

	private void processGiftResultNotice(GiftResultNotice msg) throws Exception {
		GiftResultNoticeRes res = new GiftResultNoticeRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());
		byte type = msg.getType();
		// Types outside 1..3 are acknowledged but dropped before the duplicate check. Duplicates
		// are keyed with sender 0, so two notices with the same command and sequence byte count as
		// one.
		if (type < 1 || type > 3) {
			return;
		}
		if (checkDuplicate((short) 0, msg)) {
			return;
		}

		if (GiftReq.SURPRISE_GIFT != type) {
			boolean reseat = tryReseat(msg.getSitAudLiveIds());
			if (liveDelegate != null) {
				if (GiftReq.FLOWER_GIFT == type) {
					liveDelegate.sendFlowerResult(msg.getResult());
				} else if (GiftReq.SYSTEM_GIFT == type) {
					liveDelegate.sendGiftResult(msg.getGiftId(), msg.getResult());
				}
				if (reseat) {
					liveDelegate.reseat();
				}
			}
		} else if (type == GiftReq.SURPRISE_GIFT) {
			// For a surprise gift, only a positive result with gift id -1 produces a message;
			// other surprise results do nothing here.
			if (msg.getResult() > 0 && -1 == msg.getGiftId()) {
				if (liveDelegate != null) {
					liveDelegate.gotExceptionMsg(ILiveDelegate.FLOWER_GONE_EXCEPTION, "你刚才捡到的花是假的，呵呵~");
				}
				return;
			}
		}
	}

	private void processSyncMusicReq(SyncMusicReq msg) throws Exception {
		SyncMusicRes res = new SyncMusicRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());
		if (checkDuplicate((short) 0, msg)) {
			return;
		}
		// The queue thread reports the change delayMilliSec later, when syncMusicTime passes.
		syncMusicTime = (int) (System.currentTimeMillis() - openTime)
				+ delayMilliSec;
		musicId = msg.getMusicId();
		musicTitle = msg.getMusicTitle();
	}

	private void processLiveStateReq(LiveStateReq msg) throws Exception {
		LiveStateRes res = new LiveStateRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());
		if (checkDuplicate((short) 0, msg)) {
			return;
		}

		liveStat = msg.getState();
		if (liveDelegate != null) {
			liveDelegate.updateLiveState(liveStat);
		}
	}

	private void processLeaveNotice(LeaveNotice msg) throws Exception {
		LeaveNoticeRes res = new LeaveNoticeRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());

		short theLiveId = msg.getUserLiveId();
		if (checkDuplicate(theLiveId, msg)) {
			return;
		}

		// A DJ leave schedules the end after the audio delay instead of ending now. Any other
		// leaver is dropped from both caches, the seats are resynced, and the audience count goes
		// down.
		if (theLiveId == djLiveId) {
			endLiveTime = (int) (System.currentTimeMillis() - openTime)
					+ delayMilliSec;
		} else {
			CachedLiveUser clu = liveUserMap.remove(theLiveId);
			if (clu != null) {
				userIdUserMap.remove(clu.getUserId());
			}

			boolean reseat = tryReseat(msg.getSitAudLiveIds());

			synchronized (this) {
				// The count stops at 0: from 1 it reaches 0 and every seat is cleared, and from 0
				// it is left unchanged.
				if (audienceCount > 0 && (--audienceCount <= 0)) {
					reseat = true;
					for (int i = 0; i < RECENT_AUDIENCE_COUNT; i++) {
						sitAudiences[i] = null;
					}
				}
			}
			if (liveDelegate != null) {
				if (reseat) {
					liveDelegate.reseat();
				}
				if (audienceCount >= 0) {
					liveDelegate.audienceCountChanged(audienceCount);
				}

				// If the leaver held the delegated mic, the mic goes back to the DJ and any line
				// is closed.
				if (theLiveId == deleDjLiveId) {
					micReturnedFromDele(getCachedUser(djLiveId));
				}
			}
		}
	}

	private void processStartLiveRes(StartLiveRes res)
			throws Exception {
		byte result = res.getResult();
		short oldLiveId = liveId;
		// A non-negative result is success. It also covers a restart after a bad keep-alive, when
		// oldLiveId is already set. A negative result is reported and ends the session without a
		// leave callback.
		if (result >= 0) {
			liveId = res.getLiveId();
			djLiveId = res.getDjLiveId();
			deleDjLiveId = res.getDeleDjLiveId();
			lineLiveId = res.getLineLiveId();
			boolean isInRock = res.isInRock();

			if (packetMgr == null) // 第一次开始直播
			{
				initPacketMgr();
			}

			// Only the first start in this session sets the scene, reports the start mode and
			// sends AttendNotice. A restart refreshes just the counts, the time and the rock
			// state.
			if (oldLiveId == 0) // 设置面板和游戏信息
			{
				sceneStat = SCENE_MAIN;
				if (liveDelegate != null) {
					// When the server reports a delegation, the mode is 2 for the DJ and 1 for the
					// delegated DJ; every other case gets 0.
					if (res.isInDelegate()
							&& (deleDjLiveId == liveId || liveId == djLiveId)) {
						liveDelegate.startLiveResult(
								result,
								isInRock,
								liveId == djLiveId ? (byte) 2
										: (byte) 1,
								deleDjLiveId);
					} else {
						liveDelegate.startLiveResult(result, isInRock,
								(byte) 0, deleDjLiveId);
					}
				}

				// 通知游戏服务器进入频道
				AttendNotice req = new AttendNotice();
				req.setPropWelcome(mLive.getPropWelcome());
				req.setLiveId(liveId);
				req.setProtocolLevel(CURRENT_PROTOCOLLEVEL);
				msgSender.sendReq(req);
			}
			audienceCount = res.getAudienceCount();
			long now = System.currentTimeMillis();
			// openTime is moved back by the server's elapsed time, so offsets measured from it
			// match the live's own clock. Example: timePassed 600000 with a 3600 s limit gives
			// leftSeconds 3000.
			openTime = now - res.getTimePassed();
			liveLimitSecs = mLive.getLiveLimitSecs();
			leftSeconds = liveLimitSecs - res.getTimePassed() / 1000;
			liveStat = res.getLiveState();
			if (liveDelegate != null) {
				liveDelegate.audienceCountChanged(audienceCount);
				liveDelegate.leftTimeChanged(leftSeconds);
				if (res.getPlayingMusicId() != 0) {
					musicId = res.getPlayingMusicId();
					musicTitle = res.getPlayingMusicTitle();
					liveDelegate.musicChanged(musicId, musicTitle);
				}
				if (liveStat != 0) {
					liveDelegate.updateLiveState(liveStat);
				}

				// When joining while a rock runs, the remaining seconds are computed as in the
				// rock countdown. The rock scene is entered only when more than 3 s remain.
				if (isInRock && sceneStat != SCENE_ROCK) {
					rockLimitSecs = res.getRockLimitSecs();
					rockStartTime = res.getRockStartTime();
					rockLeftSeconds = (short) (rockLimitSecs - ((int) (System
							.currentTimeMillis() - openTime) - rockStartTime - delayMilliSec) / 1000);
					if (3 < rockLeftSeconds) {
						rockDjWaitSecs = 0;
						rockGifts = res.getGifts();

						rockPKScore = res.getRockPkScore();
						rockDjRecord = res.getRockHisScore();
						rockWorldRecord = res.getRockWorldScore();
						rockCollectPeriod = res.getRockCollectPeriod() ;

						liveDelegate.switchToRock();
						sceneStat = SCENE_ROCK;
					}
				} else if (res.getPlayingGame() == StartLiveRes.GAME_ROCK_PK) {
					// A running PK is joined by sending an ACTION_ATTEND request.
					sendRockPKReq(); // 请求摇滚PK状态
				}
				// Gift data for the user rock gifts is requested on every successful start,
				// whether first or restart.
				queryUserRockGifts();
			}
		} else {
			if (liveDelegate != null) {
				liveDelegate.startLiveResult(result, false, (byte) 0,
						deleDjLiveId);
			}
			cleanup(LEAVE_ABORT);
		}
	}

	/**
	 * The DJ's client ends 2000 ms after its LeaveNotice is acknowledged, through endLiveTime. An
	 * audience client ends at once as a user action.
	 */
	private void processLeaveNoticeRes(LeaveNoticeRes msg) {
		if (djLiveId == liveId) {
			endLiveTime = (int) (System.currentTimeMillis() - openTime) + 2000;
		} else {
			cleanup(ILiveDelegate.LEAVE_USER_OP);
		}
	}

	private void processExceptionMsg(ExceptionMsg msg) {
		// 游戏服务器没有该游戏时，退出游戏
		byte oriCmd = msg.getOriginalCmd();
		byte exId = msg.getId();
		String msgStr = msg.getDesc();
		// For original command 15 with id -3 the rock scene is torn down, and for 25 with id -3
		// the PK scene. A non-empty description is shown in these and all other cases.
		if (oriCmd == 15) {
			if (-3 == exId) {
				sceneStat = SCENE_MAIN;
				if (rockMgr != null) {
					rockMgr.stopRock();
					rockMgr = null;
				}
				rockDelegate.endRock(null);
			}
		}
		if (oriCmd == 25) {
			if (-3 == exId) {
				sceneStat = SCENE_MAIN;
				if (rockPKMgr != null) {
					rockPKMgr.stopRock();
					rockPKMgr = null;
				}
				gameDelegate.endRockPK(null);
				isEndRockPKSend = true;
			}
		}
		if (msgStr != null && msgStr.length() > 0) {
			if (liveDelegate != null) {
				liveDelegate.gotExceptionMsg(msgStr);
			}
		}
	}

	private void processQueryRes(QueryRes msg) {
		byte type = msg.getType();
		if (QueryReq.SYNC_MUSIC_QUERY == type) {
			doingMusicSync = false;
			musicId = msg.getIntResult();
			musicTitle = msg.getStrResult();
			// The synced music is shown 5 ms less than the audio delay from now, and not before
			// now. A delay of 300 gives 295 ms, and a delay of 3 gives 0.
			int inter = this.delayMilliSec - 5;
			if (inter < 0) {
				inter = 0;
			}
			syncMusicTime = (int) (System.currentTimeMillis() - openTime)
					+ inter;
		} else if (type == QueryReq.SIT_AUDIENCE_QUERY) {
			// Replaces all seats with the server's list, and calls reseat only when the list is
			// non-empty.
			int count = dealSitAudiences(msg.getLiveUsers());
			if (count > 0) {
				liveDelegate.reseat();
			}
		} else if (QueryReq.ONE_LIVEUSER_QUERY == type) {
			CachedLiveUser lu = (CachedLiveUser) msg.getmObject();
			if (lu != null) {
				cacheUser(lu);
				// The held message is shown only when the answered user is its sender; otherwise
				// it stays held. Only a TextMessage or an ExtTextMessage is ever stored in
				// pendingMsg, which is why the else branch casts.
				if (pendingMsg != null) {
					if (pendingMsg instanceof TextMessage) {
						TextMessage theMsg = (TextMessage) pendingMsg;
						if (theMsg.getUserLiveId() == lu.getLiveId()) {
							showTextMsg(theMsg, lu.getLiveId(), lu);
							pendingMsg = null;
						}
					}
					else {
						ExtTextMessage theMsg = (ExtTextMessage) pendingMsg;
						if (theMsg.getUserLiveId() == lu.getLiveId()) {
							showExtTextMsg(theMsg, lu.getLiveId(), lu);
							pendingMsg = null;
						}
					}
				}
			}
		}
	}

	private void processMarriageReq(MarriageReq req) throws Exception {
		byte theState = req.getState();
		MarriageRes res = new MarriageRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());
		short id;
		short userLiveId = req.getUserLiveId();
		short objLiveId = req.getObjectLiveId();
		// Accept and reject are keyed for duplicates on the object liveId; other states are keyed
		// on the sender's.
		if (MarriageReq.MARRIAGE_STAT_ACCEPT == theState
				|| MarriageReq.MARRIAGE_STAT_REJECT == theState) {
			id = objLiveId;
		} else {
			id = userLiveId;
		}
		if (checkDuplicate(id, req)) {
			return;
		}

		switch (theState) {
		case MarriageReq.MARRIAGE_STAT_TRY_FAILED:
		case MarriageReq.MARRIAGE_STAT_ERROR:
			liveDelegate.gotExceptionMsg(req.getDesc());
			break;
		// 求婚询问
		case MarriageReq.MARRIAGE_STAT_ASK:
			// For an ask, an unknown asker is cached from the request's own fields and a known one
			// is refreshed. The asked user falls back to the DJ when not cached.
			LiveUser lu = getCachedUser(userLiveId);
			if (lu == null) {
				putUserToCache(userLiveId, req.getUserId(), req.getNick(), req.getSex(),
						req.getHeadUrl(), req.getPropId(), req.getClientType());
				lu = getCachedUser(userLiveId);
			} else {
				lu.setNick(req.getNick());
				lu.setPortraitUrl(req.getHeadUrl());
				lu.setSex(req.getSex());
				lu.setPropId(req.getPropId());
				lu.setHasMic(true);
			}
			LiveUser luObj = getCachedUser(objLiveId);
			if (luObj == null) {
				luObj = getCachedUser(djLiveId);
			}
			liveDelegate.gotMarriageAsk(lu, luObj);
			break;
		// 求婚被接受
		case MarriageReq.MARRIAGE_STAT_REJECT:
		case MarriageReq.MARRIAGE_STAT_ACCEPT:
			lu = getCachedUser(userLiveId);
			luObj = getCachedUser(objLiveId);
			if (luObj == null) {
				luObj = getCachedUser(djLiveId);
			}
			liveDelegate.marriageAskAccepted(lu, luObj, req.getCertUrl(),
					req.getByteParam(), req.getDesc());
			break;
		default:
		}
	}

	private void processEndRockPKRes(EndRockPKRes msg) {
	}

	private void processVoteRes(VoteRes req) {
		gameDelegate.gotVoteRes(req.getDesc());
	}

	private void processVoteReq(VoteReq req) throws Exception {
		VoteRes res = new VoteRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());

		if (checkDuplicate(req.getUserLiveId(), req))
			return;

		// Start and end actions go to gameDelegate; any other action is acknowledged and dropped.
		if (req.getAction() == VoteReq.ACTION_START) {
			gameDelegate.gotVoteReq(req);
		} else if (req.getAction() == VoteReq.ACTION_END) {
			gameDelegate.gotVoteResult(req);
		}
	}

	private void processEndRockPKReq(EndRockPKReq req) throws Exception {
		/** PK在此结束了 */
		EndRockPKRes res = new EndRockPKRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());
		if (checkDuplicate(req.getSrcLiveId(), req))
			return;

		// Duplicates are keyed on the source liveId. The PK ends here at once and rockPKMgr is
		// stopped, whatever the local countdown says.
		sceneStat = SCENE_MAIN;
		gameDelegate.endRockPK(req);
		isEndRockPKSend = true;

		if (rockPKMgr != null) {
			rockPKMgr.stopRock();
			rockPKMgr = null;
		}
	}

	private void processRockPKReq(RockPKReq req) throws Exception {
		RockPKRes res = new RockPKRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());

		if (checkDuplicate(req.getSrcLiveId(), req)) {
			return;
		}

		LogUtil.s("Receive RockPKReq:" + req.getAction());

		boolean ret = false;

		byte action = req.getAction();
		if (action == RockPKReq.ACTION_PREPARE) {
			sendReport("RockPKReq.ACTION_PREPARE:" + req.toString());

			// A prepare is shown only to the addressed client, and only outside the rock and PK
			// scenes.
			if (req.getUserLiveId() == liveId
					&& sceneStat != SCENE_ROCKPK && sceneStat != SCENE_ROCK) {
				gameDelegate.gotRockPKPrepare(req.getPrepareSeconds(),
						req.getPlayernum());
			}
		} else if (action == RockPKReq.ACTION_START
				|| action == RockPKReq.ACTION_ATTEND) {
			sendReport("RockPKReq.ACTION_START:" + req.toString());
			// Start and attend are taken when addressed to this client, or while liveId is still 0
			// before StartLiveRes. An attend also marks this client as attending.
			if (req.getUserLiveId() == liveId || liveId == 0)
				ret = true;

			if (ret) {
				if (action == RockPKReq.ACTION_ATTEND) {
					isAttendRockPK = true;
				}

				// The request and bet totals are kept so liveComeToFront can replay the start. The
				// limit, start time and gifts feed the PK countdown and startRockPK.
				cachedRockPKReq = req;
				totalBet1 = req.getTotalBet1();
				totalBet2 = req.getTotalBet2();
				myBet1 = req.getMyBet1();
				myBet2 = req.getMyBet2();
				gameDelegate.gotRockPKStart(req, req.getTotalBet1(), req
						.getTotalBet2(), req.getMyBet1(), req.getMyBet2(), isAttendRockPK);
				rockPKCollectPeriod = req.getRockCollectionPeriod();
				rockGifts = req.getGifts();
				rockPKLeftSeconds = rockPKLimitSecs = req.getPktime();
				rockPKStartTime = req.getPkStartTime();
				sceneStat = SCENE_ROCKPK;
				isEndRockPKSend = false;
			}
		} else if (action == RockPKReq.ACTION_P2P) {
			sendReport("RockPKReq.ACTION_P2P:" + req.toString());
			if (req.getUserLiveId() == liveId)
				gameDelegate.gotRockPKP2PReq(req.getRadioId(), req
						.getOppoRadioTitle(), req.getPlayernum(), req.getLedou());
		}
	}

	private void processRockPKRes(RockPKRes res) {
		byte action = res.getAction();
		if (action == RockPKReq.ACTION_CHALLENGE) {
			gameDelegate.gotRockPKChallengeRes(res.getState(), res.getDesc());
		} else if (action == RockPKReq.ACTION_BROADCAST) {
			gameDelegate.gotRockPKBroadcastRes(res.getState(), res.getDesc());
		} else if (action == RockPKReq.ACTION_P2P) {
			gameDelegate.gotRockPKP2PRes(res.getState(), res.getDesc());
		} else if (action == RockPKReq.ACTION_START) {
			// An ACTION_START response goes to the same callback as a P2P response.
			gameDelegate.gotRockPKP2PRes(res.getState(), res.getDesc());
		}
	}

	/**
	 * Result 0 enters the rock scene only when not already in it and the settings pass the range
	 * check: period 2..8, limit 4..5, 60..360 s, and times from 1 up to the limit. Values out of
	 * range leave the scene unchanged without a message.
	 */
	private void processStartRockRes(StartRockRes res) {
		byte result = res.getResult();
		if (result == 0) {
			if (SCENE_ROCK != sceneStat) { // 可能会有响应包发出前DJ就结束了摇的情况
				rockGifts = res.getGifts();
				rockCollectPeriod = res.getPeriod();
				rockPKScore = res.getPkScore();
				rockDjRecord = res.getHisScore();
				rockWorldRecord = res.getWorldScore();

				byte theTimes = res.getRockTimes();
				byte theLimit = res.getLimitTimes();
				rockLeftSeconds = rockLimitSecs = res.getLimitSecs();

				// 合法检查
				if ((2 <= rockCollectPeriod && 8 >= rockCollectPeriod)
						&& (4 <= theLimit && 5 >= theLimit)
						&& (60 <= rockLeftSeconds && 360 >= rockLeftSeconds)
						&& (theTimes > 0 && theTimes <= theLimit)) {
					// The local rock count grows only when starting from the main scene, and is
					// then capped at the server's count; for example, local 3 with server 2
					// becomes 2.
					if (sceneStat == SCENE_MAIN) {
						rockTimes++;
					}
					// 已经是被同步摇，没法知道需要的次数多少
					if (rockTimes > theTimes && theTimes > 0) {
						rockTimes = theTimes;
					}
					rockTimesLimit = theLimit;
					rockLimitInterval = res.getLimitInterval();
					rockStartTime = res.getTimeFromLiveStart();
					if (liveDelegate != null) {
						liveDelegate.switchToRock();
					}
					sceneStat = SCENE_ROCK;
				}
			}
		} else {
			// Result -1 shows the limit-reached message. Result -2 passes the limit field to
			// showTimeToRock as the seconds to wait. Any other result shows a generic failure.
			if (liveDelegate != null) {
				if (-1 == result) {
					liveDelegate.gotExceptionMsg("本次直播摇起来的次数已达到上限。");
				} else if (-2 == result) {
					showTimeToRock(res.getLimitSecs());
				} else {
					liveDelegate.gotExceptionMsg("启动摇起来失败了 :-(");
				}
			}
		}
	}

	/**
	 * When the start arrives as a request, the settings are stored and the switch is scheduled
	 * delayMilliSec later through toRockTime, while processStartRockRes switches at once.
	 */
	private void processStartRockReq(StartRockReq msg) throws Exception {
		StartRockRes res = new StartRockRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());
		if (checkDuplicate((short) 0, msg)) {
			return;
		}

		rockGifts = msg.getGifts();
		rockLeftSeconds = rockLimitSecs = msg.getLimitSecs();
		rockStartTime = msg.getTimeFromLiveStart();
		rockDjWaitSecs = msg.getWaitSec();
		rockPKScore = msg.getPkScore();
		rockDjRecord = msg.getHisScore();
		rockCollectPeriod = msg.getPeriod();
		rockWorldRecord = msg.getWorldScore();
		toRockTime = (int) (System.currentTimeMillis() - openTime)
				+ this.delayMilliSec;
	}

	private void processEndRockReq(EndRockReq msg)
			throws Exception {
		EndRockRes res = new EndRockRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());

		// Handled once per rock by the scene check rather than by checkDuplicate. The scene drops
		// to main at once, while the result display waits for toRockTime.
		if (sceneStat != SCENE_MAIN) {
			sceneStat = SCENE_MAIN;
			rr = new RockResult();
			rr.setResult(msg.getResultType());
			rr.setScore(msg.getScore());
			rr.setDjFlower(msg.getDjFlower());
			rr.setDjExperience(msg.getDjExperience());
			short id = msg.getNo1LiveId();
			rr.setNo1LiveId(id);
			rr.setLiveUser1(getCachedUser(id));
			rr.setFlower1(msg.getFlower1());
			rr.setExperience1(msg.getExperience1());
			rr.setNo1Score(msg.getNo1Score());
			id = msg.getNo2LiveId();
			rr.setNo2LiveId(id);
			rr.setLiveUser2(getCachedUser(id));
			rr.setFlower2(msg.getFlower2());
			rr.setExperience2(msg.getExperience2());
			rr.setNo2Score(msg.getNo2Score());
			id = msg.getNo3LiveId();
			rr.setNo3LiveId(id);
			rr.setLiveUser3(getCachedUser(id));
			rr.setFlower3(msg.getFlower3());
			rr.setExperience3(msg.getExperience3());
			rr.setNo3Score(msg.getNo3Score());
			rr.setMyExperience(msg.getMyExperience());
			rr.setMyFlower(msg.getMyFlower());
			rr.setMyRockScore(msg.getMyRockScore());
			rr.setMyScoreOrder(msg.getMyScoreOrder());

			// A negative flower or experience value for any of the top three sends the code to the
			// else branch, which drops rr, so no end display is scheduled.
			if (rr.getFlower1() >= 0 && rr.getFlower2() >= 0
					&& rr.getFlower3() >= 0 && rr.getExperience1() >= 0
					&& rr.getExperience2() >= 0 && rr.getExperience3() >= 0) {
				// The display delay follows the audio delay, reduced by 2000 ms above 5000 and
				// raised to 200 below 200. A delay of 7000 gives 5000, 3000 stays 3000, and 100
				// gives 200.
				int add = this.delayMilliSec;
				if (add > 5000) {
					add -= 2000;
				} else if (200 > add) {
					add = 200;
				}

				toRockTime = (int) (System.currentTimeMillis() - openTime)
						+ add;
				// 结束摇时停止打鼓判断
				if (rockMgr != null) {
					rockMgr.stopRock();
					rockMgr = null;
				}

				/******** 摇摇抢礼包的处理！ *************/
				if (msg.getUserGiftLefts() != null && userRockGiftInfo != null) {
					// Gift leftovers are applied only once userRockGiftInfo exists, which happens
					// after a QUERY_GIFTS response.
					liveDelegate
							.refreshUserRockGiftLeft(userRockGiftInfo
									.updateUserRockGiftLefts(msg
											.getUserGiftLefts()));
					// The best-luck line names this user when they came first. Otherwise it gives
					// the winner's score, the winner's nick when cached, and this user's own
					// score.
					if (msg.getUserGiftNo1Score() > 0) {
						StringBuilder sb = new StringBuilder();
						if (msg.getUserGiftNo1UserId() == userId) {
							sb.append("恭喜您本轮摇摇抢礼包手气最佳，抢到").append(
									msg.getUserGiftMyScore());
						} else {
							sb.append("本轮摇摇抢礼包手气最佳者抢到").append(
									msg.getUserGiftNo1Score());
							CachedLiveUser lu = getCachedUserByUserId(msg
									.getUserGiftNo1UserId());
							if (lu != null) {
								sb.append("，Ta是").append(lu.getNick());
							}
							sb.append("，您抢到").append(msg.getUserGiftMyScore());

						}
						liveDelegate.gotSystemInfo(sb.toString(),
								(byte) 4);
					}
				}
			} else {
				rr = null;
			}
		}
	}

	/**
	 * Stores the bet totals from a bet response so liveComeToFront can replay them.
	 */
	private void processBetRockPKRes(BetRockPKRes msg) {
		totalBet1 = msg.getTotalBet1();
		totalBet2 = msg.getTotalBet2();
		myBet1 = msg.getMyBet1();
		myBet2 = msg.getMyBet2();
		gameDelegate.gotRockPKBetRes(msg);
	}

	private void processBetRockPKReq(BetRockPKReq msg) throws Exception {
		/** 谁下注了 */
		// A bet is acknowledged and applied only when addressed to this liveId.
		if (msg.getUserLiveId() != liveId) {
			return;
		}

		// Acknowledged and keyed for duplicates on the source liveId. Only the totals are taken
		// from the request, not this user's own bets.
		BetRockPKRes res = new BetRockPKRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());
		if (checkDuplicate(msg.getSrcLiveId(), msg)) {
			return;
		}
		totalBet1 = msg.getTotalBet1();
		totalBet2 = msg.getTotalBet2();
		gameDelegate.gotRockPKBetReq(msg);
	}

	/**
	 * Works out a player's move by comparing the slot given as currOrder with the slot that liveId
	 * held in lastRockPKReport. A later slot now gives ORDER_DOWN and an earlier one ORDER_UP.
	 * liveId 0 marks an empty slot and counts as unchanged.
	 */
	private byte getRockPKOrderState(int currOrder, short liveId,
			boolean isOurPlayer) {
		if (liveId == 0)
			return ORDER_NOCHANGE;

		// Before any report, lastRockPKReport is null and every previous slot reads as 0.
		short[] playerId = new short[3];
		if (isOurPlayer) {
			playerId[0] = lastRockPKReport == null ? 0 : lastRockPKReport
					.getOurNo1LiveId();
			playerId[1] = lastRockPKReport == null ? 0 : lastRockPKReport
					.getOurNo2LiveId();
			playerId[2] = lastRockPKReport == null ? 0 : lastRockPKReport
					.getOurNo3LiveId();
		} else {
			playerId[0] = lastRockPKReport == null ? 0 : lastRockPKReport
					.getOpNo1LiveId();
			playerId[1] = lastRockPKReport == null ? 0 : lastRockPKReport
					.getOpNo2LiveId();
			playerId[2] = lastRockPKReport == null ? 0 : lastRockPKReport
					.getOpNo3LiveId();
		}

		boolean found = false;
		for (int i = 0; i < 3; i++) {
			if (playerId[i] == liveId) {
				if (currOrder == i)
					return ORDER_NOCHANGE;
				return currOrder > i ? ORDER_DOWN : ORDER_UP;
			}
			found = true;
		}
		if (found)
			return ORDER_FASTUP;

		return ORDER_NOCHANGE;
	}

	private void processReportRockPKRes(ReportRockPKRes msg) {
		byte seq = (byte) msg.getSequence();
		// Compares the low byte with the last report response of either kind.
		if (lastRockReportResSeq == seq) {
			// 该应答已经收到过
			return;
		}

		lastRockReportResSeq = seq;
		// Result code -1 stops the PK manager and returns to the main scene without a report.
		if (msg.getResCode() == -1) {
			if (rockPKMgr != null) {
				rockPKMgr.stopRock();
				rockPKMgr = null;
			}
			sceneStat = SCENE_MAIN;
			return;
		}

		// The order states are computed before lastRockPKReport is replaced below, so each one is
		// compared with the previous report.
		RockPKReport rr = new RockPKReport();
		rr.setOurScore(msg.getOurScore());
		rr.setOpponentScore(msg.getOpponentScore());
		rr.setMyScore(msg.getMyScore());
		rr.setScoreOrder(msg.getScoreOrder());
		rr.setOurUser1(getCachedUser(msg.getOurNo1LiveId()));
		rr.setOurNo1OrderType(getRockPKOrderState(0, msg.getOurNo1LiveId(),
				true));
		rr.setOurUser2(getCachedUser(msg.getOurNo2LiveId()));
		rr.setOurNo2OrderType(getRockPKOrderState(1, msg.getOurNo2LiveId(),
				true));
		rr.setOurUser3(getCachedUser(msg.getOurNo3LiveId()));
		rr.setOurNo3OrderType(getRockPKOrderState(2, msg.getOurNo3LiveId(),
				true));

		// Opponents are built from the nick and head fields of the report rather than from the
		// cache, and only for liveIds above 0.
		if (msg.getOpNo1LiveId() > 0) {
			LiveUser o1 = new LiveUser();
			o1.setLiveId(msg.getOpNo1LiveId());
			o1.setPortraitUrl(msg.getOpNo1Head());
			o1.setNick(msg.getOpNo1Nick());
			rr.setOppUser1(o1);
			rr.setOpNo1OrderType(getRockPKOrderState(0, msg.getOpNo1LiveId(),
					false));
		}
		if (msg.getOpNo2LiveId() > 0) {
			LiveUser o2 = new LiveUser();
			o2.setLiveId(msg.getOpNo2LiveId());
			o2.setPortraitUrl(msg.getOpNo2Head());
			o2.setNick(msg.getOpNo2Nick());
			rr.setOppUser2(o2);
			rr.setOpNo2OrderType(getRockPKOrderState(1, msg.getOpNo2LiveId(),
					false));
		}
		if (msg.getOpNo3LiveId() > 0) {
			LiveUser o3 = new LiveUser();
			o3.setLiveId(msg.getOpNo3LiveId());
			o3.setPortraitUrl(msg.getOpNo3Head());
			o3.setNick(msg.getOpNo3Nick());
			rr.setOppUser3(o3);
			rr.setOpNo3OrderType(getRockPKOrderState(2, msg.getOpNo3LiveId(),
					false));
		}
		// The report's PK length replaces rockPKLimitSecs, which moves the PK countdown.
		rockPKLimitSecs = msg.getPktime();
		lastRockPKReport = msg;

		rr.setGiftIds(msg.getGiftBoxes());
		gameDelegate.gotRockPKReport(rr);
	}

	private void processReportRockRes(ReportRockRes msg) {
		byte seq = (byte) msg.getSequence();
		if (lastRockReportResSeq == seq) {
			// 该应答已经收到过
			return;
		}
		lastRockReportResSeq = seq;

		// Reports outside the rock scene are dropped after their sequence byte is recorded.
		if (sceneStat == SCENE_ROCK) {
			RockReport rr = new RockReport();
			rr.setLevel(msg.getLevel());
			rr.setDjRockStat(msg.getDjRockStat());
			int score = msg.getScore();
			rr.setScore(score);
			byte result = msg.getResultType();
			rr.setResult(result);
			// 结果有变化时才更新目标提示
			if (result != rockResultType) {
				// The goal hint is set only when the result type changes, starting from the -1 set
				// by startRock. If the world record is broken there is no hint. If the day and DJ
				// records are both broken, the hint is the world record, or none when that is 0.
				// Otherwise the hint is the lower of the day best (rockPKScore) and the DJ record,
				// or the higher one once the lower is broken.
				rockResultType = result;
				if (rr.isWordRecordBroken()) {
					rr.setGoalDesc(noGoalDesc);
				} else if (rr.isDayRecordBroken() && rr.isDJRecordBroken()) {
					rr.setGoalDesc(rockWorldRecord == 0 ? noGoalDesc
							: worldRecordGoalDesc + rockWorldRecord);
				} else if (rockDjRecord >= rockPKScore) {
					rr.setGoalDesc(rr.isDayRecordBroken() ? djRecordGoalDesc
							+ rockDjRecord
							: dayRecordGoalDesc + rockPKScore);
				} else {
					rr.setGoalDesc(rr.isDJRecordBroken() ? dayRecordGoalDesc
							+ rockPKScore
							: djRecordGoalDesc + rockDjRecord);
				}
			}
			rr.setRockerScore(msg.getRockerScore());
			rr.setAbove(msg.getAbove());
			rr.setUnder(msg.getUnder());
			rr.setScoreOrder(msg.getScoreOrder());
			rr.setUserCount(msg.getAudienceCount());
			rr.setRiseNicks(msg.getNicks());
			rr.setGiftIds(msg.getGiftBoxes());
			short id = msg.getNo1LiveId();
			rr.setNo1LiveId(id);
			rr.setLiveUser1(getCachedUser(id));
			id = msg.getNo2LiveId();
			rr.setNo2LiveId(id);
			rr.setLiveUser2(getCachedUser(id));
			id = msg.getNo3LiveId();
			rr.setNo3LiveId(id);
			rr.setLiveUser3(getCachedUser(id));
			rockDelegate.gotRockReport(rr);
		}
	}

	private void processControlReq(ControlReq msg) throws Exception {
		ControlRes res = new ControlRes();
		res.setLiveId(liveId);
		msgSender.sendRes(res, msg.getSequence());

		if (checkDuplicate((short) 0, msg)) {
			return;
		}

		byte action = msg.getAction();
		// Actions 1..3 report the abort to the delegate and end the session without a leave
		// callback. LIVE_AUTO_OFF ends it as the DJ going offline.
		if (1 <= action
				&& 3 >= action) {
			if (liveDelegate != null) {
				liveDelegate.abortLive(action);
			}
			cleanup(LEAVE_ABORT);
		} else if (ControlReq.LIVE_AUTO_OFF == action) {
			cleanup(ILiveDelegate.LEAVE_DJ_OFFLINE);
		} else if (ControlReq.ROCK_INFO == action) {
			if (liveDelegate != null) {
				liveDelegate.gotSystemInfo(msg.getContent(),
						(byte) 4);
			}
		} else if (ControlReq.ROCKPK_TIME_CHANGE == action) {
			// 内容格式：PK时长|提示
			try {
				if (msg.getContent() == null || msg.getContent().length() <= 0)
					return;

				// The content has the form seconds|text: "90|longer PK" sets rockPKLimitSecs to 90
				// and shows "longer PK". Content without '|' or with a non-number before it throws
				// inside the try and is ignored.
				String num = msg.getContent().substring(0,
						msg.getContent().indexOf("|"));
				String desc = msg.getContent().substring(
						msg.getContent().indexOf("|") + 1,
						msg.getContent().length());

				rockPKLimitSecs = (short) Integer.parseInt(num);
				liveDelegate.gotExceptionMsg(desc);
			} catch (Exception e) {
			}
		} else if (ControlReq.PUT_TO_END == action) {
			if (liveDelegate != null) {
				liveDelegate.gotExceptionMsg("已经成功将本频道放到最后！");
			}
		}
	}

	/**
	 * 接收方为其增加或更新对应的用户信息
	 * 
	 * @param req
	 * @return
	 */
	private LiveUser dealMicUser(short userLiveId, ExchangeMicReq req) {
		// Caches the mic user from the request fields when unknown, or refreshes the known entry,
		// and returns the cached entry. putUserToCache marks a new user as having a mic.
		LiveUser lu = getCachedUser(userLiveId);

		if (lu == null) {
			putUserToCache(userLiveId, req.getUserId(), req.getNick(),
					req.getSex(), req.getHeadUrl(), req.getPropId(),
					req.getClientType());
			lu = getCachedUser(userLiveId);
		} else {
			lu.setNick(req.getNick());
			lu.setPortraitUrl(req.getHeadUrl());
			lu.setSex(req.getSex());
			lu.setPropId(req.getPropId());
			lu.setHasMic(true);
		}
		return lu;
	}

	private void processMicRequest(ExchangeMicReq req) {
		short userLiveId = req.getUserLiveId();
		LiveUser lu = dealMicUser(userLiveId, req);
		// The request flags are kept on the cached user, so getLiveUsersInMicOrder sorts
		// requesters first.
		lu.setReqMic(true);
		lu.setReqMicMsg(req.getMsg());
		requestMicNotProcessed = true;
		liveDelegate.gotMicRequest(lu);
	}

	/**
	 * Records an accepting user as the delegated DJ before the delegate is told.
	 */
	private void processMicAcceptance(boolean isAccepted, ExchangeMicReq req) {
		short userLiveId = req.getUserLiveId();

		if (isAccepted) {
			deleDjLiveId = userLiveId;
		}

		LiveUser lu = dealMicUser(userLiveId, req);
		liveDelegate.gotMicAcceptance(isAccepted, lu);
	}

	private void processMicInfo(ExchangeMicReq req) {
		if (liveDelegate != null) {
			liveDelegate.gotExceptionMsg(req.getMsg());
		}
	}

	/**
	 * Closes any line and clears the line and delegation ids, then tells the delegate before
	 * resetting packetMgr.
	 */
	private void micReturnedFromDele(LiveUser dj) {
		cleanLine();
		lineLiveId = 0;
		deleDjLiveId = 0;
		liveDelegate.gotMicReturn(dj);
		packetMgr.resetX();
	}

	/**
	 * When no mic action is pending, the packet reset is deferred by 1500 ms through micTimeType
	 * 2. If one is pending, the reset happens now, so the pending action is not overwritten.
	 */
	private void resetPacketMgr() {
		if (micTime == 0) {
			micTime = (int) (System.currentTimeMillis() - openTime) + 1500; // 收到麦克风通知后，等1.5秒确保包序列从新设置
			micTimeType = 2;
		} else {
			packetMgr.resetX();
		}
	}

	/**
	 * Runs when this client stops being the delegated DJ: it stops its DJ audio and defers the
	 * packet reset.
	 */
	private void giveupMic() {
		lineLiveId = 0;
		deleDjLiveId = 0;
		endDJAudio();
		liveDelegate.gotMicReturnRes();
		resetPacketMgr();
	}

	private void processExchangeMicReq(ExchangeMicReq req)
			throws Exception {
		byte theState = req.getState();
		ExchangeMicRes res = new ExchangeMicRes();
		res.setState(theState);
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());
		short userLiveId = req.getUserLiveId();
		if (checkDuplicate(userLiveId, req)) {
			return;
		}

		switch (theState) {
		case ExchangeMicReq.EXCHANGE_MIC_INFO:
			processMicInfo(req);
			break;
		// a request: give the live a mic
		case ExchangeMicReq.EXCHANGE_MIC_START:
			// A grant addressed to this client is shown at once when the delay less 1200 ms is
			// under 3000, and is otherwise deferred by that amount; for example, a 5000 ms delay
			// gives the grant 3800 ms later.
			if (deleDjLiveId != liveId && liveId == req.getUserLiveId()) {
				int theDelay = delayMilliSec - 1200;
				if (3000 > theDelay) {
					liveDelegate.gotMicGrant();
				} else {
					micTime = (int) (System.currentTimeMillis() - openTime)
							+ theDelay;
					micTimeType = 0;
				}
			}
			break;
		// 被收回了麦克风
		case ExchangeMicReq.EXCHANGE_MIC_END:
			// Take-back and return act only when they name the current delegated DJ.
			if (req.getUserLiveId() == deleDjLiveId) {
				liveStat = ILiveDelegate.LIVE_STATE_PAUSE;
				if (lineLiveId != 0) {
					liveDelegate.quitLine(null);
					cleanLine();
				}
				lineLiveId = 0;
				deleDjLiveId = 0;
				liveDelegate.micTakenBack(getCachedUser(djLiveId));
				endDJAudio();
				resetPacketMgr();
			}
			break;
		// 还麦克风
		case ExchangeMicReq.EXCHANGE_MIC_RETURN:
			if (req.getUserLiveId() == deleDjLiveId) {
				liveStat = ILiveDelegate.LIVE_STATE_PAUSE;
				micReturnedFromDele(getCachedUser(djLiveId));
				resetPacketMgr();
			}
			break;
		// 申请麦克风
		case ExchangeMicReq.EXCHANGE_MIC_REQUEST:
			processMicRequest(req);
			break;
		// 接受/交给 麦克风
		case ExchangeMicReq.EXCHANGE_MIC_START_RES_OK:
			liveStat = ILiveDelegate.LIVE_STATE_PAUSE;
			// If this client holds the delegated mic, it gives it up and records the new delegate.
			// Otherwise it records the accepting user as delegate and stops its own DJ audio.
			if (liveId == deleDjLiveId) {
				giveupMic();
				deleDjLiveId = req.getUserLiveId();
			} else {
				processMicAcceptance(true, req);
				endDJAudio();
				resetPacketMgr();
			}
			break;
		// 拒绝麦克风
		case ExchangeMicReq.EXCHANGE_MIC_START_RES_NO:
			processMicAcceptance(false, req);
			break;
		}
	}

	/**
	 * 请求连线后服务器返回
	 */
	public void processCallRes(CallRes res) {
		// A failed call shows its description. If the failed call was a DJ start and no line is
		// set, the line manager is torn down.
		if (res.getResult() != 0) {
			gotEception(res.getDesc());
			if (res.getState() == CallReq.CALL_REQ_DJ_START
					&& (lineLiveId == 0))
			{
				cleanLine();
			}
		}
	}

	private void processExchangeMicRes(ExchangeMicRes res) {
		byte theResult = res.getResult();
		switch (res.getState()) {
		// confirm: give the ret
		case ExchangeMicReq.EXCHANGE_MIC_START:
			liveDelegate.gotMicGrantRes(theResult, res.getDesc());
			break;
		// 收回了 mic 返回
		case ExchangeMicReq.EXCHANGE_MIC_END:
			// A successful take-back clears the line and the delegation; a failure shows the
			// description.
			if (theResult == 0) {
				liveStat = ILiveDelegate.LIVE_STATE_PAUSE;
				cleanLine();
				lineLiveId = 0;
				deleDjLiveId = 0;
				liveDelegate.gotMicTakenBackRes();
			} else {
				liveDelegate.gotExceptionMsg(res.getDesc());
			}
			break;
		// 交还了 mic 返回
		case ExchangeMicReq.EXCHANGE_MIC_RETURN:
			if (liveId == deleDjLiveId) {
				liveStat = ILiveDelegate.LIVE_STATE_PAUSE;
				giveupMic();
			}
			break;
		// 请求麦克风返回
		case ExchangeMicReq.EXCHANGE_MIC_REQUEST:
			liveDelegate.gotMicRequestRes(theResult, res.getDesc());
			break;
		// 确认了麦 返回
		case ExchangeMicReq.EXCHANGE_MIC_START_RES_OK:
			// A successful acceptance makes this client the delegated DJ, once. A failure is
			// passed on with its result.
			if (theResult == 0) {
				if (deleDjLiveId != liveId) {
					liveStat = ILiveDelegate.LIVE_STATE_PAUSE;
					deleDjLiveId = liveId;
					liveDelegate.gotMicAcceptanceRes(theResult, res.getDesc());
				}
			} else {
				liveDelegate.gotMicAcceptanceRes(theResult, res.getDesc());
			}
			break;
		}
	}

	private void processDJStartLineReq(CallReq req) {
		short theLiveId;
		if (deleDjLiveId == 0) {
			theLiveId = djLiveId;
		} else {
			theLiveId = deleDjLiveId;
		}

		// Only a line start from the acting DJ is kept in pendingCallReq for acceptLineReq. If
		// that DJ is not cached, a query is sent and the request is not kept.
		if (theLiveId == req.getUserLiveId()) {
			LiveUser lu = getCachedUser(theLiveId);
			if (lu == null) {
				queryLiveUserFromLiveServer(theLiveId);
			} else {
				pendingCallReq = req;
				liveDelegate.lineAsked(lu);
			}
		}
	}

	/**
	 * An unknown requester is queried and the request is not shown; a known requester is flagged
	 * and shown.
	 */
	private void processLineReq(short userLiveId, String aMsg) {
		LiveUser lu = getCachedUser(userLiveId);
		if (lu == null) {
			queryLiveUserFromLiveServer(userLiveId);
		} else {
			lu.setReqLine(true);
			lu.setReqLineMsg(aMsg);
			liveDelegate.gotLineRequest(lu);
		}
	}

	private void processLineEndReq(short userLiveId, boolean isDJEnd) {
		// The line manager is stopped first, whichever side ended. The message depends on whether
		// the DJ ended it and whether this client was the line user, and lineLiveId is cleared in
		// every case.
		cleanLine();
		if (userLiveId == lineLiveId) {
			LiveUser lu = getCachedUser(userLiveId);
			if (lu == null) {
				gotEception("不知名的连线断开了");
			} else {
				if (isDJEnd) {
					if (liveId == userLiveId) {
						gotEception("DJ结束了和你的连线");
						lu = getCachedUser(getRealLineLiveId());
					} else {
						gotEception("DJ结束了和" + lu.getNick() + "的连线");
					}
				} else {
					gotEception(lu.getNick() + "结束了连线");
				}
				liveDelegate.quitLine(lu);
			}
		} else {
			gotEception("连线断开了, lineLiveId不对");
		}
		lineLiveId = 0;
	}

	private void processCallReq(CallReq req) throws Exception {
		byte theState = req.getState();
		CallRes res = new CallRes();
		res.setState(theState);
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());
		short userLiveId = req.getUserLiveId();
		if (checkDuplicate(userLiveId, req)) {
			return;
		}

		switch (theState) {
		case CallReq.CALL_REQ_DJ_START:
			processDJStartLineReq(req);
			break;
		case CallReq.CALL_REQ_DJ_END:
			processLineEndReq(userLiveId, true);
			break;
		case CallReq.CALL_REQ_QUIT:
			processLineEndReq(userLiveId, false);
			break;
		case CallReq.CALL_REQ_TO_LINE_DJ: // 请求连线
			processLineReq(userLiveId, req.getMsg());
			break;
		case CallReq.CALL_REQ_ABORT:
			processLineAbort(req);
			break;
		case CallReq.CALL_REQ_START_RES_OK: // 接受连线，需要UDP穿透
			// The OK response is passed on only while a line manager exists.
			if (lineMgr != null) {
				lineMgr.gotOkLineRes(req);
			}
			break;
		case CallReq.CALL_REQ_START_RES_NO: // 拒绝连线
			LiveUser lu = getCachedUser(userLiveId);
			gotEception((lu != null ? lu.getNick() : "对方") + "没有接受连线");
			break;
		case CallReq.CALL_REQ_DJ_ACK: // 全方位确认连线，确认自己可以向对方
			// A DJ acknowledgement sets lineLiveId to the acknowledged user. Other clients are
			// told about the new line when that user is cached.
			lineLiveId = userLiveId;
			if (liveId != userLiveId) {
				LiveUser theLu = getCachedUser(userLiveId);
				if (theLu != null) {
					liveDelegate.setupLine(theLu);
					gotEception("DJ和" + theLu.getNick() + "连线了");
				}
			}
			break;
		}
	}

	private void processLiveUserNotice(LiveUserNotice req)
			throws Exception {
		// Keyed for duplicates on sender 0. Each listed user goes through cacheUser, so a user
		// cached under another liveId is moved to the new one.
		LiveUserNoticeRes res = new LiveUserNoticeRes();
		msgSender.sendRes(res, req.getSequence());
		if (checkDuplicate((short) 0, req)) {
			return;
		}
		CachedLiveUser[] clus = req.getLiveUsers();
		if (clus != null) {
			for (int i = 0; i < clus.length; i++) {
				cacheUser(clus[i]);
			}
		}
	}

	/**
	 * 确定坐旁坐观众
	 * 
	 * @param clus
	 * @return 坐旁观众的数量
	 */
	private synchronized int dealSitAudiences(CachedLiveUser[] clus) {
		// Copies the list into the seats in order, caching each user, and clears the remaining
		// seats. Returns the list length, or 0 for null.
		int count = 0;
		int i;
		if (null != clus) {
			count = clus.length;
			for (i = 0; i < count; i++) {
				cacheUser(clus[i]);
				sitAudiences[i] = clus[i];
			}
		}

		for (i = count; i < sitAudiences.length; i++) {
			sitAudiences[i] = null;
		}
		return count;
	}

	private void processAttendNoticeRes(AttendNoticeRes msg) {
		int count = dealSitAudiences(msg.getSitAudiences());
		if (count > 0) {
			liveDelegate.reseat();
		}
	}

	/** 从网络上接收消息的队列 */
	private LinkedBlockingQueue<IMessage> msgQueue;
	/**
	 * Started by init after the first connect. It runs the timers and the process handlers, while
	 * processMsg runs on this thread.
	 */
	private Thread msgProcThread;

	private void processMsg(final IMessage msg, long now) throws Exception {
		if (msg == null)
			return;
		if (msg instanceof IResponse) {
			// A response is queued only if pendingMgr still holds its request. Otherwise it is
			// dropped, and reported unless it is a ControlRes.
			PendingMsg pending = pendingMgr.remove((IResponse) msg);
			if (pending == null) {
				if (!(msg instanceof ControlRes)) {
					sendReport("no req for response cmd=" + msg.getCommand());
				}
			} else {
				msgQueue.add(msg);
			}
			return;
		}
		if (msg instanceof AudioPacket) {
			checkNetTime = now;
			// Audio is handled on the socket thread without queueing. It is ignored while this
			// client's liveId equals lineLiveId or before packetMgr exists, but it still counts as
			// traffic for the 5 s check.
			if (liveId != lineLiveId && packetMgr != null) {
				AudioPacket ap = (AudioPacket) msg;
				packetMgr.onPacketReceived(ap);
				// A packet flagged for music sync starts one SYNC_MUSIC_QUERY. Later flags are
				// ignored until processQueryRes clears doingMusicSync.
				if (ap.isToSyncMusic() && !doingMusicSync) {
					doingMusicSync = true;
					QueryReq req = new QueryReq();
					req.setType(QueryReq.SYNC_MUSIC_QUERY);
					sendNeedResRequest(req);
				}
			}
			return;
		}
		if (msg instanceof PacketReq) {
			packetMgr.requestPackage((PacketReq) msg);
			return;
		}
		msgQueue.add(msg);
	}

	/**
	 * Builds the join request from the current user and the Live settings. The limit is sent in
	 * whole minutes, so 3600 s goes as 60 and 150 s as 2.
	 */
	private void sendStartLiveReq() throws Exception {
		User user = LhbApplication.getInstance().getCurrentUser();
		StartLiveReq req = new StartLiveReq();
		userId = user.getUserId();
		req.setUserId(userId);
		req.setRegisteredUser(user.isThirdPartyLogin());
		req.setProtocolLevel(CURRENT_PROTOCOLLEVEL);
		req.setPropId(user.getEquipmentId());
		req.setClientType(LiveUtil.getClientType());
		req.setDjUserId(mLive.getDjUserId());
		req.setRadioId(mLive.getRadioId());
		req.setAudienceLimit(mLive.getAudienceLimit());
		req.setTimeLimitInMinute((short) (mLive.getLiveLimitSecs() / 60));
		req.setNick(user.getNickName());
		req.setHeadUrl(user.getImage());
		req.setAdmin(user.isAdmin());
		req.setSex(user.getSex());
		// 重新设置equipmentId
		req.setPropId(user.getEquipmentId());
		req.setWifi(LhbApplication.getInstance().getNetworkStatus() == 2);
		msgSender.sendReq(req);
	}

	/** 连接直播服务器 */
	public void connectLiveServer() {
		// Skipped while leaving. A reconnect closes the old selector and channel before opening
		// new ones.
		if (isLeaving) {
			return;
		}
		try {
			if (msgSender != null) {
				selector.close();
				channel.disconnect();
				channel.socket().close();
				channel.close();
			}
			channel = DatagramChannel.open();
			channel.configureBlocking(false);

			// 适当调整socket 大小
			int theSize = channel.socket().getReceiveBufferSize();
			// The receive buffer is raised to 50 KB only when the platform default is smaller.
			int minSize = 50 * 1024;
			if (minSize > theSize) {
				channel.socket().setReceiveBufferSize(minSize);
			}

			SocketAddress sa = new InetSocketAddress(mLive.getServerAddr(),
					mLive.getServerPort());
			// Connecting the datagram channel ties it to the server's address, so read returns
			// only that peer's datagrams.
			channel.connect(sa);
			selector = Selector.open();
			channel.register(selector, SelectionKey.OP_READ);

			// The pending manager and the 18 s duplicate timeout are set on the first connect
			// only, while the sender is rebuilt each time around the new channel.
			if (pendingMgr == null) {
				duplicateCheckTimeout = 18 * 1000;
				pendingMgr = new PendingMgrClient();
				pendingMgr.setLiveClient(this);
				pendingMgr.setSizeLimit(1000);
			}
			msgSender = new ConnectedUdpSender(channel, pendingMgr);

			sendStartLiveReq();
		} catch (Exception e) {
			if (liveDelegate != null) {
				liveDelegate.gotExceptionMsg("连接直播服务器失败了。");
			}
			LhbApplication.getInstance().reportUserAction(
					"connLiveErr___" + e.toString() + "___uId_" + userId, "",
					"");
		}
	}

	private void initPacketMgr() {
		packetMgr = new ClientPacketMgr();
		packetMgr.setClient(this);
		packetMgr.init();
	}

	/**
	 * Returns -1 when the first connect leaves no selector or when anything throws, which makes
	 * run return at once; otherwise returns 0.
	 */
	private int init() {
		try {
			// With packetMgr present the session is being restarted: the packet manager is reset
			// and the join request is resent on the existing channel.
			if (packetMgr != null) {
				packetMgr.reset();
				sendStartLiveReq();
			} else {
				connectLiveServer();
				if (selector == null) {
					return -1;
				}
				workStat = 1;
				msgProcThread.start();
			}
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	@Override
	public void run() {
		// Runs at Android's audio thread priority.
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		if (init() != 0) {
			return;
		}

		// One 2048-byte buffer is reused for every datagram. A larger datagram is cut short,
		// because DatagramChannel.read discards whatever does not fit.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
		while (workStat > 0) {
			try {
				long now = System.currentTimeMillis();
				// now is read before select, so it can be up to a second old when passed to
				// processMsg.
				int eventsCount = selector.select(1000);
				if (eventsCount > 0) {
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					Iterator<SelectionKey> itSelectKey = selectedKeys
							.iterator();
					while (itSelectKey.hasNext()) {
						SelectionKey sk = itSelectKey.next();
						itSelectKey.remove();
						if (sk.isReadable()) {
							DatagramChannel sc = (DatagramChannel) sk
									.channel();
							sc.read(byteBuffer);
							byteBuffer.flip();
							IMessage msg = MsgDecoder.decodeMsg(byteBuffer);
							processMsg(msg, now);
							byteBuffer.clear();
						}
					}
				}
				else {
					// After a second with no datagrams while playing, more than 5 s without audio
					// triggers a keep-alive and pushes checkNetTime 6 s ahead, so the next try
					// comes at least 11 s later. When not playing, checkNetTime is pushed ahead on
					// each idle second.
					if ((0 != checkNetTime) && (liveStat == ILiveDelegate.LIVE_STATE_PLAYING)) {
						if ((now - checkNetTime) > (5 * 1000)) // 5秒没有收到包，尝试保活
						{
							sendReport("try keep alive, checkNetTime="
									+ (now - checkNetTime));
							sendKeepAlive(now);
							checkNetTime = now + (6 * 1000);
						}
					}
					else {
						checkNetTime = now + (6 * 1000);
					}
				}
			} catch (Exception e) {
				// The buffer is cleared so a half-read datagram does not stay in it. A
				// ClosedSelectorException is not reported; other errors are sent with their top
				// two stack frames.
				byteBuffer.clear();
				LogUtil.e("liveClient", "live run:" + e);
				try {
					if (!(e instanceof ClosedSelectorException)) {
						StringBuilder sf = new StringBuilder(1024);
						sf.append(e.toString()).append(" | ");
						StackTraceElement[] trace = e.getStackTrace();
						for (int i = 0; i < trace.length && i < 2; i++) {
							sf.append(trace[i]).append(" | ");
						}
						sendReport("SocketTh: " + sf.toString());
					}
				} catch (Exception e1) {
					sendReport("SocketTh1: " + e1.toString());
				}
			}
		}
	}

	/**
	 * Creates a new streamer and mixer on each call; endDJAudio releases them.
	 */
	public int initDJAudio(double bgMusicVolume) {
		audioStreamer = new LiveAudioStreamer();
		audioStreamer.init(LhbApplication.getInstance().audioDelegate,
				bgMusicVolume);

		mixer = new LiveMixer();
		mixer.start(audioStreamer, this);

		return 0;
	}

	/**
	 * Cleans up both only when a mixer exists, since initDJAudio creates them together.
	 */
	private void endDJAudio() {
		if (mixer != null) {
			mixer.cleanup();
			audioStreamer.cleanup();
			audioStreamer = null;
			mixer = null;
		}
	}

	/**
	 * Returns the DJ mixer when one exists, else the line manager's mixer, else null.
	 */
	public IAudioMixer getLiveMixer() {
		return mixer != null ? mixer
				: (lineMgr != null ? lineMgr.getLineMixer() : null);
	}

	public LiveAudioStreamer getAudioStreamer() {
		return audioStreamer;
	}

	/**
	 * Returns -1 for a radio other than the first call's, -2 while running, and 0 after starting
	 * this thread, whose run connects and joins.
	 */
	public synchronized int startLive(Live aLive,
			ILiveDelegate liveDelegate, IGameDelegate gameDelegate)
			throws Exception {
		// 更换频道，首次频道号是确定的
		if (mLive != null && mLive.getRadioId() != aLive.getRadioId()) {
			return -1;
		}
		if (workStat > 0) {
			return -2;
		}

		this.mLive = aLive;

		this.liveDelegate = liveDelegate;
		this.gameDelegate = gameDelegate;
		LhbApplication.getInstance().setAllBlessArray(null);

		setName("liveEngTh");
		super.start();

		return 0;
	}

	/**
	 * Stops the audio, rock, PK, packet and line managers and tells the delegate unless the reason
	 * is LEAVE_ABORT. Only then does it zero workStat and close the selector and channel, which
	 * ends both loops.
	 */
	public void cleanup(byte reason) {
		LhbApplication.getInstance().endLive(liveId);
		endDJAudio();
		if (rockMgr != null) {
			rockMgr.stopRock();
		}
		if (rockPKMgr != null) {
			rockPKMgr.stopRock();
		}
		if (packetMgr != null) {
			packetMgr.toStop();
		}
		if (lineMgr != null) {
			lineMgr.toStop();
			lineMgr = null;
		}
		if (reason != LEAVE_ABORT && liveDelegate != null) {
			liveDelegate.leaveLive(reason);
		}
		workStat = 0;
		FileUtil.closeQuietly(selector);
		FileUtil.closeQuietly(channel);
	}

	/**
	 * Sends a DJ or audience end LeaveNotice. The session ends when the response arrives in
	 * processLeaveNoticeRes.
	 */
	public void endLive() {
		isLeaving = true;
		sendLeaveNotice(liveId == djLiveId ? LeaveNotice.LEAVE_ACTION_DJ_END
				: LeaveNotice.LEAVE_ACTION_AUD_END);
	}

	private void sendLeaveNotice(byte action) {
		// A client in a line that is not the acting DJ quits the line first.
		if (isInLine() && !this.isActAsDJ()) {
			quitLine();
		}
		LeaveNotice req = new LeaveNotice();
		req.setLiveId(liveId);
		req.setUserId(userId);
		req.setAction(action);
		try {
			LhbApplication.getInstance().endLive(liveId);
			msgSender.sendReq(req);
		} catch (Exception e) {
		}
	}

	/**
	 * 缓存用户信息。如果满了，先做清理 策略：定期清理刚进来后即离开的人
	 * 
	 * @param clu
	 * @return
	 */
	private synchronized int cacheUser(CachedLiveUser clu) {
		int size = liveUserMap.size();
		// Once the map holds more than 80% of the 500-entry sill (400 entries), entries idle for
		// at least cachUserTimeSill seconds are evicted, except the DJ. The idle limit then
		// shortens by 5 s, down to 180, when over 425 remain, or lengthens by 5 s, up to 600, when
		// under 350 remain.
		if (size > cachUserCountSill * 0.8) {
			long now = System.currentTimeMillis() / 1000;
			Enumeration<CachedLiveUser> en = liveUserMap.elements();
			while (en.hasMoreElements()) {
				CachedLiveUser lu = en.nextElement();
				if ((now - lu.getLastVisit()) >= cachUserTimeSill
						&& lu.getLiveId() != djLiveId) {
					liveUserMap.remove(lu.getLiveId());
					userIdUserMap.remove(lu.getUserId(), lu);
				}
			}
			size = liveUserMap.size();
			if (size > cachUserCountSill * 0.85) {
				if (cachUserTimeSill > 180) {
					cachUserTimeSill -= 5;
				}
			} else if (size < cachUserCountSill * 0.7) {
				if (cachUserTimeSill < 600) {
					cachUserTimeSill += 5;
				}
			}
		}
		int userId = clu.getUserId();
		// A user is kept under one liveId: any entry with the same userId is removed from both
		// maps before the new one is added.
		CachedLiveUser theLiveUser = userIdUserMap.remove(userId);
		if (theLiveUser != null) {
			liveUserMap.remove(theLiveUser.getLiveId());
		}
		final short theLiveId = clu.getLiveId();
		liveUserMap.put(theLiveId, clu);
		userIdUserMap.put(userId, clu);

		// When the cached user's liveId is lineLiveId and is neither this client's nor the acting
		// DJ's, the delegate's setupLine is called with the new entry.
		if (lineLiveId == theLiveId && liveId != theLiveId
				&& deleDjLiveId != theLiveId
				&& !(deleDjLiveId == 0 && djLiveId == theLiveId)) {
			liveDelegate.setupLine(clu);
		}
		return 0;
	}

	public int putUserToCache(short liveId, int userId, String nick, byte sex,
			String portraitUrl, short propId, byte clientType) {
		// For a known userId, the existing entry is moved to the new liveId and updated, and any
		// separate entry under that liveId is updated too. An unknown user gets a new entry, with
		// rock bests taken from the current application user, and goes through cacheUser.
		if (userIdUserMap.containsKey(userId)) {
			CachedLiveUser clu = userIdUserMap.get(userId);
			if (clu != null) {
				if (clu.getLiveId() != liveId) {
					liveUserMap.remove(clu.getLiveId(), clu);
				}
				clu.setLiveId(liveId);
				clu.setNick(nick);
				clu.setUserId(userId);
				clu.setSex(sex);
				clu.setPortraitUrl(portraitUrl);
				clu.setPropId(propId);
				clu.setHasMic(true);
				clu.setClientType(clientType);
				liveUserMap.putIfAbsent(liveId, clu);
			}
			CachedLiveUser clu1 = liveUserMap.get(liveId);
			if (clu1 != null) {
				clu1.setLiveId(liveId);
				clu1.setNick(nick);
				clu1.setUserId(userId);
				clu1.setSex(sex);
				clu1.setPortraitUrl(portraitUrl);
				clu1.setPropId(propId);
				clu1.setHasMic(true);
				clu1.setClientType(clientType);
			}
		} else {
			CachedLiveUser clu = new CachedLiveUser();
			clu.setLiveId(liveId);
			clu.setNick(nick);
			clu.setUserId(userId);
			clu.setSex(sex);
			clu.setPortraitUrl(portraitUrl);
			clu.setPropId(propId);
			clu.setHasMic(true);
			clu.setClientType(clientType);
			if (LhbApplication.getInstance().getCurrentUser() != null) {
				clu.setWeekRockBest((short) LhbApplication.getInstance().getCurrentUser().getRockWeek());
				clu.setHisRockBest((short) LhbApplication.getInstance().getCurrentUser().getRockHis());
				clu.setProtocolLevel(CURRENT_PROTOCOLLEVEL);
			}
			cacheUser(clu);
		}
		return 0;
	}

	/**
	 * Lookups refresh lastVisit in seconds. This keeps the user from eviction and affects the
	 * order in getLiveUsersInMicOrder.
	 */
	public CachedLiveUser getCachedUser(short liveId) {
		CachedLiveUser clu = liveUserMap.get(liveId);
		if (clu != null) {
			clu.setLastVisit((int) (System.currentTimeMillis() / 1000));
		}
		return clu;
	}

	@Override
	public CachedLiveUser getCachedUserByUserId(int userId) {
		CachedLiveUser clu = userIdUserMap.get(userId);
		if (clu != null) {
			clu.setLastVisit((int) (System.currentTimeMillis() / 1000));
		}
		return clu;
	}

	/**
	 * Sends directly through msgSender, so unlike sendNeedResRequest it throws on failure and
	 * sends even when workStat is 0.
	 */
	public int sendText(String text) throws Exception {
		TextMessage msg = new TextMessage();
		msg.setContent(text);
		msg.setLiveId(liveId);

		msgSender.sendReq(msg);
		return 0;
	}
	
	public int sendAtText(String text, int atUserId, String atUserNick) throws Exception {
		ExtTextMessage msg = new ExtTextMessage();
		msg.setType(ExtTextMessage.MSG_TYPE_RESPONSE);
		msg.setContent(text);
		msg.setTargetUserId(atUserId);
		msg.setTargetNick(atUserNick);
		msg.setLiveId(liveId);

		msgSender.sendReq(msg);
		return 0;
	}

	public void sendLiveGift(short giftId) throws Exception {
		GiftReq req = new GiftReq();
		req.setType(GiftReq.SYSTEM_GIFT);
		req.setGiftId(giftId);
		req.setLiveId(liveId);
		msgSender.sendReq(req);
	}

	public void sendLiveFlower() throws Exception {
		GiftReq req = new GiftReq();
		req.setType(GiftReq.FLOWER_GIFT);
		req.setLiveId(liveId);
		msgSender.sendReq(req);
	}

	private void showTimeToRock(int left) {
		if (60 > left) {
			liveDelegate.gotExceptionMsg("还要等" + left + "秒，才能再开摇");
		} else {
			// Under 60 s the wait is shown in seconds. Otherwise it is shown in whole minutes plus
			// one, with exactly 60 shown as 1: 90 s gives 2 and 120 s gives 3.
			int i = (60 == left ? 1 : (left / 60 + 1));

			liveDelegate.gotExceptionMsg("还要等" + i + "分钟，才能再开摇");
		}
	}

	private int djStartRockTime;

	/**
	 * Calls less than 2 s apart are ignored. A start is refused when the used count reaches a
	 * positive limit, or when fewer than rockLimitInterval seconds have passed since the last rock
	 * start.
	 */
	public synchronized void djStartRock() throws Exception {
		int temp = (int) (System.currentTimeMillis() - openTime);
		// 防止连续发送
		if ((djStartRockTime == 0) || (temp - djStartRockTime) >= 2000) {
			djStartRockTime = temp;

			if ((rockTimes > 0) && (rockTimes >= rockTimesLimit)
					&& rockTimesLimit > 0) {
				liveDelegate.gotExceptionMsg("本次直播“摇起来”的次数已用完，不能再摇了");
			} else {
				if (rockStartTime != 0) {
					int left = rockLimitInterval
							- (int) ((System.currentTimeMillis() - openTime - rockStartTime) / 1000);
					if (left > 0) {
						showTimeToRock(left);
						return;
					}
				}
				StartRockReq req = new StartRockReq();
				req.setLiveId(liveId);
				msgSender.sendReq(req);
			}
		}
	}

	/**
	 * Milliseconds without a drum tap before the queue thread turns the drum off; startRock and
	 * startRockPK set it to 1050.
	 */
	private int rockPeriodMilli;

	/**
	 * Starts once per rock: no RockMgr may exist yet, and the start settings must have supplied
	 * gifts. Resetting rockResultType to -1 makes the first report set a goal hint.
	 */
	public synchronized void startRock(IRockDelegate rockDelegate) {
		if (rockMgr == null && rockGifts != null) {
			rockMgr = new RockMgr(this);
			rockResultType = -1;
			this.rockDelegate = rockDelegate;
			rockMgr.processSetting(rockCollectPeriod);
			rockPeriodMilli = 1050;
			rockMgr.startRock(rockDelegate);
		}
	}

	/**
	 * Created once per PK with the seconds left. The PK end paths clear rockPKMgr, so the next PK
	 * can create a new one.
	 */
	public synchronized void startRockPK(IRockDelegate rockDelegate) {
		if (rockPKMgr == null) {
			rockPKMgr = new RockPKMgr(this, rockPKLeftSeconds);
			rockResultType = -1;
			this.rockDelegate = rockDelegate;
			rockPKMgr.processSetting(rockPKCollectPeriod);
			rockPeriodMilli = 1050;
			rockPKMgr.startRock(rockDelegate);
		}
	}

	public RockGift[] getRockGifts() {
		return rockGifts;
	}

	/**
	 * packetMgr must exist. The pause flag can be read through isPaused.
	 */
	public void pauseLive() {
		packetMgr.pauseLive();
		if (mixer != null) {
			mixer.pauseLive();
		}
		pause = true;
	}

	public void resumeLive() {
		packetMgr.resumeLive();
		if (mixer != null) {
			mixer.resumeLive();
		}
		pause = false;
	}

	/**
	 * Taps are ignored unless a RockMgr runs. drumTime lets the queue thread turn the drum off
	 * after a pause in tapping.
	 */
	public void drum(boolean isLeft) {
		if (rockMgr != null) {
			long now = System.currentTimeMillis();
			drumTime = (int) (now - openTime);
			rockMgr.drum(isLeft, now);
		}
	}

	public int getAudienceCount() {
		return audienceCount;
	}

	public byte getSceneStat() {
		return sceneStat;
	}

	/**
	 * Once liveId is set, replays the stored scene, audience count, music and gift leftovers to
	 * the delegates. No request is sent.
	 */
	public void liveComeToFront() {
		if (liveId != 0) {
			if (sceneStat == SCENE_ROCK) {
				liveDelegate.switchToRock();
			} else if (sceneStat == SCENE_ROCKPK) {
				gameDelegate.gotRockPKStart(cachedRockPKReq, totalBet1,
						totalBet2, myBet1, myBet2, true);
				LogUtil.s("liveComeToFront SCENE_ROCKPK");
			}

			if (audienceCount > 0) {
				liveDelegate.audienceCountChanged(audienceCount);
			}
			if (musicTitle != null) {
				liveDelegate.musicChanged(musicId, musicTitle);
			}

			if (userRockGiftInfo != null) {
				liveDelegate.refreshUserRockGiftLeft(userRockGiftInfo.getLeft());
			}
		}
	}

	public void hitRockGift(short giftId, byte type) {
		GiftReq req = new GiftReq();
		req.setGiftId(giftId);
		req.setType(type);
		sendNeedResRequest(req);
	}

	/**
	 * Broadcast PK request; sending it marks this client as not attending.
	 */
	public void sendRockPKReq(short ledou, short playernum) {
		RockPKReq req = new RockPKReq();
		req.setAction(RockPKReq.ACTION_BROADCAST);
		req.setLedou(ledou);
		req.setPlayernum(playernum);
		req.setLiveId(liveId);
		sendNeedResRequest(req);
		isAttendRockPK = false;
	}

	/**
	 * Point-to-point PK request to one radio; it also marks this client as not attending.
	 */
	public void sendRockPKReq(int radioId, short ledou, short playernum) {
		RockPKReq req = new RockPKReq();
		req.setAction(RockPKReq.ACTION_P2P);
		req.setRadioId(radioId);
		req.setLedou(ledou);
		req.setPlayernum(playernum);
		req.setLiveId(liveId);
		sendNeedResRequest(req);
		isAttendRockPK = false;
	}

	/**
	 * processStartLiveRes also calls this to join a PK in progress; it marks this client as
	 * attending.
	 */
	public void sendRockPKReq() {
		RockPKReq req = new RockPKReq();
		req.setAction(RockPKReq.ACTION_ATTEND);
		req.setLiveId(liveId);
		sendNeedResRequest(req);
		isAttendRockPK = true;
	}

	/**
	 * Accepting sends ACTION_CHALLENGE for the radio and rejecting sends ACTION_REJECT; either
	 * way, this client is marked as not attending.
	 */
	public void acceptP2PPK(boolean isAccepted, int radioId) {
		RockPKReq req = new RockPKReq();
		if (isAccepted)
			req.setAction(RockPKReq.ACTION_CHALLENGE);
		else
			// 拒绝
			req.setAction(RockPKReq.ACTION_REJECT);

		req.setRadioId(radioId);
		req.setLiveId(liveId);
		sendNeedResRequest(req);
		isAttendRockPK = false;
	}

	public void sendChallengeRockPKReq(int radioId) {
		RockPKReq req = new RockPKReq();
		req.setLiveId(liveId);
		// ACTION.BROADCAST: 0x01 广播PK
		// ACTION.CHALLENGE: 0x02 挑战PK (副频道)
		// ACTION.PREPARE: 0x03 DJ(A)开PK (通知给频道内所有人)
		req.setAction(RockPKReq.ACTION_CHALLENGE);
		req.setRadioId(radioId);
		sendNeedResRequest(req);
	}

	public void sendRockPKDJPrepareReq() {
		RockPKReq req = new RockPKReq();
		req.setLiveId(liveId);
		req.setAction(RockPKReq.ACTION_DJPREPARE);
		sendNeedResRequest(req);
	}

	public void sendRockInPK() {
		RockPKReq req = new RockPKReq();
		req.setLiveId(liveId);
		req.setAction(RockPKReq.ACTION_INPK);
		sendNeedResRequest(req);
	}

	public void sendRockPKGetreadyReq(short[] liveIds) {
		RockPKReq req = new RockPKReq();
		req.setAction(RockPKReq.ACTION_GETREADY);
		req.setLiveId(liveId);
		req.setPlayerLiveIds(liveIds);
		sendNeedResRequest(req);
	}

	public void sendRockPKEndReq() {
		// 给自己发结束消息
		EndRockPKReq req = new EndRockPKReq();
		req.setLiveId(liveId);
		sendNeedResRequest(req);
		// The scene leaves the PK right after sending, without waiting for a response.
		sceneStat = SCENE_MAIN;
	}

	public String getMusicTitle() {
		return musicTitle;
	}

	public void setDJLivingRadio(RadioInfo radio) {
		this.radio = radio;
	}

	public RadioInfo getDJLivingRadio() {
		return radio;
	}

	/**
	 * The new delay applies to offsets scheduled after this call, and to every countdown on its
	 * next pass.
	 */
	public void delayTimeChanged(int milliSecDelay) {
		this.delayMilliSec = milliSecDelay;
	}

	public void kickOut(short aLiveId) {
		// 如果是被传麦的用户，先收回麦；如果在连线中，先结束连线
		if (deleDjLiveId == aLiveId) {
			// A user holding the delegated mic has it taken back, and a line user has the line
			// ended first. Then the kick request is sent and the user is removed from both caches.
			takeBackMic();
		} else if (lineLiveId == aLiveId) {
			if (aLiveId == deleDjLiveId) {
				quitLine();
			} else {
				endLineWithUser(aLiveId);
			}
			liveDelegate.quitLine(getCachedUser(aLiveId));
		}

		ControlReq req = new ControlReq();
		req.setAction(liveId == djLiveId ? ControlReq.KICKOUT_BY_DJ
				: ControlReq.KICKOUT_BY_ADMIN);
		req.setTargetLiveId(aLiveId);
		sendNeedResRequest(req);

		// The user is removed locally right away, without waiting for the server.
		CachedLiveUser clu = liveUserMap.remove(aLiveId);
		if (clu != null) {
			userIdUserMap.remove(clu.getUserId());
		}
	}

	public void killLive() {
		ControlReq req = new ControlReq();
		req.setAction(ControlReq.KILL_LIVE);
		sendNeedResRequest(req);
	}

	public void put2End() {
		ControlReq req = new ControlReq();
		req.setAction(ControlReq.PUT_TO_END);
		sendNeedResRequest(req);
	}

	public void sendLiveState(byte aStat) {
		LiveStateReq req = new LiveStateReq();
		req.setState(aStat);
		sendNeedResRequest(req);
	}

	/**
	 * Sends a REPORT control message that expects no response. Failures are swallowed, so error
	 * paths can call it.
	 */
	public void sendReport(String content) {
		ControlReq req = new ControlReq();
		req.setAction(ControlReq.REPORT);
		req.setContent(content);
		req.setLiveId(liveId);
		try {
			msgSender.send(req);
		} catch (Exception e) {
		}
	}

	public void sendReport(byte action, String content) {
		ControlReq req = new ControlReq();
		req.setAction(action);
		req.setContent(content);
		req.setLiveId(liveId);
		try {
			msgSender.send(req);
		} catch (Exception e) {
		}
	}

	public boolean isPaused() {
		return pause;
	}

	public void requestMic(String aReason) {
		ExchangeMicReq req = new ExchangeMicReq();
		req.setState(ExchangeMicReq.EXCHANGE_MIC_REQUEST);
		req.setMsg(aReason);
		sendNeedResRequest(req);
	}

	public void sendRockPKBet(short bet, int radioId) {
		BetRockPKReq req = new BetRockPKReq();
		req.setBet(bet);
		req.setRadioId(radioId);
		req.setLiveId(liveId);
		sendNeedResRequest(req);
	}

	/**
	 * Refused while a line is up. The target goes in userLiveId, and the answer comes back as an
	 * EXCHANGE_MIC_START response.
	 */
	public void giveMic(short liveId) {
		if (isInLine()) {
			gotEception("已在连线中，不能传麦");
		} else {
			ExchangeMicReq req = new ExchangeMicReq();
			req.setState(ExchangeMicReq.EXCHANGE_MIC_START);
			req.setUserLiveId(liveId);
			sendNeedResRequest(req);
		}
	}

	private void sendExchangeMicReq(byte state, short aLiveId) {
		ExchangeMicReq req = new ExchangeMicReq();
		req.setState(state);
		req.setUserLiveId(aLiveId);
		sendNeedResRequest(req);
	}

	public void takeBackMic() {
		sendExchangeMicReq(ExchangeMicReq.EXCHANGE_MIC_END, deleDjLiveId);
	}

	/**
	 * Uses the same delay rule as a mic grant. If the delay less 1200 ms is under 3000, the return
	 * is sent now; otherwise it is deferred through micTimeType 1. A 4000 ms delay sends at once,
	 * and 5000 waits 3800 ms.
	 */
	public void returnMic() {
		int theDelay = delayMilliSec - 1200;
		if (3000 > theDelay) {
			sendExchangeMicReq(ExchangeMicReq.EXCHANGE_MIC_RETURN, deleDjLiveId);
		} else {
			micTime = (int) (System.currentTimeMillis() - openTime) + theDelay;
			micTimeType = 1;
		}
	}

	/**
	 * Answers a mic grant with this client's own liveId as the user.
	 */
	public void aceeptMic(boolean isAccepted) {
		sendExchangeMicReq(isAccepted ? ExchangeMicReq.EXCHANGE_MIC_START_RES_OK : ExchangeMicReq.EXCHANGE_MIC_START_RES_NO, liveId);
	}

	/**
	 * Lists cached users with a mic, other than this user. Mic requesters come first, and each
	 * group is ordered with the most recent lastVisit first.
	 */
	public List<LiveUser> getLiveUsersInMicOrder() {
		List<LiveUser> ret = new ArrayList<LiveUser>();
		Enumeration<CachedLiveUser> eClu = liveUserMap.elements();
		while (eClu.hasMoreElements()) {
			CachedLiveUser lu = eClu.nextElement();
			// 有麦的其他用户
			if (lu.isHasMic() && lu.getUserId() != userId) {
				ret.add(lu);
			}
		}

		// 排序
		Collections.sort(ret, new Comparator<LiveUser>() {
			@Override
			public int compare(LiveUser lu0, LiveUser lu1) {
				if (lu0.isReqMic()) {
					if (lu1.isReqMic()) {
						return (((CachedLiveUser) lu1).getLastVisit() - ((CachedLiveUser) lu0)
								.getLastVisit());
					} else {
						return -1;
					}
				} else {
					if (lu1.isReqMic()) {
						return 1;
					} else {
						return (((CachedLiveUser) lu1).getLastVisit() - ((CachedLiveUser) lu0)
								.getLastVisit());
					}
				}
			}
		});

		return ret;
	}

	@Override
	public List<LiveUser> getLiveUsersInWeekRockScoreOrder() {
		List<LiveUser> ret = new ArrayList<LiveUser>();
		Enumeration<CachedLiveUser> eClu = liveUserMap.elements();
		while (eClu.hasMoreElements()) {
			CachedLiveUser lu = eClu.nextElement();
			// 协议版本10及以上用户才显示
			if (lu.getProtocolLevel() >= 10) {
				ret.add(lu);
			}
		}

		// 排序
		Collections.sort(ret, new Comparator<LiveUser>() {
			@Override
			public int compare(LiveUser lu0, LiveUser lu1)
			{
				// Sorts ascending by weekly best: scores 5, 30 and 12 come out as 5, 12, 30.
				return lu0.getWeekRockBest() - lu1.getWeekRockBest();
			}
		});

		return ret;
	}

	/**
	 * The delegated DJ acts as DJ while a delegation is set; otherwise the DJ does.
	 */
	public boolean isActAsDJ() {
		if (deleDjLiveId == 0) {
			return liveId == djLiveId;
		} else {
			return deleDjLiveId == liveId;
		}
	}

	private void sendMarriageReq(byte state, short objLiveId) {
		MarriageReq req = new MarriageReq();
		req.setState(state);
		req.setObjectLiveId(objLiveId);
		sendNeedResRequest(req);
	}

	public void tryAskDJMarriage() {
		if (liveId == djLiveId) {
			gotEception("不能向自己求婚");
		} else {
			sendMarriageReq(MarriageReq.MARRIAGE_STAT_TRY, djLiveId);
		}
	}

	public void acceptMarriageAsk(boolean accept, short askerLiveId) {
		sendMarriageReq(accept ? MarriageReq.MARRIAGE_STAT_ACCEPT
				: MarriageReq.MARRIAGE_STAT_REJECT, askerLiveId);
	}

	/***** 连线，线路 *************/
	private LineMgr lineMgr;

	/**
	 * 在得到对方UDP穿透应答后调用
	 * 
	 * @param aLiveId
	 * @return
	 */
	public boolean setupLine(short aLiveId) {
		CachedLiveUser lu = getCachedUser(aLiveId);
		if (lu == null) {
			gotEception("找不到连线对方的信息");
			return false;
		} else {
			// The delegated DJ records the other party in lineLiveId. Any other client records its
			// own liveId when the other party is the DJ or the delegate, and records the other
			// party otherwise; for example, audience 7 lining with DJ 2 stores 7.
			if (liveId == deleDjLiveId) {
				lineLiveId = aLiveId;
			} else {
				lineLiveId = deleDjLiveId == aLiveId || djLiveId == aLiveId ? liveId
						: aLiveId;
			}

			gotEception("和" + lu.getNick() + "连线成功");
			liveDelegate.setupLine(lu);
			if (mixer != null) {
				mixer.setupLine(lu.getClientType());
			}
		}
		return true;
	}

	public int requestLineWithDJ(String aMsg) {

		// The request names the acting DJ as the user.
		CallReq req = new CallReq();
		req.setState(CallReq.CALL_REQ_TO_LINE_DJ);
		req.setMsg(aMsg);
		req.setUserLiveId(deleDjLiveId == 0 ? djLiveId : deleDjLiveId);
		sendNeedResRequest(req);
		return 0;
	}

	/**
	 * 连线前的结构初始化
	 * 
	 * @return
	 */
	private boolean initLineMgr() {
		// Creates the line manager once. If its init fails, the field is cleared so the next
		// attempt tries again.
		if (lineMgr == null) {
			lineMgr = new LineMgr();
			if (lineMgr.init(this) != 0) {
				gotEception("取服务参数时发生意外，连线不了~");
				lineMgr = null;
				return false;
			}
		}
		return true;
	}

	public int tryLineWithUser(short liveId) {
		if (initLineMgr()) {
			lineMgr.startLine(liveId);
		}
		return 0;
	}

	/** 等待接受的连线请求 */
	private CallReq pendingCallReq;

	public void acceptLineReq(boolean aIsAccepted) {
		if (aIsAccepted) {
			if (initLineMgr()) {
				// Accepting uses the request saved by processDJStartLineReq; declining sends
				// START_RES_NO to the acting DJ.
				lineMgr.acceptCallReq(pendingCallReq); // 尝试连接
			}
		} else {
			CallReq req = new CallReq();
			req.setState(CallReq.CALL_REQ_START_RES_NO);
			req.setUserLiveId(deleDjLiveId == 0 ? djLiveId : deleDjLiveId);
			sendNeedResRequest(req);
		}
	}

	/**
	 * Sends the line state, then clears lineLiveId and stops the line manager without waiting for
	 * the response.
	 */
	private void endLine(short aLiveId, byte aState) {
		CallReq req = new CallReq();
		req.setState(aState);
		req.setUserLiveId(aLiveId);
		sendNeedResRequest(req);
		lineLiveId = 0;
		cleanLine();
	}

	/**
	 * The mixer's line is ended only when a line manager was running.
	 */
	private void cleanLine() {
		if (lineMgr != null) {
			lineMgr.toStop();
			lineMgr = null;

			if (mixer != null) {
				mixer.endLine();
			}
		}
	}

	private void promptLineAbort() {
		gotEception("网络不给力，连线中断了");
	}

	/**
	 * 连线中断时调用，发 callAbort（接收方收到后也该结束）
	 */
	public void abortLine() {
		// Sent with state 5 for this client's own liveId, or for the acting DJ's liveId when this
		// client is the line user.
		endLine(
				lineLiveId == liveId ? (deleDjLiveId == 0 ? djLiveId
						: deleDjLiveId) : liveId, (byte) 5);
		liveDelegate.quitLine(null);
		promptLineAbort();
	}

	/**
	 * 对方的abort或者server的netstat判断的abort
	 * 
	 * @param req
	 */
	public void processLineAbort(CallReq req) {
		// Ignored when there is no line. The line manager is stopped only when the abort names
		// this client as the line user, or names the acting DJ while this client is that DJ. In
		// each case lineLiveId is cleared and the delegate is told.
		if (lineLiveId != 0) {
			short theUserLiveId = req.getUserLiveId();
			promptLineAbort();

			if (lineLiveId == theUserLiveId) // 直接连线
			{
				if (liveId == lineLiveId) // DJ 给上线用户发的
				{
					cleanLine();
				}
			} else if (djLiveId == theUserLiveId
					|| deleDjLiveId == theUserLiveId)
			{
				if ((liveId == djLiveId && deleDjLiveId == 0)
						|| liveId == deleDjLiveId) // 给DJ发的
				{
					cleanLine();
				}
			}
			lineLiveId = 0;

			liveDelegate.quitLine(null);
		}
	}

	public void quitLine() {
		endLine(liveId, CallReq.CALL_REQ_QUIT);
	}

	public void endLineWithUser(short aLiveId) {
		endLine(aLiveId, CallReq.CALL_REQ_DJ_END);
	}

	@Override
	public void startVote(short optionCount, String[] options) {
		VoteReq req = new VoteReq();
		req.setAction(VoteReq.ACTION_START);
		req.setItemCount(optionCount);
		req.setItems(options);
		req.setLiveId(liveId);
		sendNeedResRequest(req);
	}

	@Override
	public void endVote() {
		VoteReq req = new VoteReq();
		req.setAction(VoteReq.ACTION_END);
		req.setLiveId(liveId);
		sendNeedResRequest(req);
	}

	@Override
	public void vote(short optionIndex) {
		VoteReq req = new VoteReq();
		req.setAction(VoteReq.ACTION_VOTE);
		req.setLiveId(liveId);
		req.setVoteIndex(optionIndex);
		sendNeedResRequest(req);
	}

	@Override
	public short getDeleDjLiveId() {
		return deleDjLiveId;
	}

	public byte getLineNetworkStat() {
		return lineMgr == null ? 0 : lineMgr.getNetworkStat();
	}

	/**
	 * Created by the first QUERY_GIFTS response that carries gifts; until then, gift leftovers in
	 * other messages are ignored.
	 */
	private UserRockGiftInfo userRockGiftInfo;

	@Override
	public UserRockGiftInfo getUserRockGiftInfo() {
		return userRockGiftInfo;
	}

	/**
	 * Sent as a request that expects a response; a non-zero result in the response shows its note.
	 */
	@Override
	public void addUserRockGift(short giftId, int score, short min, short max) {
		UserRockGiftReq req = new UserRockGiftReq();
		req.setAction(UserRockGiftReq.USER_ROCK_GIFT_ADD);
		req.setGiftId(giftId);
		req.setAddScore(score);
		req.setMinScore(min);
		req.setMaxScore(max);
		sendNeedResRequest(req);
	}

	@Override
	public void queryMyUserRockGift() {
		UserRockGiftReq req = new UserRockGiftReq();
		req.setAction(UserRockGiftReq.USER_ROCK_GIFT_QUERY_GIVE);
		sendNeedResRequest(req);
	}

	@Override
	public void queryMyUserRockGiftPickedWithIndex(short aIndex) {
		UserRockGiftReq req = new UserRockGiftReq();
		req.setAction(UserRockGiftReq.USER_ROCK_GIFT_GIVE_DETAIL);
		req.setShortPram(aIndex);
		sendNeedResRequest(req);
	}

	@Override
	public void queryUserRockGiftGiveRec(short giftId) {
		UserRockGiftReq req = new UserRockGiftReq();
		req.setAction(UserRockGiftReq.USER_ROCK_GIFT_GIVE_RECORD);
		req.setGiftId(giftId);
		sendNeedResRequest(req);
	}

	@Override
	public void queryUserRockGiftPickRec(short giftId, short aIndex) {
		UserRockGiftReq req = new UserRockGiftReq();
		req.setAction(UserRockGiftReq.USER_ROCK_GIFT_QUERY_PICK);
		req.setGiftId(giftId);
		req.setShortPram(aIndex);
		sendNeedResRequest(req);
	}

	private void queryUserRockGifts() {
		UserRockGiftReq req = new UserRockGiftReq();
		req.setAction(UserRockGiftReq.USER_ROCK_GIFT_QUERY_GIFTS);
		sendNeedResRequest(req);
	}

	/**
	 * 摇摇抢礼包请求
	 * 
	 * @param req
	 * @throws Exception
	 */
	private void processUserRockGiftReq(UserRockGiftReq req) throws Exception {
		// Acknowledged with the same action and keyed for duplicates on sender 0. Only SCORE_INFO
		// is handled: it updates the leftovers when gift info exists and shows any note both as a
		// message and as system info.
		byte action = req.getAction();

		UserRockGiftRes res = new UserRockGiftRes();
		res.setAction(action);
		res.setLiveId(liveId);
		msgSender.sendRes(res, req.getSequence());
		if (checkDuplicate((short) 0, req)) {
			return;
		}

		if (UserRockGiftReq.USER_ROCK_GIFT_SCORE_INFO == action) {
			int[] lefts = req.getLeftScores();
			if (lefts != null && userRockGiftInfo != null) {
				liveDelegate
						.refreshUserRockGiftLeft(userRockGiftInfo
								.updateUserRockGiftLefts(lefts));
			}

			if (req.getNote() != null) {
				liveDelegate.gotExceptionMsg(req.getNote());
				liveDelegate.gotSystemInfo(req.getNote(),
						(byte) 4);
			}
		}
	}

	private void processUserRockGiftRes(UserRockGiftRes res) {
		byte action = res.getAction();
		// QUERY_GIFTS with gifts creates or refreshes userRockGiftInfo and shows the leftovers.
		// The give and pick record actions store their records in that same object and tell the
		// delegate which action arrived.
		if (UserRockGiftReq.USER_ROCK_GIFT_QUERY_GIFTS == action) {
			if (res.getRockGifts() != null) {
				if (userRockGiftInfo == null) {
					userRockGiftInfo = new UserRockGiftInfo();
				}
				userRockGiftInfo.setGifts(res.getRockGifts());
				userRockGiftInfo.setNote(res.getNote());
				liveDelegate.refreshUserRockGiftLeft(userRockGiftInfo.getLeft());
			}
		} else if (UserRockGiftReq.USER_ROCK_GIFT_ADD == action) {
			if (res.getResult() != 0) {
				liveDelegate.gotExceptionMsg(res.getNote());
			}
		} else if (UserRockGiftReq.USER_ROCK_GIFT_QUERY_GIVE == action
				|| UserRockGiftReq.USER_ROCK_GIFT_GIVE_RECORD == action) {
			userRockGiftInfo.setData(res.getGiveRecords());
			liveDelegate.refreshUserRockGiftData(action);
		} else if (UserRockGiftReq.USER_ROCK_GIFT_GIVE_DETAIL == action
				|| UserRockGiftReq.USER_ROCK_GIFT_QUERY_PICK == action) {
			userRockGiftInfo.setData(res.getPickRecords());
			liveDelegate.refreshUserRockGiftData(action);
		}
	}

}
