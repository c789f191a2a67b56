/*
 * Shows the mine layout. On each resume it records itself as ScreenManager's current activity and
 * adds itself to ScreenManager's activity list, and any error there is only logged.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanvaro.R;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

public class MineActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_activity);
	}
	
	protected void onResume(){
		try {
			super.onResume();
			ScreenManager.getScreenManager().setCurrentActivity(this);
			ScreenManager.getActivities().add(this);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
}
