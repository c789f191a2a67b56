/*
 * Captures the microphone, mixes it with background music and sound effects, plays the local mix
 * and encodes the outgoing mix to AAC for the live client. Two threads share the work:
 * MixerCopThread builds each 512-sample playback packet from the music and effect streamers,
 * writes it to the AudioTrack and passes a copy through bgQueue, while this thread's run reads 256
 * microphone samples, mixes them into that copy and queues the result on toSendQueue, which
 * MixerCopThread encodes and sends. While a line is set up, a peer's received audio is decoded
 * into two 16-slot rings, one mixed into playback and one into the outgoing stream, and the local
 * mix is encoded separately for the peer. start must be called first; the volatile workStat and
 * recordStat gate both loops, and cleanup ends them.
 */
package com.lanvaro.live.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import com.lanvaro.audio.LiveAudioStreamer;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.LiveClient;
import com.lanvaro.live.LiveConstants;
import com.lanvaro.util.LiveUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.SneakyThrows;

@SuppressLint("NewApi") @TargetApi(16)
public class LiveMixer extends Thread implements IAudioMixer {
	/**
	 * Sound types for playSound; any value above SOUND_TYPE_SCREAM plays the whistle and any value
	 * below SOUND_TYPE_LAUGH plays the clap.
	 */
	public static final byte SOUND_TYPE_LAUGH = 1;
	public static final byte SOUND_TYPE_CLAP = 2;
	public static final byte SOUND_TYPE_SCREAM = 3;
	public static final byte SOUND_TYPE_WHISTLE = 4;
	/**
	 * recordStat values; FAILED_RECORDING is set when the calibration read in run throws, after
	 * which startRecording only reports the failure.
	 */
	private static final byte NO_RECORDING = 0;
	private static final byte IS_RECORDING = 1;
	private static final byte FAILED_RECORDING = -1;
	/**
	 * workStat values are ordered: both loops run while above END_STAT, RUNNING_STAT is the paused
	 * state, and the public controls act only above RUNNING_STAT.
	 */
	private static final byte END_STAT = 0;
	private static final byte RUNNING_STAT = 1;
	private static final byte LOCAL_PLAYING_STAT = 2;
	private static final byte PLAYING_STAT = 3;
	
	private static final String MIC_FAILED_MSG = "录音设备检测失败";
	
	/**
	 * Shared all-zero packet, compared by identity to mean no content; nothing writes into it,
	 * since the mixer thread swaps it for a fresh array before adding the microphone.
	 */
	private final short[] silencePacket = new short[512]; 
	/**
	 * Playback packets handed from MixerCopThread to the mixer thread, which adds the microphone
	 * to them.
	 */
	private ConcurrentLinkedQueue<short[]> bgQueue = new ConcurrentLinkedQueue<short[]>(); 
	/**
	 * Finished 512-sample packets from the mixer thread, encoded and sent by MixerCopThread.
	 */
	private ConcurrentLinkedQueue<short[]> toSendQueue = new ConcurrentLinkedQueue<short[]>();
	private LiveAudioStreamer bgMusic, soundEff;
	private AudioRecord audioRecord;
	/**
	 * Latest microphone level from 0 to 9, computed in run.
	 */
	private int micVolume;
	private AudioTrack audioTrack;
	private MediaCodec encoder;
	private ByteBuffer[] inputBufs, outputBufs;
	private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	/**
	 * Receives one encoded frame; larger frames are dropped with a report.
	 */
	private byte[] outBuf = new byte[768];
	private LiveClient liveClient;
	/**
	 * Written by the control methods and read by both worker threads.
	 */
	private volatile byte workStat, recordStat;
	private NoiseSuppressor ns;
	private AcousticEchoCanceler aec;
	
	/**
	 * Gain applied to each microphone sample before mixing: 1 on one model family, 2 otherwise.
	 */
	private int voiceMulti;
	
	private MediaCodec lineEncoder, lineDecoder;
	private ByteBuffer[] lineEncInBufs, lineEncOutBufs, lineInputBufs, lineOutputBufs;
	private MediaCodec.BufferInfo lineEncBufInfo, lineBufferInfo;
	private byte[] lineEncOutBuf;
	/**
	 * END_STAT when no line codecs exist, RUNNING_STAT between setupLine and endLine.
	 */
	private byte lineState;
	
