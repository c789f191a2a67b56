/*
 * Decodes a message describing one user in a live room. After the base fields it reads the user's
 * live id and user id, then a flag byte packing sex, mic, prop and client-type bits. Next come the
 * audience count, an optional prop id, nick and head URL, an optional welcome text, two rock
 * scores and a protocol level. The getters expose these decoded values. encodeBody writes only the
 * base fields plus the welcome text.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class AttendNotice extends NeedResRequest {
	public short getUserLiveId() {
		return userLiveId;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	private byte protocolLevel;
	private short weekRockBest;
	private short hisRockBest;
	private boolean hasMic;
	private int userId;
	private short propId;
	private int audienceCount;
    private boolean showPropAni;
    private short userLiveId;
    private byte sex;

    public byte getSex() {
        return sex;
    }

    public void setSex(byte sex) {
        this.sex = sex;
    }

    private String nick, headUrl;

    public byte getClientType() {
        return clientType;
    }

    private byte clientType;

    public String getPropWelcome() {
        return propWelcome;
    }

    public void setPropWelcome(String propWelcome) {
        this.propWelcome = propWelcome;
    }

    private String propWelcome; // 根据propId来看有没有

    public short getWeekRockBest() {
        return weekRockBest;
    }

    public short getHisRockBest() {
        return hisRockBest;
    }

    public boolean isHasMic() {
        return hasMic;
    }

    public short getPropId() {
        return propId;
    }

    public int getAudienceCount() {
        return audienceCount;
    }
    public boolean isShowPropAni() {
        return showPropAni;
    }

	@Override
	public int getCommand() {
		return MsgConstant.ATTEND_NOTICE;
	}

	@Override
	public int getTimeout() {
		return 1000;
	}

    @Override
    protected void encodeBody(ByteBuffer body) {
        super.encodeBody(body);
        EncodeUtil.encodeByteLen_Str(body, propWelcome);
    }
    @Override
    protected void decodeBody(ByteBuffer body) throws Exception {
        super.decodeBody(body);
        userLiveId = body.getShort();
        userId = body.getInt();
        // Bit 0 is sex, bit 1 mic, bit 2 prop animation, bit 3 prop id present, and bits 4 to 6
        // client type; for example, flag 0x2B gives sex 1, mic on, no animation, a prop id present
        // and client type 2.
        int flag = body.get();
        sex = (byte) ((flag & 1) == 0 ? 0 : 1);
        boolean havePropId = (flag & 8) != 0;
        // The mask reads the count as unsigned, so 0xFFFF yields 65535 rather than -1; the count
        // comes before the optional prop id on the wire, even though the flag saying whether a
        // prop id follows was read earlier.
        audienceCount = body.getShort() & 0xFFFF;
        if (havePropId) {
            // The animation bit is applied only when a prop id is present; otherwise showPropAni
            // and propId keep their current values, which also decide below whether a welcome text
            // is read.
            showPropAni = (flag & 4) != 0;
            propId = body.getShort();
        }
        hasMic = (flag & 2) != 0 ? true : false;
        clientType = (byte) (flag >> 4 & 7);

        nick = EncodeUtil.decodeByteLen_Str(body);
        headUrl = EncodeUtil.decodeByteLen_Str(body);

        // 欢迎语只在propId不小于1001时出现
        if (1001 <= propId) {
            propWelcome = EncodeUtil.decodeByteLen_Str(body);
        }

        weekRockBest = body.getShort();
        hisRockBest = body.getShort();

        protocolLevel = body.get();
    }

    public byte getProtocolLevel() {
        return protocolLevel;
    }

    public void setProtocolLevel(byte protocolLevel) {
        this.protocolLevel = protocolLevel;
    }

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}



}
