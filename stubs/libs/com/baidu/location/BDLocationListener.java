// Stand-in for the Baidu location SDK: receives positions (null when there is no fix).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
