/*
 * Bet message for a rock PK. encodeBody sends only the radio id and the bet amount after the base
 * fields. decodeBody reads a fuller record: bet, radio id, both side totals, the user's live id,
 * nick, head and user id. A JSON constructor and toString convert the same data to and from JSON
 * text, leaving out userLiveId.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.RockPKBaseRequest;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class BetRockPKReq extends RockPKBaseRequest {
    /**
     * Running totals for side 1 and side 2, as filled by decodeBody, the setters or the JSON
     * constructor.
     */
    private int totalBet1;
    private int totalBet2;
    private String nick;
    private short bet;
    private int radioId;
    private String head;
    private int userId;
    private short userLiveId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public short getUserLiveId() {
        return userLiveId;
    }

    public void setUserLiveId(short userLiveId) {
        this.userLiveId = userLiveId;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public int getTotalBet1() {
        return totalBet1;
    }

    public void setTotalBet1(int bet1) {
        this.totalBet1 = bet1;
    }

    public int getTotalBet2() {
        return totalBet2;
    }

    public void setTotalBet2(int bet2) {
        this.totalBet2 = bet2;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public short getBet() {
        return bet;
    }

    public void setBet(short bet) {
        this.bet = bet;
    }

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }

    @Override
    protected void decodeBody(ByteBuffer body) throws Exception {
        super.decodeBody(body);
        // The read order differs from the write order: bet comes before radioId here, but after it
        // in encodeBody.
        bet = body.getShort();
        radioId = body.getInt();
        totalBet1 = body.getInt();
        totalBet2 = body.getInt();
        userLiveId = body.getShort();
        nick = EncodeUtil.decodeByteLen_Str(body);
        head = EncodeUtil.decodeByteLen_Str(body);
        userId = body.getInt();
    }

    @Override
    protected void encodeBody(ByteBuffer body) {
        super.encodeBody(body);
        body.putInt(radioId);
        body.putShort(bet);
    }

    @Override
    public int getCommand() {
        return MsgConstant.ROCKPK_BET_REQ_CMD;
    }

    /**
     * Empty constructor for instances filled by decodeBody or the setters.
     */
    public BetRockPKReq() {

    }

    // 从json转成实体类
    public BetRockPKReq(String json) {
        // Bad JSON or a missing key is swallowed: fields read before the failure keep their new
        // values and the rest stay at their defaults. The bet is cast to short, so 70000 becomes
        // 4464.
        try {
            JSONObject jobj = new JSONObject(json);
            totalBet1 = jobj
                    .getInt("totalBet1");
            totalBet2 = jobj
                    .getInt("totalBet2");
            radioId = jobj.getInt("radioId");
            bet = (short) jobj.getInt("bet");
            nick = jobj.getString("nick");
            head = jobj.getString("head");
            userId = jobj.getInt("userId");
        } catch (Exception e) {

        }
    }

    @Override
    public String toString() {
        // Returns an empty string if building the JSON throws, instead of passing the error on.
        String result = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("totalBet1", totalBet1);
            jobj.put("totalBet2", totalBet2);
            jobj.put("nick", nick);
            jobj.put("bet", bet);
            jobj.put("radioId", radioId);
            jobj.put("head", head);
            jobj.put("userId", userId);

            result = jobj.toString();
        } catch (Exception e) {

        }
        return result;
    }
}
