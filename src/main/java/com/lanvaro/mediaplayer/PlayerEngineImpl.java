/*
 * Drives Android MediaPlayer over the playlist of the current RadioInfo: openRadio switches radio
 * and playlist and records the outgoing track, the selection methods move within the playlist and
 * then call play, and play either queues a download, skips the track, or builds a player from the
 * local file and starts it. playWoDownload instead builds from the item's playable location with
 * an asynchronous prepare and starts at a given millisecond position once prepared. Both builders
 * attach completion, buffering and error listeners; the completion listeners send a Feedback
 * report, then repeat or advance, and the local one can hand off to flush, which swaps in a fresh
 * player for a file still being written. mCurrentMediaPlayer, the prev* fields and the failure
 * counters are shared state for all these paths. Many follow-up calls go through
 * LhbApplication.getInstance().getPlayerEngineInterface() rather than this instance.
 */
package com.lanvaro.mediaplayer;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Process;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PlayerEngineImpl implements IPlayerEngine {

	/**
	 * Assigned only by openRadio: the radio's playlist when it is non-empty, otherwise null. While
	 * it is null, play and playWoDownload do nothing past their guards.
	 */
	private PlayList mPlaylist = null;

	private RadioInfo mRadioInfo = null;

	/**
	 * The single live player. cleanUp releases it and sets it to null, the builders' results are
	 * stored here, and comparing its playlistItem with the selected track tells play whether a
	 * rebuild is needed.
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;

	/**
	 * nextInArray, next, prev, play and playWoDownload call this without a null check, so
	 * setListener must run before any of them, or they end in their catch blocks.
	 */
	private IPlayerEngineListener mPlayerEngineListener;

	/**
	 * Runnables posted here, the progress task included, run on the thread whose Looper was
	 * current when the constructor ran.
	 */
	private Handler mHandler;

	/**
	 * Compared with a strict greater-than, so the third failure inside one window aborts. With
	 * failures at 0 ms, 400 ms and 800 ms the count goes 1, 2, 3, and 3 > 2 stops playback.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;// 每秒钟最多失败三次

	/**
	 * Milliseconds, measured from the first failure of a window, because mLastFailTime changes
	 * only when a new window starts.
	 */
	private static final long FAIL_TIME_FRAME = 1000;// 一秒钟

	/**
	 * Kept on the engine instead of on each player, so both builders' error listeners share one
	 * count across rebuilt players.
	 */
	private long mTimesFailed;

	private long mLastFailTime;

	/**
	 * This second listener only ever receives buffering percentages from the builders.
	 */
	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	private OnStateChangedListener mOnStateChangedListener = null;

	public void logPlayer() {
		LogUtil.d(getClass().getName(), "mCurrentMediaPlayer:" + mCurrentMediaPlayer);
	}

	public RadioInfo getRadioInfo() {
		return mRadioInfo;
	}

	public void setRadioInfo(RadioInfo radioInfo) {
		mRadioInfo = radioInfo;
	}

	/**
	 * A MediaPlayer that also carries the playlist item it was built for and a start position in
	 * milliseconds. Only the asynchronous builder sets the position, and its onPrepared seeks to
	 * it.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public PlayListItem playlistItem;

		public int position;

		public InternalMediaPlayer() {
			// Process.setThreadPriority(int) changes the priority of the calling thread, so each
			// construction raises whatever thread builds the player to -10.
			Process.setThreadPriority(-10);

		}
	}

	/**
	 * new Handler() with no Looper argument needs a Looper on the constructing thread and throws
	 * without one.
	 */
	public PlayerEngineImpl() {
		mHandler = new Handler();
	}

	public PlayList getPlayList() {
		return this.mPlaylist;
	}

	/**
	 * Returns 0 when there is no player, so callers get no null check or exception.
	 */
	public int getDuration() {
		return mCurrentMediaPlayer == null ? 0 : mCurrentMediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		int pos = 0;
		// Any exception, such as one from a player in a bad state, is swallowed and the result
		// stays 0.
		try {
			pos = mCurrentMediaPlayer == null ? 0 : mCurrentMediaPlayer.getCurrentPosition();
		} catch (Exception e) {

		}
		return pos;
	}

	/**
	 * Reports playing only if the player's item is marked prepared. Any exception along the way,
	 * including a null item, yields false.
	 */
	public boolean isPlaying() {
		boolean isPlaying = false;
		if (mCurrentMediaPlayer != null) {
			try {
				if (mCurrentMediaPlayer.playlistItem.isPrepared()) {
					isPlaying = mCurrentMediaPlayer.isPlaying();
				}
			} catch (Exception e) {
				isPlaying = false;
			}
		}
		return isPlaying;
	}

	/**
	 * Saves the given previous track, position and radio for the next Feedback report, advances
	 * the selection and plays. The two branches differ only in whether the current player is
	 * stopped first.
	 */
	public void nextInArray(int preTrackId, int prePosition, int preRadioId) {
		try {
			prevTrackId = preTrackId;
			prevPosition = prePosition;
			prevRadioId = preRadioId;
			// When nothing is playing the old player is left alone. If play later reaches its
			// build step, it sees that the player's item differs from the new selection and calls
			// cleanUp.
			if (mCurrentMediaPlayer == null || !mCurrentMediaPlayer.isPlaying()) {
				PlayListItem selectTrack = mPlaylist.getSelectedTrack();
				// A missing selection, or one that is neither downloaded nor has a playable
				// location, first goes through selectNextDetail before the normal selectNext
				// below.
				if (selectTrack == null || (!selectTrack.isDownloaded() && selectTrack.getPlayableLocation().length() == 0)) {
					LogUtil.d("NextTime", "Error:" + System.currentTimeMillis());
					mPlaylist.selectNextDetail();
				}
				// Resets the counter the local completion listener uses to cap early-end flushes
				// at 20, so each newly chosen track starts fresh.
				mPlaylist.getSelectedTrack().setCompleteTimes(0);
				mPlaylist.selectNext();
				// Only one extra step is taken. Two untitled items in a row leave the second one
				// selected.
				if (mPlaylist.getSelectedTrack() == null || mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0) {
					mPlaylist.selectNext();
				}
			} else {
				stop();
				PlayListItem selectTrack = mPlaylist.getSelectedTrack();
				if (selectTrack == null || (!selectTrack.isDownloaded() && selectTrack.getPlayableLocation().length() == 0)) {
					LogUtil.d("NextTime", "Error:" + System.currentTimeMillis());
					mPlaylist.selectNextDetail();
				}
				mPlaylist.getSelectedTrack().setCompleteTimes(0);
				mPlaylist.selectNext();
				if (mPlaylist.getSelectedTrack() == null || mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0) {
					mPlaylist.selectNext();
				}
			}
			mPlayerEngineListener.onNext(mPlaylist.getSelectedTrack());// 回调Activity
			// 显示下一歌曲
			if (mPlaylist.getSize() - mPlaylist.getSelectedIndex() < 3) {// 判断本地音乐的数量,如果是最后三个则请求新的服务器端列表
				// Refreshes when fewer than three items remain from the selection onward. With 10
				// items, index 8 gives 2 and triggers it; index 7 gives 3 and does not.
				LhbApplication.getInstance().refreshPlaylist();
			}
			play();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Always stops first, unlike nextInArray. It neither touches the prev* fields nor refreshes
	 * the playlist.
	 */
	public void next() {
		try {
			stop();
			PlayListItem selectTrack = mPlaylist.getSelectedTrack();
			if (selectTrack == null || (!selectTrack.isDownloaded() && selectTrack.getPlayableLocation().length() == 0)) {
				LogUtil.d("NextTime", "Error:" + System.currentTimeMillis());
				mPlaylist.selectNextDetail();
			}
			mPlaylist.getSelectedTrack().setCompleteTimes(0);
			// The play mode is read through the application's engine interface, not through this
			// instance's mRadioInfo.
			if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode() == 2) {// 随机播放
				// Index is floor(random × size), so it ranges from 0 to size − 1. With 5 items and
				// 0.73 it is 3.65, giving 3; the current track can be picked again.
				long index = (long) (Math.random() * mPlaylist.getSize());
				mPlaylist.select((int) index);
				if (mPlaylist.getSelectedTrack() == null || mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0) {
					mPlaylist.selectNext();
				}
			} else {
				mPlaylist.selectNext();
				if (mPlaylist.getSelectedTrack() == null || mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0) {
					mPlaylist.selectNext();
				}
			}
			mPlayerEngineListener.onNext(mPlaylist.getSelectedTrack());// 回调Activity
			// 显示下一歌曲
			play();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Only switches state. It neither stops nor starts playback, so a caller still has to call
	 * play or one of the move methods afterward.
	 */
	public void openRadio(RadioInfo radioInfo) {
		try {
			if (mRadioInfo != null && mRadioInfo.getPlayList() != null && mRadioInfo.getPlayList().getSize() > 0
					&& mRadioInfo.getPlayList().getSelectedTrack() != null) {
				// The outgoing radio's selected track, radio id and current position become the
				// prev* values sent with the next start report; with no usable outgoing selection
				// they are zeros.
				this.prevTrackId = mRadioInfo.getPlayList().getSelectedTrack().getTrackId();
				this.prevRadioId = mRadioInfo.getRadioId();
				this.prevPosition = getCurrentPosition();
			} else {
				this.prevTrackId = 0;
				this.prevRadioId = 0;
				this.prevPosition = 0;
			}
			mRadioInfo = radioInfo;
			// A null radio, a null playlist or an empty playlist all leave mPlaylist null.
			if (radioInfo != null && radioInfo.getPlayList() != null && !radioInfo.getPlayList().isEmpty()) {
				mPlaylist = radioInfo.getPlayList();
			} else {
				mPlaylist = null;
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	public void pause() {
		try {
			if (mCurrentMediaPlayer != null) {
				// The widget timer is paused before the player. The progress task is not removed,
				// so it keeps reporting the same position every second.
				LhbApplication.getInstance().pauseWidget();// 暂停widget的定时器
				mCurrentMediaPlayer.pause();
				if (mPlayerEngineListener != null) {
					mPlayerEngineListener.onTrackPause();
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * This method and the four after it forward unchanged to LhbApplication's engine interface and
	 * hold no logic of their own here.
	 */
	public void playSingle(PlayListItem selectedItem) {
		LhbApplication.getInstance().getPlayerEngineInterface().playSingle(selectedItem);
	}

	public void playFavoriteSpecificList(PlayList playList, int labelId) {
		LhbApplication.getInstance().getPlayerEngineInterface().playFavoriteSpecificList(playList, labelId);
	}

	public void randomPlayFavorite(PlayList playList, int labelId) {
		LhbApplication.getInstance().getPlayerEngineInterface().randomPlayFavorite(playList, labelId);
	}

	public void randomPlay(RadioInfo radioinfo, PlayList playList) {
		LhbApplication.getInstance().getPlayerEngineInterface().randomPlay(radioinfo, playList);
	}

	public void playSpecificList(RadioInfo radioinfo, PlayList playList) {
		LhbApplication.getInstance().getPlayerEngineInterface().playSpecificList(radioinfo, playList);
	}

	/**
	 * Set by openRadio and nextInArray and sent as the previous-track fields of the start report.
	 * They are zeroed only after reportUserAction returns without throwing, so only the first
	 * start after a switch carries them.
	 */
	private int prevTrackId = 0;

	private int prevPosition = 0;

	private int prevRadioId = 0;

	/**
	 * Streaming start at a position in milliseconds. The item's playable location is used and
	 * readiness is not checked. A rebuild happens only if there is no player or its item differs
	 * from the selection; otherwise nothing restarts.
	 */
	public void playWoDownload(final int position) {
		try {
			LhbApplication.getInstance().setUserPaused(false);
			// onTrackStart must return true and the application's concrete engine must be this
			// instance; otherwise the call does nothing.
			if (mPlayerEngineListener.onTrackStart() && LhbApplication.getInstance().getConcretePlayerEngine() == this) {// 当被切换的时候不执行一下代码
				if (mPlaylist != null) {
					// 本地音乐文件已不存在
					if (mRadioInfo.getType() == -101 && !mPlaylist.getSelectedTrack().isFileExists()) {
						// next() is posted rather than called, so it runs later on the handler's
						// thread after this call has returned.
						mHandler.post(new Runnable() {

							public void run() {
								try {
									// 刷新本地音乐页面
									LhbApplication.getInstance().sendBroadcast(new Intent("playctrl_filenotexists"));
									next();
								} catch (Exception e) {

								}
							}
						});
					} else {
						try {
							try {
								Feedback feedback = new Feedback();
								feedback.setAction(4);
								feedback.setPlayedTime(0);
								feedback.setRadioId(mRadioInfo.getRadioId());
								feedback.setTrackId(mRadioInfo.getPlayList().getSelectedTrack().getTrackId());
								feedback.setPreTrackId(this.prevTrackId);
								feedback.setPreRadioId(this.prevRadioId);
								feedback.setPrePlayedTime(this.prevPosition);
								feedback.setUserId(LhbApplication.getInstance().getUserId());
								feedback.setCellID(String.valueOf(LhbApplication.getInstance().getCellId()));
								feedback.setCreator(mRadioInfo.getPlayList().getSelectedTrack().getCreator());
								feedback.setImageUrl(mRadioInfo.getPlayList().getSelectedTrack().getSmallImageUrl());
								feedback.setIMSI(LhbApplication.getInstance().getImsi());
								feedback.setTitle(mRadioInfo.getPlayList().getSelectedTrack().getTitle());
								LhbApplication.getInstance().reportUserAction(feedback);
								this.prevTrackId = 0;
								this.prevRadioId = 0;
								this.prevPosition = 0;
							} catch (Exception e) {
								LogUtil.e(getClass().getName(), "", e);
							}

							LhbApplication.getInstance().showBuffProgressBar();
							// Both inner branches build the same way. Only an existing player for
							// a different item is first released through cleanUp.
							if (mCurrentMediaPlayer == null
									|| (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistItem != mPlaylist.getSelectedTrack())) {
								if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistItem != mPlaylist.getSelectedTrack()) {
									// 停止之前的播放
									cleanUp();
									// A null build asks the application's engine interface to go
									// to the next track. An IOException inside build comes out as
									// FileNotFoundException and reaches the catch below, which
									// does the same.
									mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack(), position);
									if (mCurrentMediaPlayer == null) {
										LogUtil.i(getClass().getName(), "Player building error "
												+ mPlaylist.getSelectedTrack().getTitle() + " " + mPlaylist.getSelectedTrack());
										// 播放下一曲
										LhbApplication.getInstance().getPlayerEngineInterface().next();
									}
								} else {
									mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack(), position);
									if (mCurrentMediaPlayer == null) {
										LogUtil.i(getClass().getName(), "Player building error "
												+ mPlaylist.getSelectedTrack().getTitle() + " " + mPlaylist.getSelectedTrack());
										// 播放下一曲
										LhbApplication.getInstance().getPlayerEngineInterface().next();
									}
								}
							}
							if (mCurrentMediaPlayer == null) {
								return;
							}
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
							// 播放下一曲
							LhbApplication.getInstance().getPlayerEngineInterface().next();
						}

					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Seeks in place when the position is before the end. Otherwise it stops and rebuilds through
	 * playWoDownload: with duration 180000 and position 200000 it stops and calls
	 * playWoDownload(200000). MediaPlayer reports -1 when the duration is unknown, which sends
	 * every seek down the rebuild path.
	 */
	public void seekTo(int position) {
		try {

			if (mCurrentMediaPlayer.getDuration() > position) {
				mCurrentMediaPlayer.seekTo(position);
			} else {
				stop();
				playWoDownload(position);
			}

		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	public void playVoice() {
	}

	/**
	 * Main start path for the selected track, checked in order: a missing file for radio type -101
	 * broadcasts and moves on; a failed download skips; an unprepared item only shows the
	 * buffering bar; a prepared item with no file on a non-zero network status is queued for
	 * download. Otherwise a Feedback is reported and a player is built from the local URL and
	 * started.
	 */
	public void play() {
		try {
			LhbApplication.getInstance().setUserPaused(false);
			if (mPlayerEngineListener.onTrackStart() && LhbApplication.getInstance().getConcretePlayerEngine() == this) {// 当被切换的时候不执行一下代码
				if (mPlaylist != null) {
					// 本地音乐文件已不存在
					if (mRadioInfo.getType() == -101 && !mPlaylist.getSelectedTrack().isFileExists()) {
						// Posting defers next() until this call has finished, instead of recursing
						// into it.
						mHandler.post(new Runnable() {

							public void run() {
								try {
									// 刷新本地音乐页面
									LhbApplication.getInstance().sendBroadcast(new Intent("playctrl_filenotexists"));
									next();
								} catch (Exception e) {

								}
							}
						});
					} else {
						// The skip goes through the application's engine interface on the handler
						// thread.
						if (mPlaylist.getSelectedTrack().isDownloadFailed()) {
							mHandler.post(new Runnable() {

								public void run() {
									try {
										LhbApplication.getInstance().getPlayerEngineInterface().next();
									} catch (Exception e) {

									}
								}
							});
						} else {
							// This branch ends the call without building or queuing anything.
							if (!mPlaylist.getSelectedTrack().isPrepared()) {
								LhbApplication.getInstance().showBuffProgressBar();
							} else {
								// 操作歌曲列表数据继续下载
								if (!mPlaylist.getSelectedTrack().isDownloaded() && mPlaylist.getSelectedTrack().isPaused()) {
									// A partly downloaded, paused item is queued with value 2 and
									// the flow goes on to the checks below, so if its file already
									// exists it also starts playing from what is present.
									LhbApplication.getInstance().getDownloadInterface()
											.addToDownloadQueue((short) 2, mPlaylist.getSelectedTrack());
								}
								if (!mPlaylist.getSelectedTrack().isPrepared() && !mPlaylist.getSelectedTrack().isPaused()) {
									// 下载内容
									mPlaylist.getSelectedTrack().setDownloaded(false);
									mPlaylist.getSelectedTrack().setPrepared(false);
									mPlaylist.getSelectedTrack().setPaused(false);
									LhbApplication.getInstance().getDownloadInterface()
											.addToDownloadQueue((short) 0, mPlaylist.getSelectedTrack());
									LhbApplication.getInstance().showBuffProgressBar();
								} else if (!mPlaylist.getSelectedTrack().isFileExists()
										&& LhbApplication.getInstance().getNetworkStatus() != 0) {
									// 下载内容
									mPlaylist.getSelectedTrack().setDownloaded(false);
									// The flags are cleared so the item is queued with value 0 as
									// if new. If the network status is 0 this branch is skipped,
									// and the local-URL build below fails on the missing file:
									// FileInputStream throws, build rethrows
									// FileNotFoundException, and the catch here moves to the next
									// track.
									mPlaylist.getSelectedTrack().setPrepared(false);
									mPlaylist.getSelectedTrack().setPaused(false);
									LhbApplication.getInstance().getDownloadInterface()
											.addToDownloadQueue((short) 0, mPlaylist.getSelectedTrack());
									LhbApplication.getInstance().showBuffProgressBar();
								} else {
									try {
										try {
											// 反馈播放歌曲的操作信息
											Feedback feedback = new Feedback();
											// Values 4 here and 5 or 2 in the completion listeners
											// come from the code as they are; only the ids and the
											// prev* fields vary per track.
											feedback.setAction(4);
											feedback.setPlayedTime(0);
											feedback.setRadioId(mRadioInfo.getRadioId());
											feedback.setTrackId(mRadioInfo.getPlayList().getSelectedTrack().getTrackId());
											feedback.setPreTrackId(this.prevTrackId);
											feedback.setPreRadioId(this.prevRadioId);
											feedback.setPrePlayedTime(this.prevPosition);
											feedback.setUserId(LhbApplication.getInstance().getUserId());
											feedback.setCellID(String.valueOf(LhbApplication.getInstance().getCellId()));
											feedback.setCreator(mRadioInfo.getPlayList().getSelectedTrack().getCreator());
											feedback.setImageUrl(mRadioInfo.getPlayList().getSelectedTrack().getSmallImageUrl());
											feedback.setIMSI(LhbApplication.getInstance().getImsi());
											feedback.setTitle(mRadioInfo.getPlayList().getSelectedTrack().getTitle());
											LhbApplication.getInstance().reportUserAction(feedback);
											this.prevTrackId = 0;
											this.prevRadioId = 0;
											this.prevPosition = 0;
										} catch (Exception e) {
											LogUtil.e(getClass().getName(), "", e);
										}

										// After a fresh build the player's item equals the
										// selection, so the mismatch check below cannot rebuild it
										// a second time.
										if (mCurrentMediaPlayer == null) {
											// 已经停止了
											mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
											if (mCurrentMediaPlayer == null) {
												LogUtil.i(getClass().getName(), "Player building error "
														+ mPlaylist.getSelectedTrack().getTitle() + " " + mPlaylist.getSelectedTrack());
												// 播放下一曲
												LhbApplication.getInstance().getPlayerEngineInterface().next();
											}
										}
										if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistItem != mPlaylist.getSelectedTrack()) {
											// 停止之前的播放
											cleanUp();
											mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
											if (mCurrentMediaPlayer == null) {
												LogUtil.i(getClass().getName(), "Player building error "
														+ mPlaylist.getSelectedTrack().getTitle() + " " + mPlaylist.getSelectedTrack());
												// 播放下一曲
												LhbApplication.getInstance().getPlayerEngineInterface().next();
											}
										}
										if (mCurrentMediaPlayer == null) {
											return;
										}
										// An already playing player is left alone, so calling play
										// again on the current track does not restart it.
										if (!mCurrentMediaPlayer.isPlaying()) {
											LogUtil.i(getClass().getName(),
													"Player [playing] " + mPlaylist.getSelectedTrack().getTitle() + " "
															+ mCurrentMediaPlayer + " " + mPlaylist.getSelectedTrack());
											// Removing first keeps one progress loop running
											// instead of stacking a new one on every start; the
											// first report comes after 200 ms.
											mHandler.removeCallbacks(mUpdateTimeTask);
											mHandler.postDelayed(mUpdateTimeTask, 200);
											mCurrentMediaPlayer.start();
											// The local builder prepares synchronously, so the
											// duration is already known right after start.
											mPlaylist.getSelectedTrack().setDuration(mCurrentMediaPlayer.getDuration());
											LhbApplication.getInstance().hideBuffProgressBar();
										}
									} catch (Exception e) {
										LogUtil.e(getClass().getName(), "", e);
										// 播放下一曲
										LhbApplication.getInstance().getPlayerEngineInterface().next();
									} finally {
										// Runs even when starting failed and next() was requested,
										// so the pause button is shown in every case.
										LhbApplication.getInstance().change2PauseBtn();
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	public void flush(boolean onComplete) {
		try {
			// Acts only while playing, or when called from the local completion listener with
			// onComplete true.
			if (mCurrentMediaPlayer != null && (mCurrentMediaPlayer.isPlaying() || onComplete)) {
				// The rebuild reopens the local file, so the new player sees the bytes present now
				// and not only those present when the old player was built.
				InternalMediaPlayer mPlayer = build(mPlaylist.getSelectedTrack());
				if (mPlayer == null) {
					LhbApplication.getInstance().informNetworkFail("network_fail");
					// 播放下一曲
					LhbApplication.getInstance().getPlayerEngineInterface().next();
				}
				// With onComplete the item's saved position is used. For example, if the
				// completion listener stored 95000, the new player resumes at 95000 ms rather than
				// where the old player ended.
				mPlayer.seekTo(onComplete ? mPlaylist.getSelectedTrack().getCurrentPosition() : mCurrentMediaPlayer.getCurrentPosition());
				mCurrentMediaPlayer.pause();
				// The new player is started before the old one is stopped and released, and it is
				// not started at all if the user had paused.
				if (LhbApplication.getInstance().isUserPaused() == false) {
					mPlayer.start();
				}
				try {
					mCurrentMediaPlayer.stop();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);// 由于歌曲不可用而出现该异常发生 直接release掉
				}
				mCurrentMediaPlayer.reset();
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = mPlayer;
				// The duration is refreshed because the new player covers a longer stretch of the
				// file.
				mPlaylist.getSelectedTrack().setDuration(mCurrentMediaPlayer.getDuration());
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "Flush Error!", e);
		}
	}

	public void skipTo(int index) {
		try {
			// No stop here. play's mismatch check releases the old player only when play reaches
			// its build step.
			mPlaylist.select(index);
			play();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	public void prev() {
		try {
			stop();
			// Unlike next, which reads the play mode through the application's engine interface,
			// this reads it from this instance's own radio.
			if (getRadioInfo().getPlaymode() == 2) {// 随机播放
				long index = (long) (Math.random() * mPlaylist.getSize());
				mPlaylist.select((int) index);
				if (mPlaylist.getSelectedTrack() == null || mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0) {
					// An untitled random pick steps backward once rather than forward.
					mPlaylist.selectPrev();
				}
				mPlayerEngineListener.onPrev(mPlaylist.getSelectedTrack(), mPlaylist.getPrevTrack());// 回调Activity
				// 显示上一首歌曲
			} else {
				// In sequential mode the listener is told before the selection moves, receiving
				// the current track and getPrevTrack; in random mode it is told after the pick.
				mPlayerEngineListener.onPrev(mPlaylist.getSelectedTrack(), mPlaylist.getPrevTrack());// 回调Activity
				// 显示上一首歌曲
				mPlaylist.selectPrev();
			}

			LogUtil.d(this.getClass().getName(), "Next Track: " + mPlaylist.getSelectedTrack().getTitle());
			play();

		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	public void setListener(IPlayerEngineListener listener) {
		mPlayerEngineListener = listener;

	}

	/**
	 * Releases the player and notifies the listener; the progress task keeps running.
	 */
	public void stop() {
		try {
			cleanUp();
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackStop();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

	}

	/**
	 * Each step has its own catch, so a failing stop() still lets release() run.
	 */
	private void cleanUp() {
		try {
			if (mCurrentMediaPlayer != null) {
				try {
					mCurrentMediaPlayer.stop();
				} catch (IllegalStateException ise) {
					LogUtil.d(getClass().getName(), "", ise);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				try {
					// The field is nulled only if release() does not throw. If it throws, the old
					// reference stays.
					mCurrentMediaPlayer.release();
					mCurrentMediaPlayer = null;
					System.gc();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

			}
		} catch (Exception e) {// 释放MediaPlayer时出现异常，不影响播放歌曲
			LogUtil.d(getClass().getName(), "", e);
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Asynchronous builder. It returns a player that is still preparing, returns null on
	 * unexpected errors, or throws FileNotFoundException on I/O failure after resetting the item's
	 * flags.
	 */
	private InternalMediaPlayer build(final PlayListItem playlistItem, int position) throws FileNotFoundException {
		InternalMediaPlayer mPlayer = new InternalMediaPlayer();
		try {

			String path = playlistItem.getPlayableLocation();
			// This FileNotFoundException is an IOException, so it is caught by the IOException
			// handler below, which updates favorites or the buffer and throws a new one.
			if (path == null || path.length() == 0) {
				LogUtil.d(this.getClass().getName(), "Player building: path is null" + playlistItem);
				throw new FileNotFoundException();
			}
			mPlayer.setDataSource(path);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.playlistItem = playlistItem;
			mPlayer.position = position;
			// The callback works on mCurrentMediaPlayer, not its argument. It therefore relies on
			// the caller having stored build's result there before preparation finishes.
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mediaPlayer) {
					if (!mCurrentMediaPlayer.isPlaying()) {
						LogUtil.i(getClass().getName(), "Player [playing] " + mPlaylist.getSelectedTrack().getTitle() + " "
								+ mCurrentMediaPlayer + " " + mPlaylist.getSelectedTrack());
						mHandler.removeCallbacks(mUpdateTimeTask);
						mHandler.postDelayed(mUpdateTimeTask, 200);
						// The player starts first and then seeks to the stored position, which is
						// 0 for an ordinary start and the requested position when called from
						// seekTo.
						mCurrentMediaPlayer.start();
						LhbApplication.getInstance().hideBuffProgressBar();
						mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.position);
						mPlaylist.getSelectedTrack().setDuration(mCurrentMediaPlayer.getDuration());
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
						}
						// 歌曲播放完毕后触发事件
						mCurrentMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							// Set only after preparation. Mode 0 restarts the same finished player
							// with start(); any other mode, or an exception while reading the
							// mode, goes to next().
							public void onCompletion(MediaPlayer arg0) {
								try {
									Feedback feedback = new Feedback();
									if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack()
											.isDownloaded()) {
										feedback.setAction(5);
									} else {
										feedback.setAction(2);
									}
									feedback.setPlayedTime(arg0.getCurrentPosition());
									feedback.setRadioId(mRadioInfo.getRadioId());
									feedback.setTrackId(mRadioInfo.getPlayList().getSelectedTrack().getTrackId());
									feedback.setPreTrackId(0);
									feedback.setUserId(LhbApplication.getInstance().getUserId());
									LhbApplication.getInstance().reportUserAction(feedback);
									try {
										if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode() == 0) {// 单曲播放
											arg0.start();

											return;
										}
									} catch (Exception e) {
										LogUtil.e(this.getClass().getName(), "", e);

									}
									next();
								} catch (Exception e) {
									LogUtil.e(this.getClass().getName(), "", e);

								}

							}
						});
						LhbApplication.getInstance().change2PauseBtn();
					}

				}
			});

			// Buffering percentages go to both listeners, each only if set.
			mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					try {
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackBuffering(percent);
						}
						if (mOnStateChangedListener != null) {
							mOnStateChangedListener.onTrackBuffering(percent);
						}
					} catch (Exception e) {
						LogUtil.e(this.getClass().getName(), "", e);
					}
				}
			});

			// Error policy: MEDIA_ERROR_UNKNOWN stops at once, -1 is counted within the one-second
			// window, and any other code is logged only. Returning false lets MediaPlayer go on to
			// the completion listener, if one is set.
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {

					LogUtil.w(getClass().getName(), "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
					boolean handled = false;
					try {
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {

							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackStreamError();
							}
							// 停止播放并释放播放器
							stop();
							handled = true;

						} else if (what == -1) {

							long now = System.currentTimeMillis();

							// mLastFailTime starts at 0, so the first failure ever always opens a
							// new window with a count of 1.
							if (now - mLastFailTime > FAIL_TIME_FRAME) {

								mTimesFailed = 1;
								mLastFailTime = now;

								LogUtil.w(getClass().getName(), "PlayerEngineImpl " + mTimesFailed
										+ " fail within FAIL_TIME_FRAME");

							} else {

								// If we fail within the FAIL_TIME_FRAME, then
								// increment the number and compare if we've
								// gone over
								// the limit, bail, otherwise, we'll ignore and
								// attempt to continue playing
								mTimesFailed++;

								// Below the limit the failure is ignored and handled stays false.
								if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
									LogUtil.w(getClass().getName(), "PlayerEngineImpl too many fails, aborting playback");

									if (mPlayerEngineListener != null) {
										mPlayerEngineListener.onTrackStreamError();
									}

									stop();
									handled = true;
								}
							}
						}
					} catch (Exception e) {
						stop();
						LogUtil.d(getClass().getName(), "", e);
						LogUtil.e(this.getClass().getName(), "", e);
					}
					return handled;
				}

			});

			LogUtil.i(getClass().getName(), "Player [buffering] " + mPlayer.playlistItem.getTitle());
			// prepareAsync returns at once; readiness arrives later through the onPrepared
			// listener.
			mPlayer.prepareAsync();
		} catch (IOException e) {
			// The item is marked neither downloaded nor prepared. Items with isFromFav are passed
			// back to addToFavorites, and others are dropped from the buffer.
			mPlayer.release();
			LogUtil.e(this.getClass().getName(), "", e);
			playlistItem.setDownloaded(false);
			playlistItem.setPrepared(false);
			if (playlistItem.isFromFav()) {
				LhbApplication.getInstance().getDatabaseInterface().addToFavorites(playlistItem);
			} else {
				LhbApplication.getInstance().getDatabaseInterface().removeFromBuffer(playlistItem);
			}
			throw new FileNotFoundException();
		} catch (Exception e) {
			// Any other exception releases the player and makes build return null.
			LogUtil.e(this.getClass().getName(), "", e);
			mPlayer.release();
			mPlayer = null;
		}

		return mPlayer;
	}

	/**
	 * Synchronous local-file builder used by play and flush. prepare() blocks until ready, and
	 * onTrackChanged is fired before returning; I/O failures are handled the same way as in the
	 * other builder.
	 */
	private InternalMediaPlayer build(final PlayListItem playlistItem) throws FileNotFoundException {
		InternalMediaPlayer mPlayer = new InternalMediaPlayer();
		FileInputStream mFileInputStream = null;
		try {
			String path = playlistItem.getLocalUrl();
			if (path == null || path.length() == 0) {
				LogUtil.d(this.getClass().getName(), "Player building: path is null" + playlistItem);
				throw new FileNotFoundException();
			}

			mFileInputStream = new FileInputStream(path);

			// The length is available() at open time, so the player sees only the bytes present
			// then, and a file still being written ends early. Android allows closing the
			// descriptor once setDataSource returns, which the finally block does.
			mPlayer.setDataSource(mFileInputStream.getFD(), 0, mFileInputStream.available());

			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.playlistItem = playlistItem;
			// 歌曲播放完毕后触发事件
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				// Handles early ends of partial files before normal completion handling.
				public void onCompletion(MediaPlayer arg0) {
					try {
						PlayListItem item2 = LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
						// 文件时长有问题，无法正确获取当前播放时间时不得操作
						int position = arg0.getCurrentPosition();
						// Only a positive position is saved, so a zero reading does not overwrite
						// an earlier saved one.
						if (position > 0) {
							item2.setCurrentPosition(position);
						}
						// 未下载完的歌曲提前结束时，稍候从当前位置重新加载
						if (!item2.isDownloaded() && item2.getCurrentPosition() > 0 && item2.getCompleteTimes() < 20) {
							// Blocks the thread delivering this callback for one second, then
							// flushes. The item's count starts at 0 and allows at most 20 flushes;
							// when it reaches 20, control falls through to reporting and moving
							// on.
							Thread.sleep(1000);
							item2.setCompleteTimes(item2.getCompleteTimes() + 1);
							LhbApplication.getInstance().getPlayerEngineInterface().flush(true);
							return;
						}
					} catch (Exception e) {
						LogUtil.e(this.getClass().getName(), "", e);

					}

					try {
						Feedback feedback = new Feedback();
						if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().isDownloaded()) {
							feedback.setAction(5);
						} else {
							feedback.setAction(2);
						}
						feedback.setPlayedTime(arg0.getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList().getSelectedTrack().getTrackId());
						feedback.setPreTrackId(0);
						feedback.setUserId(LhbApplication.getInstance().getUserId());
						LhbApplication.getInstance().reportUserAction(feedback);

						try {
							// Mode 0 calls play() on the same selection. The finished player's
							// item still matches and it is not playing, so play starts it again.
							if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode() == 0) {// 单曲播放
								play();
								return;
							}
						} catch (Exception e) {
							LogUtil.e("", "", e);

						}
						next();
					} catch (Exception e) {
						LogUtil.e(this.getClass().getName(), "", e);

					}
				}
			});

			// No work here, because the synchronous prepare() below returns only once the player
			// is ready.
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer arg0) {
				}
			});

			mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					try {
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackBuffering(percent);
						}
						if (mOnStateChangedListener != null) {
							mOnStateChangedListener.onTrackBuffering(percent);
						}
					} catch (Exception e) {
						LogUtil.e(this.getClass().getName(), "", e);
					}
				}
			});

			// Same failure window and counters as the asynchronous builder's error listener.
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {

					LogUtil.w(getClass().getName(), "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
					boolean handled = false;
					try {
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {

							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackStreamError();
							}
							// 停止播放并释放播放器
							stop();
							handled = true;

						} else if (what == -1) {

							long now = System.currentTimeMillis();

							if (now - mLastFailTime > FAIL_TIME_FRAME) {

								mTimesFailed = 1;
								mLastFailTime = now;

								LogUtil.w(getClass().getName(), "PlayerEngineImpl " + mTimesFailed
										+ " fail within FAIL_TIME_FRAME");

							} else {

								// If we fail within the FAIL_TIME_FRAME, then
								// increment the number and compare if we've
								// gone over
								// the limit, bail, otherwise, we'll ignore and
								// attempt to continue playing
								mTimesFailed++;

								if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
									LogUtil.w(getClass().getName(), "PlayerEngineImpl too many fails, aborting playback");

									if (mPlayerEngineListener != null) {
										mPlayerEngineListener.onTrackStreamError();
									}

									stop();
									handled = true;
								}
							}
						}
					} catch (Exception e) {
						stop();
						LogUtil.d(getClass().getName(), "", e);
						LogUtil.e(this.getClass().getName(), "", e);
					}
					return handled;
				}

			});

			LogUtil.i(getClass().getName(), "Player [buffering] " + mPlayer.playlistItem.getTitle());
			// Blocks until the player is ready, or throws IOException, which goes through the
			// cleanup above.
			mPlayer.prepare();
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
			}
		} catch (IOException e) {
			mPlayer.release();
			LogUtil.e(this.getClass().getName(), "", e);
			playlistItem.setDownloaded(false);
			playlistItem.setPrepared(false);
			if (playlistItem.isFromFav()) {
				LhbApplication.getInstance().getDatabaseInterface().addToFavorites(playlistItem);
			} else {
				LhbApplication.getInstance().getDatabaseInterface().removeFromBuffer(playlistItem);
			}
			throw new FileNotFoundException();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
			mPlayer.release();
			return null;
		} finally {
			// Closing the stream after preparation does not affect the player, which holds its own
			// reference to the descriptor.
			if (mFileInputStream != null) {
				try {
					mFileInputStream.close();
				} catch (IOException e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}
		return mPlayer;
	}

	/**
	 * Reports the player position about once a second. It keeps rescheduling itself while a
	 * listener is set and stops once mPlayerEngineListener is null.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			if (mPlayerEngineListener != null) {
				if (mCurrentMediaPlayer != null) {
					try {
						// An exception from the player, such as one in a bad state, is ignored,
						// and the loop still reschedules.
						mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition());
					} catch (Exception e) {

					}
				}
				// After the first 200 ms delay set by play and onPrepared, each later report
				// follows the previous one by 1000 ms.
				mHandler.postDelayed(this, 1000);
			}
		}
	};

}
