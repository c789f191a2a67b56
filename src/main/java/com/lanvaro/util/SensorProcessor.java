/*
 * Detects shaking from the accelerometer and broadcasts a "shake" or "stop_shake" intent for each
 * processed sample. regShakeSensor stores the manager and a new listener in fields, and
 * unregShakeSensor removes that listener. Samples are skipped while the shake_detect setting is
 * off. A sample is also skipped when it arrives 100 ms or less after the last processed one.
 */
package com.lanvaro.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanvaro.LhbApplication;

public class SensorProcessor {
	private Context mActivity;
	private SensorManager sensorMgr;
	/**
	 * Starts at 0, so the first processed sample has a huge diffTime and a speed near zero, which
	 * always yields "stop_shake".
	 */
	private long lastUpdate;
	private float last_x, last_y, last_z;
    private float x, y, z;
    SensorEventListener lsn;
    
    public SensorProcessor(Context act)
    {
    	mActivity = act;
    }
    
    public void unregShakeSensor()
    {
    	LogUtil.d(getClass().getName(), "Shake Sensor Unregistered!");
    	if (sensorMgr != null && lsn != null) {
    		sensorMgr.unregisterListener(lsn);
    	}
    }
    
    public void regShakeSensor()
    {
    	LogUtil.d(getClass().getName(), "Shake Sensor Registered!");
		sensorMgr = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		lsn = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			
			@Override
			public void onSensorChanged(SensorEvent e) {
				if (!LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("shake_detect")) {   
					return;
				}
				long curTime = System.currentTimeMillis();
				if ((curTime - lastUpdate) > 100) {
					long diffTime = (curTime - lastUpdate);
					lastUpdate = curTime;
					x = e.values[SensorManager.DATA_X];
					y = e.values[SensorManager.DATA_Y];
					z = e.values[SensorManager.DATA_Z];
					// Uses the change in the sum of the three axes, scaled per 10 s. A sum change
					// of 3.0 over 150 ms gives 3.0 / 150 * 10000 = 200. A change of 21 over 150 ms
					// gives exactly 1400, which is still not a shake, since the test is strictly
					// greater.
					float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
					if (speed > 1400) {
						Intent intent = new Intent("shake");
						mActivity.sendBroadcast(intent);
					} else {
						Intent intent = new Intent("stop_shake");
						mActivity.sendBroadcast(intent);
					}
					// Stored only for processed samples, so the next difference is against the
					// last sample that passed the 100 ms gate.
					last_x = x;
					last_y = y;
					last_z = z;
				}
			}
		};

		sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
