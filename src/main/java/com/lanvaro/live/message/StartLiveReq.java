/*
 * Builds the outgoing start-live request: the setters fill the fields, then encodeBody appends
 * them after the superclass body in a fixed order that a reader must follow. Whether the two
 * optional trailing sections are present depends on data the reader has already seen. The DJ
 * limits follow only when userId equals djUserId, and the prop id follows only when bit 3 of the
 * flag byte is set.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResNoLiveIdReq;

import java.nio.ByteBuffer;

public class StartLiveReq extends NeedResNoLiveIdReq {

	private int userId, djUserId, radioId;
	private String nick, headUrl;
	private boolean isAdmin;
	private boolean isRegisteredUser;
	
	private byte sex;
	private byte protocolLevel;
	
	/**
	 * audienceLimit is an int but is sent as a 16-bit short, so values above 32767 wrap; for
	 * example 70000 goes out as 4464.
	 */
	private int audienceLimit; // only for dj
	private short timeLimitInMinute;
	
	private byte clientType;
	private boolean isWifi;
	
	private short propId;

	public void setWifi(boolean isWifi) {
		this.isWifi = isWifi;
	}
	
	public void setRegisteredUser(boolean isRegisteredUser) {
		this.isRegisteredUser = isRegisteredUser;
	}

	public void setClientType(byte clientType) {
		this.clientType = clientType;
	}

	public void setPropId(short propId) {
		this.propId = propId;
	}

	public byte getProtocolLevel() {
		return protocolLevel;
	}

	public void setProtocolLevel(byte protocolLevel) {
		this.protocolLevel = protocolLevel;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public byte getSex() {
		return sex;
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDjUserId() {
		return djUserId;
	}

	public void setDjUserId(int djUserId) {
		this.djUserId = djUserId;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getAudienceLimit() {
		return audienceLimit;
	}

	public void setAudienceLimit(int audienceLimit) {
		this.audienceLimit = audienceLimit;
	}

	public short getTimeLimitInMinute() {
		return timeLimitInMinute;
	}

	public void setTimeLimitInMinute(short timeLimitInMinute) {
		this.timeLimitInMinute = timeLimitInMinute;
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.putInt(userId);
		buf.putInt(djUserId);
		buf.putInt(radioId);
		// Packs six fields into one byte: bit 0 is admin, bit 1 is registered, bit 2 is any
		// nonzero sex, bit 3 is a nonzero propId, bits 4-6 are the low three bits of clientType
		// and bit 7 is wifi. For example admin, sex 1, propId 5, clientType 3 and wifi give
		// 0x01|0x04|0x08|0x30|0x80 = 0xBD.
		int i1 = 0;
		if (isAdmin) {
			i1 |= 1;
		}
		if (isRegisteredUser) {
			i1 |= 1 << 1;
		}
		if (sex != 0) {
			i1 |= 1 << 2;
		}
		
		boolean isPropEnabled = propId != 0;
		if (isPropEnabled) {
			i1 |= 1 << 3;
		}
		// The 0x70 mask keeps only three bits of clientType, so clientType 9 is sent as 1 (0x90
		// masked to 0x10).
		i1 |= (clientType << 4) & 0x70;
		if (isWifi) {
			i1 |= 1 << 7;
		}
		buf.put((byte) i1);
		buf.put(protocolLevel);
		EncodeUtil.encodeByteLen_Str(buf, nick);
		EncodeUtil.encodeByteLen_Str(buf, headUrl);
		// The two limit shorts are written only when userId equals djUserId; otherwise the body
		// ends after headUrl or after the prop id.
		if (userId == djUserId) {
			buf.putShort((short) audienceLimit);
			buf.putShort(timeLimitInMinute);
		}
		if (isPropEnabled) {
			buf.putShort(propId);
		}
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_LIVE_REQ_CMD;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(super.toString());
		str.append(", LS, uId=").append(userId);
		str.append(",djUId=").append(djUserId);
		str.append(",rId=").append(radioId);
		str.append(",nick=").append(nick);
		return str.toString();
	}

}
