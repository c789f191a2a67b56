/*
 * Shared constants: an audio-device error text, a prop id and client type codes.
 */
package com.lanvaro.live;

public class LiveConstants {
	public static final String AUDIO_TRACK_INIT_FAILED = "播音设备初始化失败。";
	
	
	public static final short EAGLE_THUNDER_PROP_ID = 1001;
	
	public static final byte CLIENT_TYPE_IOS = 3;
	public static final byte CLIENT_TYPE_ANDROID = 2;
	public static final byte CLIENT_TYPE_ANDROID_ELDNOT512 = 4;
}
