/*
 * Represents a rock PK request message that is both encoded and decoded, with a different layout
 * each way. encodeBody sends, after the base request fields, the action code, radio ID, ledou,
 * playernum, PK ID, creation time, a short-counted list of player live IDs and the user's live ID.
 * decodeBody reads the same first six fields, then start time, collection period, role, user live
 * ID, prepare seconds, opponent radio title and image, PK time, the two bet totals, the caller's
 * two bets and a gift list whose image paths share one base prefix. Fields outside the decoded
 * layout keep their previous values after decoding.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.RockPKBaseRequest;
import com.lanvaro.live.model.RockGift;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RockPKReq extends RockPKBaseRequest {

    /**
     * Action codes carried as the first body byte in both layouts.
     */
    public static final byte ACTION_BROADCAST = 0x01;
    public static final byte ACTION_CHALLENGE = 0x02;
    public static final byte ACTION_PREPARE = 0x03;
    public static final byte ACTION_DJPREPARE = 0x04;
    public static final byte ACTION_GETREADY = 0x05;
    public static final byte ACTION_START = 0x06;
    public static final byte ACTION_P2P = 0x07;
    public static final byte ACTION_REJECT = 0x08;
    public static final byte ACTION_ATTEND = 0x09;
    public static final byte ACTION_INPK = 0x0a;

    public static final byte ROLE_PLAYER = 0x01;
    public static final byte ROLE_AUDIENCE = 0x02;

    private int radioId;

    /**
     * Sent and read as an 8-byte long right after the 4-byte pkId; RockPKRes reads the same pair
     * in the same order.
     */
    private long pkCreateTime;

    private short ledou;

    private short playernum;

    private int pkId;

    public RockGift[] getGifts() {
        return gifts;
    }

    public void setGifts(RockGift[] gifts) {
        this.gifts = gifts;
    }

    /**
     * Filled only by decodeBody and only when the gift count is positive; otherwise it keeps its
     * prior value.
     */
    private RockGift[] gifts;

    public int getTotalBet1() {
        return totalBet1;
    }

    public void setTotalBet1(int totalBet1) {
        this.totalBet1 = totalBet1;
    }

    public int getTotalBet2() {
        return totalBet2;
    }

    public void setTotalBet2(int totalBet2) {
        this.totalBet2 = totalBet2;
    }

    public short getMyBet1() {
        return myBet1;
    }

    public void setMyBet1(short myBet1) {
        this.myBet1 = myBet1;
    }

    public short getMyBet2() {
        return myBet2;
    }

    public void setMyBet2(short myBet2) {
        this.myBet2 = myBet2;
    }

    /**
     * On the wire the totals are 4-byte ints and the caller's bets 2-byte shorts, read as total1,
     * total2, my1, my2.
     */
    private int totalBet1;
    private int totalBet2;
    private short myBet1;
    private short myBet2;

    private short prepareSeconds;
    private byte playerRole;
    private byte rockCollectionPeriod;

    public short getPrepareSeconds() {
        return prepareSeconds;
    }

    public void setPrepareSeconds(short prepareSeconds) {
        this.prepareSeconds = prepareSeconds;
    }

    public byte getPlayerRole() {
        return playerRole;
    }

    public void setPlayerRole(byte playerRole) {
        this.playerRole = playerRole;
    }

    public byte getRockCollectionPeriod() {
        return rockCollectionPeriod;
    }

    public void setRockCollectionPeriod(byte rockCollectionPeriod) {
        this.rockCollectionPeriod = rockCollectionPeriod;
    }

    public long getPkStartTime() {
        return pkStartTime;
    }

    public void setPkStartTime(long pkStartTime) {
        this.pkStartTime = pkStartTime;
    }

    private long pkStartTime;

    public short getPktime() {
        return pktime;
    }

    public void setPktime(short pktime) {
        this.pktime = pktime;
    }

    public short[] getPlayerLiveIds() {
        return playerLiveIds;
    }

    public void setPlayerLiveIds(short[] playerLiveIds) {
        this.playerLiveIds = playerLiveIds;
    }

    private short pktime;

    public int getPkId() {
        return pkId;
    }

    public void setPkId(int pkId) {
        this.pkId = pkId;
    }

    public short getLedou() {
        return ledou;
    }

    public void setLedou(short ledou) {
        this.ledou = ledou;
    }

    public short getPlayernum() {
        return playernum;
    }

    public void setPlayernum(short playernum) {
        this.playernum = playernum;
    }

    private byte action; //动作
    /**
     * Only encodeBody uses this; decodeBody never sets it.
     */
    private short[] playerLiveIds;//pk选手信息

    private short userLiveId;

    public short getUserLiveId() {
        return userLiveId;
    }

    public void setUserLiveId(short userLiveId) {
        this.userLiveId = userLiveId;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }

    public long getPkCreateTime() {
        return pkCreateTime;
    }

    public void setPkCreateTime(long pkCreateTime) {
        this.pkCreateTime = pkCreateTime;
    }

    @Override
    public int getCommand() {
        return MsgConstant.START_ROCKPK_REQ_CMD;
    }

    /**
     * Each get advances the position, so any change here must match the sender exactly; a buffer
     * that runs short throws BufferUnderflowException.
     */
    @Override
    protected void decodeBody(ByteBuffer buffer) throws Exception {
        super.decodeBody(buffer);
        action = buffer.get();
        radioId = buffer.getInt();
        ledou = buffer.getShort();
        playernum = buffer.getShort();

        pkId = buffer.getInt();
        pkCreateTime = buffer.getLong();
        pkStartTime = buffer.getLong();

        // Two single bytes, then the user's live ID and the prepare seconds as shorts.
        rockCollectionPeriod =  buffer.get();
        playerRole =  buffer.get();
        userLiveId = buffer.getShort();
        prepareSeconds =  buffer.getShort();
        // Title and image are length-prefixed strings decoded by EncodeUtil, read before the PK
        // time.
        oppoRadioTitle = EncodeUtil.decodeByteLen_Str(buffer);
        oppoRadioImg = EncodeUtil.decodeByteLen_Str(buffer);

        pktime = buffer.getShort();
        totalBet1 = buffer.getInt();
        totalBet2 = buffer.getInt();
        myBet1 = buffer.getShort();
        myBet2 = buffer.getShort();

        if(action == ACTION_START){
            System.out.println("111");
        }
        // Signed count byte: only 1 to 127 read a gift list, and only then is a base string read.
        int giftCount = buffer.get();
        if(giftCount > 0) {
            gifts  = new RockGift[giftCount];
            // The base is read once and prefixed to every gift's image path, so base "img/" and
            // entry "a.png" give "img/a.png". Each entry is a short gift ID followed by its path
            // string.
            String baseUrl = EncodeUtil.decodeByteLen_Str(buffer);
            RockGift gift;
            for(int i = 0; i < giftCount; i++) {
                gift = new RockGift();
                gift.setGiftId(buffer.getShort());
                gift.setSmallImg(baseUrl+EncodeUtil.decodeByteLen_Str(buffer));
                gifts[i] = gift;
            }
        }
    }

    private String oppoRadioTitle;
    private String oppoRadioImg;

    public String getOppoRadioTitle() {
        return oppoRadioTitle;
    }

    public void setOppoRadioTitle(String oppoRadioTitle) {
        this.oppoRadioTitle = oppoRadioTitle;
    }

    public String getOppoRadioImg() {
        return oppoRadioImg;
    }

    public void setOppoRadioImg(String oppoRadioImg) {
        this.oppoRadioImg = oppoRadioImg;
    }

    /**
     * The player list is prefixed by its length as a short, and userLiveId follows the list.
     */
    @Override
    protected void encodeBody(ByteBuffer buffer) {
        super.encodeBody(buffer);

        buffer.put(action);
        buffer.putInt(radioId);
        buffer.putShort(ledou);
        buffer.putShort(playernum);
        buffer.putInt(pkId);
        buffer.putLong(pkCreateTime);
        // A null array encodes as count 0 with no entries; the count is cast to short, so a length
        // of 40000 would be written as -25536.
        int playerCount = playerLiveIds == null ? 0 : playerLiveIds.length;
        buffer.putShort((short)playerCount);
        if(playerCount > 0) {
            for(int i = 0; i < playerCount; i++) {
                buffer.putShort(playerLiveIds[i]);
            }
        }
        buffer.putShort(userLiveId);
    }

    /**
     * Logs pkId, action, radio ID, ledou, playernum and the player IDs; the player label stays
     * empty when playerLiveIds is null.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("; pkId=").append(pkId).append(", act=").append(action).append(", rid=").append(radioId)
                .append(", flr=").append(ledou).append(", pn=").append(playernum)
                .append(", player=");
        if(playerLiveIds != null) {
            sb.append(Arrays.toString(playerLiveIds));
        }

        return sb.toString();
    }
}
