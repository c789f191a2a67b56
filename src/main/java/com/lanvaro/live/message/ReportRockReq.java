/*
 * Builds the client request that reports rock activity as per-second point bytes, written after
 * the base request fields.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class ReportRockReq extends NeedResRequest {

    public static final byte ROCK_TYPE_ROCK = (byte)0x80;
    public static final byte ROCK_TYPE_DRUM = (byte)0x81;

    private byte type;
    private byte[] pointsPerSec;
    private byte secondNum;

    /**
     * secondNum must not exceed pointsPerSec.length, or encodeBody throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setPointsPerSec(byte type, byte[] pointsPerSec, byte secondNum) {
        this.type = type;
        this.pointsPerSec = pointsPerSec;
        this.secondNum = secondNum;
    }

    @Override
    public int getCommand() {
        return MsgConstant.REPORT_ROCK_REQ_CMD;
    }

    @Override
    protected void encodeBody(ByteBuffer buffer) {
        super.encodeBody(buffer);

        buffer.put(type);
        if(pointsPerSec != null) {
            // Sums the first secondNum bytes as signed values and sends only the low 8 bits:
            // {3,5,2} gives 10, so the body is type, 10, 3, then 3, 5, 2.
            int totalPoints = 0x00;
            for(int i = 0; i < secondNum; i++) {
                totalPoints += pointsPerSec[i];
            }
            buffer.put((byte)totalPoints);
            buffer.put(secondNum);
            for(int i = 0; i < secondNum; i++) {
                buffer.put(pointsPerSec[i]);
            }

        } else {
            // A null array sends a single zero after the type, with no second count and no points.
            buffer.put((byte)0x00);
        }
    }
}