	/**
	 * Two rings filled at the same put index by processPeerVoice; the mixer thread reads the send
	 * ring at sendGet and MixerCopThread reads the play ring at playGet, each nulling the slot it
	 * takes.
	 */
	private short[][] peerVoiceQ4Play, peerVoiceQ4Send;
	private int peerVoiceQLimit;
	private int sendGet, playGet, peerVoiceQPut;
	
	/**
	 * Channel mask of the line decoder output, only used to report stereo output.
	 */
	private int lineDecCh;
	
	@SneakyThrows
	public void setupLine(byte peerType) {
		// Does nothing while a line is already up. The encoder takes 44.1 kHz mono at 32 kbit/s,
		// using AAC-LC for one client type and AAC-ELD otherwise; the decoder is given a csd-0
		// built for the peer's type.
		if(lineState == END_STAT) {
			MediaFormat mf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
			if(LiveUtil.getClientType() == LiveConstants.CLIENT_TYPE_ANDROID_ELDNOT512) mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			else mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
			mf.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
			lineEncoder = MediaCodec.createByCodecName("OMX.google.aac.encoder");
			lineEncoder.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			lineEncoder.start();
			lineEncBufInfo = new MediaCodec.BufferInfo();
			lineEncInBufs = lineEncoder.getInputBuffers();
			lineEncOutBufs = lineEncoder.getOutputBuffers();
			lineEncOutBuf = new byte[768];
			
			mf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
			mf.setByteBuffer("csd-0", ByteBuffer.wrap(LiveUtil.buildELDCsd0(peerType)));
			lineDecoder = MediaCodec.createByCodecName("OMX.google.aac.decoder");
			lineDecoder.configure(mf, null, null, 0);
			lineDecoder.start();
			lineInputBufs = lineDecoder.getInputBuffers();
			lineOutputBufs = lineDecoder.getOutputBuffers();
			lineBufferInfo = new MediaCodec.BufferInfo();
			
			// The rings start empty with all three indexes at 0, so reads return null until
			// processPeerVoice fills a slot.
			peerVoiceQLimit = 16;
			sendGet = playGet = peerVoiceQPut = 0;
			peerVoiceQ4Play = new short[peerVoiceQLimit][];
			peerVoiceQ4Send = new short[peerVoiceQLimit][];
			lineState = RUNNING_STAT;
		}
	}
	
	public void endLine() {
		// The line is marked ended before the codecs are released, so the worker loops stop taking
		// the line branch.
		if(lineState > END_STAT) {
			lineState = END_STAT;
			lineEncoder.stop();
			lineEncoder.release();
			lineEncoder = null;
			lineDecoder.stop();
			lineDecoder.release();
			lineDecoder = null;
			lineBufferInfo = null;
			lineEncBufInfo = null;
			peerVoiceQ4Play = peerVoiceQ4Send = null;
		}
	}

// AMixer接口方法
	@Override
	public void playBgMusic() {
		// Acts only when started and not paused; the playing state is reported only if recording
		// is not already keeping the live in that state.
		if(RUNNING_STAT < workStat) {
			workStat = PLAYING_STAT;
			bgMusic.startProvide();
			if(audioTrack != null) audioTrack.play();
			if(recordStat <= NO_RECORDING) liveClient.sendLiveState(ILiveDelegate.LIVE_STATE_PLAYING);
		}
	}

	@Override
	public void stopBgMusic() {
		// Falls back to LOCAL_PLAYING_STAT, where effects still play locally; pause is reported
		// only if the microphone is not recording.
		if(RUNNING_STAT < workStat) {
			workStat = LOCAL_PLAYING_STAT;
			bgMusic.stopProvide();
			if(recordStat <= NO_RECORDING) liveClient.sendLiveState(ILiveDelegate.LIVE_STATE_PAUSE);
		}
	}

	@Override
	public void setBgMusicVolume(double bgMusicVolume) {
		bgMusic.setVolume(bgMusicVolume);
	}

	@Override
	public double getBgMusicVolume() {
		return bgMusic.getVolume();
	}

