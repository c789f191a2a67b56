/*
 * Shared audio codec settings: the names of the AAC encoder and decoder components, packet sizes
 * in bytes and in samples, sample rates and channel counts.
 */
package com.lanvaro.audio;

public class Constants {

    public static final String OMX_ENCODER_NAME = "OMX.google.aac.encoder";
    public static final String OMX_DECODER_NAME = "OMX.google.aac.decoder";
    public static final int BYTES_PER_PACKET    = 2048;  // 1024 short
    public static final int SAMPLE_PER_PACKET   = 1024;  // 1024 short
    public static final int ELD_SAMPLE_PER_PACKET   = 512;
    public static final int SAMPLE_RATE        = 44100;
    public static final int HALF_SAMPLE_RATE    = 22050;
    public static final int DEAULT_CHANNEL      = 2;
    public static final int MONO_CHANNEL        = 1;
}
