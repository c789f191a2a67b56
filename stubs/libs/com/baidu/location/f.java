// Stand-in for the Baidu location SDK's service (the manifest declares it; the app stops it on
// exit). LocationClient does its work in the app's process, so the service has none of its own.
package com.baidu.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class f extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
