/*
 * Carries chat text in both directions: encodeBody appends only content after the superclass body,
 * while decodeBody expects userLiveId, timeSinceBegin and then content.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class TextMessage extends NeedResRequest {

	private String content;
	
	private int timeSinceBegin;
	
	private short userLiveId;
	
	public short getUserLiveId() {
		return userLiveId;
	}

	public int getTimeSinceBegin() {
		return timeSinceBegin;
	}

	public void setTimeSinceBegin(int timeSinceBegin) {
		this.timeSinceBegin = timeSinceBegin;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		// The content string goes through the same byte-length string helper that the decoder
		// uses.
		EncodeUtil.encodeByteLen_Str(buf, content);
	}
	
	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		userLiveId = buf.getShort();
		// timeSinceBegin arrives as an unsigned 16-bit value, so decoded values lie in 0 to 65535
		// even though the field is an int.
		timeSinceBegin = buf.getShort() & 0xFFFF;
		content = EncodeUtil.decodeByteLen_Str(buf);
	}

	@Override
	public int getCommand() {
		return MsgConstant.TEXTMESSAGE_CMD;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(super.toString());
		str.append(", cont=").append(content);
		return str.toString();
	}

}
