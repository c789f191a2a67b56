/*
 * Three callbacks with no arguments: one for a click, one for the opened state and one for the
 * closed state.
 */
package com.lanvaro.component;

public interface BaseSwipeLinearLayoutListener {

    public void onClick();

    public void onOpened();

    public void onClosed();
}
