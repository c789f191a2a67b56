package com.lanvaro;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own ViewAnimator run under Robolectric (its default shadow keeps the shown child
 * apart from the animator's own count, so an ImageSwitcher puts each new image on a hidden view
 * and the player's picture stays blank).
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
