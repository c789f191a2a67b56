/*
 * Turns accelerometer shakes and on-screen drum taps into per-second beat counts that are reported
 * through LiveClient. processSetting must run first to size the per-period arrays. startRock then
 * allocates the sample and candidate buffers, sends an opening request and registers for sensor
 * events. Each event has gravity filtered out and is buffered; about once a second the buffer is
 * scanned for turning points, the axis with the widest swing feeds processCandidates, and the
 * count lands in pointsPerSecs. After collectPeriod windows sendBeats reports the counts; drum
 * fills the same counters, and shake windows are skipped while drumming.
 */
package com.lanvaro.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanvaro.live.message.ReportRockReq;
import com.lanvaro.live.model.RockPoint;

@SuppressLint("NewApi")
public class RockMgr implements SensorEventListener {

	protected IRockDelegate rockDelegate;
	private float oriMaxX, oriMinX;
	private float oriMaxY, oriMinY;
	private float oriMaxZ, oriMinZ;
	private byte drumCount;
	private int lastDrumTime;
	private long lastSendDrumTime;
	long lastSendBeatTime;
	/**
	 * Set to 2 on each active window and decremented on each quiet one, so disappear fires after
	 * two quiet windows in a row.
	 */
	private byte rockStat;

	private int periodMilli;
	private byte collectPeriod;

	/**
	 * Last filtered sample and direction per axis (0 unknown, 1 rising, 2 falling), carried across
	 * windows so a turning point that spans two windows is still found.
	 */
	private short mX, mY, mZ;
	private byte mDirX, mDirY, mDirZ;

	protected AccePoint[] accePoints;
	protected RockPoint[] beatPoints;
	protected int beatPointCount;
	protected int currAccePoint;
	protected int accePointLimit;
	private static final byte MAX_POINT_PER_SEC = 24;
	/**
	 * Magnitude stored for each drum tap, 24 + 2 = 26; left taps store it negated.
	 */
	private byte drumValue;
	private static final int AMPL_DIFF_LIMIT = 5;

	protected SensorManager sensorMgr;
	private int eventCount;
	protected long beginAcceTime;
	protected double gravityX, gravityY, gravityZ;
	/**
	 * Samples per window before a check is allowed; 2300 / 60 is 38 in integer arithmetic, and
	 * onSensorChanged may replace it with 1000 / (ms per event).
	 */
	private int beginAcceTimeCheck = 2300 / 60;
	private static final double alpha = 0.80645161290322;
	private double sampleAlpha = alpha;
	private static final int MAX_ROCK_VALUE = 5000;

	protected final byte candidateLimit = MAX_POINT_PER_SEC;
	protected RockPoint[] candidateX;
	protected int candidateXCount;
	protected RockPoint[] candidateY;
	protected int candidateYCount;
	protected RockPoint[] candidateZ;
	protected int candidateZCount;

	/**
	 * Minimum filtered peak-to-trough swing for a window to count as shaking; onSensorChanged
	 * raises and lowers it as windows come in.
	 */
	private short amplSill = 22;
	private short reportMinAmplSill = 33;
	private short reportMaxAmplSill = 41;
	protected LiveClient liveClient;

	protected byte round;
	/**
	 * Guards window processing against re-entry; set and cleared inside the same synchronized
	 * block.
	 */
	private boolean working;
	protected boolean isDruming;
	/**
	 * pointsPerSec1 is the newest window's point count and pointsPerSec0 the value last shown, so
	 * showRockSpeed is called only when the count changes.
	 */
	private byte pointsPerSec1;
	private byte pointsPerSec0;
	protected byte[] pointsPerSecs;
	protected byte secIndex;
	private long lastSetTime;
	private int beatPointLimit;

	protected class AccePoint {
		short x, y, z;
	}

	public RockMgr(LiveClient liveClient) {
		super();
		this.liveClient = liveClient;
		this.drumValue = MAX_POINT_PER_SEC + 2;
	}

