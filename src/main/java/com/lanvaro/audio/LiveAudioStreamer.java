/*
 * Runs a background thread that decodes one playlist item at a time with MediaExtractor and
 * MediaCodec and slices the decoded 16-bit PCM into 512-short packets that callers poll from a
 * shared queue. Other threads steer it through a state byte: startMusic or startAssetsMusic
 * selects a source, stopProvide and startProvide pause and resume it, and cleanup ends the loop.
 * When a track is loaded, startStreaming resolves a local or remote location and prepareMusic
 * checks channels and sample rate before configuring the decoder. The run loop feeds the decoder,
 * scales by volume, converts the channel layout and, at the end of a track or on error, asks the
 * delegate for the next item.
 */
package com.lanvaro.audio;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.PlayListItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 在线音乐直播流
 * 
 */
@SuppressLint("NewApi")
public class LiveAudioStreamer extends Thread {
	/**
	 * The run loop continues while the state is above END_STAT, so STOP_STAT and RUNNING_STAT keep
	 * the thread alive but idle, and the numeric order matters to the comparison against
	 * STREAMING_STAT.
	 */
	private static final byte END_STAT = 0, RUNNING_STAT = 1, STARTING_STAT = 2, STOP_STAT = 3, STREAMING_STAT = 5; // 正在流化数据
	private static final byte STREAMEND_STAT = 6; // 数据一段结束

	/**
	 * Written by caller threads through the public methods and by the streaming thread itself, and
	 * read on every pass of the run loop.
	 */
	private byte workStat;
	private IAudioStreamDelegate delegate; // 流化代理,可以为null

	private MediaExtractor mediaExtractor; // 解包器
	private MediaCodec mediaCodec; // 编解码器
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo(); // 音频缓冲描述
	private ByteBuffer[] codecInputBuffers, codecOutputBuffers; // 编解码器的输入、输出缓存

	/**
	 * Filled only by run and drained by getPacket; a partly filled packet is queued only when the
	 * thread exits.
	 */
	private ConcurrentLinkedQueue<short[]> pcmBufQueue = new ConcurrentLinkedQueue<short[]>();
	/**
	 * nextItem is fetched ahead during playback and is used by advanceNextItem4Play before the
	 * delegate is asked again.
	 */
	private PlayListItem currentItem, nextItem; // 当前播放的节目条目对象
	/**
	 * Zero or less disables the sample-rate check in prepareMusic.
	 */
	private int requiredSampleRate; // 要求的采样率
	/**
	 * Timestamp in microseconds of the last sample read from the extractor, used for progress and
	 * for detecting a track that ended early.
	 */
	private long passedTimeUs;
	private short durationInSecs;
	/**
	 * informDelegateCache starts false, so the first item prepared after construction, and any
	 * item passed to cacheMusicAuto, skips both delegate callbacks in prepareMusic.
	 */
	boolean halfRate, informDelegateCache;
	private int oriChannel; // 原始的通道数
	/**
	 * Restored by startProvide; it starts as RUNNING_STAT so resuming without an earlier stop
	 * leaves the thread idle.
	 */
	private byte savedStat = RUNNING_STAT;
	/**
	 * Above 20 queued packets the producer sleeps 6 ms without decoding; above 10 it sleeps 2 ms
	 * and then decodes anyway.
	 */
	private int pcmBufferLimit = 20, pcmBufferMin = 10; // 缓存包个数和最小包个数控制
	// 音量系数
	double volume;

