/*
 * Holds the end-of-match notice for a rock PK: the match ID, each side's broadcast ID and score,
 * the local user's bet and winnings, a departing broadcaster ID, a gifting user's live ID, a state
 * byte and a description. decodeBody fills these fields from the buffer in one fixed order, after
 * the base request has read its own part. toString and toObject convert the numeric fields, state
 * and desc to and from a JSON object. The four winner and loser name and image fields take part in
 * neither conversion and are reachable only through their accessors.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.RockPKBaseRequest;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * 石头PK通知-结束
 */
public class EndRockPKReq extends RockPKBaseRequest {
	/** PK的ID */
	private int pkId;
	
	/** 胜方广播ID */
	private int winnerRadioId;
	/** 败方广播ID */
	private int loserRadioId;
	/** 胜方得分 */
	private int winnerScore;
	/** 败方得分 */
	private int loserScore;

	/** 我的押注 */
	private int myBet;
	/** 我赢得的 */
	private int myWin;

	/** 离开主播的ID */
	private int leaveRadioId;
	/** 本次送花用户 */
	private short userLiveId;
	
	/**　state 0:胜者显示文字（string8）,败者显示文字,主播观众看到文字 */
	private byte state;
	/**
	 * Description text, read by decodeBody as the last field of the body, right after the state
	 * byte.
	 */
	private String desc;

	/** 胜方广播名字 */
	private String winnerRadioName;
	/** 胜方广播头像 */
	private String winnerRadioImage;
	/** 败方广播名字 */
	private String loserRadioName;
	/** 败方广播头像 */
	private String loserRadioImage;

	
	public String getWinnerRadioName() {
		return winnerRadioName;
	}

	public void setWinnerRadioName(String winnerRadioName) {
		this.winnerRadioName = winnerRadioName;
	}

	public String getWinnerRadioImage() {
		return winnerRadioImage;
	}

	public void setWinnerRadioImage(String winnerRadioImage) {
		this.winnerRadioImage = winnerRadioImage;
	}

	public String getLoserRadioName() {
		return loserRadioName;
	}

	public void setLoserRadioName(String loserRadioName) {
		this.loserRadioName = loserRadioName;
	}

	public String getLoserRadioImage() {
		return loserRadioImage;
	}

	public void setLoserRadioImage(String loserRadioImage) {
		this.loserRadioImage = loserRadioImage;
	}

	public short getUserLiveId() {
		return userLiveId;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getLeaveRadioId() {
		return leaveRadioId;
	}

	public void setLeaveRadioId(int leaveRadioId) {
		this.leaveRadioId = leaveRadioId;
	}

	public int getPkId() {
		return pkId;
	}

	public void setPkId(int pkId) {
		this.pkId = pkId;
	}

	public int getWinnerScore() {
		return winnerScore;
	}

	public void setWinnerScore(int winnerScore) {
		this.winnerScore = winnerScore;
	}

	public int getLoserScore() {
		return loserScore;
	}

	public void setLoserScore(int loserScore) {
		this.loserScore = loserScore;
	}

	public int getWinnerRadioId() {
		return winnerRadioId;
	}

	public void setWinnerRadioId(int winnerRadioId) {
		this.winnerRadioId = winnerRadioId;
	}

	public int getLoserRadioId() {
		return loserRadioId;
	}

	public void setLoserRadioId(int loserRadioId) {
		this.loserRadioId = loserRadioId;
	}

	public int getMyBet() {
		return myBet;
	}

	public void setMyBet(int myBet) {
		this.myBet = myBet;
	}

	public int getMyWin() {
		return myWin;
	}

	public void setMyWin(int myWin) {
		this.myWin = myWin;
	}

	@Override
	public int getCommand() {
		return MsgConstant.END_ROCKPK_REQ_CMD;
	}
	
	@Override
	protected void encodeBody(ByteBuffer buff) {
		super.encodeBody(buff);
	}
	
	@Override
	protected void decodeBody(ByteBuffer buff) throws Exception {
		// Runs first so the base part of the buffer is consumed before the fields below are read
		// in their fixed order.
		super.decodeBody(buff);
		
		pkId = buff.getInt();
		// Scores, bet and win are two-byte fields read signed and widened to int, so raw bytes FF
		// FF give -1 rather than 65535; the IDs are four-byte ints.
		winnerScore = buff.getShort();
		loserScore = buff.getShort();
		winnerRadioId = buff.getInt();
		loserRadioId = buff.getInt();
		
		myBet = buff.getShort();
		myWin = buff.getShort();
		
		leaveRadioId = buff.getInt();
		userLiveId = buff.getShort();
		state = buff.get();
		desc = EncodeUtil.decodeByteLen_Str(buff);
	}
	
	@Override
	public String toString() {
		// Returns an empty string if building the JSON throws; the name and image fields are never
		// included.
		String s = "";
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("pkId", pkId);
			obj.put("winnerScore", winnerScore);
			obj.put("loserScore", loserScore);
			obj.put("winnerRadioId", winnerRadioId);
			obj.put("loserRadioId", loserRadioId);
			obj.put("myBet", myBet);
			obj.put("myWin", myWin);
			obj.put("leaveRadioId",leaveRadioId);
			obj.put("userLiveId", userLiveId);
			obj.put("state", state);
			obj.put("desc", desc);
			s = obj.toString();
		} catch (Exception e) {
			
		}
		return s;
	}
	
	/**
	 * Rebuilds a request from JSON in the form toString produces; any missing key or bad value is
	 * caught and the method returns null instead of throwing.
	 */
	public static EndRockPKReq toObject(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			EndRockPKReq req = new EndRockPKReq();
			req.setPkId(obj.getInt("pkId"));
			req.setWinnerScore(obj.getInt("winnerScore"));
			req.setLoserScore(obj.getInt("loserScore"));
			req.setWinnerRadioId(obj.getInt("winnerRadioId"));
			req.setLoserRadioId(obj.getInt("loserRadioId"));
			req.setMyBet(obj.getInt("myBet"));
			req.setMyWin(obj.getInt("myWin"));
			req.setLeaveRadioId(obj.getInt("leaveRadioId"));
			// The cast keeps only the low 16 bits, so a userLiveId of 70000 becomes 4464.
			req.setUserLiveId((short) obj.getInt("userLiveId"));
			// state is parsed as a byte, so a value outside -128..127 throws
			// NumberFormatException, which is caught and gives null.
			req.setState(Byte.parseByte(obj.getString("state")));
			req.setDesc(obj.getString("desc"));
			return req;
		} catch (Exception e) {
		}
		return null;
	}
}
