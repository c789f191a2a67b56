/*
 * Playback side fed by ClientPacketMgr: it is initialised with a ready size, given packets in id
 * order, and polled through getWorkStat, where a negative value counts as stopped.
 */
package com.lanvaro.live;

import com.lanvaro.live.message.AudioPacket;

public interface ILiveAudioDriver {
	void init(int aReadySize, ILiveEngineCtrl aLiveEngine);
	
	void putAudioPacket(AudioPacket ap);
	
	void reset(int aReadySize);
	void stopDriver();
	void pauseLive();
	void resumeLive();
	
	void extendReadySize(int aSize);
	
	int getReadySize();
	
	byte getWorkStat();
}
