// Stand-in for the Baidu location SDK: no location service here. Started (on the main thread), it
// reports at once the position that the system property "baidu.location" gives ("latitude,longitude",
// e.g. -Dbaidu.location=39.9,116.4), or null when it is unset or unreadable (no fix); again on the
// main thread every scan span when that is 1000 ms or more.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			BDLocation location = null;
			try {
				String[] p = System.getProperty("baidu.location", "").split(",");
				location = new BDLocation(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()));
			} catch (RuntimeException e) {
				// 没有定位结果
			}
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			report.run();
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}
}
