/*
 * Decodes the server's reply to a rock PK request: after the base response fields it reads the PK
 * ID, creation time, a state byte, an action byte and a description string, in that order.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

public class RockPKRes extends BaseResponse {
    /**
     * Named values for the state byte; as a Java byte, 0xFF holds -1.
     */
    public static final byte STATE_SUCCESS = 0x00;
    public static final byte STATE_FAIL = (byte) 0xFF;

    private byte action;

    private int pkId;
    private long pkCreateTime;

    private byte state; //状态

    private String desc;

    public long getPkCreateTime() {
        return pkCreateTime;
    }

    public void setPkCreateTime(long pkCreateTime) {
        this.pkCreateTime = pkCreateTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public int getPkId() {
        return pkId;
    }

    public void setPkId(int pkId) {
        this.pkId = pkId;
    }

    /**
     * pkId is 4 bytes and pkCreateTime 8, the same widths RockPKReq uses; a shorter buffer throws
     * BufferUnderflowException.
     */
    @Override
    protected void decodeBody(ByteBuffer buffer) throws Exception {
        super.decodeBody(buffer);
        pkId = buffer.getInt();
        pkCreateTime = buffer.getLong();
        state = buffer.get();
        action = buffer.get();
        desc = EncodeUtil.decodeByteLen_Str(buffer);
    }

    @Override
    public int getCommand() {
        return MsgConstant.START_ROCKPK_RES_CMD;
    }

    /**
     * Adds pkId, action and state to the base description; desc and pkCreateTime are left out.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("; pkId=").append(pkId).append(", act=").append(action)
                .append(", state="+state);

        return sb.toString();
    }
}
