package com.lanvaro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run under Robolectric (its default shadow keeps tabs in a list and
 * starts no tab content), so LhbTabActivity's tabs show their activities as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Lets Android's own TabSpec keep the indicator and content it is given. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
