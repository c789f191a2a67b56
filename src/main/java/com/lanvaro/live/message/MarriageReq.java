/*
 * Carries one step of a marriage exchange. Encoding sends only the state and the target live id
 * after the base body. Decoding reads a state byte whose low four bits are the state, then the
 * object and user live ids, and then fields that depend on the state. Up to five resends are
 * allowed.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class MarriageReq extends NeedResRequest {
	/**
	 * State codes live in the low nibble of the first body byte, so values above 15 would not
	 * survive decoding.
	 */
	public static final byte MARRIAGE_STAT_TRY = 1;
	public static final byte MARRIAGE_STAT_TRY_FAILED = 2;
	public static final byte MARRIAGE_STAT_ASK = 3;
	public static final byte MARRIAGE_STAT_ERROR = 4;
	public static final byte MARRIAGE_STAT_REJECT = 5;
	public static final byte MARRIAGE_STAT_ACCEPT = 6; 
	
	private byte state;
	private byte sex;
	private short userLiveId;
	private short objectLiveId;
	private short propId;
	private int userId;
	private String nick;
	private String headUrl;
	private byte clientType;
	private byte byteParam;
	private String certUrl;
	private String desc;
	
	public byte getClientType() {
		return clientType;
	}
	public byte getByteParam() {
		return byteParam;
	}
	public void setByteParam(byte byteParam) {
		this.byteParam = byteParam;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public short getObjectLiveId() {
		return objectLiveId;
	}
	public void setObjectLiveId(short objectLiveId) {
		this.objectLiveId = objectLiveId;
	}
	public String getCertUrl() {
		return certUrl;
	}
	public void setCertUrl(String certUrl) {
		this.certUrl = certUrl;
	}
	public byte getState() {
		return state;
	}
	public void setState(byte state) {
		this.state = state;
	}
	public byte getSex() {
		return sex;
	}
	public void setSex(byte sex) {
		this.sex = sex;
	}
	public short getUserLiveId() {
		return userLiveId;
	}
	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}
	public short getPropId() {
		return propId;
	}
	public void setPropId(short propId) {
		this.propId = propId;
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
	public String getHeadUrl() {
		return headUrl;
	}
	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(state);
		buf.putShort(objectLiveId);
	}

	@Override
	public int getResendLimit() {
		return 5;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		int stateByte = buf.get();
		// The high nibble is masked off because in the ask state it also carries sex and client
		// type.
		state = (byte) (stateByte & 0x0f);
		objectLiveId = buf.getShort();
		userLiveId = buf.getShort();
		
		// In the ask state, bit 7 of the state byte is sex and bits 4 to 6 the client type, so
		// 0xB3 gives state 3, sex 1 and client type 3. User id, prop id, nick and head URL follow.
		if(MARRIAGE_STAT_ASK == state){
			sex = (byte) ((stateByte & 0x80) == 0 ? 0 : 1);
			clientType = (byte)((stateByte >> 4) & 0x07);
			userId = buf.getInt();
			propId = buf.getShort();
			nick = EncodeUtil.decodeByteLen_Str(buf);
			headUrl = EncodeUtil.decodeByteLen_Str(buf);
		}else if(MARRIAGE_STAT_ACCEPT == state){
			// The accept state adds a byte parameter and then the cert URL and description
			// strings.
			byteParam = buf.get();
			certUrl = EncodeUtil.decodeByteLen_Str(buf);
			desc = EncodeUtil.decodeByteLen_Str(buf);
		}else if(MARRIAGE_STAT_TRY_FAILED == state 
				|| MARRIAGE_STAT_ERROR == state){
			// Both failure states bring only a description. Other states read nothing more, so
			// earlier field values are left as they were.
			desc = EncodeUtil.decodeByteLen_Str(buf);
		}
	}

	@Override
	public int getCommand() {
		return MsgConstant.MARRIAGE_REQ_CMD;
	}
	
}
