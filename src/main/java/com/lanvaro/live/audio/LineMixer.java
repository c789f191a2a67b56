/*
 * Captures mono 16-bit microphone audio at 44100 Hz, encodes it to AAC and hands each encoded
 * frame to the line manager for peer-to-peer sending. An inner thread pulls received AAC frames
 * from the same manager, decodes them and plays them through an AudioTrack. start sets up the
 * recorder, effects and encoder and then starts this thread; its run starts the decode thread.
 * Both loops key off the volatile workStat: run sets it to playing, startRecording and
 * stopRecording toggle playing and recording, and cleanup sets the end state so both loops exit
 * and release what they own. The capture loop also turns each 512-sample block's summed magnitude
 * into a 0 to 9 level for getMICVolume.
 */
package com.lanvaro.live.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.LineMgr;
import com.lanvaro.live.LiveClient;
import com.lanvaro.live.LiveConstants;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.util.LiveUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 麦克风线路混音
 */
@SuppressLint("NewApi")
public class LineMixer extends Thread implements IAudioMixer {
    /**
     * Passed to the client's exception hook when the silent noise-sampling read at the start of
     * run throws.
     */
    private static final String MIC_FAILED_MSG = "录音设备检测失败";
    private static final byte PAUSE_STAT = 1;
    private static final byte PLAYING_STAT = 2;
    private static final byte RECORDING_STAT = 3;
    /**
     * Both loops run while workStat is above END_STAT (0). The decode loop works at PLAYING_STAT
     * (2) or above, and the capture loop reads only at RECORDING_STAT (3). At PAUSE_STAT (1) both
     * loops stay alive, but neither records nor decodes.
     */
    private static final byte END_STAT = 0;

    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;
    /**
     * Created by initRecorder and read by the capture loop. It is released by releaseRecorder,
     * either on a failed start or when run ends.
     */
    private AudioRecord audioRecord;
    /**
     * Created by the decode thread when the first decoded output arrives, recreated on a decoder
     * format change, and released when that thread exits.
     */
    private AudioTrack audioTrack;
    /**
     * Created in start. Input is fed and output is drained only by the capture loop, which stops
     * and releases it when workStat reaches END_STAT.
     */
    private MediaCodec encoder;
    private LiveClient liveClient;

    /**
     * Set by initRecorder to 2, or to 1 when Build.MODEL starts with the prefix tested there.
     */
    private int voiceMulti;
    /**
     * Written by the capture loop. It is 0 for a failed read or for a block no louder than the
     * measured noise; otherwise it is 1 to 9.
     */
    private int micVolume;
    /**
     * Volatile because callers of startRecording, stopRecording and cleanup write it while both
     * loops read it on their own threads.
     */
    private volatile byte workStat;

    /**
     * Buffer arrays from the index-based MediaCodec API. outputBufs is fetched again whenever the
     * encoder reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBufs, outputBufs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Reusable copy target for one encoded frame. A frame longer than 768 bytes is released
     * without being sent, and its size is reported.
     */
    private byte[] outBuf = new byte[768];

    /**
     * Returns 0 on success, -1 or -2 from initRecorder, -3 when client type is 4 and there is
     * no current DJ, or -4 when the encoder cannot be set up. Both threads start only on success.
     */
    public int start(LiveClient c) {
        // Stored first because initRecorder's callers, run and the decode thread all reach the
        // client through this field.
        this.liveClient = c;
        int ret = initRecorder();
        if (ret >= 0) {
            // ELD is the default. Only a client of type ANDROID_ELDNOT512 checks the current DJ,
            // and it switches to AAC-LC when that DJ is on iOS.
            boolean isELD = true;
            //如果这台设备是接收端，这里要检测主播端的设备类型
            if (LiveUtil.getClientType() == LiveConstants.CLIENT_TYPE_ANDROID_ELDNOT512) {
                LiveUser dj = c.getCurrentDJ();
                if (dj == null) {
                    releaseRecorder();
                    return -3;
                }
                if (LiveConstants.CLIENT_TYPE_IOS == dj.getClientType()) {
                    isELD = false;
                }
            }
            // Mono 44100 Hz AAC at 32000 bit/s. The profile is chosen above.
            MediaFormat mf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    44100, 1);
            mf.setInteger(MediaFormat.KEY_AAC_PROFILE, isELD ? MediaCodecInfo.CodecProfileLevel.AACObjectELD : MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mf.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            try {
                // The codec is created by a fixed component name rather than by MIME type, so a
                // device without that component ends in the catch below.
                encoder = MediaCodec.createByCodecName("OMX.google.aac.encoder");
                encoder.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            } catch (Exception e) {
                // A failure here is reported, the recorder and encoder are freed, and -4 is returned.
                c.sendReport("init encoder failed: " + e.toString());
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                releaseRecorder();
                return -4;
            }
            // These arrays are fetched only after encoder.start(), because the index-based buffer
            // API returns them for a started codec.
            inputBufs = encoder.getInputBuffers();
            outputBufs = encoder.getOutputBuffers();
            super.setName("LMixer");
            // Runs run() on the new thread. When initRecorder failed, ret is -1 or -2 and neither
            // thread is started.
            super.start();
        }
        return ret;
    }

