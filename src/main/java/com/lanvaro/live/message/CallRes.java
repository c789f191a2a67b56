/*
 * Reply to a call request. After the inherited byte result comes a state byte, and only a non-zero
 * result adds the user's live id and a description. encodeBody writes only the result and the
 * state.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

public class CallRes extends ByteResultRes {

	
	

	private byte state;

    private short userLiveId;

    private String desc; // lineDj的结果

    public short getUserLiveId() {
        return userLiveId;
    }

    public void setUserLiveId(short userLiveId) {
        this.userLiveId = userLiveId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public byte getState() {
        return state;
    }

	
	public void setState(byte state) {
        this.state = state;
	}

	@Override
	protected void encodeBody(ByteBuffer body) {
		super.encodeBody(body);
		body.put(state);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws Exception {
		super.decodeBody(body);

		state = body.get();
        // With result 0 the body ends after state, so userLiveId keeps its current value and desc
        // is not read.
        if (result != 0) {
            userLiveId = body.getShort();
            desc = EncodeUtil.decodeByteLen_Str(body);
        }
    }

	public int getCommand() {
		return MsgConstant.CALL_RES_CMD;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", state=").append(state);
        sb.append(", result=").append(result);
        sb.append(", uLiveId=").append(userLiveId);
		// desc is appended only when it was decoded or set, so replies with a zero result stay
		// short.
		if (null != desc) {
            sb.append(", desc=").append(desc);
		}
		return sb.toString();
	}
}
