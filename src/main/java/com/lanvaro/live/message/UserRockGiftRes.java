/*
 * Decodes the server's reply to a rock-gift request. After the sequence byte read by BaseResponse,
 * an action byte selects which payload layout follows. The decoded data lands in at most one group
 * of fields: note and rockGifts, result and note, giveRecords, pickRecords, or roundTops with
 * myRoundScores. Fields for other actions keep their defaults, so callers should check getAction
 * before reading the arrays. Encoding writes only the inherited sequence and liveId header plus
 * the action.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.model.UserRockGift;
import com.lanvaro.live.model.UserRockGiftGiveRecord;
import com.lanvaro.live.model.UserRockGiftPickRecord;

import java.nio.ByteBuffer;

public class UserRockGiftRes extends BaseResponse {
	
	private byte action;
	private byte result;
	private String note;
	private UserRockGift[] rockGifts;
	private UserRockGiftGiveRecord[] giveRecords;
	private UserRockGiftPickRecord[] pickRecords;
	private int[] myRoundScores;
	/**
	 * Each round holds six ints: even indices hold unsigned 16-bit values and odd indices hold
	 * 32-bit ints. The getter returns this array itself.
	 */
	private int[][] roundTops;
	
	public int[] getMyRoundScores() {
		return myRoundScores;
	}
	
	public int[][] getRoundTops() {
		return roundTops;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	public byte getAction() {
		return action;
	}

	public byte getResult() {
		return result;
	}
	
	public String getNote() {
		return note;
	}

	public UserRockGift[] getRockGifts() {
		return rockGifts;
	}

	public UserRockGiftGiveRecord[] getGiveRecords() {
		return giveRecords;
	}

	public UserRockGiftPickRecord[] getPickRecords() {
		return pickRecords;
	}

	@Override
	public int getCommand() {
		return MsgConstant.USER_ROCK_GIFT_RES_CMD;
	}
	
	protected void decodeBody(ByteBuffer byteBuffer) throws Exception {
		// BaseResponse reads only the sequence byte here, so the action byte comes immediately
		// after it.
		super.decodeBody(byteBuffer);
		this.action = byteBuffer.get();
		if(UserRockGiftReq.USER_ROCK_GIFT_QUERY_GIFTS == action) {
			this.note = EncodeUtil.decodeByteLen_Str(byteBuffer);
			// Counts are signed bytes, so a count of 0x80 or above reads as negative. Like zero,
			// it leaves rockGifts null and reads no url.
			byte size = byteBuffer.get();
			if(size > 0) {
				// One shared prefix is sent once per list and prepended to every gift's image
				// path; it is present only when the count is positive.
				String url = EncodeUtil.decodeByteLen_Str(byteBuffer);
				rockGifts = new UserRockGift[size];
				for(int i=0; i<size; i++) {
					UserRockGift rockGift = new UserRockGift();
					rockGift.setGiftId(byteBuffer.getShort());
					rockGift.setSmallImg(url + EncodeUtil.decodeByteLen_Str(byteBuffer));
					rockGift.setGiftName(EncodeUtil.decodeByteLen_Str(byteBuffer));
					// Masking turns the 16-bit field into the range 0..65535, so 0xFFFF becomes
					// 65535 rather than -1; giftId is left signed.
					rockGift.setLeft(byteBuffer.getShort() & 0xFFFF);
					rockGifts[i] = rockGift;
				}
			}
		} else if(UserRockGiftReq.USER_ROCK_GIFT_ADD == action) {
			this.result = byteBuffer.get();
			// A description string follows only for a non-zero result, so note is not read after a
			// zero result.
			if(this.result != 0) {
				this.note = EncodeUtil.decodeByteLen_Str(byteBuffer);
			}
		} else if(UserRockGiftReq.USER_ROCK_GIFT_QUERY_GIVE == action) {
			// Each record is 8 bytes: signed giftId, unsigned score, signed fee and unsigned left.
			// A count of 3 consumes 24 bytes after the count byte.
			byte size = byteBuffer.get();
			if(size > 0) {
				giveRecords = new UserRockGiftGiveRecord[size];
				for(int i=0; i<size; i++) {
					UserRockGiftGiveRecord record = new UserRockGiftGiveRecord();
					record.setGiftId(byteBuffer.getShort());
					record.setScore(byteBuffer.getShort() & 0xFFFF);
					record.setFee(byteBuffer.getShort());
					record.setLeft(byteBuffer.getShort() & 0xFFFF);
					giveRecords[i] = record;
				}
			}
		} else if(UserRockGiftReq.USER_ROCK_GIFT_GIVE_RECORD == action) {
			byte size = byteBuffer.get();
			if(size > 0) {
				giveRecords = new UserRockGiftGiveRecord[size];
				for(int i=0; i<size; i++) {
					UserRockGiftGiveRecord record = new UserRockGiftGiveRecord();
					// This is the query-give layout except that a 4-byte user id replaces the gift
					// id, making 10 bytes per record.
					record.setUserId(byteBuffer.getInt());
					record.setScore(byteBuffer.getShort() & 0xFFFF);
					record.setFee(byteBuffer.getShort());
					record.setLeft(byteBuffer.getShort() & 0xFFFF);
					giveRecords[i] = record;
				}
			}
		} else if(UserRockGiftReq.USER_ROCK_GIFT_GIVE_DETAIL == action || UserRockGiftReq.USER_ROCK_GIFT_QUERY_PICK == action) {
			byte size = byteBuffer.get();
			if(size > 0) {
				pickRecords = new UserRockGiftPickRecord[size];
				for(int i=0; i<size; i++) {
					UserRockGiftPickRecord record = new UserRockGiftPickRecord();
					record.setUserId(byteBuffer.getInt());
					record.setScore(byteBuffer.getShort());
					pickRecords[i] = record;
				}
			}
		} else if(UserRockGiftReq.USER_ROCK_GIFT_ROUND_TOP == action) {
			byte size = byteBuffer.get();
			if(size > 0) {
				// Each round is 20 bytes on the wire: three pairs of 6 bytes plus an unsigned
				// short own score. Two rounds consume 40 bytes after the count.
				roundTops = new int[size][6];
				myRoundScores = new int[size];
				for(int i=0; i<size; i++) {
					// three (unsigned short, int) pairs per round
					for(int j=0; j<6; ) {
						roundTops[i][j++] = byteBuffer.getShort() & 0xFFFF;
						roundTops[i][j++] = byteBuffer.getInt();
					}
					myRoundScores[i] = byteBuffer.getShort() & 0xFFFF;
				}
			}
		}
	}
	
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		// The action is appended after the sequence byte and liveId short written by SequenceMsg,
		// whereas decodeBody expects no liveId.
		buf.put(this.action);
	}
}
