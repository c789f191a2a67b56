/*
 * Variant of RockMgr for a PK session: shake and drum handling are inherited, while startRock
 * sends a ReportRockPKReq as its opening request and sendBeats adds the remaining time and live id
 * to each report.
 */
package com.lanvaro.live;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lanvaro.live.message.ReportRockPKReq;
import com.lanvaro.live.message.ReportRockReq;
import com.lanvaro.live.model.RockPoint;

public class RockPKMgr extends RockMgr {
	/**
	 * Passed unchanged in each report; setTimeLeft changes what the next sendBeats sends.
	 */
	private int timeLeft;
	
	public void setTimeLeft(int timeLeft1) {
		timeLeft = timeLeft1;
	}
	public RockPKMgr(LiveClient liveClient, int timeLeft1) {
		super (liveClient);
		timeLeft = timeLeft1;
	}

	/**
	 * Same setup as RockMgr.startRock except for the opening request type, so buffer sizes or
	 * sensor registration must be changed in both.
	 */
	@Override
	public synchronized void startRock(IRockDelegate rockDelegate) {
		accePointLimit = 80;
		round = 0;
		currAccePoint = 0;
		accePoints = new AccePoint[accePointLimit];
		for (int ii = 0; ii < accePointLimit; ii++)
			accePoints[ii] = new AccePoint();

		this.candidateX = new RockPoint[candidateLimit];
		for (int ii = 0; ii < candidateLimit; ii++)
			candidateX[ii] = new RockPoint();
		this.candidateY = new RockPoint[candidateLimit];
		for (int ii = 0; ii < candidateLimit; ii++)
			candidateY[ii] = new RockPoint();
		this.candidateZ = new RockPoint[candidateLimit];
		for (int ii = 0; ii < candidateLimit; ii++)
			candidateZ[ii] = new RockPoint();

		this.rockDelegate = rockDelegate;
		ReportRockPKReq req = new ReportRockPKReq();
		liveClient.sendNeedResRequest(req);

		this.gravityZ = this.gravityY = this.gravityX = 0;

		String theHint = "摇动的感应器启动失败，您只能打鼓了。";
		try {
			sensorMgr = (SensorManager) rockDelegate.getActivity()
					.getSystemService(Context.SENSOR_SERVICE);
			Sensor accEvent = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			this.beginAcceTime = System.currentTimeMillis();
			boolean isOk = sensorMgr.registerListener(this, accEvent,
					SensorManager.SENSOR_DELAY_GAME);
			if (false == isOk) {
				liveClient.sendReport("regListener to sensor failed");
				rockDelegate.gotException(theHint);
			}
		} catch (Exception e) {
			rockDelegate.gotException(theHint);
		}
	}

	@Override
	protected int sendBeats() {
		final long currentTime = System.currentTimeMillis();
		if (currentTime - lastSendBeatTime < 2800) {
			return -1;
		}
		if (beatPointCount < 0)
			beatPointCount = 0;
		ReportRockPKReq req = new ReportRockPKReq();
		req.setTimeLeft(timeLeft);
		req.setLiveId(liveClient.getLiveId());
		byte reportType = ReportRockReq.ROCK_TYPE_ROCK;
		if (this.isDruming)
			reportType |= 1;
		req.setPointsPerSec(reportType, pointsPerSecs, secIndex);
		liveClient.sendNeedResRequest(req);
		lastSendBeatTime = currentTime;
		beatPointCount = 0;
		secIndex = 0;
		return 0;
	}
}
