package com.lanvaro.util;

import android.hardware.SensorEvent;

import com.lanvaro.BumpConstant;

/**
 * 碰一碰动作检测：每隔 INTEVAL_COMPUTE_ACE 毫秒算一次加速度的变化率，
 * 一次超过 ACE_BEFORE 的冲击紧接着一次超过 ACE_AFTER 的回弹即为一次碰撞；
 * 两次碰撞至少相隔 TIMEOUT_NEXT_BUMP 毫秒。
 */
public class BumpDetector {

	private boolean started;
	private long lastTime;
	private float lastX, lastY, lastZ;
	private boolean hit;
	private long lastBumpTime = -BumpConstant.TIMEOUT_NEXT_BUMP;

	public synchronized boolean isBumpAction(SensorEvent e) {
		long time = e.timestamp / 1000000L;
		float x = e.values[0], y = e.values[1], z = e.values[2];
		if (!started) {
			started = true;
			lastTime = time;
			lastX = x;
			lastY = y;
			lastZ = z;
			return false;
		}
		long diff = time - lastTime;
		if (diff < BumpConstant.INTEVAL_COMPUTE_ACE)
			return false;
		// 每秒的加速度变化量
		float ace = (Math.abs(x - lastX) + Math.abs(y - lastY) + Math
				.abs(z - lastZ)) * 1000 / diff;
		lastTime = time;
		lastX = x;
		lastY = y;
		lastZ = z;
		boolean bump = false;
		if (hit && ace > BumpConstant.ACE_AFTER
				&& time - lastBumpTime >= BumpConstant.TIMEOUT_NEXT_BUMP) {
			bump = true;
			lastBumpTime = time;
		}
		hit = !bump && ace > BumpConstant.ACE_BEFORE;
		return bump;
	}
}
