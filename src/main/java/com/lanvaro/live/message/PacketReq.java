/*
 * Requests packets again without expecting a reply, either as a continuous range or as a list of
 * ids. A negative count marks range mode: setPacketScope sets count to -1, which makes encoding
 * write its own header and the range bounds. Decoding uses the same count byte to choose between a
 * range, a list or a single id.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NoNeedResRequest;

import java.nio.ByteBuffer;
import java.util.List;

public class PacketReq extends NoNeedResRequest {
	private byte count;
	private short startPacketId;
	private short endPacketId;
	private short packetId;
	/**
	 * Filled only by decoding when more than one id arrives; packetList is what encoding reads.
	 */
	private short[] packetIds;
	private List<Short> packetList;
	
	public PacketReq() {
	}
	
	public void setPacketScope(short startPId, short endPId) {
		count = -1;
		startPacketId = startPId;
		endPacketId = endPId;
	}

	public byte getCount() {
		return count;
	}
	public short getStartPacketId() {
		return startPacketId;
	}
	public short getEndPacketId() {
		return endPacketId;
	}
	public short getPacketId() {
		return packetId;
	}
	public short[] getPacketIds() {
		return packetIds;
	}
	public void setPacketList(List<Short> packets) {
		packetList = packets;
	}
	
	@Override
	public int getCommand() {
		return MsgConstant.PACKET_REQ_CMD;
	}
	
	@Override
	protected void encodeBody(ByteBuffer buf) {
		// Range mode (count below zero) skips the base body and writes the inherited live id only
		// when it is non-zero.
		if(count < 0){
			//取出连续的范围
			if(0 != liveId)
				buf.putShort(liveId);
			buf.put(count);
			buf.putShort(startPacketId);
			buf.putShort(endPacketId);
		}else{
			super.encodeBody(buf);
			// The list size is written as one byte. Without a list, a one-entry list holding
			// packetId is sent instead.
			if(null != packetList){
				int len = packetList.size();
				buf.put((byte)len);
				for(int i=0;i<len;i++){
					buf.putShort(packetList.get(i).shortValue());
				}
			}else{
				buf.put((byte)1);
				buf.putShort(packetId);
			}
		}
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		count = buf.get();
		if(count < 0){
			startPacketId = buf.getShort();
			endPacketId = buf.getShort();
		}else if(1 < count){
			packetIds = new short[count];
			for(int i=0;i<count;i++){
				packetIds[i] = buf.getShort();
			}
		}else{
			packetId = buf.getShort();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", PR, count=");
		int len;
		if(null != packetIds){
			len = packetIds.length;
			sb.append(len).append(": ").append(packetIds[0]);
			for(int i=1;i<len;i++)
			    sb.append(",").append(packetIds[i]);
		}else if(null != packetList){
			len = packetList.size();
			sb.append(len).append(": ").append(packetList.get(0));
			for(int i=1;i<len;i++)
			    sb.append(",").append(packetList.get(i));
		}else{
			len = 1;
			sb.append(len).append(": ").append(packetId);
		}
		return sb.toString();
	}
}
