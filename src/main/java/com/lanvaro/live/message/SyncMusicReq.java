package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * 同步播放的歌曲：int 歌曲id，string8 歌名
 */
public class SyncMusicReq extends NeedResRequest {

	private int musicId;
	private String musicTitle;

	public int getMusicId() {
		return musicId;
	}

	public void setMusicId(int musicId) {
		this.musicId = musicId;
	}

	public String getMusicTitle() {
		return musicTitle;
	}

	public void setMusicTitle(String musicTitle) {
		this.musicTitle = musicTitle;
	}

	public int getCommand() {
		return MsgConstant.SYNC_MUSIC_CMD;
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.putInt(musicId);
		EncodeUtil.encodeByteLen_Str(buf, musicTitle);
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		musicId = buf.getInt();
		musicTitle = EncodeUtil.decodeByteLen_Str(buf);
	}
}
