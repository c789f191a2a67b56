/*
 * Controls for microphone recording, background music playback and volume, and playing a sound
 * chosen by index.
 */
package com.lanvaro.live;

public interface IAudioMixer {
	public void startRecording();
	public boolean isReocrding();
	public void playBgMusic();
	public boolean isPlaying();
	public void stopBgMusic();
	public void stopRecording();	
	public int getMICVolume();	
	public void setBgMusicVolume(double vol);
	public double getBgMusicVolume();
	public int playSound(byte indx);
}
