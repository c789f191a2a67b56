/*
 * Decodes the answer to a QueryReq, choosing the layout from the type byte. The music-sync type
 * carries an integer and a string, the seated-audience type a list of live users, and the
 * one-live-user type a single user exposed through getmObject. Only the music-sync layout is
 * encoded.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.model.CachedLiveUser;

import java.nio.ByteBuffer;

public class QueryRes extends BaseResponse {
	private byte type;
	private int intResult;
	private String strResult;
	private CachedLiveUser[] liveUsers;
	private Object mObject;
	
	public Object getmObject() {
		return mObject;
	}

	public CachedLiveUser[] getLiveUsers() {
		return liveUsers;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
	
	public int getIntResult() {
		return intResult;
	}

	public void setIntResult(int intResult) {
		this.intResult = intResult;
	}

	public String getStrResult() {
		return strResult;
	}
	
	public void setStrResult(String strResult) {
		this.strResult = strResult;
	}

	@Override
	public int getCommand() {
		return MsgConstant.QUERY_RES_CMD;
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(this.type);
		if(QueryReq.SYNC_MUSIC_QUERY == this.type){
			buf.putInt(this.intResult);
			EncodeUtil.encodeByteLen_Str(buf, this.strResult);
		}
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		this.type = buf.get();
		if(QueryReq.SYNC_MUSIC_QUERY == this.type){
			this.intResult = buf.getInt();
			this.strResult = EncodeUtil.decodeByteLen_Str(buf);
		}else if(QueryReq.SIT_AUDIENCE_QUERY == this.type){
			// Signed count byte: only 1 to 127 builds the array, otherwise liveUsers stays null.
			int len = buf.get();
			if(len > 0){
				this.liveUsers = new CachedLiveUser[len];
				String headUrlPrefix = EncodeUtil.decodeByteLen_Str(buf);
				for(int i=0;i<len;i++){
					CachedLiveUser lu = new CachedLiveUser();
					this.liveUsers[i] = lu;
					
					// Bits 0 and 1 are sex and mic and bits 4 to 6 the client type, so flag 0x31
					// gives sex 1, no mic and type 3.
					int flag = buf.get();
					lu.setSex((byte)(flag & 0x01));
					lu.setHasMic((flag & 0x02)!=0);
					lu.setClientType((byte)((flag >> 4) & 0x07));
					lu.setUserId(buf.getInt());
					lu.setPropId(buf.getShort());
					lu.setLiveId(buf.getShort());
					lu.setNick(EncodeUtil.decodeByteLen_Str(buf));
					String headUrl = EncodeUtil.decodeByteLen_Str(buf);
					if(headUrl.startsWith("http://") || headUrl.startsWith("https://"))
						lu.setPortraitUrl(headUrl);
					else
						lu.setPortraitUrl(headUrlPrefix + headUrl);
				}
				// Stats come in a second pass and are matched to the users by position.
				for(int i=0;i<len;i++){
					liveUsers[i].setWeekRockBest(buf.getShort());
					liveUsers[i].setHisRockBest(buf.getShort());
					liveUsers[i].setProtocolLevel(buf.get());
				}
			}
		}else if(QueryReq.ONE_LIVEUSER_QUERY == this.type){
			CachedLiveUser lu = new CachedLiveUser();
			int flag = buf.get();
			lu.setSex((byte)(flag & 0x01));
			lu.setHasMic((flag & 0x02)!=0);
			lu.setClientType((byte)((flag >> 4) & 0x07));
			lu.setUserId(buf.getInt());
			lu.setPropId(buf.getShort());
			lu.setLiveId(buf.getShort());
			lu.setNick(EncodeUtil.decodeByteLen_Str(buf));
			// A single user comes with no prefix, so the portrait string is stored as read.
			lu.setPortraitUrl(EncodeUtil.decodeByteLen_Str(buf));
			lu.setWeekRockBest(buf.getShort());
			lu.setHisRockBest(buf.getShort());
			lu.setProtocolLevel(buf.get());
			if(lu.getLiveId() == 0) { //没有在现场
				lu = null;
			}
			// mObject is null when the live id is zero, so callers must check for null. For other
			// types it keeps its earlier value.
			mObject = lu;
			
		}
	}
}
