package com.lanvaro;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the activities of an ActivityGroup's tabs under Robolectric, whose ActivityThread can't
 * launch them: each tab's activity is created with Robolectric's controller the first time its
 * tab is shown, resumed while its tab is current, and its window is handed to the TabHost.
 */
@Implements(LocalActivityManager.class)
public class LocalActivities {

	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
	private ActivityController<? extends Activity> current;
	private boolean resumed;

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> c = started.get(id);
		if (current != null && current != c) {
			pause();
		}
		if (c == null) {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
			started.put(id, c);
		}
		current = c;
		dispatchResume();
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = started.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null && !resumed) {
			current.resume();
			resumed = true;
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		pause();
	}

	private void pause() {
		if (current != null && resumed) {
			current.pause();
			resumed = false;
		}
	}

	@Implementation
	protected void dispatchStop() {
		pause();
		for (ActivityController<? extends Activity> c : started.values()) {
			c.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : started.values()) {
			c.destroy();
		}
		started.clear();
		current = null;
	}
}
