/*
 * Response with no body of its own, identified only by the sync-music response command.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

public class SyncMusicRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.SYNC_MUSIC_CMD_RES;
	}

}
