/*
 * Decodes the reply listing seated audience members. The inherited byte result is the member
 * count, and a shared portrait prefix follows. Then comes one record per member, and finally a
 * trailing block of two scores and a protocol level for each member, in the same member order.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.model.CachedLiveUser;

import java.nio.ByteBuffer;

public class AttendNoticeRes extends ByteResultRes {

	private CachedLiveUser[] sitAudiences;
	@Override
	public int getCommand() {
		return MsgConstant.ATTEND_NOTICE_RES;
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws Exception {
		super.decodeBody(body);
		// With a result of zero or less, nothing more is read and sitAudiences stays null.
		if (result > 0) {
			sitAudiences = new CachedLiveUser[result];
			String headPic = EncodeUtil.decodeByteLen_Str(body);
			for (int i = 0; i < result; i++) {
				CachedLiveUser lu = new CachedLiveUser();
				sitAudiences[i] = lu;

				int flag = body.get();

				lu.setSex((byte) (flag & 1));
				lu.setHasMic((flag & 2) != 0);
				lu.setClientType((byte) (flag >> 4 & 7));
				lu.setUserId(body.getInt());
                lu.setPropId(body.getShort());
                lu.setLiveId(body.getShort());
				lu.setNick(EncodeUtil.decodeByteLen_Str(body));

				String url = EncodeUtil.decodeByteLen_Str(body);
				// Absolute http or https URLs are kept as they are; anything else is appended to
				// the shared prefix, so prefix "P" and url "x.png" give "Px.png".
				if (url.startsWith("http://") || url.startsWith("https://"))
					lu.setPortraitUrl(url);
				else
					lu.setPortraitUrl(headPic + url);
			}
			
			for (int i = 0; i < result; i++) {
				sitAudiences[i].setWeekRockBest(body.getShort());
				sitAudiences[i].setHisRockBest(body.getShort());
                sitAudiences[i].setProtocolLevel(body.get());
			}
		}
	}

	public CachedLiveUser[] getSitAudiences() {
		return sitAudiences;
	}

}
