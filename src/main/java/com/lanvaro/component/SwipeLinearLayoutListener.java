/*
 * A no-op base, so callers override only the callbacks they need.
 */
package com.lanvaro.component;

public class SwipeLinearLayoutListener implements BaseSwipeLinearLayoutListener{

	@Override
	public void onOpened() {}

	@Override
	public void onClosed() {}

	@Override
	public void onClick() {}

}
