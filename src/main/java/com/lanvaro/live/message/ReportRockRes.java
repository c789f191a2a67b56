/*
 * Decodes the server's reply to a rock report: a packed status byte, a score, the top three live
 * IDs, a rank field, a list of nicknames, a list of gift box shorts and four trailing counters.
 * decodeBody reads them in one fixed order after the base response fields and assigns the fields
 * directly, and the getters expose them.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

public class ReportRockRes extends BaseResponse {

    private byte level;
    private int scoreOrder;
    private byte djRockStat;
    private byte resultType;
    private int score;

    private short no1LiveId;
    private short no2LiveId;
    private short no3LiveId;
    private int audienceCount;
    private int rockerScore;

    public int getRockerScore() {
        return rockerScore;
    }

    public void setRockerScore(int rockerScore) {
        this.rockerScore = rockerScore;
    }

    public int getAbove() {
        return above;
    }

    public void setAbove(int above) {
        this.above = above;
    }

    public int getUnder() {
        return under;
    }

    public void setUnder(int under) {
        this.under = under;
    }

    private int above;
    private int under;

    public byte getDjRockStat() {
        return djRockStat;
    }

    public byte getResultType() {
        return resultType;
    }

    public int getAudienceCount() {
        return audienceCount;
    }

    public void setAudienceCount(int audienceCount) {
        this.audienceCount = audienceCount;
    }

    public int getScoreOrder() {
        return scoreOrder;
    }

    public void setScoreOrder(int scoreOrder) {
        this.scoreOrder = scoreOrder;
    }

    private short[] giftBoxes;

    public short[] getGiftBoxes() {
        return giftBoxes;
    }

    public void setGiftBoxes(short[] giftBoxes) {
        this.giftBoxes = giftBoxes;
    }

    public void setDjRockStat(byte djRockStat) {
        this.djRockStat = djRockStat;
    }

    public void setResultType(byte resultType) {
        this.resultType = resultType;
    }

    public String[] getNicks() {
        return nicks;
    }

    public void setNicks(String[] nicks) {
        this.nicks = nicks;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public short getNo1LiveId() {
        return no1LiveId;
    }

    public void setNo1LiveId(short no1LiveId) {
        this.no1LiveId = no1LiveId;
    }

    public short getNo2LiveId() {
        return no2LiveId;
    }

    /**
     * Stores 0 when the value duplicates no1, so setNo1LiveId must be called first; with no1 = 5,
     * setNo2LiveId(5) stores 0.
     */
    public void setNo2LiveId(short no2LiveId) {
        if(no1LiveId != no2LiveId) {
            this.no2LiveId = no2LiveId;

        } else {
            this.no2LiveId = 0;
        }
    }

    public short getNo3LiveId() {
        return no3LiveId;
    }

    /**
     * Stores 0 when the value equals no1 or no2, so call it after both; with no1 = 5 and no2 = 7,
     * setNo3LiveId(7) stores 0. decodeBody assigns these fields directly and skips this check.
     */
    public void setNo3LiveId(short no3LiveId) {
        if(no1LiveId != no3LiveId && no2LiveId != no3LiveId) {
            this.no3LiveId = no3LiveId;

        } else {
            this.no3LiveId = 0;
        }
    }

    private String[] nicks;

    @Override
    public int getCommand() {
        return MsgConstant.REPORT_ROCK_RES_CMD;
    }

    @Override
    protected void decodeBody(ByteBuffer buffer) throws Exception {
        super.decodeBody(buffer);

        // packed byte: bits 0-2 level, bits 3-4 dj rock state, bits 5-7 result type
        int byte0 = buffer.get() &0xff;
        // Example: 0xB5 = 10110101 gives level 5, djRockStat 2 and resultType 5; since byte0 is
        // 0..255, the shift alone already limits resultType to 0..7.
        level = (byte)(byte0 &0x07);
        djRockStat = (byte) (byte0>>3 & 0x03);
        resultType = (byte) (byte0>>5 & 0xff);

        // Masking with 0xffff reads the short as unsigned 0..65535, so 0xFFFF gives 65535; the
        // live IDs below are not masked and keep their sign.
        score = buffer.getShort() &0xffff;
        no1LiveId = buffer.getShort();
        no2LiveId = buffer.getShort();
        no3LiveId = buffer.getShort();
        scoreOrder = buffer.getShort() &0xffff;

        // Signed count byte: only 1 to 127 allocate and read strings; otherwise nicks keeps its
        // prior value, null on a fresh instance.
        int nickCount = buffer.get();
        if (nickCount>0){
            nicks = new String[nickCount];
            int index = 0;
            while (index<nickCount) {
                nicks[index] = EncodeUtil.decodeByteLen_Str(buffer);
                index++;
            }
        }

        // Same count rule as the nicknames; each gift box is a signed two-byte short.
        int giftCount = buffer.get();
        if (giftCount>0) {
            giftBoxes = new short[giftCount];
            int index = 0;
            while (index<giftCount) {
                giftBoxes[index] = buffer.getShort();
                index++;
            }
        }

        // Four unsigned shorts end the body, read in this order.
        audienceCount = buffer.getShort()&0xffff;
        rockerScore = buffer.getShort()&0xffff;
        above = buffer.getShort()&0xffff;
        under = buffer.getShort()&0xffff;
    }
}
