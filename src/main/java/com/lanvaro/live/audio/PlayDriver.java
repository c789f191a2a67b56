/*
 * Plays queued AAC audio packets. Producers call putAudioPacket, and this thread, started by init,
 * splits each packet into slices, feeds them one at a time to an AAC decoder and writes the
 * decoded PCM to an AudioTrack. readyCount tracks queued slices plus one per packet. A new packet
 * is started only once that count has reached readySize, and only while it stays positive; when it
 * runs out, the threshold is reloaded from newReadySize, which extendReadySize can raise. Gaps in
 * input or decoder output are filled with a zeroed 4096-byte buffer, and a decoder that stalls or
 * throws IllegalStateException is rebuilt.
 */
package com.lanvaro.live.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.lanvaro.live.ILiveAudioDriver;
import com.lanvaro.live.ILiveEngineCtrl;
import com.lanvaro.live.message.AudioPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 从接收到的消息，到按预设时长播放的控制器代码。
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PlayDriver extends Thread implements ILiveAudioDriver {
    private final static byte PLAYING_STAT = 1;
    /**
     * The loop runs while workStat is above 0. stopDriver sets 0, and run sets -1 once it has
     * released everything.
     */
    private final static byte PAUSE_STAT = 2;

    private short readySize; // 开始放音时最小长度要求
    private short newReadySize; // 在放音进行中，发现还有待接收也源源不断，可以调节新的最小缓冲（加速）
    private boolean ready; // 达到较上述readySize，才可以开始放音

    //同一音轨的队列
    private LinkedBlockingQueue<AudioPacket> apQueue;

    private ILiveEngineCtrl engineCtrl;
    private volatile byte workStat;
    // 初始化时设为0
    private int readyCount;
    /**
     * Created by run on the first decoded output. pauseLive and resumeLive also act on it from
     * callers' threads.
     */
    private AudioTrack atrack;

    @Override
    public void init(final int readyCount, ILiveEngineCtrl engineCtrl) {
        this.engineCtrl = engineCtrl;
        this.apQueue = new LinkedBlockingQueue<AudioPacket>();
        this.newReadySize = this.readySize = (short) readyCount;
        super.setName("playDrvTh");
        super.start();
    }

    /**
     * 重置最小缓冲要求，并清空待播放队列
     */
    @Override
    public void reset(final int readySize2) {
        // Sets both thresholds and discards queued packets, removing their counts from readyCount.
        newReadySize = readySize = (short) readySize2;
        AudioPacket ap;
        while ((ap = apQueue.poll()) != null) {
            subReadyCount(ap.getSliceCount() + 1);
        }
    }

    /**
     * Synchronized with addReadyCount and checkReady, so the count and the ready flag change
     * together.
     */
    private synchronized void subReadyCount(final int aCount) {
        readyCount -= aCount;
    }

    private synchronized void addReadyCount(final int aCount) {
        readyCount += aCount;
        // ready latches on once the count reaches readySize, and only checkReady turns it off.
        // Example: readySize 10 and packets of 2 slices each add 3 at a time, so ready turns on at
        // the fourth packet (12).
        if (!ready && (readyCount >= readySize)) {
            ready = true;
        }
    }

    @Override
    public byte getWorkStat() {
        return workStat;
    }

    /**
     * 在播放每一个音频片段时，这里主动判断播放条件，因为有可能播放中间的ready被动从true变成false了
     *
     * @return 是否允许播放
     */
    private synchronized boolean checkReady() {
        boolean result = false;
        if (ready && (readyCount > 0)) {
            result = true;
        } else if (ready) {
            ready = false;
            readySize = newReadySize;
        }
        return result;
    }

    /**
     * 取下一个结构完整的音频包，片段长度超出数据范围的包直接丢弃
     */
    private AudioPacket nextAudioPacket(final long timeoutMs) throws InterruptedException {
        // Each poll waits up to timeoutMs. Malformed packets are discarded and their counts
        // removed, so every bad packet can add another timeoutMs to the wait.
        AudioPacket ap = apQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        while (ap != null && !isWellFormed(ap)) {
            subReadyCount(ap.getSliceCount() + 1);
            ap = apQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }
        return ap;
    }

    /**
     * The first count bytes hold unsigned slice lengths. Together with those bytes they must fit
     * in data, and the final slice takes whatever remains. Example: length 10, count 2, data[0]=4
     * and data[1]=3 give total 9, and run takes slices of 3, 4 and 1 bytes.
     */
    private static boolean isWellFormed(AudioPacket ap) {
        byte[] data = ap.getData();
        int count = ap.getSliceCount();
        if (data == null || count < 0 || count > data.length) {
            return false;
        }
        int total = count;
        for (int i = 0; i < count; i++) {
            total += data[i] & 255;
        }
        return total <= data.length;
    }

    /**
     * stop throws IllegalStateException on a released or failed codec, so that case is skipped.
     * Callers must fetch the buffer arrays again from the returned decoder.
     */
    private MediaCodec restartDecoder(MediaCodec decoder, MediaFormat mf2) throws IOException {
        try {
            decoder.stop();
        } catch (IllegalStateException e) {
            // 已释放或出错的解码器无法stop，直接释放后重建
        }
        decoder.release();
        decoder = MediaCodec.createDecoderByType(mf2.getString(MediaFormat.KEY_MIME));
        decoder.configure(mf2, null, null, 0);
        decoder.start();
        return decoder;
    }

    /**
     * 开始播放线程
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        workStat = PLAYING_STAT;
        final int sampleRate = 44100;
        MediaFormat mf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        // Fixed codec config for every packet this driver plays.
        byte[] csd0 = new byte[]{
                0x12,
                0x08};
        mf.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        MediaCodec decoder;
        try {
            decoder = MediaCodec.createDecoderByType(mf.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        decoder.configure(mf, null, null, 0);
        decoder.start();
        ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final int maxAacNum = 4096;
        byte[] buf = new byte[4096];
        // Zeroed filler written when data or decoder output is late. At mono 16-bit it lasts 2048
        // samples, about 46 ms.
        byte[] noneData = new byte[maxAacNum];
        // Starting 20 ms in the past makes the first filler check (more than nref = 19 ms) pass at
        // once.
        long c = System.currentTimeMillis() - 20;
        long now = 0;
        int assrc = 0; // 音频片段总数量
        int asrc = 1; // 当前的附属音频片段序号
        int s = 0; // 附属片段在数据中的起始位置
        int dataLen = 0; // 当前包的数据总长度
        int size;
        int ndc = 0, maxNdc = 80;//没有数据次数，最大ndc
        byte[] tmpData = null; // 片段数据
        int aChannel = AudioFormat.CHANNEL_OUT_MONO;
        // Filler is written when no track write has happened for more than 19 ms.
        int nref = 19;
        int pc = 0; //收到音频包的数量
        int bufstep;
        while (workStat > 0) {
            now = System.currentTimeMillis();
            try {
                int inputBufIndex = -1;
                // asrc <= assrc means the current packet still has slices left, and they are fed
                // regardless of readiness.
                if ((asrc <= assrc) || checkReady()) {//当前包没用完 或 达到播放条件
                    inputBufIndex = decoder.dequeueInputBuffer(0);
                    if (inputBufIndex >= 0) {
                        if (asrc > assrc) {
                            // Polls in 23 ms steps. Each empty poll writes filler when a track
                            // exists, and the loop stops waiting once workStat drops to 0.
                            AudioPacket ap = nextAudioPacket(23);
                            while (ap == null) {
                                if (workStat <= 0) {
                                    break;
                                }
                                if (atrack != null) {
                                    now = System.currentTimeMillis();
                                    c = now;
                                    atrack.write(noneData, 0, noneData.length);
                                }
                                ap = nextAudioPacket(23);
                            }
                            if (ap == null) {
                                break;
                            }
                            tmpData = ap.getData();
                            dataLen = tmpData.length;
                            assrc = ap.getSliceCount();
                            // Removed from the count as soon as the packet is taken, so readyCount
                            // covers only packets still queued.
                            subReadyCount(assrc + 1);
                            s = assrc;
                            asrc = 0;
                            pc++;
                            if (pc >= 30) { //每30个包统计一次延迟时间
                                pc = 0;
                                now = now - ap.getTimestamp();
                                // Reports milliseconds elapsed since the packet's timestamp, plus
                                // a fixed 1300.
                                engineCtrl.delayTimeChanged((int) now + 1300);
                            }
                        }
                        //数据开头的assrc个字节倒序记录各片段长度，最后一个片段取剩余的全部数据
                        asrc++;
                        if (asrc <= assrc) {
                            bufstep = tmpData[assrc - asrc] & 255;
                        } else {
                            bufstep = dataLen - s;
                        }
                        ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex];
                        int queued = 0;
                        // A slice larger than the input buffer is queued as zero bytes, but s
                        // still moves past it, so that slice is skipped.
                        if (bufstep <= inputBuffer.capacity()) {
                            inputBuffer.put(tmpData, s, bufstep);
                            queued = bufstep;
                        }
                        inputBuffer.clear();
                        decoder.queueInputBuffer(inputBufIndex, 0, queued, 0, 0);
                        s += bufstep;
                    }
                }
                // Waits at most 5 microseconds for decoded output.
                int outputBufIndex = decoder.dequeueOutputBuffer(info, 5);
                if (outputBufIndex >= 0) {
                    ndc = 0;
                    ByteBuffer codecOutputBuffer = codecOutputBuffers[outputBufIndex];
                    //ByteBuffer每次都要从0开始找索引
                    size = info.size;
                    if (buf.length < size) {
                        buf = new byte[size];
                    }
                    codecOutputBuffer.get(buf, 0, size);
                    codecOutputBuffer.clear();
                    decoder.releaseOutputBuffer(outputBufIndex, false);
                    if (atrack == null) {//创建播放器
                        // The channel mask is guessed from the first output's size. Example: 1024
                        // mono 16-bit samples are 2048 bytes and stay mono; anything larger opens
                        // a stereo track.
                        if (2048 < size) {
                            aChannel = AudioFormat.CHANNEL_OUT_STEREO;
                        } else {
                            aChannel = AudioFormat.CHANNEL_OUT_MONO;
                        }
                        try {
                            atrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                    aChannel, AudioFormat.ENCODING_PCM_16BIT,
                                    AudioTrack.getMinBufferSize(sampleRate, aChannel,
                                            AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                            // Waits up to 20 * 50 = 1000 ms for the new track to initialise.
                            for (int i = 0; (i < 20) && (atrack.getState() == AudioTrack.STATE_UNINITIALIZED); i++) {
                                Thread.sleep(50);
                            }
                            atrack.play();
                        } catch (Exception e) {
                            // If the constructor threw, atrack stays null and creation is tried
                            // again on the next decoded output.
                            engineCtrl.gotEception("播音设备初始化失败。");
                        }
                    }
                    // While paused, or without a track, decoded frames are discarded rather than written.
                    if ((PLAYING_STAT == workStat) && (atrack != null)) {
                        atrack.write(buf, 0, size);
                        // Every real write resets the filler timer.
                        c = System.currentTimeMillis();
                    }
                } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // ndc counts only passes where a slice was queued and no output came back. The
                    // 81st such pass in a row rebuilds the decoder, and any output resets the
                    // count.
                    if (inputBufIndex >= 0) {
                        ndc++;
                        if (ndc > maxNdc) { //解码器长时间没有输出，重启解码器
                            decoder = restartDecoder(decoder, mf);
                            codecInputBuffers = decoder.getInputBuffers();
                            codecOutputBuffers = decoder.getOutputBuffers();
                            ndc = 0;
                        }
                    }
                    now = System.currentTimeMillis();
                    if ((now - c > nref) && (atrack != null)) {
                        c = now;
                        atrack.write(noneData, 0, noneData.length);
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = decoder.getOutputBuffers();
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // On a format change the track is rebuilt with the channel count the decoder
                    // reports.
                    MediaFormat format = decoder.getOutputFormat();
                    if (atrack != null) {
                        if (atrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            atrack.stop();
                        }
                        atrack.release();
                    }
                    aChannel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (1 < aChannel) {
                        aChannel = AudioFormat.CHANNEL_OUT_STEREO;
                    } else {
                        aChannel = AudioFormat.CHANNEL_OUT_MONO;
                    }
                    atrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                            aChannel, AudioFormat.ENCODING_PCM_16BIT,
                            AudioTrack.getMinBufferSize(sampleRate, aChannel,
                                    AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                    atrack.play();
                } else {
                    // Other negative codes from dequeueOutputBuffer are handled only with timed
                    // filler.
                    now = System.currentTimeMillis();
                    if (now - c > nref) {
                        c = now;
                        atrack.write(noneData, 0, noneData.length);
                    }
                }
            } catch (Exception e) {
                // Only IllegalStateException leads to a decoder rebuild. Other exceptions, and
                // failures during the rebuild, are ignored and the loop goes on.
                if (e instanceof IllegalStateException) {
                    try {
                        decoder = restartDecoder(decoder, mf);
                        codecInputBuffers = decoder.getInputBuffers();
                        codecOutputBuffers = decoder.getOutputBuffers();
                    } catch (Exception e2) {

                    }
                }
            }
        }// end while true
        if (atrack != null) {
            if (atrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                atrack.stop();
            }
            atrack.release();
            atrack = null;
        }
        decoder.stop();
        decoder.release();
        // Set after the track and decoder are released, so getWorkStat shows when the thread has
        // finished.
        workStat = -1;
    }

    @Override
    public void putAudioPacket(AudioPacket ap) {
        try {
            apQueue.put(ap);
            // Counted after the enqueue, so ready can switch on as soon as this packet makes up
            // the threshold.
            addReadyCount(ap.getSliceCount() + 1);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public int getReadySize() {
        return readySize;
    }

    @Override
    public void stopDriver() {
        // The loop sees 0 at its next check, and run then releases the track and decoder itself.
        workStat = 0;
    }

    /**
     * 加速设定
     */
    @Override
    public void extendReadySize(final int aSize) {
        // Raises only the next threshold, which checkReady applies when the buffer runs out. It
        // requires readySize below 70, readyCount from 1 to 49 and newReadySize less than
        // readySize + 20. Example: readySize 30, newReadySize 40 and readyCount 10 allow the
        // increase.
        if ((readySize < 70) && (readyCount < 50) && (readyCount > 0)
                && (newReadySize - 20 < readySize)) {
            newReadySize += aSize;
        }
    }

    /**
     * 暂停播放
     */
    @Override
    public void pauseLive() {
        if ((atrack != null) && (atrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
            atrack.pause();
        }
        // The loop keeps taking and decoding packets while paused; only the writes of decoded
        // frames stop.
        workStat = PAUSE_STAT;
    }

    @Override
    public void resumeLive() {
        if (atrack != null) {
            //PLAYSTATE_PAUSED 或 PLAYSTATE_STOPPED
            int atStat = atrack.getState();
            if ((atStat == AudioTrack.PLAYSTATE_PAUSED)
                    || (atStat == AudioTrack.PLAYSTATE_STOPPED)) {
                atrack.play();
            }
        }
        // Decoded frames are written to the track again from the next output onward.
        workStat = PLAYING_STAT;
    }
}