	/**
	 * Must run before startRock and drum: pointsPerSecs gets one slot per second of the period and
	 * the beat buffer is capped at 24 per second, at most 160. Period 5 gives 120 slots; period 7
	 * gives 168, cut to 160. stopRock zeroes beatPointLimit, so this must run again before a new
	 * session.
	 */
	public void processSetting(byte period) {
		this.collectPeriod = period;
		pointsPerSecs = new byte[collectPeriod];
		periodMilli = period * 1000;
		beatPointLimit = MAX_POINT_PER_SEC * period;
		if (160 < beatPointLimit)
			beatPointLimit = 160;
		beatPoints = new RockPoint[beatPointLimit];
		for (int ii = 0; ii < beatPointLimit; ii++)
			beatPoints[ii] = new RockPoint();
	}

	public synchronized void startRock(IRockDelegate rockDelegate) {
		// Up to 80 samples per window and 24 turning points per axis are buffered; every entry is
		// preallocated so the sensor callback creates no objects.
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
		ReportRockReq req = new ReportRockReq();
		liveClient.sendNeedResRequest(req);

		// Gravity estimate starts at zero, so early samples carry most of the gravity until the
		// filter settles.
		this.gravityZ = this.gravityY = this.gravityX = 0;

		String theHint = "摇动的感应器启动失败，您只能打鼓了。";
		try {
			sensorMgr = (SensorManager) rockDelegate.getActivity()
					.getSystemService(Context.SENSOR_SERVICE);
			Sensor accEvent = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Set before registering, so the first window is checked no sooner than one second
			// after start.
			this.beginAcceTime = System.currentTimeMillis();
			boolean isOk = sensorMgr.registerListener(this, accEvent,
					SensorManager.SENSOR_DELAY_GAME);
			// A false result means the listener was not registered; the delegate gets the hint,
			// and drum still works since it does not use the sensor.
			if (false == isOk) {
				liveClient.sendReport("regListener to sensor failed");
				rockDelegate.gotException(theHint);
			}
		} catch (Exception e) {
			rockDelegate.gotException(theHint);
		}
	}

