/*
 * Lets a controller end the live and report errors, delays in milliseconds, and reports.
 */
package com.lanvaro.live;

public interface ILiveEngineCtrl {
	void endLive();
	
	void gotEception(String msg);
	
	void delayTimeChanged(int timeMilis);

	void sendReport(String repContent);

}
