/*
 * Sends and receives special text messages identified by a type byte, such as replies to a PK
 * request, which use type 31. An outgoing body holds the type and content, plus the target user ID
 * and nickname for type 31. An incoming body puts a live ID and a two-byte count of seconds since
 * the start before that same layout, so encodeBody and decodeBody are not mirror images of each
 * other.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * 客户端发消息 用于处理情感表情，炫酷特效，PK请求等特殊状态
 */
public class ExtTextMessage extends NeedResRequest {

	/** 回应PK请求 */
	public static final byte MSG_TYPE_RESPONSE = 31;

	/** byte 消息类型 */
	private byte type;
	/** string8 消息文本请求 */
	private String content;

	/** int 对方用户ID，type为31，PK时存在 */
	private int targetUserId;
	/** string8 对方昵称，type为31，PK时存在 */
	private String targetNick;
	/** short LiveID */
	private short userLiveId;
	/** short 该消息距离直播开始的秒数 */
	private int timeSinceBegin;

	public int getTimeSinceBegin() {
		return timeSinceBegin;
	}

	/**
	 * @return byte 消息类型
	 */
	public byte getType() {
		return type;
	}

	/**
	 * 设置消息类型
	 * 
	 * @param type
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * @return int 对方用户ID，type为31，PK时存在
	 */
	public int getTargetUserId() {
		return targetUserId;
	}

	/**
	 * 设置对方用户ID
	 * 
	 * @param targetUserId
	 */
	public void setTargetUserId(int targetUserId) {
		this.targetUserId = targetUserId;
	}

	/**
	 * @return string8 对方昵称，type为31，PK时存在
	 */
	public String getTargetNick() {
		return targetNick;
	}

	/**
	 * 设置对方昵称
	 * 
	 * @param targetNick
	 */
	public void setTargetNick(String targetNick) {
		this.targetNick = targetNick;
	}

	/**
	 * @return short
	 */
	public short getUserLiveId() {
		return userLiveId;
	}

	public void setTimeSinceBegin(int timeSinceBegin) {
		this.timeSinceBegin = timeSinceBegin;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	/**
	 * @return string8 消息文本请求
	 */
	public String getContent() {
		return content;
	}

	/**
	 * 设置消息文本请求
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * 编码请求数据
	 */
	@Override
	protected void encodeBody(ByteBuffer buff) {
		super.encodeBody(buff);

		buff.put(type);
		EncodeUtil.encodeByteLen_Str(buff, content);
		// Only type 31 appends the target fields, and decodeBody follows the same rule when
		// reading.
		if (MSG_TYPE_RESPONSE == type) {
			buff.putInt(targetUserId);
			EncodeUtil.encodeByteLen_Str(buff, targetNick);
		}
	}

	/**
	 * 解码直播消息
	 * 
	 * @param buff
	 * @throws Exception
	 */
	protected void decodeBody(ByteBuffer buff) throws Exception {
		super.decodeBody(buff);

		// These two fields lead the body only on the incoming side; encodeBody never writes them.
		userLiveId = buff.getShort();
		timeSinceBegin = buff.getShort();
		// Masked to 0..65535 seconds, so raw bytes FF FF mean 65535 seconds, about 18 hours,
		// rather than -1.
		timeSinceBegin &= 0xFFFF;

		type = buff.get();
		content = EncodeUtil.decodeByteLen_Str(buff);
		if (MSG_TYPE_RESPONSE == type) {
			targetUserId = buff.getInt();
			targetNick = EncodeUtil.decodeByteLen_Str(buff);
		}
	}

	/**
	 * 取得命令
	 */
	public int getCommand() {
		return MsgConstant.EXT_TEXTMSG_CMD;
	}
}