	public double getVolume() {
		return volume;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public int getDurationInSecs() {
		return durationInSecs;
	}

	public long getPassedMilliSeconds() {
		return passedTimeUs / 1000;
	}

	/**
	 * Returns null when no packet is ready.
	 */
	public short[] getPacket() {
		return pcmBufQueue.poll();
	}

	/**
	 * A request for the track already playing is ignored; otherwise the run loop notices
	 * STARTING_STAT within about 8 ms and loads the item.
	 */
	public void startMusic(PlayListItem item) {
		if (currentItem == null || currentItem.getTrackId() != item.getTrackId()) {
			workStat = STARTING_STAT;
			currentItem = item;
		}
	}

	/**
	 * Clearing the flag suppresses beginCachePlayItem and beginPlayItem for this one item;
	 * prepareMusic sets it back to true once the decoder is running.
	 */
	public void cacheMusicAuto(PlayListItem item) {
		informDelegateCache = false;
		startMusic(item);
	}

	/**
	 * Returns 0 on success, -2 when no track has a sample rate and -1 on IOException. Unlike
	 * prepareMusic, it does no channel or sample-rate check, leaves halfRate and currentItem
	 * untouched, and goes straight to STREAMING_STAT without passing through STARTING_STAT.
	 */
	public int startAssetsMusic(String assetsPath) {
		try {
			MediaExtractor ext;
			AssetFileDescriptor afd = LhbApplication.getInstance().getAssets().openFd(assetsPath);
			ext = new MediaExtractor();
			ext.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			int i, trackId;
			MediaFormat format;
			// The first track whose format has a sample rate is taken as the audio track; format
			// is left holding that track's format after the break.
			for (trackId = -1, i = 0, format = null; i < ext.getTrackCount(); ++i) {
				format = ext.getTrackFormat(i);
				if (format.containsKey("sample-rate")) {
					trackId = i;
					break;
				}
			}
			if (trackId == -1) {
				return -2;
			}
			ext.selectTrack(trackId);
			oriChannel = format.getInteger("channel-count");
			mediaExtractor = ext;
			String mime;
			// The previous decoder is stopped and released before a new one is created.
			if (mediaCodec != null) {
				mediaCodec.stop();
				mediaCodec.release();
				mediaCodec = null;
			}
			mime = format.getString("mime");
			mediaCodec = MediaCodec.createDecoderByType(mime);
			mediaCodec.configure(format, null, null, 0);
			mediaCodec.start();
			codecInputBuffers = mediaCodec.getInputBuffers();
			codecOutputBuffers = mediaCodec.getOutputBuffers();
			workStat = STREAMING_STAT;
			return 0;
		} catch (IOException e) {
		}
		return -1;
	}

	/**
	 * 设置要求的采样率，源采样率为其一半时按半速率处理
	 * 
	 * @param sr
	 */
	public void setRequiredSampleRate(int sr) {
		requiredSampleRate = sr;
	}

	/**
	 * 初始化该对象的数据处理
	 * 
	 * @param delegate
	 *            流化代理，可以为null
	 * @param vol
	 *            音量
	 */
	public void init(IAudioStreamDelegate delegate, double vol) {
		this.delegate = delegate;
		volume = vol;
		// The thread name depends only on whether a delegate was given. init calls Thread.start,
		// so a second call throws IllegalThreadStateException.
		super.setName(delegate == null ? "SStreamer" : "AStreamer");
		workStat = RUNNING_STAT;
		super.start();
	}

	public void cleanup() {
		workStat = END_STAT;
	}

	/**
	 * Returns a ready extractor with a started decoder, or null after reporting the problem and
	 * moving currentItem on. A null result leaves workStat at STARTING_STAT, so the run loop then
	 * tries the new currentItem.
	 */
	private MediaExtractor prepareMusic(String location, PlayListItem item) throws Exception {
		if (informDelegateCache) {
			delegate.beginCachePlayItem(item);
		}
		MediaExtractor ext = new MediaExtractor();
		ext.setDataSource(location);
		int i, trackId;
		MediaFormat format;
		for (trackId = -1, i = 0, format = null; i < ext.getTrackCount(); ++i) {
			format = ext.getTrackFormat(i);
			if (format.containsKey("sample-rate")) {
				trackId = i;
				break;
			}
		}
		if (trackId == -1) {
			delegate.gotException("" + item.getTitle());
			advanceNextItem4Play();
			return null;
		}
		oriChannel = format.getInteger("channel-count");
		// Only mono and stereo sources are accepted, because the run loop's conversion paths
		// handle only those two layouts.
		if (oriChannel < 1 || oriChannel > 2) {
			delegate.gotException("" + oriChannel + "" + item.getTitle());
			advanceNextItem4Play();
			return null;
		}
		String path = item.getLocalUrl();
		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		String mime;
		halfRate = false;
		byte[] tmpdata;
		mime = format.getString("mime");
		if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
			ByteBuffer configData = format.getByteBuffer("");
			if (configData == null && format.toString().indexOf("codec-specific-data") < 0) {
				if (22050 == sampleRate) {
					tmpdata = new byte[] {};
					format.setByteBuffer("", ByteBuffer.wrap(tmpdata));
				} else {
					tmpdata = new byte[] {};
					format.setByteBuffer("", ByteBuffer.wrap(tmpdata));
				}
				LhbApplication.getInstance().getLiveEngine().sendReport(format + "");
			}
			// For AAC the source rate is doubled when the requested rate is higher, so a 22050 Hz
			// AAC track with 44100 required counts as a match below and halfRate stays false.
			if (requiredSampleRate > sampleRate) {
				sampleRate *= 2;
			}
		} else if ("audio/ffmpeg".equals(mime)) {
			if (format.toString().indexOf("ffmpeg-codecid") < 0) {
				if (location.indexOf("") > 0 || location.indexOf("") > 0) {
					format.setInteger("ffmpeg-codecid", 86017);
				} else {
					format.setInteger("ffmpeg-codecid", 86018);
				}
				LhbApplication.getInstance().getLiveEngine().sendReport("ffmpeg procssed: " + format);
			} else {
				try {
					LhbApplication.getInstance().getLiveEngine().sendReport("int ffmpeg-codecid: " + format.getInteger("ffmpeg-codecid"));
					LhbApplication.getInstance().getLiveEngine().sendReport("str ffmpeg-codecid: " + format.getString("ffmpeg-codecid"));
					LhbApplication.getInstance().getLiveEngine().sendReport("long ffmpeg-codecid: " + format.getLong("ffmpeg-codecid"));
				} catch (Exception e2) {
				}
			}
		}
		if (requiredSampleRate > 0 && sampleRate != requiredSampleRate) {
			// Example: 44100 required and a 22050 Hz non-AAC source gives halfRate, and run then
			// writes each mono sample twice or each stereo mix once per output short.
			if (sampleRate * 2 == requiredSampleRate) {
				halfRate = true;
			} else {
				// A local file with an unusable rate loses its local records, is queued for
				// instant download again if it is a favorite, and is retried from its playable
				// location by a recursive call.
				if (location.startsWith("/")) {// local file
					item.setDownloaded(false);
					if (LhbApplication.getInstance().getDatabaseInterface().queryFromFavorites(item.getTrackId()) != null) {
						LhbApplication.getInstance().getDatabaseInterface().removeFromFavorites(item);
						LhbApplication.getInstance().getDatabaseInterface().removeFromBuffer(item);
						LhbApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(item);
					} else {
						LhbApplication.getInstance().getDatabaseInterface().removeFromBuffer(item);
						item.setLocalUrl("");
					}
					return prepareMusic(item.getPlayableLocation(), item);
				}
				delegate.gotException("" + sampleRate + "" + item.getTitle());
				advanceNextItem4Play();
				return null;
			}
		}
		// Duration is in microseconds, so 245,000,000 becomes 245 seconds, stored in a short.
		durationInSecs = (short) (format.getLong(MediaFormat.KEY_DURATION) / 1000000);
		// With this grouping a null path is always queued, while an empty path is queued only for
		// tracks under 1200 seconds.
		if (path == null || path.length() == 0 && durationInSecs < 1200) { // 无本地路径时加入下载队列（空路径仅限20分钟以内）
			LhbApplication.getInstance().getDownloadInterface().addToDownloadQueue((short) 3, item);
		}
		ext.selectTrack(trackId);
		if (mediaCodec != null) {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}
		// The decoder is created only after every check has passed, so a rejected item leaves the
		// previous decoder in place.
		mediaCodec = MediaCodec.createDecoderByType(mime);
		mediaCodec.configure(format, null, null, 0);
		mediaCodec.start();
		codecInputBuffers = mediaCodec.getInputBuffers();
		codecOutputBuffers = mediaCodec.getOutputBuffers();
		workStat = STREAMING_STAT;
		if (informDelegateCache) {
			delegate.beginPlayItem(item);
		} else {
			informDelegateCache = true;
		}
		// The sync request is sent only after the decoder has started and the state has become
		// STREAMING_STAT.
		LhbApplication.getInstance().getLiveEngine().sendSyncMusicReq(item.getTrackId(), item.getTitle());
		return ext;
	}

