/*
 * Call-control request whose state byte selects both the action and the body layout. Keep-alive
 * and P2P try states use a short header without the base fields. Other states write the base
 * fields, state and live id, plus the inner port and IP for DJ start or an accepted start, or a
 * message for line-DJ. Decoding splits a flag byte into state and sex, then reads a user profile
 * and either a message or two addresses. For DJ start it reads only the addresses.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class CallReq extends NeedResRequest {
	public final static byte CALL_REQ_KEEP_ALIVE = 0x00;
	public final static byte CALL_REQ_DJ_START = 0x01;
	public final static byte CALL_REQ_DJ_END = 0x02;
	public final static byte CALL_REQ_QUIT = 0x03;
	public final static byte CALL_REQ_TO_LINE_DJ = 0x04;
	public final static byte CALL_REQ_ABORT = 0x05;
	public final static byte CALL_REQ_DJ_ACK = 0x0D;
	public final static byte CALL_REQ_DJ_ACK_IN = 0x0E;
	public final static byte CALL_REQ_DJ_ACK_SVR = 0x12;

	public final static byte CALL_REQ_FAILED = 0x0F;
	public final static byte CALL_REQ_P2P_TRY = 0x10;
	public final static byte CALL_REQ_P2P_TRY_RES = 0x11;
	public final static byte CALL_REQ_START_RES_OK = 0x0B;
    public final static byte CALL_REQ_START_RES_NO = 0x0C;

    private byte state; // 见CALL_REQ_*
	private short userLiveId;

	public byte getSex() {
		return sex;
	}

	public short getPropId() {
		return propId;
	}

	public int getUserId() {
		return userId;
	}

	public String getNick() {
		return nick;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	private byte sex;
	
	private int userId;
	private short propId;
	private String nick;
	private String headUrl;

    private String msg; // toLineDj的msg
	private int inPort;
	private byte[] inIP;

    /**
     * Outer address filled only by decodeBody; there is no setter, and encodeBody never writes it.
     */
    private int port;
	private byte[] ip;

    public byte getState() {
		return this.state;
	}

    public void setState(byte state) {
		this.state = state;
	}

	public short getUserLiveId() {
		return userLiveId;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    public byte[] getInIP() {
		return inIP;
	}

	public void setInIP(byte[] inIP) {
		this.inIP = inIP;
	}

	public int getInPort() {
		return inPort;
	}

	public void setInPort(int inPort) {
		this.inPort = inPort;
	}

	public byte[] getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Override
	protected void encodeBody(ByteBuffer body) {
		if (CALL_REQ_KEEP_ALIVE == state || CALL_REQ_P2P_TRY == state
				|| CALL_REQ_P2P_TRY_RES == state) {

			// Compact layout: the inherited sequence truncated to one byte, then liveId only when
			// it is non-zero, then state and userLiveId.
			body.put((byte) this.sequence);
			if (liveId != 0)
				body.putShort(liveId);
			body.put(state);
			body.putShort(userLiveId);
		} else {
			super.encodeBody(body);
			body.put(state);
			body.putShort(userLiveId);
            if (CALL_REQ_DJ_START == state || CALL_REQ_START_RES_OK == state) {
                // The port is narrowed to 16 bits, so 50000 is sent as its low two bytes and read
                // back as 50000 by the unsigned mask in decodeBody.
                body.putShort((short) inPort);
                EncodeUtil.encodeByteLen_Bytes(body, inIP);
            } else if (CALL_REQ_TO_LINE_DJ == this.state) {
                EncodeUtil.encodeByteLen_Str(body, msg);
            }
		}
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws Exception {
		super.decodeBody(body);
		int flag = body.get();
		// The low five bits hold the state and bit 7 the sex, so flag 0x8B gives state 0x0B
		// (CALL_REQ_START_RES_OK) and sex 1.
		state = (byte) (flag & 0x1F);
		userLiveId = body.getShort();

        if (CALL_REQ_TO_LINE_DJ == state || CALL_REQ_START_RES_OK == state) {
			sex = (byte) ((flag & 0x80) == 0 ? 0 : 1);
			userId = body.getInt();
			propId = body.getShort();

			nick = EncodeUtil.decodeByteLen_Str(body);
			headUrl = EncodeUtil.decodeByteLen_Str(body);

            if (CALL_REQ_TO_LINE_DJ == state) {
                msg = EncodeUtil.decodeByteLen_Str(body);
            } else {
                // Inner and outer ports are read as unsigned 16-bit values; each IP is a
                // byte-length-prefixed byte array.
                inPort = body.getShort() & 0xFFFF;
                inIP = EncodeUtil.decodeByteLen_Bytes(body);

                port = body.getShort() & 0xFFFF;
                ip = EncodeUtil.decodeByteLen_Bytes(body);
            }

        } else if( CALL_REQ_DJ_START == state ) {
            // DJ start carries only the two addresses, so the profile fields are left as they
            // were.
            inPort = body.getShort() & 0xFFFF;
            inIP = EncodeUtil.decodeByteLen_Bytes(body);

            port = body.getShort() & 0xFFFF;
            ip = EncodeUtil.decodeByteLen_Bytes(body);
        }

    }

	public int getCommand() {
		return MsgConstant.CALL_REQ_CMD;
	}

}
