/*
 * Adds a last-visit time to LiveUser, set at construction to the current Unix time in whole
 * seconds.
 */
package com.lanvaro.live.model;

public class CachedLiveUser  extends LiveUser{
	
	private int lastVisit;
	
	{
		lastVisit=(int) (System.currentTimeMillis()/1000);
	}

	public int getLastVisit() {
		return lastVisit;
	}

	public void setLastVisit(int lastVisit) {
		this.lastVisit = lastVisit;
	}
	
	
}
