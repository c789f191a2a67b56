/*
 * Tracks requests sent to the live server until their responses arrive, and recovers when they do
 * not. put stamps each request with a fresh one-byte sequence number and stores it in a concurrent
 * map under that number. get and remove find the same entry from a response's sequence, so a
 * response must carry its request's sequence. processTimeout finds expired entries, resends those
 * with resends left, and otherwise removes them and reacts by command through the LiveClient given
 * to setLiveClient. setSizeLimit creates the map, so it must run before any other use.
 */
package com.lanvaro.live;

import arch.messaging.IMessage;
import arch.messaging.IPendingMgr;
import arch.messaging.IRequest;
import arch.messaging.IResponse;
import arch.messaging.PendingMsg;

import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.message.ExchangeMicReq;
import com.lanvaro.live.message.MarriageReq;
import com.lanvaro.live.message.QueryReq;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.model.CachedLiveUser;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PendingMgrClient implements IPendingMgr
{
	/**
	 * Keyed by buildKey, which is the message sequence. put fills it; remove empties it, as does
	 * processTimeout once an entry's resends are exhausted.
	 */
	private ConcurrentHashMap<Integer, PendingMsg> pendings;
	/**
	 * Maximum number of outstanding requests; put refuses new ones once the map holds this many.
	 */
	protected int sizeLimit;
	/**
	 * Counter shared by all put calls and advanced only inside newSequence under the object lock.
	 */
	private byte sequence = 0;
	/**
	 * Receives reconnects, cleanup calls and user-facing error text on a final timeout. It must be
	 * set before any request exhausts its resends, because the timeout handlers dereference it.
	 */
	private LiveClient liveClient;
	
	public void setLiveClient(LiveClient liveClient)
	{
		this.liveClient = liveClient;
	}

	/**
	 * Byte arithmetic wraps: 127 + 1 gives -128, and -1 + 1 gives 0, which is skipped to 1.
	 * Sequences therefore cycle through 255 non-zero values, negative ones included. synchronized
	 * keeps concurrent puts from receiving the same number.
	 */
	private synchronized int newSequence()
	{
		sequence += 1;
		
		// skip 0 on wrap-around
		if (sequence == 0)
		{
			sequence += 1;
		}
		
		return sequence;
	}

	@Override
	public boolean put(PendingMsg msg)
	{
		// A full map makes put return false before any sequence is assigned, so the caller learns
		// the request was not queued.
		if (pendings.size() >= sizeLimit)
		{
			return false;
		}

		IRequest req = msg.getRequest();
		// The sequence is written into the request before the key is built, because buildKey reads
		// it back from the request.
		req.toSendReq(newSequence());
		
		int key = buildKey(req);
		
		// After 255 further puts a sequence repeats, and ConcurrentHashMap.put then replaces any
		// entry still holding that key.
		pendings.put(key, msg);

		// The send time is stamped here, so the timeout is measured from registration.
		msg.setSendTime(System.currentTimeMillis());

		return true;
	}

	@Override
	public PendingMsg get(IResponse response)
	{
		// Looks up without removing, so the entry keeps counting toward sizeLimit and can still
		// time out.
		return pendings.get(buildKey(response));
	}

	@Override
	public PendingMsg remove(IResponse response)
	{
		// Returns null when no entry holds the response's sequence, for example after the request
		// was dropped on timeout.
		return pendings.remove(buildKey(response));
	}

	/**
	 * Picks a message by PK action; any other action reports nothing.
	 */
	private void processRockPKReqTimeout(RockPKReq req) {
		switch (req.getAction()) {
		case RockPKReq.ACTION_BROADCAST:
			liveClient.gotEception("网络不给力，广播PK请求可能发送失败了");
			break;
		case RockPKReq.ACTION_CHALLENGE:
			liveClient.gotEception("网络不给力，挑战PK请求可能发送失败了");
			break;
		case RockPKReq.ACTION_P2P:
			liveClient.gotEception("网络不给力，频道PK请求可能发送失败了");
			break;
		default:
			break;
		}
	}

	private void processEndRockPKReqTimeout(EndRockPKReq req) {
		liveClient.gotEception("取消PK失败，请稍候再试");
	}

	/**
	 * Only the start and end actions report; any other vote action times out silently.
	 */
	private void processVoteReqTimeout(VoteReq req) {
		if (req.getAction() == VoteReq.ACTION_START) {
			liveClient.gotEception("发起投票失败，请稍候再试");
		} else if (req.getAction() == VoteReq.ACTION_END) {
			liveClient.gotEception("结束投票失败，请稍候再试");
		}
	}

	private void processMarriageReqTimeout(MarriageReq req) {
		byte theState = req.getState();

		// States other than try, reject and accept produce no message.
		switch (theState) {
		case MarriageReq.MARRIAGE_STAT_TRY:
			liveClient.gotEception("网络不给力，你求婚的消息没有发送成功，请稍后再试");
			break;
		case MarriageReq.MARRIAGE_STAT_REJECT:
			liveClient.gotEception("网络不给力，你拒绝求婚的消息没有发送成功");
			break;
		case MarriageReq.MARRIAGE_STAT_ACCEPT:
			liveClient.gotEception("网络不给力，你接受求婚的消息没有发送成功，请联系客服");
			break;
		}
	}

	private void processExchangeMicReqTimeout(ExchangeMicReq req) {
		byte theState = req.getState();

		switch (theState) {
		case ExchangeMicReq.EXCHANGE_MIC_START:
		{
			// The nickname comes from the client's cache; when the user is not cached, the text
			// uses the fallback "Ta".
			CachedLiveUser lu = liveClient.getCachedUser(req.getUserLiveId());

			liveClient.gotEception("网络不给力，传给" + ((lu != null) ? lu.getNick() : "Ta") + "的麦可能没有传送出去");
			break;
		}
		case ExchangeMicReq.EXCHANGE_MIC_END:
			liveClient.gotEception("网络不给力，收麦没成功，请稍后再试");
			break;
		case ExchangeMicReq.EXCHANGE_MIC_RETURN:
			liveClient.gotEception("网络不给力，还麦没成功，请稍后再试");
			break;
		case ExchangeMicReq.EXCHANGE_MIC_REQUEST:
			liveClient.gotEception("网络不给力，求麦请求可能发送失败了");
			break;
		case ExchangeMicReq.EXCHANGE_MIC_START_RES_OK:
			liveClient.gotEception("网络不给力，拿麦没成功");
			break;
		default:
			;
		}
	}

	/**
	 * Works in two passes. The first only collects expired entries while iterating the key set;
	 * the second resends or removes them, so the map is not changed during the scan. Example: an
	 * entry sent at 1000 ms with a 5000 ms timeout expires at 6000 ms, since 6000 - 1000 = 5000
	 * reaches the timeout.
	 */
	public void processTimeout()
	{
		long now = 0;
		List<PendingMsg> timeoutPendings = null;
		PendingMsg pending = null;

		Iterator<Integer> keys = pendings.keySet().iterator();

		if (keys != null)
		{
			// One timestamp serves the whole scan, so every entry is compared against the same
			// moment.
			now = System.currentTimeMillis();
			
			while (keys.hasNext())
			{
				// get returns null if a response removed the entry after its key was read; such
				// entries are skipped.
				pending = pendings.get(keys.next());
				
				if ((pending != null) &&
					(now - pending.getSendTime()) >= pending.getRequest().getTimeout())
				{
					if (timeoutPendings == null)
					{
						timeoutPendings = new ArrayList<PendingMsg>();
					}
					
					timeoutPendings.add(pending);
				}
			}
		}

		if (timeoutPendings != null)
		{
			IRequest req = null;
			for (PendingMsg tp : timeoutPendings)
			{
				req = tp.getRequest();

				// While the resend count is below the request's limit, the same request object is
				// sent again through the sender stored with it. No new sequence is assigned here,
				// and the entry stays in the map.
				if (tp.getResendCount() < req.getResendLimit())
				{
					tp.toResend();
					
					try
					{
						tp.getMsgSender().send(req);
					}
					catch (Exception e)
					{
						// A send failure is only logged; the entry remains and is examined again
						// by a later scan.
						LogUtil.e(getClass().getName(), "", e);
					}
				}
				else
				{
					// resend limit reached: drop the request and handle the failure by command
					if (pendings.remove(buildKey(req)) == null)
					{
						// A null remove means the entry was already taken, for example by a
						// response arriving between the scan and this point, so its failure
						// handling is skipped.
						LogUtil.w(getClass().getName(), "remove failed");
						continue;
					}

					// Commands not matched below are dropped without any further action once
					// removed.
					int cmd = req.getCommand();

					if (MsgConstant.KEEP_ALIVE_CMD == cmd) {
						liveClient.connectLiveServer();
					} else if (MsgConstant.LEAVE_NOTICE == cmd) {
						liveClient.cleanup(ILiveDelegate.LEAVE_USER_OP);
					} else if (MsgConstant.START_LIVE_REQ_CMD == cmd) {
						liveClient.cleanup(ILiveDelegate.LEAVE_NOT_ENTER_NET);
					} else if (MsgConstant.QUERY_REQ_CMD == cmd) {
						// Only the sync-music query type clears the flag; other query types need
						// no follow-up.
						if (((QueryReq)req).getType() == QueryReq.SYNC_MUSIC_QUERY) {
							liveClient.setDoingMusicSync(false);
						}
					} else if (MsgConstant.EXCHANGE_MIC_REQ_CMD == cmd) {
						processExchangeMicReqTimeout((ExchangeMicReq)tp.getRequest());
					} else if (MsgConstant.START_ROCKPK_REQ_CMD == cmd) {
						processRockPKReqTimeout((RockPKReq)tp.getRequest());
					} else if (MsgConstant.MARRIAGE_REQ_CMD == cmd) {
						processMarriageReqTimeout((MarriageReq)tp.getRequest());
					} else if (MsgConstant.END_ROCKPK_REQ_CMD == cmd) {
						processEndRockPKReqTimeout((EndRockPKReq)tp.getRequest());
					} else if (MsgConstant.VOTE_REQ_CMD == cmd) {
						processVoteReqTimeout((VoteReq)tp.getRequest());
					}
				}
			}
		}
	}

	/**
	 * Replaces the map with a new empty one, so calling this again discards every outstanding
	 * entry. It must run before put, get, remove or processTimeout, all of which use the map.
	 */
	public void setSizeLimit(int sizeLimit)
	{
		this.sizeLimit = sizeLimit;
		pendings = new ConcurrentHashMap<Integer, PendingMsg>();
	}

	/**
	 * Requests and responses are keyed by sequence alone, so a response matches whichever pending
	 * request holds that number. Being protected, this key can be changed by a subclass.
	 */
	protected int buildKey(IMessage msg)
	{
		return msg.getSequence();
	}

}