	/**
	 * Reports the failing title, moves to the next item and returns null for the run loop to store
	 * as the extractor.
	 */
	private MediaExtractor onStreamError(PlayListItem item) {
		delegate.gotException("" + item.getTitle());
		advanceNextItem4Play();
		return null;
	}

	/**
	 * Looks for the location in this order: the item's own local URL, then a favorites or buffer
	 * record whose file exists, then the playable location. hasDownloaded is false only in the
	 * last case.
	 */
	public MediaExtractor startStreaming(PlayListItem item) {
		String musicURL = item.getLocalUrl();
		boolean hasDownloaded = true;
		try {
			if (musicURL == null || musicURL.length() <= 0) { // not cached in database before?
				int musicId = item.getTrackId();
				PlayListItem dbPli = LhbApplication.getInstance().getDatabaseInterface().queryFromFavorites(musicId);
				if (dbPli == null) {
					dbPli = LhbApplication.getInstance().getDatabaseInterface().queryFromBuffer(musicId);
				}
				if (dbPli != null && dbPli.isFileExists()) { // 从本地加载
					musicURL = dbPli.getLocalUrl();
					item.setLocalUrl(musicURL);
				} else {// 没有缓存过，从网络流化
					musicURL = item.getPlayableLocation();
					hasDownloaded = false;
				}
			}
			if (musicURL != null && musicURL.length() > 0) {
				return prepareMusic(musicURL, item);
			}
			LhbApplication.getInstance().getLiveEngine().sendReport("URL null, title=" + item.getTitle() + ",local=" + (hasDownloaded ? 1 : 0));
			return onStreamError(item);
		} catch (Exception e) {
			LhbApplication.getInstance().getLiveEngine().sendReport("stream erorr, " + musicURL);
			// A failure from a local source drops the buffer record and retries once from the
			// playable location; a second failure, or any failure of a remote source, goes to
			// onStreamError.
			if (hasDownloaded) { // 本地缓存出错，改用网络地址重试
				LhbApplication.getInstance().getDatabaseInterface().removeFromBuffer(item);
				item.setLocalUrl(null);
				MediaExtractor rx;
				try {
					rx = prepareMusic(item.getPlayableLocation(), item);
				} catch (Exception e2) {
					rx = onStreamError(item);
				}
				return rx;
			}
			return onStreamError(item);
		}
	}

