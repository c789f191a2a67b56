/*
 * Builds and parses the mic-exchange message, whose first body byte carries a state code that
 * decides what follows. On the way out, encodeBody writes the state and then either the text for
 * the invite state, the live ID for the start and end states, or nothing more. On the way in,
 * decodeBody splits that byte into state, sex and client type, then reads a live ID for every
 * state. It reads user details for the invite and both answer states, plus text for the invite and
 * info states. Resends are capped at 5.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * 请求或停止换入
 */
public class ExchangeMicReq extends NeedResRequest {
	
	/** 查询自己或他人状态 */
	public static final byte EXCHANGE_MIC_INFO = 0;
	/** 申请换入开始 */
	public static final byte EXCHANGE_MIC_START = 1;
	/** 申请换入结束 */
	public static final byte EXCHANGE_MIC_END = 2;
	/** 已换下麦的，申请换上 */
	public static final byte EXCHANGE_MIC_RETURN = 3;
	
	/** 推送邀请 */
	public static final byte EXCHANGE_MIC_REQUEST = 4;
	/** 应答数据标识 */
	public static final byte EXCHANGE_MIC_START_RES_OK = 6;
	/** 应答数据标识 */
	public static final byte EXCHANGE_MIC_START_RES_NO = 7;

	/** 当前换麦状态，0表示未申请，1表示已申请，2表示放弃麦位，3表示已换麦等待下一次换，4如果是推送邀请 */
	private byte state;
	/** 性别，标志字节的最高位 */
	private byte sex;
	/** 可选，待换入(下)的liveid */
	private short userLiveId;
	/** int 用户ID */
	private int userId;
	/** short 用户道具状态 */
	private short propId;// 道具id
	/** 用户昵称 string 可选*/
	private String nick;
	/** 用户头像 */
	private String headUrl;
	
	/** 客户端类型 */
	private byte clientType;
	
	/** 弹幕信息 */
	private String msg;
	
	public byte getClientType() {
		return clientType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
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

	protected void encodeBody(ByteBuffer buff) {
		super.encodeBody(buff);

		// The state goes out unchanged, with no sex or client-type bits packed into the byte.
		byte mark = state;

		buff.put(mark);

		if (EXCHANGE_MIC_REQUEST == state) {
			EncodeUtil.encodeByteLen_Str(buff, msg);
		} else {
			if (EXCHANGE_MIC_START == state
				|| EXCHANGE_MIC_END == state ) {
				buff.putShort(userLiveId);
			}
		}
	}

	@Override
	protected void decodeBody(ByteBuffer buff) throws Exception {
		super.decodeBody(buff);
    // The flag byte packs the state into bits 0-3, the client type into bits 4-6 and sex into bit
    // 7. For example, 0xB4 gives state 4, client type 3 and sex 1. The masks make the sign
    // extension of the byte harmless.
    int mark = buff.get();
		state = (byte) (mark & 0x0F);
    // Read for every state, while encodeBody sends it only for the start and end states.
    userLiveId = buff.getShort();
		if (EXCHANGE_MIC_REQUEST == state || EXCHANGE_MIC_START_RES_OK == state || EXCHANGE_MIC_START_RES_NO == state) {

			// sex and clientType are set only in this branch; for other states they keep whatever
			// they held before.
			sex = (byte) ((mark & 0x80) == 0 ? 0 : 1);
			clientType = (byte) ((mark >> 4) & 0x07);

			userId = buff.getInt();
			propId = buff.getShort();
			nick = EncodeUtil.decodeByteLen_Str(buff);
			headUrl = EncodeUtil.decodeByteLen_Str(buff);

			if (EXCHANGE_MIC_REQUEST == state) {
				msg = EncodeUtil.decodeByteLen_Str(buff);
			}

		} else {
			// The info state carries only text; any other state ends right after the live ID.
			if (state == EXCHANGE_MIC_INFO) {
				msg = EncodeUtil.decodeByteLen_Str(buff);
			}
		}
	}

	public int getCommand() {
		return MsgConstant.EXCHANGE_MIC_REQ_CMD;
	}

	@Override
	public int getResendLimit() {
		return 5;
	}
}
