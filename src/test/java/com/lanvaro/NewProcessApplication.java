package com.lanvaro;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's application as a new process starts it, for each test (robolectric.properties): the
 * LhbApplication instance of a test before, which LhbApplication keeps when it is already set, is
 * gone, as all static state is when Android starts the app's process.
 */
public class NewProcessApplication extends LhbApplication {

	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(LhbApplication.class, "instance", null);
		super.onCreate();
	}
}
