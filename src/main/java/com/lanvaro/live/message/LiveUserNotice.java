/*
 * Decodes a live-user notice into cached user records in two passes over the same entries, with
 * encoding left to the base class.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;
import com.lanvaro.live.model.CachedLiveUser;

import java.nio.ByteBuffer;

public class LiveUserNotice extends NeedResRequest {
	private CachedLiveUser[] liveUsers;

	public CachedLiveUser[] getLiveUsers() {
		return liveUsers;
	}

	@Override
	public int getCommand() {
		return MsgConstant.LIVEUSER_NOTICE_CMD;
	}
	
	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		// Signed count byte: only 1 to 127 builds an array, otherwise liveUsers stays null.
		int len = buf.get();
		if(len > 0){
			this.liveUsers = new CachedLiveUser[len];
			// One shared prefix comes before all entries and is prepended to every relative
			// portrait path.
			String headUrlPrefix = EncodeUtil.decodeByteLen_Str(buf);
			for(int i=0;i<len;i++){
				CachedLiveUser clu = new CachedLiveUser();
				this.liveUsers[i] = clu;
				
				// Flag bits: bit 0 is sex, bit 1 the mic flag and bits 4 to 6 the client type, so
				// 0x23 gives sex 1, mic true and type 2.
				int flag = buf.get();
				clu.setSex((byte)(flag & 0x01));
				clu.setHasMic((flag & 0x02)!=0);
				clu.setClientType((byte)((flag >> 4) & 0x07));
				clu.setUserId(buf.getInt());
				clu.setPropId(buf.getShort());
				clu.setLiveId(buf.getShort());
				clu.setNick(EncodeUtil.decodeByteLen_Str(buf));
				String headUrl = EncodeUtil.decodeByteLen_Str(buf);
				if(headUrl.startsWith("http://") || headUrl.startsWith("https://"))
					clu.setPortraitUrl(headUrl);
				else
					clu.setPortraitUrl(headUrlPrefix + headUrl);
			}
			
			// Extra stats follow in a second pass after all base entries, in the same order.
			for(int i=0;i<len;i++){
				liveUsers[i].setWeekRockBest(buf.getShort());
				liveUsers[i].setHisRockBest(buf.getShort());
				liveUsers[i].setProtocolLevel(buf.get());
			}
		}
	}
}