	@Override
	public int getMICVolume() {
		return micVolume;
	}

	@Override
	public boolean isReocrding() {
		return IS_RECORDING == recordStat;
	}

	@Override
	public boolean isPlaying() {
		return PLAYING_STAT == workStat;
	}

	@Override
	public void startRecording() {
		// A microphone that failed calibration in run is reported instead of started; otherwise
		// recording starts only when idle and the mixer is not paused.
		if(FAILED_RECORDING == recordStat) liveClient.gotEception(MIC_FAILED_MSG);
		else if(NO_RECORDING == recordStat && RUNNING_STAT < workStat) {
			audioRecord.startRecording();
			recordStat = IS_RECORDING;
			// Music already keeps the live playing, so the state is sent only when music is not
			// playing.
			if(PLAYING_STAT != workStat) liveClient.sendLiveState(ILiveDelegate.LIVE_STATE_PLAYING);
		}
	}

	@Override
	public void stopRecording() {
		if(IS_RECORDING == recordStat && RUNNING_STAT < workStat) {
			audioRecord.stop();
			recordStat = NO_RECORDING;
			if(PLAYING_STAT != workStat) liveClient.sendLiveState(ILiveDelegate.LIVE_STATE_PAUSE);
		}
	}

	/**
	 * Stops music and recording, halts the speaker and drops to RUNNING_STAT, where MixerCopThread
	 * only encodes what is queued and the mixer thread forwards nothing.
	 */
	public void pauseLive() {
		if(RUNNING_STAT < workStat) {
			stopBgMusic();
			stopRecording();
			audioTrack.stop();
			workStat = RUNNING_STAT;
		}
	}

	/**
	 * Restarts the speaker from any started state and returns to local playback; music and
	 * recording stay off until requested.
	 */
	public void resumeLive() {
		if(workStat > END_STAT) {
			audioTrack.play();
			workStat = LOCAL_PLAYING_STAT;
		}
	}

	/**
	 * Setting END_STAT lets both loops exit, after which they release the recorder, track and
	 * encoder themselves.
	 */
	public void cleanup() {
		endLine();
		workStat = END_STAT;
		soundEff.cleanup();
	}

	@Override
	public int playSound(byte soundType) {
		int stat;
		// Effects are accepted only while music plays or the microphone records, otherwise -10 is
		// returned. For example, type 3 picks scream.mp3, type 4 or any larger value whistle.mp3,
		// type 1 laugh.mp3 and any other value clap.mp3.
		if(PLAYING_STAT == workStat || IS_RECORDING == recordStat) {
			String url = "sound/";
			if(SOUND_TYPE_CLAP < soundType) url += ((SOUND_TYPE_SCREAM == soundType) ? "scream.mp3" : "whistle.mp3");
			else if(SOUND_TYPE_LAUGH == soundType) url += "laugh.mp3";
			else url += "clap.mp3";
			stat = soundEff.startAssetsMusic(url);
		} else stat = -10;
		return stat;
	}

