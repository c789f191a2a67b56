package com.lanvaro;

import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's audio for a DJ's show, which Robolectric leaves out. This MediaExtractor reads MPEG
 * audio (Layer III: the songs the app streams, at the stand-in's /song/ addresses over HTTP or in
 * local files) as Android does: one track of its format, the frames as samples; an address or file
 * that can't be read, or holds no such audio, is refused with an IOException. install() gives
 * MediaCodec a decoder for audio/mpeg, which yields each frame's samples as 16-bit PCM (silence:
 * the JVM has no MP3 decoder, and the stand-in's songs are silent), and the AAC encoder the live
 * mixer asks for by name, which keeps the top byte of each sample (the JVM has no AAC encoder
 * either). {@link Track}, the AudioTrack, takes as long to write samples as they play, as a
 * streaming track does.
 */
@Implements(MediaExtractor.class)
public class HostAudio {
	private static final String AAC_ENCODER = "OMX.google.aac.encoder";
	/** Layer III bit rates in kbit/s by index, for MPEG-1 and for MPEG-2 and 2.5. */
	private static final int[][] KBPS = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	private static final int[] RATES = {44100, 48000, 32000};

	private byte[] data;
	/** Where each frame starts in data. */
	private final List<Integer> frames = new ArrayList<>();
	private MediaFormat format;
	private int frame, samplesPerFrame, rate;
	private boolean selected;
	/** Whether the app released this extractor; its data is let go then. */
	public boolean released;

	/** The device's codecs: the MP3 decoder and the live mixer's AAC encoder. */
	public static void install() {
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(2048, 1152 * 4, (in, out) -> {
			byte[] head = new byte[Math.min(4, in.remaining())];
			in.get(head);
			int[] h = header(head, 0);
			out.put(new byte[h == null ? 0 : h[2] * h[3] * 2]);
		}));
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC_ENCODER).setIsEncoder(true).build());
		ShadowMediaCodec.addEncoder(AAC_ENCODER, new ShadowMediaCodec.CodecConfig(2048, 1024, (in, out) -> {
			while (in.remaining() >= 2) {
				out.put((byte) (in.getShort() >> 8));
			}
		}));
	}

	/**
	 * The MPEG audio frame header at b[i]: its length in bytes, sample rate, samples and channels;
	 * null when none is there (only Layer III is known).
	 */
	static int[] header(byte[] b, int i) {
		if (i + 4 > b.length || (b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE6) != 0xE2) {
			return null;
		}
		int version = b[i + 1] >> 3 & 3, kbps = b[i + 2] >> 4 & 15, rateIndex = b[i + 2] >> 2 & 3;
		if (version == 1 || kbps == 0 || kbps == 15 || rateIndex == 3) {
			return null;
		}
		boolean mpeg1 = version == 3;
		int rate = RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
		int len = (mpeg1 ? 144 : 72) * KBPS[mpeg1 ? 0 : 1][kbps] * 1000 / rate + (b[i + 2] >> 1 & 1);
		return new int[] {len, rate, mpeg1 ? 1152 : 576, (b[i + 3] & 0xC0) == 0xC0 ? 1 : 2};
	}

	@Implementation
	protected void setDataSource(String path) throws IOException {
		try (InputStream in = path.startsWith("/") ? new FileInputStream(path) : new URL(path).openStream()) {
			data = in.readAllBytes();
		}
		int i = 0, channels = 0;
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') { // an ID3v2 tag first
			i = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | data[9] & 0x7F);
		}
		while (i < data.length) {
			int[] h = header(data, i);
			if (h == null || i + h[0] > data.length) {
				i++;
				continue;
			}
			frames.add(i);
			rate = h[1];
			samplesPerFrame = h[2];
			channels = h[3];
			i += h[0];
		}
		if (frames.isEmpty()) {
			throw new IOException("no MPEG audio in " + path);
		}
		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, rate, channels);
		format.setLong(MediaFormat.KEY_DURATION, time(frames.size()));
	}

	private long time(int frames) {
		return frames * (long) samplesPerFrame * 1000000 / rate;
	}

	@Implementation
	protected int getTrackCount() {
		return format == null ? 0 : 1;
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index) {
		return format;
	}

	@Implementation
	protected void selectTrack(int index) {
		selected = true;
	}

	@Implementation
	protected void unselectTrack(int index) {
		selected = false;
	}

	private boolean atSample() {
		return selected && frame < frames.size();
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset) {
		if (!atSample()) {
			return -1;
		}
		int from = frames.get(frame), len = header(data, from)[0];
		buffer.clear().position(offset);
		buffer.put(data, from, len).limit(offset + len).position(offset);
		return len;
	}

	@Implementation
	protected boolean advance() {
		frame++;
		return atSample();
	}

	@Implementation
	protected int getSampleTrackIndex() {
		return atSample() ? 0 : -1;
	}

	@Implementation
	protected long getSampleTime() {
		return atSample() ? time(frame) : -1;
	}

	@Implementation
	protected int getSampleFlags() {
		return atSample() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
	}

	@Implementation
	protected void release() {
		released = true;
		data = null;
	}

	/** An AudioTrack whose write returns once the samples written before have played. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		private AudioTrack track;
		private long playedUntil;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			long now = System.nanoTime(), start = Math.max(now, playedUntil);
			playedUntil = start + size * 1000000000L / track.getChannelCount() / track.getSampleRate();
			try {
				Thread.sleep((start - now) / 1000000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}
}
