/*
 * Declares two no-argument callbacks that an implementer supplies, one for each plug event.
 */
package com.lanvaro.component;

/**
 * 耳机插拔监听接口
 *
 */
public interface IHeadsetStateListener {	
	public void onPlugIn();
	public void onPlugOut();
	
}