    /**
     * 初始化录音器设备
     */
    private int initRecorder() {
        // -1 remains when getMinBufferSize rejects the parameters with ERROR_BAD_VALUE; -2 is set
        // when it returns ERROR.
        int ret = -1;
        int min_buffer_size = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min_buffer_size != AudioRecord.ERROR_BAD_VALUE) {
            if (min_buffer_size == AudioRecord.ERROR) {
                ret = -2;
            } else {
                //注意 AudioFormat.CHANNEL_IN_STEREO是立体声格式
                audioRecord = new AudioRecord(AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        min_buffer_size);
                //噪音抑制
                if (NoiseSuppressor.isAvailable()) {
                    // The effects are created on the recorder's audio session, so they act on this
                    // capture only. When an effect is unavailable or create returns null,
                    // recording still proceeds without it.
                    ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    if (ns != null) {
                        ns.setEnabled(true);
                        if (ns.getEnabled()) {
                            ns.hasControl();
                        }
                    }
                }
                //音响回音消除
                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    if (aec != null) {
                        aec.setEnabled(true);
                        if (aec.getEnabled()) {
                            aec.hasControl();
                        }
                    }
                }
                voiceMulti = 2;
                if (Build.MODEL.startsWith("Coolpad")) {
                    voiceMulti = 1;
                }
                // Success does not depend on either effect being present.
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Effects are released before the recorder whose session they are attached to. Each field is
     * nulled, so a repeated call does nothing.
     */
    private void releaseRecorder() {
        if (ns != null) {
            ns.release();
            ns = null;
        }
        if (aec != null) {
            aec.release();
            aec = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * 启用录音器
     */
    @Override
    public synchronized void startRecording() {
        // Only a change from playing to recording is honoured. A call made before run has set
        // PLAYING_STAT, or after cleanup, is ignored.
        if (PLAYING_STAT == workStat) {
            audioRecord.startRecording();
            workStat = RECORDING_STAT;
        }
    }

    /**
     * 关闭录音器
     */
    @Override
    public synchronized void stopRecording() {
        // Only a change from recording back to playing is honoured. The decode thread keeps
        // running in PLAYING_STAT.
        if (RECORDING_STAT == workStat) {
            audioRecord.stop();
            workStat = PLAYING_STAT;
        }
    }

    @Override
    public void run() {
        // Capture gets the urgent-audio priority, one step above the AUDIO priority of the decode
        // thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Set before the decode thread starts, because that thread's loop needs workStat at
        // PLAYING_STAT or above to do any work.
        workStat = PLAYING_STAT;
        // Decoding and playback run on this second thread, which shares workStat and on exit
        // releases the track and the decoder.
        LineMixerCopThread mixerCop = new LineMixerCopThread();
        mixerCop.setName("lMixCop");
        mixerCop.start();

        // Each encoder input is one block of 512 samples, that is 1024 bytes.
        int packetLen = 512;
        int dataSize, sum, i, magnitude;
        // This 1000 * 512 = 512000 only seeds maxGap = 15,360,000, the upper bound for voiceGap.
        // whiteNoise itself is replaced by the measured value below.
        int whiteNoise = 1000 * packetLen;
        int maxGap = 30 * whiteNoise;
        int levelCount = 0;
        int quietCount = 0;
        int loudCount = 0;
        boolean needAdjust = true;
        boolean triggerLoop = false;
        short[] micBufS = new short[packetLen];

        //首先获取静音状态下的麦克风噪声
        try {
            // Sums the absolute values of one block read while nobody is speaking, and uses that
            // sum as the noise floor for every later block.
            whiteNoise = 0;
            audioRecord.startRecording();
            dataSize = audioRecord.read(micBufS, 0, packetLen);
            if (dataSize > 0) {
                for (i = 0; i < packetLen; i++) {
                    magnitude = micBufS[i];
                    if (magnitude < 0) {
                        magnitude = -magnitude;
                    }
                    whiteNoise += magnitude;
                }
            }
            audioRecord.stop();
        } catch (Exception e) {
            this.liveClient.gotEception(MIC_FAILED_MSG);
        }

        // Falls back to 80 * 512 = 40960 when the sampling read failed or the sum was zero.
        // Example: that gives voiceGap = 409600 below.
        if (whiteNoise <= 0) {
            whiteNoise = 80 * packetLen;
        }
        //音量分级的间隔，初始为背景噪音的10倍，之后根据音量分布自动调整
        int voiceGap = 10 * whiteNoise;
        // Fetched once; both the send path here and the receive path in the decode thread use the
        // client's line manager.
        LineMgr lineMgr = liveClient.getLineMgr();

        while (workStat > END_STAT) {
            // An exception inside one iteration is swallowed, and the loop continues with the next
            // read.
            try {
                if (RECORDING_STAT == workStat) {
                    dataSize = audioRecord.read(micBufS, 0, packetLen);
                    sum = 0;
                    if (dataSize > 0) {
                        // A short read is padded with zeros, so the encoder still gets a full
                        // 512-sample block and the sum counts the missing part as silence.
                        if (dataSize < packetLen) {
                            for (i = dataSize; i < packetLen; i++) {
                                micBufS[i] = 0;
                            }
                            liveClient.sendReport("line audioRecord read size: " + dataSize);
                        }

                        for (i = 0; i < packetLen; i++) {
                            magnitude = micBufS[i];
                            if (magnitude < 0) {
                                magnitude = -magnitude;
                            }
                            sum += magnitude;
                        }
                        //线路转码 开始
                        // start the feeding inBuffers loop
                        int inputBufIndex = encoder.dequeueInputBuffer(2);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuffer = inputBufs[inputBufIndex];
                            // The short view writes the 512 samples without moving the parent
                            // buffer's position. clear then resets position and limit, and 512 * 2
                            // = 1024 bytes are queued with presentation time 0.
                            inputBuffer.asShortBuffer().put(micBufS);
                            inputBuffer.clear();
                            encoder.queueInputBuffer(inputBufIndex, 0, packetLen * 2, 0, 0);
                        }

                        //获得编码后的aac数据
                        int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                        if (outputBufIndex >= 0) {
                            ByteBuffer outputBuffer = outputBufs[outputBufIndex];
                            //ByteBuffer每次都要从0开始找索引
                            int outLen = bufferInfo.size;
                            if (outBuf.length >= outLen) {
                                outputBuffer.get(outBuf, 0, outLen);
                                outputBuffer.clear();
                                // The frame was copied into outBuf, so the codec buffer can be
                                // returned before sending.
                                encoder.releaseOutputBuffer(outputBufIndex, false);
                                lineMgr.sendP2PAudio(outBuf, outLen);
                            } else {
                                encoder.releaseOutputBuffer(outputBufIndex, false);
                                liveClient.sendReport("encode outSize=" + outLen);
                            }
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBufs = encoder.getOutputBuffers();
                        }
                    } else {
                        // A read returning 0 or an error code gives level 0, a 5 ms pause and
                        // another read.
                        micVolume = 0;
                        Thread.sleep(5);
                        continue;
                    }

                    // Blocks no louder than the noise floor report level 0 and do not count toward
                    // the gap tuning.
                    if (sum <= whiteNoise) {
                        micVolume = 0;
                        continue;
                    }

                    // Example: with whiteNoise 40960 and voiceGap 409600, a sum of 1,500,000 gives
                    // level 3. A full-scale block sums to about 16.7 million, which gives 40 and
                    // is capped to 9.
                    sum /= voiceGap;
                    if (9 < sum) {
                        sum = 9;
                    }
                    micVolume = sum;
                    // After every 37 non-zero levels: if more than 26 were above 6, voiceGap
                    // widens by one whiteNoise, up to maxGap. Otherwise, if more than 30 were 3 or
                    // below, it narrows by one whiteNoise but never below 2 * whiteNoise.
                    if (needAdjust && micVolume > 0) {
                        if (6 < micVolume) {
                            loudCount++;
                        } else if (3 >= micVolume) {
                            quietCount++;
                        }
                        levelCount++;
                        if (levelCount > 36) {
                            levelCount = 0;
                            if (26 < loudCount) {
                                // The first adjustment sets triggerLoop, and the second clears
                                // needAdjust. So voiceGap changes at most twice and then stays
                                // fixed for the rest of the session.
                                if (triggerLoop) {
                                    needAdjust = false;
                                } else {
                                    triggerLoop = true;
                                }
                                if (voiceGap < maxGap) {
                                    voiceGap += whiteNoise;
                                }
                            } else if (30 < quietCount) {
                                // A narrowing step that would bring voiceGap to 2 * whiteNoise or
                                // below is skipped and does not count toward triggerLoop.
                                if (voiceGap > (whiteNoise + whiteNoise)) {
                                    if (triggerLoop) {
                                        needAdjust = false;
                                    } else {
                                        triggerLoop = true;
                                    }
                                    voiceGap -= whiteNoise;
                                }
                            }
                            loudCount = 0;
                            quietCount = 0;
                        }
                        // Jumps straight to the next read; the shared tail of the loop body has
                        // nothing left to do.
                        continue;
                    }
                } else {
                    // While not recording, the capture loop only polls workStat every 8 ms.
                    Thread.sleep(8);
                }
            } catch (Exception e) {

            }
        }// end while true

        // This thread releases the effects, the recorder and the encoder. The decode thread
        // releases the track and the decoder.
        audioRecord.stop();
        releaseRecorder();
        // The encoder is stopped before release. The field is then nulled.
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Only changes the state. Each thread sees END_STAT at its next loop check and releases its
     * own resources; this method does not wait for them.
     */
    public void cleanup() {
        workStat = END_STAT;
    }

    @Override
    public int getMICVolume() {
        // Latest level from the capture loop, 0 to 9.
        return micVolume;
    }

    @Override
    public double getBgMusicVolume() {
        // This mixer has no background music, so the music methods return fixed values or do
        // nothing.
        return 0;
    }

    @Override
    public boolean isReocrding() {
        // RECORDING_STAT is the highest state value, so this is true only while recording.
        return RECORDING_STAT <= workStat;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int playSound(byte toneType) {
        // Returns -10 without playing anything.
        return -10;
    }

    @Override
    public void playBgMusic() {

    }

    @Override
    public void stopBgMusic() {

    }

    @Override
    public void setBgMusicVolume(double volume) {

    }

    /**
     * Decode-and-play loop started by run. At most once per 11 ms it takes an AAC frame from the
     * line manager, decodes it with a decoder configured for the current DJ's client type, and
     * writes the PCM to audioTrack.
     */
    private class LineMixerCopThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            int sampleRate = 44100;
            MediaFormat mf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            //这里要根据主播端的设备类型,不能判断自己当前的设备
            byte thePeerType = liveClient.getCurrentDJ().getClientType();
            byte[] csd0;
            // A DJ of type ANDROID_ELDNOT512 gets the fixed two-byte config below. Any other type
            // gets the config built by LiveUtil.buildELDCsd0.
            if (LiveConstants.CLIENT_TYPE_ANDROID_ELDNOT512 == thePeerType) {
                csd0 = new byte[]{0x12, 0x08};
            } else {
                csd0 = LiveUtil.buildELDCsd0(thePeerType);
            }
            // csd-0 gives the decoder the codec-specific configuration that bare AAC frames do not
            // carry.
            mf.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            MediaCodec decoder;
            try {
                decoder = MediaCodec.createByCodecName("OMX.google.aac.decoder");
            } catch (IOException e) {
                // A missing decoder component ends this thread's run with an unchecked exception.
                throw new RuntimeException(e);
            }
            decoder.configure(mf, null, null, 0);
            decoder.start();
            ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            int size;
            short[] buf = new short[512];
            long c = 0; // 上次处理的时间，用来控制处理速率
            // It stays mono until the decoder reports its output format.
            long aChannel = AudioFormat.CHANNEL_OUT_MONO;
            long now;
            byte[] tmpData = null; // 原始数据
            LineMgr lineMgr = liveClient.getLineMgr();

            while (workStat > END_STAT) {
                try {
                    if (PLAYING_STAT <= workStat) {
                        // 两次处理之间至少间隔11毫秒
                        now = System.currentTimeMillis();
                        // Example: if the previous pass began 4 ms ago, the thread sleeps 7 ms
                        // before taking the next frame.
                        if (now - c < 11) {
                            Thread.sleep(11 - (now - c));
                            now = System.currentTimeMillis();
                        }
                        c = now;
                        tmpData = lineMgr.getAudio();
                        // A frame is consumed only after it is queued to the decoder. When no
                        // input slot is free, the same frame is tried again on the next pass. When
                        // getAudio returns null, doConsumeAudio is still called.
                        if (tmpData != null) {
                            //start the feeding inBuffers loop
                            int inputBufIndex = decoder.dequeueInputBuffer(2);
                            if (inputBufIndex >= 0) {
                                ByteBuffer codecInputBuffer = codecInputBuffers[inputBufIndex];
                                size = tmpData.length;
                                if (size <= codecInputBuffer.capacity()) {
                                    //不能再用asShortBuffer().put(ByteArray)
                                    codecInputBuffer.put(tmpData, 0, size);
                                } else {
                                    // A frame larger than the input buffer is queued as zero bytes
                                    // and still consumed, so it is dropped.
                                    size = 0;
                                }
                                // put advanced the position; clear returns it to 0 so the queued
                                // range starts at the frame's first byte.
                                codecInputBuffer.clear();
                                decoder.queueInputBuffer(inputBufIndex, 0, size, 0, 0);
                                lineMgr.doConsumeAudio();
                            } else {
                                Log.i("", "line decoder busy");
                            }
                        } else {
                            lineMgr.doConsumeAudio();
                        }

                        //获得aac解码后的原始音频
                        int outputBufIndex = decoder.dequeueOutputBuffer(info, 9);
                        if (outputBufIndex >= 0) {
                            ByteBuffer codecOutputBuffer = codecOutputBuffers[outputBufIndex];
                            //ByteBuffer每次都要从0开始找索引
                            size = info.size / 2;
                            if (buf.length < size) {
                                buf = new short[size];
                            }
                            codecOutputBuffer.asShortBuffer().get(buf, 0, size);
                            codecOutputBuffer.clear();
                            decoder.releaseOutputBuffer(outputBufIndex, false);
                            //首次有解码数据时才创建播放器
                            if (audioTrack == null) {
                                try {
                                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                            (int) aChannel, AudioFormat.ENCODING_PCM_16BIT,
                                            AudioTrack.getMinBufferSize(sampleRate, (int) aChannel,
                                                    AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                                    for (int i = 0; (i < 20) && (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED); i++) {
                                        Thread.sleep(50);
                                    }
                                    audioTrack.play();
                                } catch (Exception e) {
                                }
                            }
                            if (audioTrack != null) {
                                audioTrack.write(buf, 0, size);
                            }
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            codecOutputBuffers = decoder.getOutputBuffers();
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat format = decoder.getOutputFormat();
                            if (audioTrack != null) {
                                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    audioTrack.stop();
                                }
                                audioTrack.release();
                            }
                            aChannel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            if (1 < aChannel) {
                                aChannel = AudioFormat.CHANNEL_OUT_STEREO;
                            } else {
                                aChannel = AudioFormat.CHANNEL_OUT_MONO;
                            }
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                    (int) aChannel, AudioFormat.ENCODING_PCM_16BIT,
                                    AudioTrack.getMinBufferSize(sampleRate, (int) aChannel,
                                            AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                            audioTrack.play();
                        }
                    }
                } catch (Exception e) {
                    // The report holds the exception and at most its first two stack frames. A
                    // failure while building it is reported in shorter form.
                    try {
                        StringBuilder sf = new StringBuilder(1024);
                        sf.append(e.toString()).append(" | ");
                        StackTraceElement[] ste = e.getStackTrace();
                        for (int i = 0; i < ste.length; i++) {
                            if (i == 2) {
                                break;
                            }
                            sf.append(ste[i]).append(" | ");
                        }
                        liveClient.sendReport("LMixerCop: " + sf.toString());
                    } catch (Exception e2) {
                        liveClient.sendReport("LMixerCop1: " + e2.toString());
                    }
                }
            }
            // The track and the decoder are released here.
            if (audioTrack != null) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
                audioTrack.release();
                audioTrack = null;
            }
            // Stopped and released only after the loop ends.
            decoder.stop();
            decoder.release();
        }
    }
}
