/*
 * Carries the server's report of a rock PK round between two sides: both side scores, each side's
 * top three live IDs, the opposing top three's head strings and nicknames, the caller's own score
 * and rank field, a list of gift box shorts, a PK time and a result code. decodeBody reads these
 * in one fixed order from a ByteBuffer after the base response fields, so the read order must
 * match the sender byte for byte. encodeBody writes the two scores, our three live IDs and the six
 * strings. The getters and setters only expose the fields, and toString prints a subset for
 * logging.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

public class ReportRockPKRes extends BaseResponse {
    private byte resCode;
    private short pktime;
    private short[] giftBoxes;

    private short myScore;
    private short scoreOrder;

    public byte getResCode() {
        return resCode;
    }

    public void setResCode(byte resCode) {
        this.resCode = resCode;
    }

    public short getPktime() {
        return pktime;
    }

    public void setPktime(short pktime) {
        this.pktime = pktime;
    }

    public short[] getGiftBoxes() {
        return giftBoxes;
    }

    public void setGiftBoxes(short[] giftBoxes) {
        this.giftBoxes = giftBoxes;
    }

    public short getMyScore() {
        return myScore;
    }

    public void setMyScore(short myScore) {
        this.myScore = myScore;
    }

    public short getScoreOrder() {
        return scoreOrder;
    }

    public void setScoreOrder(short scoreOrder) {
        this.scoreOrder = scoreOrder;
    }

    @Override
    protected void encodeBody(ByteBuffer buffer) {
        super.encodeBody(buffer);

        // The int scores are narrowed to two bytes each, so a score of 70000 goes out as 70000 -
        // 65536 = 4464.
        buffer.putShort((short)ourScore);
        buffer.putShort((short)opponentScore);
        buffer.putShort(ourNo1LiveId);
        buffer.putShort(ourNo2LiveId);
        buffer.putShort(ourNo3LiveId);
        EncodeUtil.encodeByteLen_Str(buffer, opNo1Head);
        EncodeUtil.encodeByteLen_Str(buffer, opNo2Head);
        EncodeUtil.encodeByteLen_Str(buffer, opNo3Head);
        EncodeUtil.encodeByteLen_Str(buffer, opNo1Nick);
        EncodeUtil.encodeByteLen_Str(buffer, opNo2Nick);
        EncodeUtil.encodeByteLen_Str(buffer, opNo3Nick);
    }

    /**
     * Each read advances the buffer position, so reordering any line shifts every later field; a
     * buffer shorter than the layout throws BufferUnderflowException at the first read that runs
     * out.
     */
    @Override
    protected void decodeBody(ByteBuffer buffer) throws Exception {
        super.decodeBody(buffer);

        // getShort sign-extends into the int field, so a wire value of 0xFFFF becomes -1 rather
        // than 65535.
        ourScore = buffer.getShort();
        opponentScore = buffer.getShort();
        ourNo1LiveId = buffer.getShort();
        ourNo2LiveId = buffer.getShort();
        ourNo3LiveId = buffer.getShort();
        // The opponent's live IDs sit between our IDs and the strings in this layout.
        opNo1LiveId = buffer.getShort();
        opNo2LiveId = buffer.getShort();
        opNo3LiveId = buffer.getShort();
        // The order is all three heads, then all three nicknames, not head and nickname per
        // player.
        opNo1Head = EncodeUtil.decodeByteLen_Str(buffer);
        opNo2Head = EncodeUtil.decodeByteLen_Str(buffer);
        opNo3Head = EncodeUtil.decodeByteLen_Str(buffer);
        opNo1Nick = EncodeUtil.decodeByteLen_Str(buffer);
        opNo2Nick = EncodeUtil.decodeByteLen_Str(buffer);
        opNo3Nick = EncodeUtil.decodeByteLen_Str(buffer);

        myScore = buffer.getShort();
        scoreOrder = buffer.getShort();

        // The count is a signed byte, so only 1 to 127 allocate the array; with 0 or a negative
        // byte nothing is read and giftBoxes keeps its prior value, null on a fresh instance.
        // Example: a count of 3 consumes 1 + 3 * 2 = 7 bytes.
        int giftCount = buffer.get();
        if(giftCount > 0) {
            giftBoxes = new short[giftCount];
            for(int i = 0; i < giftCount; i++) {
                giftBoxes[i] = buffer.getShort();
            }
        }

        // pktime and resCode close the body, after the gift list.
        pktime = buffer.getShort();
        resCode = buffer.get();
    }

    /**
     * Held as ints here but carried as two-byte shorts in both directions.
     */
    private int ourScore;
    private int opponentScore;
    private short ourNo1LiveId;
    private short ourNo2LiveId;
    private short ourNo3LiveId;
    private short opNo1LiveId;

    public short getOpNo1LiveId() {
        return opNo1LiveId;
    }

    public short getOpNo2LiveId() {
        return opNo2LiveId;
    }

    public short getOpNo3LiveId() {
        return opNo3LiveId;
    }

    private short opNo2LiveId;
    private short opNo3LiveId;

    public int getOurScore() {
        return ourScore;
    }

    public void setOurScore(int ourScore) {
        this.ourScore = ourScore;
    }

    public int getOpponentScore() {
        return opponentScore;
    }

    public void setOpponentScore(int opponentScore) {
        this.opponentScore = opponentScore;
    }

    public short getOurNo1LiveId() {
        return ourNo1LiveId;
    }

    public void setOurNo1LiveId(short ourNo1LiveId) {
        this.ourNo1LiveId = ourNo1LiveId;
    }

    public short getOurNo2LiveId() {
        return ourNo2LiveId;
    }

    public void setOurNo2LiveId(short ourNo2LiveId) {
        this.ourNo2LiveId = ourNo2LiveId;
    }

    public short getOurNo3LiveId() {
        return ourNo3LiveId;
    }

    public void setOurNo3LiveId(short ourNo3LiveId) {
        this.ourNo3LiveId = ourNo3LiveId;
    }

    private String opNo1Head;
    private String opNo2Head;
    private String opNo3Head;

    public String getOpNo1Head() {
        return opNo1Head;
    }

    public void setOpNo1Head(String opNo1Head) {
        this.opNo1Head = opNo1Head;
    }

    public String getOpNo2Head() {
        return opNo2Head;
    }

    public void setOpNo2Head(String opNo2Head) {
        this.opNo2Head = opNo2Head;
    }

    public String getOpNo3Head() {
        return opNo3Head;
    }

    public void setOpNo3Head(String opNo3Head) {
        this.opNo3Head = opNo3Head;
    }

    public String getOpNo1Nick() {
        return opNo1Nick;
    }

    public void setOpNo1Nick(String opNo1Nick) {
        this.opNo1Nick = opNo1Nick;
    }

    public String getOpNo2Nick() {
        return opNo2Nick;
    }

    public void setOpNo2Nick(String opNo2Nick) {
        this.opNo2Nick = opNo2Nick;
    }

    public String getOpNo3Nick() {
        return opNo3Nick;
    }

    public void setOpNo3Nick(String opNo3Nick) {
        this.opNo3Nick = opNo3Nick;
    }

    private String opNo1Nick;
    private String opNo2Nick;
    private String opNo3Nick;

    public void setOpNo1LiveId(short opNo1LiveId) {
        this.opNo1LiveId = opNo1LiveId;
    }

    public void setOpNo2LiveId(short opNo2LiveId) {
        this.opNo2LiveId = opNo2LiveId;
    }

    public void setOpNo3LiveId(short opNo3LiveId) {
        this.opNo3LiveId = opNo3LiveId;
    }

    /**
     * Command code from MsgConstant that identifies this message type.
     */
    @Override
    public int getCommand() {
        return MsgConstant.REPORT_ROCKPK_RES_CMD;
    }

    @Override
    public String toString() {
        // Adds resCode, both scores and both top-three ID lists to the base description; strings,
        // gift boxes, myScore, scoreOrder and pktime are left out.
        StringBuilder sb = new StringBuilder(super.toString());

        sb.append("; pkId=").append(resCode)
                .append(", ourscore=").append(ourScore)
                .append(", oppoScore=").append(opponentScore)
                .append(", ourtop3=").append(ourNo1LiveId).append(" ").append(ourNo2LiveId).append(" ").append(ourNo3LiveId)
                .append(", opTop3=").append(opNo1LiveId).append(" ").append(opNo2LiveId).append(" ").append(opNo3LiveId);

        return sb.toString();
    }
}
