package com.lanvaro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Refuses a window (a dialog, a popup) of an activity that is gone, as Android's window manager
 * does once the activity's token is dead: BadTokenException, and nothing shows. Robolectric's own
 * window manager would show it over the next screen.
 */
@Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
public class ClosedActivityWindows extends ShadowWindowManagerImpl {

	@RealObject
	private WindowManagerImpl real;

	@Implementation
	@Override
	public void addView(View view, ViewGroup.LayoutParams params) {
		Window parent = ReflectionHelpers.getField(real, "mParentWindow");
		if (parent != null && parent.getContext() instanceof Activity && ((Activity) parent.getContext()).isDestroyed()) {
			throw new WindowManager.BadTokenException("Unable to add window -- token " + parent.getAttributes().token
					+ " is not valid; is your activity running?");
		}
		super.addView(view, params);
	}
}
