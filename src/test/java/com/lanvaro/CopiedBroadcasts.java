package com.lanvaro;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Sends a copy of each broadcast, made when it is sent, as Android does (the intent goes to the
 * system in a parcel): an app that refills one Intent for the next broadcast changes none of
 * those sent before. Robolectric would hand the receivers the sender's own object.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class CopiedBroadcasts extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		super.sendBroadcast(new Intent(intent));
	}

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent, String permission) {
		super.sendBroadcast(new Intent(intent), permission);
	}
}
