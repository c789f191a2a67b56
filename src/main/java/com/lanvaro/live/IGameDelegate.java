/*
 * Callback interface through which a live session reports voting events and rock-PK game events to
 * a listener: requests, responses, results, countdown changes, bets and the end of a match.
 */
package com.lanvaro.live;

import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.BetRockPKRes;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.model.RockPKReport;

public interface IGameDelegate {
	// 竞猜
	public void gotVoteReq(VoteReq req);

	public void gotVoteRes(String msg);

	public void gotVoteResult(VoteReq voteResult);

	// 摇彩石pk
	public void leftSecondChanged(short totalLeft);

	public void gotRockPKReport(RockPKReport report);

	public void gotRockPKPrepare(int time, int playernum);

	/**
	 * Carries the start request together with the two bet totals, the receiver's own two bets and
	 * whether it takes part.
	 */
	public void gotRockPKStart(RockPKReq req, int totalBet1, int totalBet2,
			short myBet1, short myBet2, boolean isAttend);

	public void gotRockPKChallengeRes(byte code, String desc);

	public void gotRockPKP2PReq(int radioId, String radioTitle, int player,
			int ledou);

	public void gotRockPKP2PRes(byte code, String desc);

	public void gotRockPKBroadcastRes(byte code, String desc);

	public void gotRockPKBetReq(BetRockPKReq betReq);

	public void gotRockPKBetRes(BetRockPKRes resp);

	public void endRockPK(EndRockPKReq result);
}
