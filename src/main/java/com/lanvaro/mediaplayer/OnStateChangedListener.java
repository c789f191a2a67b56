package com.lanvaro.mediaplayer;

/**
 * 整个应用程序与播放状态相关的状态变更监听
 * 
 */
public interface OnStateChangedListener {
	/**
	 * 整个应用程序内部设置状态
	 * 
	 * @param currentBuffering
	 */
	void onTrackBuffering(int currentBuffering);
}