	// start为resume的前提
	public int start(LiveAudioStreamer aStreamer, LiveClient liveClient) {
		this.liveClient = liveClient;
		// 0 means noise suppression and echo cancelling are both active, and 1 means one is
		// missing but the mixer still starts. -1 or -2 means the recorder could not be sized, and
		// nothing else is set up; -3 means the encoder could not be set up, and the recorder is
		// released again.
		int ret = initRecorder();
		if(ret >= 0) {
			bgMusic = aStreamer;
			// Music packets must match the 44.1 kHz rate of the track and encoders.
			aStreamer.setRequiredSampleRate(44100);
			soundEff = new LiveAudioStreamer();
			soundEff.init(null, 1.0);
			
			// Main broadcast encoder: 44.1 kHz mono AAC-LC at 48 kbit/s.
			MediaFormat mf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
			mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);// aac-lc
			mf.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
			try {
				encoder = MediaCodec.createByCodecName("OMX.google.aac.encoder");
				encoder.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				encoder.start();
			} catch (Exception e) {
				liveClient.sendReport("init encoder failed: " + e.toString());
				if(encoder != null) {
					encoder.release();
					encoder = null;
				}
				releaseRecorder();
				return -3;
			}
			inputBufs = encoder.getInputBuffers();
			outputBufs = encoder.getOutputBuffers();
			
			// The local playback state is set before the thread starts so its loops see a running
			// mixer.
			workStat = LOCAL_PLAYING_STAT;
			
			super.setName("AMixer");
			// Launches run on this thread; the start overload itself only prepares the devices.
			super.start();
		}
		return ret;
	}
	
	private int initRecorder() {
		int retval;
		// The microphone runs at 22050 Hz, half the 44100 Hz output rate; run doubles each sample
		// to match.
		int recBufferSize = AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if(recBufferSize == AudioRecord.ERROR_BAD_VALUE) retval = -1;
		else if(recBufferSize == AudioRecord.ERROR) retval = -2;
		else {
			// The recorder buffer is raised to at least 20480 bytes.
			if(recBufferSize < 1024*20) recBufferSize = 1024*20;
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufferSize);
			boolean noNS = true;
			// Noise suppression counts as missing when unavailable, when create returns null, or
			// when it is not both enabled and under this session's control; echo cancelling is
			// checked the same way.
			if(NoiseSuppressor.isAvailable()) {
				ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
				if(ns != null) {
					ns.setEnabled(true);
					noNS = !(ns.getEnabled() && ns.hasControl());
				}
			}
			boolean noAEC = true;
			if(AcousticEchoCanceler.isAvailable()) {
				aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
				if(aec != null) {
					aec.setEnabled(true);
					noAEC = !(aec.getEnabled() && aec.hasControl());
				}
			}
			String theModel = Build.MODEL;
			voiceMulti = theModel.startsWith("Coolpad") ? 1 : 2;
			if(noNS || noAEC) {
				if (noNS && noAEC) liveClient.sendReport("noNS and noAEC, " + theModel);
				else if(noNS) liveClient.sendReport("noNS, " + theModel);
				else liveClient.sendReport("noAEC, " + theModel);
				retval = 1;
			} else retval = 0;
		}
		return retval;
	}
	
	/**
	 * Encodes one local packet for the peer: 512 samples are queued as 1024 bytes with a 2 µs
	 * wait, then every ready output frame is drained until the codec reports try-again, each sent
	 * through the line manager. If no input buffer is free the packet is skipped and reported, but
	 * draining still runs.
	 */
	private void send2Peer(short[] pcms) throws Exception {
		int codecIndex, outSize;
		ByteBuffer buf;
		boolean hasMoreDec = true;
		codecIndex = lineEncoder.dequeueInputBuffer(2);
		if(codecIndex >= 0) {
			buf = lineEncInBufs[codecIndex];
			buf.asShortBuffer().put(pcms);
			buf.clear();
			lineEncoder.queueInputBuffer(codecIndex, 0, 1024, 0, 0);
		} else liveClient.sendReport("lineEncoder busy!");
		while(hasMoreDec) {
			codecIndex = lineEncoder.dequeueOutputBuffer(lineEncBufInfo, 2);
			if(codecIndex >= 0) {
				buf = lineEncOutBufs[codecIndex];
				outSize = lineEncBufInfo.size;
				// Frames larger than the 768-byte buffer are released unsent and reported.
				if(lineEncOutBuf.length >= outSize) {
					buf.get(lineEncOutBuf, 0, outSize);
					buf.clear();
					lineEncoder.releaseOutputBuffer(codecIndex, false);
					liveClient.getLineMgr().sendP2PAudio(lineEncOutBuf, outSize);
				} else {
					lineEncoder.releaseOutputBuffer(codecIndex, false);
					liveClient.sendReport("line encode outSize=" + outSize);
				}
			} else if(codecIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// The codec can replace its output buffer array, so the cached one is refreshed.
				lineEncOutBufs = lineEncoder.getOutputBuffers();
			} else if(codecIndex == MediaCodec.INFO_TRY_AGAIN_LATER) hasMoreDec = false;
		}
	}
	
	/**
	 * Decodes at most one received packet per call and pushes every decoded frame into both rings
	 * at the shared put index; when nothing arrived, the silence packet is pushed instead so the
	 * rings still advance once per call.
	 */
	private void processPeerVoice() {
		byte[] eldData = liveClient.getLineMgr().consumeAudio();
		if(eldData != null) {
			int codecIndex, outSize;
			ByteBuffer buf;
			boolean hasMoreDec = true;
			codecIndex = lineDecoder.dequeueInputBuffer(0);
			if(codecIndex >= 0) {
				buf = lineInputBufs[codecIndex];
				outSize = eldData.length;
				buf.put(eldData, 0, outSize);
				buf.clear();
				lineDecoder.queueInputBuffer(codecIndex, 0, outSize, 0, 0);
			} else liveClient.sendReport("lineDecoder busy");
			while(hasMoreDec) {
				codecIndex = lineDecoder.dequeueOutputBuffer(lineBufferInfo, 2);
				if(codecIndex >= 0) {
					buf = lineOutputBufs[codecIndex];
					
					// size is in bytes, so a frame holds size/2 16-bit samples; a new array is
					// made for each frame because both rings keep it.
					outSize = lineBufferInfo.size / 2;
					short[] readBuffer = new short[outSize];
					buf.asShortBuffer().get(readBuffer, 0, outSize);
					buf.clear();
					lineDecoder.releaseOutputBuffer(codecIndex, false);
					if(AudioFormat.CHANNEL_OUT_STEREO == lineDecCh) liveClient.sendReport("ELD deocde stereo!!");
					peerVoiceQ4Send[peerVoiceQPut] = peerVoiceQ4Play[peerVoiceQPut] = readBuffer;
					// The put index wraps to 0 after slot 15 without checking the read indexes.
					if(++peerVoiceQPut >= peerVoiceQLimit) peerVoiceQPut = 0;
				} else if(codecIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					lineOutputBufs = lineDecoder.getOutputBuffers();
				} else if(codecIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					lineDecCh = lineDecoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				} else if(codecIndex == MediaCodec.INFO_TRY_AGAIN_LATER) hasMoreDec = false;
			}
		} else {
			peerVoiceQ4Send[peerVoiceQPut] = peerVoiceQ4Play[peerVoiceQPut] = silencePacket;
			if(++peerVoiceQPut >= peerVoiceQLimit) peerVoiceQPut = 0;
		}
	}
	
	@Override
	public void run() {
		// This thread's blocking microphone reads pace the outgoing stream.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		String theModel = Build.MODEL;
		// Two device models get a larger minimum track buffer, 12 KB and 16 KB.
		if(theModel.startsWith("HUAWEI C8813")) {
			if(trackBufferSize < 1024*12) trackBufferSize = 1024*12;
		} else if(theModel.startsWith("Coolpad 5218") && trackBufferSize < 1024*16) trackBufferSize = 1024*16;
		try {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
			// Waits up to one second, ten 100 ms sleeps, for the track to initialize before
			// playing.
			for(int i = 0; i < 10 && audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED; i++) Thread.sleep(100);
			audioTrack.play();
		} catch (Exception e) {
			// MixerCopThread is not running yet, so the encoder and recorder are released here and
			// the mixer ends.
			workStat = END_STAT;
			if(audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
			encoder.stop();
			encoder.release();
			encoder = null;
			releaseRecorder();
			liveClient.gotEception("播放设备初始化失败。");
			return;
		}
		
		// MixerCopThread starts only after the track plays, since it writes every packet to it.
		MixerCopThread t = new MixerCopThread();
		t.setName("mixerCop");
		t.start();
// 预判噪音
		final int PACKET_ARRAY_SIZE = 512;
		// Each microphone read takes 256 samples at 22050 Hz, which doubled gives one 512-sample
		// packet at 44100 Hz.
		final int SIZE_RED = (PACKET_ARRAY_SIZE >> 1);
		final short[] mics = new short[SIZE_RED];
		final int AVERAGE_AMPLITUDE_UNITY = 256*30000;// 音量分母的上限
		int average_amplitude = 1000*256;
		int volumeQuotiet = 0;
		int speakVolume;
		int heiVoice = 0;
		int lowVoice = 0;
		int volCount = 0;
		boolean hasAdjusted = false;
		boolean needAdjust = true;
		try {
			// Calibration: the sum of absolute values over one 256-sample read becomes the noise
			// floor average_amplitude.
			audioRecord.startRecording();
			int readResult = audioRecord.read(mics, 0, SIZE_RED);
			average_amplitude = 0;
			if(readResult > 0) {
				for(int i = 0; i < SIZE_RED; i++) average_amplitude += (mics[i] >= 0) ? mics[i] : -mics[i];
			}
			audioRecord.stop();
		} catch (Exception e) {
			recordStat = FAILED_RECORDING;
			liveClient.gotEception(MIC_FAILED_MSG);
		}
		// A zero reading falls back to 80*256 = 20480, and the level divisor starts at ten times
		// the floor, e.g. 204800, so a block summing to 1,000,000 rates level 4.
		if(average_amplitude <= 0) average_amplitude = 80*256;
		volumeQuotiet = average_amplitude * 10;
		
// 混音
		while(workStat > END_STAT) {
			try {
				// Takes the next playback packet, or null when MixerCopThread has produced none
				// yet.
				short[] pcms = bgQueue.poll();
				if(IS_RECORDING == recordStat) {
					int readResult = audioRecord.read(mics, 0, SIZE_RED);
					if(readResult > 0) {
						int int_amplitude = 0;
						// A short read is padded with zeros so the loop below still covers 256
						// samples.
						if(readResult < SIZE_RED) {
							for(int i = readResult; i < SIZE_RED; i++) mics[i] = 0;
							liveClient.sendReport("audioRecord read size<512: " + readResult);
						}
						// The microphone needs a writable packet, so silence and missing packets
						// are replaced with a fresh zeroed one.
						if(pcms == null || pcms == silencePacket) pcms = new short[PACKET_ARRAY_SIZE];
						// Each microphone sample, scaled by voiceMulti, is mixed into two adjacent
						// output samples, upsampling 22050 Hz to 44100 Hz. Same-sign values
						// combine as their sum pulled toward zero by their product shifted right
						// 16 bits, then clamped, e.g. 16000 and 16000 give 32000 - 3906 = 28094.
						for(int m = 0, j = 0, microphone, playing, mixd; m < SIZE_RED; m++) {
							int_amplitude += (mics[m] >= 0) ? mics[m] : -mics[m];
							microphone = mics[m] * voiceMulti;
							playing = pcms[j];
							if(microphone < 0 && playing < 0) mixd = microphone + playing +(microphone*playing>>16);
							else mixd = microphone + playing -(microphone*playing>>16);
							if(mixd > 32767) mixd = 32767;
							else if(mixd < -32768) mixd = -32768;
							pcms[j++] = (short)mixd;
							
							playing = pcms[j];
							if(microphone < 0 && playing < 0) mixd = microphone + playing +(microphone*playing>>16);
							else mixd = microphone + playing -(microphone*playing>>16);
							if(mixd > 32767) mixd = 32767;
							else if(mixd < -32768) mixd = -32768;
							pcms[j++] = (short)mixd;
						}
						if(int_amplitude <= average_amplitude) micVolume = 0;// 作为噪音处理
						else {
							speakVolume = int_amplitude / volumeQuotiet;
							if(9 < speakVolume) speakVolume = 9;// 音量最高为9
							micVolume = speakVolume;
							// Auto-ranging: every 37 nonzero levels, if more than 26 were above 6
							// the divisor grows by one floor while under 256*30000; else if more
							// than 30 were 3 or less and the divisor exceeds two floors it shrinks
							// by one. The second such change turns adjusting off for good.
							if(needAdjust && micVolume > 0) {
								if(6 < micVolume) heiVoice++;
								else if(3 >= micVolume) lowVoice++;
								volCount++;
								if(volCount > 36) {
									volCount = 0;
									int loudCount = heiVoice, quietCount = lowVoice;
									heiVoice = lowVoice = 0;
									if(26 < loudCount) {
										if(hasAdjusted) needAdjust = false;
										else hasAdjusted = true;
										if(volumeQuotiet < AVERAGE_AMPLITUDE_UNITY) volumeQuotiet += average_amplitude;
									} else if(30 < quietCount && volumeQuotiet > average_amplitude*2) {
										if(hasAdjusted) needAdjust = false;
										else hasAdjusted = true;
										volumeQuotiet -= average_amplitude;
									}
								}
							}
						}
					} else {
						micVolume = 0;
						// Sleeps unless a packet is waiting while a line is up.
						if(lineState == END_STAT || pcms == null) Thread.sleep(3);
					}
				} else if(lineState == END_STAT || pcms == null) Thread.sleep(5);
				
				// Packets go out only while music plays or the microphone records.
				if(pcms != null && (PLAYING_STAT == workStat || IS_RECORDING == recordStat)) {
					if(lineState > END_STAT) {
						// One peer packet is decoded, and the local mix without the peer is sent
						// to the peer before the peer's voice is mixed into the broadcast copy.
						processPeerVoice();
						send2Peer(pcms);
						short[] peerPcms = peerVoiceQ4Send[sendGet];
						peerVoiceQ4Send[sendGet] = null;
						if(++sendGet >= peerVoiceQLimit) sendGet = 0;
						// A fresh array is built so neither pcms nor the ring's frame, which the
						// play ring also holds, is changed; silence needs no mixing.
						if(peerPcms != null && peerPcms != silencePacket) {
							short[] mixedPcms = new short[PACKET_ARRAY_SIZE];
							if(pcms == silencePacket) System.arraycopy(peerPcms, 0, mixedPcms, 0, PACKET_ARRAY_SIZE);
							else {
								for(int j = 0, playing, microphone, mixd; j < PACKET_ARRAY_SIZE; j++) {
									playing = peerPcms[j];
									microphone = pcms[j];
									if(playing < 0 && microphone < 0) mixd = playing + microphone +(playing*microphone>>16);
									else mixd = playing + microphone -(playing*microphone>>16);
									if(mixd > 32767) mixd = 32767;
									else if(mixd < -32768) mixd = -32768;
									mixedPcms[j] = (short)mixd;
								}
							}
							toSendQueue.add(mixedPcms);
						} else toSendQueue.add(pcms);
					} else toSendQueue.add(pcms);
				}
			} catch (Exception e) {
				// A failed iteration is reported with its first two stack frames and the loop
				// continues.
				try {
					StringBuilder sf = new StringBuilder(1024);
					sf.append(e.toString()).append(" | ");
					StackTraceElement [] stes = e.getStackTrace();
					for (int i = 0; i < stes.length; i++) {
						if (i >= 2) {
							break;
						}
						sf.append(stes[i]).append(" | ");
					}
					liveClient.sendReport("AMixer: " + sf.toString());
				} catch (Exception e2) {
					liveClient.sendReport("AMixer1: " + e2.toString());
				}
			}
		}
		
// 释放设备
		// A recorder that failed calibration is not stopped, only released.
		if(recordStat >= NO_RECORDING) audioRecord.stop();
		releaseRecorder();
	}

	/**
	 * Releases the effects and the recorder, nulling each so a repeat call skips them.
	 */
	private void releaseRecorder() {
		if(ns != null) {
			ns.release();
			ns = null;
		}
		if(aec != null) {
			aec.release();
			aec = null;
		}
		if(audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	/**
	 * Runs the playback side, and owns the encoder once started.
	 */
	private class MixerCopThread extends Thread {
		/**
		 * Encodes at most one queued packet per call without waiting: a packet is taken from the
		 * queue only when an input buffer is free, and at most one output frame is collected and
		 * sent to the live client.
		 */
		public void procAudioData(final ConcurrentLinkedQueue<short[]> pcmQueue) {
			if(!pcmQueue.isEmpty()) {
				int codecIndex = encoder.dequeueInputBuffer(0);
				ByteBuffer buf;
				if(codecIndex >= 0) {
					buf = inputBufs[codecIndex];
					buf.asShortBuffer().put(pcmQueue.poll());
					buf.clear();
					encoder.queueInputBuffer(codecIndex, 0, 1024, 0, 0);
				}
				
				codecIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
				if(codecIndex >= 0) {
					buf = outputBufs[codecIndex];
					int outSize = bufferInfo.size;
					if(outBuf.length >= outSize) {
						buf.get(outBuf, 0, outSize);
						buf.clear();
						encoder.releaseOutputBuffer(codecIndex, false);
						liveClient.sendAudio(outBuf, outSize);
					} else {
						encoder.releaseOutputBuffer(codecIndex, false);
						liveClient.sendReport("encode outSize=" + outSize);
					}
				} else if (codecIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) outputBufs = encoder.getOutputBuffers();
			}
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
			short[] pcms, sEff, playedCnt;
			short[] workData = null;// 避免反复申请域空间
			short[] peerPcms;
			final int PACKET_ARRAY_SIZE = 512;
			while(workStat > END_STAT) {
				try {
					procAudioData(toSendQueue);
					// While paused only encoding runs; otherwise each pass builds a playback
					// packet from music, taken only in PLAYING_STAT, and then effects.
					if(LOCAL_PLAYING_STAT <= workStat) {
						if(PLAYING_STAT == workStat) {
							pcms = bgMusic.getPacket();
							if(null == pcms) pcms = silencePacket;
						} else pcms = silencePacket;
						sEff = soundEff.getPacket();
						if(null != sEff) {
							// Effects alone replace silence; otherwise they are mixed into the
							// music packet in place with the same clamp.
							if(pcms == silencePacket) pcms = sEff;
							else {
								for(int i = 0, playing, microphone, mixd; i < PACKET_ARRAY_SIZE; i++) {
									playing = sEff[i];
									microphone = pcms[i];
									if(playing < 0 && microphone < 0) mixd = playing + microphone +(playing*microphone>>16);
									else mixd = playing + microphone -(playing*microphone>>16);
									if(mixd > 32767) mixd = 32767;
									else if(mixd < -32768) mixd = -32768;
									pcms[i] = (short)mixd;
								}
							}
						}
						// The mixer thread writes the microphone into queued packets in place, so
						// a clone keeps it out of the packet played below; silence passes as is
						// because the mixer swaps it for a new array.
						if(PLAYING_STAT == workStat || IS_RECORDING == recordStat) bgQueue.add(pcms == silencePacket ? pcms : pcms.clone());
						// Peer voice is added to playback only, through the reused workData
						// buffer.
						if(lineState > END_STAT) {
							peerPcms = peerVoiceQ4Play[playGet];
							peerVoiceQ4Play[playGet] = null;
							if(++playGet >= peerVoiceQLimit) playGet = 0;
							if(peerPcms != null && peerPcms != silencePacket) {
								if(pcms != silencePacket) {
									if(workData == null) workData = new short[PACKET_ARRAY_SIZE];
									for(int i = 0, playing, microphone, mixd; i < PACKET_ARRAY_SIZE; i++) {
										playing = peerPcms[i];
										microphone = pcms[i];
										if(playing < 0 && microphone < 0) mixd = playing + microphone +(playing*microphone>>16);
										else mixd = playing + microphone -(playing*microphone>>16);
										if(mixd > 32767) mixd = 32767;
										else if(mixd < -32768) mixd = -32768;
										workData[i] = (short)mixd;
									}
									playedCnt = workData;
								} else playedCnt = peerPcms;
							} else playedCnt = pcms;
						} else playedCnt = pcms;
						// Writes 512 samples; this write to the streaming track sets this loop's
						// pace.
						audioTrack.write(playedCnt, 0, PACKET_ARRAY_SIZE);
					}
				} catch (Exception e) {
					try {
						StringBuilder sf = new StringBuilder(1024);
						sf.append(e.toString()).append(" | ");
						StackTraceElement [] stes = e.getStackTrace();
						for (int i = 0; i < stes.length; i++) {
							if (i >= 2) {
								break;
							}
							sf.append(stes[i]).append(" | ");
						}
						liveClient.sendReport("MixerCop: " + sf.toString());
					} catch (Exception e2) {
						liveClient.sendReport("MixerCop1: " + e2.toString());
					}
				}
			}
			// After the loop the track is released, then remaining packets are encoded with 8 ms
			// pauses before the encoder is released.
			if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			while(!toSendQueue.isEmpty()) {
				try {
					procAudioData(toSendQueue);
					Thread.sleep(8);
				} catch (Exception e) {}
			}
			encoder.stop();
			encoder.release();
			encoder = null;
		}
	}
}
