package com.lanvaro.mediaplayer;

import com.lanvaro.model.PlayListItem;

/**
 * 播放状态监听器
 * 
 */
public interface IPlayerEngineListener {

	/**
	 * 当播放列表到了尾部，将调用播放下一张播放列表时调用。
	 */
	public void onNext(PlayListItem nextItem);

	/**
	 * 当播放列表到了头部，将调用播放前一个播放列表时调用。
	 */
	public void onPrev(PlayListItem prevItem, PlayListItem currentItem);

	/**
	 * 播放时调用，返回播放进度。
	 */
	public void onTrackProgress(int progress);

	/**
	 * 当播放开始时调用。启用start，indicate是否播放
	 * 
	 * @return
	 */
	public boolean onTrackStart();

	/**
	 * 当播放结束时回调。
	 */
	public void onTrackStop();

	/**
	 * 当播放暂停时回调。
	 */
	public void onTrackPause();

	/**
	 * 当播放缓冲数据时
	 */
	public void onTrackBuffering(int progress);

	/**
	 * 当播放的多媒体流出错时。 回调
	 */
	public void onTrackStreamError();

	/**
	 * 当播放下首时
	 */
	public void onTrackChanged(PlayListItem nextItem);
}