	public synchronized void stopRock() {
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
			sensorMgr = null;
			// Zeroing beatPointLimit makes onSensorChanged and drum return at once until
			// processSetting runs again.
			beatPointLimit = 0;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * A peak (type 1) qualifies when it lies more than 80% of max - min above min, a trough (type
	 * 2) when it lies that far below max. With max 30 and min -10 the bar is 32, so peaks above 22
	 * and troughs below -2 pass. Two qualifying points of the same type in a row keep only the
	 * more extreme one, so stored points alternate.
	 */
	private void processCandidates(RockPoint[] candidates, int candidateCount,
			short max, short min) {
		if (beatPointCount < this.beatPointLimit) {
		} else {
			return;
		}
		int minAmpl = (int) ((max - min) * 0.80);
		short lastV = 0;
		int ii = 0;
		short theV;
		byte theT, lastT = 0;
		// Starts from the last stored type so alternation continues across windows.
		int collectCount = this.beatPointCount;
		if (collectCount > 0) {
			lastT = this.beatPoints[collectCount - 1].getType();
		}
		while (ii < candidateCount) {
			theT = candidates[ii].getType();
			theV = candidates[ii].getValue();
			boolean jump = false;
			if (theT == 1 && theV - min > minAmpl) {
				jump = true;
			} else if (theT == 2 && max - theV > minAmpl) {
				jump = true;
			}
			if (!jump) {
				++ii;
				continue;
			}
			if (lastT == theT) {
				if (lastT == 1 && lastV < theV) { // add a try for a local
													// longest point
				} else if (lastT == 2 && lastV > theV) {
				} else {
					++ii;
					continue;
				}
				// Steps back one slot so the more extreme point replaces the previous one instead
				// of being appended.
				--collectCount;
			}
			RockPoint rp = this.beatPoints[collectCount];
			rp.setType(theT);
			rp.setValue(theV);
			lastT = theT;
			lastV = theV;
			++collectCount;
			if (collectCount >= beatPointLimit)
				break;
			++ii;
		}
		int pps;
		// New points this window; a point that only replaced the previous one adds nothing.
		pps = (byte) (collectCount - beatPointCount);
		// The display uses the previous window's count, so it runs one window behind
		// pointsPerSecs.
		lastV = pointsPerSec1;
		pointsPerSec1 = (byte) pps;
		// Only collectPeriod counts fit; each is capped at 24, and sendBeats resets the slot
		// index.
		if (secIndex < this.collectPeriod) {
			pps = (MAX_POINT_PER_SEC > pps) ? pps : MAX_POINT_PER_SEC;
			pointsPerSecs[secIndex++] = (byte) pps;
		}
		if (lastV != pointsPerSec0) {
			pointsPerSec0 = (byte) lastV;
			// Points per second times 60 over 2: 6 points give 180, halving so a peak and a trough
			// count as one swing.
			rockDelegate.showRockSpeed(pointsPerSec0 * 60 / 2, 1);
		}
		this.beatPointCount = collectCount;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		double alpha = this.sampleAlpha;
		int jumpType = 0; // 1: jumpUp, 2: disappear
		int currEventCount = ++this.eventCount;
		// Every 100 events the nanosecond timestamps give the time for 100 events; the millisecond
		// interval divided by 100 is ms per event.
		if (0 == (currEventCount % 100)) {
			long currTime = event.timestamp;
			int theInterval = (int) ((currTime - this.lastSetTime) / 1000000);
			int points = theInterval / 100;
			// Outside 18 to 23 ms per event, alpha and the window size are recomputed. At 10 ms,
			// alpha = 0.0833 / 0.0933 = 0.89 and the window is 100 samples. Both new values
			// persist for later events.
			if (23 < points || 18 > points) {
				// At 200 ms or more per event alpha and the window size stay as they are.
				if (points >= 200) {
				} else {
					double dt = 1.0 / (1000.0 / points);
					double RC = 1.0 / 12.0;
					alpha = 1.0 - dt / (RC + dt);
					this.sampleAlpha = alpha;
					// One second's worth of samples: 10 ms gives 100, more than the 80-sample
					// buffer, so the window then ends when the buffer is full.
					beginAcceTimeCheck = 1000 / points;
				}
			}
			this.lastSetTime = currTime;
		} else if (1 == eventCount) {
			this.lastSetTime = event.timestamp;
		}
		synchronized (this) {
			if (beatPointLimit == 0)
				return;
			// Skips events that arrive while another is being processed, and all shake processing
			// while drumming.
			if (this.working)
				return;
			if (this.isDruming) {
				return;
			}
			this.working = true;
			boolean timeToCheck = false;
			// A full buffer forces a check; later samples are dropped, not stored, until one
			// second has passed since beginAcceTime.
			if (this.currAccePoint < this.accePointLimit) {
			} else {
				timeToCheck = true;
			}
			int xx;
			if (timeToCheck) {
			} else {
				// Raw min and max per axis over the window, seeded from the event at the last
				// reset; they gate the check by unfiltered range.
				if (this.oriMaxX < event.values[0]) {
					this.oriMaxX = event.values[0];
				} else if (this.oriMinX > event.values[0]) {
					this.oriMinX = event.values[0];
				}
				if (this.oriMaxY < event.values[1]) {
					this.oriMaxY = event.values[1];
				} else if (this.oriMinY > event.values[1]) {
					this.oriMinY = event.values[1];
				}
				if (this.oriMaxZ < event.values[2]) {
					this.oriMaxZ = event.values[2];
				} else if (this.oriMinZ > event.values[2]) {
					this.oriMinZ = event.values[2];
				}
				// Exponential low-pass filter: with alpha 0.9 the gravity estimate moves 10%
				// toward each reading, and subtracting it leaves the motion part.
				this.gravityX = this.gravityX * alpha + (1.0 - alpha)
						* event.values[0];
				this.gravityY = this.gravityY * alpha + (1.0 - alpha)
						* event.values[1];
				this.gravityZ = this.gravityZ * alpha + (1.0 - alpha)
						* event.values[2];
				xx = (int) (event.values[0] - this.gravityX);
				// Clamped to ±5000 so the value fits in a short.
				if (xx > MAX_ROCK_VALUE)
					xx = MAX_ROCK_VALUE;
				else if (xx + MAX_ROCK_VALUE < 0)
					xx = -MAX_ROCK_VALUE;
				accePoints[currAccePoint].x = (short) xx;
				xx = (int) (event.values[1] - this.gravityY);
				if (xx > MAX_ROCK_VALUE)
					xx = MAX_ROCK_VALUE;
				else if (xx + MAX_ROCK_VALUE < 0)
					xx = -MAX_ROCK_VALUE;
				accePoints[currAccePoint].y = (short) xx;
				xx = (int) (event.values[2] - this.gravityZ);
				if (xx > MAX_ROCK_VALUE)
					xx = MAX_ROCK_VALUE;
				else if (xx + MAX_ROCK_VALUE < 0)
					xx = -MAX_ROCK_VALUE;
				accePoints[currAccePoint].z = (short) xx;
				++currAccePoint;
				if (currAccePoint >= beginAcceTimeCheck) {
					timeToCheck = true;
				}
			}
			long currentTime = System.currentTimeMillis();
			// A window closes only when it is both full enough and at least one second old.
			if (timeToCheck && currentTime - this.beginAcceTime >= 1000) {
				short lastX, lastY, lastZ;
				short maxX, minX, maxY, minY, maxZ, minZ;
				maxX = minX = lastX = accePoints[0].x;
				maxY = minY = lastY = accePoints[0].y;
				maxZ = minZ = lastZ = accePoints[0].z;
				// Until an X turn has set mDirX, every axis restarts from sample 0 instead of the
				// values carried from the last window.
				if (mDirX == 0) {
					// no direction known yet: restart tracking on all axes
					mDirY = 0;
					mDirZ = 0;
				} else {
					lastX = mX;
					lastY = mY;
					lastZ = mZ;
				}
				final int accePointCount = currAccePoint;
				for (int ii = 0; ii < accePointCount; ii++) {
					short theX, theY, theZ;
					theX = accePoints[ii].x;
					theY = accePoints[ii].y;
					theZ = accePoints[ii].z;
					// A direction change marks lastX as a turning point: rising after falling
					// makes it a trough (type 2), falling after rising a peak (type 1). Equal
					// samples change neither lastX nor direction, and candidates past 24 are
					// dropped while direction still updates.
					if (theX > lastX) {
						if (mDirX != 1) {
							mDirX = 1;
							if (minX > lastX) {
								minX = lastX;
							}
							if (candidateXCount < candidateLimit) {
								this.candidateX[candidateXCount].setValue(lastX);
								this.candidateX[candidateXCount].setType((byte) 2);
								++candidateXCount;
							}
						}
						lastX = theX;
					} else if (theX < lastX) {
						if (mDirX != 2) {
							mDirX = 2;
							if (maxX < lastX) {
								maxX = lastX;
							}
							if (candidateXCount < candidateLimit) {
								this.candidateX[candidateXCount].setValue(lastX);
								this.candidateX[candidateXCount].setType((byte) 1);
								++candidateXCount;
							}
						}
						lastX = theX;
					}
					if (theY > lastY) {
						if (mDirY != 1) {
							mDirY = 1;
							if (minY > lastY) {
								minY = lastY;
							}
							if (candidateYCount < candidateLimit) {
								this.candidateY[candidateYCount].setValue(lastY);
								this.candidateY[candidateYCount].setType((byte) 2);
								++candidateYCount;
							}
						}
						lastY = theY;
					} else if (theY < lastY) {
						if (mDirY != 2) {
							mDirY = 2;
							if (maxY < lastY) {
								maxY = lastY;
							}
							if (candidateYCount < candidateLimit) {
								this.candidateY[candidateYCount].setValue(lastY);
								this.candidateY[candidateYCount].setType((byte) 1);
								++candidateYCount;
							}
						}
						lastY = theY;
					}
					if (theZ > lastZ) {
						if (mDirZ != 1) {
							mDirZ = 1;
							if (minZ > lastZ) {
								minZ = lastZ;
							}
							if (candidateZCount < candidateLimit) {
								this.candidateZ[candidateZCount].setValue(lastZ);
								this.candidateZ[candidateZCount].setType((byte) 2);
								++candidateZCount;
							}
						}
						lastZ = theZ;
					} else if (theZ < lastZ) {
						if (mDirZ != 2) {
							mDirZ = 2;
							if (maxZ < lastZ) {
								maxZ = lastZ;
							}
							if (candidateZCount < candidateLimit) {
								this.candidateZ[candidateZCount].setValue(lastZ);
								this.candidateZ[candidateZCount].setType((byte) 1);
								++candidateZCount;
							}
						}
						lastZ = theZ;
					}
				}
				mX = lastX;
				mY = lastY;
				mZ = lastZ;
				int theAmplX, theAmplY, theAmplZ;
				// Amplitudes use only turning points and the first sample, so a window that only
				// rises or only falls has amplitude 0.
				theAmplX = maxX - minX;
				theAmplY = maxY - minY;
				theAmplZ = maxZ - minZ;
				int oriAmplX, oriAmplY, oriAmplZ;
				oriAmplX = (int) (this.oriMaxX - this.oriMinX);
				oriAmplY = (int) (this.oriMaxY - this.oriMinY);
				oriAmplZ = (int) (this.oriMaxZ - this.oriMinZ);
				boolean jumpToCheck = true;
				// If the raw range stays under 33 on every axis the window counts as quiet
				// whatever the filtered amplitude.
				if (oriAmplX < reportMinAmplSill && oriAmplY < reportMinAmplSill
						&& oriAmplZ < reportMinAmplSill)
					jumpToCheck = false;
				// After more than five stored points and a raw range above 38, the sill resets to
				// 31, or to 32 when any raw range exceeds 41, undoing earlier raises.
				if (5 < this.beatPointCount && jumpToCheck
						&& (oriAmplX > 38 || oriAmplY > 38 || oriAmplZ > 38)) {
					if (oriAmplX <= reportMaxAmplSill
							&& oriAmplY <= reportMaxAmplSill
							&& oriAmplZ <= reportMaxAmplSill) {
						amplSill = 31;
					} else {
						amplSill = 32;
					}
				}
				if (jumpToCheck
						&& (theAmplX > amplSill || theAmplY > amplSill || theAmplZ > amplSill)) {
					// Only the axis with the largest amplitude is counted; ties fall to Y, then Z.
					// If it beats the sill by more than 5, the sill rises to amplitude minus 5:
					// sill 22 and amplitude 40 give 35.
					if (theAmplX > theAmplY && theAmplX > theAmplZ) {
						if (theAmplX - amplSill > AMPL_DIFF_LIMIT)
							amplSill = (short) (theAmplX - AMPL_DIFF_LIMIT);
						processCandidates(candidateX, candidateXCount, maxX,
								minX);
					} else if (theAmplY > theAmplZ) {
						if (theAmplY - amplSill > AMPL_DIFF_LIMIT)
							amplSill = (short) (theAmplY - AMPL_DIFF_LIMIT);
						processCandidates(candidateY, candidateYCount, maxY,
								minY);
					} else {
						if (theAmplZ - amplSill > AMPL_DIFF_LIMIT)
							amplSill = (short) (theAmplZ - AMPL_DIFF_LIMIT);
						processCandidates(candidateZ, candidateZCount, maxZ,
								minZ);
					}
					// jumpUp fires only when leaving a quiet state; the inner test repeats the
					// outer one.
					if (this.rockStat <= 0) { // jumpUp condition
						if (rockStat <= 0) {
							jumpType = 1;
						}
					}
					this.rockStat = 2;
				} else {
					if (this.rockStat <= 0) {
					} else {
						--this.rockStat;
						// A quiet window shows the last active count once and zeroes it, so a
						// second quiet window shows 0.
						int speed = this.pointsPerSec1;
						this.pointsPerSec1 = 0;
						if (speed != this.pointsPerSec0) {
							this.rockDelegate.showRockSpeed(speed * 60 / 2, 1);
							this.pointsPerSec0 = (byte) speed;
						}
						if (this.rockStat <= 0) { // disappear condition
							jumpType = 2;
						}
					}
				}
				currAccePoint = 0;
				candidateZCount = candidateYCount = candidateXCount = 0;
				// Raw extremes for the next window start from this event's values.
				this.oriMaxX = this.oriMinX = event.values[0];
				this.oriMaxY = this.oriMinY = event.values[1];
				this.oriMaxZ = this.oriMinZ = event.values[2];
				beginAcceTime = currentTime;
				// After collectPeriod windows the counts are sent. If sendBeats is throttled,
				// round steps back so it retries after the next window, and when fewer than 24
				// beat slots are free the count drops by 24 so new points overwrite the last ones.
				if (++round >= collectPeriod) {
					if (0 != sendBeats()) {
						--round;
						if (beatPointCount + MAX_POINT_PER_SEC >= beatPointLimit) {
							beatPointCount = Math.max(0, beatPointCount - MAX_POINT_PER_SEC);
						}
					} else
						round = 0;
				}
			}
			this.working = false;
		}
		// Delegate callbacks run outside the lock.
		if (jumpType > 0) {
			if (1 == jumpType) {
				rockDelegate.jumpUp();
			} else
				rockDelegate.disappear();
		}
	}

	/**
	 * Sends at most once per 5800 ms, returning -1 when throttled and 0 after sending. Bit 1 is
	 * added to the report type while drumming. The request gets pointsPerSecs up to secIndex; the
	 * beat count and slot index are then reset.
	 */
	protected int sendBeats() {
		final long currentTime = System.currentTimeMillis();
		if (currentTime - lastSendBeatTime < 5800) {
			return -1;
		}
		if (beatPointCount < 0)
			beatPointCount = 0;
		ReportRockReq req = new ReportRockReq();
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

	/**
	 * Inside the lock pending points are flushed, subject to the throttle, and lastSendDrumTime is
	 * zeroed so the next tap opens a new period; display and delegate calls stay outside it.
	 */
	public void drumOff() {
		this.pointsPerSec0 = this.pointsPerSec1 = 0;
		rockDelegate.showRockSpeed(this.pointsPerSec0, 2);
		synchronized (this) {
			this.isDruming = false;
			if (beatPointCount > 0)
				sendBeats();
			beatPointCount = 0;
			lastSendDrumTime = 0;
		}
		this.rockDelegate.disappear();
	}

	/**
	 * The first tap after a reset opens a period; a later tap at least 1000 ms past the last
	 * second boundary stores drumCount for that second, capped at 24. Taps at 0, 300 and 700 then
	 * 1200 store 3 and move the boundary to 1200, and the 1200 tap starts the next count. A gap of
	 * several seconds still stores one slot. When the period has elapsed and sendBeats succeeds,
	 * the period restarts at this tap.
	 */
	public void drum(boolean left, long drumTime) {
		boolean jumpToCheck = false;
		synchronized (this) {
			if (beatPointLimit == 0)
				return;
			if (0 == lastSendDrumTime) {
				lastSendDrumTime = drumTime;
				lastDrumTime = 0;
				beatPointCount = 0;
				drumCount = 0;
			} else {
				int theInterval = (int) (drumTime - lastSendDrumTime);
				if (theInterval - lastDrumTime >= 1000) {
					int theCount = drumCount;
					if (secIndex < collectPeriod) {
						pointsPerSecs[secIndex++] = (byte) ((MAX_POINT_PER_SEC > theCount) ? theCount
								: MAX_POINT_PER_SEC);
					}
					drumCount = 0;
					if (pointsPerSec0 != theCount) {
						pointsPerSec0 = (byte) theCount;
						rockDelegate.showRockSpeed(pointsPerSec0 * 60 / 2, 2);
					}
					lastDrumTime = theInterval;
					if (theInterval >= periodMilli && 0 == sendBeats()) {
						lastSendDrumTime = drumTime;
						lastDrumTime = 0;
					}
				}
			}
			// While a period is open, a full beat buffer drops the tap.
			if (beatPointCount >= beatPointLimit) {
				if (0 != lastSendDrumTime)
					return;
				beatPointCount = 0;
			}
			if (false == this.isDruming) {
				this.isDruming = true;
				jumpToCheck = true;
			}
			int theDrumValue = drumValue;
			++drumCount;
			RockPoint rp = this.beatPoints[beatPointCount++];
			// Left taps are stored as troughs with value -26, right taps as peaks with 26.
			rp.setType(left ? (byte) 2 : (byte) 1);
			rp.setValue((short) (left ? -theDrumValue : theDrumValue));
		}
		if (jumpToCheck)
			rockDelegate.jumpUp();
	}
}
