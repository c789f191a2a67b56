/*
 * Carries vote messages for a live room, where the action selects start, vote or end; encodeBody
 * and decodeBody use different layouts. Outgoing messages carry the inherited header and the
 * action, then either the item list (start) or the chosen index (vote). Incoming ones carry
 * userLiveId, action, item count, title and items, and for an end action the per-item tallies plus
 * a total.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class VoteReq extends NeedResRequest {
	public static byte ACTION_START = 1;
	public static byte ACTION_VOTE = 2;
	public static byte ACTION_END = 3;
	
	private String title;
	private byte action;
	private short userLiveId;
	private short itemCount;
	private short voteCount;
	private String[] items;
	private short voteIndex;
	private short[] results;
	
	public short[] getResults() {
		return results;
	}
	
	public void setResults(short[] results) {
		this.results = results;
	}

	public short getItemCount() {
		return itemCount;
	}

	public void setItemCount(short itemCount) {
		this.itemCount = itemCount;
	}

	public short getVoteIndex() {
		return voteIndex;
	}

	public void setVoteIndex(short voteIndex) {
		this.voteIndex = voteIndex;
	}
	
	public byte getAction() {
		return action;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	public short getUserLiveId() {
		return userLiveId;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	public String[] getItems() {
		return items;
	}

	public void setItems(String[] items) {
		this.items = items;
	}
	
	public short getVoteCount() {
		return voteCount;
	}

	public void setVoteCount(short voteCount) {
		this.voteCount = voteCount;
	}
	
	public int getCommand() {
		return MsgConstant.VOTE_REQ_CMD;
	}

	@Override
	protected void decodeBody(ByteBuffer b) throws Exception {
		super.decodeBody(b);
		// NeedResRequest consumed only the sequence byte, so this short sits where SequenceMsg
		// would place liveId.
		this.userLiveId = b.getShort();
		this.action = b.get();
		this.itemCount = b.getShort();
		this.title = EncodeUtil.decodeShortLen_Str(b);
		// With a count of zero or less, items stays null, though the title was still read.
		if(this.itemCount > 0) {
			this.items = new String[itemCount];
			for(int i=0; i<this.itemCount; i++) {
				this.items[i] = EncodeUtil.decodeShortLen_Str(b);
			}
		}
		// results has one entry per item, so an end message with three items reads six bytes of
		// tallies before the 2-byte total.
		if(this.action == ACTION_END) {
			this.results = new short[this.itemCount];
			for(int i=0; i<this.itemCount; i++) {
				this.results[i] = b.getShort();
			}
			this.voteCount = b.getShort();
		}
	}
	
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(this.action);
		// items must hold at least itemCount entries. Title and userLiveId are never written, and
		// an end action sends only the header and the action byte.
		if(this.action == ACTION_START) {
			buf.putShort(this.itemCount);
			for(int i=0; i<this.itemCount; i++) {
				EncodeUtil.encodeShortLen_Str(buf, this.items[i]);
			}
		} else if(this.action == ACTION_VOTE) {
			buf.putShort(this.voteIndex);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