	/**
	 * A prefetched nextItem is used once and cleared, so the delegate is asked again only when
	 * none was prefetched.
	 */
	private void advanceNextItem4Play() {
		if (nextItem == null) {
			currentItem = delegate.getNextItem4Streaming();
		} else {
			currentItem = nextItem;
			nextItem = null;
		}
	}

	@Override
	public void run() {
		// Audio priority keeps decoding ahead of the consumer that polls packets.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		final int DEFAULT_SHIPLEN = 512;
		// oBuffer only grows to fit the largest decoder output seen. The ship variables describe
		// the packet being filled across output buffers: shipIndex is the next write position and
		// shipLen the remaining room.
		short[] oBuffer = new short[0], shipBuffer = new short[DEFAULT_SHIPLEN];
		int leftLen, leftIndex, shipIndex = 0, shipLen = DEFAULT_SHIPLEN;
		int musicChannel = 2;
		boolean channelCheck = true;
		while (workStat > END_STAT) {
			try {
				// The old extractor is released before startStreaming replaces it, and continue
				// repeats this branch until prepareMusic moves the state past STARTING_STAT.
				if (workStat == STARTING_STAT) { // 准备加载歌曲
					Thread.sleep(8);
					if (null != currentItem) {
						if (mediaExtractor != null) { // the last song's extractor is done with
							mediaExtractor.release();
						}
						mediaExtractor = startStreaming(currentItem);
						continue;
					}
					delegate.gotException("没有更多的音乐了。");
					continue;
				}
				int queuedCount = pcmBufQueue.size();
				// States below STREAMING_STAT idle here; STREAMEND_STAT passes so the decoder
				// output can still be drained.
				if (queuedCount > pcmBufferLimit || STREAMING_STAT > workStat) {
					Thread.sleep(6); // 缓存已满
					continue;
				}
				if (queuedCount > pcmBufferMin) { // 有1/2的空间，不着急
					Thread.sleep(2);
				}
				if (STREAMING_STAT == workStat) { // 填充input缓存
					// The timeout of 0 means the loop just moves on to draining output when no
					// input buffer is free.
					int inputBufIndex = mediaCodec.dequeueInputBuffer(0);
					if (inputBufIndex >= 0) {
						ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex];
						int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
						long presentationTimeUs;
						if (sampleSize < 0) {
							presentationTimeUs = 0; // 该段歌曲数据读完了
							workStat = STREAMEND_STAT;
						} else {
							presentationTimeUs = mediaExtractor.getSampleTime();
							passedTimeUs = presentationTimeUs;
							// After 30,000,000 µs (30 s) the next item is requested once per
							// track, and if it has no local copy it is queued for download so it
							// can start from cache.
							if (nextItem == null && passedTimeUs > 30000000L) { // 下一条切换预申请
								nextItem = delegate.getNextItem4Streaming();
								if (nextItem != null) {
									String musicURL = nextItem.getLocalUrl();
									try {
										boolean hasDownloaded = true;
										if (musicURL == null || musicURL.length() <= 0) { // not cached in database before?
											int musicId = nextItem.getTrackId();
											PlayListItem dbPli = LhbApplication.getInstance().getDatabaseInterface().queryFromFavorites(musicId);
											if (dbPli == null) {
												dbPli = LhbApplication.getInstance().getDatabaseInterface().queryFromBuffer(musicId);
											}
											if (dbPli != null && dbPli.isFileExists()) { // 从本地加载
												musicURL = dbPli.getLocalUrl();
												nextItem.setLocalUrl(musicURL);
											} else {// 没有缓存过，加入下载队列
												hasDownloaded = false;
											}
										}
										if (!hasDownloaded) {
											LhbApplication.getInstance().getDownloadInterface().addToDownloadQueue((short) 3, nextItem);
										}
									} catch (Exception e2) {
										LhbApplication.getInstance().getLiveEngine().sendReport("nextItemErr: " + e2.toString());
									}
								}
							}
						}
						mediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sampleSize < 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						// The extractor is advanced only after a sample has been queued, so an
						// end-of-stream buffer does not advance it again.
						if (sampleSize > 0) {
							mediaExtractor.advance();
						}
					}
				}
				do { // 读取output缓存
					// Output is drained until INFO_TRY_AGAIN_LATER; each decoded buffer is copied
					// out and released right away so the codec can reuse it.
					int inputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 2);
					if (inputBufIndex >= 0) {
						ByteBuffer outputBuffer = codecOutputBuffers[inputBufIndex];
						// bufferInfo.size is in bytes, so 4096 bytes give 2048 shorts.
						leftLen = bufferInfo.size / 2;
						if (oBuffer.length < leftLen) {
							oBuffer = new short[leftLen];
						}
						outputBuffer.asShortBuffer().get(oBuffer, 0, leftLen);
						outputBuffer.clear();
						mediaCodec.releaseOutputBuffer(inputBufIndex, false);
						leftIndex = 0;
						// 源为单声道而输出为双声道时，检查数据是否实为单声道
						if (channelCheck) {
							// The check runs only while the output is stereo and the source is
							// mono, and only on a buffer whose first six shorts are not all 0 or
							// -1. If any of the first three left/right pairs differ, the data is
							// treated as mono; after a buffer that passes the first test, the
							// check is turned off.
							if (2 == musicChannel && 1 == oriChannel && 100 < oBuffer.length && ((oBuffer[0] != 0 && -1 != oBuffer[0]) || (oBuffer[1] != 0 && -1 != oBuffer[1]) || (oBuffer[2] != 0 && -1 != oBuffer[2])
									|| (oBuffer[3] != 0 && -1 != oBuffer[3]) || (oBuffer[4] != 0 && -1 != oBuffer[4]) || (oBuffer[5] != 0 && -1 != oBuffer[5]))) {
								if (oBuffer[0] != oBuffer[1] || oBuffer[2] != oBuffer[3] || oBuffer[4] != oBuffer[5]) {
									musicChannel = 1;
								}
								channelCheck = false;
							}
						}// 建立发送缓存
						int m, m1, n1, v1, v2, frameLen;
						// Four paths fill packets of 512 shorts. halfRate stereo mixes each pair
						// into one value written twice, halfRate mono writes each sample twice,
						// plain stereo mixes each pair into a single short, and plain mono copies
						// samples.
						if (halfRate) {
							if (musicChannel == 2) {
								while (leftLen > 0) {
									if (leftLen >= shipLen) {
										for (m = m1 = n1 = 0; m < shipLen;) {
											n1 = m1 + 1;
											v1 = (int) (oBuffer[leftIndex + m1] * volume);// Left
											v2 = (int) (oBuffer[leftIndex + n1] * volume);// Right
											if (v1 < 0 && v2 < 0) {// If both samples are negative
												// The mix adds both samples and subtracts their
												// scaled product, or adds it when both are negative.
												// Example: 16384 and 16384 give 32768 - 4096 =
												// 28672, while -16384 and -16384 give -28672; the
												// result is then clamped to the 16-bit range.
												v1 = v1 + v2 + (v1 * v2 >> 16);
											} else {
												v1 = v1 + v2 - (v1 * v2 >> 16);
											}
											if (v1 > 32767) {
												v1 = 32767;
											} else if (v1 < -0x8000) {
												v1 = -0x8000;
											}
											shipBuffer[shipIndex + m++] = (short) v1;
											shipBuffer[shipIndex + m++] = (short) v1;
											m1 = n1 + 1;
										}
										// A full packet is queued and a fresh array is allocated,
										// because the queue keeps a reference to the one it was
										// given.
										pcmBufQueue.add(shipBuffer);
										leftLen -= shipLen;
										leftIndex += shipLen;
										shipBuffer = new short[DEFAULT_SHIPLEN];
										shipIndex = 0;
										shipLen = DEFAULT_SHIPLEN;
									} else {
										for (m = m1 = n1 = 0; m < leftLen;) {
											n1 = m1 + 1;
											v1 = (int) (oBuffer[leftIndex + m1] * volume);// Left
											v2 = (int) (oBuffer[leftIndex + n1] * volume);// Right
											if (v1 < 0 && v2 < 0) {// If both samples are negative
												v1 = v1 + v2 + (v1 * v2 >> 16);
											} else {
												v1 = v1 + v2 - (v1 * v2 >> 16);
											}
											if (v1 > 32767) {
												v1 = 32767;
											} else if (v1 < -0x8000) {
												v1 = -0x8000;
											}
											shipBuffer[shipIndex + m++] = (short) v1;
											shipBuffer[shipIndex + m++] = (short) v1;
											m1 = n1 + 1;
										}
										// A partial fill stays in shipBuffer, and the next output
										// buffer continues at shipIndex with shipLen shorts of
										// room.
										shipIndex += leftLen;
										shipLen -= leftLen;
										leftLen = 0;
									}
								}
							} else {
								while (leftLen > 0) {
									// Each mono sample takes two output slots, so 512 shorts of
									// room hold 256 input samples.
									frameLen = shipLen / 2;
									if (leftLen >= frameLen) {
										for (m = 0; m < frameLen; m++) {
											v1 = (int) (oBuffer[leftIndex + m] * volume);// Left Right
											shipBuffer[shipIndex + m * 2] = (short) v1;
											shipBuffer[shipIndex + m * 2 + 1] = (short) v1;
										}
										pcmBufQueue.add(shipBuffer);
										leftLen -= frameLen;
										leftIndex += frameLen;
										shipBuffer = new short[DEFAULT_SHIPLEN];
										shipIndex = 0;
										shipLen = DEFAULT_SHIPLEN;
									} else {
										for (m = 0; m < leftLen; m++) {
											v1 = (int) (oBuffer[leftIndex + m] * volume);// Left Right
											shipBuffer[shipIndex + m * 2] = (short) v1;
											shipBuffer[shipIndex + m * 2 + 1] = (short) v1;
										}
										// leftLen is doubled because each input sample was written
										// twice.
										leftLen *= 2;
										shipIndex += leftLen;
										shipLen -= leftLen;
										leftLen = 0;
									}
								}
							}
						} else {
							if (musicChannel == 2) {
								while (leftLen > 0) {
									// Each stereo frame gives one output short, so a full
									// 512-short packet consumes 1024 input shorts.
									frameLen = leftLen / 2;
									if (frameLen >= shipLen) {
										for (m = m1 = n1 = 0; m < shipLen; m++) {
											n1 = m1 + 1;
											v1 = (int) (oBuffer[leftIndex + m1] * volume);// Left
											v2 = (int) (oBuffer[leftIndex + n1] * volume);// Right
											if (v1 < 0 && v2 < 0) {// If both samples are negative
												v1 = v1 + v2 + (v1 * v2 >> 16);
											} else {
												v1 = v1 + v2 - (v1 * v2 >> 16);
											}
											if (v1 > 32767) {
												v1 = 32767;
											} else if (v1 < -0x8000) {
												v1 = -0x8000;
											}
											shipBuffer[shipIndex + m] = (short) v1;
											m1 = n1 + 1;
										}
										pcmBufQueue.add(shipBuffer);
										leftLen -= shipLen * 2;
										leftIndex += shipLen * 2;
										shipBuffer = new short[DEFAULT_SHIPLEN];
										shipIndex = 0;
										shipLen = DEFAULT_SHIPLEN;
									} else {
										for (m = m1 = n1 = 0; m < frameLen; m++) {
											n1 = m1 + 1;
											v1 = (int) (oBuffer[leftIndex + m1] * volume);// Left
											v2 = (int) (oBuffer[leftIndex + n1] * volume);// Right
											if (v1 < 0 && v2 < 0) {// If both samples are negative
												v1 = v1 + v2 + (v1 * v2 >> 16);
											} else {
												v1 = v1 + v2 - (v1 * v2 >> 16);
											}
											if (v1 > 32767) {
												v1 = 32767;
											} else if (v1 < -0x8000) {
												v1 = -0x8000;
											}
											shipBuffer[shipIndex + m] = (short) v1;
											m1 = n1 + 1;
										}
										shipIndex += frameLen;
										shipLen -= frameLen;
										leftLen = 0;
									}
								}
							} else {
								while (leftLen > 0) {
									if (leftLen >= shipLen) {
										for (m = 0; m < shipLen; m++) {
											v1 = (int) (oBuffer[leftIndex + m] * volume);// Left Right
											shipBuffer[shipIndex + m] = (short) v1;
										}
										pcmBufQueue.add(shipBuffer);
										leftLen -= shipLen;
										leftIndex += shipLen;
										shipBuffer = new short[DEFAULT_SHIPLEN];
										shipIndex = 0;
										shipLen = DEFAULT_SHIPLEN;
									} else {
										for (m = 0; m < leftLen; m++) {
											v1 = (int) (oBuffer[leftIndex + m] * volume);// Left Right
											shipBuffer[shipIndex + m] = (short) v1;
										}
										shipIndex += leftLen;
										shipLen -= leftLen;
										leftLen = 0;
									}
								}
							}
						}// end if halfRate

						continue; // OK, continue the loop
					}
					if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						break; // 缓冲处理完了，结束读取循环
					}
					if (inputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						codecOutputBuffers = mediaCodec.getOutputBuffers();
						continue;
					}
					// A format change discards the partial packet, reloads the output channel
					// count and runs the mono check again.
					if (inputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						shipBuffer = new short[DEFAULT_SHIPLEN]; // reset by Format changed, maybe new music???
						shipIndex = 0;
						shipLen = DEFAULT_SHIPLEN;
						MediaFormat format = mediaCodec.getOutputFormat();
						musicChannel = format.getInteger("channel-count");
						channelCheck = true;
						continue;
					}
				} while (true);
				// Reached once the output drained after end of stream was queued. With a delegate
				// the thread moves to the next item; without one it goes idle in RUNNING_STAT.
				if (workStat == STREAMEND_STAT) {
					if (null != delegate) {
						advanceNextItem4Play();
						workStat = STARTING_STAT;
						// Example: for a 240 s track the delegate is told of a failure if
						// streaming stopped before 232 s, so an end at 200 s is reported and one
						// at 235 s is not.
						if (passedTimeUs / 1000000 < durationInSecs - 8) {
							delegate.gotException("音乐数据获取失败，转下一首");
						}
						continue;
					}
					workStat = RUNNING_STAT;
				}
			} catch (Exception e) {
				// Only errors during STREAMING_STAT skip to the next item and discard the partial
				// packet; errors in other states are dropped and the loop carries on.
				if (workStat == STREAMING_STAT && currentItem != null) {
					try {
						LhbApplication.getInstance().getLiveEngine().sendReport("err streaming, mId=" + currentItem.getTrackId());
					} catch (Exception e2) {
					}
					if (null != delegate) {
						advanceNextItem4Play();
						workStat = STARTING_STAT;
						shipBuffer = new short[DEFAULT_SHIPLEN]; // reset by Format changed, maybe new music???
						shipIndex = 0;
						shipLen = DEFAULT_SHIPLEN;
						delegate.gotException("出错了，转下一首");
						continue;
					}
					workStat = RUNNING_STAT;
				}
			}
		}
		// On exit the partial packet is queued with its unused tail still zero, and then the
		// decoder and extractor are released.
		if (shipIndex != 0) {
			pcmBufQueue.add(shipBuffer);
		}
		if (mediaCodec != null) {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}
		if (mediaExtractor != null) {
			mediaExtractor.release();
		}
	}

	/**
	 * STOP_STAT keeps the thread alive but makes it sleep at the buffer check without decoding.
	 */
	public void stopProvide() {
		savedStat = workStat;
		workStat = STOP_STAT;
	}

	/**
	 * Resuming is skipped when streaming is already in progress, such as after startAssetsMusic
	 * has set STREAMING_STAT.
	 */
	public void startProvide() {
		if (STREAMING_STAT != workStat) {
			workStat = savedStat;
		}
	}

	public PlayListItem getCurrentItem() {
		return currentItem;
	}
}
