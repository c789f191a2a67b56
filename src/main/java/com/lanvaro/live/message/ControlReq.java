/*
 * Room control request whose action byte selects the payload. Kick actions carry the target's live
 * id, and some actions carry a byte-length-prefixed text. Outgoing text goes with report and
 * screen-power actions, while incoming text comes with rock info and rock time change. Every other
 * action carries only the action byte.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class ControlReq extends NeedResRequest{
    public static final byte KICKOUT_BY_DJ = 0x01; // DJ将某人踢出
    public static final byte KICKOUT_BY_ADMIN = 0x02; // 管理员将某人踢出
    public static final byte KILL_LIVE = 0x03;
    public static final byte LIVE_AUTO_OFF = 0x04;
    public static final byte REPORT = 0x05; // 举报
    public static final byte ROCK_INFO = 0x06;// 摇滚和PK信息
    public static final byte PUT_TO_END = 0x07;
    public static final byte SCREENPOWER_INFO = 0x08;// 屏幕常亮信息
    public static final byte ROCKPK_TIME_CHANGE = 0x09;// 摇滚加时信息

    public static final String SCREENPOWER_ON = "0";
    public static final String SCREENPOWER_OFF = "1";

    /**
     * One of the action constants above; it decides what follows it on the wire.
     */
    private byte action;
    private short targetLiveId;
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Sets the resend limit to 5.
     */
    @Override
    public int getResendLimit() {
        return 5;
    }



    public byte getAction() {
        return action;
    }
    public void setAction(byte action) {
        this.action = action;
    }

    public short getTargetLiveId() {
        return this.targetLiveId;
    }

    public void setTargetLiveId(short targetLiveId) {
        this.targetLiveId = targetLiveId;
    }

    @Override
    protected void encodeBody(ByteBuffer body) {
        super.encodeBody(body);
        body.put(action);
        // Actions other than the kick, report and screen-power ones write nothing after the action
        // byte.
        if (KICKOUT_BY_DJ == this.action || KICKOUT_BY_ADMIN == this.action)
            body.putShort(targetLiveId);
        else if (REPORT == this.action || SCREENPOWER_INFO == this.action)
            EncodeUtil.encodeByteLen_Str(body, content);
    }

    @Override
    protected void decodeBody(ByteBuffer body) throws Exception {
        super.decodeBody(body);
        action = body.get();
        // Only rock info and rock time change bring text on decode; a decoded report or
        // screen-power action leaves content unchanged.
        if (KICKOUT_BY_DJ == this.action || KICKOUT_BY_ADMIN == this.action) {
            targetLiveId = body.getShort();
        } else if (ROCK_INFO == this.action || ROCKPK_TIME_CHANGE == this.action)// 摇滚和PK信息
        {
            content = EncodeUtil.decodeByteLen_Str(body);
        }


    }

    public int getCommand() {
        return MsgConstant.CONTROL_REQ_CMD;
    }
}
