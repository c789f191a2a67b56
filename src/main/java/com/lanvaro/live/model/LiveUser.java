/*
 * Models one participant of a live session for transfer and display: identity, nickname, portrait,
 * profile data, rock statistics, and two pending-request flags with their messages. The two
 * requests share one flag byte, and each owns one bit. Clearing a request also drops its message.
 * Whether the user holds the mic is derived from both the stored hasMic field and the client type.
 */
package com.lanvaro.live.model;

public class LiveUser {
	
	/**
	 * Bit 0 of flag marks a mic request and bit 1 a line request; the other six bits are never set
	 * by this class.
	 */
	private static final byte LIVEUSER_MASK_REQ_MIC 		= 0x01;
	private static final byte LIVEUSER_MASK_REQ_LINE 		= 0x01<<1;

	private short liveId;			//live id
	private int userId;			//user id
	private String nick;			//昵称
	private short propId;			//正在使用的道具
	private byte sex;				//性别
	private boolean hasMic; //  true拿麦.   false未拿麦
	private byte protocolLevel;	//协议级别
	private byte clientType;
	private short weekRockBest ;//   用户当周摇滚最高分
	private short hisRockBest ;//  用户历史摇滚最高分
	private String winRate;//   用户摇滚胜率
	private String escapeRate;//   用户摇滚逃跑率
	private short total ;//  用户摇滚次数
	private String portraitUrl;		//头像
	private byte flag; //注：0x01. 请求麦克风    0x02. 请求上线
	private String reqMicMsg; //  请求拿麦描述
	private String reqLineMsg; //   请求上线的描述
	
	public String getReqLineMsg() {
		return reqLineMsg;
	}

	public void setReqLineMsg(String reqLineMsg) {
		this.reqLineMsg = reqLineMsg;
	}

	public byte getClientType() {
		return clientType;
	}

	public void setClientType(byte clientType) {
		this.clientType = clientType;
	}

	public byte getProtocolLevel() {
		return protocolLevel;
	}

	public void setProtocolLevel(byte protocolLevel) {
		this.protocolLevel = protocolLevel;
	}

	public short getWeekRockBest() {
		return weekRockBest;
	}

	public void setWeekRockBest(short weekRockBest) {
		this.weekRockBest = weekRockBest;
	}

	public short getHisRockBest() {
		return hisRockBest;
	}

	public void setHisRockBest(short hisRockBest) {
		this.hisRockBest = hisRockBest;
	}

	public String getWinRate() {
		return winRate;
	}

	public void setWinRate(String winRate) {
		this.winRate = winRate;
	}

	public String getEscapeRate() {
		return escapeRate;
	}

	public void setEscapeRate(String escapeRate) {
		this.escapeRate = escapeRate;
	}

	public short getTotal() {
		return total;
	}

	public void setTotal(short total) {
		this.total = total;
	}

	public boolean isReqMic() {
		return (flag&LIVEUSER_MASK_REQ_MIC)!=0;
	}

	/**
	 * Setting true only sets the bit and keeps any stored message; setting false clears the bit
	 * and nulls reqMicMsg. Example: with flag 0x03, setReqMic(false) leaves 0x02, so isReqLine
	 * stays true.
	 */
	public void setReqMic(boolean reqMic) {
		if(reqMic)
			flag|=LIVEUSER_MASK_REQ_MIC;
		else{
			flag &= (~LIVEUSER_MASK_REQ_MIC);//去除标志位
			reqMicMsg = null;
		}
	}

	public boolean isReqLine() {
		return (flag&LIVEUSER_MASK_REQ_LINE)!=0;
	}

	public void setReqLine(boolean reqLine) {
		if(reqLine)
			flag|=LIVEUSER_MASK_REQ_LINE;
		else {
			flag &= (~LIVEUSER_MASK_REQ_LINE);//去除标志位
			reqLineMsg = null;
		}
	}

	public String getReqMicMsg() {
		return reqMicMsg;
	}

	public void setReqMicMsg(String reqMicMsg) {
		this.reqMicMsg = reqMicMsg;
	}
	
	/**
	 * A clientType of 2 or more reports true whatever hasMic holds, so setHasMic(false) does not
	 * change the result for such clients. Because byte is signed, values from 0x80 up count as
	 * negative and fall back to hasMic.
	 */
	public boolean isHasMic() {
		return clientType >= 2 || hasMic;
	}
	
	public void setHasMic(boolean hasMic) {
		this.hasMic = hasMic;
	}

	public short getPropId() {
		return propId;
	}

	public void setPropId(short propId) {
		this.propId = propId;
	}
	
	public byte getSex() {
		return sex;
	}
	public void setSex(byte sex) {
		this.sex = sex;
	}
	public short getLiveId() {
		return liveId;
	}
	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getPortraitUrl() {
		return portraitUrl;
	}
	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}
}
