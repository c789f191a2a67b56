/*
 * Holds one audio packet that is sent without a reply. Outgoing bytes are built by getEncodedData
 * as a raw array, and decoding keeps the packet id plus every remaining byte as audio.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NoNeedResRequest;

import java.nio.ByteBuffer;

public class P2PAudio extends NoNeedResRequest {
	private short packetId;
	private byte[] data;
    /**
     * Count of valid bytes in data; only the two-argument setter sets it.
     */
    private int dataLen;
    private byte[] encodedData;
	
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	public void setData(byte[] data, int len) {
		this.data = data;
		dataLen = len;
	}
	@Override
	public byte[] getEncodedData() throws Exception {
		// Built once and cached, after which the source data reference is dropped, so later calls
		// return the same array.
		if(encodedData == null) {
			// Raw packet: command byte, optional live id, packet id, then audio data
			byte[] theData;
			// A zero inherited live id drops the two live-id bytes, giving a three-byte header
			// instead of five. Ids are written high byte first.
			if(this.liveId == 0) {
				theData = new byte[this.dataLen+3];
				theData[0] = 9;
				theData[1] = (byte)((packetId>>8)&0xFF);
				theData[2] = (byte)(packetId&0xFF);
		        System.arraycopy(this.data, 0, theData, 3, this.dataLen);
			}else {
				theData = new byte[this.dataLen+5];
				theData[0] = 9;
				theData[1] = (byte)((this.liveId>>8)&0xFF);
				theData[2] = (byte)(this.liveId&0xFF);
				theData[3] = (byte)((packetId>>8)&0xFF);
				theData[4] = (byte)(packetId&0xFF);
		        System.arraycopy(this.data, 0, theData, 5, this.dataLen);
			}
	        data = null;
	        encodedData = theData;
		}
		return encodedData;
	}

	@Override
	public ByteBuffer encode() throws Exception {
        return null;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		int state_packetId = buf.getShort();
		// Keeps the low 11 bits as the packet id, so 0x1805 gives 5.
		packetId = (short)(state_packetId&0x07FF);
		data = new byte[buf.remaining()];
		buf.get(data);
	}

	@Override
	public int getCommand() {
		return MsgConstant.P2P_AUDIO_CMD;
	}

	public short getPacketId() {
		return packetId;
	}

	public void setPacketId(short packetId) {
		this.packetId = packetId;
	}

}
