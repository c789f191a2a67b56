package com.lanvaro;
import android.app.Application;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.mediaplayer.IPlayerEngineListener;
import com.lanvaro.mediaplayer.OnStateChangedListener;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.Location;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.service.PlayerService;
import com.lanvaro.util.LogUtil;

public class LhbApplication extends Application {
	private User mUser = null;
	private RadioInfo mRadioInfo = null;
	private IPlayerEngine mServicePlayerEngine = null;
	private IPlayerEngineListener mPlayerEngineListener = null;
	private OnStateChangedListener mStateChangedListener = null;
	private boolean isPlayingVoice = false;
	private Location mLocation;

	/**
	 * Forwards each call to mServicePlayerEngine when it is set. Track changes and stop are sent
	 * as Intents to PlayerService, with the action string naming the command, so they are
	 * delivered even before the engine is available.
	 */
	private class IntentPlayerEngine implements IPlayerEngine {
		long flushTime = 0;

		@Override
		public void setRadioInfo(RadioInfo info) {
			mRadioInfo = info;
			try {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void skipTo(int milliseconds) {
			if (mServicePlayerEngine != null)
				mServicePlayerEngine.skipTo(milliseconds);
		}

		@Override
		public void next() {
			try {
				LhbApplication.getInstance().showBuffProgressBar();
				if (mServicePlayerEngine != null) {
					LogUtil.d(getClass().getName(),
							"mServicePlayerEngine is not null");
					// Cancels the running download when it is not for the track next() moves to,
					// or when its action is 1. A job already fetching the next track is kept.
					if (getDownloadInterface() != null
							&& getDownloadInterface()
									.getProcessingDownloadJob()!=null
							&& (getDownloadInterface()
									.getProcessingDownloadJob()
									.getPlayListItem() != mServicePlayerEngine
									.getPlayList().getNextTrack() || getDownloadInterface()
									.getProcessingDownloadJob().getAction() == 1)) {
						getDownloadInterface().cancelAll();
					}
					try {
						Feedback feedback = new Feedback();
						feedback
								.setAction(2);
						feedback
								.setPlayedTime(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList()
								.getSelectedTrack().getTrackId());
						feedback.setPreTrackId(0);
						feedback.setUserId(mUser != null ? mUser.getUserId()
								: 0);
						reportUserAction(feedback);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
					playlistCheck();
					startAction("next");
				}else{
					LogUtil.i(getClass().getName(),
							"mServicePlayerEngine is null");
					startAction("next");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void stop() {
			startAction("stop");
		}

		@Override
		public void playWoDownload(int milliseconds) {
			try {
				startAction("playwodownload",milliseconds);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		// ignores flush requests that come less than 500 ms after the last one
		@Override
		public void flush(boolean checkPos) {
			// flushTime is updated only when the call reaches the engine. While the engine is
			// null, repeated calls are not throttled.
			if (System.currentTimeMillis() - flushTime >= 500) {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.flush(checkPos);
					flushTime = System.currentTimeMillis();
				}
			}
		}

		@Override
		public void play() {
			try {
				// Play requests are dropped entirely while isPlayingVoice is true. No Intent is
				// sent.
				if (!isPlayingVoice) {
					if (mServicePlayerEngine != null) {
						// Same rule as in next(), but against the selected track. The download is
						// cancelled if it is for another item or its action is 1.
						if (getDownloadInterface() != null
								&& getDownloadInterface()
										.getProcessingDownloadJob()!=null&&(getDownloadInterface()
										.getProcessingDownloadJob()
										.getPlayListItem() != mServicePlayerEngine
										.getPlayList().getSelectedTrack() || getDownloadInterface()
										.getProcessingDownloadJob().getAction() == 1)) {
							getDownloadInterface().cancelAll();
						}
						// Tracks with source type 4 are never queued for download. All others are
						// queued with priority 0 before play starts.
						if (mServicePlayerEngine.getPlayList()
								.getSelectedTrack().getSourceType() != 4) {
							getDownloadInterface().addToDownloadQueue(
									(short) 0,
									mServicePlayerEngine.getPlayList()
											.getSelectedTrack());
						}
						playlistCheck();
						startAction("play");
					} else
						startAction("play");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		private void startAction(String action,int p){
			Intent intent = new Intent(LhbApplication.this, PlayerService.class);
			intent.setAction(action);
			intent.putExtra("position", p);
			startService(intent);
		}
		private void startAction(String action) {
			Intent intent = new Intent(LhbApplication.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}

		@Override
		public boolean isPlaying() {
			// Returns false when there is no engine or the engine throws.
			boolean pd = false;
			try {
				if (mServicePlayerEngine != null) {
					pd = mServicePlayerEngine.isPlaying();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			return pd;
		}

		@Override
		public void openRadio(RadioInfo radioInfo) {
			// The previous radio's playmode carries over to the new one. This has to happen before
			// mRadioInfo is replaced.
			if (mRadioInfo != null) {
				radioInfo.setPlaymode(mRadioInfo.getPlaymode());
			}
			mRadioInfo = radioInfo;
			Intent refreshPlayer = new Intent("refresh_player_bar");
			sendBroadcast(refreshPlayer);
			try {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			// Download changes run off the calling thread. Any exception here falls back to
			// cancelAll(), so no stale job is left running.
			new Thread() {
				@Override
				public void run() {
					try {
						if (getDownloadInterface() != null) {
							LogUtil.d("开启电台", "取消当前下载1"
									+ System.currentTimeMillis());
							if (getDownloadInterface()
									.getProcessingDownloadJob()
									.getPlayListItem() != mServicePlayerEngine
									.getPlayList().getSelectedTrack()) {
								LogUtil.d("开启电台", "取消当前下载2"
										+ System.currentTimeMillis());
								getDownloadInterface().cancelAll();
								LogUtil.d("开启电台", "取消当前下载3"
										+ System.currentTimeMillis());
							}
						}
					} catch (Exception e) {
						getDownloadInterface().cancelAll();
					}
					try {
						LogUtil
								.d("开启电台", "取消当前下载" + System.currentTimeMillis());
						if (radioInfo.getPlayList().getTrack(0) != null) {
							LogUtil.d(getClass().getName(), "to download music: "
									+ radioInfo.getPlayList().getTrack(0).getTitle()
									+ " "
									+  radioInfo.getPlayList().getSelectedTrack());
							LhbApplication.getInstance().getDownloadInterface()
									.addToDownloadQueue((short) 0,
											radioInfo.getPlayList()
													.getSelectedTrack());

						}
						LogUtil
								.d("开启电台", "下载1：" + System.currentTimeMillis());
						// The next track is queued with priority 1, after the selected track's 0.
						// The current track downloads first.
						if (radioInfo.getPlayList().getTrack(1) != null) {
							LogUtil.d(getClass().getName(), "to download music: "
									+ radioInfo.getPlayList().getTrack(1).getTitle()
									+ " "
									+  radioInfo.getPlayList().getNextTrack());
							LhbApplication.getInstance().getDownloadInterface()
									.addToDownloadQueue((short) 1, 
											radioInfo.getPlayList().getNextTrack());
						}

						LogUtil.d("开启电台", "下载2：" + System.currentTimeMillis());
					} catch (Exception e) {
						getDownloadInterface().cancelAll();
					}

				}
			}.start();
		}

		@Override
		public void setListener(IPlayerEngineListener playerEngineListener) {
			mPlayerEngineListener = playerEngineListener;
			// With no engine and a null listener, nothing is sent. Otherwise the service is asked
			// to bind the stored listener.
			if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
				startAction("bind_listener");
			}
		}

		@Override
		public void pause() {
			try {
				if (mServicePlayerEngine != null) {
					mServicePlayerEngine.pause();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);			}
		}

		@Override
		public void setOnStateChangedListener(
				OnStateChangedListener stateChangedListener) {
			mStateChangedListener = stateChangedListener;
			if (mServicePlayerEngine != null)
				mServicePlayerEngine.setOnStateChangedListener(stateChangedListener);
		}

		@Override
		public void prev() {
			try {
				LhbApplication.getInstance().showBuffProgressBar();
				if (mServicePlayerEngine != null) {
					LogUtil.d(getClass().getName(),
							"mServicePlayerEngine is not null");
					if (getDownloadInterface() != null
							&& getDownloadInterface()
									.getProcessingDownloadJob()!=null
							&& (getDownloadInterface()
									.getProcessingDownloadJob()
									.getPlayListItem() != mServicePlayerEngine
									.getPlayList().getPrevTrack() ||  getDownloadInterface()
									.getProcessingDownloadJob().getAction() == 1)) {
						getDownloadInterface().cancelAll();
					}
					// The previous track is queued with priority 0 before the feedback is built.
					// Its id becomes the feedback's preTrackId.
					PlayListItem item = mServicePlayerEngine.getPlayList()
							.getPrevTrack();
					getDownloadInterface().addToDownloadQueue(
							(short) 0, item);
					// Feedback runs in its own try, so a failed report still lets the track change
					// go ahead.
					try {
						Feedback feedback = new Feedback();
						feedback.setAction(3);
						feedback
								.setPlayedTime(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList()
								.getSelectedTrack().getTrackId());
						feedback.setPreTrackId(item.getTrackId());
						// A user id of 0 is sent when no user is set.
						feedback.setUserId(mUser != null ? mUser.getUserId()
								: 0);
						reportUserAction(feedback);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
					playlistCheck();
					startAction("prev");
				}else{
					LogUtil.i(getClass().getName(),
							"mServicePlayerEngine is null");
					startAction("prev");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Reopens the radio in the service engine when the engine has lost its playlist but the
		 * application still holds one.
		 */
		private void playlistCheck() {
			try {
				if (mServicePlayerEngine != null
						&& mServicePlayerEngine.getPlayList() == null
						&& mRadioInfo.getPlayList() != null) {
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		@Override
		public void playSingle(PlayListItem playListItem) {
			try {
				// Works on a clone, so the single-play and download flags do not alter the
				// caller's item.
				PlayListItem tmp = (PlayListItem)playListItem.clone();
				tmp.setPlaySingle(true);
				tmp.setDownloadFailed(false);
				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				// With no radio open, the item is wrapped in a one-track radio of type 7.
				// Otherwise it replaces the entry at the next index, and the engine jumps to it.
				if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()==null) {
					RadioInfo r = new RadioInfo();
					PlayList playList = new PlayList();
					playList.addItem(tmp);
					r.setPlayList(playList);
					r.setType(7);
					r.setTitle("单曲播放");
					LhbApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				} else {
					// These values stay 0 when nothing is selected. For example, an empty playlist
					// passes (0, 0, 0) to nextInArray.
					int prevTrackId = 0;
					int prevPosition = 0;
					int prevRadioId = 0;
					if (mRadioInfo!=null&&mRadioInfo.getPlayList()!=null&&mRadioInfo.getPlayList()
							.getSize() > 0&&mRadioInfo.getPlayList().getSelectedTrack()!=null) {
						prevTrackId = mRadioInfo.getPlayList()
								.getSelectedTrack().getTrackId();
						prevRadioId = mRadioInfo.getRadioId();
						prevPosition = getCurrentPosition();
					}
					int nextIndex = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getNextIndex();
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
							.getPlayList().replace(tmp, nextIndex);
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlayingListId(0);
					nextInArray(prevTrackId,prevPosition,prevRadioId);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}

		@Override
		public void nextInArray(int prevTrackId, int prevPosition,
				int prevRadioId) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.nextInArray(prevTrackId, prevPosition, prevRadioId);
			}
		}

		@Override
		public void playFavoriteSpecificList(PlayList playList,int listType) {
			try {
				RadioInfo radio = new RadioInfo();
				// Same id, title and type that randomPlay and playSpecificList assign to lists
				// with source type 4.
				radio.setRadioId(-3);
				radio.setTitle("本地音乐");
				radio.setType(-101);
				radio.setPlayingListId(listType);
				playSpecificList(radio, playList);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}

		@Override
		public void randomPlayFavorite(PlayList playList, int listType) {
			try { 
				RadioInfo radio = new RadioInfo();
				radio.setRadioId(-3);
				radio.setTitle("本地音乐");
				radio.setType(-101);
				radio.setPlayingListId(listType);
				randomPlay(radio, playList);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}

		@Override
		public void randomPlay(RadioInfo radio, PlayList playList) {
			try {
				// Cloned, so select() and setPlayList() never touch the caller's list.
				PlayList tmp = (PlayList) playList
				.clone();
				if (tmp.getSourceType() == 4) {
					radio.setRadioId(-3);
					radio.setTitle("本地音乐");
					radio.setType(-101);
				}
				// random index in [0, size)
				long sindex = (long) (Math.random() * tmp.getSize());
				// For a size of 5, Math.random()*5 lies in [0, 5) and the cast gives 0 to 4. A
				// size of 0 always gives 0.
				tmp.select((int) sindex);
				// Playmode 2 here. playSpecificList uses 1.
				radio.setPlaymode(2);
				radio.setPlayList(tmp);
				// The old track is stopped before the new radio is opened and played.
				stop();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}
		
		@Override
		public void playSpecificList(RadioInfo radio, PlayList playList) {
			try {
				PlayList tmp = (PlayList) playList
				.clone();
				if (tmp.getSourceType() == 4) {
					radio.setRadioId(-3);
					radio.setTitle("本地音乐");
					radio.setType(-101);
				}
				radio.setPlaymode(1);
				radio.setPlayList(tmp);
				stop();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "",
						e);
			}
		}
	}

	
	/**
	 * Copies each received position into mLocation and ignores null fixes. mLocation must be set
	 * before the first callback arrives.
	 */
	public class MyLocationChangedListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Building a String from the double and parsing it back gives the same double
				// value.
				mLocation
						.setLongitude(Double.parseDouble(""
								+ location.getLongitude()));
				mLocation
						.setLatitude(Double.parseDouble(""
								+ location.getLatitude()));
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
			if (location != null) {
				mLocation
						.setLongitude(Double.parseDouble(""
								+ location.getLongitude()));
				mLocation
						.setLatitude(Double.parseDouble(""
								+ location.getLatitude()));
			}
		}
	}
}
