/*
 * Carries one audio packet that expects no response: a 16-bit header packing packet id, a
 * music-sync bit and slice count, followed by raw audio bytes that run to the end of the body.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NoNeedResRequest;

import java.nio.ByteBuffer;

public class AudioPacket extends NoNeedResRequest {
	private short packetId;
	private byte sliceCount;
	private byte[] data;
	private boolean toSyncMusic;
    private long timestamp;

    public byte getSliceCount() {
        return sliceCount;
    }

    /**
     * Copies dataLen bytes starting at dataIdx into a new array, so the caller may reuse its
     * buffer afterwards.
     */
    public void setData(byte[] data, int dataLen, int dataIdx, byte sliceCount) {
		this.sliceCount = sliceCount;
		this.data = new byte[dataLen];
		System.arraycopy(data, dataIdx, this.data, 0, dataLen);
	}

	public boolean isToSyncMusic() {
		return toSyncMusic;
	}

	public void setToSyncMusic(boolean isToSynMusic) {
		toSyncMusic = isToSynMusic;
	}

	public short getPacketId() {
		return packetId;
	}

	public void setPacketId(short packetId) {
		this.packetId = packetId;
	}
	
	public void setTimestamp() {
		this.timestamp = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public int getCommand() {
		return MsgConstant.AUDIO_PACKET_CMD;
	}

	@Override
	protected void encodeBody(ByteBuffer body) {
		super.encodeBody(body);
		// Slice count goes in the top four bits and packetId fills the low bits.
		body.putShort((short) (sliceCount << 12 | packetId));
		body.put(this.data);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws Exception {

		short pId = body.getShort();
		// Example: header 0x3805 gives packetId 5, toSyncMusic true and sliceCount 3.
		packetId = (short) (pId & 0x7FF);
		toSyncMusic = (pId & 0x800) !=0;

		sliceCount = (byte) (pId >> 12);

		// All bytes remaining after the header become the audio payload.
		data = new byte[body.remaining()];
		body.get(data);

	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", AP, pId=").append(packetId);
		return sb.toString();
	}
}
