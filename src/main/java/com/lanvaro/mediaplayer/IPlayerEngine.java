package com.lanvaro.mediaplayer;

import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;

/**
 * 播放接口
 * 
 */
public interface IPlayerEngine {

	/**
	 * 播放
	 */
	void play();
	
	/**
	 * 播放指定
	 */
	void playWoDownload(int position);

	/**
	 * 暂停
	 */
	void pause();

	/**
	 * 停止
	 */
	void stop();

	/**
	 * 播放电台/专辑
	 */
	void openRadio(RadioInfo radioInfo);

	/**
	 * 跳转，随机播放
	 */
	public void randomPlayFavorite(PlayList playList, int position);

	/**
	 * 跳转，顺序播放
	 */
	public void playFavoriteSpecificList(PlayList playList, int position);

	/**
	 * 上一首
	 */
	void prev();

	/**
	 * 下一首
	 */
	void next();
	
	/**
	 * 随机播放电台
	 */
	public void randomPlay(RadioInfo radio, PlayList playList);

	/**
	 * 播放指定电台
	 */
	public void playSpecificList(RadioInfo radio, PlayList playList);

	/**
	 * 跳首。<br/>
	 * 这个与播放器实现使用的list有关
	 * 
	 * @param trackId
	 */
	void skipTo(int trackId);
	
	/**
	 * seek scheduler
	 * 
	 * @param position
	 */
	void seekTo(int position);

	/**
	 * 获取当前播放的电台
	 * 
	 * @return RadioInfo
	 */
	RadioInfo getRadioInfo();

	/**
	 * 获取当前播放的播放列表
	 * 
	 * @return PlayList
	 */
	PlayList getPlayList();

	/**
	 * Get the current playback position in milliseconds.
	 * 
	 * @return The current position.
	 */
	int getCurrentPosition();

	/**
	 * Get the duration of the track in milliseconds.
	 * 
	 * @return The duration of the track.
	 */
	int getDuration();

	/**
	 * check current track playback status
	 * 
	 * @return true if isPlaying
	 */
	boolean isPlaying();

	/**
	 * Set the listener for this player engine.
	 * 
	 * @param listener
	 *            The {@link IPlayerEngineListener}
	 */
	void setListener(final IPlayerEngineListener listener);

	/**
	 * 设置当前电台
	 * 
	 * @param radioInfo
	 */
	void setRadioInfo(final RadioInfo radioInfo);

	/**
	 * flush内存
	 * 
	 * @param dropState
	 *            flush时同时清除记录的状态
	 */
	void flush(boolean dropState);

	/**
	 * 播放当前列表中的后续曲目
	 * 
	 * @param trackNumber
	 * @param limitOffset
	 */
	void nextInArray(int trackNumber, int limitOffset, int nextPlayListIndex);

	/**
	 * 播放列表中的单曲 (特别把无下载时候的播放分开）
	 * 
	 * @param selectedItem
	 */
	void playSingle(PlayListItem selectedItem);

	/**
	 * 提示音
	 */
	void playVoice();

	/**
	 * Separate from setListener: this listener only hears buffering progress for app-wide state.
	 * VoicePlayerImpl leaves the method empty, so registering one there has no effect.
	 */
	void setOnStateChangedListener(OnStateChangedListener mStateChangedListener);
}
