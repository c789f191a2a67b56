/*
 * Plays a short voice clip, taken from the current RadioInfo's voice URL, around the app's main
 * player engine, which it reaches through LhbApplication.getPlayerEngineInterface. play() pauses
 * the main engine, opens the radio on it and starts a DownloadThread. When the download ends, the
 * thread posts one Message (what 1-4) to mHandler, which builds and starts the clip player and
 * then resumes the main engine. playVoice downloads and plays the clip without touching the main
 * engine. mCurrentMediaPlayer is shared among the handler, cleanUp and the completion listener.
 * The app-wide isPlayingVoice flag is set true in play() and set false when the main engine
 * resumes or cleanUp runs.
 */
package com.lanvaro.mediaplayer;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VoicePlayerImpl implements IPlayerEngine {

	/**
	 * Holds at most one clip player; null means none. The handler reuses a non-null player instead
	 * of building a new one.
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;
	private IPlayerEngineListener mPlayerEngineListener;
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	private static final long FAIL_TIME_FRAME = 1000;
	private long mTimesFailed;
	private long mLastFailTime;
	private RadioInfo mRadioInfo = null;
	/**
	 * Set at fade start to the ratio of current to maximum system volume, then lowered on each
	 * fade tick.
	 */
	private float currentVolume = 0.0f;
	private PlayList mPlaylist = null;

	public void logPlayer() {
		LogUtil.d(this.getClass().getName(), "mCurrentMediaPlayer:"
				+ mCurrentMediaPlayer);
	}

	public RadioInfo getRadioInfo() {
		return mRadioInfo;
	}

	public void setRadioInfo(final RadioInfo radioInfo) {
		this.mRadioInfo = radioInfo;
	}

	public PlayList getPlayList() {
		return mPlaylist;
	}

	/**
	 * Returns 0 when no clip player exists or the call throws.
	 */
	public int getDuration() {
		int duration = 0;
		try {
			if (mCurrentMediaPlayer != null)
				duration = mCurrentMediaPlayer.getDuration();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return duration;
	}

	/**
	 * 获取当前播放位置
	 */
	public int getCurrentPosition() {
		// Like getDuration, it returns 0 when there is no player, and exceptions are dropped
		// without logging.
		int position = 0;
		try {
			if (mCurrentMediaPlayer != null)
				position = mCurrentMediaPlayer.getCurrentPosition();
		} catch (Exception e) {
		}
		return position;
	}

	/**
	 * Returns false when no player exists or the query throws.
	 */
	public boolean isPlaying() {
		boolean result = false;

		if (mCurrentMediaPlayer != null) {
			try {
				result = mCurrentMediaPlayer.isPlaying();
			} catch (Exception e) {
			}
		}

		return result;
	}

	@Override
	public void nextInArray(int trackNumber, int limitOffset,
			int nextPlayListIndex) {

	}

	@Override
	public void next() {

	}

	@Override
	public void openRadio(RadioInfo radioInfo) {
		// Only records the radio; play and playVoice read the voice URL from it later.
		this.mRadioInfo = radioInfo;
	}

	/**
	 * Pauses only the clip player, not the main engine.
	 */
	public void pause() {
		try {
			if (mCurrentMediaPlayer != null) {
				mCurrentMediaPlayer.pause();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	public void playWoDownload(int position) {

	}

	public void seekTo(int position) {

	}

	/**
	 * The clip is optional: with a voice URL, the main engine is paused and reopened, and the clip
	 * is downloaded. The handler (what 3 or 4) resumes the main engine afterwards.
	 */
	public void play() {
		try {
			// 摇一摇前播放
			String shakeBeforeVoice = mRadioInfo.getVoiceUrl();
			// A null or empty URL skips the clip and resumes the main engine right away.
			if (shakeBeforeVoice != null && !shakeBeforeVoice.equals("")) {// 语音召唤下载完成后播放
				String fileName = ImageUtil.getImageName(shakeBeforeVoice);
				String dir = LhbConstant.BASE_PATH + "Voice" + "/";
				// Set before the download starts; handler cases 3 and 4, or cleanUp, set it false
				// again.
				LhbApplication.getInstance().setIsPlayingVoice(true);
				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				LhbApplication.getInstance().getPlayerEngineInterface()
						.openRadio(mRadioInfo);
				DownloadThread dt = new DownloadThread(dir, fileName,
						shakeBeforeVoice, false);
				dt.start();
			} else {
				LhbApplication.getInstance().getPlayerEngineInterface()
						.pause();
				LhbApplication.getInstance().getPlayerEngineInterface()
						.openRadio(mRadioInfo);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
			}
		} catch (Exception e) {
			// Any exception, for example a null mRadioInfo, falls back to resuming the main engine
			// directly; exceptions thrown by this fallback are not caught.
			LogUtil.d(getClass().getName(), "", e);
			LhbApplication.getInstance().getPlayerEngineInterface().pause();
			LhbApplication.getInstance().getPlayerEngineInterface()
					.openRadio(mRadioInfo);
			LhbApplication.getInstance().getPlayerEngineInterface().play();
		}
	}

	/**
	 * Passing true to DownloadThread makes the handler use codes 1 and 2, which play or log the
	 * clip without pausing or resuming the main engine. Exceptions are only logged.
	 */
	public void playVoice() {
		try {
			// 摇一摇前播放
			String shakeBeforeVoice = mRadioInfo.getVoiceUrl();
			if (shakeBeforeVoice != null && !shakeBeforeVoice.equals("")) {// 语音召唤下载完成后播放
				String fileName = ImageUtil.getImageName(shakeBeforeVoice);
				String dir = LhbConstant.BASE_PATH + "Voice" + "/";
				DownloadThread dt = new DownloadThread(dir, fileName,
						shakeBeforeVoice, true);
				dt.start();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	public void flush(boolean dropState) {

	}

	/**
	 * Exceptions from select or play are logged, not thrown.
	 */
	public void skipTo(int trackId) {
		try {
			mPlaylist.select(trackId);
			play();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	@Override
	public void prev() {
	}

	public void setListener(final IPlayerEngineListener playerEngineListener) {
		this.mPlayerEngineListener = playerEngineListener;
	}

	public void stop() {

		try {
			cleanUp();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * The player is released in finally even when stop throws IllegalStateException. Nulling the
	 * field makes the next handler message build a fresh player. The voice flag is cleared even
	 * when there was no player.
	 */
	private void cleanUp() {
		try {
			if (mCurrentMediaPlayer != null) {
				try {
					if (mCurrentMediaPlayer.isPlaying() == true) {
						mCurrentMediaPlayer.stop();
					}
				} catch (IllegalStateException e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
				finally {
					mCurrentMediaPlayer.release();
					LogUtil.d(this.getClass().getName(), "Player Released: "
							+ mCurrentMediaPlayer + " " + this);
					mCurrentMediaPlayer = null;
				}
			}

			LhbApplication.getInstance().setIsPlayingVoice(false);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Returns a prepared player, or throws FileNotFoundException for an empty path or an
	 * IOException from setDataSource or prepare (the player is released first). Other exceptions
	 * release the player and return null, so callers must null-check.
	 */
	private InternalMediaPlayer build(final String trackURI)
			throws FileNotFoundException {
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		try {
			if (trackURI == null || trackURI.length() == 0) {
				LogUtil.d(this.getClass().getName(), "Player building: path is null" + trackURI);
				throw new FileNotFoundException();
			}

			mediaPlayer.setDataSource(trackURI);
			final InternalMediaPlayer player = mediaPlayer;

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// Releases the player when the clip ends and clears mCurrentMediaPlayer
						// if it still holds this player.
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								player.stop();
								player.release();
								// Clears the field only if it still holds this player, so a newer
								// player stored in the meantime is kept.
								if (mCurrentMediaPlayer == player) {
									mCurrentMediaPlayer = null;
								}
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
								LogUtil.e(this.getClass().getName(), "", e);
							}
						}
					});

			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							LogUtil.w(this.getClass().getName(), "Player fail, what ("
									+ what + ") extra (" + extra + ")");
							// Returning true tells MediaPlayer the error was handled, so the
							// completion listener is not called afterwards; false, after a failed
							// release, lets completion run.
							boolean errorHandled = false;


							try {
								player.stop();
								player.release();

								errorHandled = true;
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
								LogUtil.e(this.getClass().getName(), "", e);
							}

							return errorHandled;
						}
					});

			mediaPlayer.prepare();
		} catch (final IOException e) {
			mediaPlayer.release();
			LogUtil.e(this.getClass().getName(), "", e);
			throw new FileNotFoundException();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		return mediaPlayer;
	}

	public void playSingle(PlayListItem selectedItem) {

	}

	/**
	 * Downloads url into dir + fileName and posts exactly one Message per run. With isOnlyVoice it
	 * posts 1 on success and 2 on failure; otherwise it posts 3 and 4. The success message carries
	 * the local path, and the failure message carries a text.
	 */
	class DownloadThread extends Thread {
		private String dir;
		private String fileName;
		private String url;
		private Message msg;
		private boolean isOnlyVoice;

		public DownloadThread(String dir, String fileName, String url,
				boolean isOnlyVoice) {
			this.dir = dir;
			this.fileName = fileName;
			this.url = url;
			this.isOnlyVoice = isOnlyVoice;
			this.msg = new Message();
		}

		@Override
		public synchronized void run() {
			try {
				boolean rs = HttpRequest.downloadFile(dir, fileName, url);
				if (isOnlyVoice) {
					if (rs) {
						msg.what = 1;
						msg.obj = dir + fileName;
					} else {
						File f = new File(dir + fileName);
						if (f.exists()) {
							f.delete();
						}
						msg.what = 2;
						msg.obj = "文件播放失败，请稍后再试";
					}
				} else {
					if (rs) {
						msg.what = 3;
						msg.obj = dir + fileName;
					} else {
						File f = new File(dir + fileName);
						if (f.exists()) {
							f.delete();
						}
						msg.what = 4;
						msg.obj = "文件播放失败，请稍后再试";
					}
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				if (isOnlyVoice) {
					msg.what = 2;
				} else {
					msg.what = 4;
				}
				msg.obj = "文件播放失败，请稍后再试";
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Handler() binds to the Looper of the thread that created this object, so player building and
	 * the main-engine calls run there rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 播放提示声音
				try {
					String path = (String) msg.obj;
					// An existing player is reused and the new path is ignored until cleanUp or
					// completion clears it.
					if (mCurrentMediaPlayer == null) {
						mCurrentMediaPlayer = build(path);
					}
					if (mCurrentMediaPlayer != null) {
						mCurrentMediaPlayer.start();
						LhbApplication.getInstance().startPlayVoiceService();
					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
					stop();
				}
				break;
			case 2:// 错误提示
				try {
					String message = (String) msg.obj;
					LogUtil.i("play single voice", message);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				break;
			// After starting the clip, the main engine resumes. For a clip of 3000 ms or less this
			// happens at once, so both may sound together. Longer clips resume it during a timed
			// fade.
			case 3:// 播放下载下来的摇一摇前提示声音
				CountDownTimer timer = null;
				try {
					String path = (String) msg.obj;
					if (mCurrentMediaPlayer == null) {
						mCurrentMediaPlayer = build(path);
					}
					if (mCurrentMediaPlayer != null) {
						mCurrentMediaPlayer.start();
						LhbApplication.getInstance().startPlayVoiceService();
						if (mCurrentMediaPlayer.getDuration() > 3000) {// 音乐播放时间
																		// 如果少于3秒直接播放音乐呗
							currentVolume = (float) LhbApplication.getInstance()
									.getCurrentVolume()
									/ LhbApplication.getInstance()
											.getMaxVolume();
							// For a 10000 ms clip, ticks come every 500 ms. The last roughly six
							// ticks (millisUntilFinished ≤ 3000) each cut the volume by 0.05/1.5 ≈
							// 0.033, about 0.2 in all, and each of them calls the main engine's
							// play().
							timer = new CountDownTimer(
									mCurrentMediaPlayer.getDuration(), 500) {
								@Override
								public void onTick(long millisUntilFinished) {
									if (millisUntilFinished <= 3000) {
										try {
											currentVolume -= 0.05f / 1.5f;
											if (mCurrentMediaPlayer != null) {
												mCurrentMediaPlayer
														.setVolume(
																currentVolume,
																currentVolume);// 逐渐减小
											}
											LhbApplication.getInstance()
													.setIsPlayingVoice(false);
											LhbApplication.getInstance()
													.getPlayerEngineInterface()
													.play();
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(), "", e);
										}
									}
								}

								@Override
								public void onFinish() {
									// Releases the clip player and clears the voice flag once the
									// clip's duration has elapsed.
									stop();
								}
							};
							timer.start();
						}else{
							LhbApplication.getInstance().setIsPlayingVoice(false);
							LhbApplication.getInstance().getPlayerEngineInterface().play();
						}
					}else{
						LhbApplication.getInstance().setIsPlayingVoice(false);
						LhbApplication.getInstance()
								.getPlayerEngineInterface().play();
					}
				} catch (Exception e) {
					// Stop releases the clip, and the timer is cancelled so its ticks don't touch
					// a released player. Then the main engine is resumed.
					stop();
					if(timer != null){
						timer.cancel();
					}
					try {
						LhbApplication.getInstance().setIsPlayingVoice(false);
						LhbApplication.getInstance().getPlayerEngineInterface().play();
					} catch (Exception e1) {
						LogUtil.d(this.getClass().getName(), "", e1);
					}
					LogUtil.d(this.getClass().getName(), "", e);
				}
				break;
			case 4:// 下载失败，恢复播放
				// If resuming fails, it retries with the full pause, openRadio and play sequence.
				try {
					LhbApplication.getInstance().setIsPlayingVoice(false);
					LhbApplication.getInstance().getPlayerEngineInterface()
							.play();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
					try {
						LhbApplication.getInstance().setIsPlayingVoice(false);
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
						LhbApplication.getInstance().getPlayerEngineInterface().openRadio(mRadioInfo);
						LhbApplication.getInstance().getPlayerEngineInterface().play();
					} catch (Exception e1) {
						LogUtil.d(this.getClass().getName(), "", e1);
					}
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * These four calls only forward to the main engine, so this object must not be the instance
	 * that getPlayerEngineInterface returns, or they would call themselves forever.
	 */
	@Override
	public void playFavoriteSpecificList(PlayList playList, int position) {
		LhbApplication.getInstance().getPlayerEngineInterface()
				.playFavoriteSpecificList(playList, position);
	}

	@Override
	public void randomPlayFavorite(PlayList playList, int position) {
		LhbApplication.getInstance().getPlayerEngineInterface()
				.randomPlayFavorite(playList, position);
	}

	@Override
	public void randomPlay(RadioInfo radio, PlayList playList) {
		LhbApplication.getInstance().getPlayerEngineInterface()
				.randomPlay(radio, playList);
	}

	@Override
	public void playSpecificList(RadioInfo radio, PlayList playList) {
		LhbApplication.getInstance().getPlayerEngineInterface()
				.playSpecificList(radio, playList);
	}

	@Override
	public void setOnStateChangedListener(OnStateChangedListener listener) {

	}

	/**
	 * MediaPlayer subclass built only by build().
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public String filePath;

		public InternalMediaPlayer() {
			// setThreadPriority(int) changes the calling thread, here the handler's thread, not
			// the player. -10 is a higher priority than the default 0.
			android.os.Process.setThreadPriority(-10);
		}
	}
}
