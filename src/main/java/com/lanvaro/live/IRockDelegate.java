/*
 * Receives rock-session callbacks: speed with total tap score, seconds left, reports, the final
 * RockResult and error text, and supplies an Activity to the caller.
 */
package com.lanvaro.live;

import android.app.Activity;

import com.lanvaro.live.model.RockReport;
import com.lanvaro.live.model.RockResult;

public interface IRockDelegate {

	public final static int ROCK_TYPE_ROCK = 1;
	/**
	 * ROCK_TYPE_DRUM is 2, one past ROCK_TYPE_ROCK.
	 */
	public final static int ROCK_TYPE_DRUM = ROCK_TYPE_ROCK + 1;

	Activity getActivity();

	void disappear();

	// rock's speed
	void showRockSpeed(int speed, int totalTapScore);

	void jumpUp();

	void gotException(String vErrorInfo);

	void endRock(RockResult rockResult);

	void leftSecondChanged(short seconds);

	void gotRockReport(RockReport rockReport);
}
