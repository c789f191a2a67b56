/*
 * Reply to a rock PK bet. decodeBody reads the two side totals, two per-user bet values, a state
 * byte and a description text. encodeBody adds nothing beyond the base fields. The JSON
 * constructor and toString convert only the four numeric values, so state and desc do not survive
 * a round trip through JSON.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class BetRockPKRes extends BaseResponse {
    public static final byte STATE_FAIL = -1; // 押注失败
    public static final byte STATE_SUCCESS = 1; // 押注成功
    private int totalBet1;
    private int totalBet2;
    private short myBet1;
    private short myBet2;
    private byte state;
    private String desc;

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

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    protected void decodeBody(ByteBuffer body) throws Exception {
        super.decodeBody(body);
        totalBet1 = body.getInt();
        totalBet2 = body.getInt();
        myBet1 = body.getShort();
        myBet2 = body.getShort();
        // state is read as one signed byte, matching the -1 and 1 of STATE_FAIL and STATE_SUCCESS;
        // desc follows as a byte-length-prefixed string.
        state = body.get();
        desc = EncodeUtil.decodeByteLen_Str(body);
    }

    @Override
    protected void encodeBody(ByteBuffer body) {
        // Only the base fields are written; none of this class's own fields are encoded.
        super.encodeBody(body);
    }

    @Override
    public int getCommand() {
        return MsgConstant.ROCKPK_BET_RES_CMD;
    }

    public BetRockPKRes() {

    }

    // 从json转成实体类
    public BetRockPKRes(String json) {
        // A parse error or missing key ends parsing silently, keeping the fields read so far; the
        // myBet values are narrowed to short, so 40000 becomes -25536.
        try {
            JSONObject jobj = new JSONObject(json);
            totalBet1 = jobj
                    .getInt("totalBet1");
            totalBet2 = jobj
                    .getInt("totalBet2");
            myBet1 = (short) jobj.getInt("myBet1");
            myBet2 = (short) jobj.getInt("myBet2");
        } catch (Exception e) {

        }
    }

    @Override
    public String toString() {
        // Yields an empty string if building the JSON throws.
        String result = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("totalBet1", totalBet1);
            jobj.put("totalBet2", totalBet2);
            jobj.put("myBet1", myBet1);
            jobj.put("myBet2", myBet2);
            result = jobj.toString();
        } catch (Exception e) {

        }
        return result;
    }
}
