/*
 * Fragment base that keeps two scroll-pause flags across state saves and reports screen-power
 * state to the live engine. On resume it makes its activity current in ScreenManager. On stop, if
 * the app has left the foreground, it sets the shared ScreenPowerManager.isActive flag and reports
 * "1", and later resumes while that flag is set report "0".
 */
package com.lanvaro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.lanvaro.LhbApplication;
import com.lanvaro.live.message.ControlReq;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ScreenPowerManager;

public class AbsListViewBaseFragment extends Fragment {

	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

	protected AbsListView gv_fst_list;
	protected AbsListView gv_sec_list;
    protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no saved bundle the field defaults stay: no pause on scroll, pause on fling.
		if (savedInstanceState == null) {
			return;
		}
		pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL,
				false);
		pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
	}

	@Override
	public void onResume() {
		// A failure in super.onResume or in setting the current activity is logged and does not
		// stop the report below.
		try {
			super.onResume();
			applyScrollListener();
			ScreenManager.getScreenManager().setCurrentActivity(getActivity());
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		try {
			// Report errors are swallowed, and the flag is not cleared here.
			if (ScreenPowerManager.isActive) {
				if (LhbApplication.getInstance().getLiveEngine() != null) {
					LhbApplication.getInstance().getLiveEngine()
							.sendReport(ControlReq.SCREENPOWER_INFO, "0");
				}
			}
		} catch (Exception e2) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (!ScreenPowerManager.getScreenPowerManager()
					.isAppOnForeground()) {
				ScreenPowerManager.isActive = true;
				if (LhbApplication.getInstance().getLiveEngine() != null) {
					LhbApplication.getInstance().getLiveEngine()
							.sendReport(ControlReq.SCREENPOWER_INFO, "1");
				}
			}
		} catch (Exception e) {
		}
	}

	private void applyScrollListener() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}
}
